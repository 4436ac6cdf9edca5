/*
 * Shows a game home page: a recommended grid, a second grid, a new-game list on API 14 and above,
 * two album tiles, a last-played-game card and a share button. onCreateView seeds static item
 * lists with blank entries and binds adapters to them on the main thread. It then requests list
 * JSON in background tasks and refills those same list objects before notifying the adapters.
 * Failures show an overlay whose refresh image reruns each failed load. The static handler applies
 * download progress to rows found by tag, and onResume starts worker threads that copy
 * download-database states onto items and post adapter refreshes.
 */
package com.rensavik.androidbox.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.ClassicActivity;
import com.rensavik.androidbox.CollectsubActivity;
import com.rensavik.androidbox.GameForGiftListPage;
import com.rensavik.androidbox.GameMainPage;
import com.rensavik.androidbox.MainAppDetail;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.MyGamePage;
import com.rensavik.androidbox.NewGameActivity;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.MygridViewadapter;
import com.rensavik.androidbox.adapter.MylistviewAdapter;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.CollectionListItemData;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.common.GameForGiftData;
import com.rensavik.androidbox.common.HandlerData;
import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.common.StringUtils;
import com.rensavik.androidbox.gametools.AnimationUtil;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.gametools.Utility;
import com.rensavik.androidbox.imagetools.ImageGetForHttp;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.sqlite.InstalledGameDao;
import com.rensavik.androidbox.view.CustomProgress;
import com.rensavik.androidbox.view.GalleryExt;
import com.rensavik.androidbox.view.MyGridview;
import com.rensavik.androidbox.view.MyListview;
import com.rensavik.androidbox.view.NumberProgressBar;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Most list, adapter and view fields are static, so a new instance's onCreateView rebinds them,
 * and the static handler reads whichever views were set up most recently.
 */
public class BestChoseFragment extends Fragment implements OnClickListener {
    private ViewPager viewPager;

    private View banner;

    private ImageView brokeView;

    private View brokenNetView;

    private Button btn_bangdan, btn_zhuanqu, btn_gift, btn_jiasu;

    public static View rowView;

    private TextView tv_danji_more;

    /**
     * GridView成员变量
     */
    private static MyGridview grid;

    /**
     * Shared Volley queue taken from MainApplication in onCreateView. It must be set before
     * initData and initAlbum enqueue requests, and onStop calls cancelAll on it with this fragment
     * as the tag.
     */
    private RequestQueue queue;

    // 普通listview
    public static MylistviewAdapter newListAdapter;

    /**
     * Adapter over appItemListdanji, bound to griddanji. initData and initData235 compare the
     * adapter they were given with this field by identity to choose which static list to refill,
     * so it must be assigned before those calls capture their arguments.
     */
    public static MygridViewadapter danjiAdapter;

    /**
     * Static so the static handler can search it for download rows; it stays null until
     * onCreateView looks it up.
     */
    private static MyGridview griddanji;

    /**
     * Private preferences file phoneassist. onResume reads the int uid from it, with -1 standing
     * for no stored user.
     */
    private SharedPreferences preferences;

    /**
     * Assigned only by intNewGame, which runs on API 14 and above; until then the handler's
     * new-list loop skips it.
     */
    private static MyListview newlist;

    /**
     * Replaced wholesale by each album response. The tile click handlers read it at tap time, so a
     * tap before any response finds it empty and does nothing.
     */
    private List<CollectionListItemData> albumList = new ArrayList<CollectionListItemData>();

    /**
     * Reset to 1 in each onCreateView. It is sent as the page parameter of the recommended request
     * and passed to initData235.
     */
    private int pageNo = 1;

    private ScrollView listJingXuan;

    private LinearLayout scrollContent;

    private boolean isInit;

    private JsonObjectRequest jrequest;

    /**
     * True between onResume and onPause.
     */
    private boolean isShow = false;

    private View viewloadingTishi; // 空闲页面中加载动画

    private RelativeLayout viewJingxuan;

    private GalleryExt gallery;

    /**
     * Whether brokenNetView counts as added to the root. showErrorView adds it only when this is
     * false, so several failures in a row produce one overlay.
     */
    private boolean isBrokenNetViewAdded = false;

    // The list loads that failed since the last retry.
    private final List<Runnable> failedLoads = new ArrayList<Runnable>();

    /**
     * The next flag read from the latest list response. The JSON path reads it with getBoolean,
     * which throws if the key is absent and so skips the rest of that response's handling.
     */
    private boolean next = true;

    /**
     * Created on the main looper in onCreateView. Worker threads and network callbacks send it
     * messages whose obj is a HandlerMission holding the view work to do, so it must exist before
     * any load starts.
     */
    private Handler messageHandler;

    /**
     * Volley ImageLoader over the shared queue with a BitmapCache, used for the album tile images.
     */
    private ImageLoader imageLoader;

    int gallerypisition = 0;

    /**
     * Static recommended list shared by the adapter, the handler and the refresh threads.
     * Chushihua seeds it with blank entries, and a successful response replaces its contents with
     * at most 12 items.
     */
    public static List<AppListItemData> appItemListrec = new ArrayList<AppListItemData>();

    /**
     * Each list has a pair of counters: Num1 holds the count just read from the download database,
     * and Num2 holds the count seen at that list's previous refresh. When they differ, the refresh
     * method forces an adapter update and copies Num1 into Num2. setDownParamas seeds both members
     * of every pair.
     */
    private int downingNum1 = 0;

    private int downingNum2 = 0;

    private int downedNum1 = 0;

    private int downedNum2 = 1;

    public static MygridViewadapter homeListAdapter;

    public static List<AppListItemData> appItemListonline = new ArrayList<AppListItemData>();

    private int onlineDowningNum1 = 0;

    private int onlineDowningNum2 = 0;

    private int onlineDownedNum1 = 0;

    private int onlineDownedNum2 = 1;

    private int pcDowningNum1 = 0;

    private int pcDowningNum2 = 0;

    private int pcDownedNum1 = 0;

    private int pcDownedNum2 = 1;

    private int newDowningNum1 = 0;

    private int newDowningNum2 = 0;

    private int newDownedNum1 = 0;

    private int newDownedNum2 = 1;

    private DisplayMetrics _dm;

    /**
     * Static list behind danjiAdapter; a response keeps at most 8 items.
     */
    public static List<AppListItemData> appItemListdanji = new ArrayList<AppListItemData>();

    /**
     * Static list behind newListAdapter. Entries are seeded and loaded only on API 14 and above,
     * so on lower levels this code leaves it empty.
     */
    public static List<AppListItemData> appItemListnew = new ArrayList<AppListItemData>();

    /**
     * Set true when onResume runs while the fragment is visible to the user, and false when it is
     * not and again in onStop.
     */
    public static boolean isshow = false;

    /**
     * Points at the instance whose onCreateView ran last.
     */
    public static BestChoseFragment chose;

    /**
     * Shows the stored user's face image, loaded in onResume when a uid is present.
     */
    private ImageView ivIndexperson;

    // 根据下载进度消息（what == 100）更新各列表中的下载按钮与进度条
    public static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only what 100 is handled. obj is cast to List<HandlerData> unchecked, and an empty
            // list changes nothing. Each HandlerData is matched by app id against all three views
            // in turn.
            switch (msg.what) {
                case 100: {
                    List<HandlerData> data = (List<HandlerData>) msg.obj;
                    if (data.size() > 0) {
                        int i;
                        for (i = 0; i < data.size(); i++) {
                            // grid is null until intBestChose runs, so progress messages arriving
                            // earlier are skipped for this grid.
                            if (grid != null) {
                                // Rows are found by the tag DownloadBox plus the app id, so only
                                // rows currently present among the grid's views are updated. An
                                // app that is not on screen is ignored until its row is bound
                                // again.
                                View downloadBox = grid.findViewWithTag("DownloadBox" + data.get(i).getAppId());
                                if (downloadBox != null) {
                                    CustomProgress progress = (CustomProgress) downloadBox.findViewById(R.id.downloading_progress);
                                    Button waitButton = (Button) downloadBox.findViewById(R.id.download_btn_wait);
                                    // Zero downloaded bytes shows the wait button in place of the
                                    // progress bar; any other size shows the bar. The visibility
                                    // checks avoid calling setVisibility when nothing would
                                    // change.
                                    if (data.get(i).getDownsize() == 0L) {
                                        if (waitButton.getVisibility() != View.VISIBLE) {
                                            waitButton.setVisibility(View.VISIBLE);
                                        }
                                        if (progress.getVisibility() != View.GONE) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    } else {
                                        if (progress.getVisibility() != View.VISIBLE) {
                                            progress.setVisibility(View.VISIBLE);
                                        }
                                        if (waitButton.getVisibility() != View.GONE) {
                                            waitButton.setVisibility(View.GONE);
                                        }
                                        // A progress of 0 is drawn as 1 and leaves the size label
                                        // untouched. Otherwise the label gets the total file size
                                        // in megabytes.
                                        if (data.get(i).getProgress() == 0) {
                                            progress.setProgress(1);
                                        } else {
                                            // Bytes are converted to megabytes and rounded half-up
                                            // to two decimals: 5242880 bytes gives 5.00 and
                                            // 1572864 gives 1.50.
                                            BigDecimal b1 = new BigDecimal(data.get(i).getFilesize() / 1024.0 / 1024.0);
                                            double f2 = b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                            progress.setsize(f2);
                                            progress.setProgress(data.get(i).getProgress());
                                        }
                                    }
                                }
                            }
                        }
                        // Same update for the second grid. An app shown in both grids has both
                        // rows updated from one message.
                        for (i = 0; i < data.size(); i++) {
                            if (griddanji != null) {
                                View downloadBox = griddanji.findViewWithTag("DownloadBox" + data.get(i).getAppId());
                                if (downloadBox != null) {
                                    CustomProgress progress = (CustomProgress) downloadBox.findViewById(R.id.downloading_progress);
                                    Button waitButton = (Button) downloadBox.findViewById(R.id.download_btn_wait);
                                    if (data.get(i).getDownsize() == 0L) {
                                        if (waitButton.getVisibility() != View.VISIBLE) {
                                            waitButton.setVisibility(View.VISIBLE);
                                        }
                                        if (progress.getVisibility() != View.GONE) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    } else {
                                        if (progress.getVisibility() != View.VISIBLE) {
                                            progress.setVisibility(View.VISIBLE);
                                        }
                                        if (waitButton.getVisibility() != View.GONE) {
                                            waitButton.setVisibility(View.GONE);
                                        }
                                        if (data.get(i).getProgress() == 0) {
                                            progress.setProgress(1);
                                        } else {
                                            BigDecimal b1 = new BigDecimal(data.get(i).getFilesize() / 1024.0 / 1024.0);
                                            double f2 = b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                            progress.setsize(f2);
                                            progress.setProgress(data.get(i).getProgress());
                                        }
                                    }
                                }
                            }
                        }
                        // The new-game rows differ: their DownloadBox swaps a pause button with
                        // the wait button, and a separate view tagged numprogress plus the app id
                        // holds a NumberProgressBar.
                        for (i = 0; i < data.size(); i++) {
                            if (newlist != null) {
                                View downloadBox = newlist.findViewWithTag("DownloadBox" + data.get(i).getAppId());
                                if (downloadBox != null) {
                                    Button pauseButton = (Button) downloadBox.findViewById(R.id.download_btn_pause);
                                    Button waitButton = (Button) downloadBox.findViewById(R.id.download_btn_wait);
                                    if (data.get(i).getDownsize() == 0L) {
                                        if (waitButton.getVisibility() != View.VISIBLE) {
                                            waitButton.setVisibility(View.VISIBLE);
                                        }
                                        if (pauseButton.getVisibility() != View.GONE) {
                                            pauseButton.setVisibility(View.GONE);
                                        }
                                    } else {
                                        if (pauseButton.getVisibility() != View.VISIBLE) {
                                            pauseButton.setVisibility(View.VISIBLE);
                                        }
                                        if (waitButton.getVisibility() != View.GONE) {
                                            waitButton.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                // This progress box is made visible for every matched app,
                                // including one with zero downloaded bytes.
                                View showprogressbox = newlist.findViewWithTag("numprogress" + data.get(i).getAppId());
                                if (showprogressbox != null) {
                                    if (showprogressbox.getVisibility() != View.VISIBLE) {
                                        showprogressbox.setVisibility(View.VISIBLE);
                                    }
                                    NumberProgressBar bar = (NumberProgressBar) showprogressbox.findViewById(R.id.numberbar1);
                                    long downloadSize = data.get(i).getDownsize();
                                    // Here the bar's size label is the downloaded amount, not the
                                    // file size: 3145728 downloaded bytes show as 3.00.
                                    BigDecimal b = new BigDecimal(downloadSize / 1024.0 / 1024.0);
                                    double downloadedMb = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                    BigDecimal b1 = new BigDecimal(data.get(i).getFilesize() / 1024.0 / 1024.0);
                                    b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                    if (bar != null) {
                                        bar.setTotalsize(downloadedMb);
                                        // Zero downloaded bytes and zero progress both draw as 1;
                                        // otherwise the reported progress is used.
                                        if (data.get(i).getDownsize() == 0L) {
                                            bar.setProgress(1);
                                        } else if (data.get(i).getProgress() == 0) {
                                            bar.setProgress(1);
                                        } else {
                                            bar.setProgress(data.get(i).getProgress());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @SuppressLint("InlinedApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with attachToRoot false. The fragment returns this view, and every later lookup
        // goes through it.
        viewJingxuan = (RelativeLayout) inflater.inflate(
                R.layout.home_page_recommend, container, false);
        
        // Chushihua runs first so that the setup methods below bind their adapters to lists that
        // already hold blank entries.
        Chushihua();
        chose = this;
        // The queue must be assigned before imageLoader is built and before initAlbum and initData
        // enqueue requests.
        queue = MainApplication.queue;
        imageLoader = new ImageLoader(queue, new BitmapCache());
        preferences = getActivity().getSharedPreferences("phoneassist",
                getActivity().MODE_PRIVATE);
        isInit = true;
        pageNo = 1;
        // messageHandler must exist before any task or callback below sends it work.
        messageHandler = new MessageHandler(Looper.getMainLooper());
        // Queries the download database on the main thread to seed the change counters used by the
        // refresh methods.
        setDownParamas();
        listJingXuan = (ScrollView) viewJingxuan
                .findViewById(R.id.game_list_view);
        scrollContent = (LinearLayout) viewJingxuan
                .findViewById(R.id.scrollcontent);
        ivIndexperson = (ImageView) viewJingxuan
                .findViewById(R.id.iv_index_personhand);
        // Stays hidden until a list response with at least one item arrives; that response also
        // hides viewloadingTishi.
        scrollContent.setVisibility(View.GONE); // 隐藏活动列表
        banner = View.inflate(getActivity(), R.layout.banner, null);
        griddanji = (MyGridview) viewJingxuan
                .findViewById(R.id.bestChoseGriddanji);
        if (btn_gift != null) {
            btn_gift.setOnClickListener(this);
        }
        if (btn_bangdan != null) {
            btn_bangdan.setOnClickListener(this);
        }
        if (btn_zhuanqu != null) {
            btn_zhuanqu.setOnClickListener(this);
        }
        if (btn_jiasu != null) {
            btn_jiasu.setOnClickListener(this);
        }
        viewPager = (ViewPager) getActivity().findViewById(R.id.vPager);
        viewloadingTishi = viewJingxuan.findViewById(R.id.loading_tishi); // 获取空闲页面加载动画
        tv_danji_more = (TextView) viewJingxuan.findViewById(R.id.gamedanjimore);
        // Switches GameMainPage's static pager to page index 2 when that pager exists; otherwise
        // the tap does nothing.
        tv_danji_more.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
               if(GameMainPage.vpGame!=null) {
                   GameMainPage.vpGame.setCurrentItem(2);
               }
            }
        });
       new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                intBannerDate();
                return null;
            }
       }.execute();  
        // onPreExecute runs on the main thread before doInBackground, so homeListAdapter and grid
        // are assigned by the time doInBackground reads them as initData arguments.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected void onPreExecute() {
                intBestChose(appItemListrec);
            }
            @Override
            protected Void doInBackground(Void... arg0) {
                // Requests 13 items ordered by weight and keeps at most 12. On API 14 and above
                // initData only enqueues a Volley request, so this background step returns quickly
                // and the response is handled later.
                initData(viewJingxuan,
                        new String[][] {{"order", "weight"},{"channel", "youxi"}, {"page",pageNo+""},{"pageSize", "13"}
                                },
                        homeListAdapter, appItemListrec, grid, 12);
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
            }
            
        }.execute();  
       
        // Sets up the second grid and its adapter on the main thread before the request, as the
        // task above does.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected void onPreExecute() {
                intdanji(appItemListdanji);
            }
            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    // Waits 2 s on the task's worker thread before the request is made.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Asks for 8 items of the game channel ordered by downloads; initData keeps at
                // most 8.
                initData(viewJingxuan,
                        new String[][] { { "channel", "game" },
                                { "order", "down"}, {"pagesize","8"}
                                },
                        danjiAdapter, appItemListdanji, griddanji,8);
                return null;
            }
       }.execute();  
        
        // API 14 and above only. Below that, newlist and newListAdapter stay null, and the handler's
        // new-list loop and refuseNewlist skip them.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Sets up the new-game list in onPreExecute, waits 2 s, then requests 7 items from
            // page 2 of the youxi channel and keeps at most 6.
            new AsyncTask<Void, Void, Void>(){
                       @Override
                       protected void onPreExecute() {
                           intNewGame(appItemListnew);
                       }
                       @Override
                       protected Void doInBackground(Void... arg0) {
                           try {
                               Thread.sleep(2000);
                           } catch (InterruptedException e) {
                               e.printStackTrace();
                           }
                           initData(viewJingxuan,
                                   new String[][] { { "channel", "youxi" },
                                           { "pageSize", "7" }, { "pageNo", "2" }
                                           },
                                           newListAdapter, appItemListnew, newlist,6);
                           return null;
                      }
              }.execute();  
        }
        // Runs on the main thread. It enqueues the album request and attaches the album and share
        // listeners.
        initAlbum();
        return viewJingxuan;
    }

    /**
     * Seeds all four counter pairs from the database. Every downing counter gets the number of
     * in-progress tasks and every downed counter the number of completed ones. As a result, a
     * list's first refresh reports a change only when those counts have moved since view creation.
     */
    private void setDownParamas() {
        List<DownMissonData> mList1 = new ArrayList<DownMissonData>();
        List<DownMissonData> mList2 = new ArrayList<DownMissonData>();
        mList2 = DownFileDao.getInstance(getActivity()).getDowningAppState();
        downingNum1 = mList2.size();
        downingNum2 = downingNum1;
        onlineDowningNum1 = downingNum1;
        onlineDowningNum2 = downingNum1;
        pcDowningNum1 = downingNum1;
        pcDowningNum2 = downingNum1;
        newDowningNum1 = downingNum1;
        newDowningNum2 = downingNum1;
        mList1 = DownFileDao.getInstance(getActivity()).getDoneAppState();
        downedNum1 = mList1.size();
        downedNum2 = downedNum1;
        onlineDownedNum1 = downedNum1;
        onlineDownedNum2 = downedNum1;
        pcDownedNum1 = downedNum1;
        pcDownedNum2 = downedNum1;
        newDownedNum1 = downedNum1;
        newDownedNum2 = downedNum1;
    }

    /**
     * Appends six blank AppListItemData entries to each static list, and to the new-game list only
     * on API 14 and above, so the adapters have rows to draw before data arrives.
     */
    private void Chushihua() {
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2) {
            appItemListnew.add(new AppListItemData());
            appItemListnew.add(new AppListItemData());
            appItemListnew.add(new AppListItemData());
            appItemListnew.add(new AppListItemData());
            appItemListnew.add(new AppListItemData());
            appItemListnew.add(new AppListItemData());
        }  
        appItemListrec.add(new AppListItemData());
        appItemListrec.add(new AppListItemData());
        appItemListrec.add(new AppListItemData());
        appItemListrec.add(new AppListItemData());
        appItemListrec.add(new AppListItemData());
        appItemListrec.add(new AppListItemData());
        appItemListonline.add(new AppListItemData());
        appItemListonline.add(new AppListItemData());
        appItemListonline.add(new AppListItemData());
        appItemListonline.add(new AppListItemData());
        appItemListonline.add(new AppListItemData());
        appItemListonline.add(new AppListItemData());
        appItemListdanji.add(new AppListItemData());
        appItemListdanji.add(new AppListItemData());
        appItemListdanji.add(new AppListItemData());
        appItemListdanji.add(new AppListItemData());
        appItemListdanji.add(new AppListItemData());
        appItemListdanji.add(new AppListItemData());
    }

    /**
     * 异步加载网络数据
     * 
     * title:initData
     * 
     * @param rootView
     * @param params
     * @param adapter
     * @param appItemList
     * @param view
     * @param size
     *            void
     */
    private void initData(final RelativeLayout rootView, 
            final String[][] params,
            final ArrayAdapter<AppListItemData> adapter,
            final List<AppListItemData> appItemList, 
            final View view,
            final int size) {
        // Builds the list URL from the key/value pairs in params. API 14 and above use Volley; older
        // versions go through initData235.
        String url = NetAddress.getListGame(params);
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The listeners change views directly, without messageHandler, so they rely on the
            // queue delivering responses on the main thread, which is Volley's default.
            jrequest = new JsonObjectRequest(Request.Method.GET,url,(JSONObject) null, new Listener<JSONObject>() {
                public void onResponse(JSONObject response) {
                    // 数据回调方法
                    try {
                        // getBoolean throws when next is missing. The catch below then skips both
                        // the list update and the overlay removal.
                        next = response.getBoolean("next");
                        // Parsed with the activity as context. A null or empty result leaves the
                        // list, the indicator and the content as they were.
                        List<AppListItemData> backcallList = NetAddress.getAppList(response,getActivity());
                        if (backcallList != null && backcallList.size() > 0) {

                            // The loading indicator is hidden and the page shown only when the
                            // response carries at least one item.
                            viewloadingTishi.setVisibility(View.GONE);
                            scrollContent.setVisibility(View.VISIBLE); // 显示活动列表
                            // The target list is chosen by which static adapter was passed in, not
                            // by the appItemList argument. It keeps the first size entries, or all
                            // of them when the server returned fewer.
                            if (adapter == homeListAdapter) {
                                appItemListrec.clear();
                                // Keeps the first size entries: with size 12 and 13 returned, 12
                                // are kept; with 5 returned, all 5 are kept.
                                appItemListrec.addAll(backcallList.subList(0, Math.min(size, backcallList.size())));
                            } else if (adapter == danjiAdapter) {
                                appItemListdanji.clear();
                                appItemListdanji.addAll(backcallList.subList(0, Math.min(size, backcallList.size())));
                            } else if (adapter == newListAdapter) {
                                appItemListnew.clear();
                                appItemListnew.addAll(backcallList.subList(0,Math.min(size, backcallList.size())));
                            }
                            // The captured adapter is notified even when none of the identity
                            // checks above matched. That happens, for example, after onDestroyView
                            // has set the static adapters to null while this request was pending.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        // brokeView exists only after a failure has built the overlay. This stops
                        // its spin, removes the overlay and shows the list that the failure hid;
                        // removing a view that is not a child leaves the layout unchanged. A later
                        // failure adds the overlay again.
                        if (brokeView != null) {
                            brokeView.clearAnimation();
                            rootView.removeView(brokenNetView);
                            listJingXuan.setVisibility(View.VISIBLE);
                            isBrokenNetViewAdded = false;
                        }
                    } catch (Exception e) {
                        e.toString();
                        e.printStackTrace();

                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Runs once Volley has used up its retries. The same arguments go to
                    // showErrorView, so the overlay's retry repeats this exact request.
                    showErrorView(rootView, params, adapter, appItemList, view,size);
                }
            }) {
                // One policy object per request, because DefaultRetryPolicy keeps its retry count
                // and current timeout as state across attempts.
                private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2 * 1000, 10, 0f);

                @Override
                public RetryPolicy getRetryPolicy() {
                    // Volley adds timeout × backoff multiplier to the timeout after each failure.
                    // With a multiplier of 0 it stays 2 s, so onErrorResponse runs after at most
                    // 11 attempts.
                    return retryPolicy;
                }
            };
            // Lets Volley store the response in its cache, subject to the response's cache
            // headers.
            jrequest.setShouldCache(true);
            // 将请求加入全局队列中
            queue.add(jrequest);
        }else {
            // pageNo here is the field, which onCreateView sets to 1. The root passed is
            // viewJingxuan, the same view every caller passes as rootView.
            initData235(viewJingxuan, pageNo, params, adapter, appItemList, view,size);
        }
        
    }

    private void intBannerDate() {
   }

    /**
     * // aibum逻辑
     * title:initAlbum
     * void
     */
    public void initAlbum() {
        // Views are looked up once and captured by the response and click callbacks below.
        final ImageView ivAlbum1=(ImageView)viewJingxuan.findViewById(R.id.iv_Album_adviseImage1);
        final ImageView ivAlbum2=(ImageView)viewJingxuan.findViewById(R.id.iv_Album_adviseImage2);
        final TextView tvShottitle1=(TextView)viewJingxuan.findViewById(R.id.tv_zhuanti_name1);
        final TextView tvShottitle2=(TextView)viewJingxuan.findViewById(R.id.tv_zhuanti_name2);
        // aibumlistview 索引的图片请求
        String url = NetAddress.getZhunJi2();
        // A null body makes this Volley constructor issue a GET.
        JsonObjectRequest js = new JsonObjectRequest(url, null,
                new Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        // The parsing and view updates are wrapped in a HandlerMission and sent to
                        // messageHandler instead of being done inside the listener.
                        Message message = Message.obtain();
                        message.obj = new MessageHandler.HandlerMission() {

                            @Override
                            public void exec() {
                                try {
                                    // albumList takes whatever getZhuanjiList returns; the null
                                    // and size checks guard the index reads that follow.
                                    albumList = NetAddress
                                            .getZhuanjiList(response);
                                    if(albumList!=null&&albumList.size()>0) {
                                        // A tile's image and title are set together, and only when
                                        // that album has a litpic. An album without one leaves its
                                        // tile untouched.
                                        if(albumList.get(0).getLitpic()!=null) {
                                            // big_background is shown while the image loads and
                                            // when loading fails.
                                            ImageLoader.ImageListener listener = ImageLoader.getImageListener(ivAlbum1, R.drawable.big_background, R.drawable.big_background);
                                            imageLoader.get(albumList.get(0).getLitpic(), listener);
                                            tvShottitle1.setText(albumList.get(0).getTitle());
                                        }
                                        // Index 1 is read only when a second album came.
                                        if(albumList.size()>1&&albumList.get(1).getLitpic()!=null) {
                                            ImageLoader.ImageListener listener2 = ImageLoader.getImageListener(ivAlbum2, R.drawable.big_background, R.drawable.big_background);
                                            imageLoader.get(albumList.get(1).getLitpic(), listener2);
                                            tvShottitle2.setText(albumList.get(1).getTitle());
                                        }
                                    }
                                    
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        messageHandler.sendMessage(message);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2 * 1000, 10, 0f);

            @Override
            public RetryPolicy getRetryPolicy() {
                // Same retry rule as the list request: 2 s per attempt, up to 10 retries.
                return retryPolicy;
            }
        };
        js.setShouldCache(true);
        // 将请求加入全局队列中
        queue.add(js);
        // Reads entry 0 at tap time, so the extras come from the latest album response. Before an
        // album has come, a tap opens nothing.
        ivAlbum1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (albumList.size() < 1) {
                    return;
                }
                // Passes the album's id, title, picture and description, plus its date converted
                // to a string under num.
                Intent intent = new Intent(getActivity(),
                        CollectsubActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("id", albumList.get(0).getId());
                bundle.putString("shorttitle", albumList.get(0)
                        .getTitle());
                bundle.putString("image", albumList.get(0)
                        .getLitpic());
                bundle.putString("dsc", albumList.get(0)
                        .getDescription());
                bundle.putString("num", albumList.get(0).getDate()
                        + "");
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });
        ivAlbum2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (albumList.size() < 2) {
                    return;
                }
                Intent intent = new Intent(getActivity(),
                        CollectsubActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("id", albumList.get(1).getId());
                bundle.putString("shorttitle", albumList.get(1)
                        .getTitle());
                bundle.putString("image", albumList.get(1)
                        .getLitpic());
                bundle.putString("dsc", albumList.get(1)
                        .getDescription());
                bundle.putString("num", albumList.get(1).getDate()
                        + "");
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });
        // Offers plain text through the system chooser, with FLAG_ACTIVITY_NEW_TASK set on the
        // inner send intent.
        Button btnIndexshare=(Button)viewJingxuan.findViewById(R.id.btn_index_share);
        btnIndexshare.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                intent.putExtra(Intent.EXTRA_TEXT, "热门手机游戏发号，新手卡、激活码、特权礼包，免费领取尽在星河游戏盒，快来下载吧！http://app.example/");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "星河游戏盒"));
            }
        });
        
    }
    /**
     * 最后玩过的游戏
     * title:initLastPlayGame
     * void
     */
    @SuppressLint("SimpleDateFormat")
    public void initLastPlayGame(){
        // Called from every onResume so the card follows the most recently played game. A null or
        // empty name from getGameDataTop hides both game layouts and shows layout3 instead; a named
        // game shows them again. Each call replaces the button listeners with ones bound to the
        // current gameData.
        RelativeLayout layout1=(RelativeLayout)viewJingxuan.findViewById(R.id.layout_lastgame1);
        LinearLayout layout2=(LinearLayout)viewJingxuan.findViewById(R.id.layout_lastgame2);
        TextView layout3=(TextView)viewJingxuan.findViewById(R.id.layout_lastgame3);
        ImageView ivGameicon=(ImageView)viewJingxuan.findViewById(R.id.iv_playtime_index_gameicon);
        TextView tvGamename=(TextView)viewJingxuan.findViewById(R.id.tv_playtime_index_gamename);
        final TextView tvGametime=(TextView)viewJingxuan.findViewById(R.id.tv_playtime_index_gamenlasttime);
        Button btnGameopen=(Button)viewJingxuan.findViewById(R.id.btn_playtime_index_gameopen);
        Button btnGamegonglue=(Button)viewJingxuan.findViewById(R.id.btn_playtime_index_gamegonglue);
        Button btnGamelibao=(Button)viewJingxuan.findViewById(R.id.btn_playtime_index_gamelibao);
        final Button btnGamezhuanqu=(Button)viewJingxuan.findViewById(R.id.btn_playtime_index_gamezhuanqu);
        Button  btnGamepinglun=(Button)viewJingxuan.findViewById(R.id.btn_playtime_index_gamepinglun);
        TextView tvAllmygame=(TextView)viewJingxuan.findViewById(R.id.tv_index_mygame);
        // A new listener replaces the previous one on each call. It opens MyGamePage whether or
        // not a last game exists.
        tvAllmygame.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(),MyGamePage.class);
                startActivity(intent);
            }
        });
        // gameData is final, so every listener created below uses the record read in this call;
        // the next onResume reads it again.
        final InstalledGameData gameData=InstalledGameDao.getInstance(getActivity()).getGameDataTop();
        if(gameData.getName()!=null&&!gameData.getName().equals("")){  //判断是否有正确数据
            layout1.setVisibility(View.VISIBLE);
            layout2.setVisibility(View.VISIBLE);
            layout3.setVisibility(View.GONE);
            //设置view内容
            ImageGetForHttp.showAdver(ivGameicon, gameData.getImageUrl());
            tvGamename.setText(gameData.getName());
            // Without a last-run time the text keeps whatever it showed before, which may belong
            // to an earlier game.
            if(gameData.getLasttime()!=null){
                tvGametime.setText(StringUtils.friendly_time(gameData.getLasttime()));
            }
            btnGameopen.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The run time is recorded in the database before ApkUtil.runApp launches the
                    // package.
                    String packageName=gameData.getPackageName(); 
                    //更新数据库的打开时间
                    InstalledGameDao.getInstance(getActivity()).updateRunDate(packageName);
                    //运行游戏
                    ApkUtil.runApp(packageName);
                }
            });
            btnGamegonglue.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // Opens the detail page with the stored game's fields, passing the size as a
                    // float.
                    Intent intent = new Intent(getActivity(), MainAppDetail.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", gameData.getId());
                    bundle.putInt("did", gameData.getDid());
                    bundle.putString("name", gameData.getName());
                    bundle.putString("imageUrl", gameData.getImageUrl());
                    bundle.putInt("grade", gameData.getGrade());
                    bundle.putString("packageName",gameData.getPackageName());
                    bundle.putString("type",gameData.getTypename());
                    bundle.putString("token", gameData.getToken());
                    bundle.putFloat("size", gameData.getSize());
                    bundle.putString("zq", gameData.getZq());
                    bundle.putInt("classId", gameData.getClassId());
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
            });
            btnGamelibao.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(getActivity(),GameForGiftListPage.class);
                    Bundle bundle=new Bundle();
                    GameForGiftData gameGiftData=new GameForGiftData();
                    gameGiftData.setId(gameData.getId());
                    gameGiftData.setName(gameData.getName());
                    gameGiftData.setImageUrl(gameData.getImageUrl());
                    gameGiftData.setPackageName(gameData.getPackageName());
                    gameGiftData.setClassId(10086);
                    // A did of 0 is sent as -1; any other value is passed unchanged.
                    if(gameData.getDid()==0){
                        gameGiftData.setDid(-1);
                    }else{
                        gameGiftData.setDid(gameData.getDid());
                    }
                    bundle.putSerializable("gameForGiftData", gameGiftData);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
            });
            btnGamezhuanqu.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // A null zq or the string false means the tap hides this button instead of
                    // opening the page, and nothing in this method shows it again.
                    if(gameData.getZq()!=null&&!gameData.getZq().equals("false")){
                        Intent intent = new Intent(getActivity(), MainAppDetail.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", gameData.getId());
                        bundle.putString("name", gameData.getName());
                        bundle.putString("imageUrl", gameData.getImageUrl());
                        bundle.putString("packageName", gameData.getPackageName());
                        bundle.putInt("did",  gameData.getDid());
                        bundle.putString("zq",  gameData.getZq());
                        // type is -1 and fragment names AppZq. The comment button below sends the
                        // same extras with AppComment instead.
                        bundle.putString("type",  "-1");
                        bundle.putString("fragment", "AppZq");
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    }else{
                        btnGamezhuanqu.setVisibility(View.GONE);
                    }
                }
            });
            btnGamepinglun.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MainAppDetail.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", gameData.getId());
                    bundle.putString("name", gameData.getName());
                    bundle.putString("imageUrl", gameData.getImageUrl());
                    bundle.putString("packageName", gameData.getPackageName());
                    bundle.putInt("did",  gameData.getDid());
                    bundle.putString("zq",  gameData.getZq());
                    bundle.putString("type",  "-1");
                    bundle.putString("fragment", "AppComment");
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
            });
        }else{
            // No usable record: both game layouts are hidden and layout3 is shown. The buttons
            // keep any listeners set by an earlier call.
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.VISIBLE);
        }
    }
    /**
     * 今日精选
     * title:intBestChose
     * 
     * @param appListItemDataList
     *            void
     */
    private void intBestChose(List<AppListItemData> appListItemDataList) {
        // Called from onPreExecute, so it runs on the main thread. The adapter wraps the passed
        // list itself, which is appItemListrec. initData refills that same object in place, so the
        // adapter sees the new items after notifyDataSetChanged.
        grid = (MyGridview) viewJingxuan.findViewById(R.id.bestChoseGrid);
        grid.setVisibility(View.VISIBLE);
        TextView jingxuanmore = (TextView) viewJingxuan
                .findViewById(R.id.jingxuanmore);
        jingxuanmore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                
                startActivity(new Intent(getActivity(), ClassicActivity.class));
            }
        });
        grid.setFocusable(false);
        homeListAdapter = new MygridViewadapter(getActivity(), appListItemDataList,grid);
        grid.setAdapter(homeListAdapter);
    }

    /**
     * 单机游戏
     * title:intdanji
     * 
     * @param backcallList
     *            void
     */
    private void intdanji(final List<AppListItemData> backcallList) {
        // Wraps appItemListdanji the same way; griddanji itself was looked up in onCreateView.
        griddanji.setVisibility(View.VISIBLE);
        danjiAdapter = new MygridViewadapter(getActivity(), backcallList,griddanji);
        griddanji.setFocusable(false);
        griddanji.setAdapter(danjiAdapter);
    }

    /**
     * 新游戏
     * title:intNewGame
     * 
     * @param backcallList
     *            void
     */
    private void intNewGame(final List<AppListItemData> backcallList) {
        // Reached only on API 14 and above. Assigns the static newlist and newListAdapter that the
        // handler and refuseNewlist use.
        newlist = (MyListview) viewJingxuan.findViewById(R.id.newgamelist);
        TextView newmore = (TextView) viewJingxuan.findViewById(R.id.newmore);
        newmore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                
                startActivity(new Intent(getActivity(), NewGameActivity.class));
            }
        });
        newlist.setFocusable(false);
        newListAdapter = new MylistviewAdapter(getActivity(), backcallList,newlist);
        newlist.setAdapter(newListAdapter);
        // Sets the list height from the rows it holds at this point, which are the blank entries
        // from Chushihua.
        Utility.setListViewHeightBasedOnChildren(newlist);
    }

    // 加载失败界面，点击重新加载
    private void initBrokenNetView(final RelativeLayout rootView,
            final String[][] params, final ArrayAdapter<AppListItemData> adapter,
            final List<AppListItemData> appItemList, final View view, final int size) {
        // The overlay and its listener are created only once. Every failed list is kept, and a
        // retry reloads each of them with the arguments of its own failure.
        failedLoads.add(new Runnable() {
            // Captures this failure's arguments. Duplicates are not merged, so two failures of the
            // same list schedule two loads on the next tap.
            @Override
            public void run() {
                initData(rootView, params, adapter, appItemList, view, size);
            }
        });
        // The overlay is inflated once with no parent; showErrorView attaches it to the root.
        if (brokenNetView == null) {
            brokenNetView = getActivity().getLayoutInflater().inflate(
                    R.layout.broken_network_view, null);
            brokeView = (ImageView) brokenNetView
                    .findViewById(R.id.broken_net_refresh);
            brokeView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Starts the spin animation, shows the list again and clears the added flag
                    // before rerunning the loads. A later successful response stops the spin and
                    // removes the overlay.
                    AnimationUtil.loadanim(brokeView, getActivity(),
                            R.anim.xuanzhuan);
                    listJingXuan.setVisibility(View.VISIBLE);
                    isBrokenNetViewAdded = false;
                    // Copies, then clears, the pending list before running it. A load that fails
                    // at once, as initData235 does when offline, adds itself back during the loop.
                    // That entry then waits for the next tap instead of changing the list being
                    // iterated.
                    List<Runnable> loads = new ArrayList<Runnable>(failedLoads);
                    failedLoads.clear();
                    for (Runnable load : loads) {
                        load.run();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking start, paired with onPageEnd in onPause.
        MobclickAgent.onPageStart("BestChoseFragment");
        isShow = true;
        // Runs on every resume, visible or not, and reads the database on the main thread.
        initLastPlayGame();
        // Only a fragment the user can see starts the refresh threads and loads the user face.
        if (getUserVisibleHint()) {
            refush();
            isshow = true;
            if(preferences.getInt("uid", -1)!=-1) {
                ImageGetForHttp.showUserFace(ivIndexperson, NetAddress.getUserInfoFace(preferences.getInt("uid", -1)));
            }
        } else {
            isshow = false;
        }

    }

    /**
     * Copies download-database states onto allList items. For completed tasks, database state 0
     * stays 0, 1 becomes 4 and 3 becomes 7; other states leave the item alone. Each in-progress
     * task then copies its own state onto items with the same id. refush calls this from a worker
     * thread, so the adapter is notified through messageHandler, and only when an item changed or
     * a counter moved.
     */
    private void refuselist(List<AppListItemData> allList,
            final ArrayAdapter<AppListItemData> adapter) {
        
        boolean isChange = false;
        if (allList == null) {
            return;
        }
        try {
            // Lists with one entry or fewer, or whose first entry has a null name, are left alone;
            // a one-item list is never refreshed.
            if (allList.size() <= 1 || allList.get(0).getName() == null) {
                return;
            }
            // 下载成功的游戏ID
            List<DownMissonData> mList1 = new ArrayList<DownMissonData>();
            // 数据库中正在下载的游戏ID
            List<DownMissonData> mList2 = new ArrayList<DownMissonData>();
            mList1 = DownFileDao.getInstance(getActivity()).getDoneAppState();
            downedNum1 = mList1.size();

            // Every completed task is compared with every item, so the work grows with the product
            // of both counts.
            for (int m = 0; m < mList1.size(); m++) {
                for (int n = 0; n < allList.size(); n++) {
                    if (mList1.get(m).getId() == allList.get(n).getId()) {
                        LogUtil.debug("name of appItemList1:" + allList.get(n).getName());
                        if (mList1.get(m).getState() == 0) {
                            if (allList.get(n).getState() != 0) {
                                allList.get(n).setState(0);
                                isChange = true;
                            }
                        } else if (mList1.get(m).getState() == 1) {
                            if (allList.get(n).getState() != 4) {
                                allList.get(n).setState(4);
                                isChange = true;
                            }

                        } else if (mList1.get(m).getState() == 3) {
                            if (allList.get(n).getState() != 7) {
                                allList.get(n).setState(7);
                                isChange = true;
                            }
                        }
                    }
                }
            }
            // The in-progress pass runs second, so for an id found in both queries, the
            // in-progress state is the one left on the item.
            mList2 = DownFileDao.getInstance(getActivity()).getDowningAppState();

            int size = allList.size();
            int size2 = mList2.size();
            downingNum1 = size2;
            for (int n = 0; n < size; n++) {// 列表数
                for (int m = 0; m < size2; m++) {

                    LogUtil.debug("name of mList2:" + mList2.get(m).getName());
                    if (mList2.get(m).getId() == allList.get(n).getId()) {

                        LogUtil.debug("name of appItemList2:" + allList.get(n).getName());
                        if (allList.get(n).getState() != mList2.get(m)
                                .getState()) {

                            isChange = true;
                        }
                        // Set even when unchanged. If the id appears in several in-progress tasks,
                        // the last one wins.
                        allList.get(n).setState(mList2.get(m).getState());
                    }
                }
            }

            // Count check example: a download finished since the last refresh, so downedNum1 is 4
            // while downedNum2 is 3. The adapter is then notified even if no shown item matched,
            // and downedNum2 becomes 4.
            if (downingNum1 != downingNum2) {
                isChange = true;
                downingNum2 = downingNum1;
            }

            if (downedNum1 != downedNum2) {
                isChange = true;
                downedNum2 = downedNum1;
            }

            if (isChange) {

                Message message = Message.obtain();
                message.obj = new HandlerMission() {

                    @Override
                    public void exec() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                };
                messageHandler.sendMessage(message);
            }
        } catch (Exception e) {

            // On any exception the adapter is still notified, redrawing items with whatever states
            // were set before the failure.
            Message message1 = Message.obtain();
            message1.obj = new HandlerMission() {

                @Override
                public void exec() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            messageHandler.sendMessage(message1);
        }
    }

    // 刷新在线游戏列表的下载状态
    private void refuseOnlinelist(List<AppListItemData> allList,
            final ArrayAdapter<AppListItemData> adapter) {

        // Same procedure as refuselist, using the online counter pair.
        boolean isChange = false;
        if (allList == null) {
            return;
        }
        try {
            if (allList.size() <= 1 || allList.get(0).getName() == null) {
                return;
            }
            // 下载成功的游戏ID
            List<DownMissonData> mList1 = new ArrayList<DownMissonData>();
            // 数据库中正在下载的游戏ID
            List<DownMissonData> mList2 = new ArrayList<DownMissonData>();
            mList1 = DownFileDao.getInstance(getActivity()).getDoneAppState();
            mList2 = DownFileDao.getInstance(getActivity()).getDowningAppState();

            onlineDownedNum1 = mList1.size();

            for (int m = 0; m < mList1.size(); m++) {
                LogUtil.debug("name of mList1:" + mList1.get(m).getName());
                for (int n = 0; n < allList.size(); n++) {
                    if (mList1.get(m).getId() == allList.get(n).getId()) {
                        LogUtil.debug("name of appItemList1:" + allList.get(n)
                                .getName());
                        if (mList1.get(m).getState() == 0) {
                            if (allList.get(n).getState() != 0) {
                                allList.get(n).setState(0);
                                isChange = true;
                            }
                        } else if (mList1.get(m).getState() == 1) {
                            if (allList.get(n).getState() != 4) {
                                allList.get(n).setState(4);
                                isChange = true;
                            }

                        } else if (mList1.get(m).getState() == 3) {
                            if (allList.get(n).getState() != 7) {
                                allList.get(n).setState(7);
                                isChange = true;
                            }
                        }
                    }
                }
            }
            mList2 = DownFileDao.getInstance(getActivity()).getDowningAppState();

            int size = allList.size();
            int size2 = mList2.size();
            onlineDowningNum1 = size2;
            for (int n = 0; n < size; n++) {// 列表数
                for (int m = 0; m < size2; m++) {

                    LogUtil.debug("name of mList2:" + mList2.get(m).getName());
                    if (mList2.get(m).getId() == allList.get(n).getId()) {

                        LogUtil.debug("name of appItemList2:" + allList.get(n)
                                .getName());
                        if (allList.get(n).getState() != mList2.get(m)
                                .getState()) {

                            isChange = true;
                        }
                        allList.get(n).setState(mList2.get(m).getState());
                    }

                }
            }
            if (onlineDowningNum1 != onlineDowningNum2) {
                isChange = true;
                onlineDowningNum2 = onlineDowningNum1;
            }
            if (onlineDownedNum1 != onlineDownedNum2) {
                isChange = true;
                onlineDownedNum2 = onlineDownedNum1;
            }
            if (isChange) {
                Message message2 = Message.obtain();
                message2.obj = new HandlerMission() {

                    @Override
                    public void exec() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                };
                messageHandler.sendMessage(message2);

            }
        } catch (Exception e) {

            Message message1 = Message.obtain();
            message1.obj = new HandlerMission() {

                @Override
                public void exec() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            };
            messageHandler.sendMessage(message1);
        }
    }

    /**
     * Same procedure as refuselist with the pc counter pair; refush uses it for the danji list.
     */
    private void refusePclist(List<AppListItemData> allList,
            final ArrayAdapter<AppListItemData> adapter) {
        boolean isChange = false;
        if (allList == null) {
            return;
        }
        try {
            if (allList.size() <= 1 || allList.get(0).getName() == null) {
                return;
            }
            // 下载成功的游戏ID
            List<DownMissonData> mList1 = new ArrayList<DownMissonData>();
            // 数据库中正在下载的游戏ID
            List<DownMissonData> mList2 = new ArrayList<DownMissonData>();
            mList1 = DownFileDao.getInstance(getActivity()).getDoneAppState();
            mList2 = DownFileDao.getInstance(getActivity()).getDowningAppState();

            pcDownedNum1 = mList1.size();

            for (int m = 0; m < mList1.size(); m++) {
                LogUtil.debug("name of mList1:" + mList1.get(m).getName());
                for (int n = 0; n < allList.size(); n++) {
                    if (mList1.get(m).getId() == allList.get(n).getId()) {
                        LogUtil.debug("name of appItemList1:" + allList.get(n)
                                .getName());
                        if (mList1.get(m).getState() == 0) {
                            if (allList.get(n).getState() != 0) {
                                allList.get(n).setState(0);
                                isChange = true;
                            }
                        } else if (mList1.get(m).getState() == 1) {
                            if (allList.get(n).getState() != 4) {
                                allList.get(n).setState(4);
                                isChange = true;
                            }

                        } else if (mList1.get(m).getState() == 3) {
                            if (allList.get(n).getState() != 7) {
                                allList.get(n).setState(7);
                                isChange = true;
                            }
                        }
                    }
                }
            }
            mList2 = DownFileDao.getInstance(getActivity()).getDowningAppState();

            int size = allList.size();
            int size2 = mList2.size();
            pcDowningNum1 = size2;
            for (int n = 0; n < size; n++) {// 列表数
                for (int m = 0; m < size2; m++) {

                    LogUtil.debug("name of mList2:" + mList2.get(m).getName());
                    if (mList2.get(m).getId() == allList.get(n).getId()) {

                        LogUtil.debug("name of appItemList2:" + allList.get(n)
                                .getName());
                        if (allList.get(n).getState() != mList2.get(m)
                                .getState()) {

                            isChange = true;
                        }
                        allList.get(n).setState(mList2.get(m).getState());
                    }
                }
            }
            if (pcDowningNum1 != pcDowningNum2) {
                isChange = true;
                pcDowningNum2 = pcDowningNum1;
            }
            if (pcDownedNum1 != pcDownedNum2) {
                isChange = true;
                pcDownedNum2 = pcDownedNum1;
            }
            if (isChange) {
                Message message3 = Message.obtain();
                message3.obj = new HandlerMission() {

                    @Override
                    public void exec() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                };
                messageHandler.sendMessage(message3);
            }
        } catch (Exception e) {

            Message message1 = Message.obtain();
            message1.obj = new HandlerMission() {

                @Override
                public void exec() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            };
            messageHandler.sendMessage(message1);
        }
    }

    /**
     * Same procedure with the new counter pair; refush uses it for the new-game list. Below API 14
     * that list is empty, so this returns early, and newListAdapter is null.
     */
    private void refuseNewlist(List<AppListItemData> allList,
            final ArrayAdapter<AppListItemData> adapter) {
        boolean isChange = false;
        if (allList == null) {
            return;
        }
        try {
            if (allList.size() <= 1 || allList.get(0).getName() == null) {
                return;
            }
            // 下载成功的游戏ID
            List<DownMissonData> mList1 = new ArrayList<DownMissonData>();
            // 数据库中正在下载的游戏ID
            List<DownMissonData> mList2 = new ArrayList<DownMissonData>();
            mList1 = DownFileDao.getInstance(getActivity()).getDoneAppState();
            mList2 = DownFileDao.getInstance(getActivity()).getDowningAppState();

            newDownedNum1 = mList1.size();

            for (int m = 0; m < mList1.size(); m++) {
                LogUtil.debug("name of mList1:" + mList1.get(m).getName());
                for (int n = 0; n < allList.size(); n++) {
                    if (mList1.get(m).getId() == allList.get(n).getId()) {
                        LogUtil.debug("name of appItemList1:" + allList.get(n)
                                .getName());
                        if (mList1.get(m).getState() == 0) {
                            if (allList.get(n).getState() != 0) {
                                allList.get(n).setState(0);
                                isChange = true;
                            }
                        } else if (mList1.get(m).getState() == 1) {
                            if (allList.get(n).getState() != 4) {
                                allList.get(n).setState(4);
                                isChange = true;
                            }

                        } else if (mList1.get(m).getState() == 3) {
                            if (allList.get(n).getState() != 7) {
                                allList.get(n).setState(7);
                                isChange = true;
                            }
                        }
                    }
                }
            }
            mList2 = DownFileDao.getInstance(getActivity()).getDowningAppState();

            int size = allList.size();
            int size2 = mList2.size();
            newDowningNum1 = size2;
            for (int n = 0; n < size; n++) {// 列表数
                for (int m = 0; m < size2; m++) {

                    LogUtil.debug("name of mList2:" + mList2.get(m).getName());
                    if (mList2.get(m).getId() == allList.get(n).getId()) {

                        LogUtil.debug("name of appItemList2:" + allList.get(n)
                                .getName());
                        if (allList.get(n).getState() != mList2.get(m)
                                .getState()) {

                            isChange = true;
                        }
                        allList.get(n).setState(mList2.get(m).getState());
                    }
                }
            }
            if (newDowningNum1 != newDowningNum2) {
                isChange = true;
                newDowningNum2 = newDowningNum1;
            }
            if (newDownedNum1 != newDownedNum2) {
                isChange = true;
                newDownedNum2 = newDownedNum1;
            }
            if (isChange) {
                Message message4 = Message.obtain();
                message4.obj = new HandlerMission() {

                    @Override
                    public void exec() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                };
                messageHandler.sendMessage(message4);
            }
        } catch (Exception e) {

            Message message1 = Message.obtain();
            message1.obj = new HandlerMission() {

                @Override
                public void exec() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            };
            messageHandler.sendMessage(message1);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("BestChoseFragment");
        // isShow stays false from here until the next onResume.
        isShow = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels queued requests whose tag is this fragment and marks the page as not shown.
        queue.cancelAll(this);
        isshow = false;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only delegates; onResume reads the hint back through getUserVisibleHint.
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Starts three worker threads that sleep 1000, 500 and 1500 ms, so the danji list refreshes
     * first, then the recommended list, then the new-game list. The static lists and adapters are
     * read after the sleep. An adapter cleared by onDestroyView in the meantime therefore arrives
     * as null: its notification is skipped, but item states are still updated.
     */
    public void refush() {

        if (getUserVisibleHint()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    refuselist(appItemListrec, homeListAdapter);

                }
            }).start();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    refusePclist(appItemListdanji, danjiAdapter);
                }
            }).start();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    refuseNewlist(appItemListnew, newListAdapter);
                }
            }).start();
        }
    }

    /**
     * Sent through messageHandler so that the view changes happen on the main looper, whichever
     * thread reports the failure.
     */
    private void showErrorView(final RelativeLayout rootView,
            final String[][] params, final ArrayAdapter<AppListItemData> adapter,
            final List<AppListItemData> appItemList, final View view, final int size) {
        Message msg = Message.obtain();
        msg.obj = new HandlerMission() {
            @Override
            public void exec() {

                try {
                    // The scroll view and the loading indicator are hidden so that only the
                    // overlay shows.
                    listJingXuan.setVisibility(View.GONE);
                    viewloadingTishi.setVisibility(View.GONE);
                    // 添加新的数据加载失败页
                    initBrokenNetView(rootView, params, adapter,
                            appItemList, view,size);
                    // The overlay is sized to the root's current width and height in pixels; if
                    // the root has not been laid out yet, both are 0.
                    if (!isBrokenNetViewAdded) {
                        rootView.addView(brokenNetView, new ViewGroup.LayoutParams(
                                rootView.getWidth(), rootView.getHeight()));
                        isBrokenNetViewAdded = true;
                    }
                    // One toast per failure, so three failing lists give three toasts but a single
                    // overlay.
                    Toast.makeText(getActivity(), "网络状态不好哦,请检查网络是否正常", Toast.LENGTH_SHORT)
                            .show();

                } catch (Exception e) {
                    // Exceptions are printed and dropped.
                    e.printStackTrace();
                }
            }
        };
        messageHandler.sendMessage(msg);
    }

    /**
     * 网络请求
     * title:initData235
     * 
     * @param rootView
     * @param pageNo
     * @param params
     * @param adapter
     * @param appItemList
     * @param view
     * @param size
     *            void
     */
    private void initData235(final RelativeLayout rootView, final int pageNo,
            final String[][] params, final ArrayAdapter<AppListItemData> adapter,
            final List<AppListItemData> appItemList, final View view, final int size) {
        // Checks connectivity first. Without a connection no request is made, and the error
        // overlay is shown at once.
        if (NetTool.isConnecting(getActivity())) {
            // 异步请求数据
            new DataGeterImpl().getListData(params, new GetDataBackcall() {
                // option is an Object array: index 0 holds the item list and index 1 the next flag
                // as a Boolean.
                @Override
                public void backcall(final Object option) {// 列表数据的返回
                    // The list is read on the callback's thread; the flag and all view work are
                    // handed to messageHandler.
                    final List<AppListItemData> backcallList = (List<AppListItemData>) ((Object[]) option)[0];
                    Message message = Message.obtain();
                    message.obj = new HandlerMission() {
                        @Override
                        public void exec() {

                            next = (Boolean) ((Object[]) option)[1];
                            if (!next) {
                                // 说明这是最后一页
                            }
                            if (backcallList != null && backcallList.size() > 0) {
                                if (adapter == homeListAdapter) {
                                    appItemListrec.clear();
                                    appItemListrec.addAll(backcallList.subList(
                                            0, Math.min(size, backcallList.size())));
                                } else if (adapter == danjiAdapter) {
                                    appItemListdanji.clear();
                                    appItemListdanji.addAll(backcallList
                                            .subList(0, Math.min(size, backcallList.size())));
                                } else if (adapter != newListAdapter && adapter == newListAdapter) {
                                    appItemListnew.clear();
                                    appItemListnew.addAll(backcallList
                                            .subList(0, Math.min(6, backcallList.size())));
                                }
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();

                                }
                                // This path also makes the target view visible.
                                view.setVisibility(View.VISIBLE);
                                viewloadingTishi.setVisibility(View.GONE);
                                scrollContent.setVisibility(View.VISIBLE); // 显示活动列表
                            }
                            // Same overlay removal as the Volley path.
                            if (brokeView != null) {
                                brokeView.clearAnimation();
                                rootView.removeView(brokenNetView);
                                listJingXuan.setVisibility(View.VISIBLE);
                                isBrokenNetViewAdded = false;
                            }
                        }

                    };
                    messageHandler.sendMessage(message);
                }

                @Override
                public void errorBackcall(Object option) {
                }

            }, getActivity());
        } else {
            // Offline: the load is recorded and the overlay is shown through the same route as a
            // Volley error.
            showErrorView(viewJingxuan, params, adapter, appItemList, view,size);
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the adapters are cleared; the static views and lists keep their values. After this
        // the handler can still find rows in the old views. refush threads then pass null adapters
        // and skip notifying, and a pending list response matches no list in initData's identity
        // checks.
        homeListAdapter = null;
        danjiAdapter = null;
        newListAdapter = null;
    }
}
