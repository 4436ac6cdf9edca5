package com.rensavik.androidbox.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 清理与搜索提示用的数据库：残留文件 residues、垃圾文件 cleanfile、搜索词 searchdb。
 * 先 init 再 getInstance。三张表的初始数据随应用发布在 assets/residues.txt（每行：表名、三列，以 Tab 分隔）。
 */
public class DBHelperResidues extends SQLiteOpenHelper {
	private static final int VERSION = 1;
	private static final String DBNAME = "residues.db";
	private static final String DATAFILE = "residues.txt";

	private static DBHelperResidues helper;

	private Context context;
	/** onCreate 刚建好表，尚未装入初始数据 */
	private boolean created;

	private DBHelperResidues(Context context) {
		super(context, DBNAME, null, VERSION);
		this.context = context;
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
		created = true;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 建库：第一次打开时由 onCreate 建表，再装入随应用发布的数据
	 */
	public void createDataBase() throws IOException {
		SQLiteDatabase db = getWritableDatabase();
		if (!created) {
			return;
		}
		created = false;
		BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(DATAFILE), "UTF-8"));
		db.beginTransaction();
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] row = line.split("\t");
				String columns = "searchdb".equals(row[0]) ? "title, en, entitle" : "name, packagename, filepath";
				db.execSQL("insert into " + row[0] + "(" + columns + ") values(?,?,?)", new Object[] { row[1], row[2], row[3] });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			in.close();
		}
	}
}
