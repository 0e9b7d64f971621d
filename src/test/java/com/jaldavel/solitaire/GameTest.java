/*
 * Plays the solitaire game through SolitaireActivity as a user would, with taps, drags and keys
 * sent through Host, then checks the game's state: the deal, drawing and restacking, moves and
 * their scores, turning cards, the automatic finish and win record, the pause menu, and saving
 * across a new process. Each test starts either from play(), which launches and taps Play, or from
 * launchWith(), which saves a position first so the activity restores it on start. Screen points
 * come from Board's pixel helpers applied to card and place positions, so a touch lands where that
 * card is drawn. Calls to runFor and frames let moves and animations finish before each assertion.
 */
package com.jaldavel.solitaire;

import static com.jaldavel.solitaire.Board.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;

import com.jaldavel.solitaire.SolitaireGame.Card;
import com.jaldavel.solitaire.SolitaireGame.CardPlace;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's jobs played by touches on the game screen, through SolitaireActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Set by launch(); the save-and-restore test reassigns activity and game after a new process,
	 * so the helpers always read the current ones.
	 */
	Host host;
	SolitaireActivity activity;
	SolitaireGame game;

	private void launch() {
		// Every helper below needs host and game, so launch() or play() must run first in each
		// test.
		host = Host.launch();
		activity = (SolitaireActivity) host.activity;
		game = activity.game;
	}

	/** A new game from the home screen's Play button, dealt. */
	private void play() {
		launch();
		tapPlay(host);
	}

	private void tapDeck() {
		// The deck's anchor, in board units, turned into a screen pixel to tap.
		float[] deck = pixel(host, game.deck.anchor);
		host.tap(deck[0], deck[1]);
	}

	/** The saved position, restored by the activity, with its pause menu closed. */
	private void launchWith(int[][] places, int... faceDown) {
		// The position is written before the launch so that the new activity finds it when it
		// starts.
		save(places, faceDown);
		launch();
		host.frames(3);
		// The restored game opens with its pause menu showing; back closes it, and the assertion
		// fails if a dialog is still open.
		host.key(KeyEvent.KEYCODE_BACK);
		host.frames(3);
		assertNull(activity.currentDialog);
	}

	/** Drags a card by the part that shows above the cards on it. */
	private void drag(Card card, CardPlace target) {
		// A covered card's centre lies under the cards on it, so the grab point moves 2.6 board
		// units in y onto the strip that still shows; a topmost card is grabbed at its own
		// position.
		boolean covered = !card.isTopmost();
		float[] from = pixel(host, card.pos.x, card.pos.y + (covered ? 2.6f : 0), 0);
		// Dropped where the target's next card would sit, so the drop falls inside that place.
		float[] to = dragPixel(host, target.nextLocPos());
		host.drag(from[0], from[1], to[0], to[1]);
		// Long enough for the card to reach its new place or slide back.
		host.runFor(700);
	}

	@Test
	public void playDealsSevenColumnsWithTheirTopCardsFaceUp() {
		play();
		assertSame(activity.getScreen(SolitaireActivity.SCREEN_GAME), host.currentScreen());
		assertEquals(24, game.deck.cards.size());
		// Column c holds c + 1 cards, so the columns take 1 + 2 + … + 7 = 28 cards, leaving the 24
		// counted in the deck above.
		for (int c = 0; c < 7; c++) {
			CardPlace col = game.cols[c];
			assertEquals(c + 1, col.cards.size());
			for (int i = 0; i < col.cards.size(); i++)
				assertEquals(i == c, col.cards.get(i).isFaceUp());
		}
		assertEquals(0, game.score);
		// A longer duration after 300 ms shows that the clock runs once the deal is done.
		int time = game.durationMs;
		host.runFor(300);
		assertTrue(game.durationMs > time);
	}

	@Test
	public void deckTapsDrawThenTheEmptyDeckRestacksForAPenalty() {
		play();
		tapDeck();
		host.runFor(700);
		assertEquals(23, game.deck.cards.size());
		assertEquals(1, game.draw.cards.size());
		assertTrue(game.draw.cards.get(0).isFaceUp());
		// The first tap drew one card, so 23 more empty the 24-card deck.
		for (int i = 0; i < 23; i++) {
			tapDeck();
			host.runFor(100);
		}
		host.runFor(800);
		assertEquals(0, game.deck.cards.size());
		// A tap on the empty deck puts all 24 drawn cards back and charges the one-card penalty
		// against the score of 0.
		tapDeck();
		host.runFor(2000);
		assertEquals(24, game.deck.cards.size());
		assertEquals(SolitaireGame.PENALTY_DECK_PASSED_ONE, game.score);
	}

	@Test
	public void threeCardModeDrawsThreeAndRestacksForLess() {
		launch();
		// Set before Play, so the new deal is made in three-card mode.
		Preferences.setThreeCardMode(activity, true);
		tapPlay(host);
		// Each tap draws three: after tap i the draw pile holds 3 × (i + 1), and after the eighth
		// it holds all 24.
		for (int i = 0; i < 8; i++) {
			tapDeck();
			host.runFor(900);
			assertEquals(3 * (i + 1), game.draw.cards.size());
		}
		CardPlace draw = game.draw;
		Card top = draw.cards.get(draw.cards.size() - 1);
		// With the deck empty, a tap on the draw pile's top card is followed by all 24 cards back
		// in the deck and the smaller three-card penalty.
		tap(host, top);
		host.runFor(2000);
		assertEquals(24, game.deck.cards.size());
		assertEquals(SolitaireGame.PENALTY_DECK_PASSED_THREE, game.score);
	}

	@Test
	public void dragsMoveCardsWhereTheRulesAllowAndScoreThem() {
		// card(suit, value) gives a card's number; the names give each card's colour and rank.
		int sixRed = card(2, 6), fiveBlack = card(0, 5), aceBlack = card(1, 1), sevenBlack = card(0, 7),
				twoRed = card(3, 2);
		// One slot per place, indexed by Board's DRAW, COL and OUT offsets; places left null are
		// passed to restInDeck as they are.
		int[][] places = new int[13][];
		places[DRAW] = new int[] { fiveBlack };
		places[COL] = new int[] { sixRed };
		places[COL + 1] = new int[] { aceBlack };
		places[COL + 2] = new int[] { sevenBlack };
		places[COL + 3] = new int[] { twoRed };
		launchWith(restInDeck(places));

		// draw pile to column: +50
		drag(game.draw.cards.get(0), game.cols[0]);
		assertEquals(2, game.cols[0].cards.size());
		assertEquals(SolitaireGame.SCORE_CARD_IN, game.score);

		// column to foundation: +100, and 50 for the second scoring move in a row
		Card ace = game.cols[1].cards.get(0);
		drag(ace, game.outs[3]);
		assertSame(game.outs[3], ace.place);
		assertEquals(50 + 100 + 50, game.score);

		// no place near: the card goes back
		Card five = game.cols[0].cards.get(1);
		float y = five.pos.y;
		// The drop point is the board point (0, −5, 0), where no place lies near enough to take
		// the card.
		float[] from = pixel(host, five.pos), to = pixel(host, 0, -5, 0);
		host.drag(from[0], from[1], to[0], to[1]);
		host.runFor(800);
		assertSame(game.cols[0], five.place);
		// Back at the same height within 0.01, and the score stays at 200 because nothing moved.
		assertEquals(y, five.pos.y, 0.01f);
		assertEquals(200, game.score);

		// a column's face-up cards onto another column: +50 and a combo of 2
		drag(game.cols[0].cards.get(0), game.cols[2]);
		assertEquals(3, game.cols[2].cards.size());
		assertEquals(0, game.cols[0].cards.size());
		assertEquals(200 + 50 + 100, game.score);

		// off the foundation again: what it earned is taken back
		drag(ace, game.cols[3]);
		assertSame(game.cols[3], ace.place);
		assertEquals(350 - 150, game.score);
	}

	@Test
	public void tappingAFaceDownColumnTopTurnsItOver() {
		int[][] places = new int[13][];
		// Suit 2, value 9, listed again below as face down, so the column's only card starts
		// hidden.
		places[COL + 4] = new int[] { card(2, 9) };
		launchWith(restInDeck(places), card(2, 9));
		Card card = game.cols[4].cards.get(0);
		assertFalse(card.isFaceUp());
		tap(host, card);
		host.runFor(900);
		assertTrue(card.isFaceUp());
		// The turn-over is recorded as an undoable step.
		assertTrue(game.undo_canUndo());
	}

	@Test
	public void doubleTapSendsACardToTheFoundationThatTakesIt() {
		int[][] places = new int[13][];
		// Foundation 1 holds the ace of suit 3, so it takes the 2 of that suit next.
		places[OUT + 1] = new int[] { card(3, 1) };
		places[COL + 5] = new int[] { card(0, 4), card(3, 2) };
		launchWith(restInDeck(places));
		Card two = game.cols[5].cards.get(1);
		tap(host, two);
		// Two taps 50 ms apart count as one double tap, which sends the card to the foundation
		// that accepts it.
		host.runFor(50);
		tap(host, two);
		host.runFor(900);
		assertSame(game.outs[1], two.place);
		assertEquals(SolitaireGame.SCORE_CARD_OUT, game.score);
	}

	@Test
	public void theLastCardsGoHomeByThemselvesAndTheWinIsRecorded() {
		// Once the king goes up, the remaining cards move home with no more touches; 3000 ms lets
		// all of them arrive.
		launchWith(kingsLeft());
		Card king = game.cols[0].cards.get(0);
		tap(host, king);
		host.runFor(50);
		tap(host, king);
		host.runFor(3000);
		assertTrue(game.complete);
		for (int i = 0; i < 4; i++)
			assertEquals(13, game.outs[i].cards.size());
		GameScreen screen = (GameScreen) host.currentScreen();
		assertTrue(screen.startedEndEffect);
		// The end effect runs first; the completed-game overlay waits for a tap.
		assertFalse(screen.gameCompletedOverlayShowing);

		int score = game.score;
		// The overlay's bottom edge, −10 divided by the screen aspect; the rate and continue
		// buttons below are placed relative to it.
		float bottom = -10 / com.jaldavel.gl.GLActivity.SCREEN_ASPECT;
		host.tap(400, 240);
		host.frames(3);
		assertTrue(screen.gameCompletedOverlayShowing);
		// durationMs / 1000 truncates to whole seconds, so 12,345 ms counts as 12 s; each second
		// under the limit is worth SCORE_TIME_BONUS_PER_SECOND.
		int bonus = (SolitaireGame.SCORE_TIME_BONUS_LIMIT_1_CARD - game.durationMs / 1000) * SolitaireGame.SCORE_TIME_BONUS_PER_SECOND;
		assertEquals(score + bonus, game.score);
		// One completed game, the one just won in this test.
		assertEquals(1, com.jaldavel.scores.ScoresData.getTotalCompletedGames());
		assertEquals(game.score, com.jaldavel.scores.ScoresData.data.myscores1.get(0).score);
		int stamps = com.jaldavel.scores.ScoresData.NEW_BEST_SCORE | com.jaldavel.scores.ScoresData.NEW_FASTEST_TIME
				| com.jaldavel.scores.ScoresData.NEW_HIGHSCORE;
		// The mask checks only these three flags; other bits of scoreRecordedFlags may be set too.
		assertEquals(stamps, game.scoreRecordedFlags & stamps);

		// rate us: the market page, remembered
		float[] rate = overlayPixel(0, bottom + 0.9f);
		host.tap(rate[0], rate[1]);
		host.runFor(50);
		// getNextStartedActivity pops the intent it returns, so later calls see only activities
		// started afterwards.
		android.content.Intent market = org.robolectric.Shadows.shadowOf(host.app).getNextStartedActivity();
		assertEquals("market://details?id=" + host.app.getPackageName(), market.getDataString());
		assertTrue(Preferences.userPressedRateMe);

		// continue: home, and the hiscores screen for the name this hiscore waits for
		float[] next = overlayPixel(8, bottom + 3);
		host.tap(next[0], next[1]);
		host.runFor(1500);
		assertSame(activity.getScreen(SolitaireActivity.SCREEN_HOME), host.currentScreen());
		// The hiscores screen is started so that the new hiscore can be named.
		assertEquals(NewHiscoresActivity.class.getName(),
				org.robolectric.Shadows.shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePauseMenuUndoesRestartsAndQuits() {
		// The signature of the original deal, compared after each restart below.
		play();
		String deal = game.getCardsSignature(game.originalCards);
		host.key(KeyEvent.KEYCODE_BACK);
		assertSame(activity.pauseDialog, activity.currentDialog);
		// nothing to undo yet
		tapMenu(host, 3.15f);
		assertSame(activity.pauseDialog, activity.currentDialog);
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(activity.currentDialog);

		tapDeck();
		host.runFor(700);
		assertEquals(1, game.draw.cards.size());
		// The menu key opens the same pause dialog that back does.
		host.key(KeyEvent.KEYCODE_MENU);
		assertSame(activity.pauseDialog, activity.currentDialog);
		tapMenu(host, 3.15f);
		host.runFor(900);
		assertNull(activity.currentDialog);
		assertEquals(0, game.draw.cards.size());
		assertEquals(24, game.deck.cards.size());
		// Undoing the one draw returns the card to the deck and leaves only the undo-flip penalty
		// on the score.
		assertEquals(SolitaireGame.PENALTY_UNDO_FLIP, game.score);
		// a tap on the title, above every row, does nothing
		tapDeck();
		host.runFor(700);
		host.key(KeyEvent.KEYCODE_BACK);
		// A tap at y = 5 lies above every row, so the menu stays, the drawn card stays and the
		// score is unchanged.
		tapMenu(host, 5);
		host.runFor(900);
		assertSame(activity.pauseDialog, activity.currentDialog);
		assertEquals(1, game.draw.cards.size());
		assertEquals(SolitaireGame.PENALTY_UNDO_FLIP, game.score);
		host.key(KeyEvent.KEYCODE_BACK);

		// restart: back pops the page, then closes the menu
		host.key(KeyEvent.KEYCODE_BACK);
		// 3.15 − 2 × 1.7 = −0.25, the restart row, which opens a page with its own choices.
		tapMenu(host, 3.15f - 2 * 1.7f);
		host.key(KeyEvent.KEYCODE_BACK);
		assertSame(activity.pauseDialog, activity.currentDialog);
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(activity.currentDialog);
		// restart with the same cards
		host.key(KeyEvent.KEYCODE_BACK);
		tapMenu(host, 3.15f - 2 * 1.7f);
		// On the restart page, y = 1.25 restarts with the same deal: the signature matches, the
		// score is 0, and after 4000 ms the deck again holds 24.
		tapMenu(host, 1.25f);
		assertNull(activity.currentDialog);
		assertEquals(deal, game.getCardsSignature(game.originalCards));
		assertEquals(0, game.score);
		host.runFor(4000);
		assertEquals(24, game.deck.cards.size());
		// and with new cards
		host.key(KeyEvent.KEYCODE_BACK);
		tapMenu(host, 3.15f - 2 * 1.7f);
		// y = −0.25 on the restart page deals new cards, so the signature changes.
		tapMenu(host, -0.25f);
		assertNotEquals(deal, game.getCardsSignature(game.originalCards));

		// help and settings open their screens
		host.key(KeyEvent.KEYCODE_BACK);
		tapMenu(host, 3.15f - 1.7f);
		host.runFor(200);
		assertEquals(HelpActivity.class.getName(),
				org.robolectric.Shadows.shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		// Robolectric only records the help screen's start, so the game and its menu are still
		// there for the settings tap at −1.95.
		tapMenu(host, 3.15f - 3 * 1.7f);
		assertEquals(SettingsActivity.class.getName(),
				org.robolectric.Shadows.shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

		// quit: no closes the menu, yes goes home
		tapMenu(host, 3.15f - 4 * 1.7f);
		tapMenu(host, -1.125f);
		assertNull(activity.currentDialog);
		host.key(KeyEvent.KEYCODE_BACK);
		tapMenu(host, 3.15f - 4 * 1.7f);
		tapMenu(host, 0.625f);
		host.runFor(1500);
		assertNull(activity.currentDialog);
		assertSame(activity.getScreen(SolitaireActivity.SCREEN_HOME), host.currentScreen());
	}

	@Test
	public void leavingMidGameSavesItAndANewProcessRestoresIt() {
		play();
		tapDeck();
		host.runFor(700);
		String deal = game.getCardsSignature(game.originalCards);
		// One signature per place, compared place by place after the restore.
		String[] places = new String[game.places.size()];
		for (int i = 0; i < places.length; i++)
			places[i] = game.getCardsSignature(game.places.get(i).cards);
		int time = game.durationMs;
		// Pausing the activity saves the game and opens the pause menu.
		host.controller.pause();
		assertSame(activity.pauseDialog, activity.currentDialog);

		// A new process keeps only what was saved, so the checks below read the restored activity
		// and game.
		host.newProcess();
		host.launchActivity();
		activity = (SolitaireActivity) host.activity;
		game = activity.game;
		assertSame(activity.getScreen(SolitaireActivity.SCREEN_GAME), host.currentScreen());
		assertSame(activity.pauseDialog, activity.currentDialog);
		for (int i = 0; i < places.length; i++)
			assertEquals(places[i], game.getCardsSignature(game.places.get(i).cards));
		assertEquals(deal, game.getCardsSignature(game.originalCards));
		assertEquals(time, game.durationMs);
		// Drawing a card does not score, so the restored score is still 0.
		assertEquals(0, game.score);
		assertTrue(game.draw.cards.get(0).isFaceUp());
	}
}
