package common;

import com.jaldavel.solitaire.Config;

/**
 * The project's log: debug and info lines only while Config.LOGGING_ENABLED, errors always.
 */
public class Log {

	public static void d(String tag, String msg) {
		if (Config.LOGGING_ENABLED)
			android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (Config.LOGGING_ENABLED)
			android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
