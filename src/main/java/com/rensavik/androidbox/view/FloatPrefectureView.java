/*
 * Zone panel shown as a floating window: a web page with back, forward, reload, collect and close
 * controls. The manager calls setGameData with the zone url, which loads it and installs a client
 * that keeps followed links in this view and records the latest url. Each page title updates the
 * header, the saved name and the back and forward icon pairs, and the collect button saves that
 * name and url through CollectDataDao. Close, the back key and touches outside pause the web view
 * and return to the float view through the manager.
 */
package com.rensavik.androidbox.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.sqlite.CollectDataDao;

public class FloatPrefectureView extends LinearLayout {

	/**
	 * 专区视图的宽度
	 */
	public int mWidth;

	/**
	 * 专区视图的高度
	 */
	public int mHeight;

	private ImageView ivCancel;

	private ImageView ivBack;

	private ImageView ivBackno;

	private ImageView ivForward;

	private ImageView ivForwardno;

	private ImageView ivCollect;

	private ImageView ivReload;

	private WebView webView;

	private ProgressBar progressBar;

	private TextView tvTitle;

	private FloatLayerWindowManager manager;

	private String urlShure;

	private String name;

	private CollectDataDao collectDao;

	public FloatPrefectureView(Context context) {
		this(context, null);
	}

	public FloatPrefectureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.float_prefecture, this);
		manager = FloatLayerWindowManager.getInstance(context);
		collectDao = CollectDataDao.getInstance(getContext());
		// The panel's size is read from the layout root so the manager can size its window to
		// match.
		ViewGroup.LayoutParams lp = findViewById(R.id.float_prefecture_layout).getLayoutParams();
		mWidth = lp.width;
		mHeight = lp.height;
		initView();
		initClick();
		// Focus lets onKeyDown receive the back key; the manager's params for this panel leave out
		// FLAG_NOT_FOCUSABLE.
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus();

	}

	/**
	 * Called on every getFloatPrefectureView, so each fetch reloads the page and replaces the web
	 * view client.
	 */
	public void setGameData(String url) {
		initWebView(url);
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.float_prefecture_title);
		ivCancel = (ImageView) findViewById(R.id.float_prefecture_cancel_img);
		webView = (WebView) findViewById(R.id.float_prefecture_webView);
		progressBar = (ProgressBar) findViewById(R.id.float_prefecture_loading);
		ivBack = (ImageView) findViewById(R.id.prefecture_goback_img);
		ivBackno = (ImageView) findViewById(R.id.prefecture_goback_no_img);
		ivForward = (ImageView) findViewById(R.id.prefecture_goforward_img);
		ivForwardno = (ImageView) findViewById(R.id.prefecture_goforward_no_img);
		ivCollect = (ImageView) findViewById(R.id.prefecture_collect_img);
		ivReload = (ImageView) findViewById(R.id.prefecture_reload_img);

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(String url) {
		// Holds the url that the collect button saves, until a followed link replaces it.
		urlShure = url;

		webView.loadUrl(url); 
		// 启用javascript  
		webView.getSettings().setJavaScriptEnabled(true); 
		webView.setWebViewClient(new WebViewClient() {  
			
			 // Keeps followed links inside this WebView and records the last one for collecting;
			 // urlShure starts as the url passed to setGameData.
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {  
				// 在当前视图中打开链接并记录地址
				webView.loadUrl(url); 
				urlShure = url;
				return true; 
			}
				
		});
		
	}
	private void initClick(){
		webView.setWebChromeClient(new WebChromeClient(){
			public void onReceivedTitle(WebView view, String title) {
		        super.onReceivedTitle(view, title);
		        // Only the text before the first underscore is kept, so a title "Abc_def" gives
		        // "Abc专区-乐玩屋".
		        String[] titleParts = title.split("_");
		        tvTitle.setText(titleParts[0]+"专区-乐玩屋");
		        // Each control has an active and an inactive icon, and exactly one of each pair is
		        // shown, chosen from the web view's history.
		        if (webView.canGoBack()) {
		        	ivBack.setVisibility(View.VISIBLE);
		        	ivBackno.setVisibility(View.GONE);
				}else{
					ivBack.setVisibility(View.GONE);
					ivBackno.setVisibility(View.VISIBLE);
				}
		        if (webView.canGoForward()) {
		        	ivForward.setVisibility(View.VISIBLE);
		        	ivForwardno.setVisibility(View.GONE);
				}else{
					ivForward.setVisibility(View.GONE);
					ivForwardno.setVisibility(View.VISIBLE);
				}
		     // name is set only once a title arrives, so collecting before that passes null.
		     FloatPrefectureView.this.name = titleParts[0]+"专区-乐玩屋";
		    }
			public void onProgressChanged(WebView view, int newProgress) {
				// The spinner is only hidden here and never shown again, so later page loads run
				// without it.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			};
		});
		ivBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});
		ivForward.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});
		ivCollect.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A true result from queryWebExit is taken to mean the page is not saved yet, so
				// it is inserted; false shows the already-saved toast.
				if (collectDao.queryWebExit(name, urlShure)) {
					collectDao.insertWeb(name, urlShure, 1);
					Toast.makeText(getContext(), "收藏成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getContext(), "已收藏",
							Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		ivReload.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		ivCancel.setOnClickListener(new OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// The web view is paused before the manager removes this panel and re-shows the
				// float view.
				webView.onPause();
				manager.showFloatFormPrefecture();
			}
		});

	}

	@Override
	@SuppressLint("NewApi")
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key does the same as the close button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	webView.onPause();
            manager.showFloatFormPrefecture();
            return true;
        }else if (keyCode == KeyEvent.KEYCODE_HOME){
        	// The home key is consumed so the panel stays open.
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	@SuppressLint("NewApi")
    public boolean dispatchTouchEvent(MotionEvent event) {
    	// ACTION_OUTSIDE arrives because the manager sets FLAG_WATCH_OUTSIDE_TOUCH for this panel;
    	// it closes the panel like the close button.
    	if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
    		webView.onPause();
			manager.showFloatFormPrefecture();
			return true;
		}
    	return super.dispatchTouchEvent(event);
    }
}
