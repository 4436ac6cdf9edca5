/*
 * Shows app search results for a keyword as pages of JSON from the server, loads further pages on
 * scroll, and shows a retry screen when the network fails. onCreateView records the current
 * download counts and URL-encodes the "keyword" argument. onResume, or setParams for a new
 * keyword, starts a first-page request whose result replaces the list and builds a new adapter.
 * Scrolling to the end appends later pages. Callbacks that may run off the main thread wrap their
 * view changes in MessageHandler.HandlerMission objects sent to messageHandler. Static fields
 * share the current list view, adapter and download-progress handler with other code.
 */
package com.rensavik.androidbox.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.AppListAdapter;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.common.HandlerData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.AnimationUtil;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.view.NumberProgressBar;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Requests run through Volley when SDK_INT is above HONEYCOMB_MR2; otherwise DataGeterImpl runs
 * them on a new Thread. Both paths report to the same GetDataBackcall objects.
 */
public class SearchAppFragment extends Fragment {
    /**
     * Set true in onResume and false in onStop.
     */
    public static boolean isshow = false;
    /**
     * Replaced on every first-page result and set to null in onDestroyView; the load-more callback
     * drops its page when this is null.
     */
    public static AppListAdapter appListAdapter;
    /**
     * Zero-based page index sent as the "page" parameter. It is reset to 0 by setParams and
     * onResume, raised before a load-more request and lowered again if that request fails.
     */
    private int pageNumber = 0;
    /**
     * Stops the scroll listener from starting a second load-more request while one is pending;
     * both result paths clear it.
     */
    private boolean isLoadingMore = false;
    /**
     * Footer row, added when the first page reports more data and removed when a page reports none
     * or setParams runs.
     */
    private View loadMoreView;
    /**
     * ListView里面的内容集合
     */
    private List<AppListItemData> appItemList;
    /**
     * 是否有更多，如果有，则让listview刷新
     */
    private boolean isHaveNext;
    /**
     * 当前fragment加载的listview
     */
    private static ListView lvSearchResult;
    /**
     * Shown when the first page is empty or its request reports an error.
     */
    private TextView tv_noResult;
    /**
     * 正在加载时的进度条
     */
    private ProgressBar pbLoading;
    /**
     * 页面类型
     */
    private int pageType;
    /**
     * 关键字
     */
    private String keyword;
    /**
     * 渠道号
     */
    private String channel = "youxi";
    /**
     * 请求队列
     */
    private RequestQueue queue;
    /**
     * Inflated layout that the broken-network view is added to and removed from.
     */
    private RelativeLayout rootView;
    /**
     * Inflated once by initBrokenNetView and reused on later failures.
     */
    private View brokenNetView;
    /**
     * Refresh icon inside brokenNetView; its animation is cleared when a first page arrives.
     */
    private ImageView brokeView;
    /**
     * 判断是否已经在当前的rootview添加网络异常帮助界面
     */
    private boolean isBrokenNetViewAdded = false;
    /**
     * The "1" counters hold the latest count of in-progress and finished downloads, and the "2"
     * counters hold the count at the last check. onCreateView sets each pair equal, and refuselist
     * flags a refresh when a pair differs.
     */
    private int downingNum1 = 0;
    private int downingNum2 = 0;
    private int downedNum1 = 0;
    private int downedNum2 = 1;
    /**
     * 编码后的关键字
     */
    private String keywordEncode;
    /**
     * Built on the main looper in onCreateView; every callback and worker thread sends its view
     * work here as msg.obj.
     */
    private Handler messageHandler;
    /**
     * Static so download code can post progress without a fragment instance. Only what == 100 is
     * handled, with msg.obj as a List of HandlerData. Rows are found by tag in the current
     * lvSearchResult, so rows that are not on screen give null and are skipped.
     */
    public static Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 100:
                    List<HandlerData> Mlist = (List<HandlerData>) msg.obj;
                    if (Mlist.size() > 0) {

                        for (int i = 0; i < Mlist.size(); i++) {
                            if (lvSearchResult != null) {


                                View downloadBox = lvSearchResult.findViewWithTag("DownloadBox" + Mlist.get(i).getAppId());
                                if (downloadBox != null) {
                                    Button pauseButton = (Button) downloadBox.findViewById(R.id.download_btn_pause);
                                    Button waitButton = (Button) downloadBox.findViewById(R.id.download_btn_wait);
                                    // A download size of 0 shows the wait button and hides pause;
                                    // any other size shows pause and hides wait. The visibility
                                    // checks skip calls that would change nothing.
                                    if (Mlist.get(i).getDownsize() == 0) {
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
                                View showprogressbox = lvSearchResult.findViewWithTag("numprogress" + Mlist.get(i).getAppId());
                                if (showprogressbox != null) {
                                    if (showprogressbox.getVisibility() != View.VISIBLE) {
                                        showprogressbox.setVisibility(View.VISIBLE);
                                    }

                                    NumberProgressBar numberbar1 = (NumberProgressBar) showprogressbox.findViewById(R.id.numberbar1);
                                    long downloadSize = Mlist.get(i).getDownsize();
                                    // Bytes become megabytes rounded half-up to two places; for
                                    // example 5767168 bytes is 5767168 / 1048576 = 5.5, so 5.50 is
                                    // shown.
                                    double downloadedMb = (double) downloadSize / 1024.0 / 1024.0;
                                    BigDecimal s1 = new BigDecimal(downloadedMb);
                                    downloadedMb = s1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                    if (numberbar1 != null) {
                                        numberbar1.setTotalsize(downloadedMb);

                                        // A zero size or a zero progress is drawn as 1; otherwise
                                        // the reported progress value is used.
                                        if (Mlist.get(i).getDownsize() == 0) {
                                            numberbar1.setProgress(1);
                                        } else {
                                            if (Mlist.get(i).getProgress() == 0) {
                                                numberbar1.setProgress(1);
                                            } else {
                                                numberbar1.setProgress(Mlist.get(i).getProgress());
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }


                    break;
            }
        }
    };
    /**
     * listview的下滑刷新监听器
     */
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // This runs on a scroll-state change once the last position is visible, the last
            // response said more pages exist and no load-more request is pending. The last position
            // includes the footer. pageNumber is raised before the URL is built, so the request asks
            // for the next page.
            if (view.getLastVisiblePosition() == (view.getCount() - 1)
                    && isHaveNext && !isLoadingMore) {
                pageNumber++;
                isLoadingMore = true;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                    String url = getUrl();
                    JsonObjectRequest joq = new JsonObjectRequest(url, null,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    // The callback receives an Object[] whose first element is the
                                    // item list and whose second is the has-more flag.
                                    NetAddress.getListData(
                                            scrollToGetDataCallBack, response, getActivity());

                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Lowering the page again makes the next scroll ask for the same page,
                            // and clearing the flag lets that scroll trigger it. getActivity is
                            // checked because the fragment may have been detached by the time the
                            // error arrives.
                            pageNumber--;
                            isLoadingMore = false;
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "数据访问有异常, 请稍后再试",
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    }) {
                        private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

                        // The initial timeout is 2000 ms, with up to 10 retries. A backoff
                        // multiplier of 0 keeps every attempt at 2000 ms.
                        public RetryPolicy getRetryPolicy() {
                            return retryPolicy;
                        }
                        ;
                    };
                    // The queue is the application-wide MainApplication.queue, set in
                    // onCreateView.
                    queue.add(joq);
                } else {
                    new Thread() {

                        @Override
                        public void run() {
                            DataGeterImpl did = new DataGeterImpl();
                            // pageNumber is read when the thread runs, after the increment above.
                            did.getListData(new String[][]{
                                    {"channel", channel},
                                    {"keyword", keywordEncode},
                                    {"page", pageNumber + ""}}, scrollToGetDataCallBack, getActivity());
                        }
                    }.start();
                }

            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

    };
    /**
     * 下拉listview时的数据回调监听
     */
    private final GetDataBackcall scrollToGetDataCallBack = new GetDataBackcall() {

        @Override
        public void backcall(final Object option) {
            // The has-more flag is set at once on the callback's thread; only the list change
            // waits for the mission.
            isHaveNext = (Boolean) ((Object[]) option)[1];
            Message message = Message.obtain();
            message.obj = new MessageHandler.HandlerMission() {

                @SuppressWarnings("unchecked")
                @Override
                public void exec() {
                    isLoadingMore = false;
                    // The view may have gone, and the adapter with it, before the page arrived.
                    if (appListAdapter == null) {
                        return;
                    }
                    // New items are appended to the list the adapter already holds, so positions
                    // already on screen stay where they are.
                    appItemList.addAll((List<AppListItemData>) ((Object[]) option)[0]);
                    // Once the footer is gone the last visible position is a real row, and
                    // isHaveNext being false keeps the listener from firing.
                    if (!isHaveNext) {
                        lvSearchResult.removeFooterView(loadMoreView);
                    }
                    appListAdapter.notifyDataSetChanged();

                }
            };
            messageHandler.sendMessage(message);
        }

        @Override
        public void errorBackcall(final Object option) {

            Message message = Message.obtain();
            message.obj = new MessageHandler.HandlerMission() {
                @Override
                public void exec() {
                    // Undoes the page increment and pending flag so the same page can be asked for
                    // again.
                    pageNumber--;
                    isLoadingMore = false;
                    pbLoading.setVisibility(View.GONE);
                }

            };
            messageHandler.sendMessage(message);


        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with a null parent; the fragment adds the returned view itself.
        rootView = (RelativeLayout) inflater.inflate(
                R.layout.fragment_search_result_app, null);
        loadMoreView = inflater.inflate(R.layout.load_more, null);
        List<DownMissonData> mList = new ArrayList<DownMissonData>();
        // The download tables are read here to set the counters, so that refuselist reports only
        // changes made after this point.
        mList = DownFileDao.getInstance(getActivity()).getDowningAppState();
        downingNum1 = mList.size();
        downingNum2 = downingNum1;
        List<DownMissonData> mList2 = new ArrayList<DownMissonData>();
        mList2 = DownFileDao.getInstance(getActivity()).getDoneAppState();
        downedNum1 = mList2.size();
        downedNum2 = downedNum1;
        messageHandler = new MessageHandler(Looper.getMainLooper());
        queue = MainApplication.queue;
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        initView(rootView);
        Bundle bundle = getArguments();
        // With no arguments, keyword and keywordEncode stay null until setParams is called.
        if (bundle != null) {
            keyword = bundle.getString("keyword");
            initEncode(keyword);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets a load-more result that arrives after the view is gone skip its list update.
        appListAdapter = null;

    }

    private void initView(View rootView) {
        lvSearchResult = (ListView) rootView
                .findViewById(R.id.search_result_app_list);
        tv_noResult = (TextView) rootView
                .findViewById(R.id.tv_search_none_result);
        pbLoading = (ProgressBar) rootView.findViewById(R.id.loading_tishi);

        lvSearchResult.setOnScrollListener(scrollListener);

    }

    /**
     * Encodes the keyword as UTF-8 form data, so "a b" becomes "a+b". If the exception is thrown,
     * keywordEncode keeps its earlier value.
     */
    private void initEncode(String keyword) {
        try {
            keywordEncode = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Asks for the page in pageNumber and sends the result to getDataBackCall. A Volley error
     * shows the broken-network view, while older SDKs go through initData235.
     */
    private void initData() {
        tv_noResult.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            String url = getUrl();
            JsonObjectRequest joq = new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            NetAddress.getListData(getDataBackCall,
                                    response, getActivity());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showErrorView();


                }
            }) {
                // Same policy as the load-more request: 2000 ms per attempt, up to 10 retries, no
                // backoff.
                private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

                public RetryPolicy getRetryPolicy() {
                    return retryPolicy;
                }

                ;
            };
            queue.add(joq);
        } else {
            initData235(rootView);
        }
    }

    /**
     * Checks connectivity on the worker thread first; without a connection it shows the error view
     * and sends no request. showErrorView may be called here off the main thread because it only
     * posts a message.
     */
    private void initData235(final View view) {

        tv_noResult.setVisibility(View.GONE);
        new Thread() {
            @Override
            public void run() {
                if (NetTool.isConnecting(getActivity())) {
                    DataGeterImpl did = new DataGeterImpl();
                    did.getListData(new String[][]{{"channel", channel},
                            {"keyword", keywordEncode},
                            {"page", pageNumber + ""}}, getDataBackCall, getActivity());
                } else {
                    showErrorView();
                }

            }
        }.start();
    }

    /**
     * 通过相关的条件在NetAddress中找到需要的数据借口
     */
    private String getUrl() {
        // Query string for the list action, with the channel, the already-encoded keyword and the
        // current page.
        return NetAddress.getNewFullUrl1("m=Android&a=lists",
                new String[][]{{"channel", channel},
                        {"keyword", keywordEncode},
                        {"page", pageNumber + ""}});
    }


    /**
     * 网络异常显示，会在MessageHandler里执行
     */
    private void showErrorView() {
        // Callable from any thread, since all view work is posted to messageHandler. Exceptions
        // inside the mission are printed and the rest of that mission is skipped.
        Message msg = Message.obtain();
        msg.obj = new MessageHandler.HandlerMission() {

            @Override
            public void exec() {
                try {
                    lvSearchResult.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.GONE);

                    initBrokenNetView();
                    // The parent check stops brokenNetView from being added to rootView a second
                    // time. The view is sized to rootView's current width and height.
                    if (brokenNetView.getParent() == null) {
                        rootView.addView(
                                brokenNetView,
                                new ViewGroup.LayoutParams(rootView
                                        .getWidth(), rootView
                                        .getHeight()));
                        // The flag is cleared again on the retry click.
                        isBrokenNetViewAdded = true;

                    }
                    Toast.makeText(getActivity(),
                            "网络状态不好哦,请检查网络是否正常", Toast.LENGTH_SHORT)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        messageHandler.sendMessage(msg);
    }


    /**
     * 创建断网时的帮助界面
     */
    private void initBrokenNetView() {
        // Inflates the view and attaches the click listener only the first time; later failures
        // reuse both.
        if (brokenNetView == null) {
            brokenNetView = getActivity().getLayoutInflater().inflate(
                    R.layout.broken_network_view, null);
            brokeView = (ImageView) brokenNetView
                    .findViewById(R.id.broken_net_refresh);
            brokeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the refresh animation and shows the list again, then calls initData
                    // with the current pageNumber.
                    AnimationUtil.loadanim(brokeView, getActivity(),
                            R.anim.xuanzhuan);
                    lvSearchResult.setVisibility(View.VISIBLE);
                    // Resets the flag before the retry. On success,
                    // getDataBackCall removes the view.
                    isBrokenNetViewAdded = false;
                    initData();
                }
            });
        }
    }

    /**
     * 根据keys重新设置参数
     *
     * @param keys 关键字
     */
    public void setParams(String keys) {
        // Resets paging for a new keyword and asks for its first page. lvSearchResult is assigned
        // in initView, so onCreateView must have run first.
        this.keyword = keys;
        pageNumber = 0;
        if (lvSearchResult.getFooterViewsCount() > 0 && loadMoreView != null) {
            lvSearchResult.removeFooterView(loadMoreView);
        }
        initEncode(keys);
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        isshow = true;
        // Runs only when the user-visible hint is true. The reload is asynchronous, so the thread
        // below works on the list from the previous load; on the first resume that list is null
        // and refuselist does nothing.
        if (getUserVisibleHint()) {

            pageNumber = 0;
            initData();
            Thread thread=new Thread(new Runnable() {
                @Override
                public void run() {
                    refuselist(appItemList,appListAdapter);
                }
            });
            thread.start();
        }
        // Analytics page tracking, closed by the matching calls in onPause.
        MobclickAgent.onPageStart("SearchAppFragment");
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SearchAppFragment");
        MobclickAgent.onPause(getActivity());
    }
    @Override
    public void onStop() {
        super.onStop();
        isshow = false;
    }

    /**
     * 用以刷新listitem的下载相关信息
     *
     * @param itemList 要刷新的更新的列表
     * @param adapter  刷新要更新的适配器
     */
    private void refuselist(final List<AppListItemData> itemList, final ArrayAdapter<AppListItemData> adapter) {
        // Runs on a background thread and makes the list's install and download states match the
        // download database. Finished records map state 0 to 0, 1 to 4 and 3 to 7; other states
        // are left alone. In-progress records copy their state directly, and because this pass
        // runs second, it wins when an id appears in both tables. Items and records are matched by
        // id in nested loops.
        List<DownMissonData> mList = new ArrayList<DownMissonData>();
        boolean isChange = false;
        try {
            // Only non-empty lists, whose first item has a name, are reconciled.
            // Anything else returns without a refresh.
            if (itemList != null && itemList.size() > 0 && itemList.get(0).getName() != null) {
                mList = new ArrayList<DownMissonData>();
                mList = DownFileDao.getInstance(getActivity()).getDoneAppState();
                downedNum1 = mList.size();
                for (int i4 = 0; i4 < mList.size(); i4++) {
                    LogUtil.debug("name of mList1:" + mList.get(i4).getName());
                    for (int i0 = 0; i0 < itemList.size(); i0++) {
                        // Example: a finished record with id 42 and state 1 sets list item 42 from
                        // state 2 to 4 and marks a change.
                        if (mList.get(i4).getId() == itemList.get(i0).getId()) {
                            LogUtil.debug("name of appItemList1:" + itemList.get(i0).getName());
                            if (mList.get(i4).getState() == 0) {
                                if (itemList.get(i0).getState() != 0) {
                                    isChange = true;
                                    itemList.get(i0).setState(0);
                                }
                            } else if (mList.get(i4).getState() == 1) {
                                if (itemList.get(i0).getState() != 4) {
                                    isChange = true;
                                    itemList.get(i0).setState(4);
                                }
                            } else if (mList.get(i4).getState() == 3) {
                                if (itemList.get(i0).getState() != 7) {
                                    isChange = true;
                                    itemList.get(i0).setState(7);
                                }
                            }

                        }


                    }

                }
                mList = new ArrayList<DownMissonData>();
                mList = DownFileDao.getInstance(getActivity()).getDowningAppState();

                int itemCount = itemList.size();
                downingNum1 = mList.size();
                for (int i = 0; i < itemCount; i++) {

                    for (int i2 = 0; i2 < downingNum1; i2++) {

                        LogUtil.debug("name of mList2:" + mList.get(i2).getName());
                        if (mList.get(i2).getId() == itemList.get(i).getId()) {

                            LogUtil.debug("name of appItemList2:" + itemList.get(i).getName());
                            if (itemList.get(i).getState() != mList.get(i2).getState()) {
                                isChange = true;

                            }
                            itemList.get(i).setState(mList.get(i2).getState());

                        }


                    }
                }
                // A change in either count also forces a refresh even if no shown item matched.
                // For example, a download that completes takes the in-progress count from 3 to 2
                // and the finished count from 5 to 6, and both are flagged.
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
                    message.obj = new MessageHandler.HandlerMission() {
                        @Override
                        public void exec() {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    };
                    messageHandler.sendMessage(message);


                }
            }
        } catch (Exception e) {
            // Any exception during the pass still posts a refresh of the adapter.
            Message message = Message.obtain();
            message.obj = new MessageHandler.HandlerMission() {
                @Override
                public void exec() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            messageHandler.sendMessage(message);
        }

    }

    /**
     * initData方法数据回调
     */
    private final GetDataBackcall getDataBackCall = new GetDataBackcall() {

        @Override
        public void backcall(final Object option) {
            // Unlike load-more, the new list replaces appItemList instead of being appended to it.
            isHaveNext = (Boolean) ((Object[]) option)[1];
            appItemList = (List<AppListItemData>) ((Object[]) option)[0];
            Message message = Message.obtain();
            message.obj = new MessageHandler.HandlerMission() {
                @Override
                public void exec() {
                    try {
                        tv_noResult.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);
                        if (appItemList == null || appItemList.size() == 0) {
                            lvSearchResult.setVisibility(View.GONE);
                            tv_noResult.setVisibility(View.VISIBLE);

                        } else {
                            // A new adapter is built on every first-page result; the previous
                            // static adapter is passed in as the last argument.
                            appListAdapter = new AppListAdapter(
                                    getActivity(), appItemList, lvSearchResult, appListAdapter);


                            if (isHaveNext) {
                                // The footer count check keeps repeated first-page loads from
                                // adding the footer twice. It is added before setAdapter, which
                                // ListView before API 19 requires.
                                if (lvSearchResult.getFooterViewsCount() == 0 && loadMoreView != null) {
                                    lvSearchResult.addFooterView(loadMoreView);
                                }
                            }
                            lvSearchResult
                                    .setAdapter(appListAdapter);
                            lvSearchResult.setVisibility(View.VISIBLE);
                            // A non-null brokeView means the help view was created at some point,
                            // so it is cleared and taken off rootView after a successful load.
                            if (brokeView != null) {
                                brokeView.clearAnimation();
                                rootView.removeView(brokenNetView);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            messageHandler.sendMessage(message);
        }

        @Override
        public void errorBackcall(final Object option) {

            // A failed first page shows the no-result text, not the broken-network view.
            Message message = Message.obtain();
            message.obj = new MessageHandler.HandlerMission() {
                @Override
                public void exec() {
                    pbLoading.setVisibility(View.GONE);
                    lvSearchResult.setVisibility(View.GONE);
                    tv_noResult.setVisibility(View.VISIBLE);
                }

            };
            messageHandler.sendMessage(message);
        }
    };


}
