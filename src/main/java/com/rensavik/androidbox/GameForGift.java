/*
 * Shows one game's detail and gift page, and keeps its download button in step with the download
 * state. A background thread requests the detail data, and the callback stores it in
 * gameGiftDatas. The callback then posts setGameData to the main looper, which fills the views and
 * starts ShowBtnThread. ShowBtnThread compares the installed package, the stored download records
 * and any live mission, then picks one of nine status widgets through updateBtnMsg. Download
 * clicks start a mission plus a ProgressThread that updates the bar once a second; onResume,
 * onPause and a "flush" broadcast refresh or stop that machinery.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.adapter.GameForLbAdapter;
import com.rensavik.androidbox.adapter.JtAdapter;
import com.rensavik.androidbox.adapter.LbAdapter;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.common.GameForData;
import com.rensavik.androidbox.common.GameForGiftData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.downmanager.FileDownloader;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.gametools.StateListen;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.usermanager.UserLoginPage;
import com.rensavik.androidbox.view.CustomProgress;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 游戏礼包
 */

public class GameForGift extends Activity {

    /**
     * Read from the launching intent's "gid" extra, defaulting to 0; sent as the "aid" request
     * parameter and put into the gift-list URL.
     */
    private int gid; // 游戏ID

    /**
     * -1 means no stored login; initUserData reloads it from preferences on every call.
     */
    private int uid = -1;

    private LayoutInflater lInflater;

    /**
     * Filled by getScreenDen inside initView, just before LIEWIDTH is derived from its width.
     */
    DisplayMetrics dm;
    // 是否有下一页
    private boolean isHaveNextPage = true;

    // 礼包数据
    private List<GameForData> gameDataList;

    private View loadMoreView;

    // 礼包详情数据
    private GameForGiftData gameGiftDatas;

    /**
     * Detail-data callback passed to DataGeterImpl; it may be called off the main thread, so it
     * only stores the data and posts the view work.
     */
    @SuppressLint("HandlerLeak")
    private final GetDataBackcall getDataBackcall = new GetDataBackcall() {

        @Override
        public void errorBackcall(Object data) {

        }

        @Override
        public void backcall(Object data) {

            // Must be assigned before the message is posted, because setGameData and ShowBtnThread
            // both read this field rather than a parameter.
            gameGiftDatas = (GameForGiftData) data;
            // The HandlerMission is carried in msg.obj for the main-looper MessageHandler, so
            // setGameData touches views on the main thread.
            Message msg = Message.obtain();
            msg.obj = new HandlerMission() {

                @Override
                public void exec() {
                    setGameData();

                }
            };
            messageHandler.sendMessage(msg);

        }
    };

    /**
     * 当前页
     */
    private int pageNumber = 1;

    /**
     * 消息机制
     */
    private Handler messageHandler;

    private Handler handler;

    /**
     * 图片加载类
     */
    private ImageLoader imageLoader;

    /**
     * Shared application-wide Volley queue, used for the image loader and for the paged gift-list
     * request.
     */
    private RequestQueue mQueue;

    /**
     * Static field initialised when the class loads, so MainApplication.gApp must already be set
     * by then; it opens the same "phoneassist" file as preferences and is read for the "install"
     * key.
     */
    public static SharedPreferences sp = MainApplication.gApp.getSharedPreferences(
            "phoneassist", Context.MODE_PRIVATE);

    /**
     * Download-record DAO singleton, queried by ShowBtnThread and reFush for finished downloads
     * and for pending missions.
     */
    private DownFileDao downFileService;

    /**
     * Written only in reFush; haveHighVersion and noInstalled take a parameter of the same name
     * and use that instead.
     */
    private DownMissonData downMissonData = null;

    private boolean flag = true;

    /**
     * The single active download poller; replaced in startProgressThread and cleared in onPause,
     * both while holding the activity's lock.
     */
    private ProgressThread progressThread;

    /**
     * Steps run in dependency order: the handlers and image loader exist before any callback can
     * fire, and initView binds the widgets before initListener attaches to them. initGGameData
     * comes last because its callback fills those widgets.
     */
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView's findViewById calls, or each of them returns
        // null.
        setContentView(R.layout.game_for_gift);

        mQueue = MainApplication.queue;
        // Both handlers run on the main looper; this one carries data and progress updates.
        messageHandler = new MessageHandler(Looper.getMainLooper());
        // Carries button-visibility and list updates posted by updateBtnMsg and the list
        // callbacks; its messages share the main queue with messageHandler's.
        handler = new MessageHandler(Looper.getMainLooper());
        // Same "phoneassist" store as the static sp; initUserData reads the login uid from it.
        preferences = getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
        imageLoader = new ImageLoader(mQueue, new BitmapCache());
        downFileService = DownFileDao.getInstance(this);
        // getExtras() is dereferenced directly, so the starting intent has to carry an extras
        // bundle; a bundle without "gid" yields 0.
        gid = this.getIntent().getExtras().getInt("gid", 0);
        Log.e("gid-----------", gid + "");

        // The popup content is inflated once here; its mygift and share views get their click
        // handlers in initPopWinListener.
        window = View.inflate(getApplicationContext(), R.layout.gift_popubwindow,
                null);
        pop = new PopupWindow(window, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        pop.setBackgroundDrawable(new BitmapDrawable());// 要为popWindow设置一个背景才有效
        // 设置popupwindow可点击
        pop.setOutsideTouchable(true);
        // 设置popupwindow可获取焦点
        pop.setFocusable(true);

        // 避免遮盖输入框
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Listens for the "com.gamedog.mainapp" action so other screens can force a button
        // refresh; the registration is undone in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.gamedog.mainapp");
        // 设置广播优先级
        filter.setPriority(Integer.MAX_VALUE);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
        // long as this activity instance.
        registerReceiver(myReceiver, filter);

        // Tells the Umeng push agent the app has started, alongside the Umeng analytics calls in
        // onResume and onPause.
        PushAgent.getInstance(this).onAppStart();
        initView();
        initListener();
        initGGameData();
    }

    /**
     * 获取数据
     */
    private void initGGameData() {

        // The connectivity check and the request run on a worker thread; results come back only
        // through getDataBackcall.
        new Thread() {

            @SuppressLint("NewApi")
            @Override
            public void run() {

                // When offline, no request is made and the callback never fires, so the loading
                // indicator stays up and the buttons keep whatever reFush chose.
                if (NetTool.isConnecting(GameForGift.this)) {
                    // Parameters go as an array of name/value pairs; here a single pair sends the
                    // game id as "aid", e.g. gid 35 gives {"aid","35"}.
                    new DataGeterImpl().getGameDetailData(
                            new String[][]{{"aid", gid + ""}}, getDataBackcall,
                            GameForGift.this);

                }

            }

        }.start();

    }

    /**
     * 设置显示游戏的数据
     */

    private void setGameData() {

        // 设置游戏图标
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            // On SDK levels above HONEYCOMB_MR2 the Volley ImageLoader is used, with default_image
            // shown both while loading and on error.
            ImageListener listener = ImageLoader.getImageListener(gameIcon,
                    R.drawable.default_image, R.drawable.default_image);
            // The icon field is a relative path appended to the fixed host.
            imageLoader.get("http://www.giftbox.example" + gameGiftDatas.getIcon(),
                    listener);
        } else {
            // Older SDK levels fetch the same icon URL through ShutterbugManager instead of
            // Volley.
            ShutterbugManager shutter = new ShutterbugManager(
                    GameForGift.this);
            shutter.download("http://www.giftbox.example" + gameGiftDatas.getIcon(),
                    gameIcon);
        }

        // 设置游戏名字
        gameName.setText(gameGiftDatas.getTitle());
        // 设置游戏评分

        int grade = gameGiftDatas.getAppstar();
        // Each star value from 0 to 4 has its own image.
        if (grade == 0) {
            game_star.setImageResource(R.drawable.app_grade_0_9);
        } else if (grade == 1) {
            game_star.setImageResource(R.drawable.app_grade_1_9);
        } else if (grade == 2) {
            game_star.setImageResource(R.drawable.app_grade_2_9);
        } else if (grade == 3) {
            game_star.setImageResource(R.drawable.app_grade_3_9);
        } else if (grade == 4) {
            game_star.setImageResource(R.drawable.app_grade_4_9);
        } else {
            // Any other value, including 5, negatives and numbers above 5, shows the five-star
            // image; e.g. a grade of 7 lands here.
            game_star.setImageResource(R.drawable.app_grade_5_9);
        }

        // 游戏下载量
        game_xzs.setText(gameGiftDatas.getDown() + "");

        // 游戏介绍
        gamejj.setText(Html.fromHtml(gameGiftDatas.getRemark() == null ? "" : gameGiftDatas.getRemark()));

        // 显示按钮
        new ShowBtnThread().start();
        // Keeps at most NUM (4) screenshot URLs, skipping empty strings and repeats.
        String imageUrls[] = gameGiftDatas.getMorepic();
        List<String> imageList = new ArrayList<String>();
        // The bound is on the index examined, not on the number kept: ["a","","a","b","c"] checks
        // indices 0 to 3 and keeps ["a","b"], and "c" at index 4 is never looked at.
        for (int i = 0, length = imageUrls.length; i < NUM && i < length; i++) {
            // contains() is a linear scan, which stays cheap because at most four entries are ever
            // kept.
            if (!imageUrls[i].isEmpty() && !imageList.contains(imageUrls[i])) {

                imageList.add(imageUrls[i]);

            }

        }
        // With no URLs kept, toArray hands back the supplied one-element array with its slot set
        // to null, so JtAdapter receives [null] rather than an empty array.
        imageUrls = imageList.toArray(new String[1]);
        // The screenshot adapter gets the filtered array, while the gift grid below gets the raw
        // card data from the same response.
        JtAdapter adapter = new JtAdapter(GameForGift.this, imageUrls);
        jtgrid.setAdapter(adapter);
        LbAdapter lbapt = new LbAdapter(GameForGift.this,
                gameGiftDatas.getKadata());
        giftlb.setAdapter(lbapt);

        // INVISIBLE keeps the indicator's layout space, unlike the GONE used by the list
        // callbacks.
        progress.setVisibility(View.INVISIBLE);

    }


    private RelativeLayout gameLayout, giftListLayout;

    private View brokenNetView;

    /**
     * 尝试重新获取数据
     *
     * @param parentLayout
     */
    private void initBrokenNetView(final RelativeLayout parentLayout) {

        // The view is inflated only on the first call; later calls reuse it, and its click handler
        // keeps the parentLayout passed the first time.
        if (brokenNetView == null) {

            brokenNetView = LayoutInflater.from(this).inflate(
                    R.layout.broken_network_view, null);

            View refreshBrokenNettv = brokenNetView
                    .findViewById(R.id.broken_net_refresh);
            // The retry shows the indicator, detaches this view and repeats the detail request
            // through initGGameData.
            refreshBrokenNettv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    progress.setVisibility(View.VISIBLE);
                    parentLayout.removeView(brokenNetView);
                    initGGameData();

                }
            });
        }
    }

    private int LIE = 12;
    private int NUM = 4;

    /**
     * Builds the gift-list request URL from the fixed host, apitype 13 and the game id, and logs
     * it; e.g. gid 35 ends in "&aid=35".
     */
    private String getUrl() {
        String url = "http://www.giftbox.example" + "/e/boxapi/index_new.php?apitype=13&aid="
                + gid;

        Log.e("geturl:--", url);

        return url;
    }

    private void getDataBackCall(GetDataBackcall getDataBackcall2) {

    }

    /**
     * Screen width divided by NUM; e.g. 1080 px / 4 = 270 px.
     */
    private int LIEWIDTH;
    private ImageView game_btn;

    /**
     * 游戏图片
     */
    private GridView jtgrid, giftlb;
    private ImageView gameIcon, backBtn, game_star, btn_more, btn_search;
    /**
     * These nine widgets, together with downloading below, are the status controls whose
     * visibility updateBtnMsg sets as one group.
     */
    private Button btnDownload, btnUpdate, btnInstall, btnPause, btnStart;

    private Button btnWaiting, btnInstalling, btnPreparing;

    /**
     * Custom progress widget that shows the downloaded megabytes and a percentage; ProgressThread
     * drives it and clicking it pauses the mission.
     */
    private CustomProgress downloading;

    private PopupWindow pop;

    /**
     * Login state store; the "uid" key here decides whether initUserData opens the login page.
     */
    public SharedPreferences preferences;

    private ProgressBar progress;

    private TextView gameName, game_xzs, gamejj, gameNameTv;

    private TextView layoutNoresult;
    private TextView get_gift_rest_percent, get_gift_validity;
    private HorizontalScrollView hsv;
    private GameForLbAdapter giftAdapter;

    private LinearLayout show_more_lin, gamejt;

    private ImageView show_more;


    private View window;

    /**
     * Binds widgets from the content view, so it must run after setContentView; getScreenDen has
     * to run before LIEWIDTH is computed.
     */
    private void initView() {

        // 返回按钮
        backBtn = (ImageView) this.findViewById(R.id.game_back_btn);

        gameIcon = (ImageView) this.findViewById(R.id.game_gift_game_icon);

        gameName = (TextView) this.findViewById(R.id.game_name);

        game_star = (ImageView) this.findViewById(R.id.game_star);
        game_xzs = (TextView) this.findViewById(R.id.game_xzs);
        gamejj = (TextView) this.findViewById(R.id.gamejj);
        jtgrid = (GridView) this.findViewById(R.id.jtgrid);
        giftlb = (GridView) this.findViewById(R.id.gridlb);
        progress = (ProgressBar) this.findViewById(R.id.loading_tishi);
        // 获取屏幕分辨率

        getScreenDen();
        // Integer division drops the remainder; e.g. 1081 px / 4 gives 270.
        LIEWIDTH = dm.widthPixels / NUM;
        btnPreparing = (Button) this.findViewById(R.id.game_gift_preparing_btn);
        // 下载按钮
        btnDownload = (Button) this.findViewById(R.id.game_gift_download_btn);
        // 安装按钮
        btnInstall = (Button) this.findViewById(R.id.game_gift_install_btn);
        // 安装中按钮
        btnInstalling = (Button) this.findViewById(R.id.game_gift_installing_btn);
        // 暂停下载
        btnPause = (Button) this.findViewById(R.id.game_gift_pause_btn);
        // 启动
        btnStart = (Button) this.findViewById(R.id.game_gift_open_btn);
        // 更新
        btnUpdate = (Button) this.findViewById(R.id.game_gift_update_btn);
        // 等待中
        btnWaiting = (Button) this.findViewById(R.id.game_gift_waiting_btn);
        // 下载中
        downloading = (CustomProgress) this.findViewById(R.id.game_gift_downloading);
    }


    /**
     * Fills dm from the default display's metrics each time it is called.
     */
    private void getScreenDen() {

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

    }

    /**
     * Every button shares one listener that switches on the view id; btnInstall gets its own
     * listener later, in haveHighVersion or noInstalled, once the APK path is known.
     */
    private void initListener() {

        // 返回游戏界面
        backBtn
                .setOnClickListener(listener);

        // 游戏启动
        btnStart.setOnClickListener(listener);
        // 游戏更新
        btnUpdate.setOnClickListener(listener);
        // 游戏下载
        btnDownload.setOnClickListener(listener);
        // 正在下载
        downloading.setOnClickListener(listener);
        // 暂停下载
        btnPause.setOnClickListener(listener);

        // The preparing button is routed to the shared listener, whose switch has no case for its
        // id, so its clicks fall through to default.
        btnPreparing.setOnClickListener(listener);
    }

    /**
     * 弹出窗口的点击事件
     */
    private void initPopWinListener() {

        // The "my gift" entry goes through initUserData, which checks the login before opening the
        // card page.
        window.findViewById(R.id.mygift).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        initUserData();
                    }
                });
        // Share builds a plain-text ACTION_SEND intent with the game name and a card-list link
        // built from the did value, then closes the popup.
        window.findViewById(R.id.share).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // 分享
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                        intent.putExtra(
                                Intent.EXTRA_TEXT,
                                "我在930卡箱发现了"
                                        + gameGiftDatas.getName() + "的游戏礼包，推荐一下！" + "http://card.giftbox.example/card/list_"
                                        + gameGiftDatas.getDid() + "_1.html");// 分享文本
                        // NEW_TASK plus a chooser titled with the activity title lets the user
                        // pick the target app.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, getTitle()));
                        pop.dismiss();

                    }
                });

    }

    /**
     * Status clicks switch the visible widget at once through updateBtnMsg, then start or stop the
     * mission on a worker thread so the database and network work stays off the main thread.
     */
    private final OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 退出游戏中心
                case R.id.game_back_btn:
                    GameForGift.this.finish();

                    break;

                // Clicking the running progress bar pauses: it shows the pause widget at once and
                // stops the mission by game id on a worker thread.
                case R.id.game_gift_downloading:
                    // 下载中
                    updateBtnMsg(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    // The mission is stopped on a worker thread; the live poller is left running
                    // and exits once the downloader leaves the shared map.
                    new Thread() {

                        @Override
                        public void run() {

                            DownloadMessionManager
                                    .stopDownMisson(gameGiftDatas.getId());
                        }
                    }.start();
                    break;
                case R.id.game_gift_pause_btn:
                    // 暂停
                    startProgressThread();
                    // The pause widget resumes the download: a fresh poller starts first, then a
                    // new mission is queued with the same game data.
                    new Thread() {

                        @Override
                        public void run() {

                            // The StateListen callback reports whether the mission was queued; the
                            // "等待中" string shows the waiting widget, and any other string means
                            // the queue is full.
                            DownloadMessionManager.startNewDownloadMession(gameGiftDatas,
                                    GameForGift.this, new StateListen() {

                                        @Override
                                        public void state(String stateName) {

                                            if (stateName.equals("等待中")) {

                                                Message msg = new Message();
                                                msg.obj = new HandlerMission() {
                                                    @Override
                                                    public void exec() {

                                                        updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                                                    }
                                                };
                                                messageHandler.sendMessage(msg);

                                            } else {
                                                // 下载队列已满
                                                Message msg = new Message();
                                                msg.obj = new HandlerMission() {
                                                    @Override
                                                    public void exec() {

                                                        // In this branch only a toast appears; the visible
                                                        // widget stays as it was.
                                                        Toast.makeText(GameForGift.this, "下载队列已满",
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                };
                                                messageHandler.sendMessage(msg);
                                            }

                                        }
                                    });
                        }
                    }.start();
                    break;
                // 游戏启动
                case R.id.game_gift_open_btn:
                    // Launches the installed game by its package name.
                    ApkUtil.runApp(gameGiftDatas.getPackageName());
                    break;

                // 游戏更新
                case R.id.game_gift_update_btn:
                    // 更新
                    updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);

                    // Waiting is shown before the mission starts; if the queue turns out full, the
                    // callback restores the update button.
                    startProgressThread();
                    // Same queueing flow as the pause and download cases; they differ only in the
                    // widget restored when the queue is full.
                    new Thread() {
                        @Override
                        public void run() {

                            DownloadMessionManager.startNewDownloadMession(gameGiftDatas,
                                    GameForGift.this, new StateListen() {

                                        @Override
                                        public void state(String stateName) {

                                            if (stateName.equals("等待中")) {

                                                Message msg = new Message();
                                                msg.obj = new HandlerMission() {
                                                    @Override
                                                    public void exec() {

                                                        updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                                                    }
                                                };
                                                messageHandler.sendMessage(msg);
                                            } else {
                                                // 下载队列已满
                                                Message msg = new Message();
                                                msg.obj = new HandlerMission() {
                                                    @Override
                                                    public void exec() {

                                                        // Queue full: the update widget comes back so the
                                                        // user can retry.
                                                        updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                                                        Toast.makeText(GameForGift.this, "下载队列已满",
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                };
                                                messageHandler.sendMessage(msg);

                                            }

                                        }
                                    });

                        }
                    }.start();
                    break;
                // A fresh download: shows waiting, starts the poller, then queues the mission; a
                // full queue brings the download button back.
                case R.id.game_gift_download_btn:
                    updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                    startProgressThread();
                    new Thread() {
                        @Override
                        public void run() {

                            DownloadMessionManager.startNewDownloadMession(gameGiftDatas,
                                    GameForGift.this, new StateListen() {

                                        @Override
                                        public void state(String stateName) {

                                            if (stateName.equals("等待中")) {
                                                Message msg = new Message();
                                                msg.obj = new HandlerMission() {
                                                    @Override
                                                    public void exec() {

                                                        updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                                                    }
                                                };
                                                messageHandler.sendMessage(msg);

                                            } else {
                                                // 下载队列已满
                                                Message msg = new Message();
                                                msg.obj = new HandlerMission() {
                                                    @Override
                                                    public void exec() {

                                                        updateBtnMsg(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                                                        Toast.makeText(GameForGift.this, "下载队列已满",
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                };
                                                messageHandler.sendMessage(msg);

                                            }

                                        }
                                    });
                        }
                    }.start();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Chooses the widget for a game that is installed at a lower versionCode than offered, using
     * the finished-download record first, then any pending mission.
     */
    private void haveHighVersion(final AppData donefile,
                                 DownMissonData downMissonData, final GameForGiftData appData) {

        // file
        if (donefile != null) {
            // A finished record counts only while its APK file still exists; a missing file
            // deletes the record and offers the update again.
            File tmpFile = new File(donefile.getApkPath());
            if (!tmpFile.exists() && appData != null) {
                DownFileDao df = DownFileDao.getInstance(this);
                df.deleteDownInstall(appData.getId());
                updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else if (donefile.getState() == 3) {
                // 下载完成
                gameGiftDatas.setState(7);
                // Record state 3 sets the cached state to 7 and shows the installing widget.
                updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);

            } else {
                // Any other record state caches 4 and shows the install button.
                gameGiftDatas.setState(4);
                updateBtnMsg(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            }
            /**
             * 安装的点击事件
             */
            btnInstall.setOnClickListener(new View.OnClickListener() {
                private String apkPath;

                // An anonymous class cannot take constructor arguments, so setData stores the APK
                // path and returns this, letting the listener be built and bound in one
                // expression.
                public View.OnClickListener setData(String apkPath) {
                    LogUtil.debug("apkPath: " + apkPath);
                    this.apkPath = apkPath;
                    return this;

                }

                @Override
                public void onClick(View v) {
                    // ~~~~安装过程中文件删除~~~
                    File tmpPath = new File(apkPath);
                    // The file can vanish between binding and clicking; then the record is
                    // dropped, the cached state reset to 0 and the download button shown again.
                    if (!tmpPath.exists()) {
                        DownFileDao df = DownFileDao
                                .getInstance(GameForGift.this);
                        df.deleteDownInstall(appData.getId());
                        gameGiftDatas.setState(0);
                        Message msg = new Message();
                        msg.obj = new HandlerMission() {
                            @Override
                            public void exec() {

                                updateBtnMsg(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                            }
                        };
                        messageHandler.sendMessage(msg);
                        return;
                    }

                    // Only with mounted external storage and an empty "install" preference does
                    // installation run on a new thread; every other case calls ApkUtil.install on
                    // the click thread.
                    if (Environment.getExternalStorageState().equals(
                            android.os.Environment.MEDIA_MOUNTED)) {
                        if (sp.getString("install", "").equals("")) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ApkUtil.install(apkPath);
                                }
                            }).start();
                        } else {
                            ApkUtil.install(apkPath);
                        }
                    } else {
                        ApkUtil.install(apkPath);
                    }

                }

            }.setData(donefile.getApkPath()));
        } else if (downMissonData != null) {
            // A paused mission shows the pause widget; unlike noInstalled, this branch leaves the
            // cached state unchanged.
            if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
                updateBtnMsg(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

            } else if (downMissonData.getState() == DataTypeMap.DownMissionState.WAITING) {
                updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                // 99 is the cached code reFush maps back to the waiting widget.
                gameGiftDatas.setState(99);

            } else {
                // Any other mission state is treated as downloading: cached state 1 and a new
                // poller.
                updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                gameGiftDatas.setState(1);
                startProgressThread();

            }
        } else {
            // 更新
            updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Same decision as haveHighVersion for a game that is not installed, except the fallbacks show
     * the download button instead of update.
     */
    private void noInstalled(final AppData donefile, DownMissonData downMissonData,
                             final GameForGiftData appData) {

        // 判断程序是否删除
        if (donefile != null) {
            File tmpFile = new File(donefile.getApkPath());
            // A record whose APK is gone is deleted and the game is offered for download again.
            if (!tmpFile.exists() && appData != null) {
                DownFileDao df = DownFileDao.getInstance(this);
                df.deleteDownInstall(appData.getId());
                updateBtnMsg(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else if (donefile.getState() == 3) {
                // 下载完成

                gameGiftDatas.setState(7);
                updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);

            } else {
                gameGiftDatas.setState(4);
                updateBtnMsg(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            }

            // 安装
            btnInstall.setOnClickListener(new View.OnClickListener() {
                private String apkPath;

                public View.OnClickListener setData(String apkPath) {
                    LogUtil.debug("apkPath: " + apkPath);
                    this.apkPath = apkPath;
                    return this;

                }

                @Override
                public void onClick(View v) {
                    // ~~~~安装过程中文件删除~~~
                    File tmpPath = new File(apkPath);
                    // Same missing-file reset as in haveHighVersion: the record is deleted, the
                    // state reset to 0 and the download button shown.
                    if (!tmpPath.exists()) {
                        DownFileDao df = DownFileDao
                                .getInstance(GameForGift.this);
                        df.deleteDownInstall(appData.getId());
                        gameGiftDatas.setState(0);
                        Message msg = new Message();
                        msg.obj = new HandlerMission() {
                            @Override
                            public void exec() {

                                updateBtnMsg(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                            }
                        };
                        messageHandler.sendMessage(msg);
                        return;
                    }

                    if (Environment.getExternalStorageState().equals(
                            android.os.Environment.MEDIA_MOUNTED)) {
                        if (sp.getString("install", "").equals("")) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ApkUtil.install(apkPath);
                                }
                            }).start();
                        } else {
                            ApkUtil.install(apkPath);
                        }
                    } else {
                        ApkUtil.install(apkPath);
                    }

                }

            }.setData(donefile.getApkPath()));
        } else {
            // With no finished record, a pending mission decides between the pause, waiting and
            // downloading widgets.
            if (downMissonData != null) {
                if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
                    // 暂停
                    updateBtnMsg(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    // 2 is the code reFush maps back to the pause widget.
                    gameGiftDatas.setState(2);
                } else if (downMissonData.getState() == DataTypeMap.DownMissionState.WAITING) {
                    updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                    // Cached as 99, which reFush shows as waiting.
                    gameGiftDatas.setState(99);
                } else {

                    updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                    // 设置开启进程
                    startProgressThread();
                    gameGiftDatas.setState(1);
                }

            } else {

                // 状态为未安装
                updateBtnMsg(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

            }
        }
    }

    /**
     * Arguments are visibilities in a fixed order: download, install, pause, start, update,
     * progress, installing, preparing, waiting; e.g. VISIBLE followed by eight GONE shows only the
     * download button.
     */
    private void updateBtnMsg(final int downVisible, final int installVisible,
                              final int pauseVisible, final int startVisible, final int updateVisible,
                              final int proVisible, final int installingVisible,
                              final int preparingVisible, final int waitingVisible) {

        // The change is posted rather than applied, so any thread may call this; calls take effect
        // in posting order, and the last one decides what shows.
        Message msg = new Message();
        msg.obj = new HandlerMission() {

            @Override
            public void exec() {

                btnDownload.setVisibility(downVisible);
                btnInstall.setVisibility(installVisible);
                btnPause.setVisibility(pauseVisible);
                btnStart.setVisibility(startVisible);
                btnUpdate.setVisibility(updateVisible);
                downloading.setVisibility(proVisible);
                btnInstalling.setVisibility(installingVisible);
                btnPreparing.setVisibility(preparingVisible);
                btnWaiting.setVisibility(waitingVisible);
            }
        };
        // All nine visibilities are set in one main-thread step, so no frame shows a mix of two
        // calls.
        handler.sendMessage(msg);
    }

    /**
     * Runs the connectivity check on a worker thread; when connected it passes the list callback
     * to getDataBackCall, and when offline it only hides the loading indicator on the main thread.
     */
    private void initData235() {
        new Thread() {
            @Override
            public void run() {
                if (NetTool.isConnecting(GameForGift.this)) {
                    getDataBackCall(getDataBackCall);
                } else {
                    Message msg = Message.obtain();
                    msg.obj =new HandlerMission() {

                        @Override
                        public void exec() {

                            progress.setVisibility(View.GONE);
                        }
                    };
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    // 数据回调处理
    private final GetDataBackcall getDataBackCall = new GetDataBackcall() {

        @Override
        public void errorBackcall(Object data) {
            LogUtil.debug("取数据失败");

        }

        // Receives an Object[] whose slot 0 is the gift list and slot 1 is a Boolean next-page
        // flag; both are stored before the view update is posted.
        @Override
        public void backcall(Object data) {

            // 判断是否有下一页
            isHaveNextPage = (Boolean) ((Object[]) data)[1];
            gameDataList = (List<GameForData>) ((Object[]) data)[0];

            Message msg = Message.obtain();
            msg.obj = new HandlerMission() {
                @Override
                public void exec() {

                    if (isHaveNextPage) {
                    }
                    // A null or empty first page hides the gift grid and shows the no-result text
                    // instead.
                    if (gameDataList == null || gameDataList.size() == 0) {
                        giftlb.setVisibility(View.GONE);
                        layoutNoresult.setVisibility(View.VISIBLE);

                    } else {
                        // A non-empty page binds giftAdapter to the gift grid.
                        giftlb.setAdapter(giftAdapter);
                    }
                    // 隐藏进度条
                    progress.setVisibility(View.GONE);

                }
            };
            handler.sendMessage(msg);
        }
    };

    /**
     * 列表正在拉下滚动
     */
    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

        }

        // Paging is checked on every scroll-state change, not on each scroll step.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Triggers when the last item is the last visible one and more pages exist; each
            // further state change at the bottom increments pageNumber again.
            if (view.getLastVisiblePosition() == view.getCount() - 1
                    && isHaveNextPage) {
                pageNumber++;

                // Newer SDK levels use a Volley JSON request; older ones take the worker-thread
                // path below.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                    String url = getUrl();
                    // A null request body makes this a GET; NetAddress parses the response and
                    // hands the page to scrollDataBackCall, and a network error shows a toast.
                    mQueue.add(new JsonObjectRequest(url, null,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {

                                    // 解析数据并回调scrollDataBackCall
                                    NetAddress.getCardGiftListData(
                                            scrollDataBackCall, response);
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // 显示错误信息
                            Toast.makeText(GameForGift.this,
                                    "数据访问有异常, 请稍后再试", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }));
                } else {

                    // Older SDK levels load the next page through getDataBackCall on a worker
                    // thread.
                    new Thread() {
                        @Override
                        public void run() {

                            getDataBackCall(scrollDataBackCall);
                        }
                    }.start();
                }
            }
        }
    };

    /**
     * Handles later pages: it updates the next-page flag, then appends on the main thread, so
     * gameDataList must already exist from the first page.
     */
    private final GetDataBackcall scrollDataBackCall = new GetDataBackcall() {
        @Override
        public void backcall(Object data) {

            isHaveNextPage = (Boolean) ((Object[]) data)[1];

            Message msg = Message.obtain();
            msg.obj = new HandlerMission() {
                @Override
                public void exec() {

                    if (!isHaveNextPage) {
                    }

                    // Appending and notifying happen together on the main thread, so the adapter
                    // never sees the list change between layout passes.
                    gameDataList.addAll((List<GameForData>) ((Object[]) data)[0]);
                    giftAdapter.notifyDataSetChanged();
                }
            };
            handler.sendMessage(msg);
        }

        @Override
        public void errorBackcall(Object data) {

        }
    };

    /**
     * Polls the downloader for one game once a second and pushes the size and percentage to the
     * progress widget; running is volatile so a false written from another thread is seen on the
     * next loop check.
     */
    private class ProgressThread extends Thread {
        private DownMissonData downMissonData;

        // 声明一个休息符，利用它来控制线程的执行
        private volatile boolean running;
        /**
         * The game whose id keys the lookup in DownloadMessionManager.fileDownloaderMap.
         */
        private final GameForGiftData gameGiftData;

        public ProgressThread(GameForGiftData gameGiftData) {

            this.gameGiftData = gameGiftData;
            this.running = true;
        }

        @Override
        public void run() {
            // Each pass sleeps first, so the first update comes about one second after start; an
            // interrupted sleep is logged and the loop goes on.
            while (running) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    LogUtil.error(e);
                }

                // 先拿到实时的下载量
                final FileDownloader downjudge = DownloadMessionManager.fileDownloaderMap
                        .get(gameGiftData.getId());

                // 进行判断
                if (downjudge != null) {
                    // Updates are posted only while bytes remain; a finished downloader still in
                    // the map keeps the loop polling without UI updates until it is removed.
                    if (downjudge.getFileSize() > downjudge.downloadSize) {
                        Log.i("mythread", "~~~~~~总大小" + downjudge.getFileSize());
                        Log.i("mythread", "~~~~~~已经下载的 大小" + downjudge.downloadSize);
                        // The total size is captured now, but downloadSize is re-read when the
                        // message runs, so the widget shows the latest byte count.
                        final long filesize = downjudge.getFileSize();
                        // 注意在线程中修改UI
                        Log.i("mythread", "~~~~~~2222");
                        Message message = Message.obtain();
                        message.obj = new HandlerMission() {
                            @Override
                            public void exec() {

                                long downloadSize = downjudge.downloadSize;
                                double nowprogress;
                                if (filesize != 0) {
                                    // Integer long division happens before the conversion to
                                    // double, so fractions drop: 512 of 2048 bytes gives 25, and 1
                                    // of 3 gives 33.
                                    nowprogress = 100 * downloadSize / filesize; // 当前百分比
                                } else {
                                    nowprogress = 0;
                                }
                                // Bytes become megabytes rounded half-up to two places; e.g.
                                // 1,572,864 bytes gives 1.5.
                                double sizeMb = new BigDecimal(downloadSize / 1024.0
                                        / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP)
                                        .doubleValue();
                                // 当前以下载的大小

                                downloading.setsize(sizeMb);
                                // A 0 percent result is drawn as 1 so the bar shows that a
                                // download has begun.
                                if (nowprogress == 0) {
                                    downloading.setProgress(1);
                                } else {
                                    downloading.setProgress((int) (nowprogress));
                                }

                            }
                        };
                        messageHandler.sendMessage(message);
                    }

                } else {
                    // No downloader in the map means the mission ended or was stopped, which ends
                    // the polling.
                    break;
                }
            }
            // A poller stopped from outside ends here; one whose download ended shows the buttons.
            if (!running) {
                return;
            }
            // Waits one more second so the download records can settle before ShowBtnThread reads
            // them again.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtil.error(e);
            }
            new ShowBtnThread().start();

        }
    }

    /**
     * 控制显示下载按钮
     */

    private class ShowBtnThread extends Thread {
        public ShowBtnThread() {

        }

        /**
         * Runs the installed-package and database lookups off the main thread, then posts the
         * chosen widget through haveHighVersion, noInstalled or updateBtnMsg.
         */
        @SuppressLint("NewApi")
        @Override
        public void run() {

            // Display priority lets this thread run ahead of ordinary background work.
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);

            // Stays null when no package name exists, and the null is passed to the lookup as-is.
            String packString = null;
            if (gameGiftDatas.getPackageName() != null) {
                packString = gameGiftDatas.getPackageName();
            }
            Log.e("packname", "~~~~~~~~~~~:" + gameGiftDatas.getPackageName());
            PackageInfo appPackInfo = PackageTool.getInstalledAppInfoByPackageName(
                    GameForGift.this, packString);
            // Both the finished-download record and the pending mission are loaded by game id;
            // either may be null.
            AppData donefile = downFileService
                    .getDownloadedData(gameGiftDatas.getId());
            DownMissonData downMissonData = downFileService
                    .getDownMissonData(gameGiftDatas.getId());
            // 是否已安装
            if (appPackInfo != null) {

                // 游戏安装过，开启游戏按钮的
                if (appPackInfo.versionCode < gameGiftDatas.getVerionCode()) {
                    // Installed but older than the offered versionCode; e.g. installed 5 against
                    // offered 7 goes to the update logic.
                    haveHighVersion(donefile, downMissonData, gameGiftDatas);
                } else if (appPackInfo.versionCode >= gameGiftDatas.getVerionCode()) {

                    // This test is the complement of the one above, so an installed game at the
                    // same or a newer version always shows the start button.
                    updateBtnMsg(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                // 游戏未安装
                noInstalled(donefile, downMissonData, gameGiftDatas);
            }

        }
    }

    /**
     * Opens the card page only for a logged-in user with a network connection; otherwise it goes
     * to login or shows a toast.
     */
    public void initUserData() {
        uid = preferences.getInt("uid", -1);
        // No stored uid: the login page opens with request code 100, and onActivityResult retries
        // this method when login reports back.
        if (uid == -1) {

            // 未登录，转到登录界面;
            Intent intent = new Intent(GameForGift.this, UserLoginPage.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 100);
        } else {
            // 已经登录;,判断网络是否畅通
            if (NetTool.isConnecting(GameForGift.this)) {
                // Logged in and online: the user's card page opens.
                startActivity(new Intent(GameForGift.this, MyCardPage.class));
            } else {

                Message msg = Message.obtain();
                msg.obj = new HandlerMission() {

                    @Override
                    public void exec() {

                        Toast.makeText(GameForGift.this, "无法查看,请检查网络是否正常",
                                Toast.LENGTH_SHORT).show();

                    }
                };
                messageHandler.sendMessage(msg);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 20 from the login page triggers the retry; any other result leaves the
        // page as it is.
        if (20 == resultCode) {
            // 从登录界面返回
            initUserData();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("GameForGiftListPage");
        MobclickAgent.onResume(this);
        // On the first resume gameGiftDatas is usually still null because the fetch is
        // asynchronous, so reFush shows the download button until setGameData's ShowBtnThread
        // posts the real state.
        reFush();

    }

    /**
     * Rebuilds the button state: with data loaded it reruns ShowBtnThread and a new poller, then
     * maps the cached state code straight to a widget.
     */
    private void reFush() {
        if (gameGiftDatas != null) {
            // Stored in the field; ShowBtnThread, started next, reads its own copy from the DAO.
            downMissonData = downFileService.getDownMissonData(gameGiftDatas.getId());
            // Both this thread and the code below post updateBtnMsg calls, and whichever message
            // is posted last decides what is shown.
            new ShowBtnThread().start();

            startProgressThread();
        }

        // 判断游戏是否安装
        if (gameGiftDatas != null && gameGiftDatas.getPackageName() != null) {
            PackageInfo appPackInfo = PackageTool.getInstalledAppInfoByPackageName(
                    GameForGift.this, gameGiftDatas.getPackageName());
            // 已安装
            if (appPackInfo != null && gameGiftDatas.getState() == 0) {
                // Cached codes map as follows: 0 with the package installed shows start, 7
                // installing, 6 update, 4 install, 2 pause, 1 downloading, 99 waiting. Anything
                // else, such as 3 or 0 without the package, shows download.
                updateBtnMsg(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

            } else if (gameGiftDatas.getState() == 7) {
                // 完成
                updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            } else if (gameGiftDatas.getState() == 6) {
                // 更新
                updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);

            } else if (gameGiftDatas.getState() == 4) {
                // 安装
                updateBtnMsg(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

            } else if (gameGiftDatas.getState() == 2) {
                // 暂停
                updateBtnMsg(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else if (gameGiftDatas.getState() == 1) {
                // 下载中
                updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);

            } else if (gameGiftDatas.getState() == 99) {
                // 等待中

                updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
            } else {
                // 未安装
                updateBtnMsg(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

            }
        } else {
            // 未安装
            updateBtnMsg(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }

        // Refreshes the cached state from the database on a worker thread after the widget was
        // already chosen, so these values take effect on a later refresh.
        new Thread(new Runnable() {

            @Override
            public void run() {

                if (gameGiftDatas != null) {
                    List<DownMissonData> ddata = DownFileDao.getInstance(GameForGift.this)
                            .getDoneAppState();
                    // 已经下载完成
                    for (DownMissonData downMissonData : ddata) {
                        // A finished download sets the cached code to 3.
                        if (gameGiftDatas.getId() == downMissonData.getId()) {
                            gameGiftDatas.setState(3);
                            break;
                        }
                    }
                    // The in-progress list is checked second, so a matching live mission overrides
                    // the 3 set above.
                    List<DownMissonData> downData = DownFileDao.getInstance(GameForGift.this)
                            .getDowningAppState();
                    // 正在下载的游戏
                    for (DownMissonData data : downData) {
                        if (gameGiftDatas.getId() == data.getId()) {
                            gameGiftDatas.setState(data.getState());
                            break;
                        }
                    }

                }

            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("GameForGiftListPage");
        MobclickAgent.onPause(this);
        // Takes the same lock as the synchronized startProgressThread, so a pause cannot
        // interleave with a poller being replaced.
        synchronized (this) {
            if (progressThread != null) {
                // The thread sees running as false after its current sleep and returns without
                // starting ShowBtnThread.
                progressThread.running = false;
                progressThread = null;
            }
        }

    }

    /**
     * Stops the running poller, if any, and starts a new one, so at most one polls the download.
     */
    private synchronized void startProgressThread() {
        // The old thread stops at its next loop check; it is not interrupted or joined.
        if (progressThread != null) {
            progressThread.running = false;
        }
        // The new poller captures the current gameGiftDatas, whose id keys the downloader lookup.
        progressThread = new ProgressThread(gameGiftDatas);
        progressThread.start();
    }

    // 定义广播接收器
    private final BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when the "flush" extra equals "1"; other broadcasts on this action are
            // ignored.
            if (intent.getStringExtra("flush") != null
                    && intent.getStringExtra("flush").equals("1")) {
                if (gameGiftDatas != null) {
                    // Resetting to 0 makes reFush show start for an installed game and download
                    // otherwise, until the database refresh and ShowBtnThread correct it.
                    gameGiftDatas.setState(0);
                }

                reFush();
            }
        }
    };

    /**
     * Undoes the registration made in onCreate; the poller is stopped in onPause, which runs
     * before this.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消广播的注册
        unregisterReceiver(myReceiver);
    }

}
