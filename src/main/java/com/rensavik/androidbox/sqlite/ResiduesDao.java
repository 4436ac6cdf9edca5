/*
 * Reads and writes rows of the residues, cleanfile and searchdb tables through one shared
 * DBHelperResidues helper, returning FilesData, CleanFile or title lists. getInstance builds the
 * single object, whose constructor asks the helper to create the database before opening it. Each
 * public method is synchronized on that object and fetches its own handle from the helper, so the
 * db field only holds the handle of the latest call. The list, save and delete methods run their
 * SQL inside a transaction and close the handle once done. Errors are logged and become an empty
 * or partial list, a skipped write or a default answer.
 */
package com.rensavik.androidbox.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rensavik.androidbox.common.CleanFile;
import com.rensavik.androidbox.common.FilesData;
import com.rensavik.androidbox.gametools.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResiduesDao {
	private Context context;
	private  DBHelperResidues dbHelper;
	private  SQLiteDatabase db;
	private static ResiduesDao residuesDao;

	/**
	 * The helper's createDataBase is called before the first open; an IOException from it is only
	 * printed, and the constructor still goes on to open a writable handle.
	 */
	private ResiduesDao(Context context) {
		this.context = context;
		// dbHelper is an instance field, so it is always null in a new object and the helper is
		// initialised with this context each time the constructor runs.
		if (dbHelper == null) {
			DBHelperResidues.init(context);
			dbHelper = DBHelperResidues.getInstance();
		}
		try {
			dbHelper.createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
		db = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Builds the object only on the first call; the context passed on any later call is ignored.
	 */
	public static ResiduesDao getInstance(Context context) {
		if (null == residuesDao) {
			residuesDao = new ResiduesDao(context);
		}
		return residuesDao;
	}
	
	/**
	 * 根据包名查找文件列表
	 */
	public  synchronized List<FilesData> getFiles(String packagename) {
		// Lists the residues rows whose packagename equals the argument, filling id, name,
		// packagename and filepath. On any error the rows read so far are returned, the
		// transaction ends without being marked successful, and the cursor and handle are still
		// closed in the finally block.
		db = dbHelper.getReadableDatabase();
		db.beginTransaction();
		List<FilesData> fileDataList = new ArrayList<FilesData>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
					"select id,name, packagename,filepath from residues where packagename = ? "
					,new String [] {
					packagename
					});
			while (cursor.moveToNext()) {
				FilesData fileData = new FilesData();
				fileData.setId(cursor.getInt(cursor.getColumnIndex("id")));
				fileData.setFileName(cursor.getString(cursor.getColumnIndex("name")));
				fileData.setPackagename(cursor.getString(cursor.getColumnIndex("packagename")));
				fileData.setFilepath(cursor.getString(cursor.getColumnIndex("filepath")));
				fileDataList.add(fileData);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.error(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
			db.close();
		}
		return fileDataList;
	}
	
	/**
	 * 获取所有遗留数据
	 */
	
	public  synchronized List<FilesData> getResiduesFileList(){
		// Same flow as getFiles but over the whole residues table and without the id column, so
		// setId is never called on these objects.
		db = dbHelper.getReadableDatabase();
		db.beginTransaction();
		List<FilesData> residueFileList = new ArrayList<FilesData>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
					"select name, packagename, filepath from residues"
					,new String [] {
					});
			while (cursor.moveToNext()) {
				FilesData fileData = new FilesData();
				fileData.setFileName(cursor.getString(cursor.getColumnIndex("name")));
				fileData.setPackagename(cursor.getString(cursor.getColumnIndex("packagename")));
				fileData.setFilepath(cursor.getString(cursor.getColumnIndex("filepath")));
				residueFileList.add(fileData);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.error(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
			db.close();
		}
		return residueFileList;
	}

	/**
	 * 获取所有垃圾数据
	 */
	public  synchronized List<CleanFile> getCleanFileList(){
		// Reads every cleanfile row into a CleanFile with name, packagename and filepath, using
		// the same transaction and close steps as getFiles.
		db = dbHelper.getReadableDatabase();
		db.beginTransaction();
		List<CleanFile> cleanFileList = new ArrayList<CleanFile>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
					"select name, packagename, filepath from cleanfile"
					,new String [] {
					});
			while (cursor.moveToNext()) {
				CleanFile fileData = new CleanFile();
				fileData.setName(cursor.getString(cursor.getColumnIndex("name")));
				fileData.setPackagename(cursor.getString(cursor.getColumnIndex("packagename")));
				fileData.setFilepath(cursor.getString(cursor.getColumnIndex("filepath")));
				cleanFileList.add(fileData);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.error(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
			db.close();
		}
		return cleanFileList;
	}
	
	/**
	 * Adds one cleanfile row from the object's name, packagename and filepath. If execSQL throws,
	 * the transaction is rolled back, db.close is skipped and the error is logged.
	 */
	public  synchronized void saveResiduesData(CleanFile cleanData){
		try {		
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL(
						"insert into cleanfile(name, packagename, filepath) values(?,?,?) "
							,new Object[] {
								cleanData.getName(),
								cleanData.getPackagename(),
								cleanData.getFilepath()
						});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();	
		} catch (Exception e) {
			LogUtil.error(e);
		}
	}
	
	/**
	 * 判断是否尚不存在，不存在时返回true
	 */
	public  synchronized boolean queryIsResiduesData(String packagename,String filepath) {
		// Counts cleanfile rows matching both packagename and filepath and answers true when there
		// are none. String.valueOf turns a null argument into the text "null", so null is never
		// bound. If the query throws, count stays 0 and the answer is true.
		int count = 0;
		try {
			db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("select count(id) from cleanfile where packagename = ? and filepath = ?",
					new String[] {String.valueOf(packagename), String.valueOf(filepath)});
			while (cursor.moveToNext()) {
				// The column is read by the label "count(id)", which SQLite gives an unaliased
				// aggregate; the query yields one row, so the loop body runs once.
				count = cursor.getInt(cursor.getColumnIndex("count(id)"));
			}
			cursor.close();
		} catch (Exception e) {
			LogUtil.error(e);
		}
		return count == 0;
	}
	
	/**
	 * Removes every cleanfile row with exactly that name. Only SQLException is caught here, so
	 * other runtime exceptions reach the caller.
	 */
	public  synchronized void deleteResiduesData(String name) {
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL(
						"delete from cleanfile where name = ? "
						,new String[] {
							name
							});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();	
		} catch (SQLException e) {
			LogUtil.error(e);
		}
	}
	
	public  synchronized List<String> getSearchList(String keyword){
		db = dbHelper.getReadableDatabase();
		db.beginTransaction();
		List<String> suggest =new ArrayList<String>();  
		Cursor cursor = null;
		try {
			// Title may match anywhere, while en and entitle match only as a prefix: for keyword
			// "ab" the binds are "%ab%", "ab%", "ab%", so a row with en "abc" matches but one with
			// en "xabc" matches only if its title contains "ab". Any % or _ in the keyword acts as
			// a wildcard, and only the title column of each match is returned.
			String sql = "SELECT  * FROM searchdb where title like ? or en like ? or entitle like ?";
			cursor = db.rawQuery(sql, new String[] {"%" + keyword + "%", keyword + "%", keyword + "%"});
			while(cursor.moveToNext()){  
			   suggest.add(cursor.getString(cursor.getColumnIndex("title"))) ;  
			}  
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.error(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
			db.close();
		}
		return suggest;
	}
}
