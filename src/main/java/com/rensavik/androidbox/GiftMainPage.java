/*
 * Shows a paged list of game gift cards: it loads the first page on create and loads more pages
 * each time the user scrolls to the bottom. Above HONEYCOMB_MR2 each page comes from a Volley JSON
 * request parsed by NetAddress; on older levels a background thread asks DataGeterImpl, and both
 * paths report through a GetDataBackcall. Callbacks wrap their view changes in HandlerMission
 * messages sent to a MessageHandler on the main looper, so worker-thread results reach the views
 * through the UI thread. The fields pageNumber, isHaveNextPage, isLoadingMore and gameForGiftData
 * are shared by the first-page callback, the scroll listener and the scroll callback. Scroll
 * loading appends to the list the first-page callback created, so a first page must arrive before
 * any later one.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.adapter.NoviciateCardAdapter;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.GameForGiftData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.AnimationUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.imagetools.ImageGetForHttp;
import com.rensavik.androidbox.usermanager.UserLoginPage;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class GiftMainPage extends Activity {
    private LayoutInflater inflater;
    private RelativeLayout rootView;
    /**
     * Assigned in initViewListener, which onCreate calls, so onResume can set its image without a
     * null check.
     */
    public static ImageView menuBtn;
    private SharedPreferences preferences;
    /**
     * -1 means no logged-in user and matches the default read from preferences everywhere in this
     * class.
     */
    private int uid = -1;
    private PopupWindow pop;
    private View window;
    private ImageView btn_more;
    private Handler handler;
    private ProgressBar progressBarLoding;
    private ListView listViewNoviciateCard;
    /**
     * Starts true and is overwritten by each page callback; it gates both scroll loading and
     * whether the load-more footer stays attached.
     */
    private boolean isHaveNextPage = true;
    private View loadMoreView;
    private List<GameForGiftData> gameForGiftData;
    /**
     * 1-based page sent to the server; incremented before a next-page request and decremented on
     * failure, so the next scroll asks for the same page again.
     */
    private int pageNumber = 1;
    /**
     * True while a next-page request is in flight.
     */
    private boolean isLoadingMore = false;
    private NoviciateCardAdapter noviciateCardAdapter;
    /**
     * Sent unchanged to DataGeterImpl on the thread path; the Volley URL built by getUrl does not
     * include it.
     */
    private String isRemen = "2";
    /**
     * Guards against adding brokenNetView to rootView twice, which would throw because a view can
     * have only one parent.
     */
    private boolean isBrokenNetViewAdded = false;
    private View brokenNetView;
    private ImageView brokeView;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_gift_main);
        inflater = getLayoutInflater();
        window = View.inflate(getApplicationContext(), R.layout.gift_popubwindow, null);
        pop = new PopupWindow(window, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
        // A background drawable is what lets setOutsideTouchable dismiss the popup when the user
        // touches outside it.
        pop.setBackgroundDrawable(new BitmapDrawable());// 产生背景
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        preferences = getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
        // Bound to the main looper so HandlerMission messages sent from worker threads are handled
        // on the UI thread.
        handler = new MessageHandler(Looper.getMainLooper());
        queue = MainApplication.queue;
        PushAgent.getInstance(this).onAppStart();
        // initView must run before initData, because the load callbacks touch the list, the
        // progress bar and rootView.
        initView();
        initData(rootView);
        // Also assigns menuBtn, which onResume uses right after onCreate.
        initViewListener();
        initPopWinListener();
    }

    private void initPopWinListener() {
        window.findViewById(R.id.mygift).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends the user to login if no uid is stored, otherwise to the card page.
                initUserData();// 获取uid
            }
        });
        window.findViewById(R.id.share).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                intent.putExtra(Intent.EXTRA_TEXT, "热门手机游戏发号，新手卡、激活码、特权礼包，免费领取尽在示例手游助手，快来下载吧！http://zhushou.example/");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, getTitle()));
                pop.dismiss();
            }
        });
    }

    /**
     * 初始化各控件
     */
    private void initView() {
        rootView = (RelativeLayout) findViewById(R.id.gift_main_root);
        // Inflated once and reused as the list footer; added when the first page reports more
        // pages and removed once a later page reports none.
        loadMoreView = inflater.inflate(R.layout.load_more, null);
        btn_more = (ImageView) findViewById(R.id.gift_more_btn);
        // Hidden, yet initViewListener still attaches its share handler.
        btn_more.setVisibility(View.INVISIBLE);
        listViewNoviciateCard = (ListView) findViewById(R.id.listview_novaciate_card);
        progressBarLoding = (ProgressBar) findViewById(R.id.progress_novaciate_card);
        View listView_head = inflater.inflate(R.layout.tongyong_listview_head, null);
        // The header counts in getCount and list positions, which the bottom check in the scroll
        // listener relies on.
        listViewNoviciateCard.addHeaderView(listView_head);
        listViewNoviciateCard.setFadingEdgeLength(0);
        // Kept hidden until the first page arrives; the progress bar shows until then.
        listViewNoviciateCard.setVisibility(View.GONE);
        listViewNoviciateCard.setOnScrollListener(scrollListener);
    }

    /**
     *加载数据
     *
     * @param parentLayout
     */
    private void initData(final RelativeLayout  parentLayout) {
        // Volley is used only above API 13; lower levels fall back to a plain thread and
        // DataGeterImpl.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
            // getUrl reads the current pageNumber, so a refresh from the broken-network view asks
            // for whatever page is current, not necessarily page 1.
            String url=getUrl();
            JsonObjectRequest jsObjRequest=new JsonObjectRequest(url,null,new Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // 将返回数据交给解析方法，结果在回调接口中处理
                    NetAddress.getGameForListGiftData(getDataBackCall,response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    showErrorView();
                }
            }){
                // One policy instance per request, so every call to getRetryPolicy returns the
                // same object that holds Volley's retry count.
                private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

                @Override
                public RetryPolicy getRetryPolicy() {
                    // Volley's retry policy here is a 2000 ms timeout, up to 10 retries and no
                    // backoff. The error view appears once all 11 attempts have failed, about 22 s.
                    return retryPolicy;
                }
            };
            queue.add(jsObjRequest);
        }else{
            initData235(rootView);
        }

    }
    private void initData235(final RelativeLayout viewNoviciateCard) {

        new Thread() {
            public void run() {

                // Checked on the worker thread; when offline, the error view is shown without any
                // request being made.
                if (NetTool.isConnecting(GiftMainPage.this)) {

                    fetchList(getDataBackCall);
                } else {
                    showErrorView();
                }
            }
        }.start();
    }

    /**
     * 显示网络故障视图
     */
    private void showErrorView() {
        // Message.obtain takes a pooled message; obj carries the mission that the handler runs.
        Message msg = Message.obtain();
        msg.obj = new HandlerMission() {

            @Override
            public void exec() {
                try {
                    listViewNoviciateCard.setVisibility(View.GONE);// 隐藏列表
                    progressBarLoding.setVisibility(View.GONE);
                    // Inflates the error view only on first use, so later calls reuse the same
                    // view and click listener.
                    initBrokenNetView();
                    if (!isBrokenNetViewAdded)   {
                        // Sized to rootView's current pixel width and height so it covers the
                        // whole page.
                        rootView.addView(brokenNetView, new ViewGroup.LayoutParams(rootView.getWidth(), rootView.getHeight()));
                        isBrokenNetViewAdded=true;
                    }
                    // The toast shows on every failure, even when the error view is already
                    // attached.
                    Toast.makeText(GiftMainPage.this, "网络状态不好哦,请检查网络是否正常", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        handler.sendMessage(msg);
    }

    private void initBrokenNetView() {
        // Lazy creation; the refresh listener is therefore attached only once.
        if (null == brokenNetView) {
            brokenNetView = getLayoutInflater().inflate(R.layout.broken_network_view, null);
            brokeView = (ImageView) brokenNetView.findViewById(R.id.broken_net_refresh);
            brokeView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Spins the refresh icon; getDataBackCall clears the animation when data
                    // arrives.
                    AnimationUtil.loadanim(brokeView, GiftMainPage.this, R.anim.xuanzhuan);
                    listViewNoviciateCard.setVisibility(View.VISIBLE);
                    // Re-runs the same first-page path, which picks Volley or the thread by API
                    // level again.
                    initData(rootView);
                }
            });

        }
    }
    private void fetchList(GetDataBackcall callback) {
        // pageNumber is sent as a string, together with isRemen.
        new DataGeterImpl().getGameForGiftData("" + pageNumber, isRemen, callback,this);
    }

    private String getUrl() {
        return "http://api.example/e/boxapi/index_new.php?"
                + "apitype=16&" + "page="
                + pageNumber;
    }
    /**
     * Handles the first page from either load path: option is an Object[] whose [0] is the card
     * list and [1] is the has-next-page flag.
     */
    private final GetDataBackcall getDataBackCall=new GetDataBackcall() {
        @Override
        public void errorBackcall(Object option) {
            showErrorView();
        }
        @Override
        public void backcall(Object option) {
            // Both fields are assigned on the calling thread before the UI mission is posted, so
            // the scroll listener sees the new flag at once.
            isHaveNextPage=(boolean) ((Object[])option)[1];
            // Replaces the list outright; scrollDataBackCall later appends to this same list
            // object.
            gameForGiftData=(List<GameForGiftData>) ((Object[])option)[0];
            Message msg = Message.obtain();
            msg.obj = new HandlerMission() {
                @Override
                public void exec() {
                    // The footer is attached only when another page exists, so the last row then
                    // reads as a load-more row.
                    if (isHaveNextPage)
                        listViewNoviciateCard.addFooterView(loadMoreView);
                    // A new adapter is built on each first-page load, including a refresh after an
                    // error.
                    noviciateCardAdapter=new NoviciateCardAdapter(GiftMainPage.this,gameForGiftData,listViewNoviciateCard,2);
                    listViewNoviciateCard.setAdapter(noviciateCardAdapter);
                    listViewNoviciateCard.setVisibility(View.VISIBLE);
                    progressBarLoding.setVisibility(View.GONE);
                    // brokeView is non-null only if the error view was ever created; the spin is
                    // stopped and the error view taken down so the list shows again.
                    if (null!=brokeView){
                        brokeView.clearAnimation();
                        rootView.removeView(brokenNetView);
                        isBrokenNetViewAdded = false;
                    }
                }
            };
            handler.sendMessage(msg);
        }
    };

    /**
     * 事件处理
     */
    private void initViewListener() {

        menuBtn = (ImageView) findViewById(R.id.gift_menu_cebianlan);
        menuBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Broadcast only; whatever opens the side menu listens for this action elsewhere.
                intent.setAction("cn.gamedog.OPENLEFTMENU");
                sendBroadcast(intent);
            }
        });
        ImageView btnSearch = (ImageView) findViewById(R.id.gift_search_btn);
        btnSearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GiftMainPage.this, SearchHelperActivity.class);
                Bundle bundle = new Bundle();
                // Tells SearchHelperActivity which page started it through the pageType extra.
                bundle.putInt("pageType", DataTypeMap.PageType.GIFT_PAGE_NEW);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        btn_more.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // No stored uid means no login, so sharing is refused with a toast.
                if (preferences.getInt("uid", -1) == -1) {
                    Message msg = Message.obtain();
                    msg.obj = new HandlerMission() {

                        @Override
                        public void exec() {
                            Toast.makeText(GiftMainPage.this, "请先登录，登录后再分享!", Toast.LENGTH_SHORT).show();
                        }

                    };
                    handler.sendMessage(msg);
                } else {

                    new Thread() {
                        public void run() {
                            //	 获取当前时间 并格式化时间
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            String curDate = sdf.format(new Date());

                            // Key/value pairs for the user action request: the stored uid, acttype
                            // 2, updateflag 0 and today's date.
                            String[][] keyValueArray = new String[][]{{"uid", String.valueOf(preferences.getInt("uid", -1))},
                                    {"acttype", String.valueOf(2)}, {"updateflag", String.valueOf(0)}, {"recorddate",
                                    curDate}};
                            // Runs on this worker thread; both outcomes are posted to the handler
                            // before they touch the UI.
                            new DataGeterImpl().getUserAct(keyValueArray, new GetDataBackcall() {
                                @Override
                                public void backcall(Object option) {
                                    // A true result opens the share panel; false is reported to
                                    // the user as the daily share limit being reached.
                                    boolean result = (boolean) option;
                                    if (result) {
                                        Message msg = Message.obtain();
                                        msg.obj = new HandlerMission() {

                                            @Override
                                            public void exec() {
                                                // 调用友盟分享
                                                MainApplication.mController.openShare(GiftMainPage.this, false);
                                            }
                                        };
                                        handler.sendMessage(msg);
                                    } else {
                                        Message msg = Message.obtain();
                                        msg.obj = new HandlerMission() {
                                            @Override
                                            public void exec() {
                                                Toast.makeText(GiftMainPage.this, "您今天已达到分享次数上限，请明天继续分享！", Toast.LENGTH_SHORT).show();
                                            }
                                        };
                                        handler.sendMessage(msg);
                                    }
                                }

                                @Override
                                public void errorBackcall(Object option) {}
                            }, GiftMainPage.this);
                        };
                    }.start();
                }
            }
        });
    }

    public void initUserData() {
        // Re-read from preferences on every call, so a uid stored during login is picked up.
        uid = preferences.getInt("uid", -1);
        if (uid == -1) {
            Intent intent = new Intent(this, UserLoginPage.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清除上一页
            // Request code 100 is not checked in onActivityResult, which looks only at resultCode.
            startActivityForResult(intent, 100);
        } else {
            // Connectivity is checked on the UI thread before opening the card page.
            if (NetTool.isConnecting(this)) {
                startActivity(new Intent(this, MyCardPage.class));
            } else {
                Message msg = Message.obtain();
                msg.obj = new HandlerMission() {

                    @Override
                    public void exec() {
                        Toast.makeText(GiftMainPage.this, "无法查看,请检查网络是否正常", Toast.LENGTH_SHORT).show();
                    }
                };
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 20 re-runs initUserData, so once a uid is stored the user goes straight to
        // MyCardPage.
        if (20 == resultCode) {
            initUserData();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the avatar follows login or logout changes made on other pages.
        if (preferences.getInt("uid", -1) != -1) {
            ImageGetForHttp.showUserFace(menuBtn, NetAddress.getUserInfoFace(preferences.getInt("uid", -1)));
        } else {
            Bitmap bmp = BitmapFactory.decodeResource(menuBtn.getResources(), R.drawable.default_person);
            menuBtn.setImageBitmap(bmp);
        }
        // Paired with MobclickAgent.onPause so the analytics session spans the visible time.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private final AbsListView.OnScrollListener scrollListener = new OnScrollListener() {

        @SuppressLint("NewApi")
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // 滚动到底部且还有下一页时加载下一页
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                // isLoadingMore blocks a second request while one is in flight, since the scroll
                // state changes many times near the bottom.
                if (isHaveNextPage && !isLoadingMore) {
                    isLoadingMore = true;
                    // Incremented before the request because getUrl and fetchList both read
                    // pageNumber.
                    pageNumber++;
                    if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
                        String url=getUrl();
                        JsonObjectRequest jsObjRequest=new JsonObjectRequest(url,null,new Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.e("response","response:"+response);
                                NetAddress.getGameForListGiftData(scrollDataBackCall, response);
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Rolls back the page and clears the flag so the next scroll to
                                // the bottom retries the same page; Volley calls this on the main
                                // thread, so it shows the toast directly.
                                pageNumber--;
                                isLoadingMore = false;
                                Toast.makeText(GiftMainPage.this, "数据访问有异常, 请稍后再试",
                                        Toast.LENGTH_LONG).show();
                            }
                        }){
                            private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

                            @Override
                            public RetryPolicy getRetryPolicy() {
                                // Same retry policy as the first page, before the error toast shows.
                                return retryPolicy;
                            }
                        };
                        queue.add(jsObjRequest);
                    }else{
                        new Thread(){
                            public void run(){
                                // Older API levels fetch the next page on a plain thread; results
                                // arrive in scrollDataBackCall.
                                fetchList(scrollDataBackCall);
                            }

                        }.start();

                    }

                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };
    /**
     * Handles later pages: the same Object[] layout as the first-page callback, but rows are
     * appended instead of replacing the adapter.
     */
    private final GetDataBackcall scrollDataBackCall=new GetDataBackcall() {
        @Override
        public void backcall(Object option) {
            // Updated before the post, so the footer decision in exec sees the new value.
            isHaveNextPage=(boolean) ((Object[])option)[1];
            Message msg = Message.obtain();
            msg.obj = new HandlerMission() {
                @Override
                public void exec() {
                    // Removes the footer after the last page, which also stops further
                    // bottom-of-list triggers past the cards.
                    if (!isHaveNextPage)
                        listViewNoviciateCard.removeFooterView(loadMoreView);
                    // Appends to the list handed to the adapter at first load;
                    // notifyDataSetChanged then redraws the rows.
                    gameForGiftData.addAll((List<GameForGiftData>) ((Object[])option)[0]);
                    noviciateCardAdapter.notifyDataSetChanged();
                    // Cleared only after the rows are added, so a new request cannot start before
                    // this page is in the list.
                    isLoadingMore = false;
                }
            };
            handler.sendMessage(msg);

        }
        @Override
        public void errorBackcall(Object option) {
            Message msg = Message.obtain();
            msg.obj = new HandlerMission() {
                @Override
                public void exec() {
                    // Same rollback as the Volley error path, done through the handler because
                    // this callback can come from a worker thread.
                    pageNumber--;
                    isLoadingMore = false;
                    Toast.makeText(GiftMainPage.this, "数据访问有异常, 请稍后再试",
                            Toast.LENGTH_LONG).show();
                }
            };
            handler.sendMessage(msg);
        }
    };
}
