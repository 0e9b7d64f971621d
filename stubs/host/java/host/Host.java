package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jaldavel.gl.GLActivity;
import com.jaldavel.gl.GLScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device's part for the app under Robolectric, which only records service starts and binds
 * and never gives a GLSurfaceView a surface. The host starts the app as a new process (App first),
 * launches the manifest's launcher activity, creates the app's services when they are bound or
 * started, and does the GL thread's work: surface created and changed, then frames, with the GL
 * stand-in, all queued on the view's own GL thread behind the touches the activity queued there.
 */
public class Host {
	public static final int WIDTH = 800, HEIGHT = 480;

	public final Application app = RuntimeEnvironment.getApplication();
	public final javax.microedition.khronos.opengles.GL11 gl = GLStandIn.create();
	public GLActivity activity;
	public ScoresServerStandIn scores;
	public ActivityController<? extends Activity> controller;
	private final Map<String, Service> services = new HashMap<String, Service>();
	private int startId;
	private static volatile Throwable glError;
	private static Map<Field, Object> freshStatics;

	/**
	 * Starts the app as a new process and launches its launcher activity.
	 */
	public static Host launch() {
		return launch(MarketStandIn.class);
	}

	/**
	 * Starts the app as start does, then launches its launcher activity.
	 */
	public static Host launch(Class<? extends MarketStandIn> market) {
		Host host = start(market);
		host.launchActivity();
		return host;
	}

	/**
	 * Installs a market (the stand-in, or a test's) and the scores server stand-in, then starts the
	 * app as a new process, with no activity yet.
	 */
	public static Host start(Class<? extends MarketStandIn> market) {
		Host host = new Host();
		// the device's own id, the same for every process
		android.provider.Settings.Secure.putString(host.app.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "5e7a1d0c9b2f4e81");
		host.installMarket(market);
		host.startScoresServer();
		host.newProcess();
		return host;
	}

	/**
	 * What a new process of the app sees: the app's statics as loaded (the preferences and files
	 * stay), App.onCreate, and the app's services created afresh when used.
	 */
	public void newProcess() {
		resetStatics();
		while (shadowOf(app).getNextStartedService() != null) {
		}
		services.clear();
		// unbinding tells the app nothing on the device, nor does an unclosed file outside StrictMode
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		dalvik.system.CloseGuard.setEnabled(false);
		// the device plays any sound it is given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// background work (the scores sync) runs when started, on this thread, so none of it
		// outlives its process, as on the device, where the process's threads end with it
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		((HostApp) app).startProcess();
		bindServices();
	}

	/**
	 * The scores server stand-in on this machine, and the setting that points the app at it.
	 */
	private void startScoresServer() {
		try {
			scores = new ScoresServerStandIn();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hiscoreConfigUrl", scores.configUrl()).commit();
	}

	/**
	 * The market app: its billing service answers binds to the market's action, which the package
	 * manager resolves to it.
	 */
	private void installMarket(Class<? extends MarketStandIn> marketClass) {
		ComponentName market = new ComponentName(MarketStandIn.PACKAGE, marketClass.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(market);
		shadowOf(app.getPackageManager()).addIntentFilterForService(market, new IntentFilter(MarketStandIn.ACTION));
		Service service = Robolectric.buildService(marketClass).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(MarketStandIn.ACTION).setComponent(market), market, service.onBind(null));
	}

	/**
	 * Each service the manifest declares: a bind reaches its one instance, as on the device.
	 */
	private void bindServices() {
		try {
			ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_SERVICES).services;
			for (ServiceInfo info : declared) {
				Intent intent = new Intent().setClassName(app, info.name);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
						service(info.name).onBind(intent));
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private Service service(String className) {
		Service service = services.get(className);
		// a service that stopped itself is gone; the next start makes a new one
		if (service != null && shadowOf(service).isStoppedBySelf()) {
			service.onDestroy();
			service = null;
		}
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, service);
		}
		return service;
	}

	/**
	 * Launches the activity the launcher would, as the launcher does, and gives it a surface.
	 */
	public void launchActivity() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = launch(launch);
		activity = (GLActivity) controller.get();
		onGLThread(() -> {
			Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> glError = e);
			activity.onSurfaceCreated(gl, null);
			activity.onSurfaceChanged(gl, WIDTH, HEIGHT);
		});
		pump();
	}

	/**
	 * Builds and shows the activity an intent names, e.g. one the app started.
	 */
	public ActivityController<? extends Activity> launch(Intent intent) {
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, intent).setup();
			ac.windowFocusChanged(true);
			pump();
			return ac;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Brings the next activity the app started to the front, as the device does: the GL activity
	 * is paused and stopped. Returns null when the app started none.
	 */
	public ActivityController<? extends Activity> openStartedActivity() {
		Intent started = shadowOf(app).getNextStartedActivity();
		if (started == null)
			return null;
		controller.pause().stop();
		pump();
		return launch(started);
	}

	/**
	 * The activity in front has finished (the user pressed back there): it goes, its result, if it
	 * was started for one, goes to the GL activity, which comes back to the front.
	 */
	public void returnFrom(ActivityController<? extends Activity> top) {
		closeTop(top);
		resumeActivity();
	}

	/**
	 * The finished activity in front goes, and its result reaches the GL activity.
	 */
	public void closeTop(ActivityController<? extends Activity> top) {
		Activity finished = top.get();
		top.pause().stop().destroy();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if (request != null)
			shadowOf(activity).receiveResult(request.intent, shadowOf(finished).getResultCode(),
					shadowOf(finished).getResultIntent());
		pump();
	}

	/**
	 * The GL activity back in front, with a new surface, as after another activity covered it.
	 */
	public void resumeActivity() {
		controller.restart().start().resume();
		controller.windowFocusChanged(true);
		onGLThread(() -> activity.onSurfaceChanged(gl, WIDTH, HEIGHT));
		pump();
	}

	/**
	 * Lets real time pass, running posted work and service starts, until done holds or ten
	 * seconds went by.
	 */
	public boolean waitFor(java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			pump();
		}
		return true;
	}

	public GLSurfaceView glView() {
		ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (GLSurfaceView) frame.getChildAt(0);
	}

	public View adView() {
		ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return frame.getChildAt(1);
	}

	/**
	 * Runs work on the GL thread after what is already queued there, and waits for it.
	 */
	public void onGLThread(Runnable work) {
		CountDownLatch done = new CountDownLatch(1);
		glView().queueEvent(() -> {
			try {
				work.run();
			} catch (Throwable t) {
				glError = t;
			} finally {
				done.countDown();
			}
		});
		try {
			if (!done.await(20, TimeUnit.SECONDS))
				throw new AssertionError("GL thread stuck", glError);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (glError != null) {
			Throwable t = glError;
			glError = null;
			throw new AssertionError("error on the GL thread", t);
		}
	}

	public void frame() {
		onGLThread(() -> activity.onDrawFrame(gl));
		pump();
	}

	public void frames(int n) {
		for (int i = 0; i < n; i++)
			frame();
	}

	/**
	 * Draws frames while real time passes, for the animations, and keeps the main looper's clock
	 * in step, so posted and delayed work runs when it would.
	 */
	public void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		long last = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			frame();
			sleep(15);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			pump();
		}
	}

	/**
	 * Runs what the main looper holds and delivers the service starts the app made, until
	 * neither is left.
	 */
	public void pump() {
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent start = shadowOf(app).getNextStartedService();
			if (start == null)
				break;
			service(start.getComponent().getClassName()).onStartCommand(start, 0, ++startId);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A touch as the window hands it to the activity, at pixel x, y of the 800x480 surface.
	 */
	public void touch(int action, float x, float y, long downTime) {
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.onTouchEvent(e);
		e.recycle();
	}

	public void tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		touch(MotionEvent.ACTION_UP, x, y, down);
		frame();
	}

	/**
	 * Presses a finger at one point, moves it to another in steps with frames between, and lifts
	 * it there once the cards have followed.
	 */
	public void drag(float x1, float y1, float x2, float y2) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x1, y1, down);
		frame();
		for (int i = 1; i <= 10; i++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, down);
			frame();
		}
		runFor(600);
		touch(MotionEvent.ACTION_UP, x2, y2, down);
		frame();
	}

	/**
	 * A key press as the window delivers it, through its decor view (which opens the options
	 * panel for the menu key).
	 */
	public void key(int keyCode) {
		View decor = activity.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		frame();
	}

	/**
	 * The screen the activity shows now (GLActivity keeps it to itself).
	 */
	public GLScreen currentScreen() {
		try {
			Field f = GLActivity.class.getDeclaredField("currentScreen");
			f.setAccessible(true);
			return (GLScreen) f.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Puts back the statics of the app's classes, and of the crash reporter it starts, as a new
	 * process has them. They are taken the first time, before App.onCreate ever ran.
	 */
	private static void resetStatics() {
		try {
			if (freshStatics == null) {
				freshStatics = new HashMap<Field, Object>();
				List<String> names = classNames(new File("target/classes"), "");
				names.add("org.acra.ACRA");
				for (String name : names) {
					for (Field f : Class.forName(name).getDeclaredFields()) {
						if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
							f.setAccessible(true);
							freshStatics.put(f, copy(f.get(null)));
						}
					}
				}
			}
			for (Map.Entry<Field, Object> e : freshStatics.entrySet())
				e.getKey().set(null, copy(e.getValue()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<String> classNames(File dir, String pkg) {
		List<String> names = new ArrayList<String>();
		for (File f : dir.listFiles()) {
			if (f.isDirectory())
				names.addAll(classNames(f, pkg + f.getName() + "."));
			else if (f.getName().endsWith(".class"))
				names.add(pkg + f.getName().substring(0, f.getName().length() - 6));
		}
		return names;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object copy(Object value) {
		if (value instanceof LinkedList)
			return new LinkedList((List) value);
		if (value instanceof List)
			return new ArrayList((List) value);
		if (value instanceof Map)
			return new HashMap((Map) value);
		if (value instanceof int[])
			return ((int[]) value).clone();
		return value;
	}
}
