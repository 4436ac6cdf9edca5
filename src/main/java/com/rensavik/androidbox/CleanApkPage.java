/*
 * Scans external storage for .apk files on a background thread, lists them with checkboxes, and
 * deletes the ones the user checks. onCreate creates the shared list, binds views and click
 * handlers, then initData shows a progress dialog and starts a thread that runs FindAllApkFile
 * over the whole storage tree. FindAllApkFile fills cleanApkList and sumSize as it goes. A
 * main-thread Handler then receives that list, dismisses the dialog, and shows either the result
 * list or the no-result layout. Deleting walks the adapter's check map, removes files and list
 * entries, then recounts. Two delete buttons, btnAkey and btnAkeyn, swap visibility as the
 * selection changes.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavik.androidbox.adapter.CleanApkdapter;
import com.rensavik.androidbox.common.CleanFile;
import com.rensavik.androidbox.common.FileUtils;
import com.rensavik.androidbox.gametools.SdcardUnFull;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 已下载的程序安装包
 */
public class CleanApkPage extends Activity {
    private ImageView btnBack;//返回
    private List<CleanFile> cleanApkList;
    private CleanApkdapter cleanApkAdapter;
    private ListView listApkView;
    private CheckBox checkApk;//全选apk
    /**
     * Static, so each new instance of the page overwrites these in initView.
     */
    public static Button btnAkey, btnAkeyn;//按钮删除apk
    public static LinearLayout layoutNoResult, layoutResult;
    /**
     * True means the next click on the select-all box checks everything; each click flips it.
     */
    private boolean checkflag = true;
    /**
     * Only ever added to by the scan and shown once when results arrive; after deletions the
     * remaining total is summed from the list instead.
     */
    private long sumSize = 0;//扫描存储卡中apk文件大小
    private ProgressDialog mProDialog;//加载框
    private TextView tvNumber, tvSizes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clean_mobile_apk);
        // Must exist before the scan thread starts adding to it.
        cleanApkList = new ArrayList<CleanFile>();
        initView();
        initClick();
        // Runs after the click handlers are set, so those handlers check for a null adapter, which
        // exists only once the scan result arrives.
        initData();
    }

    private void initView() {
        btnBack = (ImageView) findViewById(R.id.btn_clean_back);
        btnAkey = (Button) findViewById(R.id.btn_clean_Akey);
        btnAkeyn = (Button) findViewById(R.id.btn_clean_Akey_hui);
        listApkView = (ListView) findViewById(R.id.listview_clean_clean);
        checkApk = (CheckBox) findViewById(R.id.check_apk_all);
        layoutNoResult = (LinearLayout) findViewById(R.id.layout_clear_noapk);
        layoutResult = (LinearLayout) findViewById(R.id.layout_clear_yesapk);
        tvNumber = (TextView) findViewById(R.id.tv_apkfile_number);
        tvSizes = (TextView) findViewById(R.id.tv_apkfile_size);
    }

    private void initClick() {
        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        checkApk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cleanApkAdapter == null) return;
                // First click checks all and shows btnAkey; the second unchecks all and shows
                // btnAkeyn.
                if (checkflag) {
                    cleanApkAdapter.checkAll(true);
                    btnAkey.setVisibility(View.VISIBLE);
                    btnAkeyn.setVisibility(View.GONE);
                    checkflag = false;
                } else {
                    cleanApkAdapter.checkAll(false);
                    btnAkey.setVisibility(View.GONE);
                    btnAkeyn.setVisibility(View.VISIBLE);
                    checkflag = true;
                }
            }
        });

        btnAkey.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cleanApkAdapter == null) return;
                long checksumSize = 0;
                // The check map is keyed by CleanFile objects, so removing from cleanApkList while
                // looping is allowed: it is a different collection from the one being iterated.
                for (Map.Entry<Object, Boolean> entry : cleanApkAdapter.getIscheck().entrySet()) {
                    if (entry.getValue() == true) {
                        CleanFile cleanFile = (CleanFile) entry.getKey();
                        checksumSize += cleanFile.getSize();
                        SdcardUnFull.deleteImg(new File(cleanFile.getFilepath()));
                        // List.remove(Object) drops the first element equal to this one.
                        cleanApkList.remove(cleanFile);
                    }
                }
                // The freed total counts only the checked entries, e.g. checked files of 1 MB and
                // 2 MB give 3 MB, formatted by FileUtils.
                Toast.makeText(CleanApkPage.this, "删除成功!共释放空间" + FileUtils.formatFileSize(checksumSize), Toast.LENGTH_LONG).show();
                if (cleanApkList.size() == 0) {
                    cleanApkAdapter.notifyDataSetChanged();
                    layoutNoResult.setVisibility(View.VISIBLE);
                    layoutResult.setVisibility(View.GONE);
                } else {
                    cleanApkAdapter.notifyDataSetChanged();
                    tvNumber.setText("" + cleanApkList.size());
                    // Totals the remaining files again rather than subtracting from sumSize.
                    long sizes = 0;
                    for (CleanFile cf : cleanApkList) {
                        sizes += cf.getSize();
                    }
                    tvSizes.setText(FileUtils.formatFileSize(sizes));
                    btnAkey.setVisibility(View.GONE);
                    btnAkeyn.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private void initData() {
        // The dialog is cancelable but not by touching outside it, so only the back key cancels
        // it. If a dialog already exists and is still showing, a scan is running and no second
        // thread is started.
        if (mProDialog == null) {
            mProDialog = ProgressDialog.show(CleanApkPage.this, null, "正在查找，请稍后...", true, true);
            mProDialog.setCanceledOnTouchOutside(false);
        } else if (mProDialog.isShowing()) {
            return;
        }

        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                // The result is used only while the dialog is still showing or already null; if
                // the user cancelled it, the result is ignored.
                if (mProDialog == null || mProDialog.isShowing()) {
                    if (mProDialog != null) {
                        mProDialog.dismiss();
                        mProDialog = null;
                    }
                    if (msg.what == 1) {
                        // This is the same list object the thread filled.
                        cleanApkList = (List<CleanFile>) msg.obj;
                        // made even when nothing was found, so select-all has an adapter to ask
                        cleanApkAdapter = new CleanApkdapter(CleanApkPage.this, cleanApkList);
                        // The adapter is attached to the ListView only when at least one file was
                        // found.
                        if (cleanApkList != null && cleanApkList.size() != 0) {

                            listApkView.setAdapter(cleanApkAdapter);
                            tvNumber.setText("" + cleanApkList.size());
                            // sumSize is the total the scan accumulated.
                            tvSizes.setText(FileUtils.formatFileSize(sumSize));
                            layoutNoResult.setVisibility(View.GONE);
                        } else {
                            layoutNoResult.setVisibility(View.VISIBLE);
                            layoutResult.setVisibility(View.GONE);
                        }
                    } else {
                        // A what of -1 means the scan threw; the exception sits in msg.obj but is
                        // not shown.
                        Toast.makeText(CleanApkPage.this, "搜索安装包出错...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // Walking the storage tree can take a long time, so it runs off the main thread. The
        // results come back only through the Handler message.
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    // Scans from the external storage root, so every readable subfolder is
                    // visited.
                    FindAllApkFile(Environment.getExternalStorageDirectory());
                    msg.what = 1;
                    msg.obj = cleanApkList;
                } catch (Exception e) {
                    msg.what = -1;
                    msg.obj = e;
                }

                handler.sendMessage(msg);
            }
        }.start();

    }

    @SuppressLint("UseValueOf")
    public void FindAllApkFile(File file) {
        if (file.isFile()) {
            String name_s = file.getName();
            CleanFile myFile = new CleanFile();
            //只要是"**.apk"形式的文件就放到myFile里
            if (name_s.toLowerCase().endsWith(".apk")) {
                String apk_path = file.getAbsolutePath();
                myFile.setFilepath(apk_path);
                PackageManager pm = this.getPackageManager();
                // Returns null when the archive cannot be parsed as a package.
                PackageInfo packageInfo = pm.getPackageArchiveInfo(apk_path, PackageManager.GET_ACTIVITIES);
                if (packageInfo == null) {  //无法解析的安装包,只记录文件名和大小
                    // Uses the last path segment as the name, e.g. "/sdcard/d/x.apk" gives
                    // "x.apk".
                    String[] arr = apk_path.split("/");
                    myFile.setName(arr[arr.length - 1]);
                    myFile.setSize(new File(apk_path).length());
                    myFile.setVersionName("未知");
                } else {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    // loadIcon and loadLabel read resources from these paths, so both must point
                    // at the archive before those calls.
                    appInfo.sourceDir = apk_path;
                    appInfo.publicSourceDir = apk_path;


                    Drawable apk_icon = appInfo.loadIcon(pm);
                    myFile.setIcons(apk_icon);

                    String name = appInfo.loadLabel(pm).toString();
                    myFile.setName(name);

                    String packageName = packageInfo.packageName;
                    myFile.setPackagename(packageName);

                    myFile.setFilepath(file.getAbsolutePath());

                    String versionName = packageInfo.versionName;
                    myFile.setVersionName(versionName);

                    int versionCode = packageInfo.versionCode;
                    myFile.setVersionCode(versionCode);


                    // publicSourceDir was just set to apk_path, so this is the archive's own
                    // length in bytes.
                    myFile.setSize(new File(appInfo.publicSourceDir).length());
                }
                sumSize += myFile.getSize();
                cleanApkList.add(myFile);

            }

        } else {   //如果是目录
            // listFiles returns null for unreadable folders, which the check below skips.
            File[] files = file.listFiles();
            //递归查找当前目录下的所有apk文件
            if (files != null && files.length > 0) {
                for (File child : files) {
                    FindAllApkFile(child);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page tracking; the page name must match the onPageEnd call in onPause.
        MobclickAgent.onPageStart("CleanApkPage");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CleanApkPage");
        MobclickAgent.onPause(this);
    }
}
