package com.rensavik.androidbox.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * 清理与搜索提示用的数据库：残留文件 residues、垃圾文件 cleanfile、搜索词 searchdb。
 * 先 init 再 getInstance。
 */
public class DBHelperResidues extends SQLiteOpenHelper {
	private static final int VERSION = 1;
	private static final String DBNAME = "residues.db";

	private static DBHelperResidues helper;

	private DBHelperResidues(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	public static void init(Context context) {
		if (helper == null) {
			helper = new DBHelperResidues(context.getApplicationContext());
		}
	}

	public static DBHelperResidues getInstance() {
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS residues (id integer primary key autoincrement, name varchar(100), packagename varchar(100), filepath varchar(200))");
		db.execSQL("CREATE TABLE IF NOT EXISTS cleanfile (id integer primary key autoincrement, name varchar(100), packagename varchar(100), filepath varchar(200))");
		db.execSQL("CREATE TABLE IF NOT EXISTS searchdb (id integer primary key autoincrement, title varchar(100), en varchar(100), entitle varchar(100))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 建库：第一次打开时由 onCreate 建表
	 */
	public void createDataBase() throws IOException {
		getWritableDatabase();
	}
}
