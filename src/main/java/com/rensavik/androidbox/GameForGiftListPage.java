/*
 * Shows one gift package's details and a paged list of related gifts. A logged-in user can claim a
 * card number or "amoy" a spare one, copy it, share the page and open their own cards. onCreate
 * wires the views, then starts three loads: the detail fetch on a worker thread (filling
 * appGiftNoData), the first list page (through Volley, or on API 13 and below through
 * DataGeterImpl on a thread), and the already-claimed check. Worker-thread callbacks wrap their
 * view work in MessageHandler.HandlerMission objects sent to handlers built on the main looper.
 * List paging shares state in pageNumber, isHaveNextPage and isLoadingPage, and canClaim blocks a
 * second claim until the card dialog closes or the request fails.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.adapter.NoviciateCardAdapter;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.AppGiftNoData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.common.GameForGiftData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.downmanager.FileDownloader;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.rensavik.androidbox.usermanager.UserLoginPage;
import com.rensavik.androidbox.view.CustomProgress;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameForGiftListPage extends Activity{

	private ImageView gameIcon;
	private ImageView gamebtn;
	private  ImageView show_more;
	private LinearLayout show_more_lin;
	private ImageView backBtn;
	
	/**
	 * Static preferences from the application context, the same "phoneassist" file as the instance
	 * field preferences; in this class it is read only for the "install" key, which decides
	 * whether ApkUtil.install runs on its own thread.
	 */
	public static SharedPreferences sp = MainApplication.gApp
            .getSharedPreferences("phoneassist", Context.MODE_PRIVATE);

	/**
	 * Game data passed in the "gameForGiftData" extra; it is null when the page is opened with
	 * only an aid, and reFush and the receiver check it before use.
	 */
	private GameForGiftData gameGiftDatas;

	private ListView giftLv;
	private RelativeLayout giftListLayout;
	private ProgressBar progress;

	private View brokenNetView;

	/**
	 * Created by the first-page callback; later pages only append to its list and notify it.
	 */
	private NoviciateCardAdapter giftAdapter;

	private Button btnInstall;
	private Button btnStart;
	private Button btnPause;
	private Button btnDownload;
	private Button btnUpdate;
	private Button btnWaiting;
	private Button btnPreparing;
	private Button btnInstalling;
	private CustomProgress downloading;
	private boolean flag = true;

	private RequestQueue mQueue;
	private Handler messageHandler;
	public SharedPreferences preferences;
	private TextView gameNameTv;
	private TextView tvGiftNumber;
	private TextView tvScore;
	private DownFileDao downFileService;
	/**
	 * A value of -1 means no login; it is re-read from preferences before each use instead of
	 * being cached.
	 */
	private int uid = -1;
	private List<GameForGiftData> giftDataList;
	/**
	 * Taken from element [1] of each list callback; once it is false the scroll listener stops
	 * requesting pages.
	 */
	private boolean isHaveNextPage = true;
	private ImageLoader imageLoader;
	private TextView layoutNoresult;
	/**
	 * Page that getUrl or fetchList requests next; it starts at 1, goes up by one before each
	 * scroll load and goes back down when that load fails, so a failed page is asked for again on
	 * the next bottom reach.
	 */
	private int pageNumber = 1;
	/**
	 * Set while a scroll page request is in flight, so repeated scroll events at the bottom send
	 * only one request; it is cleared on success or failure.
	 */
	private boolean isLoadingPage = false;
	private TextView get_gift_rest_percent;
	private TextView get_gift_validity;

	private Button getCardBtn;
	private Button amoyCardBtn;
	private Button overTimeBtn;
	private Button waitOpenBtn;

	/**
	 * Sent as the isremen query value; defaults to 2 and is replaced in onCreate by the "af" extra
	 * when present.
	 */
	private int giftType = 2 ;

	/**
	 * Popup under the more button that holds the my-gifts and share actions; it is built in
	 * onCreate from gift_popubwindow.
	 */
	private PopupWindow pop;
	private View window;

	private Button fxBtn;
	private DownMissonData downMissonData=null;
	
	
	
	/*
	 * 卡号进度条
	 */
	private ProgressBar pbCardProportion;

	/**
	 * Footer row shown while more pages exist; the first-page callback adds it and the paging
	 * callback removes it once isHaveNextPage turns false.
	 */
	private View loadMoreView;

	private Handler handler;

	/**
	 * Gift id sent with every request (list, detail, claim, amoy, claimed check) and placed in the
	 * shared link.
	 */
	private int aid;
	
	/**
	 * Guard against double claims: cleared when a claim request starts, and set again only by
	 * collarToDataBackcall's errorBackcall or by closing the card dialog.
	 */
	private boolean canClaim=true;
	/**
	 * Screen width in pixels, read at the end of onCreate; copyGiftDialog sizes its dialog from
	 * it.
	 */
	private int width;
	private int height;
	TabHost tabHost;
	TabWidget tabWidget;
	/**
	 * Set in onDestroy; copyGiftDialog shows a toast instead of a dialog once it is true, so a
	 * callback that arrives after the activity is gone does not try to show a dialog on it.
	 */
	private boolean isDestory = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_for_gift_list);

		// Volley queue shared across the app; it also backs the ImageLoader created below.
		mQueue = MainApplication.queue;
		// Both handlers run on the main looper, so HandlerMission work sent from worker threads
		// reaches the views on the UI thread.
		messageHandler = new MessageHandler(Looper.getMainLooper());
		handler = new MessageHandler(Looper.getMainLooper());
		preferences = getSharedPreferences("phoneassist",
				Context.MODE_PRIVATE);
		imageLoader = new ImageLoader(mQueue, new BitmapCache());
		downFileService = DownFileDao.getInstance(this);
		gameGiftDatas = (GameForGiftData) this.getIntent().getSerializableExtra(
				"gameForGiftData"); // 页面传过来的值
		// The "af" extra overrides the default list type; the aid read next falls back to the gift
		// data's did, or to 0 when neither the extra nor gift data is supplied.
		giftType = this.getIntent().getExtras().getInt("af", 2);
		
		// 只带礼包数据打开时, 礼包 id 在它的 did 里
		aid = this.getIntent().getExtras().getInt("aid", gameGiftDatas == null ? 0 : gameGiftDatas.getDid());
		Log.e("aid...", "aid"+aid);
		window = View.inflate(getApplicationContext(),
				R.layout.gift_popubwindow, null); // 分享界面
		pop = new PopupWindow(window, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, false);

		// A background drawable is set so that a touch outside dismisses the popup; without one,
		// older platform versions ignore setOutsideTouchable.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Registered with the highest priority and unregistered again in onDestroy; myReceiver
		// only reacts to a "flush" extra.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.gamedog.mainapp");
		intentFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(myReceiver, intentFilter); // 监听装完软件后

		PushAgent.getInstance(this).onAppStart();
		// initView must run first: initListener and initPopWinListener attach to views it looks
		// up, and the three loads below write into those views through queued missions.
		initView();
		initListener();
		initPopWinListener(); // 查看我的礼包，分享框监听

		initData(); // 礼包详细信息
		initGiftData(); // 礼包列表的网络请求
		collarDone();// 查看是否是已经领取的
		
	
        // Measured after the loads start. Their results reach the UI only through the main-looper
        // handlers or Volley's main-thread delivery, which run after onCreate returns, so width is
        // set before copyGiftDialog can read it.
        DisplayMetrics metric = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(metric);  
        width = metric.widthPixels;           // 屏幕宽度（像素）  
      
        height = metric.heightPixels*3/4;   
		
	}

	/**
	 * Loads the next list page when the scroll state changes while the last item is visible;
	 * getCount includes the load-more footer, so reaching the footer triggers it.
	 */
	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 判断如果滚动到最底部, 就加载网络数据
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				// 如果没有下一页, 直接返回
				if (!isHaveNextPage || isLoadingPage)
					return;
				// 否则页码自增1 , 请求服务器
				isLoadingPage = true;
				// Example: the first page was 1; reaching the bottom makes it 2 and getUrl asks
				// for page=2; on failure it returns to 1 and isLoadingPage is cleared, so the next
				// bottom scroll asks again.
				pageNumber++;
				// Above HONEYCOMB_MR2 (API 14 and up) the page comes through Volley; below it,
				// fetchList runs the DataGeterImpl path on a plain thread with the same callback.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					String getUrl = getUrl();
					JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(getUrl,null,new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							// NetAddress parses the JSON and reports through scrollDataBackCall,
							// which appends to the existing list rather than replacing it.
							NetAddress.getCardGiftListData(
									scrollDataBackCall, response);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// Volley delivers errors on the main thread, so the counter is rolled
							// back and the toast is shown directly.
							pageNumber--;
							isLoadingPage = false;
							Toast.makeText(GameForGiftListPage.this,
											"数据访问有异常, 请稍后再试",
											Toast.LENGTH_LONG).show();
						}
					});
					mQueue.add(jsonObjectRequest);
				} else {
					new Thread() {
						public void run() {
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
	 * 礼包列表首页数据回调
	 */
	private final GetDataBackcall getDataBackCall = new GetDataBackcall() {

		@Override
		public void errorBackcall(Object option) {
			LogUtil.debug("取数据失败");
		}

		@Override
		public void backcall(Object option) {
			// option is an Object[] of {list of GameForGiftData, Boolean hasNextPage}; both fields
			// are set on the calling thread before the mission that reads them is queued.
			isHaveNextPage = (Boolean) ((Object[]) option)[1];
			giftDataList = (List<GameForGiftData>) ((Object[]) option)[0];
			Message msg = Message.obtain();
			msg.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					if (isHaveNextPage) {
						// The footer is added before setAdapter because on older platform versions
						// a ListView accepts footers only before an adapter is set.
						giftLv.addFooterView(loadMoreView);
					}
					// A null or empty first page hides the list and shows the no-result text
					// instead.
					if (giftDataList != null && giftDataList.size() != 0) {
						giftAdapter = new NoviciateCardAdapter(GameForGiftListPage.this,
								giftDataList, giftLv, 1);
						giftLv.setAdapter(giftAdapter);
					} else {
						giftLv.setVisibility(View.GONE);
						layoutNoresult.setVisibility(View.VISIBLE);
					}
					progress.setVisibility(View.GONE);
				}
			};
			handler.sendMessage(msg);
		}
	};

	/**
	 * 礼包列表翻页数据回调
	 */
	private final GetDataBackcall scrollDataBackCall = new GetDataBackcall() {

		@Override
		public void backcall(final Object option) {
			// Uses the same Object[] layout as the first page. The mission appends to giftDataList
			// and notifies giftAdapter, so it relies on the first-page callback having created
			// both.
			isHaveNextPage = (Boolean) ((Object[]) option)[1];
			Message msg = Message.obtain();
			msg.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					// The footer is removed once the server reports no next page, so the list ends
					// without a loading row.
					if (!isHaveNextPage) {
						giftLv.removeFooterView(loadMoreView);
					}
					giftDataList.addAll((List<GameForGiftData>) ((Object[]) option)[0]);
					giftAdapter.notifyDataSetChanged();
					// Cleared only after the new rows are in the adapter, so a bottom scroll
					// during the update cannot ask for the same page twice.
					isLoadingPage = false;
				}
			};
			handler.sendMessage(msg);
		}

		@Override
		public void errorBackcall(Object option) {
			// A failed page undoes the increment made in the scroll listener, so the same page
			// number is asked for next time.
			pageNumber--;
			isLoadingPage = false;
		}
	};

	/** 网络访问失败时添加网络失败页面 */
	private void initBrokenNetView(final RelativeLayout parentLayout){
		// The broken-network view is inflated once and reused; its refresh button shows the
		// progress bar and list again, removes the view from parentLayout and repeats the
		// first-page request.
		if(brokenNetView == null){
			brokenNetView = LayoutInflater.from(GameForGiftListPage.this).inflate(R.layout.broken_network_view, null);
			brokenNetView.findViewById(R.id.broken_net_refresh).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						progress.setVisibility(View.VISIBLE);
						giftLv.setVisibility(View.VISIBLE);
						parentLayout.removeView(brokenNetView);
						initGiftData(); // 礼包列表的网络请求
				}
			});
		}
	}
	/**
	 * 进行volley的网络请求，获取礼包列表
	 */
	private void initGiftData() {
		// The listener is set on every call, including retries from the broken-network view;
		// setting it again replaces the previous one.
		giftLv.setOnScrollListener(scrollListener);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			String getUrl = getUrl();
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(getUrl,null,new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// A null response is ignored, which leaves the progress bar showing.
					if (response != null) 
					NetAddress.getGameForHotGiftData(getDataBackCall,
								response);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					progress.setVisibility(View.GONE);
					giftLv.setVisibility(View.GONE);
					initBrokenNetView(giftListLayout);
   					// Added only when it has no parent, so repeated failures do not add it twice;
   					// it takes the list layout's current pixel size.
   					if(brokenNetView.getParent() == null)
   						giftListLayout.addView(brokenNetView, new ViewGroup.LayoutParams(giftListLayout.getWidth(), giftListLayout.getHeight()));
				}
			}){
				// DefaultRetryPolicy(2000, 10, 0f) means a 2000 ms timeout per attempt, up to 10
				// retries and no timeout growth, so a dead network needs about eleven attempts
				// (roughly 22 seconds) before the broken-network view appears.
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					return retryPolicy;
				}
			};
			mQueue.add(jsonObjectRequest);
		} else {
			// On API 13 and below the first page comes from initData235, which checks connectivity
			// first.
			initData235();
		}

	}

	/**
	 * Builds the list request from the current pageNumber, aid and giftType; for example page 2,
	 * aid 35 and type 2 give the query apitype=2&page=2&aid=35&isremen=2. The values are read at
	 * call time, so it must be called after pageNumber changes.
	 */
	private String getUrl() {
	      Log.e("geturl:--", "http://www.giftbox.example/e/boxapi/index_new.php?apitype=2" + "&page=" + pageNumber 
					+ "&aid=" + aid+"&isremen=" + giftType);
		return "http://www.giftbox.example/e/boxapi/index_new.php?apitype=2"
				+ "&page=" + pageNumber + "&aid=" + aid+"&isremen="
				+ giftType;
	}
	
	/**
	 * 2.3.5获取数据
	 * 
	 * @param getDataBackCall
	 */
	private void fetchList(GetDataBackcall callback) {
		// Parameters go as key/value pairs with the same three values as getUrl; the callback
		// decides whether the result is a first page or an appended page.
		new DataGeterImpl().getCardGiftListData(new String[][] {
				{ "aid", "" + aid },
				{ "page", "" + pageNumber },{ "isremen", "" + giftType }},callback, this);
	}

	/**
	 * 获取礼包详细信息的数据
	 */
	private void initData() {
		Log.e("init", "------------");
		// The detail request runs on a worker thread; getDataBackcall hands the result to the UI
		// thread.
		new Thread() {
			@SuppressLint("NewApi")
			public void run() {
				new DataGeterImpl().getCardGiftNewDetailData(
						new String[][] {
								{ "aid", String.valueOf(aid) }},
						getDataBackcall, GameForGiftListPage.this);
			}
		}.start();
	}

	/**
	 * 显示查看数据
	 */
	private void setAppGiftNoData() {
		// 加载图标
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Runs on the main thread through getDataBackcall's mission and needs appGiftNoData to
			// be set. The icon path in the detail data is relative and is appended to the site
			// root; Volley's ImageLoader loads it on API 14 and up, and ShutterbugManager below
			// that.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(
					gameIcon, R.drawable.default_image,
					R.drawable.default_image);
			imageLoader.get("http://www.giftbox.example" + appGiftNoData.getIcon(),
					listener);
		} else {
			ShutterbugManager shutter = new ShutterbugManager(
					GameForGiftListPage.this);
			shutter.download("http://www.giftbox.example" + appGiftNoData.getIcon(),
					gameIcon);
		}
		gameNameTv.setText(appGiftNoData.getTitle());
		// The proportion serves both as percent text and as progress value; for example 37 shows
		// "37%" and sets the bar's progress to 37.
		get_gift_rest_percent.setText(appGiftNoData.getProportion() + "%");
		pbCardProportion.setProgress(appGiftNoData.getProportion());
		get_gift_validity.setText(appGiftNoData.getEndline());
		tvScore.setText(appGiftNoData.getScore() + "积分");
		
		// Each status from -3 to 0 makes one claim-state button visible; any other status leaves
		// all four as the layout set them.
		switch(appGiftNoData.getStatus()){
		case -3:
			overTimeBtn.setVisibility(View.VISIBLE);
			break;
		//淘号
		case -2:
			amoyCardBtn.setVisibility(View.VISIBLE);
			break;
		//等待开启
		case -1:
			waitOpenBtn.setVisibility(View.VISIBLE);
			break;
		//立即领取
		case 0:
			getCardBtn.setVisibility(View.VISIBLE);
			break;		
			default :
			break;
		}		
		
		WebView wvGiftUseWay = (WebView) findViewById(R.id.card_way_wv_gift);
		wvGiftUseWay.getSettings().setDefaultFontSize(16);
		// The site root is the base URL, so relative links and images inside the returned HTML
		// resolve against it.
		wvGiftUseWay.loadDataWithBaseURL("http://www.giftbox.example", appGiftNoData.getReward(), "text/html", "utf-8",null);

		WebView wvGiftReward = (WebView) findViewById(R.id.card_way_wv_reward);
		wvGiftReward.getSettings().setDefaultFontSize(16);
		wvGiftReward.loadDataWithBaseURL("http://www.giftbox.example", appGiftNoData.getIntro()+"<br/><br/>", "text/html", "utf-8",null);
	}

	/**
	 * Fills the header from the passed GameForGiftData instead of the detail response, and shows
	 * empty text when the name, percent or end date is null.
	 */
	private void initGameData() {
		// 加载图标
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(
					gameIcon, R.drawable.default_image,
					R.drawable.default_image);
			imageLoader.get("http://www.giftbox.example" + gameGiftDatas.getImageUrl(),
					listener);
		} else {
			ShutterbugManager shutter = new ShutterbugManager(
					GameForGiftListPage.this);
			shutter.download("http://www.giftbox.example" + gameGiftDatas.getImageUrl(),
					gameIcon);
		}
		gameNameTv.setText(gameGiftDatas.getName() == null ? "" : gameGiftDatas
				.getName());
		
    	get_gift_rest_percent.setText(gameGiftDatas.getGiftPercent() == null ? "" : gameGiftDatas
				.getGiftPercent());
		get_gift_validity.setText(gameGiftDatas.getGiftendline() == null ? "" : gameGiftDatas
				.getGiftendline());
	}

	private void initView() {
		gameIcon = (ImageView) findViewById(R.id.game_gift_game_icon);
		gameNameTv = (TextView) findViewById(R.id.game_gift_name_tv);
			gamebtn = (ImageView) findViewById(R.id.game_gift_game_btn);
		tvScore = (TextView) findViewById(R.id.card_score_value_tv);
		get_gift_rest_percent = (TextView) findViewById(R.id.get_gift_rest_percent);
		get_gift_validity  = (TextView) findViewById(R.id.get_gift_validity);
		pbCardProportion = (ProgressBar) findViewById(R.id.card_proportion_pbar);
		show_more = (ImageView) findViewById(R.id.show_more);
		show_more_lin = (LinearLayout) findViewById(R.id.show_more_lin);
		giftLv = (ListView) findViewById(R.id.game_gift_list_view);
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		giftListLayout = (RelativeLayout) findViewById(R.id.game_gift_list_layout);
		progress = (ProgressBar) findViewById(R.id.game_gift_loading);
		layoutNoresult = (TextView) findViewById(R.id.none_result_layout);
		backBtn = (ImageView) findViewById(R.id.game_gift_back_btn);
		
		// setup() must run before addTab because this TabHost is found by id instead of being
		// hosted by a TabActivity.
		tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();
      //创建一个选项卡,
        tabHost.addTab(tabHost.newTabSpec("tab1")
        				.setIndicator("礼包详情", getResources().getDrawable(R.drawable.ic_launcher))//第一个变量表示选项卡的标签，第二个表示在选项卡上显示的图片
                       
                        .setContent(R.id.tab1));//第三个参数，表示此选项卡的内容
      //创建一个选项卡
        tabHost.addTab(tabHost.newTabSpec("game_tjgift_list_layout")
        				.setIndicator("礼包推荐", getResources().getDrawable(R.drawable.ic_launcher))
                        .setContent(R.id.game_tjgift_list_layout));

        tabHost.setCurrentTab(0);
        tabWidget = tabHost.getTabWidget();
        tabWidget.setDividerDrawable(null);
        
        // Styles tab 0 directly, because the change listener fires only on later switches.
        setTabStyle(0);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId){
            	Log.e("tag", tabId);
            	 if ( tabId.equals("tab1")) {
            		 System.out.println("礼包详情");
                		setTabStyle(0);
                 }
                 if (tabId.equals("game_tjgift_list_layout")) {
                	 System.out.println("礼包推荐");
                	 setTabStyle(1);
                 }
            }
        });
		
		getCardBtn = (Button) findViewById(R.id.get_code_btn);
		amoyCardBtn= (Button) findViewById(R.id.amoy_code_btn);
		overTimeBtn= (Button) findViewById(R.id.over_time_code_btn);
		waitOpenBtn= (Button) findViewById(R.id.wait_open_code_btn);
		//分享
		fxBtn = (Button) findViewById(R.id.fengxiang);

	}
	
	 /**
	  * Resets every tab, then gives the tab at position white text, with the left_blue background
	  * for 0 and right_blue for 1; any other position gets only the white text.
	  */
	 public void setTabStyle(int position)
	    {
	    	 Log.e("tag", "当前的id:"+position);
    	 	resetTabWidgetStyle();
    	 	TextView tv = (TextView) tabWidget.getChildAt(position).findViewById(android.R.id.title);    
    	 	tv.setTextColor(Color.parseColor("#FFFFFF"));
    	 	if(position==0){
    	 		tabWidget.getChildAt(position).setBackgroundResource(R.drawable.left_blue);
        	}else if(position==1){
        		tabWidget.getChildAt(position).setBackgroundResource(R.drawable.right_blue);
        	}    	 	
    	
    }
	    public void resetTabWidgetStyle()
	    {    
	    	// Each tab gets text size 15, the unselected colour and a fixed width of 270 pixels;
	    	// only the first tab uses the left drawable, and every later one uses right.
	    	for(int i = 0; i < tabWidget.getChildCount(); i ++)
	    	{    		
	    		TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);    
	    		tv.setTextSize(15);   
	    		tv.setTextColor(Color.parseColor("#21b6f0"));
	    		if(i==0){
	    			tabWidget.getChildAt(i).setBackgroundResource(R.drawable.left);
	    		}else {
	    			tabWidget.getChildAt(i).setBackgroundResource(R.drawable.right);
				} 	
	    		tabWidget.getChildAt(i).getLayoutParams().width = 270;
	    	}
	    }

	/**
	 * The back, detail, share and claim buttons share the id-switching listener; the amoy, expired
	 * and waiting buttons get their own handlers.
	 */
	private void initListener() {
		backBtn.setOnClickListener(listener);
		show_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the popup under the more button; its two actions are wired in
				// initPopWinListener.
				pop.showAsDropDown(v);
			}
		});
		gamebtn.setOnClickListener(listener);
		// 分享框监听
		fxBtn.setOnClickListener(listener);
		getCardBtn.setOnClickListener(listener);
		//淘号
		amoyCardBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				amoyNumber();
			}
		});
		//礼包过期点击
		overTimeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(GameForGiftListPage.this, "该激活码已过期", Toast.LENGTH_LONG).show();	
			}
		});		
		//等待开启点击
		waitOpenBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(GameForGiftListPage.this, "该激活码尚未开启", Toast.LENGTH_LONG).show();	
			}
		});
	}
	
	/**
	 * Asks for a spare card number for aid on a worker thread; amoyToDataBackcall reports the
	 * result.
	 */
	private void amoyNumber() {
		new Thread(){
			@Override
			public void run() {
				new DataGeterImpl().getCardNumberTao(new String[][] {{"id", String.valueOf(aid)}},
						amoyToDataBackcall,GameForGiftListPage.this);
			}
		}.start();
	}

	private void initPopWinListener() {
		window.findViewById(R.id.mygift).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						initUserData();
					}
				});
		window.findViewById(R.id.share).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sharing needs the title from the detail response, so taps before that
						// response arrives do nothing.
						if (appGiftNoData == null)
							return;
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
						// The shared text names the gift title and links the card list page built
						// from aid.
						intent.putExtra(
								Intent.EXTRA_TEXT,
								"我在礼包卡箱发现了"
										+ appGiftNoData.getTitle()
										+ "的游戏礼包，推荐一下！"
										+ "http://ka.giftbox.example/card/list_"
										+ aid + "_1.html");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser(intent, getTitle()));
						pop.dismiss();
					}
				});
	}

	/**
	 * Dispatches on view id; a view whose id is not listed here does nothing.
	 */
	private final View.OnClickListener listener = new Button.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.get_code_btn: // 领取礼包按钮
				// canClaim is checked here and again inside collarNumber after the login check.
				if(canClaim){
					collarNumber();
				}
				break;
				
			case R.id.game_gift_game_btn: // 发礼包app详情
				// Opens the game detail page keyed by the did from the detail response; taps are
				// ignored until that response has arrived.
				if (appGiftNoData == null)
					break;
				 Intent detailIntent = new Intent(GameForGiftListPage.this,GameForGift.class);
				 detailIntent.putExtra( "gid", appGiftNoData.getDid());
				 startActivity(detailIntent);
				break;
			case R.id.game_gift_back_btn: // 返回按钮
				finish();
				break;
			case R.id.fengxiang: // 分享按钮
				// A uid of -1 means no login; the toast is queued to the main-looper handler like
				// the other UI work.
				if (preferences.getInt("uid", -1) == -1) {
					Message msg = Message.obtain();
					msg.obj = new MessageHandler.HandlerMission(){
						@Override
						public void exec() {
							Toast.makeText(GameForGiftListPage.this, "请先登录，登录后再分享!", Toast.LENGTH_SHORT).show();
						}};
					messageHandler.sendMessage(msg);
				} else {
					new Thread() {
						@Override
						public void run() {
							// Records the share for the logged-in uid with action type 2 and
							// today's date formatted as yyyy-MM-dd; the request runs on a worker
							// thread and answers through the callback below.
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");// data形式转化string
							String curDate = sdf.format(new Date());
							DataGeterImpl dataGeterImpl = new DataGeterImpl();
							dataGeterImpl.getUserActFx(
									new String[][] {
											{
													"uid",
													String.valueOf(preferences
															.getInt("uid", -1)) },
											{ "acttype", String.valueOf(2) },
											{ "updateflag", String.valueOf(0) },
											{ "recorddate", curDate } },
											new GetDataBackcall() {
										@Override
										public void errorBackcall(
												Object option) {
											Message msg = Message.obtain();
											msg.obj = new MessageHandler.HandlerMission() {
												@Override
												public void exec() {
													Toast.makeText(
															GameForGiftListPage.this,
															"网络连接失败，请稍后重试！",
															Toast.LENGTH_SHORT)
															.show();
												}
											};
											messageHandler.sendMessage(msg);
										}

										@Override
										public void backcall(Object option) {
											// True opens the share panel; false is reported to the
											// user as the daily share limit having been reached.
											boolean result = (Boolean) option;
											if (result) {
												Message msg = Message.obtain();
												msg.obj = new MessageHandler.HandlerMission() {
													@Override
													public void exec() {
														// 跳入分享
														MainApplication.mController
																.openShare(
																		GameForGiftListPage.this,
																		false);
													}
												};
												messageHandler.sendMessage(msg);
											} else {
												Message msg = Message.obtain();
												msg.obj = new MessageHandler.HandlerMission() {
													@Override
													public void exec() {
														Toast.makeText(
																GameForGiftListPage.this,
																"您今天已达到分享次数上限，请明天继续分享！",
																Toast.LENGTH_SHORT)
																.show();
													}
												};
												messageHandler.sendMessage(msg);
											}
										}
									}, GameForGiftListPage.this);
						}
					}.start();

				}
				break;
			}
		}

	};
	// 礼包详细信息数据
	private AppGiftNoData appGiftNoData;

	/**
	 * 回调接口 获取申请礼包信息数据
	 */
	private final GetDataBackcall getDataBackcall = new GetDataBackcall() {

		@Override
		public void errorBackcall(Object option) {
		}

		@Override
		/**
		 * 用handler解决子线程中不能修改ui线程所以这里设置一个回掉函数 然后在下面的类中进行方法的重写
		 */
		public void backcall(Object option) {
			// Stored before the mission is queued, so setAppGiftNoData and later click handlers
			// read the same object; errors are ignored and leave it null.
			appGiftNoData = (AppGiftNoData) option;
			Message msg = Message.obtain();
			msg.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					setAppGiftNoData();
				}
			};
			messageHandler.sendMessage(msg);

		}

	};

	/**
	 * 淘号结果回调
	 */
	private final GetDataBackcall amoyToDataBackcall = new GetDataBackcall() {
		
		@Override
		public void backcall(Object option) {
			// option is an Object[] of {status string, card number}; status "1" means a number was
			// obtained.
			final String stater = (String) ((Object[]) option)[0];
			final String number = (String) ((Object[]) option)[1];
			Log.e("stater:", ":"+option+"--0:"+stater+"--1:"+number+stater.endsWith("1"));	
			
			Message message =Message.obtain();
			if ("1".equals(stater)) {
				// 淘号成功, 显示卡号
				message.obj = new MessageHandler.HandlerMission() {
					@Override
					public void exec() {
						// Shows the obtained number with the gift title; it needs appGiftNoData,
						// which the detail load sets.
						copyGiftDialog(number,appGiftNoData.getTitle());
					}
				};
			} else {
				// 弹出提示

				message.obj = new MessageHandler.HandlerMission() {
					public void exec() {
						Toast.makeText(GameForGiftListPage.this.getApplicationContext(), "淘号失败, 请检查是否短时间内连续淘号.", Toast.LENGTH_LONG).show();
					};
				};
			}	
			messageHandler.sendMessage(message);
		}
		
		@Override
		public void errorBackcall(Object option) {
			
		}
	};
	
	/**
	 * 初始化brocast
	 */
	private final BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only a "flush" extra equal to "1" resets the game's state to 0, and only when gift
			// data was passed in.
			if (intent.getStringExtra("flush") != null
					&& intent.getStringExtra("flush").equals("1")
					&& gameGiftDatas != null) {
				gameGiftDatas.setState(0);
			}
		}
	};

	/**
	 * Works out the download button state for the passed game. It reads the current mission and
	 * starts ShowBtnThread and ProgressThread, then maps the stored state to one visible slot of
	 * updateBtnMsg. Last, it rescans the local download records on a worker thread.
	 */
	private void reFush() {
		if (gameGiftDatas != null) {
			downMissonData = downFileService
					.getDownMissonData(gameGiftDatas.getId());
			new ShowBtnThread().start();
			new ProgressThread(gameGiftDatas).start();
		}
		if (gameGiftDatas != null && gameGiftDatas.getPackageName() != null) {
			PackageInfo appPackInfo = PackageTool
					.getInstalledAppInfoByPackageName(
							GameForGiftListPage.this,
							gameGiftDatas.getPackageName());
			// An installed package with state 0 selects the start slot; otherwise states 7, 6, 4,
			// 2, 1 and 99 select the downinstall, update, install, pause, downloading and waiting
			// slots, and any other state selects download.
			if (appPackInfo != null
					&& gameGiftDatas.getState() == 0) {
				updateBtnMsg(View.GONE, View.GONE, View.GONE, View.VISIBLE,
						View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
				
			} else if (gameGiftDatas.getState() == 7) {
				updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE,
						View.GONE, View.GONE, View.VISIBLE, View.GONE,
						View.GONE);
			} else if (gameGiftDatas.getState() == 6) {
				updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE,
						View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
					} else if (gameGiftDatas.getState() == 4) {
				updateBtnMsg(View.GONE, View.VISIBLE, View.GONE, View.GONE,
						View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
			} else if (gameGiftDatas.getState() == 2) {
				updateBtnMsg(View.GONE, View.GONE, View.VISIBLE, View.GONE,
						View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
			} else if (gameGiftDatas.getState() == 1) {
				updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE,
						View.GONE, View.VISIBLE, View.GONE, View.GONE,
						View.GONE);
			} else if (gameGiftDatas.getState() == 99) {
				updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE,
						View.GONE, View.GONE, View.GONE, View.GONE,
						View.VISIBLE);
			} else {
				updateBtnMsg(View.VISIBLE, View.GONE, View.GONE, View.GONE,
						View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
						}
    }else {
							// Without gift data or a package name, only the download slot is
							// chosen.
							updateBtnMsg(View.VISIBLE, View.GONE, View.GONE,
									View.GONE, View.GONE, View.GONE,
									View.GONE, View.GONE, View.GONE);
						}

		// Finished records set state 3 first; an active download record for the same id is checked
		// afterwards and replaces that with the mission's own state.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (gameGiftDatas != null) {
					List<DownMissonData> finishedlist = DownFileDao.getInstance(
							GameForGiftListPage.this).getDoneAppState();
					for (DownMissonData downMissonData : finishedlist) {
						if (gameGiftDatas.getId() == downMissonData.getId()) {
							gameGiftDatas.setState(3);
							break;
						}
					}

					List<DownMissonData> list = DownFileDao.getInstance(
							GameForGiftListPage.this).getDowningAppState();
					for (DownMissonData downMissonData : list) {
						if (gameGiftDatas.getId() == downMissonData.getId()) {
							gameGiftDatas.setState(downMissonData.getState());
							break;
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Handles a package installed at an older version. With a finished download record: a missing
	 * APK deletes the record and selects update, state 3 becomes 7 (downinstall), any other state
	 * becomes 4 (install), and the install button is bound to the record's APK path. Without a
	 * record, the active mission's state selects pause, waiting (state 99) or downloading (state
	 * 1, with progress polling restarted), and no mission at all selects update.
	 */
	private void haveHighVersion(final AppData donefile,
			DownMissonData downMissonData, final GameForGiftData appData) {
		if (donefile != null) {
			File tmpFile = new File(donefile.getApkPath());
			if (!tmpFile.exists() && appData != null) {
				DownFileDao df = DownFileDao
						.getInstance(GameForGiftListPage.this);
				df.deleteDownInstall(appData.getId());

				updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE,
						View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
			} else {
				if (donefile.getState() == 3) {
					gameGiftDatas.setState(7);
					updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE,
							View.GONE, View.GONE, View.VISIBLE, View.GONE,
							View.GONE);

				} else {
					gameGiftDatas.setState(4);
					updateBtnMsg(View.GONE, View.VISIBLE, View.GONE,
							View.GONE, View.GONE, View.GONE, View.GONE,
							View.GONE, View.GONE);
				}

			}
			// The path goes in through setData, which stores it and returns the listener, because
			// an anonymous class cannot take constructor arguments.
			btnInstall.setOnClickListener(new View.OnClickListener() {

				private String apkPath;

				public View.OnClickListener setData(String apkPath) {
					LogUtil.debug("apkPath: " + apkPath);
					this.apkPath = apkPath;
					return this;
				}

				@Override
				public void onClick(View v) {
					File tmpPath = new File(apkPath);
					// A missing file deletes the download record, resets the state to 0 and queues
					// the download slot.
					if (!tmpPath.exists()) {
						DownFileDao df = DownFileDao
								.getInstance(GameForGiftListPage.this);
						df.deleteDownInstall(appData.getId());
						gameGiftDatas.setState(0);
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							@Override
							public void exec() {
								updateBtnMsg(View.VISIBLE, View.GONE,
										View.GONE, View.GONE, View.GONE,
										View.GONE, View.GONE, View.GONE,
										View.GONE);
							}
						};
						messageHandler.sendMessage(msg);
					}

					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						// When external storage is mounted and the "install" preference is empty,
						// ApkUtil.install runs on a new thread; in every other case it runs on the
						// click's thread.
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
			if (downMissonData != null) {
				if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
					updateBtnMsg(View.GONE, View.GONE, View.VISIBLE, View.GONE,
							View.GONE, View.GONE, View.GONE, View.GONE,
							View.GONE);
				} else if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
					updateBtnMsg(View.GONE, View.GONE, View.VISIBLE, View.GONE,
							View.GONE, View.GONE, View.GONE, View.GONE,
							View.GONE);
				} else if (downMissonData.getState() == DataTypeMap.DownMissionState.WAITING) {
					updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE,
							View.GONE, View.GONE, View.GONE, View.GONE,
							View.VISIBLE);
					gameGiftDatas.setState(99);
				} else{
					updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE,
							View.GONE, View.VISIBLE, View.GONE, View.GONE,
							View.GONE);
					gameGiftDatas.setState(1);
					new ProgressThread(gameGiftDatas).start();
				}
			} else {
				updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE,
						View.VISIBLE, View.GONE, View.GONE, View.GONE,
						View.GONE);
			}
		}
	}

	/**
	 * Makes the same decision as haveHighVersion for a package that is not installed, except that
	 * the fallbacks select download instead of update and a paused mission also sets state 2.
	 */
	private void noInstalled(final AppData donefile,
			DownMissonData downMissonData, final GameForGiftData appData) {
		if (donefile != null) {
			File tmpFile = new File(donefile.getApkPath());
			if (!tmpFile.exists() && appData != null) {
				DownFileDao df = DownFileDao
						.getInstance(GameForGiftListPage.this);
				df.deleteDownInstall(appData.getId());

				updateBtnMsg(View.VISIBLE, View.GONE, View.GONE, View.GONE,
						View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

			} else {
				if (donefile.getState() == 3) {
					gameGiftDatas.setState(7);
					updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE,
							View.GONE, View.GONE, View.VISIBLE, View.GONE,
							View.GONE);

				} else {
					gameGiftDatas.setState(4);
					updateBtnMsg(View.GONE, View.VISIBLE, View.GONE,
							View.GONE, View.GONE, View.GONE, View.GONE,
							View.GONE, View.GONE);
				}

			}
			btnInstall.setOnClickListener(new View.OnClickListener() {

				private String apkPath;

				public View.OnClickListener setData(String apkPath) {
					LogUtil.debug("apkPath: " + apkPath);
					this.apkPath = apkPath;
					return this;
				}

				@Override
				public void onClick(View v) {
					File tmpPath = new File(apkPath);
					if (!tmpPath.exists()) {
						DownFileDao df = DownFileDao
								.getInstance(GameForGiftListPage.this);
						df.deleteDownInstall(appData.getId());
						gameGiftDatas.setState(0);
						Message msg = new Message();
						msg.obj = new MessageHandler.HandlerMission() {
							@Override
							public void exec() {
								updateBtnMsg(View.VISIBLE, View.GONE,
										View.GONE, View.GONE, View.GONE,
										View.GONE, View.GONE, View.GONE,
										View.GONE);
							}
						};
						messageHandler.sendMessage(msg);
					}

					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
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
			if (downMissonData != null) {
				if (downMissonData.getState() == DataTypeMap.DownMissionState.PAUSE) {
					updateBtnMsg(View.GONE, View.GONE, View.VISIBLE, View.GONE,
							View.GONE, View.GONE, View.GONE, View.GONE,
							View.GONE);
					gameGiftDatas.setState(2);
				} else if (downMissonData.getState() == DataTypeMap.DownMissionState.WAITING) {
					updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE,
							View.GONE, View.GONE, View.GONE, View.GONE,
							View.VISIBLE);
					gameGiftDatas.setState(99);
				} else {
					updateBtnMsg(View.GONE, View.GONE, View.GONE, View.GONE,
							View.GONE, View.VISIBLE, View.GONE, View.GONE,
							View.GONE);
					// The poller starts before the state is set to 1; ProgressThread sleeps a
					// second before its first read.
					new ProgressThread(gameGiftDatas).start();
					gameGiftDatas.setState(1);
				}
			} else {
				updateBtnMsg(View.VISIBLE, View.GONE, View.GONE, View.GONE,
						View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
			}
		}
	}

	/**
	 * Takes one View visibility value per button, in the order download, install, pause, start,
	 * update, downloading, downinstall, preparing, waiting; every caller in this class passes
	 * VISIBLE in exactly one slot. The work is sent to the main-looper handler, so worker threads
	 * such as ShowBtnThread call it too.
	 */
	private void updateBtnMsg(int download, int install, int pause, int start,
			int update, int downloading, int downinstall, int preparing, int waiting) {
		Message msg = new Message();
		msg.obj = new MessageHandler.HandlerMission() {
			@Override
			public void exec() {
			}
		};
		handler.sendMessage(msg);
	}

	/**
	 * Polls this game's FileDownloader once a second and queues a progress update while the
	 * downloaded bytes are below the file size. When no downloader is registered for the id any
	 * more, it stops, waits one more second and starts ShowBtnThread to choose the next button.
	 */
	private class ProgressThread extends Thread {

		private final GameForGiftData gameGiftData;
		/**
		 * Cleared only by the loop itself, when the downloader is no longer in the map.
		 */
		private boolean running;
		private DownMissonData downMissonData;

		public ProgressThread(GameForGiftData gameGiftData) {

			super();
			this.gameGiftData = gameGiftData;
			this.running = true;
		}
		
		
		@Override
		public void run() {

			while (running) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					LogUtil.error(e1);
				}
				final FileDownloader downjudge;
				downjudge = DownloadMessionManager.fileDownloaderMap
						.get(gameGiftData.getId());
				if (downjudge != null) {
					if (downjudge.getFileSize() > downjudge.downloadSize) {
						// 重新计算进度条

						Log.i("mythread", "~~~~~~总大小" + downjudge.getFileSize());
						Log.i("mythread", "~~~~~~已经下载的 大小" + downjudge.downloadSize);
						final long filesize = downjudge.getFileSize();
						Log.i("mythread", "~~~~~~2222");
						final Message message = Message.obtain();
						message.obj = new MessageHandler.HandlerMission() {

							@Override
							public void exec() {
								// 获得已经下载的大小
								long downloadSize = downjudge.downloadSize;
								// downloadSize is read when the mission runs, not when it was
								// queued, so the latest value is shown.
								double nowprogress = 0;
								// 计算百分比

								if (filesize != 0) {
									// The long arithmetic happens before widening to double:
									// 5,242,880 of 20,971,520 bytes gives 100*5242880/20971520 =
									// 25, and anything under 1% gives 0.
									nowprogress = 100 * downloadSize / filesize;
								} else {
									nowprogress = 0;
								}

								// Downloaded size in MB rounded half-up to two decimals; for
								// example 5,242,880 bytes gives 5.00 and 1,572,864 gives 1.50.
								double sizeMb = new BigDecimal(downloadSize / 1024.0 / 1024.0)
										.setScale(2, BigDecimal.ROUND_HALF_UP)
										.doubleValue();
								downloading.setsize(sizeMb);

								// A result of 0% is shown as 1, so the bar shows some progress
								// once downloading has started.
								if (nowprogress == 0) {
									downloading.setProgress(1);
								} else {
									downloading.setProgress((int) nowprogress);
								}
							};

						};
						messageHandler.sendMessage(message);
					}
				} else {
					this.running = false;
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LogUtil.error(e);
			}
			new ShowBtnThread().start();
		}
	}

	/**
	 * First-page load for older platforms: fetchList with getDataBackCall when connected; when
	 * offline only the progress bar is hidden, and no broken-network view is added.
	 */
	private void initData235() {
		new Thread() {
			public void run() {
				if (NetTool.isConnecting(GameForGiftListPage.this)) {
					fetchList(getDataBackCall);
				} else {
					Message msg = Message.obtain();
					msg.obj = new MessageHandler.HandlerMission() {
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
	
	/**
	 * 查看我的礼包
	 */
	public void initUserData() {
		// Without a login it opens the login page for a result with request code 100;
		// onActivityResult calls this method again when that page returns result code 20. With a
		// login it opens MyCardPage only when the network is reachable.
		uid = preferences.getInt("uid", -1);
		if (uid == -1) {
			Intent intent = new Intent(GameForGiftListPage.this,
					UserLoginPage.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 100);
		} else {
			if (NetTool.isConnecting(GameForGiftListPage.this)) {
				Intent intent = new Intent(this, MyCardPage.class);
				startActivity(intent);
			} else {
				Message msg = Message.obtain();
				msg.obj = new MessageHandler.HandlerMission() {
					@Override
					public void exec() {
						Toast.makeText(GameForGiftListPage.this, "无法查看,请检查网络是否正常", Toast.LENGTH_SHORT).show();
					}
				};
				messageHandler.sendMessage(msg);
			}
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 20 triggers the retry; the request code is not checked.
		if (20 == resultCode) {
			initUserData();
		}
	}

	/**
	 * 统计
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The analytics page start and resume calls here are paired with the page end and pause
		// calls in onPause.
		MobclickAgent.onPageStart("GameForGiftListPage");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GameForGiftListPage");
		MobclickAgent.onPause(this);
	}

	/**
	 * 该方法常用来注销注册的广播
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered here to match the registration in onCreate.
		isDestory = true;
		// 注销广播
		unregisterReceiver(myReceiver);
	}

	//开始领取  点击实现编写数据
	private void collarNumber() {
		// Sends a user without a login to the login page (not for a result, so claiming needs
		// another tap after logging in). Otherwise, if no claim is pending, it disables the claim
		// button and requests a card for aid and uid on a worker thread.
		uid = preferences.getInt("uid", -1);
		// 启动常规登录界面
		if (-1 == uid) {
			Intent intent = new Intent(GameForGiftListPage.this,
					UserLoginPage.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			if(canClaim){
				canClaim = false;
	    		getCardBtn.setClickable(false);
				new Thread(){
	    			@Override
	    			public void run(){
	    				new DataGeterImpl().getCardNumber( new String[][]{{"id", String.valueOf(aid)},{"uid", String.valueOf(uid)}},collarToDataBackcall, GameForGiftListPage.this);
	    			};
	    		}.start();
			}
		}
	}
	
	
	private final GetDataBackcall collarToDataBackcall = new GetDataBackcall() {
		
		@Override
		public void backcall(Object option) {
			// Uses the same {status, number} layout as the amoy callback: status "1" shows the
			// number under the gift title, and any other status shows the returned number under a
			// fixed already-claimed-today title.
			final String stater = (String) ((Object[]) option)[0];
			final String number = (String) ((Object[]) option)[1];
			
			Message message =Message.obtain();
			if (stater != null && "1"
					.equals(stater)) {
				message.obj = new MessageHandler.HandlerMission() {					
					@Override
					public void exec() {
						copyGiftDialog(number,appGiftNoData.getTitle());
						
					}
				};	
			} else {
				message.obj = new MessageHandler.HandlerMission() {					
					@Override
					public void exec() {
						copyGiftDialog(number,"你今天已经领取的卡号");
					}
				};	
			}	
			messageHandler.sendMessage(message);
		}
		
		@Override
		public void errorBackcall(Object option) {
			// A failed request re-enables claiming; after a successful one that happens only when
			// the dialog is closed.
			canClaim=true;
			getCardBtn.setClickable(true);
		}
	};
	
	/**
	 * 领取过的
	 */
	private void collarDone(){
		// Only for a logged-in user: asks the server whether this uid already holds a card for
		// aid. Parameters are appended in array order, giving ...&id=<aid>&uid=<uid>.
		uid = preferences.getInt("uid", -1);
		if (-1 != uid) {		
			String[][] paramMap = { { "id", String.valueOf(aid) },{ "uid", String.valueOf(uid) } };
			
			String urlPath = "http://www.giftbox.example/e/boxapi/index_new.php?apitype=15";
			for (String[] param : paramMap) {
				urlPath += "&" + param[0] + "=" + param[1];
			}
			
			  JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlPath,null,new Response.Listener<JSONObject>() {
			 
					@Override
					public void onResponse(JSONObject response) {
						try {
							String status = response.getString("status");
							// Status "2" adds a full-size image to the FrameLayout parent of the
							// detail layout and makes the claim button a non-clickable "claimed"
							// label; other statuses change nothing.
							if(status.equalsIgnoreCase("2")){
								View layout = getWindow().getDecorView().findViewById(R.id.game_gift_detail_layout);
								ViewParent parent = layout.getParent();
								if (parent instanceof FrameLayout) {
								    FrameLayout rl = (FrameLayout) parent;
								    ImageView guide_image = new ImageView(getApplicationContext());
								    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
								    guide_image.setLayoutParams(params);  
							        guide_image.setScaleType(ImageView.ScaleType.FIT_XY);
							        guide_image.setImageResource(R.drawable.lblq);		
							        
							        //imageview添加到frameLayout
							        rl.addView(guide_image);
							        Log.e("-------------------ka", "~~!!:"+guide_image);
								}			       				
								getCardBtn.setClickable(false);
								getCardBtn.setText("已领取");
							}
							Log.e("-------------------ka", "~~:"+response+"status"+status);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
			 },new Response.ErrorListener() {
				    @Override
				    public void onErrorResponse(VolleyError error) {
				    	Toast.makeText(GameForGiftListPage.this,"数据访问有异常, 请稍后再试",Toast.LENGTH_LONG).show();
				    }
			  }) ;			 
			  mQueue.add(jsonObjectRequest);		  
		}
	}
		
	/**
	 * 弹出显示卡号的 dialog
	 * @param number 卡号
	 * @param name 标题
	 */
	private void copyGiftDialog(final String number,final String name) {
		// The layout is inflated before the isDestory check; once the activity is destroyed only a
		// toast appears, and the claim state is not reset.
		View layout = getLayoutInflater().inflate(R.layout.copy_gift_number, null);	
		final TextView tvCopyName = (TextView) layout.findViewById(R.id.copy_number_name_tv);		
		final TextView tvCopyNumber = (TextView) layout.findViewById(R.id.copy_number_value_tv);
		final Button btnCopy = (Button) layout.findViewById(R.id.copy_number_btn);	
		ImageView closeImg=(ImageView)layout.findViewById(R.id.number_close_img);		
			
		if (!isDestory) {
			final Dialog dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(layout);
			// Not cancelable, so back and outside taps do nothing; the copy and close buttons are
			// the only ways out, and both re-enable claiming.
			dialog.setCancelable(false);
			Window dialogWindow = dialog.getWindow();
			// The width is set to 90% of the screen; for example 1080 pixels gives 972.
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// 宽度
			lp.width = (width * 9 / 10);
			dialogWindow.setAttributes(lp);
			dialogWindow.setGravity(Gravity.CENTER);
			dialog.show();
			
			tvCopyName.setText(""+name);
			tvCopyNumber.setText(""+number);
			
			// 初始化dialog中的Button事件
			btnCopy.setOnClickListener(new View.OnClickListener() {
				// API 11 and up uses the content ClipboardManager with plain-text ClipData; older
				// versions use android.text.ClipboardManager.setText.
				@SuppressLint("NewApi") public void onClick(View v) {
					// 将数据COPY到系统剪切板
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {// 如果当前系统版本号大于11， 则调用新标准（包含：android.content.ClipData和android.content.ClipData.Item定义的接口）
						ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData cd = ClipData.newPlainText("cardNo", number);
						cm.setPrimaryClip(cd);
						Toast.makeText(GameForGiftListPage.this, "已复制到剪贴板", Toast.LENGTH_LONG).show();
					} else {
						android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setText(number);
						Toast.makeText(GameForGiftListPage.this, "已复制到剪贴板", Toast.LENGTH_LONG).show();
					}
					dialog.dismiss();
				
					canClaim=true;
					getCardBtn.setClickable(true);
				}
			});
			//初始化dialog关闭图片
			closeImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				
					canClaim=true;
					getCardBtn.setClickable(true);
				}
			});
		}else {
		
			Toast.makeText(getApplicationContext(), "礼包已经存入您的存号箱中", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Chooses the button state on a worker thread at display priority. An installed package older
	 * than the data's version code goes to haveHighVersion, an equal or newer one selects the
	 * start slot, and a missing package goes to noInstalled. It needs gameGiftDatas to be
	 * non-null.
	 */
	private class ShowBtnThread extends Thread {

		public void run() {

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			PackageInfo appPackInfo = PackageTool
					.getInstalledAppInfoByPackageName(GameForGiftListPage.this,
							gameGiftDatas.getPackageName());
			AppData donefile = downFileService
					.getDownloadedData(gameGiftDatas.getId());
			DownMissonData downMissonData = downFileService
					.getDownMissonData(gameGiftDatas.getId());
			if (appPackInfo != null) {
				if (appPackInfo.versionCode < gameGiftDatas.getVerionCode()) {
					haveHighVersion(donefile, downMissonData, gameGiftDatas);
				} else if (appPackInfo.versionCode >= gameGiftDatas
						.getVerionCode()) {
					updateBtnMsg(View.GONE, View.GONE, View.GONE, View.VISIBLE,
							View.GONE, View.GONE, View.GONE, View.GONE,
							View.GONE);
				}
			} else {
				noInstalled(donefile, downMissonData, gameGiftDatas);
			}
		}
	}
}
