/*
 * Keeps one process-wide SQLiteOpenHelper for the local database, creating its tables on first
 * open and adding columns on upgrade. Callers must call init once with a Context, or getInstance
 * returns null. getDataBase and closeDataBase form a paired reader/writer gate over the shared
 * fields isLockByExec and openReaderCount. Readers raise the count, while a writer waits for no
 * active writer and a zero count and then sets the flag. Each acquisition must be matched by
 * closeDataBase with the same type, otherwise later callers keep polling.
 */
package com.rensavik.androidbox.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rensavik.androidbox.gametools.LogUtil;

public class DBHelper extends SQLiteOpenHelper{
    /**
     * Raising VERSION makes SQLiteOpenHelper call onUpgrade on a file built with a lower number,
     * e.g. a version 10 database gets onUpgrade(db, 10, 11) on its next open.
     */
    private static final int  VERSION = 11;
    private static final String DBNAME = "phoneassist.db";
    private DBHelper(Context context) {
        super(context, DBNAME, null, VERSION);
    }
    /**
     * 关闭数据库
     */
    @Override
    public synchronized void close() {
        super.close();
    }
    //用于创建数据库的单例
    private static DBHelper helper ;

    /**
     * Only the first call constructs the helper, and later calls with another Context are ignored.
     */
    public static void init(Context context){
        if(helper==null){
            helper  = new DBHelper(context);
        }
    }
    //获取单例,从而获取SqliteOpenHelper的实例
    public static DBHelper getInstance(){
        return helper;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        //文件下载信息
        db.execSQL("CREATE TABLE IF NOT EXISTS filedownlog (id integer primary key autoincrement, downpath varchar(100), threadid INTEGER, downlength INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS onDonefile (id integer primary key autoincrement,app_id integer, ico_url varchar(40), name varchar(20), size float,version varchar(5),grade integer,apk_path varchar(40),version_code integer,package_name varchar(40), state integer,token varchar(100),zq varchar(200),did integer)");
        //任务列表
        db.execSQL("Create TABLE  IF NOT EXISTS  MAIN.[t_down_misson]( [app_id] int, [name] varchar(100), [ico_url] varchar(200), [progress] int(3),[state] int(1),[apk_url] varchar(200),[size] float(10),[token] varchar(20),[ver] varchar(20),[grade] int(1),version_code integer,package_name varchar(40),did Integer,zq varchar(200))");
        //任务完成安装队列
        db.execSQL("Create TABLE IF NOT EXISTS unzipinstall (id integer primary key autoincrement,app_id integer,apk_url varchar(200),state int(1),flag int(1))");
        // MAIN. qualifies the table with SQLite's main schema, so it lands in the same file as the
        // unqualified tables.
        db.execSQL("Create TABLE IF NOT EXISTS  MAIN.[t_update_ignore]( [package_name] varchar(40), version_code integer)");
        db.execSQL("Create TABLE IF NOT EXISTS installedgame(uid integer primary key autoincrement, id integer,count integer,did integer,package varchar(100), gamename varchar(100), imageurl varchar(200), floatflag varchar(10), addtype integer, lasttime varchar(40), zq varchar(200), playtime integer)");
        db.execSQL("Create TABLE IF NOT EXISTS shoucang(id integer primary key autoincrement, name varchar(100), imageurl varchar(100), state integer, grade integer, litpic varchar(100), classId integer, size float, token varchar(100), version varchar(100), packageName varchar(100), verionCode integer, shorttitle varchar(100), zt integer, ka integer, typename varchar(100),type integer,did Integer,zq varchar(200))");
        db.execSQL("Create TABLE IF NOT EXISTS sharefile(id integer primary key autoincrement,packagename varchar(100), gamename varchar(100), imageurl varchar(200), [size] float(10), version varchar(5),state integer,recevicetime time)");
    }

    /**
     * Type codes for getDataBase and closeDataBase; any other value leaves db null in getDataBase
     * and changes no state in closeDataBase.
     */
    public static final int ReadDB = 1;
    public static final int WritDB = 2;

    /**
     * Zero-length arrays serve only as monitors: getConnKey serializes acquisition, and
     * closeConnKey guards the reader count and release.
     */
    public byte[] getConnKey = new byte[0];
    public byte[] closeConnKey = new byte[0];
    /**
     * volatile so the polling loops in getDataBase see changes that closeDataBase makes on other
     * threads.
     */
    private volatile boolean isLockByExec = false;
    private volatile int openReaderCount = 0;

    /**
     * 获取ReadableDatabase或WritableDatabase
     */
    public SQLiteDatabase getDataBase(int dbType) {
        // The lock is held through the whole wait, so only one thread at a time waits or acquires,
        // and the others block here until it has its database.
        synchronized (getConnKey) {
            SQLiteDatabase db = null;
            switch (dbType) {
                case ReadDB:
                    // 如果是isLockByExec == true，说明有线程正在进行数据新增与修改操作
                    while(isLockByExec){
                        try {
                            Thread.currentThread().sleep(100);
                        } catch (InterruptedException e) {
                            LogUtil.error("线程阻塞失败");
                            LogUtil.error(e);
                        }
                    }
                    synchronized (closeConnKey) {
                        openReaderCount++;
                    }
                    db = super.getReadableDatabase();
                    break;
                case WritDB:
                    //如果isLockByExec = true或者有线程正在读取数据库时，阻塞
                    while(isLockByExec || openReaderCount > 0){
                        try {
                            Thread.currentThread().sleep(100);
                        } catch (InterruptedException e) {
                            LogUtil.error("线程阻塞失败");
                            LogUtil.error(e);
                        }
                    }
                    // The flag is set before the database opens, so readers arriving later spin in
                    // the ReadDB loop until closeDataBase(WritDB, …) clears it.
                    isLockByExec = true;
                    db = super.getWritableDatabase();
                    break;
            }
            // The polling loops above never wait on this monitor; they rely on sleeping instead.
            getConnKey.notifyAll();
            return db;
        }
    }

    /**
     * 释放SQLiteDatabase的读写锁
     */
    public void closeDataBase(int dbType, SQLiteDatabase db) {
        // The db argument is not used: release only updates the gate state, and the connection
        // stays open.
        synchronized (closeConnKey) {
            switch (dbType) {
                case ReadDB:
                    // Must match exactly one earlier getDataBase(ReadDB) call by the same caller.
                    openReaderCount--;
                    break;
                case WritDB:
                    isLockByExec = false;
                    break;
            }
            closeConnKey.notifyAll();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every ALTER runs whatever oldVersion is, each in its own try. A column that already
        // exists, such as one created by onCreate, makes only that statement fail and be printed,
        // while the rest still run.
        try{
            db.execSQL("ALTER TABLE shoucang ADD COLUMN zq varchar(200);");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            db.execSQL("ALTER TABLE shoucang ADD COLUMN did integer;");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            db.execSQL("ALTER TABLE installedgame ADD COLUMN zq varchar(200) ;");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            db.execSQL("ALTER TABLE t_down_misson ADD COLUMN zq varchar(200);");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            db.execSQL("ALTER TABLE t_down_misson ADD COLUMN did integer;");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            db.execSQL("ALTER TABLE onDonefile ADD COLUMN did integer;");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            db.execSQL("ALTER TABLE onDonefile ADD COLUMN zq varchar(200);");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            db.execSQL("ALTER TABLE installedgame ADD COLUMN addtype integer;");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            db.execSQL("ALTER TABLE installedgame ADD COLUMN lasttime varchar(40);");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            db.execSQL("ALTER TABLE installedgame ADD COLUMN count integer;");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            db.execSQL("ALTER TABLE installedgame ADD COLUMN did integer;");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            db.execSQL("ALTER TABLE installedgame ADD COLUMN playtime integer;");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
