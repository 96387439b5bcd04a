/*
 * Keeps a dictionary of named string parameters, filled first from a local SQLite table and then
 * replaced by a list fetched from the server. The constructor opens telnodex.db, creates its
 * tables, hands the same database handle to DBManager (and through it to DBUtil), loads the cached
 * parameters and derives the review flag from them. initParam starts an asynchronous OkHttp
 * request. Its callback refills the dictionary, notifies the delegate, rewrites the param table
 * and recomputes the review flag. getInstance returns the most recently constructed instance.
 */
package com.telnodex.zylib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telnodex.zylib.manager.DBManager;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZYParamOnline {
	private Activity _activity 		= null;
	private boolean   _isShowLog    = false;
	private boolean   _isReviewStatus = false; // 是否为审核状态
	private HashMap<String, String> _paramDict;
	private String	  _appleID 		= "";
	private String    _telnodex_key	= "";

	private ZYParamCall _delegate   = null;
	private ZYGameServer _gameServer= null;
	private ZYIosRateApp _rateApp   = null;

	/**
	 * One handle shared with DBManager, DBUtil and ZYGameServer; onDestroy closes it for all of
	 * them.
	 */
	private SQLiteDatabase db;
	/**
	 * 服务器地址
	 */
	final private String ZY_HOST = System.getProperty("zy.host", "http://203.0.113.1:80");

	/**
	 * 获取参数地址
	 */
	final private String ZY_URL_PARAM = "/ZYGameServer/app/v1/gameParam/";

	/**
	 * 单例模式的实例对象
	 */
	private static ZYParamOnline mInstance = null;

	/**
	 * 构造函数
	 * @param activity
	 * @param telnodex_key
	 */
	public ZYParamOnline(Activity activity, String telnodex_key) {
		_activity = activity;
		// Set before construction finishes, so a later constructor call replaces the instance
		// getInstance returns.
		mInstance = this;

		_telnodex_key = telnodex_key;

		_paramDict = new HashMap<String, String>();
		_gameServer = new ZYGameServer(_activity, telnodex_key);
		_rateApp = new ZYIosRateApp(_activity);
		new ZYAdGameShow(_activity);

		// 创建SQLite数据库
		String databaseFilename = _activity.getFilesDir().getAbsolutePath() + "/telnodex.db";
		db = SQLiteDatabase.openOrCreateDatabase(databaseFilename, null);
		// The table has no key constraint; names stay unique only because storeParamSqlite deletes
		// every row before inserting.
		execSql("CREATE TABLE IF NOT EXISTS param (name varchar(100) NOT NULL, value TEXT);", false);
		execSql("CREATE TABLE IF NOT EXISTS adgame (zyno varchar(50) not null, scheme varchar(200) NOT NULL, packageName varchar(50) NOT NULL, version varchar(50) NOT NULL, url varchar(300) NOT NULL, button varchar(300) NOT NULL, buttonFlash varchar(300) NOT NULL, triButton varchar(300) NOT NULL, buttonType int(10) NOT NULL, img varchar(300) NOT NULL, listImg varchar(300) NOT NULL, rewardid varchar(50) not null, rewardname varchar(50) not null, rewardicon varchar(300) not null, reward int(10) NOT NULL, pushdate date, defdate date);", false);
		execSql("CREATE TABLE IF NOT EXISTS defaultlist (zyno varchar(50) not null);", false);
		execSql("CREATE TABLE IF NOT EXISTS showlist (zyno varchar(50) not null);", false);

		DBManager manager = new DBManager(activity);
		// No second connection is opened: the existing handle is passed to DBUtil, so the
		// statistics table lives in the same file.
		manager.openDB(databaseFilename, db);
		manager.createStatisticsTable();

		// Cached values are loaded first so getParamOf and isReviewStatus answer before, or
		// without, a server response.
		loadParamFromSqlite();
		// Reads ZYVersion from the dictionary, so it must follow loadParamFromSqlite.
		checkReviewStatus();
		_gameServer.loadDataFromDb(db);
	}

	private void checkNewVersion() {

	}

	private void checkNewVersionFor(String _appid) {
		_appleID = _appid;
	}

	/**
	 * Review mode is on when the ZYVersion parameter equals the installed versionName, e.g.
	 * "1.2.0" and "1.2.0" give true. A missing parameter yields "0", which matches only a
	 * versionName of "0". If the package lookup throws, the flag keeps its previous value.
	 */
	private void checkReviewStatus() {
		String _ver = getParamOf("ZYVersion");
		String _version = null;
		try {
			_version = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).versionName;

			// _ver is never null here because getParamOf substitutes "0".
			if (_ver.equals(_version)) {
				_isReviewStatus = true;
			} else {
				_isReviewStatus = false;
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void execSql(String sql, boolean _Del) {
		db.execSQL(sql);
	}

	public static ZYParamOnline getInstance() {
		if (mInstance == null) return null;

		return mInstance;
	}

	private OkHttpClient client = new OkHttpClient();

	private void getParamFromServer(String _url) {
    	Request request = new Request.Builder()
    	.url(_url)
    	.build();
    	// enqueue runs the callback on an OkHttp background thread, so the delegate is called off
    	// the main thread.
    	client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body can be read only once, so it is kept as a string before parsing.
				String data = response.body().string();
				try {
					JSONObject jsonObject = new JSONObject(data);
					// code arrives as a string and is parsed below; a non-numeric value throws,
					// and the catch then skips storing and the review check.
					String code = jsonObject.getString("code");

					Log.d("在线参数", "网络参数获取" + jsonObject);

					// 0 代表获取数据成功
					if (Integer.parseInt(code) == 0) {

						JSONArray jsonArray = jsonObject.getJSONArray("dataList");
						// The dictionary is cleared only on success, so names missing from the
						// response drop out entirely. getParamOf waits on the same lock, so it never
						// reads a half-filled dictionary.
						synchronized (_paramDict) {
							_paramDict.clear();
							for (int j = 0; j < jsonArray.length(); j++) {

								JSONObject _temp = jsonArray.optJSONObject(j);

								// 获得参数名字和值
								String _name = _temp.getString("name");
								String _value = _temp.getString("value");

								if(null == _name || null == _value){

								}else{
									// 添加到参数字典
									_paramDict.put(_name, _value);
								}
							}
						}
						// 如果回调不为空则调用回调方法
						if (_delegate != null) _delegate.paramCallBack(_paramDict);
					} else Log.e("在线参数", jsonObject.getString("message"));

					// 添加到sqlite
					storeParamSqlite();

					// Runs for error codes too. In that case the dictionary is unchanged, so the
					// table is rewritten with the same rows and the flag is recomputed from them.
					checkReviewStatus();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	});
	}

	/**
	 * 本地读取参数
	 */
	private void loadParamFromSqlite() {
		// Clears first so the dictionary mirrors the table; if a name appears on several rows, the
		// last row read wins.
		_paramDict.clear();
		String[] column = new String[] {"name", "value", };
		Cursor cursor = db.query("param", column, null, null, null, null, null);

		while (cursor.moveToNext()) {
			String _key = cursor.getString(cursor.getColumnIndex("name"));
			String _value = cursor.getString(cursor.getColumnIndex("value"));

			_paramDict.put(_key, _value);
		}
		cursor.close();
	}

	/**
	 * 储存到本地
	 */
	private void storeParamSqlite() {
		// Deleting every row and then inserting one row per key makes the table an exact copy of
		// the dictionary. An empty dictionary leaves the table empty.
		db.delete("param", null, null);
		if (_paramDict.size() > 0) {
			for (String key : _paramDict.keySet()) {
				ContentValues values = new ContentValues();
				values.put("name", key);
				String value = _paramDict.get(key);
				values.put("value", value);
				db.insert("param", null, values);
			}
		}
	}

	/**
	 * Missing keys come back as "0", so callers cannot tell a missing key from a stored "0".
	 */
	public String getParamOf(String key) {
		String _value;
		synchronized (_paramDict) {
			_value = _paramDict.get(key);
		}

		if (_value == null) {
			if (_isShowLog) Log.e("在线参数：数组中没有这个key：%@", key);

			_value = "0";
		}

		return _value;
	}

	/**
	 * 获取在线参数
	 * @param delegate
	 */
	public void initParam(ZYParamCall delegate) {
		_delegate = delegate;
		// The host can be overridden with the zy.host system property; the key is appended as the
		// last path segment.
		String _url = ZY_HOST + ZY_URL_PARAM + _telnodex_key;
		getParamFromServer(_url);
	}

	/**
	 * 是否为审核状态
	 * @return
	 */
	public boolean isReviewStatus() {
		return _isReviewStatus;
	}

	/**
	 * Closing here also invalidates the handle that DBUtil and the game server hold.
	 */
	public void onDestroy() {
		if (db != null) {
			db.close();
		}
	}

	public void onResume() {
		_rateApp.onResume();
		_gameServer.onResume();
	}
}
