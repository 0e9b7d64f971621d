/*
 * Process-wide store of local scores and hiscore tables, persisted through Packageable as
 * scores.dat. init builds the single instance in data, loads the last player name from default
 * shared preferences and starts ScoresService. addCompletedGameRecord adds a game to its per-mode
 * list, works out the returned NEW_* flags and posts a save. The static helpers read the same
 * instance, and commitHiscoreName names pending hiscores and starts another sync.
 */
package com.jaldavel.scores;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.telrilor.solitairetech.free.R;

import common.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ScoresData extends Packageable {

	public static final int CURRENT_VERSION = 2; // 2: hiscores keep their userId
	public static final int MAX_SCORES_PER_TABLE = 100;

	/**
	 * Bits OR'd into the value addCompletedGameRecord returns.
	 */
	public static final int NEW_BEST_SCORE = 1 << 0;
	public static final int NEW_FASTEST_TIME = 1 << 1;
	public static final int NEW_UNLOCKED_ASSET = 1 << 2;
	public static final int NEW_HIGHSCORE_GLOBAL = 1 << 3;
	public static final int NEW_HIGHSCORE_NATIONAL = 1 << 4;
	public static final int NEW_HIGHSCORE = NEW_HIGHSCORE_GLOBAL | NEW_HIGHSCORE_NATIONAL;

	private static final String TAG = "ScoresData";
	private static final String KEY_LAST_HISCORE_NAME = "last_hiscore_name";

	/**
	 * Set by init; every static helper dereferences it, so init must run first.
	 */
	public static ScoresData data;

	/**
	 * cached android Id
	 */
	public static String androidId;
	/**
	 * cached last hiscore name
	 */
	public static String lastHiscoreName;

	/**
	 * An android.os.Handler bound to the looper of the thread that builds this object, so saves
	 * posted here run on that thread.
	 */
	private Handler handler = new Handler();
	public long lastSyncTime;

	public HiscoreTable hiscoresGlobal;
	public HiscoreTable hiscoresNational;

	/**
	 * Completed games for one-card and three-card draw. They have no initializers because Java
	 * runs initializers after super() returns, and an initializer would overwrite any value the
	 * superclass constructor assigned.
	 */
	public List<Score> myscores1;
	public List<Score> myscores3;

	public static void init(Context context) {
		data = new ScoresData( context );
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		lastHiscoreName = prefs.getString( KEY_LAST_HISCORE_NAME, "" );

		ScoresService.runService( context );
	}

	private ScoresData(Context context) {
		super( context, "scores.dat", CURRENT_VERSION );

		// Anything still null after the superclass constructor gets an empty list or table.
		if( myscores1 == null )
			myscores1 = new ArrayList<Score>();
		if( myscores3 == null)
			myscores3 = new ArrayList<Score>();

		if( hiscoresGlobal == null )
			hiscoresGlobal = new HiscoreTable();
		if( hiscoresNational == null )
			hiscoresNational = new HiscoreTable();

		// titleId is not stored in the package, so it is set on every construction.
		hiscoresGlobal.titleId = R.string.global_hiscores;
		hiscoresNational.titleId = R.string.national_hiscores;
		
		// grab the android id
		if( TextUtils.isEmpty( androidId ) ) {
			androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );

			// With no ANDROID_ID, NOID_ plus the current millisecond is used. It is cached in a
			// static field for the rest of the process.
			if( TextUtils.isEmpty( androidId ) ) {
				androidId = "NOID_" + System.currentTimeMillis();
			}			
		}

		for( Score sh : myscores1 ) {
			Log.d( TAG, "1-card score:" + sh.score + " duration:" + sh.duration / 1000 + " when:" + (System.currentTimeMillis() - sh.timestamp) / (60 * 1000) + " mins ago" );
		}
		for( Score sh : myscores3 ) {
			Log.d( TAG, "3-card score:" + sh.score + " duration:" + sh.duration / 1000 + " when:" + (System.currentTimeMillis() - sh.timestamp) / (60 * 1000) + " mins ago" );
		}
	}


	@Override
	public synchronized void readFromPackage(PackageInputStream in) throws IOException {
		// The read order must mirror writeToPackage exactly.
		lastSyncTime = in.readLong();
		myscores1 = in.readPackageableList( Score.class );
		myscores3 = in.readPackageableList( Score.class );

		// unused list, read only to skip it
		in.readPackageableList( HiscoreTable.class );
		// If the global table reads but the national one throws, the global one is kept.
		try {
			hiscoresGlobal = in.readPackageable( HiscoreTable.class );
			hiscoresNational = in.readPackageable( HiscoreTable.class );
		} 
		catch( Exception e ) {
			// missing tables are created in the constructor
		}
	}

	@Override
	public synchronized void writeToPackage(PackageOutputStream out) throws IOException {
		out.writeLong( lastSyncTime );
		out.writePackageableList( myscores1 );
		out.writePackageableList( myscores3 );

		// A null placeholder fills the list slot that readFromPackage reads and discards.
		out.writePackageableList( null );

		out.writePackageable( hiscoresGlobal );
		out.writePackageable( hiscoresNational );
	}

	/**
	 * add a completed game to the scores data. will not cause
	 * sync with server. its up to client code to call that.
	 * @param sh score
	 * @return any achievements warranted? bit-or'd list
	 */
	public synchronized int addCompletedGameRecord( Score sh ) {
		// if an achievement was unlocked
		int achievements = 0;

		// Only scores of the same draw mode are compared.
		List<Score> myscores = (sh.threeCardDraw ? myscores3 : myscores1);

		// stamp it
		sh.timestamp = System.currentTimeMillis();

		//
		// local high scores
		//
		int bestScore = 0;
		// Starting at 0 and MAX_VALUE means the first game in a mode sets NEW_FASTEST_TIME, and
		// NEW_BEST_SCORE too if its score is positive. Example: prior scores 120 in 300000 ms and
		// 90 in 250000 ms; a new 130 in 260000 ms beats the score but not 250000, so only
		// NEW_BEST_SCORE (1) is set.
		int fastestTime = Integer.MAX_VALUE;

		// find best/fastest
		for( Score s : myscores ) {
			bestScore = Math.max( s.score, bestScore );
			fastestTime = Math.min( s.duration, fastestTime );
		}

		// best score?
		if( sh.score > bestScore ) {
			// made it
			achievements |= NEW_BEST_SCORE;
		}

		// fastest time?
		if( sh.duration < fastestTime ) {
			// made it
			achievements |= NEW_FASTEST_TIME;
		}

		// save achievements state
		String prevAchievements = Achievements.getAchievementsAsString();
		
		// Achievements count the sizes of myscores1 and myscores3, so the snapshot must be taken
		// before this add. Going from 4 to 5 games, for example, unlocks bg_6 and changes the
		// string. getTotalCompletedGames locks data, which is this same object, so the reentrant
		// lock lets it run inside this method.
		myscores.add( sh );

		// unlocked assets?
		if( prevAchievements.compareTo( Achievements.getAchievementsAsString() ) != 0 ) {
			achievements |= NEW_UNLOCKED_ASSET;
		}

		// insert in the global/national hi-scores
		Hiscore hs = new Hiscore( sh );

		// The country comes from the device's default locale as a three-letter ISO code.
		hs.countryCode = Locale.getDefault().getISO3Country();

		// The same hs object goes into both tables, so later name and state changes show in both.
		if( insertHighScore( hs, hiscoresGlobal ) ) {
			achievements |= NEW_HIGHSCORE_GLOBAL;
		}
		if( insertHighScore( hs, hiscoresNational ) ) {
			achievements |= NEW_HIGHSCORE_NATIONAL;
		}

		// pop our state to the disk at smae time
		handler.post( new Runnable() {
			@Override
			public void run() {
				// Runs later on the handler's thread, after this method has returned its flags.
				save();
			}} );

		return achievements;
	}

	/**
	 * Inserts before the first entry with a lower score or a null slot, so ties keep earlier
	 * entries ahead and the table stays sorted highest first. Example: scores 500, 300, 300 and a
	 * new 300 give pos 3. If a full table of 100 has a lowest score that still beats the new one,
	 * pos stays 100, nothing is added and false is returned.
	 */
	private boolean insertHighScore( Hiscore sh, HiscoreTable table ) {
		// By default the new entry goes after all existing entries.
		int pos = table.hiscores.size();

		for( int i = 0; i < table.hiscores.size(); i++ ) {
			Hiscore s = table.hiscores.get( i );

			// best score?
			if( s == null || sh.score > s.score ) {
				pos = i;
				break;
			}
		}

		// made it?
		if( pos < MAX_SCORES_PER_TABLE ) {
			// yes
			table.hiscores.add( pos, sh );
			// the entry pushed past the last place drops out
			if( table.hiscores.size() > MAX_SCORES_PER_TABLE )
				table.hiscores.remove( MAX_SCORES_PER_TABLE );
			return true;
		}

		return false;
	}

	public static int getTotalCompletedGames() {
		synchronized( ScoresData.data ) {
			// Locks the same object that addCompletedGameRecord synchronizes on, so the count
			// never sees a list in the middle of an add.
			return data.myscores1.size() + data.myscores3.size();
		}
	}

	/**
	 * Returns a new array holding the same Score objects, collected under the lock, so setting
	 * syncdToServer on them changes the stored records.
	 */
	public static Score[] getUnsyncdScoreRecords() {
		List<Score> unsyncd = new ArrayList<Score>();
		synchronized( ScoresData.data ) {
			for( Score s : ScoresData.data.myscores1 ) {
				if( !s.syncdToServer )
					unsyncd.add( s );
			}
			for( Score s : ScoresData.data.myscores3 ) {
				if( !s.syncdToServer )
					unsyncd.add( s );
			}
		}

		return unsyncd.toArray( new Score[unsyncd.size()] );
	}

	/**
	 * True if either table holds any entry still waiting for a name or for upload.
	 */
	public static boolean hasHiscoresPendingNamesOrSync() {
		List<Hiscore> hs = new ArrayList<Hiscore>();
		data.hiscoresGlobal.addHiscoresToList( hs, Hiscore.STATE_PENDING_NAME );
		data.hiscoresGlobal.addHiscoresToList( hs, Hiscore.STATE_PENDING_SYNC );
		data.hiscoresNational.addHiscoresToList( hs, Hiscore.STATE_PENDING_NAME );
		data.hiscoresNational.addHiscoresToList( hs, Hiscore.STATE_PENDING_SYNC );
		return hs.size() > 0;
	}

	public static boolean hasHiscoresPendingNames() {
		List<Hiscore> hs = getHiscoresPendingNames();
		return hs.size() > 0;
	}

	private static List<Hiscore> getHiscoresPendingNames() {
		List<Hiscore> hs = new ArrayList<Hiscore>();
		data.hiscoresGlobal.addHiscoresToList( hs, Hiscore.STATE_PENDING_NAME );
		data.hiscoresNational.addHiscoresToList( hs, Hiscore.STATE_PENDING_NAME );
		return hs;
	}


	/**
	 * Gives playerName to every pending-name entry in both tables, moves them to
	 * STATE_PENDING_SYNC and saves at once on the calling thread. It then stores the name in
	 * preferences, where init reads it back, and starts ScoresService to upload.
	 */
	public static void commitHiscoreName(Context context, Hiscore lastHiscore, String playerName) {
		List<Hiscore> hs = getHiscoresPendingNames();

		for( Hiscore h : hs ) {
			h.playerName = playerName;
			h.state = Hiscore.STATE_PENDING_SYNC;
		}

		data.save();

		lastHiscoreName = playerName;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString( KEY_LAST_HISCORE_NAME, lastHiscoreName );
		// commit writes the preference synchronously, before the service starts.
		editor.commit();

		// sync
		ScoresService.runService( context );
	}


}
