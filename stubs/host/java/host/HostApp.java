package host;

import com.jaldavel.solitaire.App;

/**
 * The app's App as the host creates it. Robolectric makes an Application for each test and calls
 * onCreate before the test runs, among the statics the last test left behind; here that call does
 * nothing, and App.onCreate runs when the host starts a process (Host.newProcess), once that
 * process's statics are fresh.
 */
public class HostApp extends App {
	private boolean processStarted;

	void startProcess() {
		processStarted = true;
		onCreate();
	}

	@Override
	public void onCreate() {
		if (processStarted)
			super.onCreate();
	}
}
