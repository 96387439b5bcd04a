/*
 * Shared Robolectric setup for the zylib tests. Each test gets a fresh GameServerStub, reachable
 * through the zy.host system property, plus mounted external storage and a started Activity.
 * startGame runs a game's startup and blocks until the parameters and every image have arrived.
 * waitFor is the polling loop behind every asynchronous check, because zylib's callbacks arrive on
 * OkHttp threads and posted UI work only runs when the main looper is idled.
 */
package com.telnodex.zylib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import gameserver.GameServerStub;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the stand-in game server and points zylib at it, as a game's run would. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected static final String KEY = "zyexample";
	protected GameServerStub server;
	protected Activity activity;
	protected HashMap<String, String> params;
	protected ArrayList<ZYAwardInfo> awards;

	@Before
	public void startServer() throws Exception {
		server = new GameServerStub(0);
		// This is set before any zylib object is created in the test, so the test's requests go to
		// this server.
		System.setProperty("zy.host", server.url);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; zylib's network work runs on OkHttp's threads. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is 10 seconds. Each pass sleeps 20 ms and then idles the main looper so
		// runnables posted by network callbacks can run. A timeout fails the assertion with the
		// name of what was awaited.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The game's start: parameters and cross-promotion loaded, every image the stand-in serves downloaded. */
	protected ZYParamOnline startGame() throws Exception {
		ZYParamOnline online = new ZYParamOnline(activity, KEY);
		// params stays null until the callback copies the map, and that null check is the arrival
		// signal.
		online.initParam(dict -> params = new HashMap<>(dict));
		// awards is only set once rewards are claimed, so startGame does not wait for it.
		ZYGameServer.getInstance().loadGameServer("test", list -> awards = list);
		waitFor("parameters", () -> params != null);
		waitFor("images", () -> imagesDownloaded(server, activity));
		return online;
	}

	/** True when every image that loadGameServer fetches from the stand-in stands whole in the app's images folder. */
	public static boolean imagesDownloaded(GameServerStub server, Activity activity) {
		File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "images");
		try {
			// Pushed games carry five image fields and default games only listImg. These are the
			// images loadGameServer fetches.
			for (String list : new String[] {"pushList", "defaultList"}) {
				JSONArray games = server.data.getJSONArray(list);
				String[] fields = list.equals("pushList")
						? new String[] {"button", "buttonFlash", "triButton", "img", "rewardIcon"} : new String[] {"listImg"};
				for (int i = 0; i < games.length(); i++) {
					JSONObject game = games.getJSONObject(i);
					for (String field : fields) {
						String url = game.getString(field);
						// An empty URL means the game has no image in that field.
						if (url.isEmpty()) continue;
						String name = url.substring(url.lastIndexOf('/') + 1);
						// A missing file has length 0, so an image not yet downloaded, or only
						// partly written, makes this return false. For example, 2048 bytes on disk
						// against a 4096-byte source fails the check.
						if (new File(dir, name).length() != new File("stubs/files", name).length()) return false;
					}
				}
			}
		} catch (Exception e) {
			// Malformed server data fails the test instead of reading as "not downloaded yet".
			throw new AssertionError(e);
		}
		return true;
	}
}
