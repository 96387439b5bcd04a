/*
 * Checks the statistics table through DBManager: how ZYAdStatistics.statistics folds repeated
 * events into one row per game, day and type; how the next loadGameServer uploads the rows and
 * clears them; and that clearing removes only rows already read. Rows come from loadStatistics as
 * objects with pushZyno, date, type and one field per counter.
 */
package com.telnodex.zylib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telnodex.zylib.manager.DBManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ZYAdStatisticsTest extends GameTestBase {

	private static JSONObject row(JSONArray rows, String zyno) throws Exception {
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("pushZyno").equals(zyno)) return rows.getJSONObject(i);
		}
		// The failure message includes every row to help diagnose a missing game.
		throw new AssertionError("no row for " + zyno + " in " + rows);
	}

	@Test
	public void showsAndClicksAreCountedPerGameDayAndType() throws Exception {
		startGame();
		ZYAdStatistics statistics = ZYAdStatistics.getInstance();
		statistics.statistics("zy1001", "imgShow");
		statistics.statistics("zy1001", "imgShow");
		statistics.statistics("zy1001", "imgClick");
		statistics.statistics("zy2001", "imgShow");
		// An unknown counter name adds no row and leaves the other counts unchanged, as the
		// assertions below show.
		statistics.statistics("zy1001", "noSuchCounter");

		JSONArray rows = DBManager.shareManager().loadStatistics();
		assertEquals(2, rows.length());
		JSONObject pushed = row(rows, "zy1001");
		assertEquals(2, pushed.getInt("imgShow"));
		assertEquals(1, pushed.getInt("imgClick"));
		assertEquals(0, pushed.getInt("iconShow"));
		// zy1001 is in the pushed list, so its type is 2. zy2001 is not, so it gets 1.
		assertEquals(2, pushed.getInt("type"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), pushed.getString("date"));
		JSONObject other = row(rows, "zy2001");
		assertEquals(1, other.getInt("imgShow"));
		assertEquals(1, other.getInt("type"));
	}

	@Test
	public void theNextLoginUploadsTheCountsAndDeletesTheSentRows() throws Exception {
		startGame();
		ZYAdStatistics.getInstance().statistics("zy1001", "imgShow");
		ZYAdStatistics.getInstance().statistics("zy1001", "imgShow");
		ZYAdStatistics.getInstance().statistics("zy1002", "imgClick");

		ZYGameServer.getInstance().loadGameServer("test", null);
		// The server totals each counter per game from the uploaded rows, so two shows of zy1001
		// arrive as 2.
		waitFor("the upload", () -> server.sums.has("zy1002"));
		assertEquals(2, server.sums.getJSONObject("zy1001").getInt("imgShow"));
		assertEquals(1, server.sums.getJSONObject("zy1002").getInt("imgClick"));
		// The preferences key serves as the signal that the upload step has finished, before the
		// test checks that the table is empty.
		waitFor("the upload date", () -> activity.getSharedPreferences("TelnoDex", Context.MODE_PRIVATE).contains("zongyistatistics"));
		assertEquals(0, DBManager.shareManager().loadStatistics().length());
	}

	@Test
	public void onlyTheRowsThatWereReadAreDeleted() throws Exception {
		// Constructing ZYParamOnline alone is enough to make DBManager.shareManager usable without
		// a server round trip.
		new ZYParamOnline(activity, KEY);
		DBManager manager = DBManager.shareManager();
		manager.updateStatistics("imgShow", "zy1001", "2026-12-01", 2);
		assertEquals(1, manager.loadStatistics().length());
		manager.updateStatistics("imgShow", "zy1001", "2026-12-02", 2);
		// The first day's row was read before the second day's row was added. Only the row already
		// read is deleted, so the second day's row survives.
		manager.deleteStatisticsData();
		JSONArray rows = manager.loadStatistics();
		assertEquals(1, rows.length());
		assertEquals("2026-12-02", rows.getJSONObject(0).getString("date"));
	}
}
