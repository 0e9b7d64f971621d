/*
 * Hosts the OpenGL solitaire game with a home screen and a game screen. onCreate loads
 * Preferences, sound and font, builds the tiled table background and the home background texture,
 * and starts on the home screen. On pause it releases the wake lock and billing service, shows the
 * pause dialog, and writes any unfinished game to SharedPreferences under a save timestamp. On
 * resume, a fresh instance that finds the timestamp restores the game paused, and the key is then
 * removed. Settings returns bit flags that onActivityResult uses to reload the table, card-back or
 * card-front textures.
 */
package com.jaldavel.solitaire;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.jaldavel.billing.BillingService;
import com.jaldavel.gl.GLActivity;
import com.jaldavel.gl.GLModelObject;
import com.jaldavel.gl.GLQuad;
import com.jaldavel.gl.GLTexture;
import com.jaldavel.gl.GLTextureView;
import com.jaldavel.scores.ScoresData;
import com.jaldavel.scores.ScoresService;

import common.Log;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class SolitaireActivity
extends GLActivity
implements BillingService.Listener
{
	private final static String TAG = "SolitaireActivity";

	/**
	 * Request codes for child activities; only REQUEST_SETTINGS is handled in onActivityResult.
	 */
	public static final int
	SCREEN_GAME = 1,
	SCREEN_HOME = 2,
	REQUEST_HISCORES = 122,
	REQUEST_SETTINGS = 123
	;

	GLModelObject gameBackground;

	GLTextureView homeBackground;
	SolitaireGame game;

	SoundPool soundPool;

	int fxFwip;

	private PowerManager.WakeLock wakeLock;

	/**
	 * Nonzero once this instance has saved the game itself, so onResume knows the in-memory game
	 * is still valid and does not reload it.
	 */
	long gameSaveTime;

	PauseDialog pauseDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must run before Preferences.backgroundAsset is read for the table texture below, and
		// before SettingsActivity reads its fields.
		Preferences.load(this);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Sound.init(this);

		font = Typeface.createFromAsset(getAssets(), "impact.ttf");

		gameBackground = new GLModelObject();
		gameBackground.pos.z -= 0.02f;
		float z = 23.0f;
		
		// With z = 23 the quad spans x from -23 to 23, and y over 7 ± 57.5 / SCREEN_ASPECT.
		GLQuad quad = new GLQuad(-z, 7 + (2.5f*z/SCREEN_ASPECT), z, 7 - (2.5f*z/SCREEN_ASPECT), 1, 2.5f);

		quad.setCorners(-170, 120, 170, -120);

		// Coordinates outside 0..1 combined with repeat = true tile the image; u from -4.5 to 3.5
		// spans 8 repeats, as does v from -3.45 to 4.55.
		quad.setTexCoords(-4.5f, -3.45f, 3.5f, 4.55f);
		gameBackground.model = quad;
		
		gameBackground.model.tex = new GLTexture.GLAutoreleaseAssetTexture(this, Preferences.backgroundAsset, Bitmap.Config.RGB_565);
		gameBackground.model.tex.repeat = true;

		homeBackground = new GLTextureView(null, 0, 0, 20, (20/SCREEN_ASPECT));
		// Takes its bitmap from the shared home drawable; autorelease is overridden with an empty
		// body, so this texture releases nothing.
		homeBackground.quad.tex = new GLTexture(){

			@Override
			protected Bitmap getBitmap() {
				return App.homeBackgroundDrawable.getBitmap();
			}

			@Override
			protected void autorelease() {}};
			
		homeBackground.setTexCoords(0, 0, 1, 1);

		fullscreen(true);

		game = new SolitaireGame(this);

		final HomeScreen home = new HomeScreen(this);
		final GameScreen gameScreen = new GameScreen(this, game);

		addScreen(SCREEN_GAME, gameScreen);
		addScreen(SCREEN_HOME, home);
		pauseDialog = new PauseDialog(gameScreen);
		
		currentScreen = home;

		// Names owed for new high scores are collected at launch before the player starts.
		if(ScoresData.hasHiscoresPendingNames())
		{
			startHiscoresActivity();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance(){
		
		return this;
	}
	
    @Override
    public void onResume()
    {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // A default of 0 means no game was saved by a previous instance.
        long time = prefs.getLong("gameSaveTime", 0);

        if(time != 0)
        {
        	// Reloads only when this instance has no save time of its own, which is the case after
        	// the process was recreated.
        	if(gameSaveTime == 0)
        	{
        		game.readFromSharedPreferences(prefs);

        		currentScreen = screens.get(SCREEN_GAME);

				//game was killed by OS, so reinstate and go to pause screen
				pauseGame();
        	}

        	// The key is removed, so later resumes do not restore the same game again.
        	SharedPreferences.Editor prefsEditor = prefs.edit();
        	prefsEditor.remove("gameSaveTime");
        	prefsEditor.commit();
        }
        setScreenWakeLock(currentScreen == screens.get(SCREEN_GAME));
        
        BillingService.bind(this, this);
    }

	@Override
	public void onPause()
	{
		super.onPause();

		setScreenWakeLock(false);

		BillingService.unbind(this, this);
		
		// Cleared so onBuyAdFreeTapped does nothing until onServiceConnected delivers a new
		// service.
		billingService = null;
		
		GameScreen gameScreen = (GameScreen)screens.get(SCREEN_GAME);

		// Runs before saving, so the pause dialog is already up when the user returns to this
		// instance.
		pauseGame();
		
		// Completed games and the home screen are never saved, so no restore happens for them.
		if(currentScreen == gameScreen && !game.complete)
		{
			//game was running - save position to restart
			gameSaveTime = System.currentTimeMillis();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putLong("gameSaveTime", gameSaveTime);

			game.writeToSharedPrefs(prefsEditor);
			prefsEditor.commit();
		}

	}


	private void pauseGame()
	{
		// Only an unfinished game on the game screen gets the pause dialog.
		if(currentScreen == screens.get(SCREEN_GAME) && !game.complete)
		{
			currentDialog = pauseDialog; 
			pauseDialog.onShow();
		}
	}
	
	public void onRestartGame(boolean newCards) {

		dismissDialog();
		
		game.reset(newCards);
	}

	public void onQuitGame() {

		goHome();
	}
	
	protected void dismissDialog()
	{
		if(currentDialog != null)
		{
			currentDialog.dismiss();
			currentDialog = null;
		}
	}
	
	public void goHome() {
		
		this.dismissDialog();

		// The high-score activity is started first and the home screen is switched to beneath it.
		if(ScoresData.hasHiscoresPendingNames())
		{
			startHiscoresActivity();
		}
		
		startScreen(SCREEN_HOME);
	}
	
    @Override
	public void startScreen(int screen) {

		super.startScreen(screen);
		
		// The wake lock is held only while the game screen is shown.
		setScreenWakeLock(screen == SCREEN_GAME);
	}

	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {

		pauseGame();
        return true;
	}

	@Override
	public void onBackPressed()
	{
		// While any dialog is showing, this override does nothing. Otherwise Back exits from home,
		// pauses an active game, or returns home from any other screen.
		if(currentDialog == null)
		{
			if(currentScreen == screens.get(SCREEN_HOME))
			{
				//home back exit game
				finish();
			}
			else
			{
				if(currentScreen == screens.get(SCREEN_GAME))
				{
					pauseGame();
				}
				else
				{
					goHome();
				}
			}
		}
	}

	@Override
	public void onInitViewport(GL11 gl)
	{
		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LESS);
		gl.glClearDepthf(1.0f);

		// GL_ONE with GL_ONE_MINUS_SRC_ALPHA is blending for premultiplied-alpha colours.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glEnable(GL10.GL_BLEND);

		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);

		gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);

		gl.glEnable(GL10.GL_MULTISAMPLE);

		gl.glDisable(GL10.GL_DITHER);

		//configure face culling for fliping over
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_BACK);

		gl.glShadeModel(GL10.GL_FLAT);
		
		// Clockwise winding marks front faces, and back faces are culled, so a flipped card shows
		// only the side facing the viewer.
		gl.glFrontFace(GL11.GL_CW);
		
		//polygon smoothing and perspective correction
		gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL11.GL_NICEST);
		gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);

		gl.glDisable(GL10.GL_LIGHTING);

		gl.glDisable(GL10.GL_COLOR_MATERIAL);

		gl.glEnable(GL10.GL_LIGHT0);
		gl.glDisable(GL10.GL_ALPHA_TEST);

		resetLighting(gl);
	}

	public void resetLighting(GL10 gl) {


		float[] ambient = new float[]{0.6f,0.6f,0.6f, 1};
		float[] white = new float[]{0.9f,0.9f,0.9f, 1};
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// The light position set below is transformed by the current modelview, so loading
		// identity first fixes it in eye coordinates.
		gl.glLoadIdentity();
		
		//need one sided because of one sided lighting on back of cards
		gl.glLightModelf(GL10.GL_LIGHT_MODEL_TWO_SIDE,0f);
		gl.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT,ambient,0);

		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, ambient, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, white, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, white, 0);

		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, ambient, 0);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_SPECULAR, white, 0);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, white, 0);

		float[] position = new float[]{-1,+1,-10,1};
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, position,0);

		gl.glColor4f(1,1,1,1);
		
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, new float[]{0.4f,0.4f,0.4f,1f}, 0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, new float[]{0.8f,0.8f,0.8f,1f}, 0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, new float[]{0.8f,0.8f,0.8f,1f}, 0);
		gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 100);

	}

	public void setScreenWakeLock(boolean acquire) {

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

		if (acquire) {

			// The lock is created lazily and set back to null after release, so each acquire after
			// a release uses a new lock.
			if (wakeLock == null) {
				
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "");
			}

			wakeLock.acquire();

		} else {

			if (wakeLock != null) {
				
				wakeLock.release();
				
				wakeLock = null;
			}
		}
	}

	BillingService billingService;
	
	public void onBuyAdFreeTapped() {

		// Purchase requests are dropped silently while no billing service is connected.
		if (billingService != null)
		{
			billingService.requestPurchase("adfree", null);
	    }
	}

	public void onServiceConnected(BillingService service) {

		billingService = service;
	}

	public void onBillingStatusChanged(int newStatus) {
		
		Log.d(TAG, "onBillingStatusChanged");
	}

	public void onBuyPageIntentResponse(PendingIntent intent, Intent result) {

		try {
			// Launches the purchase page from the returned PendingIntent; a send failure is only
			// printed.
			startIntentSender(intent.getIntentSender(), result, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}

	public void startHiscoresActivity()
	{
    	Intent myIntent = new Intent(this, NewHiscoresActivity.class);
    	startActivityForResult(myIntent, REQUEST_HISCORES);
    	overridePendingTransition(0,0);

    	// The scores service is started alongside the high-score activity.
    	ScoresService.runService(this);
	}
	
	public void startSettingsActivity()
	{
    	Intent intent = new Intent(this, SettingsActivity.class);
    	startActivityForResult(intent, REQUEST_SETTINGS);
    	overridePendingTransition(0,0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Each bit is tested on its own; a result of 5 reloads the table and card fronts, and 0
		// (RESULT_CANCELED) reloads nothing.
		if(requestCode == REQUEST_SETTINGS)
		{
			if((resultCode & SettingsActivity.RESULTFLAG_TABLE ) != 0)
			{
				//reload background asset
				((GLTexture.GLAutoreleaseAssetTexture)gameBackground.model.tex).set(Preferences.backgroundAsset);
			}

			if((resultCode & SettingsActivity.RESULTFLAG_CARD_BACK ) != 0)
			{
				GameScreen gameScreen = (GameScreen)getScreen(SolitaireActivity.SCREEN_GAME);
				gameScreen.cardModel.updateCardBackground();
			}

			if((resultCode & SettingsActivity.RESULTFLAG_CARD_FRONT ) != 0)
			{
				GameScreen gameScreen = (GameScreen)getScreen(SolitaireActivity.SCREEN_GAME);
				gameScreen.cardModel.updateCardFronts();
			}
		}
		
	}
}
