/*
 * Binds app list rows to AppListItemData items and picks which of a row's controls are visible:
 * downloadBtn, pause, waiting, zanting, updateBtn, downloadInstallView, Anzhuangzhong and
 * installedView. It decides from the item's numeric state and from the local download records.
 * getView first applies a layout straight from the cached state, then starts a worker thread. That
 * thread reads the installed package and the DownFileDao records and queues corrections on
 * messageHandler, which runs on the main looper. Rows are recycled, so each queued change either
 * checks that the row's DownloadBox tag still names the same item id or finds the row again with
 * findRowCache. Clicks start or stop missions in DownloadMessionManager on new threads, and status
 * strings come back through StateListen as further main-thread tasks.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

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
import com.rensavik.androidbox.downmanager.DownloadUtil;
import com.rensavik.androidbox.downmanager.FileDownloader;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.FileService;
import com.rensavik.androidbox.gametools.GetApkInfoOnPhone;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.gametools.PackageUtils;
import com.rensavik.androidbox.gametools.StateListen;
import com.rensavik.androidbox.sqlite.DownFileDao;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppListAdapter extends ArrayAdapter<AppListItemData> {

    /**
     * Shared by every adapter instance and opened once in the static block. The only key read in
     * this class is "install": when it is missing or empty, the install click takes the
     * silent-install path.
     */
    public static SharedPreferences sp;

    /**
     * Obtained from DownFileDao.getInstance with the activity. The binding thread uses it to read,
     * by item id, both the downloaded-file record and the download mission record.
     */
    final DownFileDao downFileService;

    /**
     * The list this adapter fills. Listeners search it with findViewWithTag and findRowCache to
     * reach the row now showing an item, because the row captured at bind time may since have been
     * recycled for another item.
     */
    private final ListView listView;

    private final AppListAdapter appListAdapter;
    /**
     * Created on the main looper, so HandlerMission objects queued from worker threads and from
     * download callbacks apply their view changes on the UI thread rather than on the thread that
     * produced them.
     */
    final MessageHandler messageHandler;
    /**
     * Volley queue shared through MainApplication. imageLoader below wraps it with a BitmapCache
     * created for this adapter instance.
     */
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;
    /**
     * On API levels above HONEYCOMB_MR2, icon requests go through this helper together with the
     * target ImageView and the listener, not directly to imageLoader.
     */
    private final PendingImages pendingImages = new PendingImages();
    /**
     * Cleared by SetUpdateStateFalse and set again by SetUpdateStatetrue; it starts out true.
     */
    private boolean isUpdate = true;
    /**
     * start and end are written together by ShowNowImageView and nowhere else in this class.
     */
    private int start;
    private int end;

    static {
        // Runs once when the class is first loaded, so MainApplication.gApp must already hold the
        // application object by then. The file is opened with MODE_PRIVATE under the name
        // phoneassist.
        sp = MainApplication.gApp.getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
    }

    /**
     * The activity is passed to ArrayAdapter as its context with resource id 0, which works
     * because getView inflates its own layout. getContext is later cast back to Activity, so
     * callers must pass an Activity here. The item click listener is installed on listView inside
     * the constructor, so a second adapter built for the same list replaces it.
     */
    public AppListAdapter(final Activity activity, List<AppListItemData> AppListItemDataList, ListView listView, final AppListAdapter appListAdapter) {
        super(activity, 0, AppListItemDataList);

        this.listView = listView;
        this.appListAdapter = appListAdapter;

        downFileService = DownFileDao.getInstance(activity);

        messageHandler = new MessageHandler(Looper.getMainLooper());

        requestQueue = MainApplication.queue;

        // Each adapter builds its own ImageLoader, pairing the shared request queue with a new
        // BitmapCache.
        imageLoader = new ImageLoader(requestQueue, new BitmapCache());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // ListView reports id -1 for header and footer rows, so those clicks are ignored
                // and only real items open MainAppDetail.
                if (id != -1) {
                    AppListItemData appListItemData = getItem(position);
                    // The detail screen is started from getContext, which is the Activity handed
                    // to the constructor; that is why the cast below holds.
                    Intent intent = new Intent(getContext(), MainAppDetail.class);
                    Bundle bundle = new Bundle();
                    // Every field the detail screen may need is copied into the bundle. The key
                    // names, including the spelling verionCode, are the contract with whatever
                    // reads these extras, so a key renamed here alone stops that value from
                    // arriving.
                    bundle.putInt("id", appListItemData.getId());
                    bundle.putInt("did", appListItemData.getDid());
                    bundle.putString("name", appListItemData.getName());
                    bundle.putString("imageUrl", appListItemData.getImageUrl());
                    bundle.putFloat("size", appListItemData.getSize());
                    bundle.putString("token", appListItemData.getToken());
                    bundle.putInt("grade", appListItemData.getGrade());
                    bundle.putString("version", appListItemData.getVersion());
                    bundle.putInt("classId", appListItemData.getClassId());
                    bundle.putString("packageName", appListItemData.getPackageName());
                    bundle.putString("zq", appListItemData.getZq());
                    bundle.putInt("verionCode", appListItemData.getVerionCode());
                    bundle.putInt("state", appListItemData.getState());
                    bundle.putBoolean("zt", appListItemData.getZT());
                    bundle.putBoolean("ka", appListItemData.getKA());
                    bundle.putString("typename", appListItemData.getTypename());
                    intent.putExtras(bundle);
                    ((Activity) getContext()).startActivity(intent);
                }


            }

        });

    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        LogUtil.debug("getview position:" + position);
        final AppListItemData appListItemData = getItem(position);
        final Activity activity = (Activity) getContext();
        final View rowView;
        final ViewCache viewCache;
        // A fresh row is inflated only when the ListView has no view to recycle. Its ViewCache is
        // stored as the row tag, and findRowCache later relies on that tag to map child views back
        // to their caches.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.app_list_item_view, null);

            viewCache = new ViewCache(rowView);
            rowView.setTag(viewCache);
            //缓存视图内的所有子视图
            viewCache.getNameTextView();
            viewCache.getSizeTextView();
            viewCache.getTvSize().setText(appListItemData.getSize() + "M");
            viewCache.getRemark();
            viewCache.getDownloadInstallView();
            viewCache.getDownloadBtn();
            viewCache.getDowningView();
            viewCache.getUpdateBtn();
            viewCache.getInstalledView();
            viewCache.getAnzhuangzhong();
            viewCache.getDownloadInstallView();
            viewCache.getIcoImgView();
            viewCache.getGiftHintView();
            viewCache.getWaiting();
            viewCache.getPause();
            viewCache.getShowProgress();
        } else {
            // A recycled row keeps the previous item's listeners, tags and visibilities, so the
            // code below must reset every view it depends on, in both branches of each test.
            rowView = convertView;
            viewCache = (ViewCache) rowView.getTag();
        }
        final String imageUrl = appListItemData.getImageUrl();
        final ImageView imageView = viewCache.getIcoImgView();
        // API levels above HONEYCOMB_MR2 (13) load icons with Volley through pendingImages. Older
        // levels create a new ShutterbugManager on every bind. A null URL shows default_image
        // directly in either branch, so a recycled row does not keep the old icon.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            if (imageUrl != null) {
                // default_image is passed as both the default image and the error image for the
                // Volley listener.
                final ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.default_image, R.drawable.default_image);
                pendingImages.load(imageLoader, imageUrl, imageView, listener);
            } else {
                imageView.setImageResource(R.drawable.default_image);
            }
        } else {
            if (imageUrl != null) {
                final ShutterbugManager sbmanager = new ShutterbugManager(activity);
                sbmanager.downloadCollect(imageUrl, imageView);
            } else {
                imageView.setImageResource(R.drawable.default_image);
            }
        }

        // The gift hint shows only when getKA is true. Both branches set it because a recycled row
        // may still show the previous item's hint.
        if (appListItemData.getKA()) {
            viewCache.getGiftHintView().setVisibility(View.VISIBLE);    //赠送卡
        } else {
            viewCache.getGiftHintView().setVisibility(View.GONE);
        }
        viewCache.getNameTextView().setText(appListItemData.getName());
        viewCache.getSizeTextView().setText(appListItemData.getTypename());
        viewCache.getTvSize().setText(appListItemData.getSize() + "M");
        viewCache.getRemark().setText(appListItemData.getRemark());
        // Every bind resets the bar to 1, the same floor the size calculations use, so a recycled
        // row does not keep the previous item's percentage.
        viewCache.getnumProgress().setProgress(1);

        // The remark view is hidden when the remark is null or the empty string, and shown
        // otherwise.
        if (appListItemData.getRemark() != null && !appListItemData.getRemark().equals("")) {
            viewCache.getRemark().setVisibility(View.VISIBLE);
        } else {
            viewCache.getRemark().setVisibility(View.GONE);
        }

        // Grades 0 to 5 pick their matching drawable. Any other value, negative or above 5, falls
        // back to the grade 0 drawable, so a grade of 7 shows app_grade_0_9.
        int grade = appListItemData.getGrade();

        viewCache.getGradeImgView().setImageResource(
                grade == 5 ? R.drawable.app_grade_5_9
                        : grade == 4 ? R.drawable.app_grade_4_9
                        : grade == 3 ? R.drawable.app_grade_3_9
                        : grade == 2 ? R.drawable.app_grade_2_9
                        : grade == 1 ? R.drawable.app_grade_1_9
                        : grade == 0 ? R.drawable.app_grade_0_9 :
                        R.drawable.app_grade_0_9);

        // These two tags bind the row to the item id: id 42 gives DownloadBox42 and numprogress42.
        // Click handlers and queued tasks find the row by these strings, and compare them to
        // notice that a recycled row now shows a different item.
        viewCache.getDownloadBox().setTag("DownloadBox" + appListItemData.getId());

        viewCache.getShowProgress().setTag("numprogress" + appListItemData.getId());

        // Each listener captures the item through setInputData, and getView installs a new
        // listener on every bind, so the captured item always matches the row's current binding.
        // State 16 is set before the network check, so it is kept even when the offline toast
        // appears.
        viewCache.getDownloadBtn().setOnClickListener(new View.OnClickListener() {
            public View.OnClickListener setInputData(
                    AppListItemData appListItemData, ViewCache viewcache) {
                this.appData = appListItemData;
                this.viewcache = viewcache;
                return this;
            }

            private AppListItemData appData;
            private ViewCache viewcache;

            public void onClick(View v) {
                LogUtil.debug("DownloadBtn click");
                appData.setState(16);
                if (NetTool.isConnecting(activity)) {
                    LogUtil.debug("DownloadBtn click");
                    // The mission is started off the UI thread. Whatever thread the StateListen
                    // callback arrives on, it only builds a HandlerMission and queues it, so all
                    // view work happens on the main looper.
                    new Thread() {
                        @Override
                        public void run() {
                            DownloadMessionManager.startNewDownloadMession(
                                    appData, getContext(),
                                    new StateListen() {

                                        @Override
                                        public void state(final String option) {
                                            Message msg = new Message();
                                            msg.obj = new HandlerMission() {

                                                @Override
                                                public void exec() {
                                                    // The row is found again by tag and by findRowCache
                                                    // rather than through the captured cache, because
                                                    // the list may have scrolled meanwhile. If the
                                                    // item's row is off screen, either lookup returns
                                                    // null and nothing changes, including the state.
                                                    View downloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
                                                    ViewCache cache = findRowCache(appData.getId());
                                                    if (downloadBox != null && cache != null) {
                                                        // Only the exact status string 等待中 counts as
                                                        // accepted. In that case the row shows
                                                        // download_btn_wait and a yellow bar, and the state
                                                        // becomes 99 so the next getView draws it as
                                                        // waiting. Any other string shows the toast and
                                                        // returns the row to the plain downloadBtn layout.
                                                        if (option.equals("等待中")) {
                                                            downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
                                                            downloadBox.findViewById(R.id.download_btn_xiazai).setVisibility(View.GONE);
                                                            appData.setState(99);
                                                            cache.getShowProgress().setVisibility(View.VISIBLE);
                                                            // Three ARGB colors recur throughout: 0xFFFFC73B on
                                                            // waiting paths and state 99, 0xFFE74C3C where state
                                                            // 2 or a PAUSE mission is shown, and 0xFF70A800 for
                                                            // running downloads and state 1.
                                                            cache.getnumProgress().setReachedBarColor(0xFFFFC73B)/*杏黄色*/;
                                                            cache.getnumProgress().setProgressTextColor(0xFFFFC73B);
                                                        } else {
                                                            Toast.makeText(activity, "您已有多个下载任务，请稍后下载", Toast.LENGTH_LONG).show();
                                                            cache.getDownloadBtn().setVisibility(View.VISIBLE);
                                                            cache.getDownloadInstallView().setVisibility(View.GONE);
                                                            cache.getDowningView().setVisibility(View.GONE);
                                                            cache.getUpdateBtn().setVisibility(View.GONE);
                                                            cache.getAnzhuangzhong().setVisibility(View.GONE);
                                                            cache.getInstalledView().setVisibility(View.GONE);
                                                            cache.getzantingView().setVisibility(View.GONE);
                                                            cache.getWaiting().setVisibility(View.GONE);
                                                            cache.getPause().setVisibility(View.GONE);
                                                            cache.getShowProgress().setVisibility(View.GONE);
                                                        }
                                                    }
                                                }

                                            };
                                            messageHandler.sendMessage(msg);

                                        }
                                    });
                            // Sent on the same worker thread after startNewDownloadMession
                            // returns, with the item id turned into a string and the item's token.
                            GetApkInfoOnPhone.sendTongji(getContext(), "" + appData.getId(), appData.getToken());

                        }
                    }.start();
                } else {
                    Toast.makeText(getContext(), "网络连接已经断开", Toast.LENGTH_SHORT).show();
                }
            }
        }.setInputData(appListItemData, viewCache));

        // Hides downloading_progress, download_btn_pause and the numprogress view, and shows
        // download_btn_zanting at once. It then asks DownloadMessionManager to stop the mission on
        // a worker thread, so the UI changes do not wait for the stop to finish.
        viewCache.getDowningView().setOnClickListener(new View.OnClickListener() {
            public View.OnClickListener setInputData(
                    AppListItemData appListItemData) {
                this.appData = appListItemData;
                return this;
            }

            private AppListItemData appData;

            public void onClick(View v) {

                View downloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
                downloadBox.findViewById(R.id.downloading_progress).setVisibility(View.GONE);
                downloadBox.findViewById(R.id.download_btn_pause).setVisibility(View.GONE);
                listView.findViewWithTag("numprogress" + appListItemData.getId()).setVisibility(View.GONE);
                downloadBox.findViewById(R.id.download_btn_zanting).setVisibility(View.VISIBLE);
                new Thread() {
                    @Override
                    public void run() {
                        DownloadMessionManager.stopDownMisson(appData.getId());
                    }
                }.start();

            }
        }.setInputData(appListItemData));

        // Same effect as the downingView click: the progress and pause views are hidden, zanting
        // is shown, and the mission for this id is stopped on a new thread.
        viewCache.getPause().setOnClickListener(new View.OnClickListener() {
            public View.OnClickListener setInputData(
                    AppListItemData appListItemData) {
                this.appData = appListItemData;
                return this;
            }

            private AppListItemData appData;

            public void onClick(View v) {

                View downloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
                listView.findViewWithTag("numprogress" + appListItemData.getId()).setVisibility(View.GONE);
                downloadBox.findViewById(R.id.download_btn_pause).setVisibility(View.GONE);
                downloadBox.findViewById(R.id.download_btn_pause).setVisibility(View.GONE);
                downloadBox.findViewById(R.id.download_btn_zanting).setVisibility(View.VISIBLE);
                new Thread() {
                    @Override
                    public void run() {
                        DownloadMessionManager.stopDownMisson(appData.getId());
                    }
                }.start();

            }
        }.setInputData(appListItemData));

        // Hides download_btn_gengxin immediately, then starts a mission for the item exactly as
        // downloadBtn does, but without a network check. On any status other than 等待中, the row is
        // reset with updateBtn visible, so the update can be tried again.
        viewCache.getUpdateBtn().setOnClickListener(new View.OnClickListener() {
            public View.OnClickListener setInputData(
                    AppListItemData appListItemData) {
                this.appData = appListItemData;
                return this;
            }

            private AppListItemData appData;

            public void onClick(View v) {
                LogUtil.debug("DownloadBtn click");
                View downloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
                downloadBox.findViewById(R.id.download_btn_gengxin).setVisibility(View.GONE);
                new Thread() {
                    @Override
                    public void run() {
                        DownloadMessionManager.startNewDownloadMession(
                                appData, getContext(),
                                new StateListen() {
                                    @Override
                                    public void state(final String option) {
                                        Message msg = new Message();
                                        msg.obj = new HandlerMission() {

                                            @Override
                                            public void exec() {
                                                View downloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
                                                ViewCache cache = findRowCache(appData.getId());
                                                if (downloadBox != null && cache != null) {
                                                    if (option.equals("等待中")) {
                                                        //todo 添加动画
                                                        downloadBox.findViewById(R.id.download_btn_xiazai).setVisibility(View.GONE);
                                                        downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
                                                        appData.setState(99);
                                                        cache.getShowProgress().setVisibility(View.VISIBLE);
                                                        cache.getnumProgress().setReachedBarColor(0xFFFFC73B)/*杏黄色*/;
                                                        cache.getnumProgress().setProgressTextColor(0xFFFFC73B);
                                                    } else {
                                                        Toast.makeText(activity, "您已有多个下载任务，请稍后下载", Toast.LENGTH_LONG).show();
                                                        cache.getDownloadBtn().setVisibility(View.GONE);
                                                        cache.getDownloadInstallView().setVisibility(View.GONE);
                                                        cache.getDowningView().setVisibility(View.GONE);
                                                        cache.getUpdateBtn().setVisibility(View.VISIBLE);
                                                        cache.getAnzhuangzhong().setVisibility(View.GONE);
                                                        cache.getInstalledView().setVisibility(View.GONE);
                                                        cache.getzantingView().setVisibility(View.GONE);
                                                        cache.getWaiting().setVisibility(View.GONE);
                                                        cache.getPause().setVisibility(View.GONE);
                                                        cache.getShowProgress().setVisibility(View.GONE);
                                                    }
                                                }
                                            }

                                        };
                                        messageHandler.sendMessage(msg);

                                    }
                                });
                        GetApkInfoOnPhone.sendTongji(getContext(), "" + appData.getId(), appData.getToken());

                    }
                }.start();
            }
        }.setInputData(appListItemData));

        // Resumes by starting a new mission for the same item. download_btn_wait is shown before
        // the result arrives. A rejected start puts zanting back, so the row stays in the state
        // from which it can be resumed.
        viewCache.getzantingView().setOnClickListener(new View.OnClickListener() {
            public View.OnClickListener setInputData(
                    final AppListItemData appListItemData) {
                this.appData = appListItemData;
                return this;
            }

            private AppListItemData appData;

            public void onClick(View v) {
                LogUtil.debug("DownloadBtn click");
                View downloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
                downloadBox.findViewById(R.id.download_btn_zanting).setVisibility(View.GONE);
                downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
                new Thread() {
                    @Override
                    public void run() {
                        DownloadMessionManager.startNewDownloadMession(
                                appData, getContext(),
                                new StateListen() {
                                    @Override
                                    public void state(final String option) {
                                        Message msg = new Message();
                                        msg.obj = new HandlerMission() {

                                            @Override
                                            public void exec() {
                                                View downloadBox = listView.findViewWithTag("DownloadBox" + appData.getId());
                                                ViewCache cache = findRowCache(appData.getId());
                                                if (downloadBox != null && cache != null) {

                                                    if (option.equals("等待中")) {
                                                        //todo 添加动画
                                                        downloadBox.findViewById(R.id.download_btn_xiazai).setVisibility(View.GONE);
                                                        downloadBox.findViewById(R.id.download_btn_wait).setVisibility(View.VISIBLE);
                                                        appData.setState(99);
                                                        cache.getShowProgress().setVisibility(View.VISIBLE);
                                                        cache.getnumProgress().setReachedBarColor(0xFFFFC73B)/*杏黄色*/;
                                                        cache.getnumProgress().setProgressTextColor(0xFFFFC73B);
                                                    } else {
                                                        Toast.makeText(activity, "您已有多个下载任务，请稍后下载", Toast.LENGTH_LONG).show();
                                                        cache.getDownloadBtn().setVisibility(View.GONE);
                                                        cache.getDownloadInstallView().setVisibility(View.GONE);
                                                        cache.getDowningView().setVisibility(View.GONE);
                                                        cache.getUpdateBtn().setVisibility(View.GONE);
                                                        cache.getAnzhuangzhong().setVisibility(View.GONE);
                                                        cache.getInstalledView().setVisibility(View.GONE);
                                                        cache.getzantingView().setVisibility(View.VISIBLE);
                                                        cache.getWaiting().setVisibility(View.GONE);
                                                        cache.getPause().setVisibility(View.GONE);
                                                        cache.getShowProgress().setVisibility(View.GONE);
                                                    }
                                                }
                                            }

                                        };
                                        messageHandler.sendMessage(msg);

                                    }
                                });
                        GetApkInfoOnPhone.sendTongji(getContext(), "" + appData.getId(), appData.getToken());

                    }
                }.start();
            }
        }.setInputData(appListItemData));

        // Launches the installed package by name through ApkUtil.runApp on a worker thread.
        viewCache.getStartBtn()
                .setOnClickListener(
                        new View.OnClickListener() {
                            public View.OnClickListener setInputData(
                                    AppListItemData appListItemData) {
                                this.appData = appListItemData;
                                return this;
                            }

                            private AppListItemData appData;

                            public void onClick(View v) {
                                LogUtil.debug("Start Btn click");
                                new Thread() {
                                    @Override
                                    public void run() {
                                        ApkUtil.runApp(appData.getPackageName());
                                    }
                                }.start();
                            }
                        }.setInputData(appListItemData));

        // The chain below is a first layout taken only from the item's cached state. The worker
        // thread started further down may overwrite it once the package and database checks
        // finish.
        String tag = (String) viewCache.getDownloadBox().getTag();
        if (tag.equals("DownloadBox" + appListItemData.getId())) {
            if (appListItemData.getPackageName() != null) {
                // The installed-package check wins only while the state is still 0. With any other
                // state the state chain decides, so an item with a recorded download state keeps
                // that layout even if some version is installed.
                if (PackageTool
                        .getInstalledAppInfoByPackageName(getContext(),
                                appListItemData.getPackageName()) != null
                        && appListItemData.getState() == 0) {
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                    viewCache.getDowningView().setVisibility(View.GONE);
                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                    viewCache.getInstalledView().setVisibility(View.VISIBLE);
                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getzantingView().setVisibility(View.GONE);
                    viewCache.getWaiting().setVisibility(View.GONE);
                    viewCache.getPause().setVisibility(View.GONE);
                    viewCache.getShowProgress().setVisibility(View.GONE);
                } else if (appListItemData.getState() == 7) {
                    viewCache.getAnzhuangzhong().setVisibility(View.VISIBLE);
                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getDowningView().setVisibility(View.GONE);
                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                    viewCache.getzantingView().setVisibility(View.GONE);
                    viewCache.getInstalledView().setVisibility(View.GONE);
                    viewCache.getWaiting().setVisibility(View.GONE);
                    viewCache.getPause().setVisibility(View.GONE);
                    viewCache.getShowProgress().setVisibility(View.GONE);
                } else if (appListItemData.getState() == 6) {
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                    viewCache.getDowningView().setVisibility(View.GONE);
                    viewCache.getUpdateBtn().setVisibility(View.VISIBLE);
                    viewCache.getInstalledView().setVisibility(View.GONE);
                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getzantingView().setVisibility(View.GONE);
                    viewCache.getWaiting().setVisibility(View.GONE);
                    viewCache.getPause().setVisibility(View.GONE);
                    viewCache.getShowProgress().setVisibility(View.GONE);
                } else if (appListItemData.getState() == 4) {
                    viewCache.getDownloadInstallView().setVisibility(View.VISIBLE);//安装布局
                    viewCache.getPause().setVisibility(View.GONE);
                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                    viewCache.getDowningView().setVisibility(View.GONE);
                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                    viewCache.getzantingView().setVisibility(View.GONE);
                    viewCache.getInstalledView().setVisibility(View.GONE);
                    viewCache.getWaiting().setVisibility(View.GONE);
                    viewCache.getShowProgress().setVisibility(View.GONE);
                } else if (appListItemData.getState() == 2) {
                    viewCache.getzantingView().setVisibility(View.VISIBLE);
                    viewCache.getPause().setVisibility(View.GONE);
                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getDowningView().setVisibility(View.GONE);
                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                    viewCache.getInstalledView().setVisibility(View.GONE);
                    viewCache.getWaiting().setVisibility(View.GONE);
                    viewCache.getShowProgress().setVisibility(View.VISIBLE);
                    viewCache.getnumProgress().setReachedBarColor(0xFFE74C3C);
                    viewCache.getnumProgress().setProgressTextColor(0xFFE74C3C);
                } else if (appListItemData.getState() == 1) {
                    Map<Integer, FileDownloader> fileDownloaderMap = DownloadMessionManager.fileDownloaderMap;
                    // process is cast to int, so a value like 37.9 sets 37.
                    viewCache.getDowningView().setProgress((int) appListItemData.getProcess());
                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                    viewCache.getInstalledView().setVisibility(View.GONE);
                    viewCache.getzantingView().setVisibility(View.GONE);
                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                    viewCache.getnumProgress().setReachedBarColor(0xFF70A800);
                    viewCache.getnumProgress().setProgressTextColor(0xFF70A800);
                    if (fileDownloaderMap.get(appListItemData.getId()) != null) {
                        if (fileDownloaderMap.get(appListItemData.getId()).downloadSize != 0) {
                            viewCache.getDowningView().setVisibility(View.GONE);
                            viewCache.getPause().setVisibility(View.VISIBLE);
                            viewCache.getShowProgress().setVisibility(View.VISIBLE);
                            viewCache.getWaiting().setVisibility(View.GONE);
                        } else {
                            viewCache.getDowningView().setVisibility(View.GONE);
                            viewCache.getWaiting().setVisibility(View.VISIBLE);
                            viewCache.getShowProgress().setVisibility(View.VISIBLE);
                        }
                    } else {
                        viewCache.getPause().setVisibility(View.GONE);
                        viewCache.getDowningView().setVisibility(View.GONE);
                        viewCache.getWaiting().setVisibility(View.VISIBLE);
                        viewCache.getShowProgress().setVisibility(View.VISIBLE);
                    }
                } else if (appListItemData.getState() == 99) {
                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getDowningView().setVisibility(View.GONE);
                    viewCache.getPause().setVisibility(View.GONE);
                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                    viewCache.getInstalledView().setVisibility(View.GONE);
                    viewCache.getzantingView().setVisibility(View.GONE);
                    viewCache.getWaiting().setVisibility(View.VISIBLE);
                    viewCache.getShowProgress().setVisibility(View.VISIBLE);
                    viewCache.getShowProgress().setVisibility(View.VISIBLE);
                    viewCache.getnumProgress().setReachedBarColor(0xFFFFC73B)/*杏黄色*/;
                    viewCache.getnumProgress().setProgressTextColor(0xFFFFC73B);
                } else {
                    viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
                    viewCache.getPause().setVisibility(View.GONE);
                    viewCache.getDownloadInstallView().setVisibility(View.GONE);
                    viewCache.getDowningView().setVisibility(View.GONE);
                    viewCache.getUpdateBtn().setVisibility(View.GONE);
                    viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                    viewCache.getInstalledView().setVisibility(View.GONE);
                    viewCache.getzantingView().setVisibility(View.GONE);
                    viewCache.getWaiting().setVisibility(View.GONE);
                    viewCache.getShowProgress().setVisibility(View.GONE);
                }
            } else {
                // Items without a package name always show only downloadBtn at this point.
                viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
                viewCache.getPause().setVisibility(View.GONE);
                viewCache.getDownloadInstallView().setVisibility(View.GONE);
                viewCache.getDowningView().setVisibility(View.GONE);
                viewCache.getUpdateBtn().setVisibility(View.GONE);
                viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                viewCache.getInstalledView().setVisibility(View.GONE);
                viewCache.getzantingView().setVisibility(View.GONE);
                viewCache.getWaiting().setVisibility(View.GONE);
                viewCache.getShowProgress().setVisibility(View.GONE);
            }
        } else {
            viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
            viewCache.getPause().setVisibility(View.GONE);
            viewCache.getDownloadInstallView().setVisibility(View.GONE);
            viewCache.getDowningView().setVisibility(View.GONE);
            viewCache.getUpdateBtn().setVisibility(View.GONE);
            viewCache.getAnzhuangzhong().setVisibility(View.GONE);
            viewCache.getInstalledView().setVisibility(View.GONE);
            viewCache.getzantingView().setVisibility(View.GONE);
            viewCache.getWaiting().setVisibility(View.GONE);
            viewCache.getShowProgress().setVisibility(View.GONE);
        }
        // A new thread is started on every bind, so fast scrolling starts many of these threads.
        // Each one captures the item, the cache and this adapter through setData. The cache may be
        // rebound to another item before the queued tasks run, which is why nearly every task
        // rechecks the DownloadBox tag.
        new Thread() {

            AppListItemData appData;
            ViewCache viewCache;
            ArrayAdapter<AppListItemData> adapter;

            public Thread setData(AppListItemData appListItemData,
                                  ViewCache viewcache,
                                  ArrayAdapter<AppListItemData> adapter) {
                this.appData = appListItemData;
                this.viewCache = viewcache;
                this.adapter = adapter;
                return this;
            }

            public void run() {
                // Raises this worker to THREAD_PRIORITY_DISPLAY, above the default priority of
                // background threads.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);

                // Three reads happen off the UI thread: installed package info, the
                // downloaded-file record and the mission record for the item id. The branches then
                // split three ways: installed but older than the server versionCode, installed and
                // at least as new, or not installed.
                PackageInfo appPackInfo = PackageTool
                        .getInstalledAppInfoByPackageName(getContext(),
                                appData.getPackageName());
                final AppData donefile = downFileService.getDownloadedData(appData.getId());
                final DownMissonData downMissonData = downFileService
                        .getDownMissonData(appData.getId());
                //如果手机上已经装上这个软件版本小于服务器最新版本，显示更新
                if (appPackInfo != null
                        && appPackInfo.versionCode < appData.getVerionCode()) {
                    // An older version is installed and a downloaded file is recorded. A record
                    // state of 3 moves the item to state 7 with Anzhuangzhong; any other record
                    // state moves it to state 4 with downloadInstallView.
                    if (donefile != null) {
                        Message msg = new Message();
                        msg.obj = new HandlerMission() {
                            @Override
                            public void exec() {
                                String tag = (String) viewCache.getDownloadBox()
                                        .getTag();
                                // If the row now carries another item's tag, the task does
                                // nothing, and this item's state is left unchanged as well.
                                if (tag.equals("DownloadBox" + appData.getId())) {
                                    //如果下载完成
                                    if (donefile.getState() == 3) {
                                        appData.setState(7);
                                        viewCache.getDownloadBtn().setVisibility(View.GONE);
                                        viewCache.getDowningView().setVisibility(View.GONE);
                                        viewCache.getShowProgress().setVisibility(View.GONE);
                                        viewCache.getPause().setVisibility(View.GONE);
                                        viewCache.getAnzhuangzhong().setVisibility(View.VISIBLE);
                                    } else {
                                        appData.setState(4);//服务器和手机均有安装包 待安装 状态
                                        viewCache.getDownloadBtn().setVisibility(View.GONE);
                                        viewCache.getDownloadInstallView().setVisibility(View.VISIBLE);//安装布局
                                        viewCache.getPause().setVisibility(View.GONE);
                                        viewCache.getDowningView().setVisibility(View.GONE);
                                    }
                                }
                            }
                        };
                        messageHandler.sendMessage(msg);
                    } else if (downMissonData != null) {//如果安装包正在下载
                        Message msg = new Message();
                        msg.obj = new HandlerMission() {
                            @Override
                            public void exec() {
                                String tag = (String) viewCache.getDownloadBox()
                                        .getTag();
                                if (tag.equals("DownloadBox" + appData.getId())) {
                                    //下载中
                                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                                    // The item first takes the mission's own state. The branches
                                    // below may then replace it with 99 or 1.
                                    appData.setState(downMissonData.getState());
                                    viewCache.getWaiting().setVisibility(View.VISIBLE);
                                    //先记载本地状态，然后在从global中拿出来
                                    if (DownLoadingAdapter.sizeMap.get(downMissonData.getAppId()) != null) {
                                        long lastsize = DownLoadingAdapter.sizeMap.get(downMissonData.getAppId());
                                        // Example: 5767168 bytes / 1024 / 1024 = 5 under long
                                        // division, so downloadedMb = 5.0. With downMissonData.getSize() of
                                        // 20, progressint = (int)(5.0 / 20 * 100) = 25. The
                                        // sizeMap value is treated as bytes and the mission size
                                        // as megabytes.
                                        double downloadedMb = new BigDecimal(lastsize / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                        int progressint = (int) ((downloadedMb / downMissonData.getSize()) * 100);
                                        viewCache.getnumProgress().setTotalsize(downloadedMb);
                                        if (progressint == 0) {//如果为零就把进度设置为1，0不显示
                                            viewCache.getnumProgress().setProgress(1);
                                        } else {
                                            viewCache.getnumProgress().setProgress(progressint);
                                        }
                                    } else {//本地和全局都找不到，开后台异步再去拿一次
                                        getSizeforInt(downMissonData, viewCache, getContext());
                                    }
                                    //如果为暂停状态
                                    if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
                                        // A PAUSE mission shows zanting with a visible red bar.
                                        viewCache.getzantingView().setVisibility(View.VISIBLE);
                                        viewCache.getShowProgress().setVisibility(View.VISIBLE);
                                        viewCache.getPause().setVisibility(View.GONE);
                                        viewCache.getDowningView().setVisibility(View.GONE);
                                        viewCache.getWaiting().setVisibility(View.GONE);
                                        viewCache.getnumProgress().setReachedBarColor(0xFFE74C3C);
                                        viewCache.getnumProgress().setProgressTextColor(0xFFE74C3C);
                                    } else if (downMissonData.getState() == DataTypeMap.DownMissionState.WAITING) {
                                        // A WAITING mission with a live downloader shows waiting
                                        // in yellow and sets state 99. Without a downloader it
                                        // shows zanting and keeps the mission's state.
                                        if (DownloadMessionManager.fileDownloaderMap.get(appData.getId()) != null) {//如果是等待
                                            viewCache.getDownloadBtn().setVisibility(View.GONE);
                                            viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                            viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                            viewCache.getWaiting().setVisibility(View.VISIBLE);
                                            viewCache.getPause().setVisibility(View.GONE);
                                            appData.setState(99);
                                            viewCache.getnumProgress().setReachedBarColor(0xFFFFC73B)/*杏黄色*/;
                                            viewCache.getnumProgress().setProgressTextColor(0xFFFFC73B);
                                        } else {//如果为暂停的状态
                                            viewCache.getDownloadBtn().setVisibility(View.GONE);
                                            viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                            viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                            viewCache.getWaiting().setVisibility(View.GONE);
                                            viewCache.getzantingView().setVisibility(View.VISIBLE);
                                            viewCache.getPause().setVisibility(View.GONE);
                                        }
                                    } else {
                                        // Any other mission state is drawn as a running download:
                                        // green bar, then pause if the downloader has bytes, or
                                        // waiting otherwise. State is forced to 1 so the next
                                        // synchronous bind uses the state 1 branch.
                                        viewCache.getzantingView().setVisibility(View.GONE);
                                        viewCache.getnumProgress().setReachedBarColor(0xFF70A800);
                                        viewCache.getnumProgress().setProgressTextColor(0xFF70A800);
                                        if (DownloadMessionManager.fileDownloaderMap
                                                .get(downMissonData.getAppId()) != null) {
                                            if (DownloadMessionManager.fileDownloaderMap
                                                    .get(downMissonData.getAppId()).downloadSize > 0) {
                                                viewCache.getDowningView().setVisibility(View.GONE);
                                                viewCache.getPause().setVisibility(View.VISIBLE);
                                                viewCache.getShowProgress().setVisibility(View.VISIBLE);
                                                viewCache.getWaiting().setVisibility(View.GONE);
                                            } else {
                                                //todo 进度条特殊
                                                viewCache.getWaiting().setVisibility(View.VISIBLE);
                                                viewCache.getDowningView().setVisibility(View.GONE);
                                                viewCache.getShowProgress().setVisibility(View.GONE);
                                                viewCache.getPause().setVisibility(View.GONE);
                                            }
                                        } else {
                                            viewCache.getWaiting().setVisibility(View.VISIBLE);
                                            viewCache.getDowningView().setVisibility(View.GONE);
                                            viewCache.getShowProgress().setVisibility(View.GONE);
                                            viewCache.getPause().setVisibility(View.GONE);
                                        }
                                        initCustomProgress(viewCache, appData, activity);
                                        appData.setState(1);
                                    }
                                }
                            }
                        };
                        messageHandler.sendMessage(msg);
                    } else {
                        // An older version is installed and there is neither a downloaded record
                        // nor a mission: state 6 and updateBtn.
                        Message msg = new Message();
                        msg.obj = new HandlerMission() {
                            @Override
                            public void exec() {
                                String tag = (String) viewCache.getDownloadBox()
                                        .getTag();
                                if (tag.equals("DownloadBox" + appData.getId())) {
                                    appData.setState(6);
                                    viewCache.getDownloadBtn().setVisibility(View.GONE);
                                    viewCache.getUpdateBtn().setVisibility(View.VISIBLE);
                                    viewCache.getzantingView().setVisibility(View.GONE);
                                    viewCache.getWaiting().setVisibility(View.GONE);
                                }
                            }
                        };
                        messageHandler.sendMessage(msg);
                    }
                } else if (appPackInfo != null && appPackInfo.versionCode >= appData.getVerionCode()) {
                    //如果手机上安装版本不低于服务器最新版本，说明已经安装；如果下载文件存在，就更新下载记录
                    Message msg = new Message();
                    msg.obj = new HandlerMission() {
                        @Override
                        public void exec() {

                            if (donefile != null) {
                                DownFileDao df = DownFileDao
                                        .getInstance(activity);
                                df.updateDownloadedState(appData.getPackageName());
                            }

                            String tag = (String) viewCache.getDownloadBox()
                                    .getTag();
                            if (tag.equals("DownloadBox" + appData.getId())) {
                                viewCache.getDownloadBtn().setVisibility(View.GONE);
                                viewCache.getInstalledView().setVisibility(View.VISIBLE);
                                viewCache.getzantingView().setVisibility(View.GONE);
                                viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                viewCache.getShowProgress().setVisibility(View.GONE);
                                viewCache.getDowningView().setVisibility(View.GONE);
                                viewCache.getPause().setVisibility(View.GONE);
                                viewCache.getUpdateBtn().setVisibility(View.GONE);
                                viewCache.getzantingView().setVisibility(View.GONE);


                            }
                        }
                    };
                    messageHandler.sendMessage(msg);
                } else {
                    if (appPackInfo == null) {
                        //如果下载完成
                        if (donefile != null) {

                            //判断apk文件是否存在，不存在直接改状态
                            final File tmpFile = new File(
                                    donefile.getApkPath());
                            //如果安装包文件不存在，删除记录并恢复下载按钮
                            if (!tmpFile.exists()) {

                                // The recorded APK file no longer exists. The record is deleted
                                // and the item reset to state 0 on this worker thread, then the
                                // row is restored to downloadBtn. The return skips the install
                                // listener setup below.
                                DownFileDao df = DownFileDao
                                        .getInstance(activity);
                                df.deleteDownInstall(appData.getId());
                                appData.setState(0);//等于0，为安装，待下载
                                Message msg = new Message();
                                msg.obj = new HandlerMission() {
                                    @Override
                                    public void exec() {
                                        String tag = (String) viewCache
                                                .getDownloadBox().getTag();
                                        if (tag.equals("DownloadBox"
                                                + appData.getId())) {
                                            viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
                                            viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                            viewCache.getDowningView().setVisibility(View.GONE);
                                            viewCache.getPause().setVisibility(View.GONE);
                                            viewCache.getUpdateBtn().setVisibility(View.GONE);
                                            viewCache.getInstalledView().setVisibility(View.GONE);
                                            viewCache.getzantingView().setVisibility(View.GONE);
                                            viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                            viewCache.getWaiting().setVisibility(View.GONE);
                                            viewCache.getShowProgress().setVisibility(View.GONE);
                                        }
                                    }
                                };
                                messageHandler.sendMessage(msg);
                                return;
                            }

                            // The file exists. A record state of 3 gives state 7 with
                            // Anzhuangzhong; any other state gives state 4 with
                            // downloadInstallView, the same split as in the update branch.
                            Message msg = new Message();
                            msg.obj = new HandlerMission() {
                                @Override
                                public void exec() {
                                    String tag = (String) viewCache
                                            .getDownloadBox().getTag();
                                    if (tag.equals("DownloadBox"
                                            + appData.getId())) {

                                        //如果压缩包已经下载
                                        if (donefile.getState() == 3) {
                                            appData.setState(7);
                                            viewCache.getDownloadBtn().setVisibility(View.GONE);
                                            viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                            viewCache.getAnzhuangzhong().setVisibility(View.VISIBLE);
                                            viewCache.getWaiting().setVisibility(View.GONE);
                                            viewCache.getShowProgress().setVisibility(View.GONE);
                                        } else {
                                            appData.setState(4);
                                            viewCache.getDownloadBtn().setVisibility(View.GONE);
                                            viewCache.getDownloadInstallView().setVisibility(View.VISIBLE);  //设置安装按钮可见
                                            viewCache.getWaiting().setVisibility(View.GONE);
                                            viewCache.getShowProgress().setVisibility(View.GONE);
                                        }
                                    }
                                }
                            };
                            messageHandler.sendMessage(msg);


                            // The install listener is attached in its own main-thread task, queued
                            // after the visibility task, so it runs second. The APK path passed to
                            // setData is the one read from the record on the worker thread.
                            Message click = new Message();
                            click.obj = new HandlerMission() {
                                @Override
                                public void exec() {
                                    viewCache.getDownloadInstallView()
                                            .setOnClickListener(
                                                    new View.OnClickListener() {

                                                        public View.OnClickListener setData(
                                                                String apkPath) {
                                                            LogUtil.debug("apkPath: " + apkPath);
                                                            this.apkPath = apkPath;
                                                            return this;
                                                        }

                                                        private String apkPath;

                                                        public void onClick(View v) {
                                                            //如果安装包文件不存在，删除记录并恢复下载按钮
                                                            File tmpPath = new File(apkPath);
                                                            // The file is checked again at click time, because
                                                            // it may have been deleted after the row was bound.
                                                            // A missing file deletes the record, sets state 0
                                                            // and restores downloadBtn.
                                                            if (!tmpPath.exists()) {

                                                                DownFileDao df = DownFileDao
                                                                        .getInstance(activity);
                                                                df.deleteDownInstall(appData.getId());
                                                                appData.setState(0);//等于0，为安装，待下载

                                                                Message msg = new Message();
                                                                msg.obj = new HandlerMission() {
                                                                    @Override
                                                                    public void exec() {
                                                                        String tag = (String) viewCache
                                                                                .getDownloadBox().getTag();
                                                                        if (tag.equals("DownloadBox"
                                                                                + appData.getId())) {
                                                                            viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
                                                                            viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                                                            viewCache.getDowningView().setVisibility(View.GONE);
                                                                            viewCache.getPause().setVisibility(View.GONE);
                                                                            viewCache.getUpdateBtn().setVisibility(View.GONE);
                                                                            viewCache.getInstalledView().setVisibility(View.GONE);
                                                                            viewCache.getzantingView().setVisibility(View.GONE);
                                                                            viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                                                            viewCache.getWaiting().setVisibility(View.GONE);
                                                                            viewCache.getShowProgress().setVisibility(View.GONE);
                                                                        }
                                                                    }
                                                                };
                                                                messageHandler.sendMessage(msg);
                                                                return;
                                                            }

                                                            //判断SD卡是否存在，不存在的话直接安装。
                                                            if (Environment.getExternalStorageState().equals(

                                                                    Environment.MEDIA_MOUNTED)) {
                                                                //判断是否需要静默安装
                                                                if (sp.getString("install", "").equals("")) {
                                                                    //进行静默安装
                                                                    new Thread(new Runnable() {
                                                                        public void run() {
                                                                            // External storage is mounted and the "install"
                                                                            // preference is missing or empty, so the APK goes to
                                                                            // PackageUtils.installSilent on a new thread,
                                                                            // together with the record and this adapter. A
                                                                            // stored preference value, or unmounted storage,
                                                                            // calls ApkUtil.install directly inside the click.
                                                                            PackageUtils.installSilent(MainApplication.gApp, apkPath, appListItemData.getPackageName(), donefile, adapter, null);
                                                                        }
                                                                    }).start();
                                                                } else {
                                                                    // 执行程序
                                                                    ApkUtil.install(apkPath);
                                                                }
                                                            } else {
                                                                //执行程序
                                                                ApkUtil.install(apkPath);
                                                            }
                                                        }

                                                    }.setData(donefile.getApkPath()));
                                }
                            };
                            messageHandler.sendMessage(click);

                        } else if (downMissonData != null) {//如果安装包正在下载
                            // Not installed, with a mission recorded. This follows the mission
                            // branch used for updates, except that WAITING ignores
                            // fileDownloaderMap, and a zero-byte downloader keeps the progress bar
                            // visible.
                            Message msg = new Message();
                            msg.obj = new HandlerMission() {
                                @Override
                                public void exec() {
                                    String tag = (String) viewCache.getDownloadBox()
                                            .getTag();
                                    if (tag.equals("DownloadBox" + appData.getId())) {
                                        appData.setState(downMissonData.getState());
                                        viewCache.getWaiting().setVisibility(View.VISIBLE);
                                        //先记载本地状态，然后在从global中拿出来
                                        if (DownLoadingAdapter.sizeMap.get(downMissonData.getAppId()) != null) {
                                            long lastsize = DownLoadingAdapter.sizeMap.get(downMissonData.getAppId());
                                            // Another case: 1572864 bytes is 1.5 MB, but long
                                            // division gives 1, so downloadedMb is 1.0. With a
                                            // mission size of 4, progress is 25 rather than 37.
                                            double downloadedMb = new BigDecimal(lastsize / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                            int progressint = (int) ((downloadedMb / downMissonData.getSize()) * 100);
                                            viewCache.getnumProgress().setTotalsize(downloadedMb);
                                            if (progressint == 0) {//如果为零就把进度设置为1，0不显示
                                                viewCache.getnumProgress().setProgress(1);
                                            } else {
                                                viewCache.getnumProgress().setProgress(progressint);
                                            }
                                        } else {//本地和全局都找不到，开后台异步再去拿一次
                                            getSizeforInt(downMissonData, viewCache, getContext());
                                        }
                                        //如果为暂停状态
                                        if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
                                            viewCache.getDownloadBtn().setVisibility(View.GONE);
                                            viewCache.getzantingView().setVisibility(View.VISIBLE);
                                            viewCache.getPause().setVisibility(View.GONE);
                                            viewCache.getDowningView().setVisibility(View.GONE);
                                            viewCache.getShowProgress().setVisibility(View.VISIBLE);
                                            viewCache.getWaiting().setVisibility(View.GONE);
                                            viewCache.getnumProgress().setReachedBarColor(0xFFE74C3C);
                                            viewCache.getnumProgress().setProgressTextColor(0xFFE74C3C);
                                        } else if (downMissonData.getState() == DataTypeMap.DownMissionState.WAITING) {
                                            // WAITING here always shows waiting with the yellow
                                            // bar, whether or not a downloader is running, and
                                            // leaves the mission's state in place.
                                            viewCache.getDownloadBtn().setVisibility(View.GONE);
                                            viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                            viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                            viewCache.getWaiting().setVisibility(View.VISIBLE);
                                            viewCache.getShowProgress().setVisibility(View.VISIBLE);
                                            viewCache.getnumProgress().setReachedBarColor(0xFFFFC73B)/*杏黄色*/;
                                            viewCache.getnumProgress().setProgressTextColor(0xFFFFC73B);


                                        } else {
                                            viewCache.getzantingView().setVisibility(View.GONE);
                                            viewCache.getnumProgress().setReachedBarColor(0xFF70A800);
                                            viewCache.getnumProgress().setProgressTextColor(0xFF70A800);
                                            if (DownloadMessionManager.fileDownloaderMap
                                                    .get(downMissonData.getAppId()) != null) {
                                                if (DownloadMessionManager.fileDownloaderMap
                                                        .get(downMissonData.getAppId()).downloadSize > 0) {
                                                    viewCache.getDowningView().setVisibility(View.GONE);
                                                    viewCache.getShowProgress().setVisibility(View.VISIBLE);
                                                    viewCache.getPause().setVisibility(View.VISIBLE);
                                                    viewCache.getWaiting().setVisibility(View.GONE);
                                                } else {
                                                    //todo 进度条特殊
                                                    viewCache.getWaiting().setVisibility(View.VISIBLE);
                                                    viewCache.getDowningView().setVisibility(View.GONE);
                                                    // Unlike the matching branch for installed apps, a
                                                    // downloader with zero bytes keeps showing the
                                                    // progress bar.
                                                    viewCache.getShowProgress().setVisibility(View.VISIBLE);
                                                    viewCache.getPause().setVisibility(View.GONE);
                                                }
                                            } else {
                                                viewCache.getWaiting().setVisibility(View.VISIBLE);
                                                viewCache.getDowningView().setVisibility(View.GONE);
                                                viewCache.getShowProgress().setVisibility(View.GONE);
                                                viewCache.getPause().setVisibility(View.GONE);
                                            }
                                            initCustomProgress(viewCache ,appData, activity);
                                            appData.setState(1);
                                        }
                                    }
                                }
                            };
                            messageHandler.sendMessage(msg);
                        } else {
                            // Nothing is installed or recorded. The state is set to 0 before the
                            // tag check, so the item is reset even when its row has been recycled;
                            // only the view changes depend on the tag.
                            Message msg = new Message();
                            msg.obj = new HandlerMission() {
                                @Override
                                public void exec() {
                                    appData.setState(0);
                                    String tag = (String) viewCache.getDownloadBox()
                                            .getTag();
                                    if (tag.equals("DownloadBox" + appData.getId())) { //如果是可下载状态
                                        viewCache.getDownloadBtn().setVisibility(View.VISIBLE);
                                        viewCache.getDownloadInstallView().setVisibility(View.GONE);
                                        viewCache.getDowningView().setVisibility(View.GONE);
                                        viewCache.getPause().setVisibility(View.GONE);
                                        viewCache.getUpdateBtn().setVisibility(View.GONE);
                                        viewCache.getInstalledView().setVisibility(View.GONE);
                                        viewCache.getzantingView().setVisibility(View.GONE);
                                        viewCache.getAnzhuangzhong().setVisibility(View.GONE);
                                        viewCache.getWaiting().setVisibility(View.GONE);
                                        viewCache.getShowProgress().setVisibility(View.GONE);
                                    }
                                }
                            };
                            messageHandler.sendMessage(msg);
                        }
                    }
                }
            }
        }.setData(appListItemData, viewCache, this).start();

        // Records the item id with this list and adapter in DownloadObjMap on every bind, before
        // the row is returned.
        DownloadObjMap.putItem(appListItemData.getId(), listView, this);
        return rowView;

    }
    /**
     * Scans only the children currently attached to the list, so an item scrolled out of view
     * gives null. It matches by the DownloadBox tag, for example id 42 against DownloadBox42, to
     * find the row now bound to that item rather than the row captured when a listener was
     * created.
     */
    private ViewCache findRowCache(int id) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            // Children whose tag is not a ViewCache, such as header or footer views, fail the
            // instanceof test and are skipped.
            Object tag = listView.getChildAt(i).getTag();
            if (tag instanceof ViewCache && ("DownloadBox" + id).equals(((ViewCache) tag).getDownloadBox().getTag())) {
                return (ViewCache) tag;
            }
        }
        return null;
    }

    /**
     * Clears isUpdate; SetUpdateStatetrue below sets it back to true.
     */
    public void SetUpdateStateFalse() {
        isUpdate = false;
    }

    //恢复可更新状态状态
    public void SetUpdateStatetrue() {
        isUpdate = true;
    }
    final void initCustomProgress(ViewCache viewCache,AppListItemData appListItemData,Context context){

    }

    /**
     * Reads the sizes saved for the mission's download URL through FileService on a new thread,
     * totals them, and queues a bar update to the main looper. The cache and mission are captured
     * as final parameters, so the update targets the cache passed in by the caller.
     */
    final void getSizeforInt(final DownMissonData downMissonData, final ViewCache viewcache, final Context context) {
        new Thread(new Runnable() {
            // Written only by this worker thread before the message is sent, and read afterwards
            // inside exec on the main thread.
            long download = 0;

            public void run() {
                FileService fileService = new FileService(
                        context);
                Map<Integer, Long> logdata = fileService
                        .getData(DownloadUtil.getDowmloadUrl(downMissonData.getId(), downMissonData.getToken()));
                // Entries are copied into a ConcurrentHashMap before summing. An empty result
                // leaves the map empty and the total at 0.
                Map<Integer, Long> data = new ConcurrentHashMap<Integer, Long>();
                if (logdata.size() > 0) {
                    for (Map.Entry<Integer, Long> entry : logdata.entrySet())
                        data.put(entry.getKey(), entry.getValue());
                }
                // Totals are taken only when there are 5 parts keyed 1 to 5, or a single part
                // keyed 1. Any other count leaves the total at 0, which shows as progress 1. For
                // example, five parts of 1048576 bytes each give 5242880 bytes, which is 5.0 MB;
                // with a mission size of 10, progress becomes 50.
                if (data.size() == 5) {
                    for (int i = 0; i < 5; i++) {
                        download += data.get(i + 1);
                    }
                } else if (data.size() == 1) {
                    for (int i = 0; i < 1; i++) {
                        download += data.get(i + 1);
                    }
                }
                // The task is queued to messageHandler so that the progress bar is set on the main
                // looper, never on this worker thread.
                Message message = Message.obtain();
                message.obj = new HandlerMission() {
                    @Override
                    public void exec() {
                        // Long division by 1024 twice drops the remainder before BigDecimal sees
                        // it. For example, 2621440 bytes gives 2, and downloadedMb is 2.0. With a mission
                        // size of 8 that makes progress (int)(2.0 / 8 * 100) = 25.
                        double downloadedMb = new BigDecimal(download / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        int progressint = (int) ((downloadedMb / downMissonData.getSize()) * 100);
                        viewcache.getnumProgress().setTotalsize(downloadedMb);
                        if (progressint == 0) {//如果为零就把进度设置为1，0不显示
                            viewcache.getnumProgress().setProgress(1);
                        } else {
                            viewcache.getnumProgress().setProgress(progressint);
                        }
                    }
                };
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Stores the visible range passed in; only this method writes start and end.
     */
    public void ShowNowImageView(int start,int end) {
        this.start = start;
        this.end = end;
    }

}
