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
		int[][] places = new int[13][];
		places[DECK] = new int[0];
		places[DRAW] = new int[0];
		for (int suit = 0; suit < 4; suit++) {
			places[OUT + suit] = new int[12];
			for (int v = 1; v <= 12; v++)
				places[OUT + suit][v - 1] = card(suit, v);
			places[COL + suit] = new int[] { card(suit, 13) };
		}
		for (int c = COL + 4; c < 13; c++)
			places[c] = new int[0];
		save(places);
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
		host.runFor(200);
		float[] play = overlayPixel(-8, -3.75f);
		host.tap(play[0], play[1]);
		host.runFor(1500);
		// pause menu, quit, yes
		host.key(KeyEvent.KEYCODE_BACK);
		host.frames(2);
		float[] quit = overlayPixel(0, 3.15f - 4 * 1.7f);
		host.tap(quit[0], quit[1]);
		host.frames(2);
		float[] yes = overlayPixel(0, 0.625f);
		host.tap(yes[0], yes[1]);
		host.runFor(1500);
		assertSame(activity.getScreen(SolitaireActivity.SCREEN_HOME), host.currentScreen());
		host.runFor(4000);
		assertEquals(View.GONE, host.adView().getVisibility());
	}
}
