/*
 * Counts cross-promotion shows and clicks per game, day and list type through DBManager, then
 * sends the collected rows to the server with ZYGameServer.statisticsApp. The constructor stores
 * itself as the shared instance that getInstance returns. It must therefore run before any caller
 * uses getInstance, which returns null until then.
 */
package com.telnodex.zylib;

import android.app.Activity;

import com.telnodex.zylib.manager.DBManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 互推展示与点击统计。计数存在表statisticsv2中，登录后由uploadData上传。
 */
public class ZYAdStatistics {

	private static ZYAdStatistics mInstance = null;
	private Activity _activity = null;

	public ZYAdStatistics(Activity activity) {
		_activity = activity;
		mInstance = this;
	}

	public static ZYAdStatistics getInstance() {
		return mInstance;
	}

	/**
	 * 统计一次展示或点击
	 * @param zyno 游戏编号
	 * @param type imgShow、imgClick等计数列名
	 */
	public void statistics(String zyno, String type) {
		// 推送列表中的游戏为2，其余为1，与getGameInfo的loadType一致
		int showType = ZYGameServer.getInstance().getGameZynoArray().contains(zyno) ? 2 : 1;
		// Locale.US keeps the digits ASCII. Two shows of the same game on the same day add to one
		// row instead of making two.
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		DBManager.shareManager().updateStatistics(type, zyno, date, showType);
	}

	/**
	 * 上传统计数据，没有数据时不上传
	 * @param zyno 本游戏编号
	 */
	public void uploadData(String zyno) {
		try {
			JSONArray dataList = DBManager.shareManager().loadStatistics();
			// An empty table sends no request at all.
			if (dataList.length() > 0) {
				JSONObject statistics = new JSONObject();
				statistics.put("zyno", zyno);
				statistics.put("dataList", dataList);
				ZYGameServer.getInstance().statisticsApp(statistics);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
