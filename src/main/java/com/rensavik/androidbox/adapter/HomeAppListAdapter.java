/*
 * Binds app list rows (icon, name, type, size, star grade, gift hint, remark) and decides which
 * action control each row shows: download, update, install, open, paused or downloading. A row
 * click opens MainAppDetail with the item's fields in a Bundle. Each getView first resets the row
 * to download-only. It then starts a background thread that checks the installed package and the
 * DownFileDao records, and hands view changes to messageHandler, which is built on the main
 * looper. Every posted change first calls isBound, so a recycled row is not changed for an item it
 * no longer shows. The download and update buttons start a ProgressThread that polls the download
 * record every second and pushes progress into the row.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.MainAppDetail;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.GetApkInfoOnPhone;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.gametools.PackageUtils;
import com.rensavik.androidbox.gametools.StateListen;
import com.rensavik.androidbox.sqlite.DownFileDao;

import java.io.File;
import java.util.List;

/**
 * The listView is kept for two jobs: attaching the row click listener, and finding a row's
 * download box by tag when a button is pressed.
 */
public class HomeAppListAdapter extends ArrayAdapter<AppListItemData> {

    /**
     * Overwritten on every getView call, so it only refers to the icon of the row bound most
     * recently.
     */
    private ImageView imageView;
    private final ImageLoader imageLoader;
    private final RequestQueue requestQueue;
    private ListView listView;
    /* 数据库服务类 */
    DownFileDao downFileService;

    /* 发送异步消息的类 */
    MessageHandler messageHandler;

    /**
     * 应用列表数据适配器构造函数
     */
    public HomeAppListAdapter(Activity activity, List<AppListItemData> AppListItemDataList, ListView listView) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // ArrayAdapter default.
        super(activity, 0, AppListItemDataList);
        this.listView = listView;

        /* 获取数据库服务类的实例 */
        downFileService = DownFileDao.getInstance(getContext());

        /* 创建消息处理句柄实例 */
        messageHandler = new MessageHandler(Looper.getMainLooper());

        // Uses the request queue shared through MainApplication; BitmapCache serves as the
        // in-memory cache for the Volley ImageLoader.
        requestQueue = MainApplication.queue;
        imageLoader = new ImageLoader(requestQueue, new BitmapCache());


        // Registered once in the constructor, so it replaces any item click listener set on the
        // list before this adapter was created.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips clicks whose id is -1, which is the id a header-wrapping list adapter
                // reports for header and footer rows.
                if (id != -1) {
                    int PageType = 0;
                    AppListItemData appListItemData = getItem(position);

                    // Requires the launching activity's intent to carry extras. If a "classtag"
                    // extra exists, the page type comes from the "PageType" extra; otherwise it
                    // comes from "PAGE_TYPE", defaulting to 0.
                    String tmpString = ((Activity) getContext()).getIntent().getExtras().getString("classtag");
                    if (null != tmpString) {
                        PageType = ((Activity) getContext()).getIntent().getExtras().getInt("PageType");
                    } else {
                        PageType = ((Activity) getContext()).getIntent().getIntExtra("PAGE_TYPE", 0);
                    }


                    Intent intent = new Intent(getContext(), MainAppDetail.class);


                    // The detail screen receives these exact key strings, including "verionCode",
                    // "zt" and "ka", so any reader must use the same spelling.
                    Bundle bundle = new Bundle();
                    try {

                        bundle.putInt("id", appListItemData.getId());
                        bundle.putInt("did", appListItemData.getDid());
                        bundle.putString("name", appListItemData.getName());
                        bundle.putString("imageUrl", appListItemData.getImageUrl());
                        bundle.putInt("PageType", PageType);

                        bundle.putFloat("size", appListItemData.getSize());
                        bundle.putString("token", appListItemData.getToken());
                        bundle.putInt("grade", appListItemData.getGrade());

                        bundle.putString("version", appListItemData.getVersion());
                        bundle.putInt("classId", appListItemData.getClassId());
                        bundle.putString("packageName", appListItemData.getPackageName());
                        bundle.putInt("verionCode", appListItemData.getVerionCode());
                        bundle.putInt("state", appListItemData.getState());
                        bundle.putString("typename", appListItemData.getTypename());
                        bundle.putBoolean("zt", appListItemData.getZT());
                        bundle.putBoolean("ka", appListItemData.getKA());

                    } catch (Exception e) {
                        LogUtil.error(e);
                        return;
                    }
                    intent.putExtras(bundle);
                    ((Activity) getContext()).startActivity(intent);
                }

            }
        });

    }


    /**
     * Populate new items in the list.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The adapter's context is the Activity passed to the constructor; the cast relies on
        // that.
        final Activity activity = (Activity) getContext();

        View view = convertView;

        final AppListItemData appListItemData = getItem(position);

        appListItemData.getId();

        ViewCache viewCache;

        // View-holder pattern: a new row gets a ViewCache stored as its tag, and a recycled row
        // reuses the ViewCache it already holds.
        if (view == null) {
            view = View.inflate(activity.getApplicationContext(), R.layout.app_list_item_view, null);
            viewCache = new ViewCache(view);
            view.setTag(viewCache);
        } else {
            viewCache = (ViewCache) view.getTag();
        }

        final String imageUrl = appListItemData.getImageUrl();
        //GetImage from network

        imageView = viewCache.getIcoImgView();

        // Above HONEYCOMB_MR2 (API 13), the Volley ImageLoader is used with default_image for both
        // the loading and the error state. Older devices fall back to a ShutterbugManager, which
        // is created anew on each bind.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
                    R.drawable.default_image,
                    R.drawable.default_image);

            imageLoader.get(imageUrl,
                    listener);

        } else {

            ShutterbugManager shutter = new ShutterbugManager(activity);

            shutter.download(imageUrl, imageView);
        }

        viewCache.getNameTextView().setText(appListItemData.getName());

        /**
         * app的类型：软件、游戏
         */
        viewCache.getSizeTextView().setText(appListItemData.getTypename());

        // Size is shown with a bare "M" suffix; a size of 12.5 displays as "12.5M".
        viewCache.getTvSize().setText(appListItemData.getSize() + "M");

        // Grades 0 to 5 each pick their own star drawable. Any other value, such as -1 or 7, falls
        // back to the grade-0 image.
        final int grade = appListItemData.getGrade();
        viewCache.getGradeImgView().setImageResource(                //Rating (Stars)
                grade == 5 ? R.drawable.app_grade_5_9 :
                        (grade == 4 ? R.drawable.app_grade_4_9 :
                                (grade == 3 ? R.drawable.app_grade_3_9 :
                                        (grade == 2 ? R.drawable.app_grade_2_9 :
                                                (grade == 1 ? R.drawable.app_grade_1_9 :
                                                        (grade == 0 ? R.drawable.app_grade_0_9 : R.drawable.app_grade_0_9))))));
        // Final copy of the holder, so the click listeners below can pass it to
        // initCustomProgress.
        final ViewCache cache = viewCache;

        // Tags the download box with the item id, for example id 42 gives "DownloadBox42". isBound
        // and findViewWithTag both rely on this tag to match a row to its current item.
        viewCache.getDownloadBox().setTag("DownloadBox" + appListItemData.getId());

        // setInputData captures the item bound at this moment, so the listener acts on that item
        // and not on whatever the row shows later.
        viewCache.getDownloadBtn().setOnClickListener(
                new View.OnClickListener() {

                    private AppListItemData appData;

                    public View.OnClickListener setInputData(AppListItemData data) {
                        this.appData = data;

                        return this;
                    }


                    @Override
                    public void onClick(View v) {
                        LogUtil.debug("DownloadBtn click");
                        //自定义风格进度条进程
                        initCustomProgress(cache, appData);

                        // Looks the row up by tag among the list's current child views, then swaps
                        // the download control for the progress bar in that row.
                        View DownloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
                        DownloadBox.findViewById(R.id.download_btn_xiazai).setVisibility(View.GONE);
                        DownloadBox.findViewById(R.id.downloading_progress).setVisibility(View.VISIBLE);
                        // The download mission and the statistics call run off the UI thread. The
                        // StateListen callback ignores every state it receives, and statistics are
                        // sent once startNewDownloadMession returns.
                        new Thread() {
                            @Override
                            public void run() {
                                DownloadMessionManager.startNewDownloadMession(appData, getContext(), new StateListen() {
                                    @Override
                                    public void state(String option) {

                                    }
                                });
                                /* 发送统计数据 */
                                GetApkInfoOnPhone.sendTongji(getContext(), appData.getId() + "", appData.getToken());

                            }
                        }.start();
                    }
                }.setInputData(appListItemData)
        );

        //Gift Hint----------begin()---------------------------
        if (appListItemData.getKA() == true) {
            // Both branches set the visibility explicitly because a recycled row may still carry
            // the previous item's hint state.
            viewCache.getGiftHintView().setVisibility(View.VISIBLE);
        } else {
            viewCache.getGiftHintView().setVisibility(View.GONE);
        }
        //----------------------end------------------------

        //活动备注----begin()------------------------
        viewCache.getRemark().setText(appListItemData.getRemark());
        // The remark is hidden when it is empty or the literal text "null". getRemark is expected
        // to be non-null here, since equals is called on it.
        if (appListItemData.getRemark().equals("null") || appListItemData.getRemark().equals("")) {
            viewCache.getRemark().setVisibility(View.GONE);
        } else {
            viewCache.getRemark().setVisibility(View.VISIBLE);
        }
        //----------------------end------------------------

        viewCache.getUpdateBtn().setOnClickListener(
                new View.OnClickListener() {

                    private AppListItemData appData;

                    public View.OnClickListener setInputData(AppListItemData data) {
                        this.appData = data;

                        return this;
                    }


                    @Override
                    public void onClick(View v) {
                        LogUtil.debug("DownloadBtn click");
                        //自定义风格进度条进程
                        initCustomProgress(cache, appData);

                        // Same flow as the download button, except that the hidden control is the
                        // update button (download_btn_gengxin).
                        View DownloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
                        DownloadBox.findViewById(R.id.download_btn_gengxin).setVisibility(View.GONE);
                        DownloadBox.findViewById(R.id.downloading_progress).setVisibility(View.VISIBLE);
                        new Thread() {
                            @Override
                            public void run() {
                                DownloadMessionManager.startNewDownloadMession(appData, getContext(), new StateListen() {
                                    @Override
                                    public void state(String option) {

                                    }
                                });
                                /* 发送统计数据 */
                                GetApkInfoOnPhone.sendTongji(getContext(), appData.getId() + "", appData.getToken());

                            }
                        }.start();
                    }
                }.setInputData(appListItemData)
        );

        // Launches the installed app by package name on a background thread.
        viewCache.getStartBtn().setOnClickListener(
                new View.OnClickListener() {

                    private AppListItemData appData;

                    public View.OnClickListener setInputData(AppListItemData data) {
                        this.appData = data;

                        return this;
                    }


                    @Override
                    public void onClick(View v) {
                        LogUtil.debug("Start Btn click");

                        new Thread() {
                            @Override
                            public void run() {
                                ApkUtil.runApp(appData.getPackageName());
                            }
                        }.start();
                    }
                }.setInputData(appListItemData)
        );

        //显示"下载"按钮，其它全部隐藏
        viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
        // Resets the row to the download-only state before the background check, so a recycled row
        // does not keep the previous item's controls while the lookup runs.
        viewCache.getDownloadInstallView().setVisibility(View.GONE);
        viewCache.getDowningView().setVisibility(View.GONE);
        viewCache.getUpdateBtn().setVisibility(View.GONE);
        viewCache.getInstalledView().setVisibility(View.GONE);
        viewCache.getzantingView().setVisibility(View.GONE);

        // Decision table. If the package is installed but older, the row shows install when a
        // downloaded file exists, otherwise paused or downloading when a mission exists, otherwise
        // update. If the installed version is equal or newer, it shows open. If the package is not
        // installed, it shows install, paused or downloading by the same rules. Otherwise the
        // download-only reset stays.
        new Thread() {

            AppListItemData appData;
            ViewCache viewCache;

            // Passes the item and holder in before start(), so the thread works on the values
            // bound in this getView call.
            public Thread setData(AppListItemData appData, ViewCache viewCache) {
                this.appData = appData;
                this.viewCache = viewCache;

                return this;
            }

            public void run() {
                // Raises the thread to display priority so the row state appears quickly while
                // scrolling.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);

                PackageInfo appPackInfo = PackageTool.getInstalledAppInfoByPackageName(getContext(), appData.getPackageName());
                AppData donefile = downFileService.getDownloadedData(appData.getId());

                DownMissonData downMissonData = downFileService.getDownMissonData(appData.getId());


                // Example: an installed versionCode of 3 against a listed verionCode of 5 takes
                // this branch, the update path.
                if (appPackInfo != null && appPackInfo.versionCode < appData.getVerionCode()) {

                    if (donefile != null) {
                        //显示 "安装" 按钮，其它全部隐藏
                        Message msg = new Message();
                        // In this branch the install click handler is set inside the posted
                        // mission, and it installs from the recorded apk path of the downloaded
                        // entry.
                        msg.obj = new MessageHandler.HandlerMission() {
                            @Override
                            public void exec() {
                                if (!isBound(viewCache, appData)) return;
                                viewCache.getDownloadBtn().setVisibility(View.GONE);
                                viewCache.getDownloadInstallView().setVisibility(View.VISIBLE);
                                viewCache.getDownloadInstallView().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        /* 安装APP */
                                        PackageUtils.installNormal(MainApplication.gApp, donefile.getApkPath());
                                    }
                                });
                            }
                        };
                        messageHandler.sendMessage(msg);
                        //暂停或正在下载的情况
                    } else if (downMissonData != null) {
                        Message msg = new Message();

                        msg.obj = new MessageHandler.HandlerMission() {
                            @Override
                            public void exec() {
                                // The mission state is copied onto the item before the bound
                                // check, so the item's state is updated even if the row has moved
                                // on to another item.
                                appData.setState(downMissonData.getState());
                                if (!isBound(viewCache, appData)) return;
                                // A PAUSE state shows the zantingView. Any other state shows the
                                // downloading view and starts polling its progress.
                                if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
                                    //显示"暂停"按钮，其它全部隐藏
                                    viewCache.getDownloadBtn().setVisibility(View.GONE);

                                    viewCache.getzantingView().setVisibility(View.VISIBLE);
                                } else {
                                    //显示"正在下载"界面，其它全部隐藏
                                    viewCache.getDownloadBtn().setVisibility(View.GONE);

                                    viewCache.getDowningView().setVisibility(View.VISIBLE);
                                    initCustomProgress(viewCache, appData);
                                }
                            }
                        };
                        messageHandler.sendMessage(msg);
                    } else {
                        //显示"更新"按钮，其它全部隐藏
                        Message msg = new Message();
                        msg.obj = new MessageHandler.HandlerMission() {
                            @Override
                            public void exec() {
                                if (!isBound(viewCache, appData)) return;
                                viewCache.getDownloadBtn().setVisibility(View.GONE);
                                viewCache.getUpdateBtn().setVisibility(View.VISIBLE);
                            }
                        };
                        messageHandler.sendMessage(msg);
                    }
                } else if (appPackInfo != null && appPackInfo.versionCode >= appData.getVerionCode()) {
                    //显示"打开"按钮，其它全部隐藏
                    Message msg = new Message();
                    msg.obj = new MessageHandler.HandlerMission() {
                        @Override
                        public void exec() {
                            if (!isBound(viewCache, appData)) return;
                            viewCache.getDownloadBtn().setVisibility(View.GONE);
                            viewCache.getInstalledView().setVisibility(View.VISIBLE);
                        }
                    };
                    messageHandler.sendMessage(msg);

                } else if (appPackInfo == null) {

                    if (donefile != null) {
                        //显示"安装"按钮，其它全部隐藏
                        Message msg = new Message();
                        msg.obj = new MessageHandler.HandlerMission() {
                            @Override
                            public void exec() {
                                if (!isBound(viewCache, appData)) return;
                                viewCache.getDownloadBtn().setVisibility(View.GONE);
                                viewCache.getDownloadInstallView().setVisibility(View.VISIBLE);
                            }
                        };
                        messageHandler.sendMessage(msg);
                        // The handler checks that the apk still exists. If it is gone, the
                        // download record is deleted and the row is sent back to the download-only
                        // state; otherwise the apk is installed.
                        viewCache.getDownloadInstallView().setOnClickListener(
                                new View.OnClickListener() {

                                    private String apkPath;

                                    // The apk path is captured when the row is bound, not read
                                    // again at click time.
                                    public View.OnClickListener setData(String apkPath) {
                                        LogUtil.debug("apkPath: " + apkPath);
                                        this.apkPath = apkPath;

                                        return this;
                                    }


                                    @Override
                                    public void onClick(View v) {
                                        if (!isBound(viewCache, appData)) return;
                                        File tmpPath = new File(apkPath);
                                        // A recorded download whose file has been removed from
                                        // storage is treated as not downloaded.
                                        if (!tmpPath.exists()) {
                                            DownFileDao df = DownFileDao.getInstance(getContext());
                                            df.deleteDownInstall(appData.getId());


                                            Message msg = new Message();
                                            msg.obj = new MessageHandler.HandlerMission() {
                                                @Override
                                                public void exec() {
                                                    if (!isBound(viewCache, appData)) return;
                                                    //显示"下载"按钮，其它全部隐藏
                                                    viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
                                                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                                    viewCache.getDowningView().setVisibility(View.GONE);
                                                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                                                    viewCache.getInstalledView().setVisibility(View.GONE);
                                                }
                                            };
                                            messageHandler.sendMessage(msg);
                                            return;
                                        }
                                        /* 安装APP */
                                        PackageUtils.installNormal(MainApplication.gApp, apkPath);
                                    }
                                }.setData(donefile.getApkPath())

                        );
                        //暂停或正在下载的情况
                    } else if (downMissonData != null) {
                        Message msg = new Message();

                        msg.obj = new MessageHandler.HandlerMission() {
                            @Override
                            public void exec() {
                                appData.setState(downMissonData.getState());
                                if (!isBound(viewCache, appData)) return;
                                if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
                                    //显示"暂停"按钮，其它全部隐藏
                                    viewCache.getDownloadBtn().setVisibility(View.GONE);

                                    viewCache.getzantingView().setVisibility(View.VISIBLE);
                                } else {
                                    //显示"正在下载"界面，其它全部隐藏
                                    viewCache.getDownloadBtn().setVisibility(View.GONE);

                                    viewCache.getDowningView().setVisibility(View.VISIBLE);
                                    initCustomProgress(viewCache, appData);
                                }
                            }
                        };
                        messageHandler.sendMessage(msg);
                    }
                }
            }
        }
                .setData(appListItemData, viewCache)

                .start();


        return view;
    }

    /**
     * Every call starts a separate poller, so calling it again for the same item runs several
     * ProgressThreads at once.
     */
    final void initCustomProgress(ViewCache viewCache, AppListItemData appListItemData) {
        new ProgressThread(viewCache, appListItemData).start();
    }

    /**
     * The row's download box tag is set at bind time to "DownloadBox" plus the item id. For
     * example, a holder tagged "DownloadBox42" is bound only for item 42; a mission for item 7
     * that reaches it after recycling does nothing.
     */
    private boolean isBound(ViewCache viewCache, AppListItemData appData) {
        return ("DownloadBox" + appData.getId()).equals(viewCache.getDownloadBox().getTag());
    }

    /**
     * Polls one item's download record once per second and posts its progress to the bound row's
     * downloading view.
     */
    private class ProgressThread extends Thread {
        private final ViewCache viewCache;
        private final AppListItemData appListItemData;
        private boolean downloadFlag;
        private DownMissonData downMissonData;

        public ProgressThread(ViewCache viewCache, AppListItemData appListItemData) {
            this.viewCache = viewCache;
            this.appListItemData = appListItemData;
            this.downloadFlag = true;
        }

        @Override
        public void run() {
            // Each pass sleeps one second, then reads the record again. The loop stops once
            // progress reaches 100 or the record no longer exists.
            while (downloadFlag) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LogUtil.error(e);
                }

                downMissonData = downFileService.getDownMissonData(appListItemData.getId());

                if (downMissonData != null) {
                    if (100 == downMissonData.getProgress()) {
                        // Progress 100 still falls through and is posted below before the loop
                        // exits.
                        downloadFlag = false;
                    }

                    final int progress = downMissonData.getProgress();
                    Message msg = new Message();
                    msg.obj = new MessageHandler.HandlerMission() {
                        @Override
                        public void exec() {
                            if (!isBound(viewCache, appListItemData)) return;
                            viewCache.getDowningView().setProgress(progress);
                        }
                    };
                    messageHandler.sendMessage(msg);
                } else {
                    // A missing record, for example a finished or deleted mission, ends polling
                    // without updating the row.
                    downloadFlag = false;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtil.error(e);
            }
        }
    }
}
