/*
 * Runs a GL render loop that draws the current GLScreen each frame, cross-fades to a pending
 * screen, overlays a modal GLDialog and places a banner ad at the bottom of the window. Touches
 * arrive on the UI thread and are copied and queued onto the GL thread. There they go to the
 * dialog or the screen, then to the gesture detector, whose callbacks handle taps, double taps,
 * scrolls and flings. Static screen metrics are set in onCreate and recomputed in
 * onSurfaceChanged. Subclasses register screens with addScreen, implement onInitViewport and must
 * set currentScreen before the first frame or focus change.
 */
package com.jaldavel.gl;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap.Config;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.jaldavel.billing.BillingService;
import com.jaldavel.gl.GLTexture.GLAutoreleaseAssetTexture;

import common.ApiLevel11;
import common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public abstract class GLActivity extends Activity implements
		GLSurfaceView.Renderer, GestureDetector.OnGestureListener {
	private static final String TAG = "GLActivity";

	/**
	 * Display density from DisplayMetrics, set in onCreate and used by dp().
	 */
	public static float DPI_MULT = 1f;
	/**
	 * Screen metrics are kept landscape: SCREEN_WIDTH is always the longer side once onCreate or
	 * onSurfaceChanged has run.
	 */
	public static float SCREEN_WIDTH = 480;
	public static float SCREEN_HEIGHT = 320;
	public static float SCREEN_MULT = 1f; // HD: 1.5
	public static float SCREEN_ASPECT = SCREEN_WIDTH / SCREEN_HEIGHT;
	public static boolean IS_EMULATOR;

	protected static final float FADE_STEP = 0.05f;
	protected GLSurfaceView view;
	protected GLScreen currentScreen;
	protected GLScreen pendingScreen;
	public float fade;
	protected boolean fadeOut;
	protected Map<Integer, GLScreen> screens = new HashMap<Integer, GLScreen>();
	public Typeface font;

	/**
	 * Start of the current one-second window for the fps log in onDrawFrame; fps counts frames
	 * within it.
	 */
	long secondStart = System.currentTimeMillis();
	int fps;
	public GLDialog currentDialog;
	private boolean calledOnResume;
	public GLQuad fadeQuad;
	protected Handler handler;
	protected GLGestureDetector gestureDetector;
	public int surfaceWidth;
	public int surfaceHeight;
	protected RelativeLayout frame;
	protected AdView adView;
	public boolean paused;
	protected GLFloat3 winpt = new GLFloat3();
	/**
	 * Runs on the UI thread through handler after the delay set in showAd.
	 */
	Runnable showAdRunnable = new Runnable() {
		public void run() {
			if (adView != null) {
				adView.loadAd(new AdRequest());
				adView.setVisibility(View.VISIBLE);
			}
		}
	};

	protected void addScreen(int id, GLScreen screen) {
		screens.put(id, screen);
	}

	/**
	 * The +0.5 makes truncation by the caller round to nearest: density 1.5 and 10 dp gives 15.5,
	 * which truncates to 15.
	 */
	public static float dp(float dp) {
		return DPI_MULT * dp + 0.5f;
	}

	public void setPixelFormat(int fmt) {
		view.getHolder().setFormat(fmt);
		view.setZOrderOnTop(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();

		DisplayMetrics dm = getResources().getDisplayMetrics();

		DPI_MULT = dm.density;

		// Swap so width is the long side: a portrait 480x800 display becomes 800x480.
		SCREEN_WIDTH = dm.widthPixels;
		SCREEN_HEIGHT = dm.heightPixels;
		if (SCREEN_HEIGHT > SCREEN_WIDTH) {
			SCREEN_WIDTH = SCREEN_HEIGHT;
			SCREEN_HEIGHT = dm.widthPixels;
		}
		SCREEN_ASPECT = SCREEN_WIDTH / SCREEN_HEIGHT; // landscape
		String product = android.os.Build.PRODUCT;
		if (product != null) {
			if ("google_sdk".equals(product)) {
				IS_EMULATOR = true;
			}
			if ("sdk".equals(product)) {
				IS_EMULATOR = true;
			}
		}
		// Very wide screens are clamped: 854x480 gives about 1.78, which becomes 1.666666.
		if (SCREEN_ASPECT >= 1.7f) {
			SCREEN_ASPECT = 1.666666f;
		}

		view = new GLSurfaceView(this);
		view.setRenderer(this);
		view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		if (Build.VERSION.SDK_INT >= 11) {
			ApiLevel11.setPreserveEGLContextOnPause(view, true);
		}
		// Dense screens render into a buffer 1/1.5 of full size that is scaled up. For example
		// 1920x1080 becomes 1280x720, and onSurfaceChanged multiplies by SCREEN_MULT again.
		if (dm.xdpi >= 300) {
			SCREEN_MULT = 1.5f;
			view.getHolder().setFixedSize(
					(int) (SCREEN_WIDTH / SCREEN_MULT),
					(int) (SCREEN_HEIGHT / SCREEN_MULT));
		}

		frame = new RelativeLayout(this);
		frame.addView(view, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		AdSize adSize = AdSize.BANNER;
		// Extra-large screens get the leaderboard ad size instead of the banner.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			adSize = AdSize.IAB_LEADERBOARD;
		}
		adView = new AdView(this, adSize, "YOUR_ADMOB_PUBLISHER_ID");
		// The ad starts hidden and only appears through showAd, 5 s after a request.
		adView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		frame.addView(adView, lp);
		setContentView(frame);
		// Quad large enough to cover the whole ortho view, used for fades and the dialog backdrop.
		fadeQuad = new GLQuad(60, 60, 1, 1);

		gestureDetector = new GLGestureDetector(this, this);

		View content = getWindow().findViewById(android.R.id.content);
		Log.d("DISPLAY", content.getWidth() + " x " + content.getHeight());
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		view.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// below API 11 the GL surface is hidden while paused and restored here
		if (Build.VERSION.SDK_INT < 11) {
			if (hasFocus && view.getVisibility() == View.GONE) {
				Log.d(TAG, "restoring GLSurfaceView to hierarchy");
				view.setVisibility(View.VISIBLE);
			}
		}
		// currentScreen must already be set, because it is dereferenced here.
		showAd(BillingService.showAds && currentScreen.wantAds);
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		view.onPause();
		// below API 11 the GL surface is hidden until focus returns
		if (Build.VERSION.SDK_INT < 11) {
			Log.d(TAG, "hiding GLSurfaceView");
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Records the last value passed to fullscreen().
	 */
	boolean isFullscreen;

	protected void fullscreen(boolean full) {
		if (full) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		isFullscreen = full;
		view.requestLayout();
	}

	/**
	 * Hiding is posted to the UI thread because callers include onDrawFrame on the GL thread. Each
	 * request cancels a pending show; a show restarts the 5 s delay.
	 */
	public void showAd(boolean show) {
		if (show == false) {
			handler.removeCallbacks(showAdRunnable);
			runOnUiThread(new Runnable() {
				public void run() {
					adView.setVisibility(View.GONE);
				}
			});
		} else {
			handler.removeCallbacks(showAdRunnable);
			handler.postDelayed(showAdRunnable, 5000);
		}
	}

	/**
	 * The projection is x -10..10 and y about ±6.67 (10 / 1.5), a fixed 1.5 aspect whatever the
	 * screen. The buffers are unbound so later draws use client-side arrays.
	 */
	protected void ortho2d(GL11 gl) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		float aspect = 1.5f;
		gl.glOrthof(-10, 10, -10 / aspect, 10 / aspect, -2, 2);

		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean handled = false;
		if (keycode == KeyEvent.KEYCODE_BACK) {
			// Queued to the GL thread so dialog state is only changed there.
			view.queueEvent(backPressedRunnable);
			handled = true;
		} else {
			handled = super.onKeyDown(keycode, event);
		}
		return handled;
	}

	/**
	 * Runs on the GL thread. It pops one dialog page, or dismisses the dialog when only one page
	 * is left. With no dialog open it posts onBackPressed back to the UI thread.
	 */
	private Runnable backPressedRunnable = new Runnable() {
		public void run() {
			if (currentDialog != null) {
				if (currentDialog.popContent() == false) {
					currentDialog.dismiss();
					currentDialog = null;
				}
			} else {
				view.post(new Runnable() {
					public void run() {
						onBackPressed();
					}
				});
			}
		}
	};

	/**
	 * onDrawFrame ramps fade up from here and swaps screens once it passes 1.
	 */
	public void startScreen(int screenId) {
		pendingScreen = screens.get(screenId);
		fade = FADE_STEP;
	}

	public GLScreen getScreen(int screenId) {
		return screens.get(screenId);
	}

	public void startActivity(final Class<?> clazz) {
		// The Intent is started 100 ms later on the UI thread.
		handler.postDelayed(new Runnable() {
			public void run() {
				Intent intent = new Intent(GLActivity.this, clazz);
				startActivity(intent);
			}
		}, 100);
	}

	/**
	 * FIFO shared between the UI thread, which adds, and the GL thread, which removes, guarded by
	 * locking the list. One touchRunnable is queued per event, so each run removes exactly one
	 * event.
	 */
	private List<MotionEvent> motionEvents = new ArrayList<MotionEvent>();

	private Runnable touchRunnable = new Runnable() {
		public void run() {
			final MotionEvent motionEvent;
			synchronized (motionEvents) {
				motionEvent = motionEvents.remove(0);
			}
			winpt.x = motionEvent.getRawX();
			winpt.y = motionEvent.getRawY();
			if (currentDialog != null) {
				// The dialog gets the point unprojected into overlay coordinates, not raw pixels.
				GLFloat3 pt = currentScreen.unprojectOverlay(winpt.x, winpt.y);
				currentDialog.onTouchEvent(motionEvent.getAction(), pt);
			} else {
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The object hit on down is kept for the following move, up and gesture
					// callbacks.
					touchedObj = currentScreen.onTouchDown(0, winpt);
					break;
				case MotionEvent.ACTION_UP:
					currentScreen.onTouchUp(0, touchedObj, winpt);
					break;
				case MotionEvent.ACTION_MOVE:
					currentScreen.onTouchMove(0, touchedObj, winpt);
					break;
				}
			}
			// Fed after the screen handlers so touchedObj is already set when onSingleTapUp or
			// onScroll fire.
			gestureDetector.onTouchEvent(motionEvent);
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// A copy is taken because the framework may recycle the original once this returns.
		final MotionEvent event = MotionEvent.obtain(motionEvent);
		synchronized (motionEvents) {
			motionEvents.add(event);
		}
		view.queueEvent(touchRunnable);
		return true;
	}

	protected GLObject touchedObj;
	protected long firstUnhandledTapTime;
	protected GLObject firstUnhandledTapObject;

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true keeps GestureDetector tracking the gesture, so tap, scroll and fling
		// callbacks follow.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean handled = true;
		Log.d(TAG, "onSingleTapUp " + e.getX() + "," + e.getY());
		if (currentDialog != null) {
			currentDialog.onSingleTap();
			handled = true;
		} else if ((e.getDownTime() - firstUnhandledTapTime < 500)
				&& touchedObj != null && touchedObj.equals(firstUnhandledTapObject)) {
			Log.d(TAG, "double tap detected!");
			handled = true;
			currentScreen.onDoubleTap(touchedObj);
		} else {
			firstUnhandledTapTime = 0;
			firstUnhandledTapObject = null;
			// The object gets the tap first; only if it declines does the screen get it. A tap the
			// screen also leaves unhandled is remembered for double-tap matching.
			if (touchedObj == null || touchedObj.onTapped() == false) {
				handled = currentScreen.onTapped(touchedObj, new GLFloat3(e.getX(), e.getY(), 0));
				if (!handled) {
					firstUnhandledTapTime = e.getDownTime();
					firstUnhandledTapObject = touchedObj;
				}
			}
		}
		return handled;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Scroll and fling go only to the object touched on down and never consume the gesture.
		if (touchedObj != null) {
			touchedObj.onScroll(distanceX, distanceY);
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (touchedObj != null) {
			touchedObj.onFling(velocityX, velocityY);
		}
		return false;
	}

	@Override
	public void onDrawFrame(GL10 glInterface) {
		// The first frame after a screen switch calls onResume on the GL thread.
		if (calledOnResume == false) {
			calledOnResume = true;
			currentScreen.onResume();
		}
		GL11 gl = (GL11) glInterface;
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		fps++;
		long now = System.currentTimeMillis();
		if (now - secondStart >= 1000) {
			Log.d("Solitaire", "fps: " + fps);
			secondStart = now;
			fps = 0;
		}
		// Only depth is cleared, so the screen's drawing must cover every pixel's colour.
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
		// The screen is drawn with premultiplied-alpha blending; the overlays after it use
		// ordinary alpha blending.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		currentScreen.onDraw(gl);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		if (fade != 0) {
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(1, 1, 1, fade);
			fadeQuad.draw(gl);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
		// Fading in after a switch: fade drops by 0.05 per frame until it reaches 0.
		if (pendingScreen == null && fade > 0) {
			fade -= FADE_STEP;
			if (fade < 0) {
				fade = 0;
			}
		}
		// Fading out: from 0.05, fade rises by 0.05 per frame and passes 1 after about 20 frames.
		// Then the old screen is paused and the new one installed, and fade restarts at 0.95 to
		// fade back in.
		if (pendingScreen != null) {
			fade += FADE_STEP;
			if (fade > 1) {
				fade = 1 - FADE_STEP;
				currentScreen.onPause();
				currentScreen = pendingScreen;
				pendingScreen = null;
				showAd(BillingService.showAds && currentScreen.wantAds);
				calledOnResume = false;
			}
		}
		// ortho2d resets the projection for the dialog, and the half-transparent black quad dims
		// the screen behind it. Face culling is re-enabled afterwards because ortho2d disabled it.
		if (currentDialog != null) {
			ortho2d(gl);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(0, 0, 0, 0.5f);
			fadeQuad.draw(gl);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			currentDialog.glDraw(gl);
			gl.glEnable(GL10.GL_CULL_FACE);
		}
		// Advances all animations once per frame.
		GLAnimation.tickAll();
	}

	protected abstract void onInitViewport(GL11 gl);

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d(TAG, "onSurfaceChanged " + width + ", " + height);
		// Kept for GLDialog's scissor box, which needs the buffer size in pixels.
		surfaceWidth = width;
		surfaceHeight = height;

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		gl.glViewport(0, 0, width, height);

		// Back to full-screen pixels: a 1280x720 buffer times 1.5 gives 1920x1080, swapped if
		// needed to stay landscape.
		SCREEN_WIDTH = width * SCREEN_MULT;
		SCREEN_HEIGHT = height * SCREEN_MULT;
		if (SCREEN_HEIGHT > SCREEN_WIDTH) {
			SCREEN_WIDTH = height * SCREEN_MULT;
			SCREEN_HEIGHT = width * SCREEN_MULT;
		}
		onInitViewport((GL11) gl);
		// Every registered screen is initialised with the real surface size, so screens must be
		// added before the surface appears.
		for (GLScreen screen : screens.values()) {
			screen.init((GL11) gl, width, height);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d(TAG, "onSurfaceCreated");
	}

	/**
	 * Textures are cached by asset name. On a hit the config argument is ignored, so the first
	 * config used for a name wins.
	 */
	private HashMap<String, GLAutoreleaseAssetTexture> assetBitmaps = new HashMap<String, GLTexture.GLAutoreleaseAssetTexture>();

	public GLAutoreleaseAssetTexture getAssetTexture(String resname, Config config) {
		GLAutoreleaseAssetTexture tex = assetBitmaps.get(resname);
		if (tex != null) {
			Log.d(TAG, "Already loaded " + resname);
			return tex;
		}
		GLAutoreleaseAssetTexture texture = new GLAutoreleaseAssetTexture(this, resname, config);
		assetBitmaps.put(resname, texture);
		return texture;
	}
}
