/*
 * Keeps SQLite records of finished downloads, active download tasks, ignored update packages and
 * unzip jobs, and turns rows into AppData, DownMissonData and UnzipData objects. One instance is
 * built lazily by getInstance, and all instances share one static DBHelper that is set up on first
 * construction. Readers copy cursor columns by name into setters. When nothing matches or an error
 * is logged, they return null, an empty object or an empty list. The task list joins stored rows
 * with live per-thread speeds held in DownloadUtil.speedData, which updateDownMissonSpeed fills in
 * memory. Finished-download rows are mostly changed by package name, and task rows by app_id.
 */
package com.rensavik.androidbox.sqlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.common.UnzipData;
import com.rensavik.androidbox.downmanager.DownloadUtil;
import com.rensavik.androidbox.gametools.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the download tables onDonefile, t_down_misson, t_update_ignore and unzipinstall, plus
 * a counter kept in shared preferences. Every method opens the database through the shared helper
 * and hands it back with the same mode it opened with: DBHelper.ReadDB for queries, WritDB for writes.
 */
public class DownFileDao {
    /**
     * Context passed to the first getInstance call; later calls never replace it because the
     * instance is reused.
     */
    private final Context context;
    /**
     * Set by the first getInstance call and returned unchanged from then on.
     */
    private static DownFileDao downFileDao = null;
    /**
     * Static so that one helper serves every query here; it is set at most once, in the
     * constructor, while still null.
     */
    private static DBHelper openHelper;

    /**
     * Initialises DBHelper from the given context only when no helper is held yet, so the database
     * is bound to the context seen first.
     */
    private DownFileDao(final Context context) {
        this.context = context;
        if (openHelper == null) {
            DBHelper.init(context);
            openHelper = DBHelper.getInstance();
        }
    }

    /**
     * Later calls ignore their context argument and get the instance built from the first one.
     */
    public static DownFileDao getInstance(final Context context) {
        if (downFileDao != null) {
            return downFileDao;
        }

        downFileDao = new DownFileDao(context);
        return downFileDao;
    }

    /**
     * 查询已经下载的数据
     *
     * @param id 应用 id
     */
    public AppData getDownloadedData(int id) {
        // Returns null in three cases: getDataBase gives null, no onDonefile row has this app_id,
        // or any exception is thrown. The id is bound as text, for example 42 becomes "42".
        AppData data = null;
        try {
            SQLiteDatabase db = openHelper.getDataBase(DBHelper.ReadDB);
            // With a null database the query is skipped and the method returns null, not an empty
            // object.
            if (db != null) {
                Cursor cursor = db.rawQuery(
                        "select app_id, name, ico_url ,size,version,apk_path,grade,version_code,package_name,token,state ,zq,did from onDonefile where app_id=?",
                        new String[]{"" + id});
                // A placeholder is created before it is known whether a row exists; the else
                // branch below drops it again.
                data = new AppData();
                // Only the first matching row is read. Further rows with the same app_id, which
                // saveDownloadedData can produce because it inserts without checking, are ignored.
                if (cursor.moveToNext()) {
                    data.setId(cursor.getInt(cursor.getColumnIndex("app_id")));
                    data.setName(cursor.getString(cursor.getColumnIndex("name")));
                    data.setImageUrl(cursor.getString(cursor.getColumnIndex("ico_url")));
                    data.setSize(cursor.getFloat(cursor.getColumnIndex("size")));
                    data.setVersion(cursor.getString(cursor.getColumnIndex("version")));
                    data.setApkPath(cursor.getString(cursor.getColumnIndex("apk_path")));
                    data.setGrade(cursor.getInt(cursor.getColumnIndex("grade")));
                    data.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                    data.setVerionCode(cursor.getInt(cursor.getColumnIndex("version_code")));
                    data.setToken(cursor.getString(cursor.getColumnIndex("token")));
                    data.setZq(cursor.getString(cursor.getColumnIndex("zq")));
                    data.setDid(cursor.getInt(cursor.getColumnIndex("did")));
                    data.setState(cursor.getInt(cursor.getColumnIndex("state")));
                } else {
                    // Callers tell "no finished download" apart by testing for null.
                    data = null;
                }
                cursor.close();
                // The database is handed back in ReadDB mode, the same mode it was opened with.
                openHelper.closeDataBase(DBHelper.ReadDB, db);
            }
        } catch (Exception e) {
            // Any failure is reported the same way as a missing row, as null, after being logged.
            LogUtil.error(e);
            data = null;
        }
        return data;
    }

    /**
     * 查询已经下载的数据
     *
     * @param apkPath 安装包路径
     */
    @SuppressLint("NewApi")
    public AppData getDownloadedData(String apkPath) {
        // This lookup by apk_path selects no package_name, version_code or state, so those AppData
        // fields keep their defaults in the result.
        AppData data = null;
        try {
            SQLiteDatabase db = openHelper.getDataBase(DBHelper.ReadDB);
            // There is no null check on db here; a null database throws inside the try and the
            // method returns null.
            db.beginTransaction();
            Cursor cursor = db.rawQuery(
                    "select app_id, name, ico_url ,size,version,apk_path,grade,token , zq,did from onDonefile where apk_path=?",
                    new String[]{"" + apkPath});
            data = new AppData();
            if (cursor.moveToNext()) {
                data.setId(cursor.getInt(cursor.getColumnIndex("app_id")));
                data.setName(cursor.getString(cursor.getColumnIndex("name")));
                data.setImageUrl(cursor.getString(cursor.getColumnIndex("ico_url")));
                data.setSize(cursor.getFloat(cursor.getColumnIndex("size")));
                data.setVersion(cursor.getString(cursor.getColumnIndex("version")));
                data.setApkPath(cursor.getString(cursor.getColumnIndex("apk_path")));
                data.setGrade(cursor.getInt(cursor.getColumnIndex("grade")));
                data.setToken(cursor.getString(cursor.getColumnIndex("token")));
                data.setZq(cursor.getString(cursor.getColumnIndex("zq")));
                data.setDid(cursor.getInt(cursor.getColumnIndex("did")));
            } else {
                data = null;
            }
            cursor.close();
            // Nothing is written, so marking the transaction successful only closes the read
            // cleanly before the database is handed back.
            db.setTransactionSuccessful();
            db.endTransaction();
            openHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
            LogUtil.error(e);
            data = null;
        }
        return data;
    }

    /**
     * 查询已经下载的数据
     *
     * @param packagename 包名
     */
    @SuppressLint("NewApi")
    public AppData getDownloadedDataid(String packagename) {
        // Looks up by package_name with the same column subset as the apk_path lookup, so package
        // name, version code and state are not filled in the result.
        AppData data = null;
        try {
            SQLiteDatabase db = openHelper.getDataBase(DBHelper.ReadDB);
            db.beginTransaction();
            Cursor cursor = db.rawQuery(
                    "select app_id, name, ico_url ,size,version,apk_path,grade,token,zq,did from onDonefile where package_name=?",
                    new String[]{"" + packagename});
            data = new AppData();
            if (cursor.moveToNext()) {
                data.setId(cursor.getInt(cursor.getColumnIndex("app_id")));
                data.setName(cursor.getString(cursor.getColumnIndex("name")));
                data.setImageUrl(cursor.getString(cursor.getColumnIndex("ico_url")));
                data.setSize(cursor.getFloat(cursor.getColumnIndex("size")));
                data.setVersion(cursor.getString(cursor.getColumnIndex("version")));
                data.setApkPath(cursor.getString(cursor.getColumnIndex("apk_path")));
                data.setGrade(cursor.getInt(cursor.getColumnIndex("grade")));
                data.setToken(cursor.getString(cursor.getColumnIndex("token")));
                data.setZq(cursor.getString(cursor.getColumnIndex("zq")));
                data.setDid(cursor.getInt(cursor.getColumnIndex("did")));
            } else {
                data = null;
            }
            cursor.close();
            db.setTransactionSuccessful();
            db.endTransaction();
            openHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
            LogUtil.error(e);
            data = null;
        }
        return data;
    }

    @SuppressLint("NewApi")
    public List<AppData> getDownloadedInstallData() {
        // Returns every finished-download row, ordered by descending id. The table's own id is
        // selected but not used: the AppData id is taken from app_id. With no rows the list is
        // empty. If an error happens partway through, the rows read so far are still returned.
        final List<AppData> alist = new ArrayList<>();
        try {
            SQLiteDatabase db = openHelper.getDataBase(DBHelper.ReadDB);
            db.beginTransaction();
            Cursor cursor = db.rawQuery(
                    "select id, app_id, name, ico_url ,size,version,apk_path,grade,version_code,package_name,token, state,zq ,did from ondonefile order by id desc",
                    new String[]{});
            while (cursor.moveToNext()) {
                AppData data = new AppData();
                data.setId(cursor.getInt(cursor.getColumnIndex("app_id")));
                data.setName(cursor.getString(cursor.getColumnIndex("name")));
                data.setImageUrl(cursor.getString(cursor.getColumnIndex("ico_url")));
                data.setSize(cursor.getFloat(cursor.getColumnIndex("size")));
                data.setVersion(cursor.getString(cursor.getColumnIndex("version")));
                data.setApkPath(cursor.getString(cursor.getColumnIndex("apk_path")));
                data.setGrade(cursor.getInt(cursor.getColumnIndex("grade")));
                data.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                data.setVerionCode(cursor.getInt(cursor.getColumnIndex("version_code")));
                data.setState(cursor.getInt(cursor.getColumnIndex("state")));
                data.setToken(cursor.getString(cursor.getColumnIndex("token")));
                data.setZq(cursor.getString(cursor.getColumnIndex("zq")));
                data.setDid(cursor.getInt(cursor.getColumnIndex("did")));
                alist.add(data);
            }
            cursor.close();
            db.setTransactionSuccessful();
            db.endTransaction();
            openHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return alist;
    }

    /**
     * 保存下载完成的文件
     *
     * @param data
     */
    @SuppressLint("NewApi")
    public synchronized void saveDownloadedData(AppData data) {
        // Synchronized, so it runs one at a time with the other synchronized writers on this
        // instance. Each call inserts a new row without checking for an earlier one. Only
        // SQLException is caught; a null data argument throws NullPointerException to the caller.
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();
            try {
                db.execSQL(
                        "insert into onDonefile(app_id, name, ico_url ,size,version,apk_path,grade,version_code,package_name,state,token,zq,did) values(?,?,?,?,?,?,?,?,?,?,?,?,?) ",
                        new Object[]{data.getId(), data.getName(), data.getImageUrl(), data.getSize(),
                                data.getVersion(), data.getApkPath(), data.getGrade(), data.getVerionCode(),
                                data.getPackageName(), data.getState(), data.getToken(), data.getZq(),
                                data.getDid()});
                db.setTransactionSuccessful();
            } finally {
                // endTransaction in finally rolls the insert back unless setTransactionSuccessful
                // was reached, that is, unless execSQL succeeded.
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }
    }

    public AppData getDownedAppdata(String packagename) {
        // Never returns null: with no match, or after an error, it returns an empty AppData. The
        // loop overwrites the same object for every row, so the last row visited wins. Rows come
        // newest id first, so the oldest row wins. Example: ids 9 and 5 for one package are read
        // in that order, and the fields of id 5 remain.
        AppData data = new AppData();
        try {
            SQLiteDatabase db = openHelper.getDataBase(DBHelper.ReadDB);
            db.beginTransaction();
            Cursor cursor = db.rawQuery(
                    "select id, app_id, name, ico_url ,size,version,apk_path,grade,version_code,package_name,token,zq, state,did from ondonefile where package_name = ? order by id desc",
                    new String[]{packagename});
            while (cursor.moveToNext()) {
                data.setId(cursor.getInt(cursor.getColumnIndex("app_id")));
                data.setName(cursor.getString(cursor.getColumnIndex("name")));
                data.setImageUrl(cursor.getString(cursor.getColumnIndex("ico_url")));
                data.setSize(cursor.getFloat(cursor.getColumnIndex("size")));
                data.setVersion(cursor.getString(cursor.getColumnIndex("version")));
                data.setApkPath(cursor.getString(cursor.getColumnIndex("apk_path")));
                data.setGrade(cursor.getInt(cursor.getColumnIndex("grade")));
                data.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                data.setVerionCode(cursor.getInt(cursor.getColumnIndex("version_code")));
                data.setState(cursor.getInt(cursor.getColumnIndex("state")));
                data.setToken(cursor.getString(cursor.getColumnIndex("token")));
                data.setZq(cursor.getString(cursor.getColumnIndex("zq")));
                data.setDid(cursor.getInt(cursor.getColumnIndex("did")));
            }
            cursor.close();
            db.setTransactionSuccessful();
            db.endTransaction();
            openHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return data;
    }

    /**
     * Writes the fixed state value 3 to every onDonefile row of the package. The three methods
     * that follow differ only in the value written: 3, 1 or 0.
     */
    public synchronized void updateDownLoadinstalledState(String packagename) {
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();
            try {
                db.execSQL("update ondonefile set state = ? where package_name = ? ",
                        new Object[]{3, packagename});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }
    }

    /**
     * Same update as above, but writes state 1 to every onDonefile row of the package.
     */
    public synchronized void updateDownLoadinstState(String packagename) {
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();
            try {
                db.execSQL("update ondonefile set state = ? where package_name = ? ",
                        new Object[]{1, packagename});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }
    }

    /**
     * Same update again, but writes state 0 to every row for the package. A package with no rows
     * is left unchanged and raises no error.
     */
    public synchronized void updateDownloadedState(String packagename) {
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();
            try {
                db.execSQL("update ondonefile set state = ? where package_name = ? ",
                        new Object[]{0, packagename});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }
    }

    /**
     * Deletes the whole finished-download record for the package, not just its state. It matches
     * on package_name, where deleteDownInstall matches on app_id.
     */
    public synchronized void DeltetDownloadedState(String packagename) {
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();
            try {
                db.execSQL("delete from onDonefile where package_name = ? ",
                        new Object[]{packagename});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }
    }

    public DownMissonData getDownMissonData(int id) {
        // Returns null when no task row exists. appId and id are both taken from the argument
        // rather than the column. The ico_url column fills both icoUrl and imageUrl.
        DownMissonData missonData = null;
        try {
            SQLiteDatabase db = openHelper.getDataBase(DBHelper.ReadDB);
            db.beginTransaction();
            // 查询本地数据库，判断是否有正在下载或者暂停的记录
            Cursor cursor = db.rawQuery(
                    "select app_id, name, ico_url ,progress,state,apk_url,size,token,ver,grade,version_code,package_name,zq,did from t_down_misson where app_id = ?",
                    new String[]{"" + id});
            // Only the first task row for the app_id is read.
            if (cursor.moveToNext()) {
                missonData = new DownMissonData();
                missonData.setAppId(id);
                missonData.setName(cursor.getString(cursor.getColumnIndex("name")));
                missonData.setIcoUrl(cursor.getString(cursor.getColumnIndex("ico_url")));
                missonData.setApkUrl(cursor.getString(cursor.getColumnIndex("apk_url")));
                missonData.setProgress(cursor.getInt(cursor.getColumnIndex("progress")));
                missonData.setState(cursor.getInt(cursor.getColumnIndex("state")));
                missonData.setId(id);
                missonData.setImageUrl(cursor.getString(cursor.getColumnIndex("ico_url")));
                missonData.setSize(cursor.getFloat(cursor.getColumnIndex("size")));
                missonData.setToken(cursor.getString(cursor.getColumnIndex("token")));
                missonData.setVersion(cursor.getString(cursor.getColumnIndex("ver")));
                missonData.setGrade(cursor.getInt(cursor.getColumnIndex("grade")));
                missonData.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                missonData.setZq(cursor.getString(cursor.getColumnIndex("zq")));
                missonData.setDid(cursor.getInt(cursor.getColumnIndex("did")));
                missonData.setVerionCode(cursor.getInt(cursor.getColumnIndex("version_code")));
                LogUtil.debug("downMissonData name: " + missonData.getName() + "downMissonData state: " + missonData.getState());
            }
            cursor.close();
            db.setTransactionSuccessful();
            db.endTransaction();
            openHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return missonData;
    }

    /**
     * 下载列表
     */
    public List<DownMissonData> getDownMissonDataList() {
        // Rows come in descending rowid order. Each task also gets a speed: the sum of its
        // per-thread entries in DownloadUtil.speedData, but only while its state equals
        // DownMissionState.ING; otherwise the speed is 0.
        final List<DownMissonData> result = new ArrayList<>();
        try {
            SQLiteDatabase db = openHelper.getDataBase(DBHelper.ReadDB);
            // 查询本地数据库，判断是否有正在下载或者暂停的记录
            Cursor cursor = db
                    .rawQuery(
                            "select app_id, name, ico_url ,progress,state,apk_url,size,token,ver,grade,version_code,package_name,zq,did from t_down_misson order by rowid desc",
                            null);
            while (cursor.moveToNext()) {
                DownMissonData downMissonData = new DownMissonData();
                downMissonData.setAppId(cursor.getInt(cursor.getColumnIndex("app_id")));
                downMissonData.setName(cursor.getString(cursor.getColumnIndex("name")));
                downMissonData.setIcoUrl(cursor.getString(cursor.getColumnIndex("ico_url")));
                downMissonData.setApkUrl(cursor.getString(cursor.getColumnIndex("apk_url")));
                downMissonData.setProgress(cursor.getInt(cursor.getColumnIndex("progress")));
                downMissonData.setState(cursor.getInt(cursor.getColumnIndex("state")));
                downMissonData.setId(cursor.getInt(cursor.getColumnIndex("app_id")));
                downMissonData.setImageUrl(cursor.getString(cursor.getColumnIndex("ico_url")));
                downMissonData.setSize(cursor.getFloat(cursor.getColumnIndex("size")));
                downMissonData.setToken(cursor.getString(cursor.getColumnIndex("token")));
                downMissonData.setVersion(cursor.getString(cursor.getColumnIndex("ver")));
                downMissonData.setGrade(cursor.getInt(cursor.getColumnIndex("grade")));
                downMissonData.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                downMissonData.setZq(cursor.getString(cursor.getColumnIndex("zq")));
                downMissonData.setVerionCode(cursor.getInt(cursor.getColumnIndex("version_code")));
                downMissonData.setDid(cursor.getInt(cursor.getColumnIndex("did")));

                // Starts at 0 so that tasks that are paused or have no recorded speed show no
                // speed.
                float tSpeed = 0;
                // Both conditions must hold. A downloading task with no speed entries yet gets 0,
                // and stale entries of a stopped task are not counted.
                if (DownloadUtil.speedData.containsKey(downMissonData.getAppId())
                        && downMissonData.getState() == DataTypeMap.DownMissionState.ING) {// 如果在下载中

                    // The cast relies on updateDownMissonSpeed being the code that stores these
                    // maps, keyed by thread id.
                    final ConcurrentHashMap<Integer, Float> ts = (ConcurrentHashMap<Integer, Float>) DownloadUtil.speedData.get(downMissonData.getAppId());

                    // Adds up every thread's last reported speed. Example: {0=120.5, 1=80.0} gives
                    // 200.5. The iterator of a ConcurrentHashMap does not fail while other threads
                    // write to it, but the sum may mix older and newer values.
                    for (final Iterator<Map.Entry<Integer, Float>> iter = ts.entrySet().iterator(); iter.hasNext(); ) {
                        final Map.Entry<Integer, Float> entry = iter.next();
                        tSpeed += entry.getValue();
                    }
                }
                downMissonData.setSpeed(tSpeed);
                result.add(downMissonData);
            }
            cursor.close();
            openHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return result;
    }

    /**
     * 按应用 id 查询下载任务
     */
    public DownMissonData getDownMissonData(String appId) {
        // Same as the int lookup, except that id and appId are read from the column, and no
        // transaction is opened. A null argument is turned into the text "null" by the string
        // concatenation.
        DownMissonData missonData = null;
        try {
            SQLiteDatabase db = openHelper.getDataBase(DBHelper.ReadDB);
            // 查询本地数据库，判断是否有正在下载或者暂停的记录
            Cursor cursor = db
                    .rawQuery(
                            "select app_id, name, ico_url ,progress,state,apk_url,size,token,ver,grade,version_code,package_name,zq,did from t_down_misson where app_id = ?",
                            new String[]{"" + appId});
            if (cursor.moveToNext()) {
                missonData = new DownMissonData();
                missonData.setAppId(cursor.getInt(cursor.getColumnIndex("app_id")));
                missonData.setName(cursor.getString(cursor.getColumnIndex("name")));
                missonData.setIcoUrl(cursor.getString(cursor.getColumnIndex("ico_url")));
                missonData.setApkUrl(cursor.getString(cursor.getColumnIndex("apk_url")));
                missonData.setProgress(cursor.getInt(cursor.getColumnIndex("progress")));
                missonData.setState(cursor.getInt(cursor.getColumnIndex("state")));
                missonData.setId(cursor.getInt(cursor.getColumnIndex("app_id")));
                missonData.setImageUrl(cursor.getString(cursor.getColumnIndex("ico_url")));
                missonData.setSize(cursor.getFloat(cursor.getColumnIndex("size")));
                missonData.setToken(cursor.getString(cursor.getColumnIndex("token")));
                missonData.setVersion(cursor.getString(cursor.getColumnIndex("ver")));
                missonData.setGrade(cursor.getInt(cursor.getColumnIndex("grade")));
                missonData.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                missonData.setZq(cursor.getString(cursor.getColumnIndex("zq")));
                missonData.setDid(cursor.getInt(cursor.getColumnIndex("did")));
                missonData.setVerionCode(cursor.getInt(cursor.getColumnIndex("version_code")));
            }
            cursor.close();
            openHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return missonData;
    }

    /**
     * 保存下载任务
     */
    public void saveDownMissonData(DownMissonData missonData) {
        // Inserts a new task row each time, with no check for an existing app_id. The task readers
        // return only the first matching row.
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();
            try {
                db.execSQL(
                        "insert into t_down_misson(app_id, name, ico_url ,progress,state,apk_url,size,token,ver,grade,version_code,package_name,zq,did) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?) ",
                        new Object[]{missonData.getAppId(), missonData.getName(), missonData.getIcoUrl(),
                                missonData.getProgress(), missonData.getState(), missonData.getApkUrl(),
                                missonData.getSize(), missonData.getToken(), missonData.getVersion(),
                                missonData.getGrade(), missonData.getVerionCode(), missonData.getPackageName(),
                                missonData.getZq(), missonData.getDid()});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }
    }

    /**
     * 保存忽略更新的包名
     */
    public void saveIgnoreUpdateData(String packagename) {
        // Adds a package name to the set read by getIgnoreUpdateList. deleteIgnoreUpdateData
        // removes every row with that name.
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();
            try {
                db.execSQL("insert into t_update_ignore(package_name) values(?) ",
                        new Object[]{packagename});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }
    }

    /**
     * 删除忽略更新的包名
     */
    public void deleteIgnoreUpdateData(String packagename) {
        // Deletes all t_update_ignore rows for the name; a name that is not stored causes no
        // change and no error.
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();
            try {
                db.execSQL("delete from t_update_ignore where package_name = ? ",
                        new Object[]{packagename});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }
    }

    /**
     * 忽略更新列表
     */
    public List<String> getIgnoreUpdateList() {
        // Returns the names in whatever order the query yields, since there is no ORDER BY; the
        // list is empty on error.
        final List<String> result = new ArrayList<>();
        try {
            SQLiteDatabase db = openHelper.getDataBase(DBHelper.ReadDB);
            Cursor cursor = db
                    .rawQuery(
                            "select package_name  from t_update_ignore",
                            null);
            while (cursor.moveToNext()) {
                // Read by position: package_name is the only selected column, so index 0 is safe.
                result.add(cursor.getString(0));
            }
            cursor.close();
            openHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return result;
    }

    /**
     * Returns the first unzip record for the URL, or null. app_id is not selected, so the appId
     * field is left unset, even though updateUnzipState matches on app_id.
     */
    public UnzipData getUnzipData(String apkUrl) {
        UnzipData unzipData = null;
        try {
            SQLiteDatabase db = openHelper.getDataBase(DBHelper.ReadDB);
            Cursor cursor = db
                    .rawQuery(
                            "select id, apk_url, state, flag from unzipinstall where apk_url = ?",
                            new String[]{"" + apkUrl});
            if (cursor.moveToNext()) {
                unzipData = new UnzipData();
                unzipData.setId(cursor.getInt(cursor.getColumnIndex("id")));
                unzipData.setApkUrl(cursor.getString(cursor.getColumnIndex("apk_url")));
                unzipData.setState(cursor.getInt(cursor.getColumnIndex("state")));
                unzipData.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
            }
            cursor.close();
            openHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return unzipData;
    }

    /**
     * Returns one record with the given state, or null. With no ORDER BY, which of several
     * matching rows comes back is not defined.
     */
    public UnzipData getUnzipStateData(int state) {
        UnzipData unzipData = null;
        try {
            LogUtil.debug("openHelper==================" + openHelper);
            SQLiteDatabase db = openHelper.getDataBase(DBHelper.ReadDB);
            Cursor cursor = db
                    .rawQuery(
                            "select id, apk_url, state, flag from unzipinstall where state = ?",
                            new String[]{"" + state});
            if (cursor.moveToNext()) {
                unzipData = new UnzipData();
                unzipData.setId(cursor.getInt(cursor.getColumnIndex("id")));
                unzipData.setApkUrl(cursor.getString(cursor.getColumnIndex("apk_url")));
                unzipData.setState(cursor.getInt(cursor.getColumnIndex("state")));
                unzipData.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
            }
            cursor.close();
            openHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return unzipData;
    }

    /**
     * 保存解压记录
     */
    public void saveUnZipData(UnzipData unzipData) {
        // Inserts app_id, apk_url, state and flag; the id column gets no value here, so the table
        // schema decides it.
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();
            try {
                db.execSQL("insert into unzipinstall(app_id, apk_url, state, flag) values(?,?,?,?)",
                        new Object[]{unzipData.getAppId(), unzipData.getApkUrl(), unzipData.getState(),
                                unzipData.getFlag()});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }

    }

    /**
     * The arguments are state first, then app id. Every unzip row of that app gets the new state.
     */
    public void updateUnzipState(int state, int appId) {
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();
            try {
                db.execSQL("update unzipinstall set state = ? where app_id = ? ",
                        new Object[]{state, appId});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }
    }


    /**
     * 按状态删除解压记录
     */
    public void deleteUnzipData(int state) {
        // Removes every unzip record whose state equals the argument, not a single job.
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();
            try {
                db.execSQL("delete from unzipinstall where state = ?", new Object[]{state});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }
    }

    /**
     * 更新下载进度
     */
    public synchronized void updateDownMissonProgress(int id, int progress) {
        // Overwrites the stored progress of every task row with this app_id. It is synchronized,
        // so progress writes from several download threads do not overlap inside this instance.
        final long startMillis = System.currentTimeMillis();
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();
            try {
                db.execSQL("update t_down_misson set progress = ? where app_id = ? ",
                        new Object[]{progress, id});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }
        final long endMillis = System.currentTimeMillis();
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(endMillis - startMillis);
    }

    /**
     * Works only in memory and writes nothing to the database. Each app holds a map from thread id
     * to that thread's latest speed: a repeated thread id replaces its value, and a new one is
     * added. Example: calls (7,0,50) and (7,1,30) leave {0=50, 1=30}. The task list then shows 80
     * while app 7 is in state ING.
     */
    public synchronized void updateDownMissonSpeed(int id, int threadId, float speed) {
        if (DownloadUtil.speedData.containsKey(id)) {
            final ConcurrentHashMap<Integer, Float> ts = (ConcurrentHashMap<Integer, Float>) DownloadUtil.speedData.get(id);
            ts.put(threadId, speed);
            DownloadUtil.speedData.put(id, ts);
        } else {
            // The first report for an app creates its per-thread map. No entry is removed here,
            // including by deleteDownMisson.
            final ConcurrentHashMap<Integer, Float> ts = new ConcurrentHashMap<>();
            ts.put(threadId, speed);
            DownloadUtil.speedData.put(id, ts);
        }

    }

    /**
     * 更新下载状态
     */
    public void updateDownMissonState(int id, int state) {
        // Sets the state of the app's task rows; getDownMissonDataList reads this value to decide
        // whether to add up live speeds.
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();
            try {
                db.execSQL("update t_down_misson set state = ? where app_id = ? ",
                        new Object[]{state, id});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }
    }

    /**
     * Stores the apkPath argument in the apk_url column of the app's task rows.
     */
    public void updateDownUrlPath(int id, String apkPath) {
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();
            try {
                db.execSQL("update t_down_misson set apk_url = ? where app_id = ? ",
                        new Object[]{apkPath, id});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }
    }

    /**
     * 更新所有下载状态
     */
    public void updateAllDownMissonState(int state) {
        // Sets one state on every task row. Here only the SQL is inside the try, and any Exception
        // from it is caught. Because setTransactionSuccessful is then skipped, endTransaction
        // rolls the change back. Failures in getDataBase propagate to the caller.
        final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
        db.beginTransaction();
        try {
            db.execSQL("update t_down_misson set state = ?",
                    new Object[]{state});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.error(e);
        } finally {
            db.endTransaction();
        }
        openHelper.closeDataBase(DBHelper.WritDB, db);
    }

    /**
     * 删除下载任务
     */
    @SuppressLint("NewApi")
    public void deleteDownMisson(int id) {
        // Removes the app's task rows only; any speeds kept in DownloadUtil.speedData for the app
        // stay.
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();

            try {
                db.execSQL("delete from t_down_misson  where app_id = ? ", new Object[]{id});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }
    }

    /**
     * 删除下载完成的记录
     */
    public synchronized void deleteDownInstall(int id) {
        // Removes the finished-download rows of the app by app_id; this is the counterpart of
        // DeltetDownloadedState, which matches on package name.
        try {
            final SQLiteDatabase db = openHelper.getDataBase(DBHelper.WritDB);
            db.beginTransaction();
            try {
                db.execSQL("delete from onDonefile  where app_id = ? ", new Object[]{id});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            openHelper.closeDataBase(DBHelper.WritDB, db);
        } catch (SQLException e) {
            LogUtil.error(e);
        }
    }


    /**
     * 查询已下载应用表所有的Appdata
     */
    public List<DownMissonData> getDoneAppState() {
        // Selects many columns but copies only id (from app_id), name and package name. All other
        // fields keep their DownMissonData defaults.
        final List<DownMissonData> result = new ArrayList<>();
        try {
            SQLiteDatabase db = openHelper.getDataBase(DBHelper.ReadDB);
            Cursor cursor = db
                    .rawQuery(
                            "select app_id, name, ico_url ,size,version,apk_path,grade,version_code,package_name ,zq,did from onDonefile",
                            null);
            while (cursor.moveToNext()) {
                DownMissonData dm = new DownMissonData();
                dm.setId(cursor.getInt(cursor.getColumnIndex("app_id")));
                dm.setName(cursor.getString(cursor.getColumnIndex("name")));
                dm.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                result.add(dm);
            }
            cursor.close();
            openHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return result;
    }

    /**
     * 查询下载任务表中所有应用的状态
     */
    public List<DownMissonData> getDowningAppState() {
        // Returns id, name, state and package name for every task row, with no ordering, or an
        // empty list on error.
        final List<DownMissonData> result = new ArrayList<>();
        try {
            SQLiteDatabase db = openHelper.getDataBase(DBHelper.ReadDB);
            Cursor cursor = db
                    .rawQuery(
                            "select app_id, name, state, package_name from t_down_misson",
                            null);
            while (cursor.moveToNext()) {
                DownMissonData dm = new DownMissonData();
                LogUtil.debug("=====================:" + cursor.getColumnIndex("name"));
                dm.setId(cursor.getInt(cursor.getColumnIndex("app_id")));
                dm.setName(cursor.getString(cursor.getColumnIndex("name")));
                dm.setState(cursor.getInt(cursor.getColumnIndex("state")));
                dm.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                result.add(dm);
            }
            cursor.close();
            openHelper.closeDataBase(DBHelper.ReadDB, db);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return result;
    }


    /**
     * Counter "sum" in the private "SETTING_FLAG_GAMEDOG" preferences. The stored value is worked
     * out from the argument, not from what is already stored. Example: 4 stores 5, while 0 or any
     * negative number stores 1. commit writes synchronously.
     */
    public synchronized void saveNotificationData(int sum, Activity activity) {
        final SharedPreferences settings = activity.getSharedPreferences(
                "SETTING_FLAG_GAMEDOG", Activity.MODE_PRIVATE);
        if (sum > 0) {
            settings.edit().putInt("sum", sum + 1).commit();
        } else {
            settings.edit().putInt("sum", 1).commit();
        }
        sum = settings.getInt("sum", 0);
    }

    /**
     * Works the other way round on the same "sum" key and never stores a negative value. Example:
     * 3 stores 2, and 1, 0 or -2 store 0. Callers must pass the current count, since the stored
     * value is ignored.
     */
    public void alreadyLoad(int sum, Activity activity) {
        final SharedPreferences settings = activity.getSharedPreferences(
                "SETTING_FLAG_GAMEDOG", Activity.MODE_PRIVATE);
        if (sum > 0) {
            settings.edit().putInt("sum", sum - 1).commit();
        } else {
            settings.edit().putInt("sum", 0).commit();
        }
        sum = settings.getInt("sum", 0);
    }
}
