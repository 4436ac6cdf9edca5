/*
 * Keeps per-thread downloaded lengths for each download path in the filedownlog table, through the
 * shared DBHelper instance. Each method takes a database from the helper and hands it back with
 * closeDataBase in a finally block. save replaces a path's rows in one transaction, while update
 * changes only rows that already exist. delete, deleteDowning and deleteApp each remove rows from
 * their own table through execWrite. SQL errors are logged and not rethrown, so callers cannot
 * tell that a write failed.
 */
package com.rensavik.androidbox.gametools;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rensavik.androidbox.sqlite.DBHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 断点续传记录：每个下载地址各线程已下载的长度（表 filedownlog）
 */
public class FileService {
	private final DBHelper openHelper;

	public FileService(Context context) {
		// init runs before getInstance because the shared helper has to be set up with a context
		// first.
		DBHelper.init(context);
		openHelper = DBHelper.getInstance();
	}

	/**
	 * 取得某下载地址各线程已下载的长度，线程id -> 长度；没有记录时为空表
	 */
	public Map<Integer, Long> getData(String path) {
		Map<Integer, Long> data = new HashMap<Integer, Long>();
		SQLiteDatabase db = openHelper.getDataBase(DBHelper.ReadDB);
		try {
			Cursor cursor = db.rawQuery(
					"select threadid, downlength from filedownlog where downpath=?",
					new String[] { path });
			// If a thread id appears in more than one row, the row read last wins in the map.
			while (cursor.moveToNext()) {
				data.put(cursor.getInt(0), cursor.getLong(1));
			}
			cursor.close();
		} catch (SQLException e) {
			LogUtil.error(e);
		} finally {
			openHelper.closeDataBase(DBHelper.ReadDB, db);
		}
		return data;
	}

	/**
	 * 保存各线程已下载的长度（替换该地址原有的记录）
	 */
	public void save(String path, Map<Integer, Long> map) {
		SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
		try {
			db.beginTransaction();
			try {
				// The delete and the inserts share one transaction, so a failure partway leaves
				// the old rows in place.
				db.execSQL("delete from filedownlog where downpath=?", new Object[] { path });
				for (Map.Entry<Integer, Long> entry : map.entrySet()) {
					db.execSQL(
							"insert into filedownlog(downpath, threadid, downlength) values(?,?,?)",
							new Object[] { path, entry.getKey(), entry.getValue() });
				}
				// Without this mark, endTransaction rolls everything back.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (SQLException e) {
			LogUtil.error(e);
		} finally {
			openHelper.closeDataBase(DBHelper.WritDB, db);
		}
	}

	/**
	 * 更新各线程已下载的长度
	 */
	public void update(String path, Map<Integer, Long> map) {
		SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
		try {
			db.beginTransaction();
			try {
				for (Map.Entry<Integer, Long> entry : map.entrySet()) {
					// An UPDATE changes only rows that already exist, so a thread id never saved
					// before stays unrecorded. save has to run first for a new path.
					db.execSQL(
							"update filedownlog set downlength=? where downpath=? and threadid=?",
							new Object[] { entry.getValue(), path, entry.getKey() });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (SQLException e) {
			LogUtil.error(e);
		} finally {
			openHelper.closeDataBase(DBHelper.WritDB, db);
		}
	}

	/**
	 * 删除某下载地址的记录
	 */
	public void delete(String path) {
		execWrite("delete from filedownlog where downpath=?", new Object[] { path });
	}

	/**
	 * 删除正在下载的任务记录
	 */
	public void deleteDowning(int appId) {
		execWrite("delete from t_down_misson where app_id=?", new Object[] { appId });
	}

	/**
	 * 删除已下载完成的应用记录
	 */
	public void deleteApp(int id) {
		execWrite("delete from onDonefile where app_id=?", new Object[] { id });
	}

	/**
	 * Runs a single write statement and always returns the connection to the helper, even on
	 * failure.
	 */
	private void execWrite(String sql, Object[] args) {
		SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
		try {
			db.execSQL(sql, args);
		} catch (SQLException e) {
			LogUtil.error(e);
		} finally {
			openHelper.closeDataBase(DBHelper.WritDB, db);
		}
	}
}
