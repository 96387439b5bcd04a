/*
 * Tests ZYParamOnline: parameters fetched by initParam; answers from the local cache once the
 * server is gone; values kept when the server rejects the key; a status flag tied to ZYVersion;
 * the one-time rate prompt; and closing the database in onDestroy.
 */
package com.telnodex.zylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.telnodex.zylib.manager.DBManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class ZYParamOnlineTest extends GameTestBase {

	private ZYParamOnline loadParams() throws Exception {
		ZYParamOnline online = new ZYParamOnline(activity, KEY);
		online.initParam(dict -> params = new HashMap<>(dict));
		// The callback copies the map, so a non-null params means the server's answer has arrived.
		waitFor("parameters", () -> params != null);
		return online;
	}

	@Test
	public void parametersArriveAndAreAnsweredFromTheCacheWithoutTheServer() throws Exception {
		ZYParamOnline online = loadParams();
		assertEquals("1", params.get("ZYAdgame"));
		assertEquals("一起来玩吧", online.getParamOf("ZYShareText"));
		// An unknown name answers "0" rather than null.
		assertEquals("0", online.getParamOf("ZYNoSuchName"));

		server.stop();
		// A new instance built after the server stops still answers from the cache and becomes the
		// one that getInstance returns.
		ZYParamOnline restarted = new ZYParamOnline(activity, KEY);
		assertEquals("一起来玩吧", restarted.getParamOf("ZYShareText"));
		assertSame(restarted, ZYParamOnline.getInstance());
	}

	@Test
	public void aNonZeroCodeKeepsTheOldValues() throws Exception {
		loadParams();
		// The server rejects this key, which is logged under the parameters tag. The callback
		// never runs, so params stays set, and both instances still read the earlier cached value.
		ZYParamOnline other = new ZYParamOnline(activity, "zyunknown");
		other.initParam(dict -> params = null);
		waitFor("the error", () -> ShadowLog.getLogsForTag("在线参数").stream().anyMatch(l -> l.msg.contains("unknown key")));
		assertNotNull(params);
		assertEquals("1", other.getParamOf("ZYAdgame"));
		assertEquals("1", new ZYParamOnline(activity, KEY).getParamOf("ZYAdgame"));
	}

	@Test
	public void reviewStatusOnlyWhenZYVersionIsTheAppsVersion() throws Exception {
		ZYParamOnline online = loadParams();
		// With the default data the flag turns on. Changing ZYVersion to another value and
		// fetching again turns it off.
		waitFor("review status", online::isReviewStatus);

		JSONArray changed = new JSONArray().put(new JSONObject().put("name", "ZYVersion").put("value", "1.0.1"));
		server.data.put("params", changed);
		online.initParam(dict -> params = null);
		waitFor("review status off", () -> !online.isReviewStatus());
		assertEquals("1.0.1", online.getParamOf("ZYVersion"));
	}

	@Test
	public void theRatePromptAsksOnceAndOpensTheMarketPage() throws Exception {
		ZYParamOnline online = new ZYParamOnline(activity, KEY);
		// On a first run, onResume raises the rate prompt. Its positive button opens the store
		// page for this app's package.
		online.onResume();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.telnodex.zylib", intent.getDataString());

		ShadowAlertDialog.reset();
		// The asked flag persists in preferences, so a new instance shows no prompt.
		new ZYParamOnline(activity, KEY).onResume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void onDestroyClosesTheDatabase() throws Exception {
		ZYParamOnline online = new ZYParamOnline(activity, KEY);
		DBManager.shareManager().loadStatistics();
		online.onDestroy();
		// After onDestroy closes the database, any query throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> DBManager.shareManager().loadStatistics());
	}
}
