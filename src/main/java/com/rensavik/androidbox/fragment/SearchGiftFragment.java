/*
 * Shows gift search results for a keyword as a paged list, loading one page per request and adding
 * more pages as the user scrolls. The keyword comes from the fragment arguments or from setParams
 * and is URL-encoded before use. onResume and setParams load page 0, and scrollListener loads
 * later pages. Requests go through tagged Volley requests on newer systems, or through
 * DataGeterImpl on a background thread on older ones. Results reach getDataBackCall, which
 * replaces the list, or scrollDataBackCall, which appends to it. Both share pageNumber,
 * isLoadingMore, isHaveNextPage and gameForGiftData, and hand view changes as HandlerMission
 * messages to a handler built on the main looper.
 */
package com.rensavik.androidbox.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.rensavik.androidbox.adapter.NoviciateCardAdapter;
import com.rensavik.androidbox.adapter.SearchGiftAdapter;
import com.rensavik.androidbox.common.GameForGiftData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.AnimationUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class SearchGiftFragment extends Fragment {

    /**
     * Set by initEncode and read by both request paths, getUrl and fetchList.
     */
    private String keywordEncode;
    private ListView lv_searchGift;
    private View loadMoreView;
    /**
     * Rebuilt on each first-page result and only notified when a later page is appended.
     */
    private NoviciateCardAdapter noviciateCardAdapter;
    /**
     * Taken from index 1 of each callback result; it gates both the footer and scroll loading.
     */
    private boolean isHaveNextPage = true;
    /**
     * Zero-based page sent with each request. It is reset to 0 by onResume and setParams, raised
     * on scroll, and lowered again when a next-page request fails or is cancelled.
     */
    private int pageNumber = 0;
    /**
     * True while a next-page request is outstanding, so repeated scroll events do not send
     * overlapping requests.
     */
    private boolean isLoadingMore = false;

    /**
     * The adapter is built over this same list and later pages are added to it in place, which is
     * why notifyDataSetChanged is enough to show them.
     */
    private List<GameForGiftData> gameForGiftData;
    private RequestQueue queue;
    private Handler handler;

    private RelativeLayout viewSearchResultGift;
    private SearchGiftAdapter giftAdapter;

    private ImageView brokeView;
    private View brokenNetView;
    private TextView tv_noResult;
    private ProgressBar progressBarLoding;

    private boolean isBrokenNetViewAdded = false;

    private String keyword = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment attaches the returned view itself.
        viewSearchResultGift = (RelativeLayout) inflater.inflate(
                R.layout.fragment_search_result_gift, container, false);
        // Inflated once and reused as the list footer whenever more pages exist.
        loadMoreView = inflater.inflate(R.layout.load_more, null);
        // Callbacks from the background threads post their view work here, so views are touched
        // through the main looper.
        handler = new MessageHandler(Looper.getMainLooper());

        // Shared application queue; requests are tagged with this fragment so onStop cancels only
        // its own.
        queue = MainApplication.queue;
        initView();
        lv_searchGift.setFadingEdgeLength(0);
        // Stays hidden until getDataBackCall has rows to show.
        lv_searchGift.setVisibility(View.GONE);
        lv_searchGift.setOnScrollListener(scrollListener);

        Bundle bundle = getArguments();
        Log.e(".........bundle", "" + bundle);
        // Without arguments keyword stays empty and keywordEncode stays unset until setParams is
        // called.
        if (bundle != null) {
            keyword = bundle.getString("keyword");
            initEncode(keyword);
        }
        return viewSearchResultGift;
    }

    /**
     * 初始化视图
     */
    private void initView() {
        lv_searchGift = (ListView) viewSearchResultGift
                .findViewById(R.id.search_result_gift_listview);
        progressBarLoding = (ProgressBar) viewSearchResultGift
                .findViewById(R.id.progress_search_result_gift);
        tv_noResult = (TextView) viewSearchResultGift
                .findViewById(R.id.tv_search_none_result);
    }

    /**
     * 对关键字做处理
     *
     * @param keyWord 关键字
     */
    private void initEncode(String keyWord) {
        // 转义keyword内的特殊字符
        try {
            // Spaces become '+' and other reserved or non-ASCII characters become percent-escaped
            // UTF-8 bytes, so "a b" is sent as "a+b". Every Java platform supports UTF-8, so the
            // catch branch is not expected to run.
            keywordEncode = URLEncoder.encode(keyWord, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * 请求搜索结果数据
     */
    private void initData() {
        // API levels above HONEYCOMB_MR2 (13) use Volley; level 13 and below take the thread path
        // in initData235.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            String url = getUrl();
            // With a null body, JsonObjectRequest sends a GET to the built URL.
            queue.add(new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // The callback reads its result as an Object[] with the list at index
                            // 0 and the has-next-page Boolean at index 1.
                            NetAddress.getGameForListGiftData(
                                    getDataBackCall, response);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    showErrorView();
                }
            }) {

                private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

                @Override
                public RetryPolicy getRetryPolicy() {
                    // Each attempt times out after 2000 ms, and there are up to 10 retries with a
                    // backoff multiplier of 0, so the timeout never grows. That is up to 11
                    // attempts, about 22 seconds, before showErrorView runs.
                    return retryPolicy;
                }
            }.setTag(this));
        } else {
            initData235(viewSearchResultGift);
        }
    }

    /**
     * 加载错误显示
     */
    private void showErrorView() {
        // Message.obtain takes a message from the shared pool instead of allocating a new one.
        Message msg = Message.obtain();
        msg.obj = new MessageHandler.HandlerMission() {
            @Override
            public void exec() {
                try {

                    lv_searchGift.setVisibility(View.GONE);
                    progressBarLoding.setVisibility(View.GONE);
                    // Builds the broken-network view only on the first error; later errors reuse
                    // it.
                    initBrokenNetView();
                    // brokenNetView is added only while it has no parent, so an error after a
                    // failed refresh does not add it a second time.
                    if (brokenNetView.getParent() == null) {
                        // Sized to the root's current width and height so it covers the result
                        // area.
                        viewSearchResultGift.addView(brokenNetView,
                                new ViewGroup.LayoutParams(viewSearchResultGift
                                        .getWidth(), viewSearchResultGift
                                        .getHeight()));
                        isBrokenNetViewAdded = true;
                    }

                    Toast.makeText(getActivity(), "网络状态不好哦,请检查网络是否正常",
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // Any exception in this view work is printed and swallowed instead of escaping
                    // the handler.
                    e.printStackTrace();
                }
            }
        };
        handler.sendMessage(msg);
    }

    private void initBrokenNetView() {
        if (brokenNetView == null) {
            brokenNetView = getActivity().getLayoutInflater().inflate(
                    R.layout.broken_network_view, null);
            brokeView = (ImageView) brokenNetView
                    .findViewById(R.id.broken_net_refresh);
            brokeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Starts the R.anim.xuanzhuan animation on the refresh icon; getDataBackCall
                    // clears it once rows arrive.
                    AnimationUtil.loadanim(brokeView, getActivity(),
                            R.anim.xuanzhuan);
                    // The list is shown again before the reload, while the broken-network view
                    // stays until a successful result removes it.
                    lv_searchGift.setVisibility(View.VISIBLE);
                    isBrokenNetViewAdded = false;
                    // Reloads whatever page pageNumber currently holds.
                    initData();
                }
            });
        }
    }

    /**
     * 获取请求url
     *
     * @return url
     */
    private String getUrl() {
        // For keyword "a b" on the first page this gives "...&keywords=a+b&page=0".
        String url = "http://api.giftbox.example/e/boxapi/index_new.php?apitype=16" +
                "&keywords="
                + keywordEncode + "&page=" + pageNumber;
        Log.e("---------url:", "search..url:" + url);
        return url;
    }

    private void fetchList(GetDataBackcall callback) {
        // The older-system path sends the same encoded keyword and page as name/value pairs, and
        // results arrive through the same callback type.
        new DataGeterImpl().getCardGiftListData(new String[][]
                {{"keyword", "" + keywordEncode}, {"page", "" + pageNumber}},
                callback, getActivity());
    }

    /**
     * 界面显示后加载数据
     *
     */
    @Override
    public void onResume() {
        super.onResume();
        // Loads only while the fragment is marked visible. The page and loading flag are reset so
        // a resume always starts again from the first page.
        if (getUserVisibleHint()) {
            pageNumber = 0;
            isLoadingMore = false;
            initData();
        }
        // Paired with onPageEnd in onPause for page statistics.
        MobclickAgent.onPageStart("SearchGiftFragment");
    }

    /**
     * 友盟统计fragment
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SearchGiftFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both first-page and next-page Volley requests carry this fragment as tag, so both kinds
        // are cancelled, and Volley delivers no response for a cancelled request.
        queue.cancelAll(this);
        // A cancelled next page is asked for again on the next scroll.
        if (isLoadingMore) {
            // For example, if page 2 was in flight, pageNumber goes back to 1 and the next scroll
            // requests 2 again.
            pageNumber--;
            isLoadingMore = false;
        }
    }

    /**
     * 低版本系统在子线程中加载数据
     *
     * @param viewSearchResultGift 当前fragment 对应的view
     */
    private void initData235(RelativeLayout viewSearchResultGift) {
        new Thread() {
            @Override
            public void run() {
                // Without a connection the error view is shown and no request is made.
                if (NetTool.isConnecting(getActivity())) {
                    fetchList(getDataBackCall);
                } else {
                    showErrorView();
                }
            }
        }.start();
    }

    /**
     * Handles first-page results: it replaces the list, adapter and footer state, or shows the
     * no-result text.
     */
    private final GetDataBackcall getDataBackCall = new GetDataBackcall() {

        @Override
        public void errorBackcall(Object option) {
            // A reported failure shows the no-result text rather than the broken-network view.
            Message message = Message.obtain();
            message.obj = new MessageHandler.HandlerMission() {

                @Override
                public void exec() {
                    progressBarLoding.setVisibility(View.GONE);
                    lv_searchGift.setVisibility(View.GONE);
                    tv_noResult.setVisibility(View.VISIBLE);
                }
            };
            handler.sendMessage(message);
        }

        @Override
        public void backcall(Object option) {
            // Read on the calling thread before posting. A result not shaped as Object[]{List,
            // Boolean} throws ClassCastException here.
            isHaveNextPage = (Boolean) ((Object[]) option)[1];
            gameForGiftData = (List<GameForGiftData>) ((Object[]) option)[0];
            Message msg = Message.obtain();
            msg.obj = new MessageHandler.HandlerMission() {

                @Override
                public void exec() {
                    tv_noResult.setVisibility(View.GONE);
                    progressBarLoding.setVisibility(View.GONE);

                    // A null or empty list counts as no result. Otherwise the footer is added only
                    // when more pages exist and none is attached yet, which avoids adding it
                    // twice.
                    if (gameForGiftData != null
                            && gameForGiftData.size() != 0) {
                        // 如果有更多加载更多
                        if (isHaveNextPage
                                && lv_searchGift.getFooterViewsCount() == 0
                                && loadMoreView != null) {
                            // 加载更多
                            lv_searchGift.addFooterView(loadMoreView);
                        }
                        noviciateCardAdapter = new NoviciateCardAdapter(
                                getActivity(), gameForGiftData,
                                lv_searchGift,
                                2);
                        // The footer is added before setAdapter because ListView before API 19
                        // accepts footers only before an adapter is set.
                        lv_searchGift.setAdapter(noviciateCardAdapter);
                        lv_searchGift.setVisibility(View.VISIBLE);
                        // brokeView exists only after an error view was built. removeView does
                        // nothing when brokenNetView is not currently a child.
                        if (brokeView != null) {
                            brokeView.clearAnimation();
                            viewSearchResultGift.removeView(brokenNetView);
                        }
                    } else {
                        lv_searchGift.setVisibility(View.GONE);
                        tv_noResult.setVisibility(View.VISIBLE);
                    }
                }
            };
            handler.sendMessage(msg);
        }
    };

    /**
     * 监听滑动，加载更多
     */
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // getCount includes the footer, so with 20 rows and a footer the count is 21 and
            // loading starts when position 20 is the last visible one. The check runs on each
            // scroll-state change.
            if (view.getLastVisiblePosition() == view.getCount() - 1
                    && isHaveNextPage && !isLoadingMore) {
                // The page is advanced before the request is sent, so getUrl and fetchList
                // ask for the next page. For example, page 0 becomes 1.
                pageNumber++;
                isLoadingMore = true;

                // Same SDK split as initData, with results routed to scrollDataBackCall instead.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                    String url = getUrl();
                    queue.add(new JsonObjectRequest(url, null,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.e("next Data:", "Data:" + response);
                                    NetAddress.getGameForListGiftData(
                                            scrollDataBackCall, response);
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Undoes the advance so the same page is asked for again. For example,
                            // a failed page 1 goes back to 0, and the next scroll requests 1.
                            pageNumber--;
                            isLoadingMore = false;
                            Toast.makeText(getActivity(),
                                    "数据访问有异常, 请稍后再试",
                                    Toast.LENGTH_LONG).show();
                        }
                    }) {

                        // Same policy as the first page: up to 11 attempts of 2000 ms each.
                        private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

                        @Override
                        public RetryPolicy getRetryPolicy() {
                            return retryPolicy;
                        }
                    }.setTag(SearchGiftFragment.this));
                } else {
                    new Thread() {
                        public void run() {
                            // Unlike initData235, this path checks no connectivity before
                            // fetching.
                            fetchList(scrollDataBackCall);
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
     * Handles later pages by appending to the existing list rather than rebuilding the adapter.
     */
    private final GetDataBackcall scrollDataBackCall = new GetDataBackcall() {

        @Override
        public void errorBackcall(Object option) {
            // Clears the flag so a later scroll can try again.
            isLoadingMore = false;
        }

        @Override
        public void backcall(Object option) {
            // The flag is read before posting, so the next scroll check already sees the new
            // value.
            isHaveNextPage = (Boolean) ((Object[]) option)[1];
            Message msg = Message.obtain();
            msg.obj = new MessageHandler.HandlerMission() {

                @Override
                public void exec() {
                    // Appends in place to the list the adapter was built over, which
                    // notifyDataSetChanged then shows.
                    gameForGiftData
                            .addAll((List<GameForGiftData>) ((Object[]) option)[0]);
                    // 没有下一页，去掉加载更多
                    if (!isHaveNextPage) {
                        // Removing the footer on the last page also stops the loading row from
                        // being shown.
                        lv_searchGift.removeFooterView(loadMoreView);
                    }
                    noviciateCardAdapter.notifyDataSetChanged();
                    // Cleared only after the rows are appended, so no new scroll load can start
                    // between the result and the append.
                    isLoadingMore = false;
                }
            };
            handler.sendMessage(msg);
        }
    };

    /**
     * 开启新的搜索 刷新fragment
     */
    public void setParams(String keyword) {
        // Starts a new search on an already created view, since lv_searchGift must exist.
        this.keyword = keyword;
        pageNumber = 0;
        // Drops the old footer so getDataBackCall can add it again only if the new results have
        // more pages.
        if (lv_searchGift.getFooterViewsCount() != 0 && loadMoreView != null) {
            lv_searchGift.removeFooterView(loadMoreView);
        }
        initEncode(keyword);
        // Loads page 0 for the new keyword, and its result replaces the adapter.
        initData();
    }
}
