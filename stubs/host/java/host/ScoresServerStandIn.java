/*
 * Listens on a system-chosen loopback port, so its addresses exist only after construction;
 * service is synchronized, so posts and queries never interleave.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scores server stand-in: a small HTTP server on 127.0.0.1 doing the scores server's work. Its
 * config address answers its service address; the service stores the games that a=putscore posts
 * and the hiscores that a=puthiscore posts (one per player and game time), and answers GET ?cc=
 * with the stored hiscores, best first, all of them for an empty cc, else that country's, as the
 * JSON array the app reads.
 */
public class ScoresServerStandIn {
	public static final String CONFIG_PATH = "/qt/a.txt", SERVICE_PATH = "/su/hs.php";
	private static final int MAX_SCORES = 100;

	private final HttpServer server;
	public final List<Map<String, String>> games = new ArrayList<Map<String, String>>();
	private final Map<String, Map<String, String>> hiscores = new LinkedHashMap<String, Map<String, String>>();

	public ScoresServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(CONFIG_PATH, e -> reply(e, 200, serviceUrl()));
		server.createContext(SERVICE_PATH, this::service);
		server.start();
	}

	public String configUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + CONFIG_PATH;
	}

	public String serviceUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + SERVICE_PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void service(HttpExchange e) throws IOException {
		if ("POST".equals(e.getRequestMethod())) {
			Map<String, String> form = parse(new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if ("putscore".equals(form.get("a"))) {
				games.add(form);
			} else if ("puthiscore".equals(form.get("a"))) {
				hiscores.put(form.get("uid") + "/" + form.get("t"), form);
			} else {
				reply(e, 400, "unknown action");
				return;
			}
			reply(e, 200, "OK");
			return;
		}
		String query = e.getRequestURI().getRawQuery();
		String cc = parse(query == null ? "" : query).getOrDefault("cc", "");
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> h : hiscores.values())
			if (cc.isEmpty() || cc.equals(h.get("cc")))
				list.add(h);
		list.sort((a, b) -> Integer.parseInt(b.get("s")) - Integer.parseInt(a.get("s")));
		JSONArray out = new JSONArray();
		try {
			for (Map<String, String> h : list.subList(0, Math.min(MAX_SCORES, list.size())))
				out.put(new JSONObject().put("uid", h.get("uid")).put("p", h.get("pn"))
						.put("s", Integer.parseInt(h.get("s"))).put("d", Integer.parseInt(h.get("d")))
						.put("ds", h.get("ds")).put("t", Long.parseLong(h.get("t"))).put("cc", h.get("cc")));
		} catch (JSONException ex) {
			throw new IOException(ex);
		}
		reply(e, 200, out.toString());
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private static void reply(HttpExchange e, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		e.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(bytes);
		}
	}
}
