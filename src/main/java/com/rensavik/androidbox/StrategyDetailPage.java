/*
 * Shows one strategy article whose id arrives as the "aid" intent extra, plus a short list of
 * related articles for the same app. onCreate reads the extras, initView hides the header and
 * related sections and sets up the WebView, and getStrategyDetail fetches the article's metadata,
 * through Volley on newer SDKs or through DataGeterImpl on a background thread on older ones. Both
 * routes report to getDataBackcall, which stores the result and hands UI work to the main-looper
 * messageHandler as a HandlerMission. That work fills the header, loads the article into the
 * WebView, reveals the sections and starts a second fetch whose results
 * getRelativeStrategyBackcall turns into tappable rows.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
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
import com.rensavik.androidbox.common.AppNewsListData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.view.FloatLayerWindowManager;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

public class StrategyDetailPage extends Activity
{
	private ImageView imgBack;
	private ImageView imgClose;
	private TextView tvStrategyAppName;
	private TextView tvStrategyDetailName;
	private TextView tvStrategyDetailTime;
	private WebView wvStrategyDetailContent;
	private LinearLayout layoutRelativeStrategy;

	private FloatLayerWindowManager manager;
	private Handler messageHandler;
	private AppNewsListData strategyDetail;
	/**
	 * Defaults to 0 when the intent carries no "aid" extra; it is the key for both the metadata
	 * request and the WebView page.
	 */
	private int aid;
	/**
	 * Starts as the intent extra but is overwritten with the server's app id once the detail
	 * arrives, and that value drives the related-list query.
	 */
	private int appId;
	private RequestQueue queue;
	/**
	 * Taken from the root layout's declared LayoutParams, so it can be a negative MATCH_PARENT or
	 * WRAP_CONTENT constant rather than a pixel size.
	 */
	public int mWidth;
	public int mHeight;
	private ProgressBar pbLoading;
	private LinearLayout layoutStrategyHeader;
	private LinearLayout layoutStrategyRelative;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.float_layer_strategy_detail);
		aid = getIntent().getIntExtra("aid", 0);
		appId = getIntent().getIntExtra("appId", 0);
		manager = FloatLayerWindowManager.getInstance(this);
		messageHandler = new MessageHandler(Looper.getMainLooper());
		// Shares the application-wide Volley queue instead of creating one per page.
		queue = MainApplication.queue;
		mWidth = findViewById(R.id.float_layer_strategy_detail_layout).getLayoutParams().width;
		mHeight = findViewById(R.id.float_layer_strategy_detail_layout).getLayoutParams().height;

		// Views must be bound before listeners are attached and before the fetch, because the
		// callbacks touch these fields.
		initView();
		initListener();
		getStrategyDetail();
	}

	private void initView()
	{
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
		// Both sections stay hidden and only the progress bar shows until the detail callback
		// succeeds; on failure they stay hidden.
		layoutStrategyHeader.setVisibility(View.GONE);
		layoutStrategyRelative.setVisibility(View.GONE);

		imgClose.setVisibility(View.GONE);
		tvStrategyAppName.setText("攻略");
		// JavaScript and pop-up windows are enabled, file access is disabled, and wide viewport
		// with overview mode scales the page to fit the view width.
		wvStrategyDetailContent.getSettings().setJavaScriptEnabled(true);
		wvStrategyDetailContent.getSettings().setPluginState(WebSettings.PluginState.ON);
		wvStrategyDetailContent.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wvStrategyDetailContent.getSettings().setAllowFileAccess(false);
		wvStrategyDetailContent.getSettings().setDefaultTextEncodingName("UTF-8");
		wvStrategyDetailContent.getSettings().setLoadWithOverviewMode(true);
		wvStrategyDetailContent.getSettings().setUseWideViewPort(true);
		wvStrategyDetailContent.setWebChromeClient(new WebChromeClient());
	}

	private void initListener()
	{
		imgBack.setOnClickListener(new View.OnClickListener()
		{
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v)
			{
				StrategyDetailPage.this.finish();
			}
		});
	}

	private void getStrategyDetail()
	{
		// SDK levels above HONEYCOMB_MR2 use Volley; older devices run DataGeterImpl on a new
		// thread so the call stays off the main thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			String url = NetAddress.getFullUrl("m=android&a=articleView", new String[][]
			{
				{"aid", String.valueOf(aid)}
			});
			queue.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					NetAddress.getNewsDetailData(getDataBackcall, response);
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					getDataBackcall.errorBackcall(error);
				}
			})
			{
				// The policy is kept in a field so the same instance, which counts its retries, is
				// returned on every call for this request.
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy()
				{
					// Volley adds timeout × multiplier on each retry, so with multiplier 0 the
					// timeout stays 2 s for up to 10 retries.
					return retryPolicy;
				}
			});
		}
		else
		{
			new Thread(){
				@Override
				public void run()
				{
					getStrategyDetail235();
				}
			}.start();
		}
	}

	private void getStrategyDetail235()
	{
		new DataGeterImpl().getNewsDetailData(new String[][]
		{
			{"aid", String.valueOf(aid)}
		}, getDataBackcall, this);
	}

	/**
	 * Initialised with the instance, so it already exists when onCreate reaches getStrategyDetail.
	 */
	private GetDataBackcall getDataBackcall = new GetDataBackcall()
	{
		@Override
		public void backcall(Object option)
		{
			// The option must be an Object[] whose first element is an AppNewsListData; any other
			// shape throws ClassCastException here.
			Object[] datas = (Object[]) option;
			strategyDetail = (AppNewsListData) datas[0];
			appId = strategyDetail.getAppID();
			Message msg = Message.obtain();
			msg.obj = new HandlerMission()
			{
				@Override
				public void exec()
				{
					tvStrategyDetailName.setText(strategyDetail.getTitle());
					tvStrategyDetailTime.setText(strategyDetail.getPubdate());
					// The body is loaded as a page keyed by aid; only the title and date come from
					// the fetched object.
					wvStrategyDetailContent.loadUrl("http://api.gamebox.example/index.php?m=Article&a=show&aid=" + aid);
					pbLoading.setVisibility(View.GONE);
					layoutStrategyHeader.setVisibility(View.VISIBLE);
					layoutStrategyRelative.setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
					{
						// The parameter named "aid" carries appId here, asking for page 0 with
						// five entries of type "gonglue".
						String url = NetAddress.getNewFullUrl1("m=Article&a=lists", new String[][]
						{
							{"aid", "" + appId},
							{"type", "gonglue"},
							{"page", "0"},
							{"pageSize", "5"}
						});
						// Unlike the detail request, this one keeps the queue's default retry
						// policy.
						queue.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>()
						{
							@Override
							public void onResponse(JSONObject response)
							{
								NetAddress.getNewsListData(getRelativeStrategyBackcall, response);
							}
						}, new Response.ErrorListener()
						{
							@Override
							public void onErrorResponse(VolleyError error)
							{
								getRelativeStrategyBackcall.errorBackcall(error);
							}
						}));
					}
					else
					{
						new Thread(){
							@Override
							public void run()
							{
								new DataGeterImpl().getNewsListData(new String[][]
								{
									{"aid", "" + appId},
									{"type", "gonglue"},
									{"page", "0"},
									{"pageSize", "5"}
								}, getRelativeStrategyBackcall, StrategyDetailPage.this);
							}
						}.start();
					}
				}
			};
			// The callback can arrive on a worker thread in the older-SDK path, so view changes go
			// through the main-looper handler instead of running here.
			messageHandler.sendMessage(msg);
		}

		// On failure the progress bar is hidden and a short notice is shown. The header stays hidden.
		@Override
		public void errorBackcall(Object option)
		{
			Message msg = Message.obtain();
			msg.obj = new HandlerMission()
			{
				@Override
				public void exec()
				{
					pbLoading.setVisibility(View.GONE);
					Toast.makeText(StrategyDetailPage.this, "加载失败", Toast.LENGTH_SHORT).show();
				}
			};
			messageHandler.sendMessage(msg);
		}
	};

	private GetDataBackcall getRelativeStrategyBackcall = new GetDataBackcall()
	{
		@Override
		public void backcall(Object option)
		{
			Object[] objects = (Object[]) option;
			final List<AppNewsListData> appNewsList = (List<AppNewsListData>) objects[0];
			Message msg = Message.obtain();
			msg.obj = new HandlerMission()
			{
				@Override
				public void exec()
				{
					// One row is appended per entry; an empty list leaves the already visible
					// related section empty.
					for (AppNewsListData data : appNewsList)
					{
						addRelatedStrategyRow(data);
					}
				}
			};
			messageHandler.sendMessage(msg);
		}

		@Override
		public void errorBackcall(Object option)
		{

		}
	};

	private void addRelatedStrategyRow(final AppNewsListData data)
	{
		View view = LayoutInflater.from(this).inflate(R.layout.float_layer_strategy_detail_item, null);
		TextView tvName = (TextView) view.findViewById(R.id.relative_strategy_detail_name_tv);
		tvName.setText(data.getTitle());
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each tap stacks a new instance of this page, so Back returns to the previous
				// article.
				Intent intent = new Intent(StrategyDetailPage.this, StrategyDetailPage.class);
				intent.putExtra("aid", data.getId());
				intent.putExtra("appId", data.getAppID());
				StrategyDetailPage.this.startActivity(intent);
			}
		});
		layoutRelativeStrategy.addView(view);
	}
	@Override
	public void onResume() {
		super.onResume();
		// The page name matches the one ended in onPause, pairing the analytics page timing.
		MobclickAgent.onPageStart("StrategyDetailpage");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("StrategyDetailpage");
		MobclickAgent.onPause(this);
	}
}
