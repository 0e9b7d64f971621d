/*
 * Checks the home screen drawn in the GL activity: its Play, hiscores, settings and help buttons,
 * tapped at their overlay points along y = −3.75, and the back key. tapOpens taps, opens the
 * activity the tap started, backs out of it and returns to the home screen, so the next button can
 * be tapped from the same state.
 */
package com.jaldavel.solitaire;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.KeyEvent;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The home screen in its host: frames, and its four buttons tapped where they show.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	Host host;

	private Activity tapOpens(float x) {
		float[] px = Board.overlayPixel(x, -3.75f);
		host.tap(px[0], px[1]);
		host.runFor(300);
		// The started activity is opened so that its class can be checked; the assertion fails if
		// the tap started none.
		ActivityController<? extends Activity> opened = host.openStartedActivity();
		assertNotNull(opened);
		opened.get().onBackPressed();
		// Returns to the home activity, ready for the next tap.
		host.returnFrom(opened);
		return opened.get();
	}

	@Test
	public void theFourButtonsReachTheirScreens() {
		host = Host.launch();
		SolitaireActivity activity = (SolitaireActivity) host.activity;
		host.runFor(500);
		assertSame(activity.getScreen(SolitaireActivity.SCREEN_HOME), host.currentScreen());

		// x = −3 opens hiscores, 3.5 settings, 8 help, and −8 (Play) switches to the game screen.
		assertTrue(tapOpens(-3) instanceof NewHiscoresActivity);
		assertTrue(tapOpens(3.5f) instanceof SettingsActivity);
		assertTrue(tapOpens(8) instanceof HelpActivity);

		float[] play = Board.overlayPixel(-8, -3.75f);
		host.tap(play[0], play[1]);
		host.runFor(1000);
		assertSame(activity.getScreen(SolitaireActivity.SCREEN_GAME), host.currentScreen());
	}

	@Test
	public void backOnHomeFinishesTheActivity() {
		host = Host.launch();
		host.frames(3);
		host.key(KeyEvent.KEYCODE_BACK);
		host.frames(2);
		// Back on the home screen finishes the activity.
		assertTrue(host.activity.isFinishing());
	}
}
