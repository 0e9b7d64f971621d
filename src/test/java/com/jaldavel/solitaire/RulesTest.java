/*
 * Checks SolitaireGame's rules without an activity: what a column and a foundation accept, and how
 * undo restores a move and its score. Each test builds a fresh game after Sound.init, with a
 * listener that ignores score and bonus events. Cards are found by their number through
 * Board.card, and their face is set by their angle: a zero angle is face up, 180° about y is face
 * down.
 */
package com.jaldavel.solitaire;

import static org.junit.Assert.*;

import com.jaldavel.gl.GLFloat3;
import com.jaldavel.solitaire.SolitaireGame.Card;

import host.Host;
import host.MarketStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The game's rules on their own: what columns and foundations accept, and what undo costs.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	SolitaireGame game;

	/** A game as the activity makes one, in a new process, after the sounds. */
	@Before
	public void newGame() {
		Host host = Host.start(MarketStandIn.class);
		Sound.init(host.app);
		game = new SolitaireGame(host.app);
		// Listener methods that do nothing, so score changes have a receiver.
		game.listener = new SolitaireGame.Listener() {
			public void onScoreChanged() {
			}

			public void onBonusAwarded(int bonus, GLFloat3 pos) {
			}
		};
	}

	/**
	 * The game's own card object with that suit and value, or null if none matches.
	 */
	private Card card(int suit, int value) {
		for (Card c : game.cards)
			if (c.cardNum == Board.card(suit, value))
				return c;
		return null;
	}

	private Card faceUp(Card c) {
		c.angle = new GLFloat3();
		return c;
	}

	@Test
	public void columnsAndFoundationsAcceptOnlyWhatTheRulesAllow() {
		SolitaireGame.CardPlace col = game.cols[0], out = game.outs[0];
		// An empty column takes only a king.
		assertTrue(col.canAcceptCard(card(0, 13), 1));
		assertFalse(col.canAcceptCard(card(0, 12), 1));
		col.add(faceUp(card(2, 7)));
		// On a red 7 a black 6 is accepted, here with two more cards on it; a red 6 or a black 5
		// is refused.
		assertTrue(col.canAcceptCard(card(1, 6), 3));
		assertFalse(col.canAcceptCard(card(3, 6), 1));
		assertFalse(col.canAcceptCard(card(0, 5), 1));
		// Turned face down, the 7 accepts nothing.
		card(2, 7).angle = new GLFloat3(0, 180, 0);
		assertFalse(col.canAcceptCard(card(1, 6), 1));

		// An empty foundation takes an ace alone, and only one card at a time.
		assertFalse(out.canAcceptCard(card(1, 2), 1));
		assertTrue(out.canAcceptCard(card(1, 1), 1));
		assertFalse(out.canAcceptCard(card(1, 1), 2));
		out.add(faceUp(card(1, 1)));
		// On the ace, only the 2 of the same suit is accepted, not a 3.
		assertTrue(out.canAcceptCard(card(1, 2), 1));
		assertFalse(out.canAcceptCard(card(0, 2), 1));
		assertFalse(out.canAcceptCard(card(1, 3), 1));
	}

	@Test
	public void undoTakesBackAMoveAndChargesItsPenalty() {
		Card six = faceUp(card(1, 6));
		game.draw.add(six);
		game.cols[1].add(faceUp(card(2, 7)));
		game.doMoveCards(Arrays.asList(six), game.cols[1], true);
		assertEquals(SolitaireGame.SCORE_CARD_IN, game.score);
		assertEquals(1, game.combo);
		// Undo puts the six back on the draw pile, takes back its points, charges the undo
		// penalty, resets the combo and leaves nothing more to undo.
		game.undo_doUndo();
		assertSame(game.draw, six.place);
		assertEquals(SolitaireGame.PENALTY_UNDO_MOVE, game.score);
		assertEquals(0, game.combo);
		assertFalse(game.undo_canUndo());
	}
}
