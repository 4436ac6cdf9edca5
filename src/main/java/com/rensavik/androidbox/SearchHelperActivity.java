/*
 * Shows a search box and a grid of hot keywords fetched from the server. onCreate reads pageType,
 * computes a size for the broken-network view, and sets up views and listeners. It then calls
 * initData, which picks the fetch path by platform version: a Volley JSON request on newer
 * versions, or DataGeterImpl on a background thread on older ones. Both paths report through
 * getDataBackCall, which moves view work onto the main thread through messageHandler. On failure
 * the grid is hidden and a broken-network view is added to layoutSearch. Its refresh action
 * removes that view and calls initData again.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.adapter.SearchHotAdapter;
import com.rensavik.androidbox.adapter.SearchNoticeAdapter;
import com.rensavik.androidbox.common.BrokenNetView;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.common.SearchHotData;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.sqlite.ResiduesDao;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Search entry screen. It sends a typed keyword to SearchResultActivity and fills a grid of hot
 * keywords. pageType 10 and 16 load hot keywords from the gift source; any other value, including
 * the default 0, uses the normal source.
 */
public class SearchHelperActivity extends Activity {
	private ImageView btnBack;
	private EditText etSerachContent;
	private Button btnSearch;
	private RelativeLayout layoutSearch;
	private ListView lv_suggest;

	private ResiduesDao resDao;
	private List<String> searchList;
	private SearchNoticeAdapter searchNoticeAdapter;
	/**
	 * The broken-network view currently attached. It is kept so the refresh handler can remove
	 * that same view.
	 */
	private View brokenNetView;
	/**
	 * Layout size for the broken-network view, set in onCreate.
	 */
	private int width;
	private int height;
	// 热搜词条
	private GridView gd_search_hot;
	private SearchHotAdapter searchHotAdapter;
	private RequestQueue queue;
	/**
	 * Public and static, so the latest hot keyword list lives at class level. Each successful load
	 * replaces it.
	 */
	public static List<SearchHotData> keywordsBack = null;
	private int pageType;
	private Handler messageHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		resDao = ResiduesDao.getInstance(this);
		searchList = new ArrayList<String>();
		pageType = getIntent().getIntExtra("pageType", 0);
		messageHandler = new com.rensavik.androidbox.gametools.MessageHandler(Looper.getMainLooper());
		// Uses the application's shared Volley queue rather than creating a new one.
		queue = MainApplication.queue;
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels; // 屏幕宽度（像素）
		// Three quarters of the screen height. For example, 1920 pixels gives 1440.
		height = metric.heightPixels * 3 / 4; // 屏幕高度的3/4（像素）
		// initData needs layoutSearch and gd_search_hot, which initView fills, so this order must
		// be kept.
		initView();
		initListener();
		initData(layoutSearch);
	}

	/**
	 * Shared by both fetch paths. The callbacks may arrive on a worker thread, so each view change
	 * is wrapped in a mission sent to the main-looper messageHandler.
	 */
	private final GetDataBackcall getDataBackCall = new GetDataBackcall() {
		@Override
		public void backcall(Object option) {
			keywordsBack = (List<SearchHotData>) option;
			Message msg = Message.obtain();
			msg.obj = new com.rensavik.androidbox.gametools.MessageHandler.HandlerMission() {

				@Override
				public void exec() {
					searchHotAdapter = new SearchHotAdapter(SearchHelperActivity.this, keywordsBack,
					                SearchHelperActivity.this.gd_search_hot, SearchHelperActivity.this.pageType);
					// 为GridView设置Adapter
					SearchHelperActivity.this.gd_search_hot.setAdapter(searchHotAdapter);

				}
			};
			messageHandler.sendMessage(msg);
		}

		@Override
		public void errorBackcall(Object option) {
			Message msg = Message.obtain();
			msg.obj = new com.rensavik.androidbox.gametools.MessageHandler.HandlerMission() {

				@Override
				public void exec() {
					SearchHelperActivity.this.gd_search_hot.setVisibility(View.GONE);
					// A fresh broken-network view is inflated each time. It is added with the
					// width and height computed in onCreate.
					initBrokenNetView(layoutSearch);
					layoutSearch.addView(SearchHelperActivity.this.brokenNetView, new ViewGroup.LayoutParams(width, height));
				}
			};
			messageHandler.sendMessage(msg);

		}

	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void initData(final RelativeLayout view) {
		// Above API 13 the Volley request is used. Otherwise initData235 fetches on its own
		// thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			String url = null;
			if (pageType == DataTypeMap.PageType.GIFT_PAGE || pageType == DataTypeMap.PageType.GIFT_PAGE_NEW) {
				url = NetAddress.getSearchGiftFullUrl("m=Apizhushou&a=getHotGame" + InitCardBox.getVersionChannelParams(), null);
			} else {
				url = NetAddress.getSearchFullUrl("m=android&a=searchKeywords2" + InitCardBox.getVersionChannelParams(), null);
			}

			JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// The JSON response is passed to NetAddress together with getDataBackCall,
					// which then receives the keywords or the error.
					NetAddress.getSearchKeyWordsData(getDataBackCall, response);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					SearchHelperActivity.this.gd_search_hot.setVisibility(View.GONE);
					// This path builds its broken-network view through BrokenNetView. The callback
					// shows the grid again, removes that view and retries initData with the same
					// layout.
					SearchHelperActivity.this.brokenNetView = BrokenNetView.initBrokenNetView(
					                SearchHelperActivity.this,
					                new BrokenNetView.IBrokenNet() {
						                @Override
						                public void callBack() {
							                SearchHelperActivity.this.gd_search_hot.setVisibility(View.VISIBLE);
							                view.removeView(SearchHelperActivity.this.brokenNetView);
							                initData(view);
						                }
					                });

					view.addView(SearchHelperActivity.this.brokenNetView, new ViewGroup.LayoutParams(width, height));
				}
			});
			// Timeout of 2000 ms with up to 10 retries. With a backoff multiplier of 0, Volley
			// keeps the timeout at 2000 ms on each retry.
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(2000, 10, 0f));
			queue.add(jsObjRequest);
		} else {

			initData235(view);
		}

	}

	private void initView() {
		btnBack = (ImageView) findViewById(R.id.search_return_btn);
		etSerachContent = (EditText) findViewById(R.id.search_content_et);
		btnSearch = (Button) findViewById(R.id.search_sure_btn);
		layoutSearch = (RelativeLayout) findViewById(R.id.layout_search_animation);
		lv_suggest = (ListView) findViewById(R.id.lv_suggest);
		gd_search_hot = (GridView) findViewById(R.id.search_hot);
	}

	private void initListener() {

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String searchcontent = etSerachContent.getText().toString();// 获取到搜索内容
				// Only an exactly empty string is refused. Text made only of spaces is still sent.
				if (("").equals(searchcontent)) {
					Toast.makeText(SearchHelperActivity.this, "请输入搜索内容", Toast.LENGTH_LONG).show();
				} else {
					// After the result screen is launched, the suggestion list is hidden and the
					// search layout is shown.
					starActivity(searchcontent);
					lv_suggest.setVisibility(View.GONE);
					layoutSearch.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	/**
	 * The result screen receives the keyword plus the pageType this screen was opened with.
	 */
	private void starActivity(String keyword) {
		Intent intent = new Intent(this, SearchResultActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("keyword", keyword);
		bundle.putInt("pageType", this.pageType);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 友盟统计
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SearchHelperActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SearchHelperActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * Path for older platforms. On a new thread it first checks connectivity. When connected, it
	 * asks DataGeterImpl for gift or normal keywords depending on pageType. When not connected, it
	 * posts the broken-network view to the main thread.
	 */
	private void initData235(final RelativeLayout view) {
		new Thread() {
			@Override
			public void run() {
				if (NetTool.isConnecting(SearchHelperActivity.this)) {
					// 根据页面
					if (pageType == DataTypeMap.PageType.GIFT_PAGE || pageType == DataTypeMap.PageType.GIFT_PAGE_NEW) {
						new DataGeterImpl().getSearchKeyWordsGiftData(getDataBackCall, SearchHelperActivity.this);
					} else {

						new DataGeterImpl().getSearchKeyWordsData(getDataBackCall, SearchHelperActivity.this);
					}

				} else {
					// 显示断网界面
					Message msg = Message.obtain();
					msg.obj = new com.rensavik.androidbox.gametools.MessageHandler.HandlerMission() {

						@Override
						public void exec() {
							SearchHelperActivity.this.gd_search_hot.setVisibility(View.GONE);
							initBrokenNetView(view);
							view.addView(SearchHelperActivity.this.brokenNetView, new ViewGroup.LayoutParams(width, height));
						}
					};
					messageHandler.sendMessage(msg);

				}

			}

		}.start();
	}

	/**
	 * 初始化断网图标事件
	 */
	private void initBrokenNetView(final RelativeLayout view) {
		// Inflated without a parent, so the caller must pass layout params when adding it. The
		// field is overwritten on each call.
		this.brokenNetView = getLayoutInflater().inflate(R.layout.broken_network_view, null);
		this.brokenNetView.findViewById(R.id.broken_net_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchHelperActivity.this.gd_search_hot.setVisibility(View.VISIBLE);
				view.removeView(SearchHelperActivity.this.brokenNetView);
				// initData starts over from the platform check, so a retry that fails again adds
				// another broken-network view.
				initData(view);
			}
		});
	}
}
