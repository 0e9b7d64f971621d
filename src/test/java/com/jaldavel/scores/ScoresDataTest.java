/*
 * Checks ScoresData through its static data after Host.start: the flags addCompletedGameRecord
 * returns, what a new process reads back from scores.dat, the tables' cap and order, and that a
 * file of another version is ignored.
 */
package com.jaldavel.scores;

import static com.jaldavel.scores.ScoresData.*;
import static org.junit.Assert.*;

import host.Host;
import host.MarketStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * scores.dat: completed games, personal bests and the hiscore tables, across process starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoresDataTest {

	static Score game(int score, int seconds) {
		Score s = new Score();
		s.score = score;
		// duration is in milliseconds, so 100 seconds is 100000.
		s.duration = seconds * 1000;
		s.deckSignature = "AbC";
		return s;
	}

	@Test
	public void aRecordedGameFlagsWhatItBeatAndSurvivesARestart() {
		Host host = Host.start(MarketStandIn.class);
		int flags = data.addCompletedGameRecord(game(5000, 100));
		assertEquals(NEW_BEST_SCORE | NEW_FASTEST_TIME | NEW_UNLOCKED_ASSET | NEW_HIGHSCORE, flags);
		// worse and slower: only the tables, which are not full, take it
		assertEquals(NEW_HIGHSCORE, data.addCompletedGameRecord(game(4000, 200)));
		host.pump();

		host.newProcess();
		assertEquals(2, getTotalCompletedGames());
		Score first = data.myscores1.get(0);
		assertEquals(5000, first.score);
		assertEquals(100000, first.duration);
		assertEquals("AbC", first.deckSignature);
		assertEquals(2, data.hiscoresNational.hiscores.size());
		Hiscore best = data.hiscoresGlobal.hiscores.get(0);
		assertEquals(5000, best.score);
		// The table entry waits for a name and is filed under this device's androidId.
		assertEquals(Hiscore.STATE_PENDING_NAME, best.state);
		assertEquals(androidId, best.userId);
		assertTrue(hasHiscoresPendingNames());
	}

	@Test
	public void theTablesKeepAHundredBestFirstWithTiesBelow() {
		Host.start(MarketStandIn.class);
		for (int i = 0; i < MAX_SCORES_PER_TABLE; i++)
			data.addCompletedGameRecord(game(1000, 100));
		// With the table full of 1000-point games an equal score does not enter, so ties rank
		// below earlier entries.
		assertEquals(0, data.addCompletedGameRecord(game(1000, 100)) & NEW_HIGHSCORE);
		// 1500 beats the best 1000, so it is a new best and heads the table; the equal time is not
		// new.
		assertEquals(NEW_BEST_SCORE | NEW_HIGHSCORE, data.addCompletedGameRecord(game(1500, 100)));
		assertEquals(1500, data.hiscoresGlobal.hiscores.get(0).score);
	}

	@Test
	public void aFileOfAnotherVersionIsNotRead() throws Exception {
		Host host = Host.start(MarketStandIn.class);
		data.addCompletedGameRecord(game(5000, 100));
		data.save();
		FileOutputStream out = host.app.openFileOutput("scores.dat", 0);
		PackageOutputStream p = new PackageOutputStream(out);
		// Only a version number is written over the saved file; on load the mismatch skips
		// reading, so the new process finds no games.
		p.writeInt(CURRENT_VERSION + 1);
		p.close();
		host.newProcess();
		assertEquals(0, getTotalCompletedGames());
		assertTrue(data.hiscoresGlobal.hiscores.isEmpty());
	}
}
