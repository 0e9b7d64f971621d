/*
 * Shows the global and national hiscore tables as two swipeable pages, each a list of 100 rows
 * filled from the shared ScoresData tables. On creation it looks for the first hiscore still
 * waiting for a player name, opens that table's page and scrolls to its row. When the adapter
 * later builds that row, it keeps the row view as editingView and turns its name field into an
 * editor. While editingView is set, pager touches are consumed, the switch button does nothing and
 * scores-changed broadcasts do not refresh the lists. Submitting the name clears the pending
 * state, commits it through ScoresData and refreshes every adapter; the chosen page is saved to
 * Preferences.
 */
package com.jaldavel.solitaire;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrilor.solitairetech.free.R;
import com.jaldavel.scores.Hiscore;
import com.jaldavel.scores.HiscoreTable;
import com.jaldavel.scores.ScoresData;
import com.jaldavel.scores.ScoresService;

import common.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewHiscoresActivity extends Activity implements ViewPager.OnPageChangeListener
{
	private static final String TAG = "HiscoresActivity";
	/**
	 * Every list reports this many rows, and rows past the table's real size are drawn as blank
	 * numbered placeholders.
	 */
	private static final int MAX_SCORES = 100;

	private final int COLOUR_NAME1 = 0xffe42c4e;
	/**
	 * Name colour for this device's own entries and for the name being edited.
	 */
	private final int COLOUR_NAME2 = 0xffe39435;

	private ViewPager viewPager;
	private List<HiscoreListAdapter> adapters = new ArrayList<HiscoreListAdapter>();

	private Drawable nationalFlag;
	/**
	 * Row view holding the name editor, or null when no name is being entered; the adapter hands
	 * back this exact view for the pending row so the editor survives list refreshes.
	 */
	private View editingView;
	private Hiscore nameEntryHiscore;
	private HiscoreTable nameEntryTable;
	/**
	 * Row of nameEntryHiscore within nameEntryTable, or -1 when nothing is pending.
	 */
	private int nameEntryIndex = -1;

	/**
	 * Page 0 must be global and page 1 national, because onPageSelected and the XOR toggle in
	 * onSwitchClicked both depend on that order.
	 */
	private HiscoreTable[] hiscoreTables = { //
	ScoresData.data.hiscoresGlobal, //
	ScoresData.data.hiscoresNational, //
	};

	private BroadcastReceiver brOnScoresChanged = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "onScoresChanged");

			// don't refresh the lists while a name is being edited
			if (editingView == null)
				for (BaseAdapter adapter : adapters)
					adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Loads flags/<code>.png from assets; the national flag uses the locale's three-letter country
	 * code, and global rows use each hiscore's countryCode.
	 */
	private Drawable getFlag(String cc)
	{
		return App.getDrawableAsset(this, "flags/" + cc + ".png");
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Force fullscreen and drop the flag that would keep the status bar.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setBackgroundDrawable(App.homeBackgroundDrawable);

		nationalFlag = getFlag(Locale.getDefault().getISO3Country());

		setContentView(R.layout.activity_hiscores);

		viewPager = (ViewPager) findViewById(R.id.viewPager);

		viewPager.setAdapter(new PagerAdapter()
		{
			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				// Inflated without a parent, then added to the container below and returned as the
				// page key.
				View layout = getLayoutInflater().inflate(R.layout.hiscore_table, null);
				TextViewEx title = (TextViewEx) layout.findViewById(R.id.title);
				ListView list = (ListView) layout.findViewById(R.id.list);
				HiscoreTable table = hiscoreTables[position];

				title.setText(getString(table.titleId));

				HiscoreListAdapter adapter = new HiscoreListAdapter(table);
				// Every created page's adapter goes into this list so broadcasts and name commits
				// can refresh it.
				adapters.add(adapter);
				list.setAdapter(adapter);

				// Scroll the pending table so the editing row is on screen; getView then turns
				// that row into the editor.
				if (nameEntryHiscore != null && table == nameEntryTable)
					list.setSelection(nameEntryIndex);

				container.addView(layout);
				return layout;
			}

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				return view == object;
			}

			@Override
			public int getCount()
			{
				return hiscoreTables.length;
			}
		});

		// Start on the page last viewed unless a pending name chooses another below.
		int tableIndex = Preferences.lastHiscorePage;
		nameEntryIndex = -1;

		// Stops at the first table with a pending name, checking global before national; if only
		// the national table has one, tableIndex becomes 1 and nameEntryIndex is that hiscore's
		// position in its list.
		for (int i = 0; nameEntryHiscore == null && i < hiscoreTables.length; i++)
		{
			HiscoreTable table = hiscoreTables[i];
			nameEntryHiscore = table.getFirstHiscorePendingName();

			if (nameEntryHiscore != null)
			{
				nameEntryTable = table;
				tableIndex = i;
				nameEntryIndex = table.hiscores.indexOf(nameEntryHiscore);
			}
		}

		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(tableIndex);
		// ViewPager does not report selecting the page that is already current, such as page 0 on
		// a fresh pager, so the switch button and flag are set up here directly.
		onPageSelected(tableIndex);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		registerReceiver(brOnScoresChanged, new IntentFilter(ScoresService.EVENT_SCORES_CHANGED));
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		unregisterReceiver(brOnScoresChanged);
	}

	private class HiscoreListAdapter extends BaseAdapter
	{
		HiscoreTable table;

		public HiscoreListAdapter(HiscoreTable table)
		{
			this.table = table;
		}

		@Override
		public int getCount()
		{
			return MAX_SCORES;
		}

		@Override
		public Object getItem(int pos)
		{
			return null;
		}

		@Override
		public long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent)
		{
			Log.d(TAG, "getView " + pos);
			int num = 0;

			// For the pending row, the editing view is returned once it exists; for any other row,
			// a recycled editing view is discarded so the editor never shows another entry's data.
			if (table == nameEntryTable)
				if (pos == nameEntryIndex)
				{
					if (editingView != null)
						return editingView;
				}
				else if (view == editingView)
					view = null;

			if (view == null)
			{
				view = getLayoutInflater().inflate(R.layout.hiscore_item, null);

				View vdots = view.findViewById(R.id.dots);
				// The dots bitmap is tiled horizontally to fill the row's width.
				BitmapDrawable bmpd = (BitmapDrawable) vdots.getBackground();
				bmpd.setTileModeX(Shader.TileMode.REPEAT);
			}

			TextViewEx tvNumber = (TextViewEx) view.findViewById(R.id.number);
			TextViewEx tvName = (TextViewEx) view.findViewById(R.id.name);
			TextViewEx tvScore = (TextViewEx) view.findViewById(R.id.score);
			ImageView imgFlag = (ImageView) view.findViewById(R.id.flag);

			if (table.hiscores == null)
				num = 0;
			else
				num = table.hiscores.size();

			// Rows past the end of the table, or every row when the table has no list, get a null
			// hiscore and show blank name and score.
			Hiscore hiscore = pos >= num ? null : table.hiscores.get(pos);

			view.setTag(hiscore);

			// Numbers are 1-based, so pos 0 shows "1.".
			tvNumber.setText(Integer.toString(pos + 1) + ".");

			if (hiscore == null)
			{
				tvName.setText("");
				tvScore.setText("");
				imgFlag.setVisibility(View.GONE);
			}
			else
			{
				// Entries whose userId equals this device's androidId get the second name colour.
				boolean isMe = ScoresData.androidId.equals(hiscore.userId);

				tvName.colorStateList2 = !isMe ? null : ColorStateList.valueOf(COLOUR_NAME2);
				tvName.setText(hiscore.playerName);
				tvScore.setText(Integer.toString(hiscore.score));

				// Country flags appear only on the global table.
				if (table.equals(ScoresData.data.hiscoresGlobal))
				{
					imgFlag.setImageDrawable(getFlag(hiscore.countryCode));
					imgFlag.setVisibility(View.VISIBLE);
				}
				else
					imgFlag.setVisibility(View.GONE);
			}

			// The first time the pending row is built, it becomes the editing view and editing
			// starts; later builds return it early at the top.
			if (table == nameEntryTable)
				if (pos == nameEntryIndex)
					if (editingView == null)
					{
						editingView = view;
						doEditHiscoreName(tvName);
					}

			return view;
		}

	}

	/**
	 * Makes the name field editable, prefilled with the last name entered, and consumes every
	 * pager touch so pages cannot be swiped mid-edit. When the editor reports an action, the
	 * trimmed text is committed for the pending hiscore, the pending fields are cleared, swiping
	 * is restored and all lists refresh.
	 */
	protected void doEditHiscoreName(final TextViewEx tv)
	{
		viewPager.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		tv.colorStateList2 = ColorStateList.valueOf(COLOUR_NAME2);
		tv.setText(ScoresData.lastHiscoreName);
		tv.invalidate();

		tv.setEditable(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				tv.colorStateList2 = null;

				String name = v.getText().toString().trim();
				tv.setText(name);
				// Keep the hiscore before the pending fields are cleared, since the commit below
				// needs it.
				Hiscore hiscore = nameEntryHiscore;
				nameEntryTable = null;
				nameEntryHiscore = null;
				nameEntryIndex = -1;
				tv.setNonEditable();
				tv.invalidate();
				// Cleared before the refresh so getView no longer treats any row as the editor.
				editingView = null;

				ScoresData.commitHiscoreName(NewHiscoresActivity.this, hiscore, name);

				viewPager.setOnTouchListener(null);

				for (HiscoreListAdapter adapter : adapters)
					adapter.notifyDataSetChanged();

				return true;
			}
		});
	}

	public void onSwitchClicked(View v)
	{
		// XOR with 1 toggles between page 0 and page 1.
		if (editingView == null)
			viewPager.setCurrentItem(viewPager.getCurrentItem() ^ 1);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int page)
	{
		ImageView flagImageView = (ImageView) findViewById(R.id.nationalFlag);
		ImageButton btn = (ImageButton) findViewById(R.id.switchButton);
		boolean global = page == 0;

		Preferences.updateLastHiscorePage(this, page);

		// On the global page the button shows the national flag as the way to switch; on the
		// national page it shows a globe and the separate flag view shows the national flag.
		btn.setBackgroundResource(global ? R.drawable.switch_right
				: R.drawable.switch_left);

		if (global)
		{
			btn.setImageDrawable(nationalFlag);
			flagImageView.setVisibility(View.GONE);
		}
		else
		{
			btn.setImageResource(R.drawable.globe);
			flagImageView.setImageDrawable(nationalFlag);
			flagImageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Zero transitions close the screen without an exit animation.
		finish();
		overridePendingTransition(0, 0);
	}
}
