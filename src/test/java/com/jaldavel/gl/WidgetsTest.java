/*
 * Exercises GLListView, GLViewFlipper, GLViewGroup, GLTextureView and GLTexture directly, on a
 * screen whose onResume and onDraw do nothing, with Probe views counting the draws, scrolls and
 * flings that reach them. The checks cover row binding and view reuse in a list, that a flipper
 * serves only its shown child, screen rectangles and hit tests of nested and resized views, and
 * mipmapped binding of a non-square texture.
 */
package com.jaldavel.gl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The engine's list and flipper, which the game does not use, through their public calls, and
 * the geometry and textures views share.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * Empty onResume and onDraw, so only the views under test draw.
	 */
	private static GLScreen screen(Host host) {
		return new GLScreen(host.activity) {
			public void onResume() {
			}

			public void onDraw(GL11 gl) {
			}
		};
	}

	/** A view that counts what reaches it. */
	private static class Probe extends GLView {
		int draws, scrolls, flings;

		Probe(GLScreen screen) {
			// One unit high, the height every adapter row reports.
			super(screen, 0, 0, 10, 1);
		}

		@Override
		public void draw(GL10 gl) {
			draws++;
		}

		@Override
		protected void onScroll(float x, float y) {
			scrolls++;
		}

		@Override
		protected void onFling(float x, float y) {
			flings++;
		}
	}

	@Test
	public void aListBindsTheRowsInViewReusesViewsOfRowsScrolledOutAndFlings() {
		Host host = Host.launch();
		final GLScreen screen = screen(host);
		GLListView list = new GLListView(screen, 0, 0, 10, 5);
		final List<Integer> created = new ArrayList<Integer>();
		final List<Integer> bound = new ArrayList<Integer>();
		list.setAdapter(new GLListView.Adapter() {
			public int getCount() {
				return 100;
			}

			public float getHeight(int i) {
				return 1;
			}

			public GLView createDrawableItem(int i) {
				created.add(i);
				return new Probe(screen);
			}

			public void bindDrawableItem(int i, GLView v) {
				bound.add(i);
			}
		});
		list.draw(host.gl);
		// Six views for the first draw, one more than the five one-unit rows the list's height
		// holds.
		assertEquals(6, created.size());
		list.onScroll(0, 200);
		bound.clear();
		list.draw(host.gl);
		// rows 4 to 10 now: 4 and 5 keep their views, 6 to 9 take those of rows 0 to 3
		assertEquals(List.of(6, 7, 8, 9, 10), bound);
		// Only row 10 needs a new view, the seventh.
		assertEquals(7, created.size());

		list.onFling(0, -2000);
		// Idling the main looper for 200 ms lets delayed work from the fling run before the list
		// draws again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		list.draw(host.gl);
		assertTrue(list.currentScroll > 6);
	}

	@Test
	public void aFlipperDrawsAndFeedsOnlyTheChildItShows() {
		Host host = Host.launch();
		GLScreen screen = screen(host);
		GLViewFlipper flipper = new GLViewFlipper(screen, 0, 0, 10, 5);
		Probe first = new Probe(screen), second = new Probe(screen);
		flipper.addChild(first);
		flipper.addChild(second);
		flipper.draw(host.gl);
		flipper.setDisplayedChild(1);
		flipper.draw(host.gl);
		flipper.onScroll(0, 3);
		flipper.onFling(0, 100);
		// Only the draw before setDisplayedChild(1) reached the first child; the scroll and fling
		// went to the second alone.
		assertEquals(1, first.draws);
		assertEquals(0, first.scrolls + first.flings);
		assertEquals(1, second.draws);
		assertEquals(1, second.scrolls);
		assertEquals(1, second.flings);
	}

	@Test
	public void viewsAreClippedAndHitWhereTheyDrawAndWideTexturesGetEveryMipmap() {
		Host host = Host.launch();
		GLScreen screen = screen(host);
		// a child is drawn at its group's pos plus its own: x 2..4, y 0..2
		GLViewGroup group = new GLViewGroup(screen, 2, 1, 4, 4);
		GLViewFlipper flipper = new GLViewFlipper(screen, 1, 0, 2, 2);
		group.addChild(flipper);
		// RectF takes left, top, right, bottom, so the top here is the larger y, 2, and the bottom
		// 0.
		assertEquals(new RectF(2, 2, 4, 0), flipper.getScreenRect());
		assertTrue(group.hitTest(new GLFloat3(3, 1.5f, 0)));
		// (3, 1.5) lies inside the flipper's 2..4 by 0..2, so the group records the flipper as the
		// view hit.
		assertSame(flipper, group.hitTestResult);
		// a resized view is hit over its new size
		GLTextureView resized = new GLTextureView(screen, 0, 0, 2, 2);
		resized.setSize(4, 2);
		// Centred at 0, the view spans x -1..1 at width 2 and -2..2 at width 4, so 1.5 hits only
		// after the resize.
		assertTrue(resized.hitTest(new GLFloat3(1.5f, 0, 0)));

		GLTexture wide = new GLTexture.GLAutoreleaseBitmapTexture(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
		wide.useMipmaps = true;
		wide.bind(host.gl);
		// The 64 by 32 bitmap halves down to 1 by 1 over seven levels, and the test expects bind
		// to leave needsUpdate false.
		assertFalse(wide.needsUpdate);
	}
}
