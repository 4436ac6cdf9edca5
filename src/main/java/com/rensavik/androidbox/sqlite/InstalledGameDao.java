/*
 * Keeps one shared access object for the installedgame table and turns its rows into
 * InstalledGameData objects. It also writes inserts, updates and deletes back to that table. Every
 * method takes its own connection from the shared DBHelper and hands it back when done, so no
 * connection is held between calls. Each write runs inside a transaction that commits only once
 * setTransactionSuccessful has been reached. After inserts, deletes and float flag changes, the
 * package name lists are read again and pushed into the app's own PackageManager, so those cached
 * lists follow the table.
 */
package com.rensavik.androidbox.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.view.PackageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Data access for the installedgame table. Reads open the database with getDataBase(DBHelper.ReadDB) and writes
 * with getDataBase(DBHelper.WritDB), and each closes it with the same value. Readers catch and log any
 * exception, so they return an empty list or a default object rather than throwing.
 */
public class InstalledGameDao {
	/**
	 * Helper that hands out and takes back connections; it is set once in the constructor and used
	 * by every method.
	 */
	private DBHelper dbHelper;
	/**
	 * The one instance returned by getInstance, created lazily on the first call.
	 */
	private static InstalledGameDao installedGameDao;
	
	/**
	 * Context kept from the first getInstance call; it is later passed to
	 * PackageManager.getInstance when the cached package lists are refreshed.
	 */
	private Context context;
	
	/**
	 * DBHelper.init runs with the context before DBHelper.getInstance, so the helper exists by the
	 * time it is fetched.
	 */
	private InstalledGameDao(Context context) {
		this.context = context;
		if(dbHelper == null){
			DBHelper.init(context);
			dbHelper = DBHelper.getInstance();
		}
	}
	
	/**
	 * Creates the shared instance on first use. Only the context passed on that first call is
	 * kept; later calls ignore their argument.
	 */
	public static InstalledGameDao getInstance(Context context){
		if(installedGameDao == null){
			installedGameDao = new InstalledGameDao(context);
		}
		return installedGameDao;
	}
	
	/**
	 * Returns rows whose addtype equals the given value, newest lasttime first. If an exception is
	 * thrown partway, the list holds only the rows read before it, possibly none.
	 */
	public List<InstalledGameData> getAllInstalledAddGameData(int addtype) {
        List<InstalledGameData> mygameDatas = new ArrayList<InstalledGameData>();
        try {
            SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
            // The int is turned into a string (3 becomes "3") because rawQuery takes only String
            // arguments.
            Cursor cursor = db.rawQuery(
                    "select id,uid,package,gamename,imageurl,floatflag,playtime,count,did,addtype,lasttime,zq from installedgame where addtype = ? order by lasttime desc",
                    new String[]{addtype+""});
            // Each row becomes a new InstalledGameData. Columns are found by name, so their order
            // in the select list does not matter.
            while (cursor.moveToNext()) {
            	InstalledGameData mygameData = new InstalledGameData();
            	mygameData.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
                mygameData.setId(cursor.getInt(cursor.getColumnIndex("id")));
                mygameData.setPackageName(cursor.getString(cursor.getColumnIndex("package")));
                mygameData.setFlag(cursor.getString(cursor.getColumnIndex("floatflag")));
                mygameData.setPlaytime(cursor.getInt(cursor.getColumnIndex("playtime")));
                mygameData.setName(cursor.getString(cursor.getColumnIndex("gamename")));
                mygameData.setImageUrl(cursor.getString(cursor.getColumnIndex("imageurl")));
                mygameData.setCount(cursor.getInt(cursor.getColumnIndex("count")));
                mygameData.setDid(cursor.getInt(cursor.getColumnIndex("did")));
                mygameData.setAddtype(cursor.getInt(cursor.getColumnIndex("addtype")));
                mygameData.setLasttime(cursor.getString(cursor.getColumnIndex("lasttime")));
                mygameData.setZq(cursor.getString(cursor.getColumnIndex("zq")));
                mygameDatas.add(mygameData);
            }
            
            // The cursor is closed before the connection is handed back, since the cursor reads
            // through that connection.
            cursor.close();
            
            dbHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
        	LogUtil.error(e);
        }
        return mygameDatas;
    }
	
	/**
	 * Unlike getAllInstalledAddGameData(0), this also keeps rows whose addtype is null, so games
	 * saved without an addtype appear in this list.
	 */
	public List<InstalledGameData> getAllInstalledGameData() {
        List<InstalledGameData> mygameDatas = new ArrayList<InstalledGameData>();
        try {
            SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
            Cursor cursor = db.rawQuery(
                    "select id,uid,package,gamename,imageurl,floatflag,playtime,count,did,addtype,lasttime,zq from " +
            		"installedgame where addtype is null or addtype = 0 order by lasttime desc",new String[]{});
            while (cursor.moveToNext()) {
            	InstalledGameData mygameData = new InstalledGameData();
            	mygameData.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
                mygameData.setId(cursor.getInt(cursor.getColumnIndex("id")));
                mygameData.setPackageName(cursor.getString(cursor.getColumnIndex("package")));
                mygameData.setFlag(cursor.getString(cursor.getColumnIndex("floatflag")));
                mygameData.setPlaytime(cursor.getInt(cursor.getColumnIndex("playtime")));
                mygameData.setName(cursor.getString(cursor.getColumnIndex("gamename")));
                mygameData.setImageUrl(cursor.getString(cursor.getColumnIndex("imageurl")));
                mygameData.setCount(cursor.getInt(cursor.getColumnIndex("count")));
                mygameData.setDid(cursor.getInt(cursor.getColumnIndex("did")));
                mygameData.setAddtype(cursor.getInt(cursor.getColumnIndex("addtype")));
                mygameData.setLasttime(cursor.getString(cursor.getColumnIndex("lasttime")));
                mygameData.setZq(cursor.getString(cursor.getColumnIndex("zq")));
                mygameDatas.add(mygameData);
            }
            
            cursor.close();
            
            dbHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
        	LogUtil.error(e);
        }
        return mygameDatas;
    }
	
	/**
	 * Returns every row regardless of addtype, newest lasttime first, filling the same twelve
	 * columns as the filtered readers.
	 */
	public List<InstalledGameData> getAllGameData() {
        List<InstalledGameData> mygameDatas = new ArrayList<InstalledGameData>();
        try {
            SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
            Cursor cursor = db.rawQuery(
                    "select id,uid,package,gamename,imageurl,floatflag,playtime,count,did,addtype,lasttime,zq from " +
            		"installedgame order by lasttime desc",new String[]{});
            while (cursor.moveToNext()) {
            	InstalledGameData mygameData = new InstalledGameData();
            	mygameData.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
                mygameData.setId(cursor.getInt(cursor.getColumnIndex("id")));
                mygameData.setPackageName(cursor.getString(cursor.getColumnIndex("package")));
                mygameData.setFlag(cursor.getString(cursor.getColumnIndex("floatflag")));
                mygameData.setPlaytime(cursor.getInt(cursor.getColumnIndex("playtime")));
                mygameData.setName(cursor.getString(cursor.getColumnIndex("gamename")));
                mygameData.setImageUrl(cursor.getString(cursor.getColumnIndex("imageurl")));
                mygameData.setCount(cursor.getInt(cursor.getColumnIndex("count")));
                mygameData.setDid(cursor.getInt(cursor.getColumnIndex("did")));
                mygameData.setAddtype(cursor.getInt(cursor.getColumnIndex("addtype")));
                mygameData.setLasttime(cursor.getString(cursor.getColumnIndex("lasttime")));
                mygameData.setZq(cursor.getString(cursor.getColumnIndex("zq")));
                mygameDatas.add(mygameData);
            }
            
            cursor.close();
            
            dbHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
        	LogUtil.error(e);
        }
        return mygameDatas;
    }
	
	/**
	 * Returns the most recently run game whose addtype is exactly 0; rows with a null addtype are
	 * not matched here, unlike in getAllInstalledGameData. floatflag and count are not selected,
	 * so they stay unset. With no match or on error, a fresh InstalledGameData is returned with
	 * nothing set by this method.
	 */
	public InstalledGameData getGameDataTop() {
        InstalledGameData mygameData = new InstalledGameData();
        try {
            SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
            Cursor cursor = db.rawQuery(
                    "select id,uid,package,gamename,imageurl,playtime,did,addtype,lasttime,zq from " +
            		"installedgame where addtype = 0 order by lasttime desc limit 0,1",new String[]{});
            // "limit 0,1" skips no rows and returns one, so this loop body runs at most once.
            while (cursor.moveToNext()) {
                mygameData.setId(cursor.getInt(cursor.getColumnIndex("id")));
                mygameData.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
                mygameData.setPackageName(cursor.getString(cursor.getColumnIndex("package")));
                mygameData.setName(cursor.getString(cursor.getColumnIndex("gamename")));
                mygameData.setImageUrl(cursor.getString(cursor.getColumnIndex("imageurl")));
                mygameData.setPlaytime(cursor.getInt(cursor.getColumnIndex("playtime")));
                mygameData.setDid(cursor.getInt(cursor.getColumnIndex("did")));
                mygameData.setAddtype(cursor.getInt(cursor.getColumnIndex("addtype")));
                mygameData.setLasttime(cursor.getString(cursor.getColumnIndex("lasttime")));
                mygameData.setZq(cursor.getString(cursor.getColumnIndex("zq")));
            }
            
            cursor.close();
            
            dbHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
        	LogUtil.error(e);
        }
        return mygameData;
    }
	/**
	 * Gives the same rows and order as getAllGameData but selects fewer columns, leaving
	 * floatflag, count and did unset on each object.
	 */
	public List<InstalledGameData> getAllPlayTimeData() {
		List<InstalledGameData> floatlayerDatas = new ArrayList<InstalledGameData>();
		try {
			SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
			Cursor cursor = db.rawQuery(
					"select uid, id, package, gamename, imageurl, playtime, addtype, lasttime, zq from installedgame order by lasttime desc",
					new String[] {});
			while (cursor.moveToNext()) {
				InstalledGameData floatlayerData = new InstalledGameData();
				floatlayerData.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
				floatlayerData.setId(cursor.getInt(cursor.getColumnIndex("id")));
				floatlayerData.setPackageName(cursor.getString(cursor
						.getColumnIndex("package")));
				floatlayerData.setPlaytime(cursor.getInt(cursor
						.getColumnIndex("playtime")));
				floatlayerData.setName(cursor.getString(cursor
						.getColumnIndex("gamename")));
				floatlayerData.setImageUrl(cursor.getString(cursor
						.getColumnIndex("imageurl")));
				floatlayerData.setAddtype(cursor.getInt(cursor
						.getColumnIndex("addtype")));
				floatlayerData.setLasttime(cursor.getString(cursor
						.getColumnIndex("lasttime")));
				floatlayerData.setZq(cursor.getString(cursor
						.getColumnIndex("zq")));
				floatlayerDatas.add(floatlayerData);
			}

			cursor.close();

			dbHelper.closeDataBase(DBHelper.ReadDB, db);
		} catch (Exception e) {
			LogUtil.error(e);
		}
		return floatlayerDatas;
	}
	
	/**
	 * 读取已经设置成功悬浮窗的包名
	 */
	public List<String> getSettedFloatPackageName(){
		List<String> floatlayerDatas = new ArrayList<String>();
		try {
			SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
			// Matches the exact text 'true', which both saveFloatlayerData methods write. A
			// package whose flag was set to any other string by updateFloatlayerData is left out.
			Cursor cursor = db.rawQuery("select package from installedgame where floatflag = 'true'",null);
			while (cursor.moveToNext()) {
				floatlayerDatas.add(cursor.getString(cursor.getColumnIndex("package")));
			}
			
			cursor.close();
			
			dbHelper.closeDataBase(DBHelper.ReadDB, db);
		} catch (Exception e) {
			LogUtil.error(e);
		}
		return floatlayerDatas;
	}
	
	/**
	 * 读取数据库内的包名
	 */
	public List<String> getFloatPackageName(){
		List<String> floatlayerDatas = new ArrayList<String>();
		try {
			SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
			// Returns every package in the order SQLite yields the rows, with no sorting; it is
			// the same query that getAllInstalledName runs.
			Cursor cursor = db.rawQuery("select package from installedgame",null);
			while (cursor.moveToNext()) {
				floatlayerDatas.add(cursor.getString(cursor.getColumnIndex("package")));
			}
			
			cursor.close();
			
			dbHelper.closeDataBase(DBHelper.ReadDB, db);
		} catch (Exception e) {
			LogUtil.error(e);
		}
		return floatlayerDatas;
	}
	
	/**
	 * 返回在盒子中所有已安装游戏的包名
	 */
	public List<String> getAllInstalledName(){
		List<String> packageName = new ArrayList<String>();
		try {
			SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
			// This result feeds PackageManager.setAllInstalledName after each insert and delete.
			Cursor cursor = db.rawQuery("select package from installedgame", new String[] {});
			while (cursor.moveToNext()) {
				packageName.add(cursor.getString(cursor.getColumnIndex("package")));
			}

			cursor.close();

			dbHelper.closeDataBase(DBHelper.ReadDB, db);
		} catch (Exception e) {
			LogUtil.error(e);
		}
		return packageName;
	}
	
	/**
	 * Sets floatflag on every row with the given package, then republishes the set of packages
	 * whose flag is 'true'. A package with no row leaves the table unchanged.
	 */
	public void updateFloatlayerData(String packageName, String flag){
		try{
			SQLiteDatabase db =dbHelper.getDataBase(DBHelper.WritDB);
			// Without the setTransactionSuccessful call, endTransaction in the finally block rolls
			// the update back.
			db.beginTransaction();
			try {
		        // Both values are bound as parameters, so quotes in the package name need no
		        // escaping.
		        db.execSQL("update installedgame set floatflag = ? where package = ? ", new Object[]{flag,packageName});
		        db.setTransactionSuccessful();
		    } finally {
		    	db.endTransaction();
		    }
			
			dbHelper.closeDataBase(DBHelper.WritDB, db);
		}catch (SQLException e) {
			LogUtil.error(e);
		}
		
		// Runs outside the try, after the write connection is closed, so it happens even when the
		// update failed. Its read opens a connection of its own.
		PackageManager.getInstance(context).setFloatName(getSettedFloatPackageName());
	}
	
	/**
	 * Inserts one row with floatflag fixed to 'true' and lasttime set to now, then refreshes both
	 * cached package lists. uid is not in the column list, so the table's own rule for that column
	 * decides it.
	 */
	public void saveFloatlayerData(InstalledGameData gameData){
		try{
			SQLiteDatabase db =dbHelper.getDataBase(DBHelper.WritDB);
			db.beginTransaction();
			try {
		        // lasttime is written as yyyy-MM-dd HH:mm:ss. Its fixed-width, zero-padded fields
		        // make text order match time order, which the readers' "order by lasttime desc"
		        // depends on.
		        db.execSQL("insert into installedgame(id, package, gamename, imageurl, floatflag, playtime, count, did, addtype, lasttime, zq)" +
		        		" values(?,?,?,?,?,?,?,?,?,?,?) ", 
		        		new Object[]{gameData.getId(), gameData.getPackageName(), gameData.getName(), gameData.getImageUrl(),
		        		"true", gameData.getPlaytime(), gameData.getCount(), gameData.getDid(), gameData.getAddtype(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), gameData.getZq()});
		        db.setTransactionSuccessful();
		    } finally {
		    	db.endTransaction();
		    }
			
			dbHelper.closeDataBase(DBHelper.WritDB, db);
		}catch (Exception e) {
			LogUtil.error(e);
		}
		// The float list is refreshed before the full list, and each read opens its own
		// connection.
		PackageManager.getInstance(context).setFloatName(getSettedFloatPackageName());
		PackageManager.getInstance(context).setAllInstalledName(getAllInstalledName());
	}

	/**
	 * Inserts all items in one transaction. If the second of three inserts throws,
	 * setTransactionSuccessful is never reached and endTransaction rolls back the first, so none
	 * are saved. An empty list commits an empty transaction and still refreshes both lists.
	 */
	public void saveFloatlayerData(List<InstalledGameData> gameDatas){
		try{
			SQLiteDatabase db =dbHelper.getDataBase(DBHelper.WritDB);
			db.beginTransaction();
			try {
				// A new SimpleDateFormat and Date are made for each row, so rows inserted in the
				// same call can differ in lasttime by a second.
				for (InstalledGameData gameData : gameDatas) {
					db.execSQL("insert into installedgame(id, package, gamename, imageurl, floatflag, playtime, count, did, addtype, lasttime, zq)" +
							" values(?,?,?,?,?,?,?,?,?,?,?) ",
							new Object[]{gameData.getId(), gameData.getPackageName(), gameData.getName(), gameData.getImageUrl(),
									"true", gameData.getPlaytime(), gameData.getCount(), gameData.getDid(), gameData.getAddtype(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), gameData.getZq()});
				}
		        db.setTransactionSuccessful();
		    } finally {
		    	db.endTransaction();
		    }
			
			dbHelper.closeDataBase(DBHelper.WritDB, db);
		}catch (Exception e) {
			LogUtil.error(e);
		}
		
		// The refresh runs even after a rollback, so the cached lists then reflect the unchanged
		// table.
		PackageManager.getInstance(context).setFloatName(getSettedFloatPackageName());
		PackageManager.getInstance(context).setAllInstalledName(getAllInstalledName());
	}
	
	/**
	 * Sets playtime on every row of the package. Only SQLException is caught, so other runtime
	 * exceptions reach the caller. The readers fetch playtime with getInt.
	 */
	public void updatePlayTimeData(double playtime, String packagename){
		try{
			SQLiteDatabase db =dbHelper.getDataBase(DBHelper.WritDB);
			db.beginTransaction();
			try {
		        db.execSQL("update installedgame set playtime = ? where package = ? ", new Object[]{playtime,packagename});
		        db.setTransactionSuccessful();
		    } finally {
		    	db.endTransaction();
		    }
			
			dbHelper.closeDataBase(DBHelper.WritDB, db);
		}catch (SQLException e) {
			LogUtil.error(e);
		}
	}
	
	/**
	 * Returns true when no row has both this game name and this package, and false when at least
	 * one does. On error, count stays 0, so the result is true.
	 */
	public boolean queryGameExit(String name, String packagename) {
		int count = 0;
		try {
			SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
			Cursor cursor = db
					.rawQuery(
							"select count(id) from installedgame where gamename = ? and package = ?",
							new String[] {name, packagename});
			while (cursor.moveToNext()) {
				// The count column is looked up by the expression text "count(id)", which SQLite
				// uses as the column name when no alias is given.
				count = cursor.getInt(cursor.getColumnIndex("count(id)"));
			}

			cursor.close();

			dbHelper.closeDataBase(DBHelper.ReadDB, db);
		} catch (Exception e) {
			LogUtil.error(e);
		}

		if(count == 0){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Stamps lasttime with the current time for the package, which moves its rows to the top of
	 * every list ordered by lasttime desc. getGameDataTop then returns it if its addtype is 0.
	 */
	public void updateRunDate(String packagename){
		try{
			SQLiteDatabase db =dbHelper.getDataBase(DBHelper.WritDB);
			db.beginTransaction();
			try {
		        db.execSQL("update installedgame set lasttime = ? where package = ? ", new Object[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),packagename});
		        db.setTransactionSuccessful();
		    } finally {
		    	db.endTransaction();
		    }
			
			dbHelper.closeDataBase(DBHelper.WritDB, db);
		}catch (SQLException e) {
			LogUtil.error(e);
		}
	}
	
	/**
	 * Looks up by package even though the parameter is called name, and did is not selected. With
	 * no match, a blank InstalledGameData is returned.
	 */
	public InstalledGameData getFloatLayerData(String name) {
		InstalledGameData data = new InstalledGameData();
		try {
			SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
			Cursor cursor = db.rawQuery(
					"select uid, id, package, gamename, imageurl, floatflag, playtime, count, addtype, lasttime, zq from installedgame where package = ?",
					new String[] {name});
			// Each row overwrites the same object, so if several rows share the package, the
			// values of the last row returned win.
			while (cursor.moveToNext()) {
				data.setId(cursor.getInt(cursor.getColumnIndex("id")));
				data.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
				data.setPackageName(cursor.getString(cursor
						.getColumnIndex("package")));
				data.setName(cursor.getString(cursor
						.getColumnIndex("gamename")));
				data.setImageUrl(cursor.getString(cursor
						.getColumnIndex("imageurl")));
				data.setFlag(cursor.getString(cursor
						.getColumnIndex("floatflag")));
				data.setPlaytime(cursor.getInt(cursor
						.getColumnIndex("playtime")));
				data.setCount(cursor.getInt(cursor
						.getColumnIndex("count")));
				data.setAddtype(cursor.getInt(cursor
						.getColumnIndex("addtype")));
				data.setLasttime(cursor.getString(cursor
						.getColumnIndex("lasttime")));
				data.setZq(cursor.getString(cursor
						.getColumnIndex("zq")));
			}

			cursor.close();

			dbHelper.closeDataBase(DBHelper.ReadDB, db);
		} catch (Exception e) {
			LogUtil.error(e);
		}
		return data;
	}
	
	/**
	 * Looks up rows by the uid of the passed object and reads only that field from it. It follows
	 * the same last-row-wins and blank-result rules as getFloatLayerData, and did is not selected.
	 */
	public InstalledGameData getPlayTimeData(InstalledGameData gameData) {
		InstalledGameData data = new InstalledGameData();
		try {
			SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
			// The uid int is concatenated into a string because rawQuery takes only String
			// arguments.
			Cursor cursor = db.rawQuery(
					"select uid, id, package, gamename, imageurl, floatflag, playtime,count, addtype, lasttime, zq from installedgame where uid = ?",
					new String[] {gameData.getUid()+""});
			while (cursor.moveToNext()) {
				data.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
				data.setId(cursor.getInt(cursor.getColumnIndex("id")));
				data.setPackageName(cursor.getString(cursor
						.getColumnIndex("package")));
				data.setPlaytime(cursor.getInt(cursor
						.getColumnIndex("playtime")));
				data.setName(cursor.getString(cursor
						.getColumnIndex("gamename")));
				data.setImageUrl(cursor.getString(cursor
						.getColumnIndex("imageurl")));
				data.setFlag(cursor.getString(cursor
						.getColumnIndex("floatflag")));
				data.setCount(cursor.getInt(cursor
						.getColumnIndex("count")));
				data.setAddtype(cursor.getInt(cursor
						.getColumnIndex("addtype")));
				data.setLasttime(cursor.getString(cursor
						.getColumnIndex("lasttime")));
				data.setZq(cursor.getString(cursor
						.getColumnIndex("zq")));
			}

			cursor.close();

			dbHelper.closeDataBase(DBHelper.ReadDB, db);
		} catch (Exception e) {
			LogUtil.error(e);
		}
		return data;
	}
	
	/**
	 * Removes every row for the package, then refreshes both cached package lists even if the
	 * delete failed.
	 */
	public void deleteGameData(String packageName){
		try{
			SQLiteDatabase db =dbHelper.getDataBase(DBHelper.WritDB);
			db.beginTransaction();
			try {
		        db.execSQL("delete from installedgame where package = ? ", new Object[]{packageName});
		        db.setTransactionSuccessful();
		    } finally {
		    	db.endTransaction();
		    }
			
			dbHelper.closeDataBase(DBHelper.WritDB, db);
		}catch (SQLException e) {
			LogUtil.error(e);
		}
		PackageManager.getInstance(context).setFloatName(getSettedFloatPackageName());
		PackageManager.getInstance(context).setAllInstalledName(getAllInstalledName());
	}
	
	/**
	 * Passing null as the where clause deletes every row in installedgame. Unlike the other
	 * row-removing write, this does not refresh the PackageManager lists, so they keep the old
	 * names until a later write refreshes them.
	 */
	public void cleanDB(){
		try{
			SQLiteDatabase db =dbHelper.getDataBase(DBHelper.WritDB);
			db.beginTransaction();
			try {
		        db.delete("installedgame", null, null);
		        db.setTransactionSuccessful();
		    } finally {
		    	db.endTransaction();
		    }
			
			dbHelper.closeDataBase(DBHelper.WritDB, db);
		}catch (SQLException e) {
			LogUtil.error(e);
		}
	}
}
