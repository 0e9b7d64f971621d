/*
 * Opens each activity on its own, after the app has started through Host, and checks that its
 * content is filled in: the launcher's GL view and the app's shared data, the settings rows and
 * galleries, and the help texts and picture. texts() collects every TextView's text under a view
 * so a test can look up the strings a screen shows.
 */
package com.jaldavel.solitaire;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldavel.scores.ScoresData;
import com.telrilor.solitairetech.free.R;

import host.Host;
import host.MarketStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each activity opens with its content, App having started first (the hiscores screen in
 * HiscoresTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Each call starts a new host, so every activity opens in a fresh app.
	 */
	private Activity open(Class<? extends Activity> c) {
		Host host = Host.start(MarketStandIn.class);
		return host.launch(new Intent(host.app, c)).get();
	}

	@Test
	public void theLauncherActivityShowsItsGLViewAfterApp() {
		Host host = Host.launch();
		// Both are set up when the app starts, before the launcher activity.
		assertNotNull(ScoresData.data);
		assertNotNull(App.homeBackgroundDrawable);
		assertTrue(host.glView() instanceof GLSurfaceView);
		assertTrue(host.activity instanceof SolitaireActivity);
	}

	@Test
	public void settingsFillsItsGalleriesAndOptionRows() {
		Activity a = open(SettingsActivity.class);
		// Two sound options, two game types, and galleries of 3 card fronts, 7 card backs and 14
		// tables.
		assertEquals(2, ((LinearLayout) a.findViewById(R.id.soundOptions)).getChildCount());
		assertEquals(2, ((LinearLayout) a.findViewById(R.id.gameTypeOptions)).getChildCount());
		assertEquals(3, ((HorizontalListView2) a.findViewById(R.id.fronts_list)).layout.getChildCount());
		assertEquals(7, ((HorizontalListView2) a.findViewById(R.id.backs_list)).layout.getChildCount());
		assertEquals(14, ((HorizontalListView2) a.findViewById(R.id.tables_list)).layout.getChildCount());
	}

	@Test
	public void helpShowsItsTextsAndPicture() {
		Activity a = open(HelpActivity.class);
		assertTrue(texts(a.findViewById(android.R.id.content)).contains(a.getString(R.string.help_title_1)));
		assertTrue(texts(a.findViewById(android.R.id.content)).contains(a.getString(R.string.help_body_7_3)));
		ViewGroup scroll = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// The picture is the first child of the first child of the scroll view.
		ImageView picture = (ImageView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
		assertNotNull(picture.getDrawable());
	}

	/**
	 * Depth-first, in child order; TextView subclasses such as buttons count too.
	 */
	static java.util.List<String> texts(View v) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
