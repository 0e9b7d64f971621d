/*
 * Checks the hiscores screen, the label view it uses, and the sync run by ScoresService, each in
 * an app started through Host.start(MarketStandIn.class). Completed games go into the static
 * ScoresData.data through record(), which can leave a hiscore waiting for a name; the screen's
 * name entry, the service's pushes and its table fetches all work on that shared data. host.scores
 * lists what the server received, and the stored scoresservice_last_update_time marks the last
 * table fetch, so the sync tests wait until it is set before recording games and compare it to
 * tell whether a fetch ran.
 */
package com.jaldavel.solitaire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.jaldavel.scores.Hiscore;
import com.jaldavel.scores.Score;
import com.jaldavel.scores.ScoresData;
import com.jaldavel.scores.ScoresService;
import com.telrilor.solitairetech.free.R;

import host.Host;
import host.MarketStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The hiscores screen, its name entry, and the sync with the scores server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HiscoresTest {
	/**
	 * Set at the start of each test that uses it.
	 */
	Host host;

	/**
	 * Records a completed game of 90,000 ms (90 s) with the given score; a high enough score
	 * leaves a hiscore pending its name.
	 */
	private Score record(int score) {
		Score s = new Score();
		s.score = score;
		s.duration = 90000;
		s.deckSignature = "Ab";
		ScoresData.data.addCompletedGameRecord(s);
		return s;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	/**
	 * 0 until the service has stored a fetch time.
	 */
	private long lastUpdate() {
		return prefs().getLong("scoresservice_last_update_time", 0);
	}

	private Activity openHiscores() {
		return host.launch(new Intent(host.app, NewHiscoresActivity.class)).get();
	}

	/**
	 * Depth-first search in child order, returning the first view of the type, or null if there is
	 * none.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Finds a page's list by where its parent lies: page n starts at n × the pager's width.
	 * ListView holds only its visible rows, so pos is taken relative to the first visible
	 * position; null if no page matches.
	 */
	private static View row(Activity a, int page, int pos) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.list);
			// each page's list has its own adapter, in the order the pages were made
			if (((ViewGroup) list.getParent()).getLeft() == page * pager.getWidth())
				return list.getChildAt(pos - list.getFirstVisiblePosition());
		}
		return null;
	}

	@Test
	public void aPendingHiscoreIsNamedInPlaceAndTheNameStays() {
		host = Host.start(MarketStandIn.class);
		record(5000);
		Activity a = openHiscores();
		// The pending hiscore shows an editor for its name.
		EditText edit = find(a.findViewById(android.R.id.content), EditText.class);
		assertNotNull(edit);
		edit.setText("Zed");
		// Done commits the name; pump runs the work it posts, after which the editor is gone.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.pump();
		assertNull(find(a.findViewById(android.R.id.content), EditText.class));
		assertFalse(ScoresData.hasHiscoresPendingNames());
		assertEquals("Zed", prefs().getString("last_hiscore_name", null));

		// After a new process the name comes from what was saved, not from memory.
		host.newProcess();
		assertEquals("Zed", ScoresData.lastHiscoreName);
		for (Hiscore h : ScoresData.data.hiscoresNational.hiscores)
			assertEquals("Zed", h.playerName);
		assertFalse(ScoresData.hasHiscoresPendingNames());

		// the next name entry starts with the last name given
		record(6000);
		// A new pending hiscore's editor starts with the last name given.
		assertEquals("Zed", find(openHiscores().findViewById(android.R.id.content), EditText.class).getText().toString());
	}

	@Test
	public void aLabelLaysOutRedrawsAndEditsWhateverTextItWasGiven() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// no text attribute: an empty label, redrawn when a text comes
		TextViewEx empty = new TextViewEx(a, Robolectric.buildAttributeSet().build());
		empty.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// With no text the measured width is only the stroke width.
		assertEquals(0, empty.getMeasuredWidth() - empty.strokeWidth);
		shadowOf(empty).clearWasInvalidated();
		empty.setText("Bo");
		assertTrue(shadowOf(empty).wasInvalidated());

		// centred in its own box, wherever the box lies in its parent
		TextViewEx label = new TextViewEx(a, Robolectric.buildAttributeSet().addAttribute(R.attr.text, "Ann")
				.addAttribute(R.attr.gravity, "center").build());
		FrameLayout parent = new FrameLayout(a);
		parent.addView(label);
		label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// The label is laid out at 100–300 in its parent, 200 pixels wide; x of 100 is half that
		// width, measured in the label's own box, where a parent-based centre would give 200.
		label.layout(100, 0, 300, 100);
		assertEquals(100, label.x, 0.5f);
		// edited in place, the caret is drawn among the characters the layout gave
		label.setEditable(null);
		// The caret is drawn from the layout's characters; the draw must finish without an
		// exception.
		label.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void twoPagesAndASwitchButtonShowingTheOtherPagesFlag() {
		host = Host.start(MarketStandIn.class);
		// Waits for the first fetch so that the data added below is not replaced by it.
		assertTrue(host.waitFor(() -> lastUpdate() != 0));
		Hiscore swede = new Hiscore();
		swede.score = 5000;
		swede.countryCode = "SWE";
		ScoresData.data.hiscoresGlobal.hiscores.add(swede);
		Activity a = openHiscores();
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
		ImageButton button = (ImageButton) a.findViewById(R.id.switchButton);
		ImageView flag = (ImageView) a.findViewById(R.id.nationalFlag);
		assertEquals(2, pager.getChildCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.GONE, flag.getVisibility());
		assertNotNull(button.getDrawable());
		// The first page's list shows 100 rows.
		assertEquals(100, ((ListView) pager.getChildAt(0).findViewById(R.id.list)).getAdapter().getCount());
		// row 1's score lies below the switch button, and another country's player has a flag
		int[] buttonAt = new int[2];
		int[] scoreAt = new int[2];
		button.getLocationOnScreen(buttonAt);
		row(a, 0, 0).findViewById(R.id.score).getLocationOnScreen(scoreAt);
		// Row 0's score starts at or below the switch button's bottom edge, so the button does not
		// cover it.
		assertTrue(scoreAt[1] >= buttonAt[1] + button.getHeight());
		assertNotNull(((ImageView) row(a, 0, 0).findViewById(R.id.flag)).getDrawable());
		// Switching to the second page shows the national flag and turns the button's picture into
		// the globe.
		button.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, flag.getVisibility());
		assertEquals(R.drawable.globe, shadowOf(button.getDrawable()).getCreatedFromResId());

		// leaving and coming back shows the page last viewed
		a.finish();
		a = openHiscores();
		pager = (ViewPager) a.findViewById(R.id.viewPager);
		assertEquals(1, pager.getCurrentItem());
		((ImageButton) a.findViewById(R.id.switchButton)).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void aSyncPushesTheGameAndNamedHiscoreThenBringsBackTheTables() {
		host = Host.start(MarketStandIn.class);
		assertTrue(host.waitFor(() -> lastUpdate() != 0));
		Score game = record(5000);
		// Naming the pending hiscore lets the service push it with the game.
		ScoresData.commitHiscoreName(host.app, null, "Ann");
		Hiscore mine = ScoresData.data.hiscoresGlobal.hiscores.get(0);
		// Waits until the hiscore has left its pending state and the game is marked as sent.
		assertTrue(host.waitFor(() -> mine.state == Hiscore.STATE_NORMAL && game.syncdToServer));
		// The server got the game as a put-score request with its score as text.
		assertEquals("5000", host.scores.games.get(0).get("s"));
		assertEquals("putscore", host.scores.games.get(0).get("a"));

		// five minutes on, with nothing to push: both tables come back, and the screen lists them
		prefs().edit().putLong("scoresservice_last_update_time", lastUpdate() - 5 * 60 * 1000).commit();
		long before = lastUpdate();
		Activity a = openHiscores();
		ScoresService.runService(host.app);
		assertTrue(host.waitFor(() -> lastUpdate() != before));
		host.pump();
		Hiscore fetched = ScoresData.data.hiscoresGlobal.hiscores.get(0);
		// The fetched table holds new objects, with the name the server kept.
		assertNotSame(mine, fetched);
		assertEquals("Ann", fetched.playerName);
		assertEquals("USA", ScoresData.data.hiscoresNational.hiscores.get(0).countryCode);
		TextViewEx name = (TextViewEx) row(a, 0, 0).findViewById(R.id.name);
		assertEquals("Ann", name.text);
		assertNotNull(name.colorStateList2);
		assertEquals(View.VISIBLE, row(a, 0, 0).findViewById(R.id.flag).getVisibility());

		// and not again within five minutes
		long fetchedAt = lastUpdate();
		ScoresService.runService(host.app);
		host.pump();
		// A run right after a fetch leaves the fetch time unchanged, so no second fetch ran within
		// five minutes.
		assertEquals(fetchedAt, lastUpdate());
	}

	@Test
	public void withoutANetworkTheSyncWaitsForOne() {
		host = Host.start(MarketStandIn.class);
		assertTrue(host.waitFor(() -> lastUpdate() != 0));
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the service registers for connectivity broadcasts and sends
		// nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		Score game = record(5000);
		ScoresService.runService(host.app);
		Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		assertTrue(host.waitFor(() -> !shadowOf(host.app).getReceiversForIntent(connectivity).isEmpty()));
		assertTrue(host.scores.games.isEmpty());
		// starts while it waits keep the one wait
		ScoresService.runService(host.app);
		host.pump();
		ScoresService.runService(host.app);
		host.pump();
		// Later runs while waiting leave one receiver, not one per run.
		assertEquals(1, shadowOf(host.app).getReceiversForIntent(connectivity).size());

		shadowOf(cm).setActiveNetworkInfo(network);
		// The connectivity broadcast, with the network back, lets the wait end and the game be
		// sent once.
		host.app.sendBroadcast(connectivity);
		assertTrue(host.waitFor(() -> game.syncdToServer));
		assertEquals(1, host.scores.games.size());
	}
}
