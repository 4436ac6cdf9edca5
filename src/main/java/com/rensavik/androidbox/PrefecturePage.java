/*
 * Shows one saved web address in a WebView with its own back, forward and reload buttons. initView
 * must run before initClick and initWebView, because both use the views it finds. Links open
 * inside the same WebView. Each finished page, and the initial setup, re-evaluate the history
 * arrows, and load progress toggles the loading bar. Back first walks the WebView history and
 * closes the page only when there is none.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * 收藏的网页（专区）：标题为收藏名，网页在本页打开，可后退、前进、刷新。
 * 由 CollectWebAdapter 打开，extras: id, name, urlshure（网址）, type。
 */
public class PrefecturePage extends Activity
{
	private TextView tvTitle;
	private ImageView ivClose;
	private WebView webView;
	private ProgressBar progressBar;
	private Button ivBack;
	private Button ivForward;
	private Button ivReload;

	private String name;
	private String urlShure;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefecture_page);
		// The starting intent must carry extras; name becomes the title and urlshure the loaded
		// address.
		Bundle bundle = getIntent().getExtras();
		name = bundle.getString("name");
		urlShure = bundle.getString("urlshure");
		initView();
		initClick();
		initWebView();
	}

	private void initView()
	{
		tvTitle = (TextView) findViewById(R.id.prefecture_page_title);
		ivClose = (ImageView) findViewById(R.id.prefecture_page_back);
		webView = (WebView) findViewById(R.id.prefecture_page_webView);
		progressBar = (ProgressBar) findViewById(R.id.prefecture_page_loading);
		ivBack = (Button) findViewById(R.id.prefecture_page_goback);
		ivForward = (Button) findViewById(R.id.prefecture_page_goforward);
		ivReload = (Button) findViewById(R.id.prefecture_page_reload);
		tvTitle.setText(name);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView()
	{
		// 启用javascript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			// 在当前视图中打开链接
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Loading the link in this view and returning true keeps navigation out of any
				// external browser.
				view.loadUrl(url);
				return true;
			}

			public void onPageFinished(WebView view, String url)
			{
				showArrows();
			}
		});
		webView.setWebChromeClient(new WebChromeClient()
		{
			public void onProgressChanged(WebView view, int newProgress)
			{
				// The bar shows while progress is below 100 and hides at 100.
				progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
			}
		});
		webView.loadUrl(urlShure);
	}

	/**
	 * 能后退/前进时箭头可点，否则变灰。
	 */
	private void showArrows()
	{
		ivBack.setEnabled(webView.canGoBack());
		// Disabled arrows are dimmed to 30% opacity rather than hidden.
		ivBack.setAlpha(webView.canGoBack() ? 1f : 0.3f);
		ivForward.setEnabled(webView.canGoForward());
		ivForward.setAlpha(webView.canGoForward() ? 1f : 0.3f);
	}

	private void initClick()
	{
		ivClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		ivBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				webView.goBack();
			}
		});
		ivForward.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				webView.goForward();
			}
		});
		ivReload.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				webView.reload();
			}
		});
		// This runs once before any page has loaded, so both arrows start disabled and dimmed
		// until the first onPageFinished.
		showArrows();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 返回键先在网页里后退
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			// Back is consumed while there is history; otherwise the default handling closes the
			// activity.
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart("PrefecturePage");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("PrefecturePage");
		MobclickAgent.onPause(this);
	}
}
