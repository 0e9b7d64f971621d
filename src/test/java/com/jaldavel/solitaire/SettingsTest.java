/*
 * Opens settings from the home screen and checks each choice: it is saved at once to the
 * activity's preferences and to Preferences' static fields, locked items show how many games are
 * still needed, and going back makes the game reload only the textures whose settings changed. A
 * second test checks how Preferences.load reads an older save that keeps the card back as an
 * index.
 */
package com.jaldavel.solitaire;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldavel.scores.Score;
import com.jaldavel.scores.ScoresData;
import com.telrilor.solitairetech.free.R;

import host.Host;
import host.MarketStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings opened from the home screen: each choice saved at once, locked items explained, and
 * the game reloading just the textures the changes name.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static View item(Activity a, int list, int i) {
		return ((HorizontalListView2) a.findViewById(list)).layout.getChildAt(i);
	}

	@Test
	public void choicesAreSavedAndTheGameReloadsWhatTheyName() {
		Host host = Host.launch();
		SolitaireActivity activity = (SolitaireActivity) host.activity;
		// three games done: the second card fronts unlock, the third back wants one more
		for (int i = 0; i < 3; i++)
			ScoresData.data.addCompletedGameRecord(new Score());
		host.runFor(300);
		float[] px = Board.overlayPixel(3.5f, -3.75f);
		host.tap(px[0], px[1]);
		host.runFor(300);
		ActivityController<? extends Activity> opened = host.openStartedActivity();
		Activity s = opened.get();

		((LinearLayout) s.findViewById(R.id.soundOptions)).getChildAt(1).performClick();
		((LinearLayout) s.findViewById(R.id.gameTypeOptions)).getChildAt(1).performClick();
		item(s, R.id.fronts_list, 1).performClick();
		item(s, R.id.tables_list, 1).performClick();
		assertFalse(Preferences.soundEnabled);
		assertTrue(Preferences.threeCardMode);
		assertTrue(item(s, R.id.fronts_list, 1).isSelected());
		assertFalse(item(s, R.id.fronts_list, 0).isSelected());
		// The settings screen's own preferences, read back to check what was saved.
		android.content.SharedPreferences saved = s.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		assertEquals("cards/faces_large_2.png", saved.getString("cardFront", null));
		assertEquals("backgrounds/bg_2.jpg", saved.getString("background", null));
		assertFalse(saved.getBoolean("sound", true));

		// locked: a padlock with the games still needed, and a tap that says so
		View locked = item(s, R.id.backs_list, 2);
		assertEquals(View.VISIBLE, locked.findViewById(R.id.padlock).getVisibility());
		// The padlock shows the number of games still needed, here 1.
		assertEquals("1", ((TextView) locked.findViewById(R.id.padlock)).getText().toString());
		locked.performClick();
		assertEquals(s.getString(R.string.settings_games_until_unlocked_1), ShadowToast.getTextOfLatestToast());
		assertFalse(locked.isSelected());
		item(s, R.id.tables_list, 7).performClick();
		// Table 7 needs 7 more games, shown through the plural string; neither locked tap changes
		// a choice, so the card back stays back_1.
		assertEquals(String.format(s.getString(R.string.settings_games_until_unlocked), 7), ShadowToast.getTextOfLatestToast());
		assertEquals("cards/back_1.png", Preferences.cardBack);

		// back: the game reloads the table and the card fronts, and not the card back
		GameScreen game = (GameScreen) activity.getScreen(SolitaireActivity.SCREEN_GAME);
		// The background is not flagged for reload until the settings screen is closed.
		assertFalse(activity.gameBackground.model.tex.needsUpdate);
		s.onBackPressed();
		host.closeTop(opened);
		// The table and card fronts changed, so the background is flagged and the faces wait to
		// load; the unchanged card back is not.
		assertTrue(activity.gameBackground.model.tex.needsUpdate);
		assertFalse(game.cardModel.tex.needsUpdate);
		assertNotNull(game.cardModel.facesToLoad);
		host.resumeActivity();
		host.frame();
		// The next frame after resuming loads the faces and clears the list.
		assertNull(game.cardModel.facesToLoad);
	}

	@Test
	public void olderSavesMapTheirDeckIndexToACardBack() {
		Host host = Host.start(MarketStandIn.class);
		android.content.SharedPreferences prefs = host.app.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		// An int "deck" of 2 maps to cards/back_3.png, the index plus one; load() runs again after
		// each write because Preferences keeps the values in static fields.
		prefs.edit().putInt("deck", 2).commit();
		Preferences.load(host.app);
		assertEquals("cards/back_3.png", Preferences.cardBack);
		prefs.edit().putString("cardBack", "cards/back_5.png").commit();
		Preferences.load(host.app);
		// With both keys saved, the cardBack string wins over the index.
		assertEquals("cards/back_5.png", Preferences.cardBack);
	}
}
