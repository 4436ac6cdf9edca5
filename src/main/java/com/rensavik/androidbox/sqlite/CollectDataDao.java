/*
 * Stores saved games and web entries in the shoucang table through one shared instance backed by
 * DBHelper. Rows with type 0 are games, written by insertGame and listed by queryCollectGame; rows
 * with type 1 are web entries, listed by queryCollectWeb and checked by queryWebExit. Each method
 * gets a database from DBHelper in read or write mode, runs one statement and closes the database
 * in the same mode. Most failures are logged through LogUtil rather than thrown, so a failed read
 * returns the rows gathered so far.
 */
package com.rensavik.androidbox.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.gametools.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CollectDataDao {
	private final Context context;
	private static CollectDataDao collectDataDao = null;
	private DBHelper dbHelper;

	/**
	 * Runs once, through getInstance; DBHelper.init receives the first caller's context before
	 * DBHelper.getInstance is read.
	 */
	private CollectDataDao(Context context) {
		this.context = context;
		if (dbHelper == null) {
			DBHelper.init(context);
			dbHelper = DBHelper.getInstance();
		}
	}

	/**
	 * The context from the first call is kept, and contexts passed in later calls are ignored.
	 */
	public static CollectDataDao getInstance(Context context) {
		if (collectDataDao == null) {
			collectDataDao = new CollectDataDao(context);
		}
		return collectDataDao;
	}

	/**
	 * 查询已收藏界面游戏数据
	 */
	public List<AppListItemData> queryCollectGameById(int id) {
		// Stays empty if no row has this id or the query fails.
		List<AppListItemData> appDatas = new ArrayList<AppListItemData>();
		try {
			SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
			// Matches rows of any type. Because id is an int, concatenating it into the SQL cannot
			// alter the statement. did and zq are not selected, so those fields keep their
			// defaults in the result.
			Cursor cursor = db.rawQuery("select id,classId,litpic,shorttitle,state,grade,name,imageurl,size," +
					"token,version,packageName,verionCode,zt," +
					"ka,typename,type from shoucang " +
					"where id=" + id, new String[] {});
			while (cursor.moveToNext()) {
				AppListItemData data = new AppListItemData();
				// Column positions are looked up by name for each row, so the order of the select
				// list does not matter.
				data.setId(cursor.getInt(cursor.getColumnIndex("id")));
				data.setName(cursor.getString(cursor.getColumnIndex("name")));
				data.setImageUrl(cursor.getString(cursor
						.getColumnIndex("imageurl")));
				data.setSize(cursor.getFloat(cursor.getColumnIndex("size")));
				data.setToken(cursor.getString(cursor.getColumnIndex("token")));
				data.setVersion(cursor.getString(cursor
						.getColumnIndex("version")));
				data.setPackageName(cursor.getString(cursor
						.getColumnIndex("packageName")));
				data.setGrade(cursor.getInt(cursor
						.getColumnIndex("grade")));
				data.setState(cursor.getInt(cursor
						.getColumnIndex("state")));
				data.setClassId(cursor.getInt(cursor
						.getColumnIndex("classId")));
				data.setVerionCode(cursor.getInt(cursor
						.getColumnIndex("verionCode")));
				data.setShortName(cursor.getString(cursor
						.getColumnIndex("shorttitle")));
				data.setLitpic(cursor.getString(cursor
						.getColumnIndex("litpic")));
				data.setTypename(cursor.getString(cursor
						.getColumnIndex("typename")));
				data.setType(cursor.getInt(cursor
						.getColumnIndex("type")));
				// zt and ka are stored as integers; only 1 maps to true, and any other value,
				// including 0 or NULL, maps to false.
				if(cursor.getInt(cursor
						.getColumnIndex("zt"))==1){
					data.setZT(true);
				}else{
					data.setZT(false);
				}
				if(cursor.getInt(cursor
						.getColumnIndex("ka"))==1){
					data.setKA(true);
				}else{
					data.setKA(false);
				}
				appDatas.add(data);
			}
			cursor.close();
			// Returns the database to DBHelper in the same mode it was opened with.
			dbHelper.closeDataBase(DBHelper.ReadDB, db);
		} catch (Exception e) {
			LogUtil.error(e);
		}
		return appDatas;
	}
	
	/**
	 * 查询已收藏界面游戏数据
	 */
	public List<AppListItemData> queryCollectGame() {
		List<AppListItemData> appDatas = new ArrayList<AppListItemData>();
		try {
			SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
			// Games only, newest id first; unlike the other two queries, this one also reads did
			// and zq.
			Cursor cursor = db.rawQuery("select id,name,imageurl,size," +
					"token,version,packageName,classId,litpic,shorttitle,state,grade,verionCode," +
					"zt,ka,typename,type,did,zq from shoucang " +
					"where type = 0 " +
					"order by id desc", new String[] {});

			while (cursor.moveToNext()) {
				AppListItemData data = new AppListItemData();
				data.setId(cursor.getInt(cursor.getColumnIndex("id")));
				data.setDid(cursor.getInt(cursor.getColumnIndex("did")));
				data.setName(cursor.getString(cursor.getColumnIndex("name")));
				data.setImageUrl(cursor.getString(cursor
						.getColumnIndex("imageurl")));
				data.setSize(cursor.getFloat(cursor.getColumnIndex("size")));
				data.setToken(cursor.getString(cursor.getColumnIndex("token")));
				data.setVersion(cursor.getString(cursor
						.getColumnIndex("version")));
				data.setPackageName(cursor.getString(cursor
						.getColumnIndex("packageName")));
				data.setGrade(cursor.getInt(cursor
						.getColumnIndex("grade")));
				data.setState(cursor.getInt(cursor
						.getColumnIndex("state")));
				data.setClassId(cursor.getInt(cursor
						.getColumnIndex("classId")));
				data.setVerionCode(cursor.getInt(cursor
						.getColumnIndex("verionCode")));
				data.setShortName(cursor.getString(cursor
						.getColumnIndex("shorttitle")));
				data.setLitpic(cursor.getString(cursor
						.getColumnIndex("litpic")));
				data.setTypename(cursor.getString(cursor
						.getColumnIndex("typename")));
				data.setType(cursor.getInt(cursor
						.getColumnIndex("type")));
				data.setZq(cursor.getString(cursor
						.getColumnIndex("zq")));
				if(cursor.getInt(cursor
						.getColumnIndex("zt"))==1){
					data.setZT(true);
				}else{
					data.setZT(false);
				}
				if(cursor.getInt(cursor
						.getColumnIndex("ka"))==1){
					data.setKA(true);
				}else{
					data.setKA(false);
				}
				appDatas.add(data);
			}
			cursor.close();
			dbHelper.closeDataBase(DBHelper.ReadDB, db);
		} catch (Exception e) {
			LogUtil.error(e);
		}
		return appDatas;
	}
	
	/**
	 * 查询已收藏界面网址数据
	 */
	public List<AppListItemData> queryCollectWeb() {
		List<AppListItemData> appDatas = new ArrayList<AppListItemData>();
		try {
			SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
			// Web entries only, newest id first, without did and zq.
			Cursor cursor = db.rawQuery("select classId,litpic,shorttitle,state,grade,id,name,imageurl,size," +
					"token,version,packageName,verionCode,zt," +
					"ka,typename,type from shoucang " +
					"where type = 1 " +
					"order by id desc", new String[] {});
			while (cursor.moveToNext()) {
				AppListItemData data = new AppListItemData();
				data.setId(cursor.getInt(cursor.getColumnIndex("id")));
				data.setName(cursor.getString(cursor.getColumnIndex("name")));
				data.setImageUrl(cursor.getString(cursor
						.getColumnIndex("imageurl")));
				data.setSize(cursor.getFloat(cursor.getColumnIndex("size")));
				data.setToken(cursor.getString(cursor.getColumnIndex("token")));
				data.setVersion(cursor.getString(cursor
						.getColumnIndex("version")));
				data.setPackageName(cursor.getString(cursor
						.getColumnIndex("packageName")));
				data.setGrade(cursor.getInt(cursor
						.getColumnIndex("grade")));
				data.setState(cursor.getInt(cursor
						.getColumnIndex("state")));
				data.setClassId(cursor.getInt(cursor
						.getColumnIndex("classId")));
				data.setVerionCode(cursor.getInt(cursor
						.getColumnIndex("verionCode")));
				data.setShortName(cursor.getString(cursor
						.getColumnIndex("shorttitle")));
				data.setLitpic(cursor.getString(cursor
						.getColumnIndex("litpic")));
				data.setTypename(cursor.getString(cursor
						.getColumnIndex("typename")));
				data.setType(cursor.getInt(cursor
						.getColumnIndex("type")));
				if(cursor.getInt(cursor
						.getColumnIndex("zt"))==1){
					data.setZT(true);
				}else{
					data.setZT(false);
				}
				if(cursor.getInt(cursor
						.getColumnIndex("ka"))==1){
					data.setKA(true);
				}else{
					data.setKA(false);
				}
				appDatas.add(data);
			}
			cursor.close();
			dbHelper.closeDataBase(DBHelper.ReadDB, db);
		} catch (Exception e) {
			LogUtil.error(e);
		}
		return appDatas;
	}

	/**
	 * 插入数据
	 */
	public void insertGame(AppListItemData appData) {
		try {
			SQLiteDatabase db = dbHelper.getDataBase(DBHelper.WritDB);
			db.beginTransaction();
			try {
				// REPLACE deletes any row that clashes with the new one on a unique or primary key
				// before inserting. The type column is written as the constant 0 whatever appData
				// holds, so every row saved here appears in queryCollectGame.
				db.execSQL(
						"replace into shoucang(id, name, imageurl, size, token, version,packageName,verionCode,zt,ka,shorttitle,classId,grade,litpic,state,typename,type,did,zq) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ",
						new Object[] { appData.getId(), appData.getName(),
								appData.getImageUrl(), appData.getSize(),
								appData.getToken(), appData.getVersion(),
								appData.getPackageName(),appData.getVerionCode(),appData.getZT(),appData.getKA(),
								appData.getShorttitle(),appData.getClassId(),appData.getGrade(),appData.getLitpic(),
								appData.getState(),appData.getTypename(),0,appData.getDid(),appData.getZq() });
				// Marks the transaction for commit; if execSQL throws first, endTransaction in the
				// finally block rolls the insert back and the outer catch logs the error.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			dbHelper.closeDataBase(DBHelper.WritDB, db);
		} catch (Exception e) {
			LogUtil.error(e);
		}
	}

	/**
	 * 插入网址数据
	 */
	public void insertWeb(String name,String shorttitle,int type) {
		try {
			SQLiteDatabase db = dbHelper.getDataBase(DBHelper.WritDB);
			db.beginTransaction();
			try {
				// No id is given, so the id column takes whatever the table definition supplies;
				// queryCollectWeb and queryWebExit see the row only when type is 1.
				db.execSQL(
						"replace into shoucang(name,shorttitle,type) values(?,?,?) ",
						new Object[] { name, shorttitle, type });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			dbHelper.closeDataBase(DBHelper.WritDB, db);
		} catch (Exception e) {
			LogUtil.error(e);
		}
	}

	/**
	 * 网址未收藏时返回 true
	 */
	public boolean queryWebExit(String name,String shorttitle){
		// Stays 0 if the query fails, so a database error also makes this method return true.
		int count = 0;
		boolean notExists;
		try {
			SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
			Cursor cursor = db.rawQuery("select count(id) from shoucang where name = ? "+
					" and shorttitle = ? and type = 1", new String[] { name, shorttitle });
			while (cursor.moveToNext()) {
				// count(id) is the column name SQLite gives the unaliased aggregate, and the query
				// yields a single row.
				count = cursor.getInt(cursor.getColumnIndex("count(id)"));
			}
			cursor.close();
			dbHelper.closeDataBase(DBHelper.ReadDB, db);
		} catch (Exception e) {
			LogUtil.error(e);
		}
		if (count == 0) {
			notExists = true;
		} else {
			notExists = false;
		}
		return notExists;
	}

	/**
	 * 删除数据
	 */
	public void delete(int id) {
		try {
			SQLiteDatabase db;
			db = dbHelper.getDataBase(DBHelper.WritDB);
			db.beginTransaction();
			try {
				// The int id is concatenated into the SQL. Only SQLException is caught here, so
				// other runtime exceptions reach the caller, unlike in the other methods.
				db.execSQL("delete from shoucang where id = " + id);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			dbHelper.closeDataBase(DBHelper.WritDB, db);
		} catch (SQLException e) {
			LogUtil.error(e);
		}
	}

}
