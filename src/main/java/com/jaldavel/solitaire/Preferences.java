/*
 * Holds the game settings in static fields that start with built-in defaults, are filled by load
 * from SharedPreferences, and are each changed by one update method. Every update sets the field
 * and writes it back at once, so load must run before the fields are read for stored values to
 * take effect.
 */
package com.jaldavel.solitaire;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences
{
	public static String backgroundAsset = "backgrounds/bg_1.jpg";
	public static String cardFront = "cards/faces_large_1.png";
	public static String cardBack = "cards/back_1.png";
	public static boolean soundEnabled = true;
	public static boolean threeCardMode = false;
	public static boolean userPressedRateMe = false;
	public static int     lastHiscorePage = 0;

	public static void load(Context context)
	{
		// Every method passes the same null name, so all settings share one store.
		SharedPreferences prefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);

		backgroundAsset = prefs.getString("background", backgroundAsset);
		cardFront = prefs.getString("cardFront", cardFront);
		// Older installs stored the card back as an int "deck"; values 0 to 2 map to an asset, and
		// a stored "cardBack" string then overrides it. For example deck=2 with no cardBack gives
		// cards/back_3.png.
		int oldBack = prefs.getInt("deck", 0);
		if(oldBack==0)
			cardBack = "cards/back_1.png";
		if(oldBack==1)
			cardBack = "cards/back_2.png";
		if(oldBack==2)
			cardBack = "cards/back_3.png";
		cardBack = prefs.getString("cardBack", cardBack);

		soundEnabled = prefs.getBoolean("sound", soundEnabled);
		// Three-card mode is stored under the key "mode".
		threeCardMode = prefs.getBoolean("mode", threeCardMode);
		userPressedRateMe = prefs.getBoolean("userPressedRateMe", userPressedRateMe);
		lastHiscorePage = prefs.getInt("lastHiscorePage", lastHiscorePage);
	}

	public static void setThreeCardMode(Context context, boolean val)
	{
		threeCardMode = val;

		// Same store as load, so the value is read back on the next load.
		SharedPreferences prefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("mode", threeCardMode);
		// commit writes to storage before returning.
		editor.commit();
	}

	public static void updateSoundEnabled(Context context, boolean val)
	{
		soundEnabled = val;

		SharedPreferences prefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("sound", soundEnabled);
		editor.commit();
	}

	public static void updateCardFront(Context context, String cardFront)
	{
		Preferences.cardFront = cardFront;

		SharedPreferences prefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("cardFront", Preferences.cardFront);
		editor.commit();
	}

	public static void updateCardBack(Context context, String cardBack)
	{
		Preferences.cardBack = cardBack;

		SharedPreferences prefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("cardBack", Preferences.cardBack);
		editor.commit();
	}

	public static void updateBackground(Context context, String backgroundAsset)
	{
		Preferences.backgroundAsset = backgroundAsset;

		SharedPreferences prefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("background", Preferences.backgroundAsset);
		editor.commit();
	}

	public static void updateUserPressedRateMe(Context context, boolean val)
	{
		Preferences.userPressedRateMe = val;

		SharedPreferences prefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("userPressedRateMe", Preferences.userPressedRateMe);
		editor.commit();
	}

	public static void updateLastHiscorePage(Context context, int val)
	{
		// The hiscore screen calls this on each page selection, and onCreate there reads the field
		// to reopen that page.
		Preferences.lastHiscorePage = val;

		SharedPreferences prefs = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("lastHiscorePage", Preferences.lastHiscorePage);
		editor.commit();
	}

}
