package host;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaldavel.billing.BillingService;
import com.jaldavel.gl.GLScreen;
import com.jaldavel.gl.GLText;
import com.jaldavel.gl.GLView;
import com.jaldavel.solitaire.SolitaireActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The program's start in its host: launches the app as the device would (App, then the launcher
 * activity, with the market and scores server stand-ins), draws frames for a few seconds and prints
 * in words what is on the screen, the billing status and what the scores sync did. Run it with:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host host = Host.launch();
		host.runFor(5000);
		System.out.println(describe(host));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
		int status = prefs.getInt("iab_status", 0);
		System.out.println("billing status: " + (status == BillingService.STATUS_NOT_PURCHASED ? "not purchased" : status)
				+ ", ads " + (BillingService.showAds ? "on" : "off")
				+ ", ad-free corner " + (BillingService.showAdFreeBanner ? "shown" : "hidden"));
		System.out.println("scores sync: hiscore service " + prefs.getString("hiscoreServiceUrl", "not fetched")
				+ ", last update " + prefs.getLong("scoresservice_last_update_time", 0));
	}

	static String describe(Host host) throws Exception {
		GLScreen screen = host.currentScreen();
		StringBuilder s = new StringBuilder();
		s.append("screen: ").append(screen == host.activity.getScreen(SolitaireActivity.SCREEN_HOME) ? "home" : "game");
		Field views = GLScreen.class.getDeclaredField("glViews");
		views.setAccessible(true);
		s.append("\nlabels:");
		for (Object v : (List<?>) views.get(screen))
			for (String text : texts((GLView) v))
				s.append(" [").append(text).append("]");
		return s.toString();
	}

	static java.util.List<String> texts(GLView v) throws Exception {
		java.util.List<String> out = new java.util.ArrayList<String>();
		if (v instanceof GLText)
			out.add(((GLText) v).text);
		if (v instanceof com.jaldavel.gl.GLViewGroup) {
			Field children = com.jaldavel.gl.GLViewGroup.class.getDeclaredField("children");
			children.setAccessible(true);
			for (Object c : (List<?>) children.get(v))
				out.addAll(texts((GLView) c));
		}
		return out;
	}
}
