/*
 * Stand-in of the game server that zylib talks to (paths /ZYGameServer/app/v1/...), for the tests and
 * the example only; a game's server is not rebuilt. It is a small HTTP server on 127.0.0.1 on the JDK's
 * com.sun.net.httpserver. Its content comes from stubs/gameserver.json, where "{base}" stands for its
 * own base URL, and it serves the files in stubs/files by name under /files/.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each request in handle: gameParam and login need no token, while the other API calls
 * need a "token" header holding a token that login issued, and otherwise get code "2". API replies
 * carry their own code in a JSON body sent with HTTP 200, and a JSON or runtime error gives HTTP
 * 500 with the exception text. Login accepts the data's key or a zyno found in pushList or
 * defaultList, and counts itself in logins. State is shared across calls: rewards claimed by rid
 * stay out of later lists, and jump calls and statistics counters add up per pushZyno in the
 * public maps that tests read.
 */
public class GameServerStub {
	private static final String API = "/ZYGameServer/app/v1/";
	private static final String[] COUNTERS = {"iconShow", "iconClick", "imgShow", "imgClick"};

	/** The data file's content; tests may change it. */
	public final JSONObject data;
	/** pushZyno -> the counters received by gamePush/statistics, added up. */
	public final JSONObject sums = new JSONObject();
	/** pushZyno -> number of gamePush/jump calls. */
	public final Map<String, Integer> jumps = new ConcurrentHashMap<>();
	public final AtomicInteger logins = new AtomicInteger();
	public final String url;

	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Set<Integer> claimed = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	/** Starts the server on 127.0.0.1 at port (0: any free one). */
	public GameServerStub(int port) throws IOException, JSONException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		String text = new String(Files.readAllBytes(new File("stubs/gameserver.json").toPath()), StandardCharsets.UTF_8);
		data = new JSONObject(text.replace("{base}", url));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Forgets every token it issued, so that the next call gets code "2". */
	public void forgetTokens() {
		tokens.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		try {
			if (path.startsWith("/files/")) {
				File file = new File("stubs/files", path.substring("/files/".length()));
				if (file.isFile()) {
					send(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			String call = path.startsWith(API) ? path.substring(API.length()) : "";
			String text = new String(body, StandardCharsets.UTF_8);
			boolean post = exchange.getRequestMethod().equals("POST");
			JSONObject answer;
			if (call.startsWith("gameParam/")) {
				answer = gameParam(call.substring("gameParam/".length()));
			} else if (call.equals("login")) {
				answer = login(form(text));
			} else if (call.isEmpty()) {
				answer = result("404", "unknown path " + path);
			} else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("token")))) {
				answer = result("2", "token expired");
			} else if (call.equals("gameInfo")) {
				answer = result("0", "ok")
						.put("defaultList", new JSONObject().put("dataList", data.getJSONArray("defaultList")))
						.put("pushList", new JSONObject().put("dataList", data.getJSONArray("pushList")));
			} else if (call.equals("gamePush/jump")) {
				jumps.merge(form(text).get("pushZyno"), 1, Integer::sum);
				answer = result("0", "ok");
			} else if (call.equals("gamePush/reward")) {
				answer = result("0", "ok").put("dataList", rewards(post ? form(text).get("rid") : null));
			} else if (call.equals("gamePush/statistics")) {
				addUp(new JSONObject(text).getJSONArray("dataList"));
				answer = result("0", "ok");
			} else {
				answer = result("404", "unknown path " + path);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException | RuntimeException e) {
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject gameParam(String key) throws JSONException {
		if (!key.equals(data.getString("key"))) {
			return result("1", "unknown key " + key);
		}
		return result("0", "ok").put("dataList", data.getJSONArray("params"));
	}

	private JSONObject login(Map<String, String> form) throws JSONException {
		String zyno = String.valueOf(form.get("zyno"));
		if (!zyno.equals(data.getString("key")) && find("pushList", zyno) == null && find("defaultList", zyno) == null) {
			return result("3", "unknown zyno " + zyno);
		}
		logins.incrementAndGet();
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return result("0", "ok").put("token", token);
	}

	/** The unclaimed rewards; with rids, those of them, which are then claimed. */
	private JSONArray rewards(String rids) throws JSONException {
		JSONArray all = data.getJSONArray("rewards");
		JSONArray list = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject reward = all.getJSONObject(i);
			int rid = reward.getInt("rid");
			if (claimed.contains(rid)) continue;
			if (rids == null) {
				list.put(reward);
			} else if (("," + rids + ",").contains("," + rid + ",")) {
				claimed.add(rid);
				list.put(reward);
			}
		}
		return list;
	}

	private synchronized void addUp(JSONArray rows) throws JSONException {
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			JSONObject sum = sums.optJSONObject(row.getString("pushZyno"));
			if (sum == null) {
				sum = new JSONObject();
				sums.put(row.getString("pushZyno"), sum);
			}
			for (String counter : COUNTERS) {
				sum.put(counter, sum.optInt(counter) + row.getInt(counter));
			}
		}
	}

	private JSONObject find(String list, String zyno) throws JSONException {
		JSONArray games = data.getJSONArray(list);
		for (int i = 0; i < games.length(); i++) {
			if (games.getJSONObject(i).getString("zyno").equals(zyno)) return games.getJSONObject(i);
		}
		return null;
	}

	private static JSONObject result(String code, String message) throws JSONException {
		return new JSONObject().put("code", code).put("message", message);
	}

	private static Map<String, String> form(String text) {
		Map<String, String> form = new HashMap<>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
