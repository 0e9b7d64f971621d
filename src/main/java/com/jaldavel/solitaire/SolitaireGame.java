package com.jaldavel.solitaire;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.jaldavel.gl.GLAnimation;
import com.jaldavel.gl.GLFloat3;
import com.jaldavel.gl.GLObject;
import com.jaldavel.gl.GLPosition;
import com.jaldavel.scores.Score;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SolitaireGame
{
	//////////////////////////////////////
	//
	//		CONFIG
	//
	//////////////////////////////////////

	public static final int SCORE_CARD_OUT = 100; // points per card sent home
	public static final int SCORE_CARD_IN = 50; // points per card from draw pile to a column
	public static final int SCORE_CARD_INTER = 50; // points per card from column to column

	public static final int PENALTY_DECK_PASSED_ONE = -500; // points deducted for cycling deck
	public static final int PENALTY_DECK_PASSED_THREE = -200; // points deducted for cycling deck

	public static final int SCORE_COMBO_MULTIPLIER = 50; // combo bonus per combo step

	public static final int SCORE_TIME_BONUS_PER_SECOND = 50;

	public static final int SCORE_TIME_BONUS_LIMIT_1_CARD = 360;
	public static final int SCORE_TIME_BONUS_LIMIT_3_CARDS = 540;

	public static final int PENALTY_UNDO_MOVE = -100;
	public static final int PENALTY_UNDO_FLIP = -200;

	//////////////////////////////////////
	//
	//		PUBLIC
	//
	//////////////////////////////////////

	public int score; // score for this game
	protected ArrayList<CardPlace> places = new ArrayList<CardPlace>(); // all places
	public boolean complete; // has it been won?
	public boolean started; // have we started?
	public Listener listener; // send events to this listener
	public int combo = 0; // current combo
	public boolean threeCardDraw = false; // false = 1-card draw, true = 3-card draw
	public int durationMs; // how long has this game been going on (milliseconds)
	public ArrayList<Card> cards = new ArrayList<Card>(); // all cards
	private Handler handler = new Handler(); // use this for posting delayed events
	public int scoreRecordedFlags = -1; // flags to track what high scores we have recorded


	//////////////////////////////////////
	//
	//		UNDO
	//
	//////////////////////////////////////

	private List<UndoableMove> undoStack = new ArrayList<UndoableMove>();

	//////////////////////////////////////
	//
	//		CARD PLACES
	//
	//////////////////////////////////////

	// Card Places. These are all the "slots" in which cards may be placed.

	// deck (draw)
	private static final int PLACETYPE_DECK = 1; // deck (card pile top-left)
	CardPlace deck = new CardPlace(PLACETYPE_DECK, -17.25f, GameScreen.TOP_ROW)
	{ // deck or "draw" pile
		public boolean onTap()
		{
			// Drawing from the deck breaks any combo.
			combo = 0;
			// you just hit the deck!
			int c = cards.size();
			// Inside this anonymous place, cards is the deck's own list, not the game's list of
			// all 52 cards.
			if (c == 0)
			{
				// restack the deck!
				restackDeck();
			} else
			{
				// flip the next one (or three) cards onto the draw pile
				List<Card> drawnCards = new ArrayList<Card>();
				for (int i = 0; i < (threeCardDraw ? 3 : 1); i++)
				{
					if (c > 0)
					{
						// flip moves the card into the draw pile, which removes it from this list.
						// Decrementing c keeps the index on the new top. A face-up card stays put
						// and is stepped over.
						Card card = deck.cards.get(c - 1);
						if (!card.isFaceUp())
						{
							drawnCards.add(card);
							// In three-card draw, each card sits 1.2 further right and starts 100
							// ms later. Only the first card, at start time 0, plays a sound.
							flip(card, draw, (1.2f * i), i * 100, true);
						}
						c--;
					} else
					{
						break;
					}
				}

				// This is recorded even when no card was drawn.
				undo_addDrawCardsMove(drawnCards);
			}
			return true;
		}
	};

	// draw
	private static final int PLACETYPE_DRAW = 2; // stuff from deck rests here, and you choose the topmost
	CardPlace draw = new CardPlace(PLACETYPE_DRAW, -11.5f, GameScreen.TOP_ROW)
	{
		public boolean canDrag(Card card)
		{
			// the topmost card may be dragged from here
			return card.isFaceUp() && card.equals(cards.get(cards.size()-1));
		}

		public boolean onTap()
		{
			// no cards in the deck? Restack it.
			boolean tapped = false;
			// A tap on the draw pile acts only once the deck is empty.
			if (deck.cards.size() == 0)
			{
				combo = 0;
				restackDeck();
				tapped = true;
			}
			return tapped;
		}
	};

	// out (foundations)
	public static final int PLACETYPE_OUT = 4; // foundations, where all the cards end up
	CardPlace outs[] = new CardPlace[] { // "out" slots (auto-completion goes here) (foundation)
		new OutCardPlace(0, GameScreen.TOP_ROW),
		new OutCardPlace(5.75f, GameScreen.TOP_ROW),
		new OutCardPlace( 11.5f, GameScreen.TOP_ROW),
		new OutCardPlace( 17.25f, GameScreen.TOP_ROW),
	};

	// columns (tableau)
	public static final int PLACETYPE_COLUMN = 3; // column on bottom
	ColumnCardPlace cols[] = new ColumnCardPlace[] { // "columns" on bottom
		new ColumnCardPlace(-17.25f, GameScreen.COLUMNS_TOP),
		new ColumnCardPlace(-11.5f, GameScreen.COLUMNS_TOP),
		new ColumnCardPlace(-5.75f, GameScreen.COLUMNS_TOP),
		new ColumnCardPlace(0, GameScreen.COLUMNS_TOP),
		new ColumnCardPlace(5.75f, GameScreen.COLUMNS_TOP),
		new ColumnCardPlace(11.5f, GameScreen.COLUMNS_TOP),
		new ColumnCardPlace(17.25f, GameScreen.COLUMNS_TOP),
	};

	//////////////////////////////////////
	//
	//		CONSTRUCTOR
	//
	//////////////////////////////////////

	public SolitaireGame(Context context)
	{
		// create the deck
		for (int n = 0; n < 52; n++)
		{
			Card card = new Card(n);
			cards.add(card);
		}

		// reset the game, including shuffle
		reset(true);
	}

	//////////////////////////////////////
	//
	//		CARD PLACE
	//
	//////////////////////////////////////

	public class CardPlace
	{
		GLFloat3 anchor = new GLFloat3(); // anchor position for stack effect
		int type; // what type of place is this?
		protected ArrayList<Card> cards = new ArrayList<Card>(); // current cards in this place

		// constructor
		public CardPlace(int type, float x, float y)
		{
			this.type = type;
			anchor.x = x;
			anchor.y = y;
			// Registration order fixes each place's saved index, so places must stay declared
			// above every place field.
			places.add(this);
		}

		// add card. Marks it as our place. 
		public void add(Card card)
		{
			// take it out of its previous place
			if (card.place != null)
			{
				card.place.cards.remove(card);
			}
			cards.add(card);
			card.place = this;
		}

		// stack the deck
		public void stack(boolean isdeck)
		{
			float z = 0.01f;
			for (Card card : cards)
			{
				card.pos.x = anchor.x;
				card.pos.y = anchor.y;
				card.pos.z = z;
				z += 0.02f;
				// Deck cards get a 180 degree y rotation so they read face down; other places lie
				// face up.
				card.angle = (isdeck) ? new GLFloat3(0, 180, 0) : new GLFloat3(0, 0, 0);
				card.updateRotateMatrix();
			}
		}

		// collate (make them all where they're supposed to be)
		public void collate()
		{
			for (int i = 0; i < cards.size(); i++)
			{
				Card card = cards.get(i);
				GLPosition pos = getPosition(i, true);
				card.pos = pos.pos;
			}
		}

		// where is the next loc to put this card?
		public final GLFloat3 nextLocPos()
		{
			return getPosition(cards.size(), false).pos;
		}

		// subs should implement these 
		public boolean canDrag(Card card)
		{
			return false;
		}

		public boolean canAcceptCard(Card card, int numCardsBeingDragged)
		{
			return false;
		}

		// handle a tap on this place. Returns "true" if action taken.
		public boolean onTap()
		{
			return false;
		}

		// get the first face up card in this place (or null)
		public Card getFirstFaceUpCard()
		{
			for (int i = 0; i < cards.size(); i++)
			{
				Card card = cards.get(i);
				if (card.isFaceUp()) return card;
			}
			return null;
		}

		// count the face down cards in this place
		public int getFaceDownCardCount()
		{
			int c = 0;
			for (int i = 0; i < cards.size(); i++)
			{
				Card card = cards.get(i);
				if (!card.isFaceUp()) c++;
			}			
			return c;
		}

		// get position for index I, defaults to anchor position
		public GLPosition getPosition(int i, boolean ideal)
		{
			GLPosition pos = new GLPosition();
			pos.pos = new GLFloat3(anchor.x, anchor.y, i * 0.02f);
			pos.angle = new GLFloat3(0, 0, 0);
			return pos;
		}
	}

	public class OutCardPlace extends CardPlace
	{
		public OutCardPlace(float x, float y)
		{
			super(SolitaireGame.PLACETYPE_OUT, x, y);
		}

		public boolean canDrag(Card card)
		{
			// cards may be dragged back out of a foundation
			return true;
		}

		public boolean canAcceptCard(Card card, int numCardsBeingDragged)
		{
			boolean result = false;

			// one at a time
			if (numCardsBeingDragged == 1)
			{
				// stack on home base
				if (cards.size() == 0)
				{
					if (card.value() == 1) result = true;
				} else
				{
					Card prevCard = cards.get(cards.size() - 1);
					if (card.value() == prevCard.value() + 1)
					{
						if (card.suit() == prevCard.suit()) result = true;
					}
				}
			}
			return result;
		}

		public void add(Card card)
		{
			super.add(card);
			if (autocompleting)
			{
				Sound.cardPickedUp();
			} else
			{
				Sound.cardToFoundation();
			}

		}
	}

	public class ColumnCardPlace extends CardPlace
	{
		// a column card place with our own custom rules
		public ColumnCardPlace(float x, float y)
		{
			super(PLACETYPE_COLUMN, x, y);
		}

		// each card in a place keeps its current position.
		// This is no good for columns, since they overlap and such
		// so compute a nice neat position for each card.
		public GLPosition getPosition(int i, boolean ideal)
		{
			GLPosition pos = new GLPosition();
			int c = cards.size();
			float y = anchor.y;
			float z = i*0.02f;

			// find the position just below the last (usually y - overlap)
			if (!ideal && c > 0)
			{
				y = cards.get(c-1).getFinalPos().y;
				// For a non-ideal position, the card is placed relative to where the current last
				// card will end up, not the anchor. Example: with 3 cards and i = 3, i becomes 1,
				// so y = lastFinalY - 1.4. z still uses the original i.
				i -= (c-1);
			}
			
			// this position is y - i*overlap
			y -= i*GameScreen.MAX_OVERLAP;

			pos.pos = new GLFloat3(anchor.x, y, z);
			pos.angle = new GLFloat3(0, 0, 0);
			return pos;
		}

		// through default rules, only face-up cards in a column can be dragged
		public boolean canDrag(Card card)
		{
			return card.isFaceUp();
		}

		// you can add a card onto a column as long as:
		// - it's below the card on the stack
		// - it's opposite color
		// - if column empty, has to be a King
		public boolean canAcceptCard(Card card, int numCardsBeingDragged)
		{
			boolean result = true;
			if (cards.size() == 0)
			{
				// to move to an empty column, it must be a king!
				if (card.value() != 13) result = false;
			} else
			{
				// not allowed if the last card in the stack is face-down.
				Card prevCard = cards.get(cards.size() - 1);
				if (!prevCard.isFaceUp())
					result = false;

				// must be exactly one less
				else if (card.value() != prevCard.value() - 1)
					result = false;

				// card must be alternating color
				else
				{
					// Suits 0 and 1 form one colour and suits 2 and 3 the other.
					if (card.suit() < 2)
					{
						if (prevCard.suit() < 2) result = false;
					} else
					{
						if (prevCard.suit() >= 2) result = false;
					}
				}
			}
			return result;
		}

		// a tap turns over a face-down top card
		public boolean onTap()
		{
			boolean tapped = false;
			int c = cards.size();
			if (c > 0)
			{
				Card card = cards.get(c - 1);

				// if top card is face down,
				// turn it over
				if (card.animationsAttached == 0)
				{
					if (!card.isFaceUp())
					{
						undo_addFlipMove(card, null);
						flip(card, null, 0, 0, false);
						tapped = true;
					}
				}
			}
			return tapped;
		}
	}

	//////////////////////////////////////
	//
	//		CARD
	//
	//////////////////////////////////////

	public class Card extends GLObject
	{
		CardPlace place; // which place is it in?
		int cardNum; // card number from 0 to 51
		int prevScore; // when placed on foundation, this is the score component. Used to back out.
		public Object shadow; // to be used by textures
		GLAnimation.TrackingAnimation trackingAnimation; // if it's being dragged, this is the animation following the finger

		public Card(int num)
		{
			cardNum = num;
		}

		// card value in poker terms: A=1, K=13
		public int value()
		{
			// Example: cardNum 25 gives value 13 and suit 1.
			return (cardNum % 13) + 1;
		}

		// card suit, 0 to 3; suits below 2 count as one color
		public int suit()
		{
			return cardNum / 13;
		}

		// face up when the y rotation, taken into 0-360, is below 90 degrees
		public boolean isFaceUp()
		{
			// A stacked deck card at 180 reads face down; a card at 0 reads face up.
			int degrees = (int) (angle.y);

			if (degrees < 0) degrees += 360;
			degrees %= 360;

			return (degrees > -90 && degrees < 90);
		}

		// Whether I'm the topmost of my place
		public boolean isTopmost()
		{
			int i = place.cards.indexOf(this);
			// A card not found in its place's list gives index -1, which counts as topmost only
			// when that list is empty.
			return (i >= place.cards.size()-1);
		}
	}

	//////////////////////////////////////
	//
	//		EVENT LISTENER
	//
	//////////////////////////////////////

	public interface Listener
	{
		// we have completed a move
		public void onScoreChanged();

		// we got bonus points
		public void onBonusAwarded(int bonus, GLFloat3 pos);
	}

	//////////////////////////////////////
	//
	//		COLUMN SHRINKENING
	//
	//////////////////////////////////////

	// most a column may shrink or expand in one frame
	final float PER_FRAME_SHRINK = .2f;

	// given a col, remove at most the given amount of pain
	private float applyShrink(ColumnCardPlace col, float pain, boolean faceDown)
	{
		// first find overlap for each card
		List<Integer> cardsToMove = new ArrayList<Integer>();
		List<Float> moveAmounts = new ArrayList<Float>();
		// Only cards more than 0.5 below the card before them are squeezed. With faceDown true,
		// only cards below a face-down card count; with false, only cards below a face-up card.
		for (int i = 1; i < col.cards.size(); i++)
		{
			Card card = col.cards.get(i);
			if (!card.isAnimated())
			{
				Card prevCard = col.cards.get(i-1);
				if (prevCard.isFaceUp() ^ faceDown)
				{
					float maxWeCanMoveThisCardBy = (prevCard.pos.y - card.pos.y) - GameScreen.MIN_OVERLAP;
					if (maxWeCanMoveThisCardBy > 0)
					{
						cardsToMove.add(i);
						moveAmounts.add(maxWeCanMoveThisCardBy);
					}
				}
			}
		}
		if (cardsToMove.size() > 0)
		{
			// average pain.
			float sharedPain = pain / cardsToMove.size();
			for (int i = 0; i < cardsToMove.size(); i++)
			{
				int index = cardsToMove.get(i);
				float thisPain = Math.min(sharedPain, pain);

				// move this card up by pain and all that follow
				for (int ii = index; ii < col.cards.size(); ii++)
				{
					Card card = col.cards.get(ii);
					card.pos.y += thisPain;
				}

				// on to the next
				pain -= thisPain;
			}
		}
		return pain;
	}

	private float applyExpand(ColumnCardPlace col, float pain, boolean faceDown)
	{
		// first find overlap for each card
		List<Integer> cardsToMove = new ArrayList<Integer>();
		List<Float> moveAmounts = new ArrayList<Float>();
		for (int i = 1; i < col.cards.size(); i++)
		{
			Card card = col.cards.get(i);
			if (!card.isAnimated())
			{
				Card prevCard = col.cards.get(i-1);

				// we only do cards below a face down (or face up) card
				if (prevCard.isFaceUp() ^ faceDown)
				{
					float currentOverlap = prevCard.pos.y - card.pos.y;
					// A gap can widen until it reaches the full 1.4 spacing.
					float maxWeCanMoveThisCardBy = GameScreen.MAX_OVERLAP - currentOverlap;
					if (maxWeCanMoveThisCardBy > 0f)
					{
						cardsToMove.add(i);
						moveAmounts.add(maxWeCanMoveThisCardBy);
					}
				}
			}
		}
		if (cardsToMove.size() > 0)
		{
			// average pain.
			float sharedPain = pain / cardsToMove.size();
			for (int i = 0; i < cardsToMove.size(); i++)
			{
				int index = cardsToMove.get(i);
				float thisPain = Math.min(sharedPain, pain);

				// move this card down by pain and all that follow
				for (int ii = index; ii < col.cards.size(); ii++)
				{
					Card card = col.cards.get(ii);
					card.pos.y -= thisPain;
				}

				// on to the next
				pain -= thisPain;
			}
		}		
		return pain;
	}

	// make sure each column stays in its space
	public void enforceMaxColumnHeights(CardPlace currentlyDraggingFromPlace)
	{
		for (int c = 0; c < 7; c++)
		{
			ColumnCardPlace col = cols[c];
			// The column being dragged from is left alone.
			if (!col.equals(currentlyDraggingFromPlace))
			{
				int cardsInCol = col.cards.size();
				if (cardsInCol != 0)
				{
					int canAnimate = 0;
					for (int i = 1; i < cardsInCol; i++)
					{
						// the first animated card stops our flow.
						// Important for old cards to settle in correctly, then space adapting to
						// the ones that follow
						Card card = col.cards.get(i);
						if (card.isAnimated()) break;
						canAnimate++;
					}

					if (canAnimate != 0)
					{
						float cardbottom = col.anchor.y;
						float collastcardbottom = col.cards.get(canAnimate-1).pos.y;
						// Height is measured from the anchor down to the settled cards ahead of
						// the first animated one. Example: anchor 0.25 and a settled card at -8.25
						// give 8.5, which is 1.0 over the limit, so 0.2 is removed this frame.
						float actualOverlap = (cardbottom-collastcardbottom);

						if (actualOverlap - GameScreen.MAX_COLUMN_HEIGHT > 0)
						{
							float amountToReduceColumnBy = Math.min(actualOverlap-GameScreen.MAX_COLUMN_HEIGHT, PER_FRAME_SHRINK);
							// Gaps under face-down cards are squeezed first; face-up gaps take
							// only what remains.
							amountToReduceColumnBy = applyShrink(col,  amountToReduceColumnBy, true);
							if (amountToReduceColumnBy > 0)
							{
								applyShrink(col,  amountToReduceColumnBy, false);
							}
						} else if (actualOverlap - GameScreen.MAX_COLUMN_HEIGHT < -0.0001f)
						{
							// column must be expanded!
							// ideal postion for bottom card is anchor.y - i*1.4f, so
							// -(anchor.y - i*1.4f - bottom)
							
							float lowestCardPosActual = col.cards.get(canAnimate-1).pos.y;
							float lowestCardPosIdeal = col.anchor.y - (canAnimate-1)*GameScreen.MAX_OVERLAP;
							// A positive diff means the settled cards sit higher than the full 1.4
							// spacing would place them.
							float diff = -(lowestCardPosIdeal - lowestCardPosActual);
							if (diff > .0001f && !col.cards.get(col.cards.size()-1).isAnimated())
							{
								float amountToExpandColumnBy = Math.min(diff, PER_FRAME_SHRINK);
								// When expanding, face-up gaps widen first and face-down gaps take
								// what remains.
								amountToExpandColumnBy = applyExpand(col,  amountToExpandColumnBy, false);
								if (amountToExpandColumnBy > 0)
								{
									applyExpand(col,  amountToExpandColumnBy, true);
								}
							}
						}
					}
				}
			}
		}
	}

	//////////////////////////////////////
	//
	//		CARD SORT
	//
	//////////////////////////////////////

	// sort by z
	private Comparator<Card> comparator = new Comparator<Card>()
	{

		public int compare(Card a, Card b)
		{
			// Z steps are 0.02, which becomes 20 here. Differences under 0.001 truncate to 0 and
			// compare equal.
			return (int)(1000*(a.pos.z - b.pos.z)); 
		}

	};

	// sort cards in z by order. Due to the way we remove and add, we are losing the z. Call this to re-sort.
	public void sortCardsByZ()
	{
		Collections.sort(cards, comparator);
	}

	//////////////////////////////////////
	//
	//		HELPERS
	//
	//////////////////////////////////////

	private void restackDeck()
	{
		if (draw.cards.size() > 0)
		{
			Card card = draw.cards.get(draw.cards.size() - 1);
			// Wait until the last drawn card has finished flipping before restacking. A tap on it
			// lifts it without turning it, and the restack ends that.
			if (card.animationsAttached > 0 && card.angle.y != 0) return; // still flipping
			GLAnimation.clearAnimations(card);
		}		

		// apply restack penalty
		int penalty = 0;
		// The penalty applies only when the draw pile holds more than one card. Restacking an
		// empty or single-card pile is free.
		if (draw.cards.size() > 1)
		{
			penalty = (threeCardDraw) ? PENALTY_DECK_PASSED_THREE : PENALTY_DECK_PASSED_ONE;
			score += penalty;

			// send event
			listener.onBonusAwarded(penalty, draw.anchor);
		}
		// The record must be made before the flips below, because its constructor reads the draw
		// pile's cards and their x offsets.
		undo_addRestackDeck(penalty);

		// make all face down
		// because we move cards around, ensure the list stays constant
		ArrayList<Card> list = (ArrayList<Card>)draw.cards.clone();
		for (int n = list.size()-1; n >= 0; n--)
		{
			Card card = list.get(n);
			// The +1 keeps every start time nonzero, so flip plays no sound for each card. Cards
			// are added to the deck from the top of the draw pile down.
			flip(card, deck, 0, n * 50 + 1, false);
		}
	}

	// send card home as quickly as possible
	public void sendHome(Card card)
	{
		// if this card can be dragged home, do it!
		for (int home = 3; home >= 0; home--)
		{
			if (outs[home].canAcceptCard(card, 1))
			{
				GLAnimation.clearAnimations(card);
				// nextLocPos is read before doMoveCards adds the card, so it names the free slot.
				new GLAnimation.TranslateAnimation(
						card, 
						outs[home].nextLocPos(),
						600,
						0);
				List<Card> moveCards = new ArrayList<Card>();
				moveCards.add(card);
				doMoveCards(moveCards, outs[home], true);
				break;
			}
		}
	}

	// do move cards from one place to another.
	public void doMoveCards(List<Card> cards, CardPlace targetPlace, boolean doScore)
	{
		if (cards.size() == 0) return;
		
		// score before
		int scoredelta = 0;
		if (doScore)
		{
			Card card = cards.get(0);
			// Scoring uses the first card's current place, so it must run before the cards move.
			scoredelta = scoreCardMove(card, card.place, targetPlace);
		}

		// undo!
		// records each card's current place, so must run before the cards move
		undo_addStandardMove(cards, targetPlace, scoredelta);

		// add them all here
		for (Card card: cards)
		{
			targetPlace.add(card);
		}

		// once the deck is used up and every column card is face up, finish automatically
		if (targetPlace.type == PLACETYPE_OUT)
		{
			if (deck.cards.size() == 0 && draw.cards.size() == 0)
			{
				boolean allColumnCardsFaceUp = true;
				for (CardPlace place : cols)
				{
					if (place.getFaceDownCardCount() > 0)
					{
						allColumnCardsFaceUp = false;
						break;
					}
				}

				if (allColumnCardsFaceUp)
				{
					// cause auto-complete!
					autocomplete(500);
				}
			}
		}
	}

	// auto-complete one card at a time
	private boolean autocompleting;
	private void autocomplete(final int timeToTake)
	{
		for (int i = 0; i < cols.length; i++)
		{
			ColumnCardPlace columnPlace = cols[i];
			if (columnPlace.cards.size() > 0)
			{
				Card bottomCard = columnPlace.cards.get(columnPlace.cards.size()-1);
				if (bottomCard.isFaceUp())
				{
					// see if it can be sent home
					for (int home = 0; home < 4; home++)
					{
						CardPlace homePlace = outs[home];
						boolean canMove = homePlace.canAcceptCard(bottomCard, 1);
						if (canMove)
						{
							autocompleting = true;
							GLAnimation.Animation anim = new GLAnimation.TranslateAnimation(
									bottomCard,
									homePlace.nextLocPos(), 
									Math.max(timeToTake, 250), 
									0);
							anim.onCompleteRunnable = new Runnable()
							{
								public void run()
								{
									testComplete();
									// The chain continues from the animation's completion and
									// stops once no column's bottom card can go home.
									autocomplete((int) (timeToTake * .9f));
								}
							};

							// finally! Update internal representation
							homePlace.add(bottomCard);
							// The card is added before scoring, so scoring sees the new foundation
							// count.
							scoreCardMove(bottomCard, columnPlace, homePlace);
							return;
						}
					}
				}
			}
		}
	}

	// if true, the combo bonus might apply to moving this card.
	public boolean mightComboBonusApplyTo(Card touchedCard)
	{
		boolean result = false;

		// you must move the last card in a column to get combo
		if (touchedCard.place.type == PLACETYPE_COLUMN)
		{
			if (touchedCard.value() == 13)
			{
				// unless it's a king and you just made room, in which case you may take the topmost one.
				if (touchedCard.equals(touchedCard.place.cards.get(0)))
				{
					// is a king at top!
					return false;
				}
			}

			if (touchedCard.equals(touchedCard.place.getFirstFaceUpCard()))
			{
				result = true;
			}
		} else
		{
			// every card outside the columns has combo potential
			result = true;
		}
		return result;
	}

	// restart this game
	public void reset(boolean shuffle)
	{
		// game reset
		score = 0;
		combo = 0;
		complete = false;
		durationMs = 0;
		threeCardDraw = Preferences.threeCardMode;
		autocompleting = false;
		scoreRecordedFlags = -1;

		// shuffle
		if (shuffle || originalCards == null)
		{
			Collections.shuffle(cards);
		} else
		{
			cards = originalCards;
		}
		originalCards = new ArrayList<Card>();
		originalCards.addAll(cards);

		// unstack in-use places
		for (CardPlace place : places)
		{
			place.cards.clear();
		}

		// put every card back on the deck
		for (int i = 0; i < 52; i++)
		{
			Card card = cards.get(i);
			// The place is cleared first so that add does not try to remove the card from a list
			// that was already emptied.
			card.place = null;
			card.pos.reset();
			card.angle.reset();
			card.updateRotateMatrix();
			deck.add(cards.get(i));
		}
		// Stacks the deck face down with rising z, 0.01 then 0.03 and so on, matching the sort
		// that follows.
		deck.stack(true);
		sortCardsByZ();

		// not started
		started = false;
		undoStack.clear();
	}

	// start the game with a dealing animation!
	public void start()
	{
		// time to spill the cards!
		started = true;
		GLFloat3 dealPinch = new GLFloat3(0f, 0f, .25f);
		int d = 0;
		for (int i = 0; i < 7; i++)
		{
			// Column j receives j + 1 cards, 28 in all. Row i is dealt across the columns before
			// row i + 1, 50 ms apart.
			for (int j = i; j < 7; j++)
			{
				CardPlace target = cols[j];
				Card card = deck.cards.remove(deck.cards.size() - 1);
				new GLAnimation.PinchedTranslateAnimation(
						card,
						target.getPosition(i, true).pos, 
						1000,
						d,
						dealPinch);
				target.add(card);
				d += 50;
			}
		}

		// delay the sound
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				Sound.deal();
			}
		}, 200);

		// for each of the 7 piles, set the last card face-up.
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				for (int i = 0; i < 7; i++)
				{
					CardPlace pile = cols[i];
					Card top = pile.cards.get(pile.cards.size() - 1);
					// The +1 delay keeps these flips silent, and they start after the deal
					// animation has had time to finish.
					flip(top, null, 0, i * 150 + 1, false);
				}
			}
		}, 2200);

	}

	// fire a flip animation, move to the specified card place, or just flip in place if null
	private void flip(final Card card, CardPlace targetPlace, float xOffset, int startTime, boolean undoable)
	{
		GLFloat3 target = null;
		if (targetPlace != null)
		{
			target = new GLFloat3();
			// The target is an offset from the card's current position, not an absolute position.
			// It must be read before add, because nextLocPos depends on the current card count.
			target.sub(targetPlace.nextLocPos(), card.pos);
			target.x += xOffset;

			targetPlace.add(card);
		}
		new GLAnimation.FlipAnimation(card, target, 600, startTime, undoable);
		// Delayed flips stay silent, so batches of flips play at most one sound.
		if (startTime == 0) Sound.turnCardOver();
	}

	// score for taking some cards off
	private int scoreCombo(GLFloat3 target)
	{
		int bonus = 0;
		if (combo > 0)
		{
			// The first scoring move in a chain earns no bonus. Example: the third scoring move in
			// a row has combo 2, so the bonus is 100.
			bonus = combo * SCORE_COMBO_MULTIPLIER;
			score += bonus;
			listener.onBonusAwarded(bonus, target);
		}
		combo++;
		return bonus;
	}

	// keep track of score
	private int scoreCardMove(Card card, CardPlace src, CardPlace target)
	{
		int oldscore = score;

		// deal cards into place
		if (src.type == PLACETYPE_DRAW && target.type == PLACETYPE_COLUMN)
		{
			// get points
			score += SCORE_CARD_IN;
			scoreCombo(target.nextLocPos());

			// diff
			listener.onScoreChanged();
			Sound.ding();
		}

		// send home
		if ((src.type == PLACETYPE_COLUMN || src.type == PLACETYPE_DRAW) && target.type == PLACETYPE_OUT)
		{
			// get points			
			score += SCORE_CARD_OUT;
			int bonus = scoreCombo(target.nextLocPos());
			// Stores what this card earned, so dragging it back out of a foundation subtracts the
			// same amount. Example: with combo 1, this is 100 + 50 = 150.
			card.prevScore = bonus+SCORE_CARD_OUT;

			// diff
			listener.onScoreChanged();
		}

		// across
		if (src.type == PLACETYPE_COLUMN && target.type == PLACETYPE_COLUMN && !src.equals(target))
		{
			// get points
			score += SCORE_CARD_INTER;
			scoreCombo(target.nextLocPos());
			listener.onScoreChanged();
			Sound.ding();
		}

		// undo send home
		if (src.type == PLACETYPE_OUT)
		{
			// Moving a card out of a foundation refunds its earned points and steps the combo back
			// by one, never below 0.
			score -= card.prevScore;
			listener.onBonusAwarded(-card.prevScore, target.nextLocPos());
			if (combo > 0) combo--;
		}
		return score - oldscore;
	}

	// test for a win
	public boolean testComplete()
	{
		complete = (52 == outs[0].cards.size() + outs[1].cards.size() + outs[2].cards.size() + outs[3].cards.size());
		return complete;
	}

	//////////////////////////////////////
	//
	//		UNDO
	//
	//////////////////////////////////////

	// add a standard move
	public void undo_addStandardMove(List<Card> cards, CardPlace placeAfter, int scoreDelta)
	{
		undoStack.add(new UndoableMoveStandard(cards, placeAfter, scoreDelta));
	}

	// add a flip move that was caused
	public void undo_addFlipMove(Card card, CardPlace placeAfter)
	{
		undoStack.add(new UndoableFlip(card, placeAfter));
	}

	// draw from the deck
	public void undo_addDrawCardsMove(List<Card> drawnCards)
	{
		undoStack.add(new UndoableDraw(drawnCards));
	}

	// restack of deck
	public void undo_addRestackDeck(int penalty)
	{
		undoStack.add(new UndoableRestackDeck(penalty));
	}

	// any undoable moves in stack?
	public boolean undo_canUndo()
	{
		return undoStack.size() > 0;
	}

	// execute "undo"
	public void undo_doUndo()
	{
		// The stack must not be empty; check undo_canUndo first.
		UndoableMove move = undoStack.remove(undoStack.size()-1);

		move.undo();
		// Undoing removes the points the move earned and then charges the undo penalty. Example:
		// undoing a move worth 150 changes the score by -150 - 100.
		score -= move.scoreDelta;
		combo -= move.comboDelta;
		if (combo < 0) combo = 0;
		score += move.penalty;
		listener.onScoreChanged();
		listener.onBonusAwarded(move.penalty, new GLFloat3(0, 0, 0));
	}

	// Base class
	private abstract class UndoableMove
	{
		int scoreDelta;
		int comboDelta;
		int penalty;

		protected UndoableMove(int scoreDelta, int comboDelta, int penalty)
		{
			this.scoreDelta = scoreDelta;
			this.comboDelta = comboDelta;
			this.penalty = penalty;
		}

		// undo this
		abstract void undo();
	}

	// undo a standard move
	private class UndoableMoveStandard extends UndoableMove
	{
		private class SingleCardMove
		{
			Card card;
			CardPlace placeBefore;
			CardPlace placeAfter;
		}
		List<SingleCardMove> moves = new ArrayList<SingleCardMove>();

		public UndoableMoveStandard(List<Card> cards, CardPlace placeAfter, int scoreDelta)
		{
			// The comboDelta of 1 lets undo take back the combo step this move added.
			super(scoreDelta, 1, PENALTY_UNDO_MOVE);
			for (int i = 0; i < cards.size(); i++)
			{
				Card card = cards.get(i);
				SingleCardMove singleMove = new SingleCardMove();
				singleMove.card = card;
				// Captures the card's current place, so this must be built before the cards are
				// moved.
				singleMove.placeBefore = card.place;
				singleMove.placeAfter = placeAfter;

				moves.add(singleMove);
			}
		}

		// undo: go "back"
		void undo()
		{
			for (int i = 0; i < moves.size(); i++)
			{
				SingleCardMove singleMove = moves.get(i);

				// animate it back to its previous place
				GLFloat3 targetPos = new GLFloat3(singleMove.placeBefore.nextLocPos());
				new GLAnimation.TranslateAnimation(singleMove.card, targetPos, 500, 0);

				// actual undo, no animation
				singleMove.placeAfter.cards.remove(singleMove.card);
				singleMove.card.place = singleMove.placeBefore;
				singleMove.placeBefore.cards.add(singleMove.card);
			}
		}
	}

	// undo a flip move
	private class UndoableFlip extends UndoableMove
	{
		Card card;
		public UndoableFlip(Card card, CardPlace placeAfter)
		{
			super(0, 0, PENALTY_UNDO_FLIP);
			this.card = card;
		}

		// undo: go "back"
		void undo()
		{
			new GLAnimation.FlipAnimation(card, null, 800, 0, true);
		}
	}


	// undo a draw from the deck
	private class UndoableDraw extends UndoableMove
	{
		List<Card> drawnCards;
		public UndoableDraw(List<Card> drawnCards)
		{
			super(0, 0, PENALTY_UNDO_FLIP);
			this.drawnCards = drawnCards;
		}

		// undo: go "back"
		void undo()
		{
			int delay = 0;
			// Cards go back in reverse draw order, 50 ms apart. Only the first, at delay 0, plays
			// a sound.
			for (int i = drawnCards.size()-1; i >= 0; i--)
			{
				Card card = drawnCards.get(i);
				flip(card, deck, 0, delay, false);
				delay += 50;
			}
		}
	}

	// undo a restackDeck
	private class UndoableRestackDeck extends UndoableMove
	{
		private class DrawnCardState
		{
			float xOffset;
			Card card;
		}

		List<DrawnCardState> deckCards = new ArrayList<DrawnCardState>();
		public UndoableRestackDeck(int scoreDelta)
		{
			// scoreDelta here is the restack penalty, which is negative, so undoing refunds it
			// before the undo penalty is charged.
			super(scoreDelta, 0, PENALTY_UNDO_MOVE);
			for (int i = 0; i < draw.cards.size(); i++)
			{
				DrawnCardState drawnCardState = new DrawnCardState();
				drawnCardState.card = draw.cards.get(i);
				// Keeps each card's offset so that, in three-card draw, undo restores the fanned
				// layout.
				drawnCardState.xOffset = (drawnCardState.card.pos.x - draw.anchor.x);
				deckCards.add(drawnCardState);
			}
		}

		// undo: go "back"
		void undo()
		{
			int delay = 0;
			for (int i = 0; i < deckCards.size(); i++)
			{
				DrawnCardState drawnCardState = deckCards.get(i);
				flip(drawnCardState.card, draw, drawnCardState.xOffset, delay, true);
				delay += 50;
			}
		}
	}

	//////////////////////////////////////
	//
	//		SCORING
	//
	//////////////////////////////////////	

	public String getCardsSignature(List<Card> originalCards)
	{
		String sig = "";
		for (int i = 0; i < originalCards.size(); i++)
		{
			Card card = originalCards.get(i);
			
			char ch;
			if (card.cardNum < 26)
			{
				// One character per card: 0 to 25 map to 'A' to 'Z', and 26 to 51 map to 'a' to
				// 'z'. Example: cardNum 27 gives 'b'.
				ch = (char)('A' + card.cardNum);
			} else
			{
				ch = (char)('a' + card.cardNum - 26);
			}
			
			sig += ch;
		}
		return sig;
	}

	public ArrayList<Card> decodeCardsSignature(String sig)
	{
		// A null signature gives null, and an empty one gives an empty list. Characters with no
		// matching card are dropped.
		ArrayList<Card> result = null;
		if (sig != null)
		{
			result = new ArrayList<Card>();			
			for (int i = 0; i < sig.length(); i++)
			{
				char ch = sig.charAt(i);
				
				int cardNum;
				if (ch >= 'a')
				{
					cardNum = ch + 26 - 'a';
				} else
				{
					cardNum = ch - 'A';
				}

				// The result reuses this game's Card objects, matched by cardNum, rather than
				// making new ones.
				for (Card card : cards)
				{
					if (card.cardNum == cardNum)
					{
						result.add(card);
						break;
					}
				}
			}
		}
		return result;
	}

	ArrayList<Card> originalCards;
	public Score getScoreRecord()
	{
		Score scoreRecord = new Score();		
		// originalCards is set by reset, which the constructor always calls.
		scoreRecord.deckSignature = getCardsSignature(originalCards);
		scoreRecord.duration = durationMs;
		scoreRecord.score = score;
		scoreRecord.threeCardDraw = threeCardDraw;
		scoreRecord.timestamp = System.currentTimeMillis();
		return scoreRecord;
	}
	
	//////////////////////////////////////
	//
	//		SAVESTATE
	//
	//////////////////////////////////////
	
	public void writeToSharedPrefs(SharedPreferences.Editor editor)
	{
		editor.putInt("score", score);
		editor.putInt("combo", combo);
		editor.putBoolean("started", started);
		editor.putBoolean("complete", complete);
		editor.putInt("durationMs", durationMs);
		editor.putBoolean("threeCardDraw", threeCardDraw);
		editor.putBoolean("autocompleting", autocompleting);
		editor.putInt("scoreRecordedFlags", scoreRecordedFlags);
		
		if (originalCards != null)
		{
			editor.putString("originalCards", getCardsSignature(originalCards));
		}
		
		// write cards
		for (int i = 0; i < cards.size(); i++)
		{
			Card card = cards.get(i);
			String prefix = "card_" + i + "_";
			
			editor.putInt(prefix+"cardNum", card.cardNum);
			
			editor.putFloat(prefix+"pos_x", card.pos.x);
			editor.putFloat(prefix+"pos_y", card.pos.y);
			editor.putFloat(prefix+"pos_z", card.pos.z);
	
			editor.putFloat(prefix+"angle_x", card.angle.x);
			editor.putFloat(prefix+"angle_y", card.angle.y);
			editor.putFloat(prefix+"angle_z", card.angle.z);

			// Indexes follow the order the place fields are built in: deck 0, draw 1, outs 2 to 5,
			// columns 6 to 12. Reordering those fields changes the meaning of saved games. A card
			// with no place is stored as -1.
			int placeIndex = places.indexOf(card.place);
			editor.putInt(prefix+"place", placeIndex);
		}
		
		// write places
		for (int i = 0; i < places.size(); i++)
		{
			CardPlace place = places.get(i);			
			editor.putString("place_"+i, getCardsSignature(place.cards));
		}
	}
	
	public void readFromSharedPreferences(SharedPreferences prefs)
	{
		score = prefs.getInt("score", 0);
		combo = prefs.getInt("combo", 0);
		started = prefs.getBoolean("started", false);
		complete = prefs.getBoolean("complete", false);
		durationMs = prefs.getInt("durationMs", 0);
		threeCardDraw = prefs.getBoolean("threeCardDraw", false);
		autocompleting = prefs.getBoolean("autocompleting", false);
		scoreRecordedFlags = prefs.getInt("scoreRecordedFlags", -1);
		
		// read cards
		for (int i = 0; i < cards.size(); i++)
		{
			Card card = cards.get(i);
			String prefix = "card_" + i + "_";
			
			// This may relabel an existing Card object, so the place lists rebuilt below depend on
			// it.
			card.cardNum = prefs.getInt(prefix+"cardNum", i);

			card.pos.x = prefs.getFloat(prefix+"pos_x", 0);
			card.pos.y = prefs.getFloat(prefix+"pos_y", 0);
			card.pos.z = prefs.getFloat(prefix+"pos_z", 0);

			card.angle.x = prefs.getFloat(prefix+"angle_x", 0);
			card.angle.y = prefs.getFloat(prefix+"angle_y", 0);
			card.angle.z = prefs.getFloat(prefix+"angle_z", 0);

			int placeIndex = prefs.getInt(prefix+"place", 0);
			// A missing key defaults to index 0, which is the deck, since the deck is the first
			// place constructed.
			card.place = places.get(placeIndex);
			card.updateRotateMatrix();
		}
		
		// decoded once every card's cardNum is restored, as are the places below
		originalCards = decodeCardsSignature(prefs.getString("originalCards", null));

		// read the cards of each place
		for (int i = 0; i < places.size(); i++)
		{
			CardPlace place = places.get(i);
			// Place lists are rebuilt only after every card's cardNum is restored above, because
			// decoding looks cards up by cardNum. A missing key decodes to an empty list.
			place.cards = decodeCardsSignature(prefs.getString("place_"+i, ""));
		}
	}
	
}
