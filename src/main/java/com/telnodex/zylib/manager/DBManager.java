/*
 * Records per-day show and click counts for pushed items in the statisticsv2 table and reads them
 * back as JSON. Constructing a DBManager also constructs DBUtil, and both register themselves as
 * the static shared instances. openDB must run before the other methods, because DBUtil has no
 * database until then. loadStatistics remembers the id of the last row it read, and
 * deleteStatisticsData removes rows up to that id.
 */
package com.telnodex.zylib.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnodex.zylib.util.DBUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBManager {

	private static DBManager s_share  	= null;
	private Context _activity    = null;
	/**
	 * Starts at 0, so a delete before any load removes nothing, since AUTOINCREMENT ids start at
	 * 1.
	 */
	private int deleteID = 0;

	public DBManager(Context activity){
		_activity = activity;
		s_share = this;
		new DBUtil(activity);
	}

	public static DBManager shareManager() {
		return s_share;
	}

	public void createStatisticsTable() {
		String sql = "CREATE TABLE IF NOT EXISTS statisticsv2 (id INTEGER PRIMARY KEY AUTOINCREMENT, pushZyno varchar(100) not null, iconShow int,iconClick int,imgShow int,imgClick int, date date not null,type int);";
		DBUtil.shareUtil().createTable("statisticsv2", sql);
	}

	public void deleteStatisticsData() {
		String sql = "delete from statisticsv2 where id <= "+deleteID;
		DBUtil.shareUtil().deleteData(sql);
	}


	public JSONArray loadStatistics() throws JSONException {
		Cursor cursor = DBUtil.shareUtil().selectData("statisticsv2");

		JSONArray statisticsArray = new JSONArray();
		while (cursor.moveToNext()) {
			JSONObject statistics = new JSONObject();
			// All columns are selected in table order, so the indices follow the CREATE statement.
			// There is no ORDER BY, so this ends as the id of the last row returned.
			deleteID = cursor.getInt(0);
			statistics.put("pushZyno",cursor.getString(1));
			statistics.put("iconShow",cursor.getInt(2));
			statistics.put("iconClick",cursor.getInt(3));
			statistics.put("imgShow",cursor.getInt(4));
			statistics.put("imgClick",cursor.getInt(5));
			statistics.put("date",cursor.getString(6));
			statistics.put("type",cursor.getInt(7));
			statisticsArray.put(statistics);
		}
		cursor.close();

		return statisticsArray;
	}

	/**
	 * 打开数据库
	 * @param fileName
	 * @param db
	 */
	public void openDB(String fileName, SQLiteDatabase db) {
		DBUtil.shareUtil().initDB(fileName, db);
	}


	/**
	 * Keeps one row per pushZyno, date and showType. A call that finds that row adds 1 to the
	 * column named by type. For example, an imgClick count of 2 becomes 3. Otherwise a new row is
	 * inserted.
	 */
	public void updateStatistics(String type, String pushZyno, String date, int showType) {
		// 转义单引号，避免拼接的SQL被值中的引号破坏
		String safeZyno = escape(pushZyno);
		String safeDate = escape(date);
		String select = "select count(1) from statisticsv2 where pushZyno = '"+safeZyno+"' and date = '"+safeDate+"' and type = '"+showType+"'";
		if(DBUtil.shareUtil().isDataExsit(select)){
			// type is concatenated as a column name, so only the four counter names are accepted;
			// any other value leaves the row unchanged.
			if(!isCounterColumn(type)){
				return;
			}
			String sql = "update statisticsv2 set "+type+"="+type+"+1 where pushZyno = '"+safeZyno+"' and date = '"+safeDate+"' and type = '"+showType+"'";
			DBUtil.shareUtil().updateData(sql);
		}else{
			String sql = "insert into statisticsv2 (id,pushZyno,iconShow,iconClick,imgShow,imgClick,date,type) values (null,'"+safeZyno+"','"+(type == "iconShow" ? 1 : 0)+"','"+(type == "iconClick" ? 1 : 0)+"','"+(type == "imgShow" ? 1 : 0)+"','"+(type == "imgClick" ? 1 : 0)+"','"+safeDate+"','"+showType+"')";
			DBUtil.shareUtil().insertData(sql);
		}

	}

	private static String escape(String value) {
		// Doubles quotes for an SQL literal, e.g. a'b becomes a''b. A null passes through and is
		// concatenated as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	private static boolean isCounterColumn(String type) {
		return "iconShow".equals(type) || "iconClick".equals(type)
				|| "imgShow".equals(type) || "imgClick".equals(type);
	}

}
