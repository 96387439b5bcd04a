/*
 * Runs SQL strings against a single SQLiteDatabase handle that initDB supplies. Every write method
 * catches SQLException and only logs it, so callers get no failure signal. The two existence
 * checks return false when no handle is set or the query fails. The constructor registers the
 * instance statically, and shareUtil returns the one constructed last.
 */
package com.telnodex.zylib.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBUtil {

	private static DBUtil s_share = null;
	private SQLiteDatabase pDB = null;
	private Context _activity 		= null;

	public DBUtil(Context activity){
		_activity = activity;
		s_share = this;
	}

	public static DBUtil shareUtil() {
		return s_share;
	}


	public void createTable(String name,String sql) {

		// Checks sqlite_master first, so an existing table is left untouched and its SQL never
		// runs.
		if(!isTableExist(name)){
			try{
				pDB.execSQL(sql);
			}catch(SQLException err){
				Log.d("DBUtil","创建表失败，错误原因:"+err);
			}
		}
	}

	public void deleteData(String sql) {
		try{
			pDB.execSQL(sql);
		}catch(SQLException err){
			Log.d("DBUtil","删除数据失败，错误码:%d ，错误原因:"+err);
		}
	}

	public void deleteTable(String name,String sql) {

		if(isTableExist(name)){
			try{
				pDB.execSQL(sql);
			}catch(SQLException err){
				Log.d("DBUtil","删除表失败，错误码:%d ，错误原因:"+err);
			}
		}
	}

	/**
	 * 设置数据库
	 * @param fileName
	 * @param db
	 */
	public void initDB(String fileName,SQLiteDatabase db){
		pDB = db;
	}

	public void insertData(String sql) {
		try{
			pDB.execSQL(sql);
		}catch(SQLException err){
			Log.d("DBUtil","插入记录失败，错误码:%d ，错误原因:"+err);
		}
	}

	public boolean isDataExsit(String sql) {
		boolean result = false;

		if(pDB != null){
			try{
				Cursor cursor = pDB.rawQuery(sql, null);
				// Expects a count query; true only when the first column of the first row is above
				// zero.
				if(cursor.moveToNext()&&cursor.getInt(0)>0){
					result = true;
				}
				cursor.close();
			}catch(SQLException err){

			}
		}
		return result;
	}

	public boolean isTableExist(String name){
		boolean result = false;

		if(pDB != null){
			// The name is placed directly into the quoted literal.
			String sql= "select count(type) from sqlite_master where type ='table' and name ='" + name + "';";
			try{
				Cursor cursor = pDB.rawQuery(sql, null);
				if(cursor.moveToNext()&&cursor.getInt(0)>0){
					result = true;
				}
				cursor.close();
			}catch(SQLException err){

			}
		}
		return result;
	}


	public Cursor selectData(String tableName){
		// Unlike the other methods, this one catches nothing and needs initDB to have set pDB; the
		// caller must close the cursor.
		return pDB.query(tableName, null, null, null, null, null, null);
	}

	public void updateData(String sql) {
		try{
			pDB.execSQL(sql);
		}catch(SQLException err){
			Log.d("DBUtil","修改数据失败，错误码:%d ，错误原因:"+err);
		}
	}
}
