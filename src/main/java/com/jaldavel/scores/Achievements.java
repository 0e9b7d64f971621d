/*
 * Unlockables keyed by asset name, each done once the total of completed games reaches its
 * threshold. isAchieved returns the total minus the threshold, so zero or more means unlocked.
 */
package com.jaldavel.scores;

import java.util.HashMap;
import java.util.Map;

public class Achievements {

	/**
	 * Declared before the array, so the map already exists when the static initializer runs each
	 * Achievement constructor, which registers itself here.
	 */
	private static Map<String, Achievement> achievementsMap = new HashMap<String, Achievement>();

	private static abstract class Achievement {
		
		public abstract int isAchieved();
		
		protected Achievement( String name ) {
			achievementsMap.put( name, this );
		}
	}

	/**
	 * Example: with 5 completed games, bg_5 gives 4 and bg_6 gives 0, so both are done, while
	 * deck2 gives -5. Each call reads ScoresData.getTotalCompletedGames, so ScoresData.init must
	 * have run first.
	 */
	private static Achievement[] achievements = new Achievement[] {
		new Achievement( "backgrounds/bg_5.jpg" ) { public int isAchieved() { return ScoresData.getTotalCompletedGames() - 1; } },
		new Achievement( "backgrounds/bg_6.jpg" ) { public int isAchieved() { return ScoresData.getTotalCompletedGames() - 5; } },
		new Achievement( "deck2" ) { public int isAchieved() { return ScoresData.getTotalCompletedGames() - 10; } },
		new Achievement( "backgrounds/bg_7.jpg" ) { public int isAchieved() { return ScoresData.getTotalCompletedGames() - 15; } },
		new Achievement( "deck_3" ) { public int isAchieved() { return ScoresData.getTotalCompletedGames() - 20; } },
		new Achievement( "backgrounds/bg_8.jpg" ) { public int isAchieved() { return ScoresData.getTotalCompletedGames() - 30; } },
	};
	
	public static boolean isAchievementDone( String name ) {
		Achievement a = achievementsMap.get( name );
		// Unknown names return false.
		return a != null && a.isAchieved() >= 0;
	}
	
	public static String getAchievementsAsString() {
		String s = "";

		// Keys come in HashMap order, so the string is useful only for comparing two calls over
		// the same entries, as addCompletedGameRecord does.
		for( String key : achievementsMap.keySet() ) {
			Achievement a = achievementsMap.get( key );
			if( a.isAchieved() >= 0 ) {
				s += key;
			}
		}
		return s;
	}
}
