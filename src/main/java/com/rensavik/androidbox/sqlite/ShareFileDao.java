/*
 * Keeps the sharefile table of a DBHelper database: listing rows newest id first, inserting a
 * received share with state 0 and the current time, changing one row's state, and deleting one row
 * or all rows. getInstance creates one shared object that initialises and holds the DBHelper
 * singleton. Each method takes a handle with getDataBase and gives it back with closeDataBase, and
 * database errors are logged instead of thrown.
 */
package com.rensavik.androidbox.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rensavik.androidbox.common.ShareFileEntity;
import com.rensavik.androidbox.gametools.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShareFileDao {
	private Context context;
	private DBHelper dbHelper;
	private static ShareFileDao shareFileDao;
	
	/**
	 * dbHelper is always null in a fresh object, so DBHelper is initialised with this context
	 * whenever this constructor runs, which getInstance limits to the first call.
	 */
	private ShareFileDao(Context context){
		this.context=context;
		if(dbHelper==null){
			DBHelper.init(context);
			dbHelper=DBHelper.getInstance();	
		}
	}
	
	/**
	 * The context given on any call after the first is ignored.
	 */
	public static ShareFileDao getInstance(Context context){
		if(shareFileDao==null){
			shareFileDao=new ShareFileDao(context);
		}
		return shareFileDao;
	}

	public List<ShareFileEntity> getAllShareFile(){
		List<ShareFileEntity> shareEntityList=new ArrayList<ShareFileEntity>();
		try{
			// Reads open with DBHelper.ReadDB and writes with WritDB, and each close passes the same mode
			// back.
			SQLiteDatabase db = dbHelper.getDataBase(DBHelper.ReadDB);
			// Rows come back in descending id order, so the newest insert is first; size is read
			// as a float and recevicetime as text. If a read throws, the rows gathered so far are
			// returned and the cursor and handle are not handed back.
			Cursor cursor = db.rawQuery("select id,packagename,gamename,imageurl,size,version,state,recevicetime from sharefile order by id desc",new String[]{});
			ShareFileEntity sfData;
			while(cursor.moveToNext()) {
				sfData=new ShareFileEntity();
				sfData.setId(cursor.getInt(cursor.getColumnIndex("id")));
				sfData.setPackagename(cursor.getString(cursor.getColumnIndex("packagename")));
				sfData.setGamename(cursor.getString(cursor.getColumnIndex("gamename")));
				sfData.setImageurl(cursor.getString(cursor.getColumnIndex("imageurl")));
				sfData.setFilepath(sfData.getImageurl()); // the table has no path column: the file's path is kept in imageurl
				sfData.setSize(cursor.getFloat(cursor.getColumnIndex("size")));
				sfData.setVersion(cursor.getString(cursor.getColumnIndex("version")));
				sfData.setState(cursor.getInt(cursor.getColumnIndex("state")));
				sfData.setRecevicetime(cursor.getString(cursor.getColumnIndex("recevicetime")));
				shareEntityList.add(sfData);
			}
			cursor.close();
			dbHelper.closeDataBase(DBHelper.ReadDB, db);
		}catch (Exception e){
			LogUtil.error(e);
		}
		return shareEntityList;
	}
	
	/**
	 * Sets state on the row with the given id; an id with no row changes nothing and raises no
	 * error.
	 */
	public void updateStateData(int state,int id){
		try {		
			SQLiteDatabase db=dbHelper.getDataBase(DBHelper.WritDB);
			db.beginTransaction();
			try {
				db.execSQL("update sharefile set state = ? where id = ? "
							,new Object[] {state,id});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			dbHelper.closeDataBase(DBHelper.WritDB, db);
		} catch (SQLException e) {
			LogUtil.error(e);
		}
	}
	
	/**
	 * Inserts with state fixed at 0 and recevicetime bound from a java.util.Date, which execSQL
	 * stores as the Date's toString text, later read back as a string by getAllShareFile.
	 */
	public void saveShareData(ShareFileEntity sfData){
		try {		
			SQLiteDatabase db=dbHelper.getDataBase(DBHelper.WritDB);
			db.beginTransaction();
			try {
				db.execSQL(
						"insert into sharefile(packagename,gamename,imageurl,size,version,state,recevicetime) values(?,?,?,?,?,?,?) "
							,new Object[] {
								sfData.getPackagename(),
								sfData.getGamename(),
								sfData.getFilepath(), // kept in imageurl (never set otherwise) so history delete finds the file
								sfData.getSize(),
								sfData.getVersion(),
								0,
								new Date()
						});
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
	 * Deletes the row whose id equals the given text; only SQLException is caught, and the handle
	 * is given back only when the delete succeeds.
	 */
	public void deleteShareData(String id) {
		try {
			SQLiteDatabase db=dbHelper.getDataBase(DBHelper.WritDB);
			db.beginTransaction();
			try {
				db.execSQL(
						"delete from sharefile where id = ? "
						,new Object[] {
							id
							});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			dbHelper.closeDataBase(DBHelper.WritDB, db);
		} catch (SQLException e) {
			LogUtil.error(e);
		}
	}
	
	public void cleanDB(){
		try {  
			SQLiteDatabase db=dbHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();  
            try {  
                // A null where clause makes delete remove every sharefile row while the table
                // itself stays.
                db.delete("sharefile", null , null);  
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
