/*
 * Shows the game's settings as two rows of text choices (sound, one- or three-card game) and three
 * image galleries (card fronts, card backs, table backgrounds). Each Setting holds its Option
 * array and marks as selected the options whose value equals the current Preferences value. The
 * adapters build a view per option and store it back into the option. Click handlers clear every
 * option's selection, select the clicked one, then call onOptionSelected to write the preference.
 * The three graphical settings also OR a bit into resultFlags and pass it as the activity result,
 * so the caller knows which textures to reload.
 */
package com.jaldavel.solitaire;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilor.solitairetech.free.R;
import com.jaldavel.scores.ScoresData;

public class SettingsActivity extends Activity {

	/**
	 * Each flag is a distinct bit, so several changes combine into one result code; changing the
	 * back and the table in one visit gives 2 | 1 = 3.
	 */
	public static int RESULTFLAG_TABLE = 1;
	public static int RESULTFLAG_CARD_BACK = 2;
	public static int RESULTFLAG_CARD_FRONT = 4;
	/**
	 * Accumulated over the whole visit and passed to setResult after every graphical change, so
	 * earlier changes are never lost from the result.
	 */
	private int resultFlags;

	/**
	 * Assigned once by the field initializer when the activity is constructed and never reassigned
	 * here, so lock states and remaining-game counts stay fixed while the screen is open.
	 */
	int numGamesCompleted = ScoresData.getTotalCompletedGames();
	
	/**
	 * One selectable choice: the value written to Preferences, the thumbnail asset shown in a
	 * gallery, and the completed-games threshold; selected and view are filled in later by the
	 * adapters.
	 */
	private class Option<T> {

		public Option(T value, String assetPath,	int unlockRequirement) {
			this.value = value;
			this.assetPath = assetPath;
			this.unlockRequirement = unlockRequirement;
		}
		
		boolean selected;
		String assetPath;
		T value;
		View view;
		int unlockRequirement;
		
		/**
		 * The threshold is inclusive: a requirement of 3 is locked with 2 completed games and
		 * unlocked with 3.
		 */
		public boolean isUnlocked(){
			return unlockRequirement <= numGamesCompleted;
		}
	}

	/**
	 * Text choices pass a null asset and a requirement of 0, and TextOptionsAdapter never checks
	 * the lock state.
	 */
	private class TextOption<T> extends Option<T> {

		public TextOption(T value, int textId) {
			super(value, null, 0);
			this.textId = textId;
		}
		
		int textId;
	}
	
	
	/**
	 * The options array is cast unchecked to the setting's type. Every option whose value equals
	 * initialValue is marked selected, and if none matches, nothing starts selected. initialValue
	 * must not be null because equals is called on it.
	 */
	private abstract class Setting<T> {

		public Setting(T initialValue, Option<?>[] options) {
			this.options = (Option<T>[]) options;
			
			for (int i = 0; i < options.length; i++) {
			
				options[i].selected = initialValue.equals(options[i].value);
			}
		}

		Option<T>[] options;
		
		public abstract void onOptionSelected(Option<?> option);
	}
	
	/**
	 * These field initializers read Preferences when the activity instance is created, so
	 * Preferences must already be loaded; SolitaireActivity.onCreate loads it before this screen
	 * can be opened.
	 */
	private Setting<Boolean> setting_sound = new Setting<Boolean>(Preferences.soundEnabled,
			new Option[] { 
					new TextOption<Boolean>(true, R.string.settings_sound_on),
					new TextOption<Boolean>(false, R.string.settings_sound_off)
				}) {
		
		// Text settings only write the preference and never touch resultFlags, so the caller is
		// not told about sound or game-type changes.
		public void onOptionSelected(Option<?> option){
			Preferences.updateSoundEnabled(SettingsActivity.this, (Boolean)option.value);
		}
	};

	private Setting<Boolean> setting_gameType = new Setting<Boolean>(Preferences.threeCardMode,
			new Option[] { 
			new TextOption<Boolean>(false, R.string.settings_game_1_card),
			new TextOption<Boolean>(true, R.string.settings_game_3_cards),
	}) {
	
		public void onOptionSelected(Option<?> option){
			Preferences.setThreeCardMode(SettingsActivity.this, (Boolean) option.value);
		}
	};
	
	/**
	 * Thresholds 0, 3 and 12: the first front is always available and the others need that many
	 * completed games.
	 */
	private Setting<String> setting_front = new Setting<String>(Preferences.cardFront,
			new Option[] { 
					new Option<String>("cards/faces_large_1.png", "cards/faces_1_thumb.png",0),
					new Option<String>("cards/faces_large_2.png", "cards/faces_2_thumb.png",3),
					new Option<String>("cards/faces_large_3.png", "cards/faces_3_thumb.png",12),
				}) {
	
		public void onOptionSelected(Option<?> option){
			Preferences.updateCardFront(SettingsActivity.this, (String)option.value);
			SettingsActivity.this.resultFlags |= RESULTFLAG_CARD_FRONT;
			SettingsActivity.this.setResult(resultFlags);
		}
	};

	/**
	 * Card backs use the same asset for the stored value and the thumbnail; two are free and the
	 * rest unlock between 4 and 22 games.
	 */
	private Setting<String> setting_back = new Setting<String>(Preferences.cardBack,
			new Option[] { 
					new Option<String>("cards/back_1.png","cards/back_1.png",0),
					new Option<String>("cards/back_2.png","cards/back_2.png",0),
					new Option<String>("cards/back_3.png","cards/back_3.png",4),
					new Option<String>("cards/back_4.png","cards/back_4.png",8),
					new Option<String>("cards/back_5.png","cards/back_5.png",14),
					new Option<String>("cards/back_6.png","cards/back_6.png",18),
					new Option<String>("cards/back_7.png","cards/back_7.png",22),
	}) {
	
		public void onOptionSelected(Option<?> option){
			Preferences.updateCardBack(SettingsActivity.this, (String)option.value);
			SettingsActivity.this.resultFlags |= RESULTFLAG_CARD_BACK;
			SettingsActivity.this.setResult(resultFlags);
		}

	};

	/**
	 * Four backgrounds are free; the rest unlock at rising thresholds up to 30 completed games.
	 */
	private Setting<String> setting_table = new Setting<String>(Preferences.backgroundAsset,
			new Option[] { 
				new Option<String>("backgrounds/bg_1.jpg", "backgrounds/bg_1_thumb.png",0),
				new Option<String>("backgrounds/bg_2.jpg", "backgrounds/bg_2_thumb.png",0),
				new Option<String>("backgrounds/bg_3.jpg", "backgrounds/bg_3_thumb.png",0),
				new Option<String>("backgrounds/bg_4.jpg", "backgrounds/bg_4_thumb.png",0),
				new Option<String>("backgrounds/bg_5.jpg", "backgrounds/bg_5_thumb.png",1),
				new Option<String>("backgrounds/bg_6.jpg", "backgrounds/bg_6_thumb.png",2),
				new Option<String>("backgrounds/bg_7.jpg", "backgrounds/bg_7_thumb.png",6),
				new Option<String>("backgrounds/bg_8.jpg", "backgrounds/bg_8_thumb.png",10),
				new Option<String>("backgrounds/bg_9.jpg", "backgrounds/bg_9_thumb.png",16),
				new Option<String>("backgrounds/bg_10.jpg", "backgrounds/bg_10_thumb.png",20),
				new Option<String>("backgrounds/bg_11.jpg", "backgrounds/bg_11_thumb.png",24),
				new Option<String>("backgrounds/bg_12.jpg", "backgrounds/bg_12_thumb.png",26),
				new Option<String>("backgrounds/bg_13.jpg", "backgrounds/bg_13_thumb.png",28),
				new Option<String>("backgrounds/bg_14.jpg", "backgrounds/bg_14_thumb.png",30),
			}) {
		
		@Override
		public void onOptionSelected(Option<?> option) {

			Preferences.updateBackground(SettingsActivity.this, (String)(option.value));
			SettingsActivity.this.resultFlags |= RESULTFLAG_TABLE;
			SettingsActivity.this.setResult(resultFlags);
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Adding FLAG_FULLSCREEN and clearing FLAG_FORCE_NOT_FULLSCREEN hides the status bar for
		// this screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// The same shared drawable is the bitmap source for the home-screen texture in
		// SolitaireActivity.
		getWindow().setBackgroundDrawable(App.homeBackgroundDrawable);

		setContentView(R.layout.activity_settings);
		

		// Text settings are built at once into plain LinearLayouts; graphical ones go through an
		// adapter on a horizontal list.
		initTextOption(R.id.soundOptions, setting_sound);
		initTextOption(R.id.gameTypeOptions, setting_gameType);
		
		// Card galleries use ratio 0.8 and the table gallery 1.5, assigned to the list before its
		// adapter is set.
		initGraphicalOptionsGallery(R.id.fronts_list, setting_front, 0.8f);
		initGraphicalOptionsGallery(R.id.backs_list, setting_back, 0.8f);
		initGraphicalOptionsGallery(R.id.tables_list, setting_table, 1.5f);
	}

	/**
	 * Calls getView directly for every option without recycling, so each text option's view field
	 * is set before any click can reach onClick.
	 */
	private void initTextOption(int optionsViewId, final Setting<?> setting) {
		
		LinearLayout optionsView = (LinearLayout) findViewById(optionsViewId);
	
		TextOptionsAdapter adapt = new TextOptionsAdapter(setting);

		for (int i = 0; i < setting.options.length; i++) {
			
			View view = adapt.getView(i, null, null);
			
			optionsView.addView(view);
			
		}

	}
	
	private void initGraphicalOptionsGallery(int galleryId, Setting<?> setting, float aspectRatio)
	{
		HorizontalListView2 optionsList = (HorizontalListView2)findViewById(galleryId);
		optionsList.aspectRatio = aspectRatio;
		
		optionsList.setAdapter(new GraphicalOptionsAdapter(setting));
	}

	
	@Override
	public void onBackPressed()
	{
		SettingsActivity.this.finish();
		// Passing 0 and 0 right after finish suppresses the exit animation, matching how
		// SolitaireActivity opens this screen.
		overridePendingTransition(0,0);
	}

	/**
	 * Makes a new bitmap of the same size and config and draws the source through a saturation
	 * matrix; a value of 0.1 keeps 10% of the colour. The source bitmap is recycled, so the caller
	 * must use only the returned bitmap afterwards.
	 */
	private Bitmap drawLocked(Bitmap bmpSrc, float lum) {

		Bitmap locked = Bitmap.createBitmap(bmpSrc.getWidth(), bmpSrc.getHeight(), bmpSrc.getConfig());
		
		Canvas canvas = new Canvas(locked);
		
		Paint p = new Paint();
		
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(lum);//mostly desaturate the image to mark it as locked
		p.setColorFilter(new ColorMatrixColorFilter(cm));
		
		canvas.drawBitmap(bmpSrc, 0, 0, p);
		
		bmpSrc.recycle();
		
		return locked;
	}

	private class GraphicalOptionsAdapter extends BaseAdapter {

		protected Setting<?> setting;

		public GraphicalOptionsAdapter(Setting<?> setting) {

			this.setting = setting;
		}

		public int getCount() {
			return setting.options.length;
		}

		public Object getItem(int position) {
			return setting.options[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given one, then binds it to this position's option. option.view
		 * always holds the view most recently bound to that option, and the click handler uses it.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				
				convertView = getLayoutInflater().inflate(R.layout.settings_item, null);
				convertView.setBackgroundResource(R.drawable.settings_item);
			}

			ImageView view = (ImageView) convertView.findViewById(R.id.asset_image);

			Option<?> option = setting.options[position];
			option.view = convertView;
			convertView.setSelected(option.selected);
			
			TextView padlock = (TextView)convertView.findViewById(R.id.padlock);

			// The asset drawable is assumed to be a BitmapDrawable; its bitmap is replaced by a
			// greyed copy when the option is locked.
			BitmapDrawable bmd = (BitmapDrawable) App.getDrawableAsset(SettingsActivity.this, option.assetPath);
			Bitmap bmp = bmd.getBitmap();
			
			padlock.setVisibility(option.isUnlocked() ? View.GONE : View.VISIBLE);
			
			if(!option.isUnlocked())
			{
				// Shows the games still needed; a requirement of 12 with 5 completed games shows
				// 7.
				padlock.setText(Integer.toString(option.unlockRequirement - numGamesCompleted));
				bmp = drawLocked(bmp, 0.1f);
			}
			
			view.setImageBitmap(bmp);
			
			// The tag lets the click handler look up the option that this view was last bound to,
			// because recycled views change options.
			convertView.setTag(option);
			
			convertView.setOnClickListener(new View.OnClickListener(){

				public void onClick(View clicked) {
				
					Option<?> option = (Option<?>)clicked.getTag();
					
					if(option.isUnlocked())
					{
						// Deselects every option and its view, and selects only the one whose
						// reference matches the tagged option.
						for (int i = 0; i < setting.options.length; i++) {
						
							boolean selected = option.equals(setting.options[i]);
							
							setting.options[i].selected = selected;
							setting.options[i].view.setSelected(selected);
						}
						
						setting.onOptionSelected(option);
					}
					else
					{
						// Uses the formatted plural message with the count, and a separate
						// singular string when exactly one more game is needed.
						int numGamesNeeded = option.unlockRequirement - numGamesCompleted;
						
						String s = String.format(getString(R.string.settings_games_until_unlocked), numGamesNeeded);
						
						if(numGamesNeeded == 1)
						{
							s = getString(R.string.settings_games_until_unlocked_1);
						}
						
						Toast.makeText(SettingsActivity.this, s, Toast.LENGTH_LONG).show();
					}
					
				}});
			
			return convertView;
		}
	}

	private class TextOptionsAdapter extends BaseAdapter implements View.OnClickListener {

		public TextOptionsAdapter(Setting<?> setting) {

			this.setting = setting;
		}

		protected Setting<?> setting;

		public int getCount() {
			return setting.options.length;
		}

		public Object getItem(int position) {
			return setting.options[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Always inflates a fresh view and ignores convertView, which suits initTextOption's
		 * one-time calls.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			TextOption<?> option = (TextOption<?>) setting.options[position];
			
			TextViewEx view = (TextViewEx)getLayoutInflater().inflate(R.layout.settings_item_text, null);

			view.setText(getString(option.textId));
			
			view.setSelected(option.selected);
			
			view.setClickable(true);
			view.setOnClickListener(this);
			view.setTag(option);

			option.view = view;
			
			return view;
		}

		/**
		 * Clears every option first, so exactly one option is selected afterwards, then reports
		 * the tagged option to the setting.
		 */
		public void onClick(View clicked) {

			for (int i = 0; i < setting.options.length; i++) {
			
				Option<?> o = setting.options[i];

				o.selected = false;
				o.view.setSelected(false);
			}
			
			TextOption<?> to = (TextOption<?>)clicked.getTag();
			
			to.selected = true;
			to.view.setSelected(true);
			setting.onOptionSelected(to);

		}
	}}
