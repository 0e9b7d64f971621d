/*
 * Runs the animated home menu on an OpenGL screen: a background, two layers of drifting particles,
 * three cards that fan out, the game logo, four spinning suit buttons and a corner that leads to
 * the ad-free purchase. The constructor gets the shared background and builds the company logo.
 * init rebuilds the view list each time it runs. onDraw paints each frame in a fixed order: the
 * background with blending off, then the particles and views, then a splash overlay, then the
 * company logo. The static shownSplashScreen flag is shared by init and CardAnimation, so the
 * splash and the longer card delay happen only for the first init.
 */
package com.jaldavel.solitaire;

import android.content.Intent;
import android.graphics.Bitmap;

import com.telrilor.solitairetech.free.R;
import com.jaldavel.billing.BillingService;
import com.jaldavel.gl.GLActivity;
import com.jaldavel.gl.GLAnimation;
import com.jaldavel.gl.GLFloat3;
import com.jaldavel.gl.GLObject;
import com.jaldavel.gl.GLScreen;
import com.jaldavel.gl.GLText;
import com.jaldavel.gl.GLTexture;
import com.jaldavel.gl.GLTextureView;
import com.jaldavel.gl.GLView;
import com.jaldavel.gl.GLViewGroup;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class HomeScreen extends GLScreen {
	
	GLTextureView logoCompany;
	GLTextureView background;
	GLTextureView adfreeCornerBg;
	
	private GLParticleSet ps3particles = new PS3ParticleSet();
	private GLParticleSet glowparticles = new GlowParticleSet();
	/**
	 * Static, so only the first init of any HomeScreen starts the splash timer. Cards created
	 * before that init sets it get the 6500 ms delay; cards created later get 2500 ms.
	 */
	private static boolean shownSplashScreen = false;
	/**
	 * Stays 0 on an instance whose init ran after the splash was flagged. The current time minus 0
	 * then exceeds SPLASH_DURATION, so that instance never draws the overlay.
	 */
	private long timeSplashScreenStarted;
	/**
	 * In milliseconds. The last 1000 ms of it animate the company logo out of the overlay.
	 */
	private final static int SPLASH_DURATION = 4000;
	
	HomeScreenButton btnPlay;
	HomeScreenButton btnSettings;
	HomeScreenButton btnHelp;
	HomeScreenButton btnHiscores;
	
	private final static float GAME_LOGO_WIDTH = 16.0f;
	
	private final static float ADFREE_CORNER_SIZE = 4.0f;
	private final static float BUTTONS_Y = -3.75f;
	/**
	 * Every card starts at this point, and CardAnimation eases it away from here.
	 */
	private final static float CARDSFOCUS_X = 6.0f;
	private final static float CARDSFOCUS_Y = 1.05f;
	private final static float CARD_WIDTH = 1.6f;
	private final static float CARD_HEIGHT = 2.0f;
	
	@Override
	public void init(GL11 gl, int w, int h) {
		super.init(gl, w, h);
		
		// Cleared because init can run again. Without this, each call would add another set of
		// cards, buttons and corner.
		glViews.clear();
		
		// add logo
		GLTextureView logo = new GLTextureView(this, 0.0f, 0.0f, GAME_LOGO_WIDTH, 4.5f, "home/solitaire_ultra.png");
		((GLTexture.GLAutoreleaseAssetTexture)logo.quad.tex).resampleOverride = 1;
	
		// rot is the z angle the card turns to and x is how far it slides. For example, card1 ends
		// at x 6.5, y 1.05 - 0.2 = 0.85, turned 25 degrees. Only card1 fades in; the other two
		// stay invisible for the first half of their animation.
		HomeScreenCard card1 = new HomeScreenCard("home/card1.png", -25.0f, 0.5f, true);
		HomeScreenCard card2 = new HomeScreenCard("home/card2.png", -12.5f, 0.25f, false);
		HomeScreenCard card3 = new HomeScreenCard("home/card3.png", 0.0f, 0.0f, false);
		
		addView(card3);
		addView(card2);
		addView(card1);
		addView(logo);
		
		// The cards above are built before the flag is set, so on the first init they read it as
		// false and take the long delay.
		if(!shownSplashScreen) {
			shownSplashScreen = true;
			timeSplashScreenStarted = System.currentTimeMillis();
		}
		
		// add play button
		btnPlay = new HomeScreenButton(R.string.play, "home/btn_heart.png", -8.0f) {
			@Override
			public boolean onTapped() {
				((SolitaireActivity)activity).game.reset(true);
				((GameScreen)activity.getScreen(SolitaireActivity.SCREEN_GAME)).onNewGame();
				activity.startScreen(SolitaireActivity.SCREEN_GAME);
				return true;
			}
		};
		
		// add hiscores button
		btnHiscores = new HomeScreenButton(R.string.hiscores, "home/btn_spade.png", -3.0f) {
			@Override
			public boolean onTapped() {
				((SolitaireActivity)activity).startHiscoresActivity();
				return true;
			}
		};
		
		// add settings button
		btnSettings = new HomeScreenButton(R.string.settings, "home/btn_diamond.png", 3.5f) {
			@Override
			public boolean onTapped() {
				((SolitaireActivity)activity).startSettingsActivity();
				return true;
			}
		};
		
		// add help button
		btnHelp = new HomeScreenButton(R.string.help, "home/btn_club.png", 8.0f) {
			@Override
			public boolean onTapped() {
				Intent i = new Intent(activity, HelpActivity.class);
				activity.startActivity(i);
				return true;
			}
		};
		
		// add the ad-free corner, shown and tapped only while billing works and nothing is bought
		final GLText[] adfreeLines = new GLText[3];
		// The centre is set half the corner size in from left and top, so the 4-by-4 square sits
		// flush in the top-left corner. left and top are only valid after super.init.
		adfreeCornerBg = new GLTextureView(this, left + ADFREE_CORNER_SIZE / 2, top - ADFREE_CORNER_SIZE / 2,
				ADFREE_CORNER_SIZE, ADFREE_CORNER_SIZE, "home/adfree_corner.png") {
			@Override
			public boolean hitTest(GLFloat3 pt) {
				// Taps are refused while the flag is off, so a hidden corner cannot start a
				// purchase.
				return BillingService.showAdFreeBanner && super.hitTest(pt);
			}
			
			@Override
			public boolean onTapped() {
				((SolitaireActivity)activity).onBuyAdFreeTapped();
				return true;
			}
			
			@Override
			public void draw(GL10 gl) {
				// The flag is read on every frame, so the corner and its text vanish as soon as it
				// clears.
				if(BillingService.showAdFreeBanner) {
					super.draw(gl);
					for(GLText line : adfreeLines)
						line.draw(gl);
				}
			}
		};
		int[] adfreeLineIds = { R.string.adfree_line1, R.string.adfree_line2, R.string.adfree_line3 };
		// The anonymous view keeps the array and not the texts, so filling it after construction
		// is enough. It must be filled before the first draw. The lines sit at y offsets +1, 0 and
		// -1 from the corner centre.
		for(int i = 0; i < 3; i++)
			adfreeLines[i] = createNewText(activity.getString(adfreeLineIds[i]), adfreeCornerBg.pos.x,
					adfreeCornerBg.pos.y + 1.0f - i, 0.8f, 32, GLView.ALIGN_CENTER);
		addView(adfreeCornerBg);
		
	}
	
	/**
	 * Set on the first onDraw so the two game textures are bound only once. The bind happens there
	 * because a GL context is needed.
	 */
	boolean preloadedGameAssets = false;
		
	public HomeScreen(GLActivity a) {
		super(a);		
		
		// Taken from the activity rather than built here.
		background = ((SolitaireActivity)a).homeBackground;
		logoCompany = new GLTextureView(this, 0.0f, 4.0f, 6.0f, 3.0f, "home/telrilor.png");
		((GLTexture.GLAutoreleaseAssetTexture)logoCompany.quad.tex).resampleOverride = 1;
	}
		
	@Override
	public void onDraw(GL11 gl) {
		if(!preloadedGameAssets) {
			// preload game background and card textures on the first frame
			preloadedGameAssets = true;
			((SolitaireActivity)activity).gameBackground.model.tex.bind(gl);
			((GameScreen)activity.getScreen(SolitaireActivity.SCREEN_GAME)).cardModel.tex.bind(gl);
		}
				
		// The background is drawn with blending off so it covers the whole frame. Everything after
		// it uses GL_ONE, GL_ONE_MINUS_SRC_ALPHA unless a view changes that itself.
		glOrtho(gl, false);
		gl.glDisable(GL11.GL_BLEND);
		gl.glDisable(GL11.GL_DEPTH_TEST);
		gl.glDisable(GL11.GL_LIGHTING);
		background.draw(gl);
		gl.glEnable(GL11.GL_BLEND);
		gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
	
		ps3particles.drawAndUpdate(gl);
		glowparticles.drawAndUpdate(gl);
		
		glDrawViews(gl);
		
		// The spin is added to the sprite angle once per frame, so the rotation speed depends on
		// the frame rate.
		btnPlay.update(5.0f);
		btnHiscores.update(4.0f);
		btnSettings.update(4.5f);
		btnHelp.update(3.8f);
		
		// Until 3000 ms the overlay is opaque and the logo sits at scale 3 and y 0. From 3000 to
		// 4000 ms the overlay alpha eases from 1 to 0, the scale from 3 to 1 and y from 0 to 4.
		// The overlay is drawn with texturing off, tinted white at the current fade alpha.
		long timeSinceSplash = System.currentTimeMillis() - timeSplashScreenStarted;
		if(timeSinceSplash <= SPLASH_DURATION) {
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			
			float LOGO_START = 1.0f;
			float LOGO_END = 3.0f;
			float LOGO_Y_START = 0.0f;
			float LOGO_Y_END = 4.0f; 
			float LOGO_DURATION = 1000.0f;
			
			float fade = 1.0f;
			logoCompany.scale = LOGO_END;
			logoCompany.pos.y = LOGO_Y_START;
			
			if (timeSinceSplash >= SPLASH_DURATION - LOGO_DURATION) {
				fade = GLAnimation.regularEaseIn(timeSinceSplash - (SPLASH_DURATION - LOGO_DURATION), 1.0f, -1.0f, LOGO_DURATION);
				logoCompany.scale = GLAnimation.regularEaseIn(timeSinceSplash - (SPLASH_DURATION - LOGO_DURATION), LOGO_END, LOGO_START - LOGO_END, LOGO_DURATION);
				logoCompany.pos.y = GLAnimation.regularEaseIn(timeSinceSplash - (SPLASH_DURATION - LOGO_DURATION), LOGO_Y_START, LOGO_Y_END - LOGO_Y_START, LOGO_DURATION);
			}
			
			gl.glColor4f(1.0f, 1.0f, 1.0f, fade);
			activity.fadeQuad.draw(gl);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		} else {
			// These match the end values of the ease, so the logo does not jump when the splash
			// ends.
			logoCompany.scale = 1.0f;
			logoCompany.pos.y = 4.0f;
		}
		
		logoCompany.draw(gl);
		
		gl.glEnable(GL11.GL_CULL_FACE);
		
		
	}
	
	@Override
	public void onResume() {
		
	}

	/**
	 * A group at BUTTONS_Y with the suit sprite and label both centred on the group's origin. Its
	 * width is taken from the measured text.
	 */
	private class HomeScreenButton extends GLViewGroup {
		
		GLTextureView sprite;
		GLText txt;
		
		public HomeScreenButton(int textRes, String spriteAsset, float x) {
			super(HomeScreen.this, x, BUTTONS_Y, 0.0f, 4.0f);
		
			// load sprite
			sprite = new GLTextureView(HomeScreen.this, 0.0f, 0.0f, 3.0f, 3.0f, spriteAsset);
			((GLTexture.GLAutoreleaseAssetTexture)sprite.quad.tex).resampleOverride = 1;
			
			// load text
			txt = new GLText(HomeScreen.this, 0.0f, 0.0f, 2.0f, activity.font, 64, 0.0f);
			txt.setShadowLayer(16, 0xff000000);
			txt.setText(activity.getString(textRes));
			txt.measure();
			
			addChild(sprite);
			addChild(txt);
			
			width = txt.getWidth();
			
			HomeScreen.this.addView(this);
		}
		
		/**
		 * onDraw calls this once per frame.
		 */
		public void update(float spin) {
			sprite.angle.y += spin;
			sprite.updateRotateMatrix();
		}
		
		@Override
		protected boolean onTouchDown(GLFloat3 projpt) {
			// move text, sprite down

			sprite.pos.y = -0.25f;
			txt.pos.y = -0.25f;
			
			Sound.click();
			
			return true;
		}
		
		@Override
		protected void onTouchUp(GLFloat3 projpt) {
			sprite.pos.y = 0.0f;
			txt.pos.y = 0.0f;

		}
	}
	
	/**
	 * Particles cross from x -11 to 11 along a sine wave, each drawn with one of four suit
	 * textures. The set's alpha rises by 0.01 per frame, so it takes 100 frames to reach full
	 * strength.
	 */
	private class PS3ParticleSet extends GLParticleSet {

		public GLTexture tex[] = new GLTexture[4];
		
		private class CardParticle extends GLParticle {
			public CardParticle(GLParticleSet set) {
				super(set);
				pos.x = -11;
				// x is -11 + 22v and v grows by speed each frame. A particle starting at v 0
				// therefore crosses in 1000 to 2000 frames.
				speed = (float) Math.random() * 0.0005f + 0.0005f;
				scale = (float) Math.random() * 0.5f + 0.2f;
				
				phase = (float) Math.random() * 0.75f;
				amplitude = (float) Math.random() * 1.0f + 0.5f;
				yshift = 0.05f + (float) Math.random() * 1.0f - 0.0f;
				spinY = (float) Math.random() * 2.0f;
				spinZ = -22.5f + (float) Math.random() * 45.0f;
			}
			
			@Override
			public boolean drawAndUpdate(GL10 gl) {
				tex[suit].bind(gl);
				alpha = set.alpha * my_alpha;
				draw(gl);
				
				return update();
			}
			
			@Override
			protected boolean update() {
				v += speed;
				pos.x =  -11.0f + (float)(v * 22.0);
				// set.v is shared by every particle, so the whole swarm waves together. The x term
				// adds up to about 1.5 pi across the screen, and the amplitude is 0.5 to 1.5.
				pos.y = 0.25f + yshift + (float) (amplitude * Math.sin(v + set.v + phase + ((pos.x + 10.0f) / 20.0f) * 3.14f * 1.5f));
				
				angle.z = (float) Math.sin(v) * spinZ;
				angle.y += spinY;
				
				updateRotateMatrix();
				// Reports false once the particle passes x 11.
				return pos.x < 11.0f;
			}
			
			/**
			 * Math.random() is below 1, so suit is always 0 to 3, a valid index into tex.
			 */
			int suit = (int) (Math.random() * 4);
			
			/**
			 * This per-particle alpha, 0.20 to 0.45, is multiplied by the set's ramping alpha.
			 */
			float my_alpha = (float) (0.20f + Math.random() * 0.25f);
			float phase;
			float amplitude;
			float yshift;
			float spinY, spinZ;
		}

		public PS3ParticleSet() {
			super(150, 150);
			alpha = 0.0f;
			tex[0] = activity.getAssetTexture("home/particle_club.png", Bitmap.Config.ARGB_8888);
			tex[1] = activity.getAssetTexture("home/particle_diamond.png", Bitmap.Config.ARGB_8888);
			tex[2] = activity.getAssetTexture("home/particle_spade.png", Bitmap.Config.ARGB_8888);
			tex[3] = activity.getAssetTexture("home/particle_heart.png", Bitmap.Config.ARGB_8888);
		}

		@Override
		protected GLParticle createParticle(GLParticleSet set) {
			return new CardParticle(set);
		}
		
		@Override
		public boolean drawAndUpdate(GL11 gl) {
			if(alpha < 1.0f) alpha += 0.01f;
			return super.drawAndUpdate(gl);
		}
	}

	/**
	 * Follows the same path as the card particles, but uses a single glow texture and no y spin.
	 * With speed 0.001 to 0.0015 per frame, a crossing takes about 667 to 1000 frames.
	 */
	private class GlowParticleSet extends GLParticleSet {

		public GLTexture tex;
		
		private class GlowParticle extends GLParticle {
			public GlowParticle(GLParticleSet set) {
				super(set);
				pos.x = -11;
				speed = (float) Math.random() * 0.0005f + 0.0005f;
				phase = (float) Math.random() * 0.75f;
				amplitude = (float) Math.random() * 1.0f + 0.5f;
				yshift = 0.05f + (float) Math.random() * 1.0f - 0.0f;
				
				spinZ = -22.5f + (float) Math.random() * 45.0f;
				// Field initializers run before the constructor body, so this 1.0 replaces the
				// random value from the field declaration.
				my_alpha = 1.0f;
				scale = 0.25f + (float) Math.random() * 0.15f;
				speed += 0.0005f;
			}
			
			@Override
			public boolean drawAndUpdate(GL10 gl) {
				tex.bind(gl);
				alpha = set.alpha * my_alpha;
				draw(gl);
				
				return update();
			}
			
			@Override
			protected boolean update() {
				v += speed;
				pos.x =  -11.0f + (float)(v * 22.0);
				pos.y = 0.25f + yshift + (float) (amplitude * Math.sin(v + set.v + phase + ((pos.x + 10.0f) / 20.0f) * 3.14f * 1.5f));
				
				angle.z = (float) Math.sin(v) * spinZ;
				
				updateRotateMatrix();
				return pos.x < 11.0f;
			}
			
			float my_alpha = (float) (0.5f + Math.random() * 0.5f);
			float phase;
			float amplitude;
			float yshift;
			float spinZ;
		}

		public GlowParticleSet() {
			super(100, 100);
			alpha = 0.0f;
			tex = activity.getAssetTexture("home/glow.png", Bitmap.Config.ARGB_8888);
		}

		@Override
		protected GLParticle createParticle(GLParticleSet set) {
			return new GlowParticle(set);
		}
		
		@Override
		public boolean drawAndUpdate(GL11 gl) {
			if(alpha < 1.0f) alpha += 0.01f;
			return super.drawAndUpdate(gl);
		}
	}

	/**
	 * For the first half of the duration a fading card eases its alpha from 0 to 1, and a
	 * non-fading card stays at 0. For the second half the card is opaque and eases from the focus
	 * point by dx in x and -0.4 dx in y, turning from 0 to -rot. For example, card2 ends at x
	 * 6.25, y 0.95, angle 12.5.
	 */
	private class CardAnimation extends GLAnimation.Animation {

		private float rotate;
		private boolean fadeIn;
		private float dx;
		
		public CardAnimation(GLObject obj, float rot, float x, boolean fade) {
			super(obj, 2000, shownSplashScreen ? 2500 : 6500);
			rotate = rot;
			dx = x;
			fadeIn = fade;
		}

		@Override
		public void apply(float dt) {
			float halfdur = duration / 2L;
			if (dt < halfdur) {
				if(fadeIn) {
					object.alpha = GLAnimation.regularEaseIn(dt,0.0f, 1.0f, halfdur);
				} else {
					object.alpha = 0.0f; 
				}
			} else {
				object.alpha = 1.0f;
				dt -= halfdur;
				
				
				object.pos.x = GLAnimation.strongEaseInOut(dt, CARDSFOCUS_X, dx, halfdur);
				object.pos.y = GLAnimation.strongEaseInOut(dt, CARDSFOCUS_Y, -dx * 0.4f, halfdur);
				object.angle.z = GLAnimation.strongEaseInOut(dt, 0.0f, -rotate, halfdur);
				object.updateRotateMatrix();
			}
		}
		
	}

	/**
	 * Starts invisible at the focus point, with mipmaps on for its texture.
	 */
	private class HomeScreenCard extends GLTextureView {
		
		public HomeScreenCard(String assetPath, float rot, float x, boolean fade) {
			super(HomeScreen.this, CARDSFOCUS_X, CARDSFOCUS_Y, CARD_WIDTH, CARD_HEIGHT, assetPath);
			alpha = 0.0f;
			
			quad.tex.useMipmaps = true;
			
			new CardAnimation(this, rot, x, fade);
		}
		
		@Override
		public void draw(GL10 gl) {
			// The card is blended by its own alpha. Afterwards the function is restored to the one
			// onDraw sets for the other views.
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			super.draw(gl);
			gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
		}
	}
}
