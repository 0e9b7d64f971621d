/*
 * Checks when the ad view is shown: a restored game one move from its end shows the banner between
 * 3.5 and 5.5 s in, and finishing it brings an overlay that hides it; leaving a new game through
 * the pause menu within 5 s shows no banner at home.
 */
package com.jaldavel.solitaire;

import static com.jaldavel.solitaire.Board.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;

import com.jaldavel.solitaire.SolitaireGame.Card;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The banner: shown 5 s after a screen that wants ads appears, while ads are on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@Test
	public void theBannerShowsFiveSecondsIntoTheGameAndTheOverlayHidesIt() {
		save(kingsLeft());
		Host host = Host.launch();
		SolitaireGame game = ((SolitaireActivity) host.activity).game;
		host.key(KeyEvent.KEYCODE_BACK);
		host.runFor(3500);
		assertEquals(View.GONE, host.adView().getVisibility());
		host.runFor(2000);
		assertEquals(View.VISIBLE, host.adView().getVisibility());
		assertEquals("ad", host.adView().getContentDescription());

		Card king = game.cols[0].cards.get(0);
		tap(host, king);
		host.runFor(50);
		tap(host, king);
		host.runFor(3000);
		host.tap(400, 240);
		host.frames(2);
		assertEquals(View.GONE, host.adView().getVisibility());
	}

	@Test
	public void leavingTheGameWithinFiveSecondsShowsNoBannerAtHome() {
		Host host = Host.launch();
		SolitaireActivity activity = (SolitaireActivity) host.activity;
		float[] play = overlayPixel(-8, -3.75f);
		host.tap(play[0], play[1]);
		host.runFor(1500);
		// pause menu, quit, yes
		host.key(KeyEvent.KEYCODE_BACK);
		// Menu rows lie 1.7 units apart from 3.15, so the fifth, quit, is at 3.15 - 4 * 1.7 =
		// -3.65.
		tapMenu(host, 3.15f - 4 * 1.7f);
		tapMenu(host, 0.625f);
		host.runFor(1500);
		assertSame(activity.getScreen(SolitaireActivity.SCREEN_HOME), host.currentScreen());
		host.runFor(4000);
		assertEquals(View.GONE, host.adView().getVisibility());
	}
}
