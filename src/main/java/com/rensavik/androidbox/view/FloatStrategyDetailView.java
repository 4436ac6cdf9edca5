/*
 * A floating panel that shows one strategy article, its title and date, the article page in a
 * WebView, and up to five related entries. setAid stores the ids, resumes the WebView and fetches
 * the article detail. From API 14 on it uses the shared Volley queue; older systems use
 * DataGeterImpl on a worker thread. Both paths end in getDataBackcall, which posts the UI update
 * to the main looper and then requests the related list for appId, which
 * getRelativeStrategyBackcall turns into clickable rows. Back, close, the Back key and outside
 * touches all pause the WebView before leaving through FloatLayerWindowManager.
 */
package com.rensavik.androidbox.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.rensavik.androidbox.common.AppNewsListData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;

import java.util.List;

import org.json.JSONObject;

public class FloatStrategyDetailView extends LinearLayout {

	public int mWidth;
	public int mHeight;
	
	/**
	 * aid selects the article; appId is sent as the "aid" parameter of the related-list query.
	 */
	private int aid;
	private int appId;
	private AppNewsListData strategyDetail;
	/**
	 * Shared application-wide Volley queue, not owned by this view.
	 */
	private RequestQueue queue;
	
	private Handler messageHandler;
	
	private FloatLayerWindowManager manager;

	private TextView tvStrategyAppName;
	private ImageView imgBack, imgClose;
	private TextView tvStrategyDetailName, tvStrategyDetailTime;
	private WebView wvStrategyDetailContent;
	private LinearLayout layoutRelativeStrategy;
	private LinearLayout layoutStrategyHeader, layoutStrategyRelative;
	private ProgressBar pbLoading;

	public FloatStrategyDetailView(Context context) {
		this(context, null);
	}

	public FloatStrategyDetailView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.float_layer_strategy_detail,this);
		manager = FloatLayerWindowManager.getInstance(context);
		messageHandler = new MessageHandler(Looper.getMainLooper());
		queue = MainApplication.queue;
		// Taken from declared layout params, so these may be MATCH_PARENT or WRAP_CONTENT
		// constants instead of pixels.
		mWidth = findViewById(R.id.float_layer_strategy_detail_layout).getLayoutParams().width;
		mHeight = findViewById(R.id.float_layer_strategy_detail_layout).getLayoutParams().height;
		initView();
		initListener();
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.requestFocus();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		imgBack = (ImageView) findViewById(R.id.float_layer_strategy_detail_back_img);
		imgClose = (ImageView) findViewById(R.id.float_layer_strategy_detail_cancel_img);
		tvStrategyAppName = (TextView) findViewById(R.id.float_layer_strategy_detail_name_tv);
		tvStrategyDetailName = (TextView) findViewById(R.id.strategy_detail_name_tv);
		tvStrategyDetailTime = (TextView) findViewById(R.id.strategy_detail_time_tv);
		wvStrategyDetailContent = (WebView) findViewById(R.id.strategy_detail_content_wv);
		layoutRelativeStrategy = (LinearLayout) findViewById(R.id.strategy_detail_relate_item);
		pbLoading = (ProgressBar) findViewById(R.id.strategy_detail_loading);
		layoutStrategyHeader = (LinearLayout) findViewById(R.id.strategy_detail_main_msg);
		layoutStrategyRelative = (LinearLayout) findViewById(R.id.strategy_detail_relate_layout);
		// Header and related section stay hidden until the detail response arrives; the spinner
		// shows meanwhile.
		layoutStrategyHeader.setVisibility(View.GONE);
		layoutStrategyRelative.setVisibility(View.GONE);
		
		wvStrategyDetailContent.getSettings().setJavaScriptEnabled(true); // 启用支持Javascript
		wvStrategyDetailContent.getSettings().setPluginState(WebSettings.PluginState.ON);
		wvStrategyDetailContent.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wvStrategyDetailContent.getSettings().setAllowFileAccess(true);
		wvStrategyDetailContent.getSettings().setDefaultTextEncodingName("UTF-8");
		wvStrategyDetailContent.getSettings().setLoadWithOverviewMode(true); // 自适应
		wvStrategyDetailContent.getSettings().setUseWideViewPort(true);
		// A plain WebChromeClient lets the page's JavaScript dialogs and progress events be
		// handled.
		wvStrategyDetailContent.setWebChromeClient(new WebChromeClient());
	}
	
	private void initListener(){
		imgBack.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Pausing stops the page's activity while the panel is swapped out; setAid resumes
				// it on the next show.
				wvStrategyDetailContent.onPause();
				manager.backToFloatStrategyView();
			}
		});

		imgClose.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				wvStrategyDetailContent.onPause();
				manager.backToFloatView();
			}
		});
	}

	/**
	 * Entry point each time the panel is shown; it resets the app name and starts a new fetch, so
	 * stale title and date remain visible until the new response lands.
	 */
	@SuppressLint("NewApi")
	public void setAid(int aid,int appid, String appName) {
		this.aid = aid;
		wvStrategyDetailContent.onResume();
		this.appId=appid;
		tvStrategyAppName.setText(appName);
		getStrategyDetail();
	}

	private void getStrategyDetail() {
		// HONEYCOMB_MR2 is API 13, so the Volley path serves API 14 and up.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			String httpUrl = NetAddress.getFullUrl("m=android&a=articleView",
					new String[][] { { "aid", String.valueOf(aid) } });
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(httpUrl, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							NetAddress.getNewsDetailData(getDataBackcall, response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							getDataBackcall.errorBackcall(error);
						}
					}){
				 // Volley retries up to 10 times after the first try; a backoff multiplier of 0
				 // keeps every timeout at 2000 ms, so an unreachable server takes roughly 11 × 2 s
				 // = 22 s before the error listener fires.
				 private final RetryPolicy retryPolicy = new DefaultRetryPolicy(
						2000,//超时时间
						10,//最大尝试次数 
						0f);

				@Override
				 public RetryPolicy getRetryPolicy() {  //重新请求时间 
							return retryPolicy; 
					} 
			};
			queue.add(jsonObjectRequest);	
		} else {
			// The older path makes a blocking call, so it runs on a worker thread; the callback
			// reaches the UI only through messageHandler.
			new Thread() {
				public void run() {
					getStrategyDetail235();
				}
			}.start();
		}
	}

	private void getStrategyDetail235() {
		new DataGeterImpl().getNewsDetailData(new String[][]{{"aid",String.valueOf(aid)}},
					getDataBackcall, getContext());
	}

	/**
	 * May be invoked from Volley's delivery thread or the worker thread, so every UI change is
	 * wrapped in a mission posted to the main looper.
	 */
	private GetDataBackcall getDataBackcall = new GetDataBackcall() {
		@Override
		public void backcall(Object option) {
			// Expects an Object[] whose first element is the article; any other shape throws
			// ClassCastException here.
			strategyDetail = (AppNewsListData) ((Object[]) option)[0];
			Message msg = Message.obtain();
			msg.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					tvStrategyDetailName.setText(strategyDetail.getTitle());
					tvStrategyDetailTime.setText(strategyDetail.getPubdate());
					// The response supplies only title and date; the body is shown by loading the
					// article page for aid.
					wvStrategyDetailContent.loadUrl("http://news.example/index.php?m=Article&a=show&aid=" + aid);
					pbLoading.setVisibility(View.GONE);
					layoutStrategyHeader.setVisibility(View.VISIBLE);
					layoutStrategyRelative .setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
						// Related list request: first page, five items, for the current appId.
						String httpUrl = NetAddress.getNewFullUrl1("m=Article&a=lists", new String[][] {
							{ "aid", appId + "" },
							{ "type", "gonglue" },
							{ "page", "0" },
							{ "pageSize", "5" }
						});
						JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(httpUrl, null,
								new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										NetAddress.getNewsListData(getRelativeStrategyBackcall, response);
									}
								},null);
						queue.add(jsonObjectRequest);	
					} else {
						new Thread() {
							public void run() {
								// Same query as the Volley branch, run on a thread because it
								// blocks.
								new DataGeterImpl().getNewsListData(new String[][] {
											{ "aid", appId+ "" },
											{ "type", "gonglue" },
											{ "page", "0" },
											{ "pageSize", "5" } },
											getRelativeStrategyBackcall, getContext());
							};
						}.start();
					}
				}
			};
			messageHandler.sendMessage(msg);
		}
		@Override
		public void errorBackcall(Object option) {
			Message msg = Message.obtain();
			msg.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					pbLoading.setVisibility(View.GONE);
					// On failure the header stays hidden; only the spinner is removed.
					Toast.makeText(getContext(), "加载失败", Toast.LENGTH_SHORT).show();
				}
			};
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Fills the related-strategy section; errors are ignored and leave it unchanged.
	 */
	private GetDataBackcall getRelativeStrategyBackcall = new GetDataBackcall() {
		@Override
		public void backcall(Object option) {
			final List<AppNewsListData> appNewsList = (List<AppNewsListData>) ((Object[]) option)[0];
			Message msg = Message.obtain();
			msg.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					// Clearing first keeps rows from accumulating across repeated setAid calls.
					layoutRelativeStrategy.removeAllViews();
					for (AppNewsListData data : appNewsList) {
						invalidateViewToLayout(data);
					}
				}
			};
			messageHandler.sendMessage(msg);
		}
		@Override
		public void errorBackcall(Object option) {
			
		}
	};

	/**
	 * Each row is inflated without a parent and added to the section; a click asks the manager to
	 * show that entry's detail by its id.
	 */
	private void invalidateViewToLayout(final AppNewsListData data) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.float_layer_strategy_detail_item, null);
		TextView tvName = (TextView) view.findViewById(R.id.relative_strategy_detail_name_tv);
		tvName.setText(data.getTitle());
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				manager.showRelativeStrategyDetail(data.getId());
			}
		});
		layoutRelativeStrategy.addView(view);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the strategy list view; Home is consumed; other keys use the default
		// handling.
		boolean handled =true;
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			wvStrategyDetailContent.onPause();
			manager.backToFloatStrategyView();
		}else if(keyCode==KeyEvent.KEYCODE_HOME){
			// the home key is consumed
		}else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled =true;
		// A touch outside the window closes straight to the float view and is consumed.
		if (ev.getAction()==MotionEvent.ACTION_OUTSIDE) {
			wvStrategyDetailContent.onPause();
			manager.backToFloatView();
		}else {
			handled = super.dispatchTouchEvent(ev);
		}
		return handled;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean handled =true;
		// Same outside-touch check on the intercept path, so the event closes the panel whichever
		// method sees it first.
		if (ev.getAction()==MotionEvent.ACTION_OUTSIDE) {
			wvStrategyDetailContent.onPause();
			manager.backToFloatView();
		}else {
			handled = super.onInterceptTouchEvent(ev);
		}
		return handled;
	}
}
