/*
 * Runs one solitaire game as an OpenGL screen. Each frame draws the background and pile markers,
 * then the resting cards, then shadows for lifted animated cards, then the animated cards in z
 * order, then world objects and 2D views. Touch handlers project the finger onto the table,
 * hit-test a card, and make it and the cards stacked on it follow a tracked point. On release the
 * cards move to the nearest pile that accepts them, called the magnet. When the game completes, a
 * whirl-and-stack animation plays under a rotating table, then an overlay counts up the score and
 * time bonus, records the score and shows stamps. touchedCard, touchedCardTrail and magnet are
 * shared by the touch handlers, and touch-up or a tap resets them.
 */
package com.jaldavel.solitaire;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.net.Uri;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.FloatMath;

import com.telrilor.solitairetech.free.R;
import com.jaldavel.gl.GLActivity;
import com.jaldavel.gl.GLAnimation;
import com.jaldavel.gl.GLAnimation.AnimatedPoint;
import com.jaldavel.gl.GLAnimation.AnimationBase;
import com.jaldavel.gl.GLAnimation.AnimationChain;
import com.jaldavel.gl.GLAnimation.FadeInAnimation;
import com.jaldavel.gl.GLAnimation.FadeOutAnimation;
import com.jaldavel.gl.GLAnimation.Interpolator;
import com.jaldavel.gl.GLAnimation.TrackingAnimation;
import com.jaldavel.gl.GLAnimation.TranslateAnimationDelta;
import com.jaldavel.gl.GLAnimation.Variable;
import com.jaldavel.gl.GLButton;
import com.jaldavel.gl.GLFloat3;
import com.jaldavel.gl.GLModelObject;
import com.jaldavel.gl.GLObject;
import com.jaldavel.gl.GLPosition;
import com.jaldavel.gl.GLQuad;
import com.jaldavel.gl.GLScreen;
import com.jaldavel.gl.GLText;
import com.jaldavel.gl.GLTexture;
import com.jaldavel.gl.GLTexture.GLAutoreleaseAssetTexture;
import com.jaldavel.gl.GLTextureView;
import com.jaldavel.gl.GLView;
import com.jaldavel.scores.Score;
import com.jaldavel.scores.ScoresData;
import com.jaldavel.solitaire.SolitaireGame.Card;
import com.jaldavel.solitaire.SolitaireGame.CardPlace;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The constructor sets itself as the game's listener, so score, bonus and combo callbacks from
 * SolitaireGame arrive in the methods below.
 */
public class GameScreen extends GLScreen implements SolitaireGame.Listener {

	/**
	 * The camera sits on the z axis at this height and looks at the origin. World z = 0 is the
	 * table plane that touch points are projected onto.
	 */
	public static final float CAMERA_HEIGHT = 29.0f;
	public static final float TOP_ROW = 6.75f;
	public static final float COLUMNS_TOP = 0.25f;
	public static final float COLUMN_WIDTH = 5.75f;
	/**
	 * Also the vertical step between dragged trailing cards: the n-th card above the touched one
	 * trails n * 1.4 units below the tracked point.
	 */
	public static final float MAX_OVERLAP = 1.4f;
	public static final float MIN_OVERLAP = 0.5f;
	public static final float MAX_COLUMN_HEIGHT = 7.5f;
	
	/**
	 * Degrees of z tilt for trailing cards while they are dragged. The sign alternates with the
	 * card's index in its pile.
	 */
	public static final float CARD_ROTATE_Z_WHILE_DRAG = 5;
	
	/**
	 * Read by drawPlace to choose the draw order. onDraw sets it false for the columns and true
	 * for the deck, waste and foundations.
	 */
	boolean frontToBack;

	SolitaireGame game;
	GLQuad quadOutpile, quadRedeal;
	
	GLText txtScoreLabel, txtScore, txtTimeLabel, txtTime;
	
	/**
	 * ARGB colours, chosen cyclically by combo count: combo 1 picks index 0, and combo 8 wraps
	 * back to index 0 because (8-1) % 7 = 0.
	 */
	private int [] comboColours = { 0xffffc0c0, 0xffffe0c0, 0xffffffc0, 0xffc0ffc0, 0xffc0c0ff, 0xffe0c0ff, 0xffffc0ff };
	
	/**
	 * Set at touch-down from the game's prediction and forced true when the drop target is a
	 * foundation. It is passed to doMoveCards and cleared after the move.
	 */
	private boolean mightScoreComboBonus;
	private int comboColour;
	
	private static final float SCORE_POS_X = -7.25f;
	private static final float SCORE_TEXT_SIZE = 1.2f;
	
	/**
	 * While true, a particle that finishes its fade cycle respawns. Touch-up clears it, so
	 * particles then retire instead of respawning.
	 */
	private boolean particlesWanted;
	/**
	 * Particles still running. drawCard draws the particle ring only while this is above zero.
	 */
	private int particlesActive;
	/**
	 * The card whose transform the particle ring is drawn under, so the glow moves with the
	 * dragged card.
	 */
	private Card particlesCard;
	
	CardModel cardModel;
	
	/**
	 * Largest world distance from the tracked point to a pile's next card slot at which that pile
	 * can become the magnet.
	 */
	private static final float TOUCH_DISTANCE = 6.0f;

	private GLTexture shadowTexture;
	/**
	 * Holds one shadow per animated card that rose above the table. onDraw adds and removes the
	 * entries as cards start and stop animating.
	 */
	private List<CardShadow> shadows = new ArrayList<CardShadow>();
	GLObject background;
	/**
	 * Count of animated cards drawn in the last frame. Deck taps and some card taps are refused
	 * while this is nonzero.
	 */
	private int numCardsAnimating;
	
	private List<GlowParticle> particles = new ArrayList<GlowParticle>();
	
	/**
	 * The card hit at the last touch-down, or null. It stays set even when the card could not be
	 * dragged.
	 */
	Card touchedCard;
	/**
	 * The touched card followed by every card above it in its pile, in pile order. The list is
	 * empty when no drag is under way.
	 */
	ArrayList<Card> touchedCardTrail = new ArrayList<Card>();
	/**
	 * The pile the dragged cards are currently snapping toward, or null while they follow the
	 * finger.
	 */
	CardPlace magnet;
	
	/**
	 * Wall-clock time of the last duration update. Elapsed time is always measured from here.
	 */
	long timestamp;
	/**
	 * Last whole second written to txtTime. -1 forces the next update to rewrite the text.
	 */
	int prevSeconds;
	
	/**
	 * An invisible object whose position and angle the dragged cards' TrackingAnimations follow.
	 * The touch handlers move it with the finger.
	 */
	GLObject trackedPoint = new GLObject();
	
	/**
	 * While true, touches go to the base screen's views (the overlay buttons) instead of the card
	 * handlers.
	 */
	boolean gameCompletedOverlayShowing;
	/**
	 * Alpha of the dark overlay quad. It rises by 0.01 per frame up to 0.5.
	 */
	float gameCompletedOverlayFade;
	boolean startedEndEffect;
	/**
	 * endRot[0] tilts the finished board about x in degrees, endRot[1] pulls it back along z, and
	 * endRot[2] spins it about z. Variables in startEndEffect animate them, and onDraw applies
	 * them only when the game is complete.
	 */
	private float[] endRot = new float [] { 0, 0, 0 };
	/**
	 * A one-element array so that a Variable can animate it by index. Every whirl path reads it.
	 */
	float [] whirlRot = new float [] { 0 };
	float effectAngle = 0;
	/**
	 * Two RGBA colours packed together. Offset 0 holds the combo colour, whose RGB
	 * initializeComboEffect fills in, and offset 4 holds opaque white.
	 */
	private float[] particleColours = new float [] { 0, 0, 0, 1, 1, 1, 1, 1 };
	
	final float MARGIN_GAME_COMPLETED = 2.5f;
	final float ROW_FINAL_SCORE = 1.0f;
	final float ROW_TIME_BONUS = -0.5f;

	/**
	 * Loaded lazily the first time the completion overlay builds its stamps, then reused.
	 */
	GLTexture texAchievementStamps;
	
	/**
	 * The activity must be a SolitaireActivity, since the background comes from it. The
	 * constructor builds the particle ring, marker quads and shadow texture, then calls onNewGame
	 * to create the HUD texts and reset timing.
	 */
	public GameScreen(GLActivity activity, SolitaireGame game) {
		super(activity);
		
		wantAds = true;
		
		this.game = game;
		background = ((SolitaireActivity)activity).gameBackground;
		
		this.game.listener = this;
		
		cardModel = new CardModel(activity);
		
		// One textured quad is shared as the model of every particle.
		GLQuad particleModel = new GLQuad(1, 1, 1, 1);
		particleModel.tex = activity.getAssetTexture("glow.png", Bitmap.Config.RGB_565);
		
		// grid of particles
		for(float y=-2;y<=2;y+=0.5f)
			for(float x=-2;x<=2;x+=0.5f) {
				
				// don't want in middle
				if(y > -2 && y < 2 && x > -2 && x < 2)
					continue;

				boolean widthy = (y == 0) || (y >= 4);
				
				float xr = widthy ? 0.75f : 0.4f;
				float yr = widthy ? 0.4f : 0.75f;
				
				// spread them out
				GlowParticle obj = new GlowParticle(x * 1.25f, y * 1.524390243902439f, xr, yr);
				obj.model = particleModel;
				particles.add(obj);
			}
		
		// The foundation and redeal markers are card-sized quads, drawn where a pile's anchor is.
		quadOutpile = new GLQuad(CardModel.CARD_WIDTH, CardModel.CARD_HEIGHT, 1, 1);
		quadOutpile.tex = this.activity.getAssetTexture("out_pile.png", Config.ARGB_8888);
		((GLAutoreleaseAssetTexture)quadOutpile.tex).resampleOverride = 1;
		
		quadRedeal = new GLQuad(CardModel.CARD_WIDTH, CardModel.CARD_HEIGHT, 1, 1);
		quadRedeal.tex = this.activity.getAssetTexture("redeal.png", Config.ARGB_8888);
		((GLAutoreleaseAssetTexture)quadRedeal.tex).resampleOverride = 1;

		// The one texture bound for all CardShadow quads when shadows are drawn.
		shadowTexture = this.activity.getAssetTexture("cards/shadow.png", Config.ARGB_8888);
		
		onNewGame();
	}
	
	/**
	 * Draws the quad at the anchor inside a push and pop, so the modelview matrix is left
	 * unchanged for the next marker.
	 */
	private void drawOutPileMarker(GL11 gl, GLFloat3 anchor) {
		gl.glPushMatrix();
		gl.glTranslatef(anchor.x, anchor.y, anchor.z);
		
		quadOutpile.draw(gl);
		
		gl.glPopMatrix();
	}
	
	private void drawRedealMarker(GL11 gl, GLFloat3 anchor) {
		gl.glPushMatrix();
		gl.glTranslatef(anchor.x, anchor.y, anchor.z);
		
		quadRedeal.draw(gl);
		
		gl.glPopMatrix();
	}

	/**
	 * Restarts all particles, marks them all active and sets the combo colour. It needs game.combo
	 * >= 1, which the only caller checks: combo 0 would give index -1.
	 */
	private void initializeComboEffect(Card focusCard) {
		particlesWanted = true;
		particlesCard = focusCard;
		
		for(GlowParticle obj : particles)
			obj.reset();
		
		particlesActive = particles.size();
		
		comboColour = comboColours[((game.combo-1) % comboColours.length)];
		// Unpacks the ARGB bytes into RGB floats. For example, 0xffffe0c0 gives r = 1.0, g =
		// 224/255 ≈ 0.878 and b = 192/255 ≈ 0.753.
		particleColours[2] = (comboColour & 0xff)/255.0f;
		particleColours[1] = ((comboColour & 0xff00) >> 8)/255.0f;
		particleColours[0] = ((comboColour & 0xff0000) >> 16)/255.0f;
	}
	
	
	/**
	 * GL_BLEND texture mode mixes the fragment colour toward the env colour by the texture's
	 * intensity, so changing the env colour per particle tints the glow. Depth test and culling
	 * are off so no card hides the quads, and the end of the method restores MODULATE, culling,
	 * depth test and white colour that card drawing expects.
	 */
	private void drawParticles(GL11 gl) {
		gl.glDisable(GL11.GL_DEPTH_TEST);
		gl.glDisable(GL11.GL_CULL_FACE);
		gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_BLEND);

		for(GlowParticle obj : particles) {
			
			// coloured particles take the combo colour, the rest white
			gl.glTexEnvfv(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_COLOR, particleColours, obj.useColour ? 0 : 4);
			
			obj.draw(gl);
		}
		
		gl.glEnable(GL11.GL_CULL_FACE);
		gl.glEnable(GL11.GL_DEPTH_TEST);
		gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
		gl.glColor4f(1,1,1,1);
	}
	
	/**
	 * Clears every animation, world object and view, so the four HUD texts must be created again
	 * here. It also resets the timer and end-effect rotations, so a new game starts upright with
	 * zero shown time.
	 */
	public void onNewGame() {
		gameCompletedOverlayShowing = false;
		startedEndEffect = false;
		
		GLAnimation.clearAllAnimations();
		
		glWorldObjects.clear();
		glViews.clear();
		
		txtScoreLabel = createNewText(activity.getString(R.string.score), 
				SCORE_POS_X, top, SCORE_TEXT_SIZE, 32, GLView.ALIGN_LEFT | GLView.ALIGN_BELOW);
		addView(txtScoreLabel);
		
		txtScore = createNewText("0",
				SCORE_POS_X, top, SCORE_TEXT_SIZE, 32, GLView.ALIGN_RIGHT | GLView.ALIGN_BELOW);
		addView(txtScore);

		txtTimeLabel = createNewText(activity.getString(R.string.time),
				7.5f, top, SCORE_TEXT_SIZE, 32, GLView.ALIGN_LEFT | GLView.ALIGN_BELOW);
		addView(txtTimeLabel);

		txtTime = createNewText("0:00",
				7.5f, top, SCORE_TEXT_SIZE, 32, GLView.ALIGN_RIGHT | GLView.ALIGN_BELOW);
		addView(txtTime);
		
		onScoreChanged();

		// Restarting from now keeps time spent before the new game out of its duration.
		// prevSeconds = -1 makes updateGameDuration write the text immediately.
		timestamp = System.currentTimeMillis();
		prevSeconds = -1;
		updateGameDuration();
		
		endRot[0] = 0;
		endRot[1] = 0;
		endRot[2] = 0;
		whirlRot[0] = 0;
	}
	
	/**
	 * The card model is preloaded with the GL context after the base screen's setup.
	 */
	@Override
	public void init(GL11 gl, int width, int height) {
		super.init(gl, width, height);
		cardModel.preload(gl);
	}
	
	/**
	 * Draws the top howMany cards in stack order, then the rest from just below them down to the
	 * bottom. A value of -1, or one above the pile size, means all cards. For example, with 10
	 * cards and howMany 6 the order is indices 4..9, then 3, 2, 1, 0. Animated cards are skipped
	 * here because onDraw draws them later.
	 */
	private void drawPlaceEx(GL11 gl, CardPlace place, int howMany) {
		
		int c = place.cards.size();

		if(howMany == -1)
			howMany = c;
		else if(howMany > c)
			howMany = c;
		
		for(int i=c-howMany;i<c;i++) {
			Card card = place.cards.get(i);
			if(!card.isAnimated())
				drawCard(gl, card);
		}
		
		for(int i=c-howMany-1;i >= 0;i--) {
			Card card = place.cards.get(i);
			if(!card.isAnimated())
				drawCard(gl, card);
		}
	}

	/**
	 * With frontToBack the top card (last index) is drawn first. Animated cards are skipped
	 * because they are drawn in a later pass.
	 */
	private void drawPlace(GL11 gl, CardPlace place) {
		
		int c = place.cards.size();
		for(int i=0;i<c;i++) {
			Card card = place.cards.get(frontToBack ? c - i - 1 : i);
			if(!card.isAnimated())
				drawCard(gl, card);
		}
	}

	/**
	 * Positions the card by translation, then its rotation matrix, and draws its mesh with the
	 * card buffers that the caller bound.
	 */
	private void drawCard(GL11 gl, Card card) {
		gl.glPushMatrix();
				
		gl.glTranslatef(card.pos.x, card.pos.y, card.pos.z);
		gl.glMultMatrixf(card.rotationMatrix, 0);
		
		// The combo glow is drawn in the focus card's local frame before the card itself, so the
		// ring surrounds the card.
		if(particlesActive > 0 && card.equals(particlesCard)) {
			// unbind the card buffers so we can draw the particles
			
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

			drawParticles(gl);
			
			// restore bindings
			
			cardModel.tex.bind(gl);
			
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, cardModel.buffers[0]);
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, cardModel.buffers[1]);
			gl.glVertexPointer(3, GL11.GL_FLOAT, 12, 0);
		}
		
		
		cardModel.drawSpecial(gl, card);
		
		gl.glPopMatrix();
	}

	@Override
	public void onDraw(GL11 gl) {
		// The game is started lazily on the first frame, on the GL thread. Lighting is then turned
		// off with flat shading for normal play.
		if(!game.started) {
			((SolitaireActivity)activity).resetLighting(gl);
			game.start();
			onScoreChanged();
			
			gl.glDisable(GL11.GL_LIGHTING);
			gl.glShadeModel(GL11.GL_FLAT);
		}
		
		if(cardModel.rebufferNeeded)
			cardModel.rebufferData(gl);
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
		// The near-plane width is fixed at ±7, and the height follows the aspect: with
		// SCREEN_ASPECT 0.5, h is 14.
		float h = 7.0f / GLActivity.SCREEN_ASPECT;
		gl.glFrustumf(-7.0f, 7.0f,
				-h, h, 10, 180); // left, right, bottom, top, zNear, zFar

		// The projection is pushed so that the end-game board rotation below can be popped after
		// the views are drawn.
		gl.glPushMatrix();
		
		if(game.complete) {
			// allow rotates of completed board
			gl.glClearColor(0, 0, 0, 1);
			gl.glClear(GL11.GL_COLOR_BUFFER_BIT);
			
			// Translate, rotate, translate back pivots the finished board about the eye-space
			// point 35 units in front of the camera. These go on the projection matrix, which is
			// pushed above and popped after the views are drawn.
			gl.glTranslatef(0, 0, -35.0f);
			gl.glRotatef(endRot[0], -1, 0, 0);
			gl.glTranslatef(0, 0, 35.0f);
			
			// Pulls the board back along z by endRot[1], then spins it about the view axis by
			// endRot[2] degrees.
			gl.glTranslatef(0, 0, -endRot[1]);

			gl.glRotatef(endRot[2], 0, 0, 1);
		}
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		GLU.gluLookAt(gl, 
				
				0, 0, CAMERA_HEIGHT,
				0, 0, 0,
				0, 1, 0);
		
		// The modelview is pushed here and popped after glDrawViews.
		gl.glPushMatrix();

		// The background goes down with culling, blending and depth test off, so it sits under
		// everything drawn after it.
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		
		background.draw(gl);
		
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glFrontFace(GL10.GL_CCW);
		gl.glCullFace(GL10.GL_BACK);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// A foundation's marker is drawn only while it holds fewer than 2 cards.
		for(int i=0;i<4;i++) {
			CardPlace place = game.outs[i];
			if(place.cards.size() < 2) {
				drawOutPileMarker(gl, place.anchor);
			}
		}
		
		drawRedealMarker(gl, game.deck.anchor);

		// The card buffers are bound once for all resting cards, and drawCard relies on this
		// binding.
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, cardModel.buffers[0]);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, cardModel.buffers[1]);
		
		gl.glVertexPointer(3, GL11.GL_FLOAT, 12, 0);
		
		// Only the completed board is lit and smooth shaded. Both are turned off again after the
		// animated cards.
		if(game.complete)
		{
			gl.glEnable(GL11.GL_LIGHTING);
			gl.glShadeModel(GL11.GL_SMOOTH);
		}
		
		// Columns are drawn bottom card first with the depth test off, so each later card paints
		// over the one it overlaps.
		frontToBack = false;
		
		drawPlace(gl, game.cols[0]);
		drawPlace(gl, game.cols[1]);
		drawPlace(gl, game.cols[2]);
		drawPlace(gl, game.cols[3]);
		drawPlace(gl, game.cols[4]);
		drawPlace(gl, game.cols[5]);
		drawPlace(gl, game.cols[6]);
		
		// With the depth test on, the deck, waste and foundations draw their top card first, so
		// cards under it fail the depth test.
		gl.glEnable(GL11.GL_DEPTH_TEST);
		
		frontToBack = true;

		drawPlace(gl, game.deck);
		// Only the top six waste cards are drawn.
		drawPlaceEx(gl, game.draw, 6);
		
		drawPlace(gl, game.outs[0]);
		drawPlace(gl, game.outs[1]);
		drawPlace(gl, game.outs[2]);
		drawPlace(gl, game.outs[3]);

		// game.cards is read as exactly 52 cards. An animated card gets a shadow once it rises
		// above z = 0, unless the game is complete. Any card that stops animating loses its
		// shadow.
		for(int i=0;i<52;i++) {
			Card card = game.cards.get(i);
			
			if(card.isAnimated()) {
				if(card.shadow == null && card.pos.z > 0 && !game.complete) {
					CardShadow shadow = new CardShadow(card);
					card.shadow = shadow;
					shadows.add(shadow);
				}
			} else {
				if(card.shadow != null) {
					shadows.remove(card.shadow);
					card.shadow = null;
				}
			}
		}
		
		// Shadows are drawn without the depth test, so they always land on top of the resting
		// cards.
		gl.glDisable(GL11.GL_DEPTH_TEST);
		
		if(shadows.size() > 0) {
			gl.glDisable(GL11.GL_CULL_FACE);
			
			// The card buffers are unbound while shadow quads are drawn, then bound again for the
			// animated cards.
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

			shadowTexture.bind(gl);
			for(int i=0;i<shadows.size();i++) {
				CardShadow shadow = shadows.get(i);
				shadow.draw(gl);
			}

			// restore bindings
			
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, cardModel.buffers[0]);
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, cardModel.buffers[1]);
			
			gl.glVertexPointer(3, GL11.GL_FLOAT, 12, 0);

			gl.glEnable(GL11.GL_CULL_FACE);
		}
		
		// Clearing depth here lets the animated cards draw over everything before them, whatever
		// their depth.
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
		
		numCardsAnimating = 0;
		
		// Sorting by z first means animated cards are drawn lowest first, so a card that is higher
		// up overlaps lower ones. The list order after this is by z, not by deal.
		game.sortCardsByZ();
		
		for(int i=0;i<52;i++) {
			Card card = game.cards.get(i);
			
			if(card.isAnimated()) {
				drawCard(gl, card);
				numCardsAnimating++;
			}
		}

		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_CULL_FACE);

		glDrawWorldObjects(gl);
				
		glOrtho(gl, gameCompletedOverlayShowing);
		
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		
		if(game.complete) {
			gl.glDisable(GL10.GL_LIGHTING);
			gl.glShadeModel(GL10.GL_FLAT);
		}
		
		// The overlay darkens by 0.01 per frame until it reaches 0.5, which takes about 50 frames
		// from 0.
		if(gameCompletedOverlayShowing) {
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(0, 0, 0, gameCompletedOverlayFade);
			if(gameCompletedOverlayFade < 0.5f)
				gameCompletedOverlayFade += 0.01f;
			activity.fadeQuad.draw(gl);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
		
		glDrawViews(gl);

		gl.glPopMatrix();

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		
		updateMatrixes(gl);
		
		// The first completed frame starts the end animation. Each later frame moves the lights.
		if(game.complete) {
			if(!startedEndEffect) {
				startedEndEffect = true;
				startEndEffect();
			} else {
				endEffectUpdate(gl);
			}
		}
		
		// The pile of the card being held, if any, is passed to the game; with no held card it
		// gets null.
		game.enforceMaxColumnHeights(touchedCard == null ? null : touchedCard.place);

		updateGameDuration();
	}
	
	/**
	 * Places are searched in game.places order, each from its top card down. The first card whose
	 * centre is within the model's half-span of the point wins, whatever its face or animation.
	 * The method returns null when no card is under the point.
	 */
	private Card hitTest(float x, float y) {

		for(CardPlace place : game.places) {
	
			int c = place.cards.size();
			for(int i=c-1;i >= 0;i--) {
				
				Card card = place.cards.get(i);
				
				float dx = x - card.pos.x;
				float dy = y - card.pos.y;
	
				if(dx >= -cardModel.span.x && dx <= cardModel.span.x &&
					dy >= -cardModel.span.y && dy <= cardModel.span.y)
					return card;
			}
		}
		
		return null;
	}

	
	@Override
	public GLObject onTouchDown(int index, GLFloat3 winpt) {
		
		if(!gameCompletedOverlayShowing) {
			
			// unproject to world coords
			
			winpt.z = 0.9999f;
			
			GLFloat3 pt3 = unproject(winpt);
			
			winpt.z = 0.1f;
			
			GLFloat3 pt1 = unproject(winpt);
			
			// find where the line through pt3/pt1 meets the plane Z=0
			// plane equation: (p . normal) = d
			
			GLFloat3 v1 = new GLFloat3(2, 0, 0);
			GLFloat3 v2 = new GLFloat3(0, 2, 0);
			GLFloat3 normal = new GLFloat3();
			normal.cross(v1, v2);
			
			GLFloat3 p3 = new GLFloat3(0, 0, 0);
			
			GLFloat3 p1top3 = new GLFloat3();
			p1top3.sub(p3, pt3);
			
			GLFloat3 p1top2 = new GLFloat3();
			p1top2.sub(pt1, pt3);
			
			float u = normal.dot(p1top3) / normal.dot(p1top2);
			
			GLFloat3 intersect = new GLFloat3();
			intersect.scale(u, p1top2);
			intersect.add(pt3);

			touchedCard = hitTest(intersect.x, intersect.y);
			
			// Dragging starts only for a card with no attached animations whose place allows it to
			// be dragged.
			if(touchedCard != null && touchedCard.animationsAttached == 0 && touchedCard.place.canDrag(touchedCard)) {
				
				trackedPoint.pos.x = intersect.x;
				trackedPoint.pos.y = intersect.y;
				// The tracked point starts at the touch on the table, lifted 2 units, so the
				// picked-up card rises.
				trackedPoint.pos.z = 2;
				
				trackedPoint.angle = new GLFloat3(touchedCard.angle);
				trackedPoint.angle.x=0; // immediately snap back to horizontal
				
				// The touched card follows trackedPoint with a 500 ms tracking time.
				touchedCard.trackingAnimation = new TrackingAnimation(touchedCard, 500, trackedPoint);
				
				touchedCardTrail.clear();
				touchedCardTrail.add(touchedCard);

				// Every card above the touched one joins the trail, offset down and slightly up in
				// z. For example, the second card above gets delta (0, -2.8, 0.04).
				int idx = touchedCard.place.cards.indexOf(touchedCard);
				
				int cardDepth = 1;
				
				for(int i=idx+1;i<touchedCard.place.cards.size();i++) {
					Card subCard = touchedCard.place.cards.get(i);
					
					GLFloat3 delta = new GLFloat3(0, -MAX_OVERLAP * cardDepth, 0.02f * cardDepth);

					// alternate the tilt of trailing cards
					GLFloat3 rot = new GLFloat3(0, 0, (i & 1) == 1 ? CARD_ROTATE_Z_WHILE_DRAG : -CARD_ROTATE_Z_WHILE_DRAG);
					cardDepth++;

					subCard.trackingAnimation = new TrackingAnimation(subCard, 500, trackedPoint);
					subCard.trackingAnimation.setDelta(delta, rot);
					touchedCardTrail.add(subCard);
				}

				// The combo glow starts only when the game predicts the bonus may apply and a
				// combo is running.
				mightScoreComboBonus = game.mightComboBonusApplyTo(touchedCard);
				if(game.combo > 0 && mightScoreComboBonus)
					initializeComboEffect(touchedCard);
				
				Sound.cardPickedUp();
			}
			
			// Returns the hit card even when it could not be dragged, or null when none was hit.
			return touchedCard;
		}
		
		// While the completion overlay shows, touches go to the base screen's views.
		return super.onTouchDown(index, winpt);
	}

	@Override
	public void onTouchMove(int index, GLObject touchedObj, GLFloat3 winpt) {
		
		if(!gameCompletedOverlayShowing) {
			// unproject to world coords
			
			if(touchedCard == null || touchedObj == null)
				return;
			
			// During a move the finger is unprojected at a fixed depth, rather than intersected
			// with the table as at touch-down, and z is then forced to 1.
			winpt.z = 0.64705884f;
			
			trackedPoint.pos = unproject(winpt);
			trackedPoint.pos.z = 1;
			
			trackedPoint.angle.x = 0; // immediately snap back to horizontal
			
			// look for places close to trackedPoint!
			CardPlace newMagnet = null;
			
			// Candidates must accept the touched card with the whole trail's count and must not be
			// the card's own pile. Among those within TOUCH_DISTANCE of their next slot the
			// nearest wins: a pile at distance 3 beats one at 4.
			for(CardPlace place : game.places) {
				
				if(place.canAcceptCard(touchedCard, touchedCardTrail.size()) && !place.equals(touchedCard.place)) {
					
					float dist = trackedPoint.distanceFrom(place.nextLocPos());
					if(dist <= TOUCH_DISTANCE) {
						if(newMagnet == null)
							newMagnet = place;
						else {
							float dist1 = trackedPoint.distanceFrom(newMagnet.nextLocPos());
							float dist2 = trackedPoint.distanceFrom(place.nextLocPos());
							if(dist2 < dist1)
								newMagnet = place;
						}
					}
				}
			}
			
			// The cards are retargeted only when the magnet changes. Each trail card goes to the
			// next free slot in turn: for a pile of 5 cards, the slots are 5, 6 and so on.
			if(newMagnet != null && !newMagnet.equals(magnet)) {
				
				magnet = newMagnet;
				int future = magnet.cards.size();
				for(Card card : touchedCardTrail) {
					card.trackingAnimation.startTracking(magnet.getPosition(future, false), GLAnimation.Interpolator_strongEaseOut, false);
					future++;
				}
			}
			
			// With no candidate in range, the trail goes back to following the finger.
			if(newMagnet == null) {
				magnet = null;
				for(Card card : touchedCardTrail)
					card.trackingAnimation.startTracking(
							trackedPoint, GLAnimation.Interpolator_strongEaseInOut, true);
			}
		} else
			super.onTouchMove(index, touchedObj, winpt);
	}

	private void checkGameCompleted() {
		game.testComplete();
	}
	
	@Override
	public void onTouchUp(int index, GLObject touchedObj, GLFloat3 winpt) {
		
		if(!gameCompletedOverlayShowing) {
			if(magnet != null) {
				// Dropping on a foundation always asks for the combo bonus.
				if(magnet.type == SolitaireGame.PLACETYPE_OUT)
					mightScoreComboBonus = true;
				
				// The move holds the game's monitor, so it cannot overlap other code that
				// synchronizes on the same game object.
				synchronized (game) {
					game.doMoveCards(touchedCardTrail, magnet, mightScoreComboBonus);
				}
				
				mightScoreComboBonus = false;
				magnet = null;
					
				// After a drop the tracking is marked detachable and dropped without stopTracking,
				// so the move's own animations carry the cards. Normalizing the angle removes
				// extra turns built up while dragging.
				for(Card card : touchedCardTrail) {
					// make detachable
					card.trackingAnimation.canDetachWhenFinished = true;
					card.trackingAnimation = null;	
					
					// fix any angle from drag face-off
					card.angle.normalizeAngle();
				}
				
				checkGameCompleted();
			} else {
				
				// With no magnet, stopTracking sends the cards back before the animation is
				// released.
				for(Card card : touchedCardTrail) {
					// make detachable
					card.trackingAnimation.canDetachWhenFinished = true;
					card.trackingAnimation.stopTracking();
					card.trackingAnimation = null;	
					
					// fix any angle from drag face-off
					card.angle.normalizeAngle();
				}
			}
			
			// The drag state is reset here whether or not a move happened, and the combo particles
			// begin to retire.
			touchedCardTrail.clear();
			touchedCard = null;
			particlesWanted = false;
		} else
			super.onTouchUp(index, touchedObj, winpt);
	}
	
	/**
	 * Only a face-up card on top of its pile is sent home, after which completion is checked.
	 */
	@Override
	public void onDoubleTap(GLObject touchedObj) {
		
		if(touchedObj != null && touchedObj instanceof Card) {
			
			Card touchedCard = (Card)touchedObj;
						
			if(touchedCard != null && touchedCard.isFaceUp() && touchedCard.isTopmost()) {
				game.sendHome(touchedCard);
				checkGameCompleted();
			}
		}		
	}
	
	/**
	 * Works only when no cards were animating last frame. The tap is unprojected at depth 0 and
	 * made relative to the deck anchor, then tested against a fixed box. For example, anchor (-12,
	 * 10) and point (-1, 6) give (11, -4), which is inside.
	 */
	private boolean checkDeckTap(GLFloat3 winpt) {
		
		boolean result = false;
		
		if(numCardsAnimating <= 0) {
			
			winpt.z = 0;
	
			GLFloat3 pt3 = unproject(winpt);

			pt3.x -= game.deck.anchor.x;
			pt3.y -= game.deck.anchor.y;
			
			// tap area relative to the deck anchor
			if(pt3.x >= 10.3 && pt3.x <= 12.1 && pt3.y <= -3.0f && pt3.y >= -5.2) {
				
				game.deck.onTap();

				result = true;
			}
		}
		
		return result;
	}

	@Override
	public boolean onTapped(GLObject touchedObj, GLFloat3 winpt) {
		
		// A tap on the finished board before the overlay skips to it: running animations jump to
		// their end, sounds stop and the overlay is built.
		if(game.complete && !gameCompletedOverlayShowing) {
			// tap on completed game image
			
			GLAnimation.completeAllAnimations();
			
			Sound.cancelFanfare();
			Sound.stopAllFx();
			
			doGameCompletedOverlay();
			
			GLAnimation.clearAllAnimations();
			
			return true;
		}
				
		// A tap on empty table can only mean the deck hit box.
		if(touchedObj == null)
			return checkDeckTap(winpt);
		
		if(touchedObj instanceof Card) {
			Card touchedCard = (Card)touchedObj;
			
			// Refused while more than one card was animating and the waste pile is empty.
			if(numCardsAnimating > 1 && game.draw.cards.size() == 0)
				return false;
			
			if(touchedCard == null)
				return false;
			
			// face-up cards in a column don't take taps
			if(touchedCard.isFaceUp() && touchedCard.place.type == SolitaireGame.PLACETYPE_COLUMN)
				return false;
			
			// Tracking set up by the touch-down that came before this tap is released, so the
			// cards do not stay attached to trackedPoint.
			for(Card card : touchedCardTrail) {
				// make detachable
				card.trackingAnimation.canDetachWhenFinished = true;
				card.trackingAnimation.stopTracking();
				card.trackingAnimation = null;	
			}

			// The tapped card's pile decides what a tap does, and its result is returned.
			boolean result = touchedCard.place.onTap();
			
			touchedCardTrail.clear();
			
			return result;
		}
		
		return false;
	}
	
	private class GlowParticle extends GLModelObject {

		public float alphaVar = 0f;
		public float alphaSpeed = 0.01f;
		public float scale, scaleDelta = 0.01f;
		public float x, y, xr, yr;
		public boolean useColour;
		
		public GlowParticle(float x, float y, float xr, float yr) {
			this.x = x;
			this.y = y;
			this.xr = xr;
			this.yr = yr;
		}

		/**
		 * Draws first, then advances. Alpha eases from 0 up to 1 over the first half of alphaVar
		 * and back to 0 over the second half. At 0.01 to 0.02 per frame, one cycle takes 50 to 100
		 * frames.
		 */
		public void draw(GL11 gl) {
			gl.glPushMatrix();
			
			gl.glTranslatef(pos.x, pos.y, 0);
			gl.glScalef(scale, scale, 1.0f);

			gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
			
			model.draw(gl);
			
			gl.glPopMatrix();
			
			if(alphaVar >= 0.5f)
				alpha = GLAnimation.strongEaseOut(alphaVar-0.5f, 1.0f, -1.0f, 0.5f);
			else
				alpha = GLAnimation.strongEaseOut(alphaVar, 0, +1.0f, 0.5f);
			
			alphaVar += alphaSpeed;

			// At the end of a cycle the particle respawns while particles are wanted, and
			// otherwise lowers particlesActive.
			if(alphaVar >= 1) {
				if(particlesWanted)
					reset();
				else
					particlesActive--;
			}
			
			// The scale grows by 0.02 to 0.03 per frame from 1, so the glow swells as it fades.
			scale += scaleDelta;
		}
		
		/**
		 * Places the particle at a random point in its xr by yr box around its grid point, and
		 * picks a new speed and growth rate.
		 */
		public void reset() {
			pos.x = x+xr*((float)Math.random() - 0.5f);
			pos.y = y+yr*((float)Math.random() - 0.5f);
			alphaVar = 0.0f;
			alphaSpeed = (float)Math.random() * 0.01f + 0.01f;

			scale = 1;
			scaleDelta = 0.02f + (float)Math.random() * 0.01f;

			// 25% chance of applying colour instead of white in combo
			useColour = Math.random() >= 0.75;
			
		}
	}
	
	/**
	 * An endless alpha pulse. tick always returns true, and each time a run ends it restarts the
	 * clock and flips direction.
	 */
	private class PulseAnimation extends AnimationBase {

		GLObject obj;
		boolean reverse;
		
		public PulseAnimation(GLObject obj, int duration, int delay,
				Interpolator interpolator) {
			super(duration, delay, interpolator);

			this.obj = obj;
		}

		@Override
		protected void apply(float f) {
			// Halving f keeps alpha between 0.5 and 1: forward runs go 1 → 0.5 and reverse runs go
			// 0.5 → 1.
			f /= 2;
			
			obj.alpha = reverse ? 0.5f+f : 1.0f-f;
		}

		@Override
		public boolean tick() {
			
			boolean stillGoing = super.tick();
			if(!stillGoing) {
				// Clearing finished and resetting start makes the base class time a fresh run.
				finished = false;
				start = System.currentTimeMillis();
				
				reverse = !reverse;
			}
			
			return true;
		}
		
	}
	
	/**
	 * Floating score text drawn in the 3D pass. It rises for a positive bonus and sinks otherwise,
	 * and it is moved from the view list into glWorldObjects so glDrawWorldObjects draws it.
	 */
	private class TextNotification extends GLText {
		
		float alphaVar = 0;
		float yDelta;
		
		public TextNotification(String str, int colour, GLFloat3 pos, boolean goUp) {
			super(GameScreen.this, pos.x, pos.y, 2.5f, GameScreen.this.activity.font, 30, 12.0f);
			
			this.colour = colour;
			setText(str);
			measure();
			this.pos.z = 1;
			
			yDelta = (goUp ? 0.022f : -0.022f) ;
			
			glViews.remove(this);
			glWorldObjects.add(this);
		}

		@Override
		public boolean drawAndUpdate(GL10 gl) {
			
			// Alpha rises 0 → 1 over the first 0.2 of alphaVar, then eases from 1.5 to 0. Values
			// above 1 keep it fully visible a little longer. At 0.008 per frame the text lasts 125
			// frames, after which drawAndUpdate returns false.
			if(alphaVar < 0.2f)
				alpha = GLAnimation.easeOut(alphaVar, 0, 1, 0.2f);
			else
				alpha = GLAnimation.easeOut(alphaVar-0.2f, 1.5f, -1.5f, 0.8f);
			
			draw(gl);
			
			pos.y += yDelta;
			alphaVar += 0.008;
			
			return !(alphaVar >= 1);
		}
		
	}
	
	/**
	 * A flat quad on the table under a lifted card. Its corners are the card's corners rotated by
	 * the card's matrix, so tilting or turning the card reshapes the shadow.
	 */
	private class CardShadow {

		private Card card;
		GLQuad quad;
		
		public CardShadow(Card card) {
			this.card = card;
			
			quad = new GLQuad(CardModel.CARD_WIDTH, CardModel.CARD_HEIGHT, 1, 1);
			quad.tex = shadowTexture;
		}

		private GLFloat3 shadow_tl = new GLFloat3();
		private GLFloat3 shadow_tr = new GLFloat3();
		private GLFloat3 shadow_bl = new GLFloat3();
		private GLFloat3 shadow_br = new GLFloat3();
		
		/**
		 * Applies the card's rotation to a corner with w = 1, keeps x and y, and sets z to minus
		 * the card's height.
		 */
		private void getRotatedPoint(GLFloat3 rv, float px, float py, float pz) {
			shadow_rhs[0] = px;
			shadow_rhs[1] = py;
			shadow_rhs[2] = pz;
			Matrix.multiplyMV(resultVec, 0, card.rotationMatrix, 0, shadow_rhs, 0);
			rv.x = resultVec[0];
			rv.y = resultVec[1];
			rv.z = -card.pos.z;
		}
		
		private float [] shadow_rhs = new float [] { 0, 0, 0, 1 };
		private float [] resultVec = new float [4]; // scratch vector to avoid allocations

		/**
		 * The shadow is drawn at the card's x and y with no z translation, so it stays on the
		 * table as the card moves.
		 */
		public void draw(GL10 gl) {
			getRotatedPoint(shadow_tl, -2.5f, 3.25f, 0);
			getRotatedPoint(shadow_tr, 2.5f, 3.25f, 0);
			getRotatedPoint(shadow_bl, -2.5f, -3.25f, 0);
			getRotatedPoint(shadow_br, 2.5f, -3.25f, 0);
			
			quad.setCornersEx(shadow_tl, shadow_tr, shadow_bl, shadow_br);
			
			gl.glPushMatrix();
			gl.glTranslatef(card.pos.x, card.pos.y, 0);
			quad.draw(gl);
			gl.glPopMatrix();
		}
	}
	
	
	/**
	 * Adds elapsed wall time only while the game is unfinished, the activity is not paused and no
	 * dialog is open. timestamp always advances, so paused spans are dropped rather than added
	 * later. The text changes only when the whole second changes: 125000 ms shows "2:05".
	 */
	private void updateGameDuration() {
		
		long now = System.currentTimeMillis();

		if(!game.complete && !activity.paused && activity.currentDialog == null)
			game.durationMs += (now - timestamp);
		
		timestamp = now;
		
		int numSeconds = game.durationMs / 1000;
		
		if(numSeconds != prevSeconds) {
		
			int numMinutes = numSeconds / 60;
			txtTime.setText(String.format("%d:%02d", numMinutes, numSeconds % 60));
			prevSeconds = numSeconds;
		}
	}
	
	@Override
	public void onScoreChanged() {
		txtScore.setText(Integer.toString(game.score));
	}

	/**
	 * Positive bonuses get a "+" and the combo colour and float up. Negative ones use a fixed
	 * colour and sink, and zero shows "0" in the combo colour and sinks.
	 */
	@Override
	public void onBonusAwarded(int bonus, GLFloat3 focusPos) {
		
		String s = Integer.toString(bonus);
		if(bonus > 0)
			s = "+" + s;
		
		int colour = (bonus < 0) ? 0xffc0c0ff : comboColour;
		
		new TextNotification(s, colour, focusPos, bonus > 0);
		
		onScoreChanged();
	}
	
	@Override
	public void onResume() {
		onScoreChanged();
	}

	
	/**
	 * Plays the fanfare, then animates the last 26 entries of game.cards, which are indices 51
	 * down to 26 in the z-sorted order. They first follow a whirl, then land in a layered stack.
	 * The table tilts, pulls back and spins, and the overlay appears when the spin ends.
	 */
	void startEndEffect() {

		Sound.playFanfare(activity);
		
		// Drives whirlRot[0] over 20 s, and every whirl point reads it.
		Variable roti = new Variable(whirlRot, 0, 25.13272f, 20000, 0, GLAnimation.Interpolator_regularEaseIn);
		
		List<AnimationChain> cardAnimations = new ArrayList<AnimationChain>();
		
		int delay = 0;
		
		// whirl
		
		for(int i=0;i<26;i++)
		{
			AnimationChain chain = new AnimationChain(game.cards.get(51-i));
			cardAnimations.add(chain);
			
			// Each card's offset d spaces it along the same spiral, and each start is staggered by
			// 100 ms.
			final float d = i * 0.2f;
			
			AnimatedPoint whirlFocus = new AnimatedPoint(roti) {

				@Override
				public void update(float var) {
					// Circles radius 15 around (0, -5) while rising with a sin wobble. For
					// example, var = 0 with d = 0 gives the point (0, -20, 3).
					var += d;
					pos.x = FloatMath.sin(var) * -15;
					pos.y = FloatMath.cos(var) * -15;
					pos.y -= 5;
					pos.z = 3 + var * 1.5f + FloatMath.sin(4 * var) * 1.5f;
					angle.x = -90;
					angle.y = 0;					
					angle.z = 90 + (180 * var / 3.14159f);
				}
			};
			
			chain.add(whirlFocus, delay, 2000, GLAnimation.Interpolator_regularEaseIn);
			delay += 100;
		}
		
		// spiral down to stacks

		int count = 4;
		int ll = 0;
		
		float llx = -10, lly = 3;
		delay = 6000;
		
		// Layers of leaning pairs alternate with flat single cards, each layer 2.75 higher in z.
		// Rows hold 4, 3, 2 and 1 pairs, which is 20 cards, plus 3, 2 and 1 singles, which is 6,
		// using all 26 chains. Each full layer moves llx by +3 in net.
		for(int ii=count;ii > 0;ii--) {
		
			for(int i=0;i<ii;i++) {
				AnimationChain chain = cardAnimations.get(ll++);
				GLPosition pt = new GLPosition(new GLFloat3(llx + (i * 6), 0, lly), new GLFloat3(-115, 0, 270));
				chain.add(pt, delay, 2000, GLAnimation.Interpolator_regularEaseIn);

				chain = cardAnimations.get(ll++);
				pt = new GLPosition(new GLFloat3(2.5f + llx + (i * 6), 0, lly), new GLFloat3(-115, 0, 90));
				chain.add(pt, delay, 2000, GLAnimation.Interpolator_regularEaseIn);
				
				delay += 400;
			}
			
			lly += 2.75f;
			llx += 4.25f;
			
			for(int i=0;i<ii-1;i++) {
				AnimationChain chain = cardAnimations.get(ll++);
				GLPosition pt = new GLPosition(new GLFloat3(llx + (i * 6), 0, lly), new GLFloat3(0, 180, 90));
				chain.add(pt, delay, 2000, GLAnimation.Interpolator_regularEaseIn);
				
				delay += 250;
			}

			lly += 2.75f;
			llx += -1.25f;
		}
		
		// now rotate the table
		new Variable(endRot, 0, 60, 5000, 0, GLAnimation.Interpolator_regularEaseOut);

		// Tilt reaches 60° in 5 s and pull-back reaches 15 in 4 s. The spin goes to 1110° over 22
		// s, and its end shows the overlay.
		new Variable(endRot, 1, 15, 4000, 0, GLAnimation.Interpolator_regularEaseOut);
		Variable vr = new Variable(endRot, 2, 1110, 22000, 0, GLAnimation.Interpolator_regularEaseInOut);
		vr.onFinishedRunnable = new Runnable() {
			
			@Override
			public void run() {
				doGameCompletedOverlay();
			}
		};
	}
	
	/**
	 * Moves two positional lights around a circle each frame at 0.05 rad per frame. Light 1 leads
	 * light 0 by 1 rad and has a red diffuse and specular colour.
	 */
	void endEffectUpdate(GL11 gl) {
		
		effectAngle += 0.05f;
		
		float [] angle;
		
		angle = new float [] { 14 * (float)Math.sin(effectAngle),
				10 * (float)Math.cos(effectAngle),
				1.0f,
				1.0f };  // w=1 : positional

		gl.glLightfv(GL11.GL_LIGHT0, GL11.GL_POSITION, angle, 0);
		
		angle = new float [] { 14 * (float)Math.sin(effectAngle + 1.0f),
				10 * (float)Math.cos(effectAngle + 1.0f),
				1.0f,
				1.0f };  // w=1 : positional
		gl.glEnable(GL11.GL_LIGHT1);
		gl.glLightfv(GL11.GL_LIGHT1, GL11.GL_POSITION, angle, 0);

		float [] colour = new float [] { 0.9f, 0.2f, 0.2f, 1.0f };
		gl.glLightfv(GL11.GL_LIGHT1, GL11.GL_SPECULAR, colour, 0);
		gl.glLightfv(GL11.GL_LIGHT1, GL11.GL_DIFFUSE, colour, 0);
	}
	
	/**
	 * Runs once per showing because of the guard. Each step is scheduled by a growing delay:
	 * title, score count, time count, bonus merge, then stamps, the rate button and the continue
	 * button.
	 */
	private void doGameCompletedOverlay() {
		
		if(gameCompletedOverlayShowing)
			return;
		
		gameCompletedOverlayShowing = true;
		gameCompletedOverlayFade = 0;
		
		activity.showAd(false);
		
		// calculate bonuses and set them to text anims!
		
		int timeBonusLimit = game.threeCardDraw ? SolitaireGame.SCORE_TIME_BONUS_LIMIT_3_CARDS
				: SolitaireGame.SCORE_TIME_BONUS_LIMIT_1_CARD;
		int gameSeconds = game.durationMs / 1000;

		// Zero or below means no time bonus is added further down.
		int bonusSeconds = timeBonusLimit - gameSeconds;
		
		final int gameScoreBeforeBonus = game.score;
		
		// game completed + appropriate fanfare
		
		GLText gameCompleted = createNewText(null, 0, top - MARGIN_GAME_COMPLETED, 2.5f, 
				64, GLView.ALIGN_CENTER);
		gameCompleted.setGradient(0xffffffff, 0xffffe0d0);
		gameCompleted.setText(activity.getString(R.string.game_completed));
		gameCompleted.pos.z = 10;
		addView(gameCompleted);
		
		// The title drops from z 10 to 0 over 1 s after 0.5 s, and a thud is timed for when it
		// lands.
		AnimationBase gameCompletedAnim = new GLAnimation.AnimationBase(1000, 500, GLAnimation.Interpolator_strongEaseIn) {
			
			@Override
			protected void apply(float f) {
				gameCompleted.pos.z = 10*(1-f);
			}
		};
		
		Sound.thud(1500);
		
		// final score (score + time bonus)
		
		GLText finalScoreLabel = createNewTextStandard(activity.getString(R.string.final_score),
				1, ROW_FINAL_SCORE, GLView.ALIGN_LEFT);
		addView(finalScoreLabel);
		
		final GLText finalScore = createNewText(null, 
				1, ROW_FINAL_SCORE, 1.75f, 32, GLView.ALIGN_RIGHT);
		finalScore.colour = 0xffff8080;
		finalScore.setText("0");
		addView(finalScore);
		
		final GLText timeBonusLabel = createNewTextStandard(activity.getString(R.string.time_bonus),
				1, ROW_TIME_BONUS, GLView.ALIGN_LEFT);
		final GLText timeBonus = createNewTextStandard(formatSeconds(timeBonusLimit),
				1, ROW_TIME_BONUS, GLView.ALIGN_RIGHT);

		timeBonus.alpha = 0;
		timeBonusLabel.alpha = 0;
		finalScore.alpha = 0;
		finalScoreLabel.alpha = 0;
		
		addView(timeBonusLabel);
		addView(timeBonus);

		int delay = 2000;
		FadeInAnimation fadeInFinalScore = new FadeInAnimation(finalScore, 500, delay);
		FadeInAnimation fadeInFinalScoreLabel = new FadeInAnimation(finalScoreLabel, 500, delay);
		
		delay += 1000;
		
		final int scoreBeforeBonus = game.score;
		
		// The count time is clamped to 1–4 s: a score of 2500 gives 1000 ms and 25000 gives 2500
		// ms.
		int scoreAnimTime = Math.min(4000, Math.max(1000, 
				game.score / 10));

		Sound.counterWhirr(delay, scoreAnimTime);
		
		// The score moves from the HUD into finalScore: HUD text falls as finalScore rises by the
		// same fraction.
		AnimationBase flyScoreHome = new GLAnimation.AnimationBase(scoreAnimTime, delay, GLAnimation.Interpolator_linear) {
			
			@Override
			protected void apply(float f) {
				int goneScore = (int)(scoreBeforeBonus * f);
				
				finalScore.setText(Integer.toString(goneScore));
				
				txtScore.setText(Integer.toString((int)((1.0f - f) * scoreBeforeBonus)));
			}
		};
		
		// Set directly to where the score count ends: its start of 3000 plus its length.
		delay = 3000 + scoreAnimTime;
		
		// bring in time bonus
		
		FadeInAnimation fadeInTimeBonus = new FadeInAnimation(timeBonusLabel, 500, delay);
		FadeInAnimation fadeInTimeBonusLabel = new FadeInAnimation(timeBonus, 500, delay);
		FadeOutAnimation fadeOutScoreLabel = new FadeOutAnimation(txtScoreLabel, 500, delay);
		FadeOutAnimation fadeOutScore = new FadeOutAnimation(txtScore, 500, delay);
		
		delay += 500;

		// For example, 200 game seconds give a 2000 ms count.
		int timeAnimTime = Math.min(4000, Math.max(1000, 
				gameSeconds * 10));
		
		Sound.counterWhirr(delay, timeAnimTime);
		
		// Counts the HUD time down while the bonus counts down from the limit. The bonus shows the
		// "none" string once the elapsed share reaches the limit.
		AnimationBase flyTimeHome = new GLAnimation.AnimationBase(timeAnimTime, delay, GLAnimation.Interpolator_linear) {
			
			@Override
			protected void apply(float f) {
				int goneSecs = (int)(gameSeconds * f);

				txtTime.setText(formatSeconds(gameSeconds - goneSecs));
				
				int bonus = timeBonusLimit - goneSecs;
				if(bonus <= 0)
					timeBonus.setText(activity.getString(R.string.none));
				else
					timeBonus.setText(formatSeconds(timeBonusLimit - goneSecs));
			}
		};
		
		delay += timeAnimTime;
		
		FadeOutAnimation fadeOutTimeBonusLabel = new FadeOutAnimation(txtTimeLabel, 500, delay);
		FadeOutAnimation fadeOutTimeBonus = new FadeOutAnimation(txtTime, 500, delay);
		
		delay += 1000;
		
		// combine score
		
		if(bonusSeconds > 0) {

			// The bonus is added to game.score at once, and the animation only shows it merging
			// into finalScore.
			final int bonusAmount = bonusSeconds * SolitaireGame.SCORE_TIME_BONUS_PER_SECOND;
			game.score += bonusAmount;
			
			int bonusAnimTime = Math.min(4000, Math.max(1000, 
					bonusSeconds * 10));
			
			Sound.counterWhirr(delay, bonusAnimTime);
			
			AnimationBase combineTimeIntoScore = new GLAnimation.AnimationBase(bonusAnimTime, delay, GLAnimation.Interpolator_linear) {
				
				@Override
				protected void apply(float f) {
					finalScore.setText(Integer.toString(gameScoreBeforeBonus + (int)(bonusAmount * f)));
					timeBonus.setText(formatSeconds((int)((1.0f - f) * bonusSeconds)));
				}
			};
			
			delay += bonusAnimTime;

		} else {
			delay += 1000;
		}
		
		delay += 500;
		
		FadeOutAnimation fadeOutTimeBonusLabelB = new FadeOutAnimation(timeBonusLabel, 500, delay);
		FadeOutAnimation fadeOutTimeBonusB = new FadeOutAnimation(timeBonus, 500, delay);
		
		// store scores
		
		if(game.scoreRecordedFlags == -1) {
			
			Score thisScore = game.getScoreRecord();
			game.scoreRecordedFlags = ScoresData.data.addCompletedGameRecord(thisScore);
		}

		// achievements
		
		final float bottomRowY = bottom + 3.25f;
		List<AchievementStamp> achievements = new ArrayList<AchievementStamp>();
		
		if(texAchievementStamps == null) {
			texAchievementStamps = activity.getAssetTexture("achievements.png", Config.ARGB_8888);
			((GLAutoreleaseAssetTexture)texAchievementStamps).resampleOverride = 1;
		}
		
		int numAwards = 0;
		
		// Either hiscore flag earns the high-score stamp, with the global one choosing the global
		// line. Each stamp uses one quarter of the atlas.
		if((game.scoreRecordedFlags & ScoresData.NEW_HIGHSCORE) != 0)
			numAwards++;
		
		if((game.scoreRecordedFlags & ScoresData.NEW_BEST_SCORE) != 0)
			numAwards++;
		
		if((game.scoreRecordedFlags & ScoresData.NEW_UNLOCKED_ASSET) != 0)
			numAwards++;
		
		if((game.scoreRecordedFlags & ScoresData.NEW_FASTEST_TIME) != 0)
			numAwards++;
		
		// Stamps are centred on x = 0.5: with two awards stampX = 0.5 - 4.1 = -3.6, so they sit at
		// -3.6 and 0.5.
		final float STAMP_SIZE = 3.5f;
		final float STAMP_SPACING = STAMP_SIZE + 0.6f;
		float stampX = 0.5f - ((STAMP_SPACING * numAwards) / 2);
		
		int c = 0;
		
		// Each stamp takes the next slot, uses one atlas quadrant and lands 1 s after the previous
		// stamp.
		if((game.scoreRecordedFlags & ScoresData.NEW_HIGHSCORE) != 0) {
			
			boolean global = ((game.scoreRecordedFlags & ScoresData.NEW_HIGHSCORE_GLOBAL) != 0);
			
			int id = global ? R.string.stamp_hiscore_line1_global
					: R.string.stamp_hiscore_line1_national;
			
			AchievementStamp hiScoreStamp = new AchievementStamp(stampX + c * STAMP_SPACING, bottomRowY, delay, 
					id, R.string.stamp_hiscore_line2, 0.0f, 0.0f, 0.5f, 0.5f);
			
			achievements.add(hiScoreStamp);
			delay += 1000;
			c++;
		}

		if((game.scoreRecordedFlags & ScoresData.NEW_BEST_SCORE) != 0) {
			
			AchievementStamp bestScoreStamp = new AchievementStamp(stampX + c * STAMP_SPACING, bottomRowY, delay, 
					R.string.stamp_best_score_line1, R.string.stamp_best_score_line2, 0.5f, 0.0f, 1.0f, 0.5f);
			
			achievements.add(bestScoreStamp);
			delay += 1000;
			c++;
		}
		
		if((game.scoreRecordedFlags & ScoresData.NEW_UNLOCKED_ASSET) != 0) {
			
			AchievementStamp firstNewStamp = new AchievementStamp(stampX + c * STAMP_SPACING, bottomRowY, delay,
					R.string.stamp_item_unlocked_line1, R.string.stamp_item_unlocked_line2,
					0.0f, 0.5f, 0.5f, 1.0f);

			achievements.add(firstNewStamp);
			delay += 1000;
			c++;
		}
		
		if((game.scoreRecordedFlags & ScoresData.NEW_FASTEST_TIME) != 0) {

			AchievementStamp bestTimeStamp = new AchievementStamp(stampX + c * STAMP_SPACING, bottomRowY, delay,
					R.string.stamp_best_time_line1, R.string.stamp_best_time_line2,
					0.5f, 0.5f, 1.0f, 1.0f);

			achievements.add(bestTimeStamp);
			delay += 1000;
			c++;
		}
		
		// Shown until the user has pressed it once. It opens the app's store listing through a
		// market URI and saves the choice. It then slides up 1.75 and the stamps slide up 1.25.
		if(!Preferences.userPressedRateMe) {
			float y = bottom;     
			GLButton btnRate = new GLButton(this, 0, y, 14, 1.75f) {
				protected boolean onTapped() {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
					activity.startActivity(i);
					
					Preferences.updateUserPressedRateMe(activity, true);
					
					return true;
				};
			};
			
			delay += 1000;

			btnRate.alignment = GLView.ALIGN_BELOW;
			btnRate.setBackground(activity.getAssetTexture("rate_us.png", Config.ARGB_8888));
			
			addView(btnRate);
			
			new TranslateAnimationDelta(btnRate, 0, 1.75f, 0, 500, delay, GLAnimation.Interpolator_linear);
			
			for(AchievementStamp achievement : achievements)
				new TranslateAnimationDelta(achievement, 0, 1.25f, 0, 500, delay,
						GLAnimation.Interpolator_linear);
			
			delay += 1000;
		}

		// The last element to appear: it fades in after everything else, pulses endlessly, and
		// quits the game through the activity.
		GLButton btn = new GLButton(this, right - 0.5f, bottom + 3.0f, 3, 3) {
			public boolean onTapped() {
				((SolitaireActivity)activity).onQuitGame();
				return true;
			}
		};
		
		btn.alignment = GLView.ALIGN_LEFT;
		btn.setBackground(activity.getAssetTexture("continue_btn.png", Config.ARGB_8888));
		btn.alpha = 0;
		AnimationBase fadein = new FadeInAnimation(btn, 500, delay);

		fadein.onFinishedRunnable = new Runnable() {
			
			@Override
			public void run() {
				// now pulse!
				new PulseAnimation(btn, 750, 0, GLAnimation.Interpolator_regularEaseInOut);
			}
		};
		
		addView(btn);
	}
	
	/**
	 * Formats as minutes and zero-padded seconds: 65 gives "1:05".
	 */
	private String formatSeconds(int totalSecs) {
		return String.format("%d:%02d", totalSecs / 60, (totalSecs % 60));
	}
	
	// make some nice stamps for the games!
	
	class AchievementStamp extends GLTextureView {

		GLText line1, line2;
		
		/**
		 * A textured quad cut from the shared atlas by (smin, tmin)–(smax, tmax), with two caption
		 * lines. It adds itself as a view, drops from z 10 to 0 over 1 s after delay, and a thud
		 * is timed for the landing.
		 */
		AchievementStamp(float x, float y, int delay, int r1, int r2, float smin, float tmin, float smax, float tmax) {
			
			super(GameScreen.this, x, y, 3.5f, 3.5f, texAchievementStamps);

			line1 = createNewText(activity.getString(r1), 0, 0, 1.1f, 32, ALIGN_CENTER);
			line2 = createNewText(activity.getString(r2), 0, 0, 1.1f, 32, ALIGN_CENTER);
			this.pos.z = 10;
			this.setTexCoords(smin, tmin, smax, tmax);
			
			addView(this);
			
			AnimationBase gameCompletedAnim = new GLAnimation.AnimationBase(1000, delay, 
					GLAnimation.Interpolator_strongEaseIn) {
				
				@Override
				protected void apply(float f) {
					AchievementStamp.this.pos.z = 10*(1-f);
				}
			};
			
			Sound.thud(delay + 1000);
		}

		/**
		 * Draws the quad, then line1 1.25 below its origin and line2 a further 0.9 below, all
		 * inside one pushed modelview matrix.
		 */
		@Override
		public void draw(GL10 gl) {
			
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPushMatrix();
			gl.glTranslatef(pos.x, pos.y, pos.z);
			gl.glMultMatrixf(rotationMatrix, 0);
	
			gl.glColor4f(1, 1, 1, alpha);
			quad.draw(gl);
	
			gl.glTranslatef(0, -1.25f, 0);
	
			line1.draw(gl);
	
			gl.glTranslatef(0, -0.9f, 0);
	
			line2.draw(gl);
	
			gl.glPopMatrix();
		}
	}
}
