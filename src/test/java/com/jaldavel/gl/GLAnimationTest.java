/*
 * Runs GLAnimation in real time, ticking every 5 ms. One test drags a card after a moving point,
 * retargets it and sends it home; the other checks that rotations take the shorter turn.
 */
package com.jaldavel.gl;

import static org.junit.Assert.*;

import com.jaldavel.gl.GLAnimation.TrackingAnimation;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TrackingAnimation, which a dragged card and the cards on it run, and the rotations.
 */
@RunWith(RobolectricTestRunner.class)
public class GLAnimationTest {

	private static void tickFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			GLAnimation.tickAll();
			Host.sleep(5);
		}
		// One more tick after the deadline, so the last step happens once the full time has
		// passed.
		GLAnimation.tickAll();
	}

	@Test
	public void trackingFollowsItsPointRetargetsAndGoesBack() {
		GLObject card = new GLObject();
		card.pos = new GLFloat3(1, 1, 0);
		GLObject finger = new GLObject();
		finger.pos = new GLFloat3(5, 5, 2);
		TrackingAnimation tracking = new TrackingAnimation(card, 100, finger);
		tracking.setDelta(new GLFloat3(0, -1.4f, 0.02f), new GLFloat3(0, 0, 5));
		tickFor(150);
		assertEquals(5, card.pos.x, 1e-4);
		// The card sits at the point plus the delta: x 5 + 0 = 5, y 5 - 1.4 = 3.6, angle z 0 + 5 =
		// 5.
		assertEquals(3.6f, card.pos.y, 1e-4);
		assertEquals(5, card.angle.z, 1e-4);
		// the finger's point is replaced as it moves, and followed
		finger.pos = new GLFloat3(7, 4, 2);
		tickFor(20);
		assertEquals(7, card.pos.x, 1e-4);
		// With the point replaced by (7, 4), y becomes 4 - 1.4 = 2.6.
		assertEquals(2.6f, card.pos.y, 1e-4);

		tracking.startTracking(new GLPosition(new GLFloat3(9, 0, 0), new GLFloat3()), GLAnimation.Interpolator_strongEaseOut, false);
		tickFor(30);
		assertTrue(card.pos.x > 7 && card.pos.x < 9);
		tickFor(120);
		assertEquals(9, card.pos.x, 1e-4);
		assertEquals(0, card.pos.y, 1e-4);
		assertEquals(0, card.angle.z, 1e-4);

		tracking.canDetachWhenFinished = true;
		tracking.stopTracking();
		tickFor(150);
		assertEquals(1, card.pos.x, 1e-4);
		assertEquals(1, card.pos.y, 1e-4);
		// Back at its starting (1, 1), with the finished, detachable animation gone from the card.
		assertEquals(0, card.animationsAttached);
	}

	@Test
	public void rotationsTakeTheShortWayToTheirTarget() {
		GLObject a = new GLObject();
		new GLAnimation.RotateAnimation(a, new GLFloat3(0, 200, 0), 50, 0);
		GLObject b = new GLObject();
		b.angle = new GLFloat3(0, 0, 100);
		new GLAnimation.TranslateRotateAnimation(b, new GLFloat3(1, 2, 0), new GLFloat3(0, 0, -110), 50, 0);
		tickFor(100);
		// Going from 0 to 200 is the long way, so a turns -160; b goes from 100 toward -110, whose
		// short way is +150, ending at 250.
		assertEquals(-160, a.angle.y, 1e-3);
		assertEquals(1, b.pos.x, 1e-4);
		assertEquals(250, b.angle.z, 1e-3);
	}
}
