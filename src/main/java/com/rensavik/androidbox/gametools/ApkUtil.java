/*
 * Installs, uninstalls and launches apps through system intents, and unpacks zip downloads that
 * bundle an APK with its data. install picks a path by extension. An .apk goes straight to
 * PackageUtils.installNormal. A .zip checks its unzip record in DownFileDao: if it is already
 * unpacked, appFile installs the extracted APK. Otherwise a main-thread dialog offers to unzip,
 * and its OK button runs UnzipClickListener, which records the job, posts a notification, unzips
 * on a worker thread, then calls appFile. init must supply the Activity first, and the static id,
 * size and manager fields are shared between these steps.
 */
package com.rensavik.androidbox.gametools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rensavik.androidbox.BaseSubPage;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.MainPage;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.ApklastTime;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.UnzipData;
import com.rensavik.androidbox.sqlite.DownFileDao;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApkUtil extends BaseSubPage {
    /**
     * Set only by init; it is the context for the unzip dialog, its toasts, the DAO and the
     * notification.
     */
    static Activity activity;
    /**
     * Overwritten by every zip install. The posted dialog task reads size when it runs, so a
     * second install in between changes the size it checks.
     */
    public static  int id;
    public static float size;

    /**
     * Assigned only in UnzipClickListener.onClick, so it is null until an unzip has been
     * confirmed.
     */
    static NotificationManager manager;
    static Notification notification;
    /**
     * The external storage root with a trailing slash; zips are extracted here and the extracted
     * APK is looked for here.
     */
    static String dir = Environment.getExternalStorageDirectory() + "/";
    public static String name;
    /**
     * Example: "a/b/c/d" gives secstr "b/" (the char before the last slash is dropped), one slash,
     * so true; no slash or a single slash leaves secstr empty and also returns true (-1 == -1).
     */
    public  boolean Judge(String url) {

        // For input with no slash, both indexes are -1, so the substring below is empty.
        int firstSlash = url.indexOf("/");
        int lastSlash = url.lastIndexOf("/");

        String secstr = url.substring(firstSlash + 1, Math.max(firstSlash + 1, lastSlash - 1));
        int innerFirstSlash = secstr.indexOf("/");
        int innerLastSlash = secstr.lastIndexOf("/");

        // One slash, or none, in the middle part gives true. For "a/b/c/d/e" the middle is "b/c/",
        // whose slashes sit at 1 and 3, so the result is false.
        if (innerFirstSlash == innerLastSlash) {
            return true;
        }
        return false;

    }
    /**
     * Shared by every checkFile call on this instance and never cleared, so repeated scans append
     * duplicates.
     */
    List<ApklastTime> list = new ArrayList<ApklastTime>();
    /**
     * Walks the tree depth first. Each recursive call appends to the same list, so the value that
     * inner calls return is ignored.
     */
    public  List<ApklastTime> checkFile(File file,Context context) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles gives null for an unreadable directory, which is then skipped.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    checkFile(f,context);
                }
            }
        } else if (file.isFile()) {

            // 判斷文件是否為在APK文件
            int i = file.getName().lastIndexOf(".");
            if (i > -1 && i < file.getName().length()) {
                // The extension keeps its dot and is compared case-sensitively, so "GAME.APK" is
                // not collected.
                String fileType = file.getName().substring(i,
                        file.getName().length());
                if (fileType.equals(".apk")) {
                    Log.i("ceshifankui", file.getName());
                    // Only APKs whose names contain one of these three substrings are collected,
                    // each with its last-modified time.
                    if(file.getName().contains("zhushou_gao")
                            ||file.getName().contains("zhushou_kam")
                            ||file.getName().contains("zhushou_zq")) {

                        ApklastTime apkTime = new ApklastTime();
                        apkTime.setTime(file.lastModified());
                        apkTime.setName(file.getName());

                        list.add(apkTime);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Opens the system installer for the file and registers its package name and path, so that
     * ApkInstallReceiver can delete the file after installation.
     */
    public static void appFile(String path) {
        File apkfile = new File(path);
        if (!apkfile.exists()) {
            // The unzip and download-done threads call this too; a toast needs the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainApplication.gApp, "安装包不存在，请重新下载", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Intent intent = new Intent();
            // NEW_TASK is required because the activity is started from the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkfile),
                    "application/vnd.android.package-archive");
            MainApplication.gApp.startActivity(intent);
            // Reads the archive's own package name; an unparsable file gives null and nothing is
            // registered.
            PackageInfo pkgInfo = MainApplication.gApp.getPackageManager().getPackageArchiveInfo(apkfile.getAbsolutePath(),
                    PackageManager.GET_ACTIVITIES);
            if (pkgInfo != null) {
                 HashMap<String,String> pfile = new HashMap<>();
                 // This key has the same "package:name" form as the data string of the
                 // package-added broadcast, which lets the receiver match it.
                 String pkgName = "package:" + pkgInfo.packageName;
                pfile.put(pkgName,apkfile.getAbsolutePath());
                // Maps compare by content, so the same package and path are registered only once.
                if (!ApkInstallReceiver.installAPK.contains(pfile)){
                    ApkInstallReceiver.installAPK.add(pfile);
                }
            }
            // Logged as soon as the installer is launched; the installation itself finishes later.
            LogUtil.debug("安装完成");

        }
    }

	/*
     * 单文件（包括多个文件）APK安装
	 * 参数为下载文件的绝对路劲
	 */
    public static void install(String path) {
        // Plain APKs are handed straight to PackageUtils; zips go through the unzip check below,
        // and other extensions do nothing.
        if (path.endsWith(".apk")) {
            PackageUtils.installNormal(MainApplication.gApp,
                    path);
        } else if (path.endsWith(".zip")) {
            // Loads the download's record by path; its id and size are kept in the static fields
            // for the dialog task.
            AppData appData = DownFileDao.getInstance(MainApplication.gApp).getDownloadedData(path);
            id = appData.getId();
            size = appData.getSize();
            Log.d("TTT", "" + id);
            UnzipData un = DownFileDao.getInstance(MainApplication.gApp)
                    .getUnzipData(path);

            // The UN state means this zip was already extracted, so the APK is installed directly.
            if (un != null && un.getState() == DataTypeMap.UnzipState.UN) {
                // 已经解压，直接安装
                String newPath = dir
                        + path.substring(path.lastIndexOf("/") + 1,
                        path.lastIndexOf("."));
                Log.d("TTT", "截取的目录：" + newPath);
                // newPath is dir plus the zip's file name without its extension, so
                // "/x/down/game.zip" makes appFile look for dir + "game.apk".
                appFile(newPath + ".apk");
            } else {
                // 没有解压，开启解压任务
                Handler handler = new MessageHandler(Looper.getMainLooper());
                Message msg = Message.obtain();
                // The dialog work is wrapped in a HandlerMission and sent as msg.obj to a
                // MessageHandler bound to the main looper, the thread that dialogs and toasts
                // need.
                msg.obj = new MessageHandler.HandlerMission(){

                    @Override
                    public void exec() {
                        // Requires free space of twice the recorded download size, for example 600
                        // when the size is 300.
                        if (!SdcardUnFull.isAvaiableSpace(size * 2)) {
                            Toast.makeText(activity, "您的内存不足，无法解压", Toast.LENGTH_LONG).show();

                        } else {
                            AlertDialog.Builder build = new AlertDialog.Builder(
                                    activity);
                            build.setMessage("该软件含有数据包，请耐心等待");
                            build.setPositiveButton(
                                    "确定",
                                    new UnzipClickListener().setData(path, appData,
                                            id));

                            build.setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            build.show();
                        }
                    }
                    };
                handler.sendMessage(msg);

            }
        }
    }

    /**
     * Follows the same zip flow as install(String), but first checks that the file exists and
     * passes the list item's button box along. Paths that are not .zip do nothing here.
     */
    public static void install(final String path, final RelativeLayout relative) {
        File file = new File(path);
        if (!file.exists()) {
            Toast.makeText(MainApplication.gApp, "安装包不存在，请重新下载", Toast.LENGTH_LONG).show();
        } else {
            if (path.endsWith(".zip")) {
                AppData appData = DownFileDao.getInstance(MainApplication.gApp).getDownloadedData(path);
                id = appData.getId();
                size = appData.getSize();
                Log.d("TTT", "" + id);
                UnzipData un = DownFileDao.getInstance(MainApplication.gApp)
                        .getUnzipData(path);

                // An already extracted zip skips the dialog and installs the APK directly.
                if (un != null && un.getState() == DataTypeMap.UnzipState.UN) {
                    // 已经解压，直接安装
                    String newPath = dir
                            + path.substring(path.lastIndexOf("/") + 1,
                            path.lastIndexOf("."));
                    Log.d("TTT", "截取的目录：" + newPath);
                    // Same name derivation as above: the zip's name without extension, plus
                    // ".apk", under dir.
                    appFile(newPath + ".apk");
                } else {
                    // 没有解压，开启解压任务
                    Handler handler = new MessageHandler(Looper.getMainLooper());
                    Message msg = Message.obtain();
                    msg.obj = new MessageHandler.HandlerMission(){

                        @Override
                        public void exec() {
                            if (!SdcardUnFull.isAvaiableSpace(size * 2)) {
                                Toast.makeText(activity, "您的内存不足，无法解压", Toast.LENGTH_LONG).show();

                            } else {
                                AlertDialog.Builder build = new AlertDialog.Builder(
                                        activity);
                                build.setMessage("该软件含有数据包，请耐心等待");
                                build.setPositiveButton(
                                        "确定",
                                        new UnzipClickListener(relative).setData(path, appData,
                                                id));

                                build.setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                build.show();
                            }
                        }
                    };
                    handler.sendMessage(msg);

                }
            }
        }
    }


    /**
     * Must run before any zip install reaches its dialog and before an UnzipClickListener is
     * built, since both use this activity.
     */
    public static void init(Activity activity) {
        ApkUtil.activity = activity;

    }

	/*
     * 用于单文件（包括多个文件）APK卸载
	 * 参数为APK的包名
	 */

    public static void uninstall(String packageName) {
        // ACTION_DELETE with a "package:" URI opens the system uninstall prompt for that package.
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainApplication.gApp.startActivity(intent);
    }

	/*
	 * 用于单文件（包括多个文件）APK启动(APK方式)
	 * 参数为APK的包名
	 */

    public static void runApp(String packageName) {
        try {
            Intent i = new Intent();

            // This returns null when the package is not installed or has no launcher activity, and
            // then nothing is started.
            i = MainApplication.gApp.getPackageManager().getLaunchIntentForPackage(
                    packageName);
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainApplication.gApp.startActivity(i);
            }
        } catch (Exception ex) {
            Log.e("phoneassist", ex.toString() + ">>>>>appRun");
        }
    }

	/*
	 * 用于取消单文件（包括多个文件）APK所有消息
	 */

    public static void cancelAllUnzipNotifyMSG() {
        LogUtil.debug("cancelAllUnzipNotifyMSG");
        // Cancels every notification this manager posted, not only the unzip ones.
        manager.cancelAll();
    }

    /**
     * One instance is made for each dialog. setData must fill the path, record and id before a
     * click. On a click it switches the buttons to the unzipping state, saves a pending unzip
     * record, posts a notification, then unzips and installs on a worker thread.
     */
    static class UnzipClickListener implements DialogInterface.OnClickListener {
        private UnzipData unzipData;
        private AppData appData;
        int id;
        String apkPath;

        private Button unziping_btn;
        private Button install_btn;

        // Button box of the download list item; a fresh one is inflated when none is given
        private RelativeLayout relative;

        /**
         * Built from the static activity, so init must have run before construction.
         */
        final DownFileDao downFileService;

        UnzipClickListener() {
            downFileService = DownFileDao
                    .getInstance(activity);
        }

        UnzipClickListener(RelativeLayout relative) {
            this();
            this.relative = relative;
        }

        /**
         * Returns this so that construction and setData chain straight into setPositiveButton.
         */
        public DialogInterface.OnClickListener setData(String apkPath, AppData appData, int id) {
            this.apkPath = apkPath;
            this.appData = appData;
            this.id = id;
            return this;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            RelativeLayout relative = this.relative;
            // Without a given row, the inflated view is never attached, so the button changes
            // below show nowhere on screen.
            if (relative == null) {
                LayoutInflater mInflater = activity.getLayoutInflater();
                View view = mInflater.inflate(R.layout.down_list_item_view, null);
                relative = (RelativeLayout) view
                        .findViewById(R.id.btns_box);
            }
            // Hides the install and installed buttons and shows the unzipping one.
            relative.findViewById(R.id.anzhuang_btn).setVisibility(View.GONE);
            relative.findViewById(R.id.unziping_btn).setVisibility(View.VISIBLE);
            relative.findViewById(R.id.yianzhuang_btn).setVisibility(View.GONE);
            UnzipData unzipData = new UnzipData();

            unzipData.setAppId(id);
            unzipData.setApkUrl(apkPath);
            // DEFAULT marks the unzip as pending; the worker sets UN on completion, which install
            // reads.
            unzipData.setState(DataTypeMap.UnzipState.DEFAULT);
            unzipData.setFlag(0);
            // The record is saved before the worker starts, so a later install call sees the job
            // as not yet extracted until the worker marks it UN.
            downFileService.saveUnZipData(unzipData);
            Toast.makeText(activity, "开始解压,请稍等......", Toast.LENGTH_LONG).show();

            // 显示通知
            manager = (NotificationManager) activity
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            int icon = R.drawable.app_unzip_point;
            CharSequence tickerText = "解压任务";
            long when = System.currentTimeMillis();
            notification = new Notification(icon, tickerText, when);
            // Tapping the notification opens MainPage with the unzipList extra set to true.
            Intent intent = new Intent(activity, MainPage.class);
            intent.putExtra("unzipList", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(activity,
                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(activity, "正在解压   ",
                    appData.getName() + "[" + appData.getSize() + "]", pendingIntent);
            NotifyManager.openUnZipNotify(id,
                    notification);

            // Order matters here: extract, mark the job UN, cancel the notification, then install.
            // Marking it UN first lets later install calls go straight to appFile.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // Extracts into the storage root, where the APK path below expects to find the
                    // file.
                    UnZipTool.Unzip(apkPath, dir);

                    // Marks this app's unzip as complete, so that install can tell that the
                    // archive is already extracted.
                    downFileService.updateUnzipState(DataTypeMap.UnzipState.UN, id);


                    // Removes the unzip notification, using the "unzip" tag and the app id.
                    manager.cancel("unzip",id);
                    // The APK path is rebuilt from the external storage root, which dir names too.
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        File SDFile = Environment
                                .getExternalStorageDirectory();
                        // Takes the zip's file name without its extension, for example "game" from
                        // ".../game.zip".
                        String subName=apkPath.substring(apkPath.lastIndexOf("/") + 1 ,
                                apkPath.lastIndexOf("."));
                        String apkName = SDFile.getAbsolutePath()
                                + File.separator
                                + subName
                                + ".apk";
                        LogUtil.debug(  "[subName:"+subName+"]",true);
                       // Called from this worker thread; if the file is missing, appFile posts its
                       // toast to the main looper.
                       ApkUtil.appFile(apkName);

                    }
                }
            };
            thread.start();

        }

    }
}
