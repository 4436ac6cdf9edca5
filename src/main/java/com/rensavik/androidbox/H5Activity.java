/*
 * Shows a fixed HTML5 game-list page in a WebView and sets up a WeiXin share action gated by a
 * server check. Taps on page links reach native code only through a script injected after each
 * page load, which calls the `gamelistner` JavaScript interface, because the client blocks
 * ordinary WebView navigation. The share button reads the stored `uid`, asks
 * `DataGeterImpl.getUserAct` on a background thread whether sharing is allowed, and sends each
 * outcome as a `MessageHandler.HandlerMission` to a main-looper handler. `onResume` refreshes the
 * avatar on the menu button from the same `uid`.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.imagetools.ImageGetForHttp;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.itri.html5webview.JavascriptInterfaceImp;

public class H5Activity extends Activity {
	public WebView h5wv;
	public Handler handler;
	/**
	 * Holds the `phoneassist` store; its `uid` entry, with -1 when absent, decides login state for
	 * the share button and for the avatar in `onResume`.
	 */
	public SharedPreferences preferences;
	public ImageView menuBtn;
	public ImageView refreshBtn;
	public ProgressBar pb;
	public ImageView btn_more;
	/**
	 * Loaded once in `onCreate`; the refresh button reloads whatever page the WebView currently
	 * holds.
	 */
	public String h5URL = "http://www.gamebox.example/h5/index_wx.html";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_h5_layout);
		pb = (ProgressBar) findViewById(R.id.progress_h5_index);		
		// Bound to the main looper, so missions sent from the worker thread in the share flow run
		// on the UI thread, where toasts and the share panel must be created.
		handler = new MessageHandler(Looper.getMainLooper());
		preferences = getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
		menuBtn = (ImageView) findViewById(R.id.game_menu_cebianlan);
		menuBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The menu button does no work itself; it only broadcasts this action for
				// whichever receiver is registered for it.
				intent.setAction("cn.gamedog.OPENLEFTMENU");
				sendBroadcast(intent);
			}
		});
		h5wv = (WebView) findViewById(R.id.h5wv);		
		h5wv.getSettings().setJavaScriptEnabled(true);
		refreshBtn = (ImageView) findViewById(R.id.refresh_btn);
		refreshBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				h5wv.reload();
			}
		});
		// The page load is asynchronous; the `gamelistner` interface and the client below are
		// attached in the same call to `onCreate`, before any page callbacks run.
		h5wv.loadUrl(h5URL);
		JavascriptInterfaceImp jiimp = new JavascriptInterfaceImp(this);
		// The name `gamelistner` must match `window.gamelistner` in the script injected by
		// `onPageFinished` and `addGameClickListner`.
		h5wv.addJavascriptInterface(jiimp, "gamelistner");
		h5wv.setWebViewClient(new MyWebViewClient());
		/* 分享相关 */
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent
				.setShareContent("关注公众号：gamebox_wx，无需登陆，注册，微信一键领手游礼包！");
		weixinContent.setTitle("930卡箱-微信一键领手游礼包！");
		weixinContent.setTargetUrl("http://www.gamebox.example/androidbx/");
		weixinContent.setShareImage(new UMImage(this,
				"http://www.gamebox.example/img/wxshared_logo.jpg"));
		MainApplication.mController.setShareMedia(weixinContent);
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia
				.setShareContent("关注公众号：gamebox_wx，无需登陆，注册，微信一键领手游礼包！！");
		circleMedia.setTitle("930卡箱-微信一键领手游礼包！");
		circleMedia.setTargetUrl("http://www.gamebox.example/androidbx/");
		circleMedia.setShareImage(new UMImage(this,
				"http://www.gamebox.example/img/wxshared_logo.jpg"));
		MainApplication.mController.setShareMedia(circleMedia);
		/* 分享相关 */
		btn_more = (ImageView) findViewById(R.id.game_more_btn);
		btn_more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A missing `uid` reads as -1, so a user who is not logged in only gets a toast
				// and no server request is made.
				if (preferences.getInt("uid", -1) == -1) {
					Message msg = Message.obtain();
					msg.obj = new MessageHandler.HandlerMission() {
						@Override
						public void exec() {
							Toast.makeText(H5Activity.this, "请先登录，登录后再分享!",
									Toast.LENGTH_SHORT).show();
						}
					};
					handler.sendMessage(msg);
				} else {
					// `getUserAct` is a network call, so it runs off the UI thread; every outcome
					// comes back through `handler`.
					new Thread() {
						@Override
						public void run() {
							// The server receives today's local date in `yyyy-MM-dd` form together
							// with the uid and the fixed `acttype` and `updateflag` values.
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							String curDate = sdf.format(new Date());
							new DataGeterImpl().getUserAct(
									new String[][] {
											{
													"uid",
													String.valueOf(preferences.getInt(
															"uid", -1)) },
											{ "acttype",
													String.valueOf(2) },
											{ "updateflag",
													String.valueOf(0) },
											{ "recorddate", curDate } },
									new GetDataBackcall() {

										@Override
										public void backcall(Object option) {
											// The callback expects a Boolean: true opens the share
											// panel, false shows the daily-limit toast; a null
											// would throw on unboxing.
											boolean result = (Boolean) option;
											if (result) {
												Message msg = Message.obtain();
												msg.obj = new MessageHandler.HandlerMission() {

													@Override
													public void exec() {
														MainApplication.mController
																.openShare(
																		H5Activity.this,
																		false);
													}
												};
												handler.sendMessage(msg);
											} else {
												Message msg = Message.obtain();
												msg.obj = new MessageHandler.HandlerMission() {
													@Override
													public void exec() {
														Toast.makeText(
																H5Activity.this,
																"您今天已达到分享次数上限，请明天继续分享！",
																Toast.LENGTH_SHORT)
																.show();
													}
												};
												handler.sendMessage(msg);
											}
										}

										@Override
										public void errorBackcall(Object option) {
											Message msg = Message.obtain();
											msg.obj = new MessageHandler.HandlerMission() {
												@Override
												public void exec() {
													Toast.makeText(
															H5Activity.this,
															"网络连接失败，请稍后重试！",
															Toast.LENGTH_SHORT)
															.show();
												}
											};
											handler.sendMessage(msg);
										}
									}, H5Activity.this);
						}
					}.start();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.h5, menu);
		return true;
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true without loading keeps the WebView on the current page, so link taps
			// lead anywhere only through the injected `openGame` handlers.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);
			// Runs after every finished page, once the anchors exist, and replaces each `A`
			// element's onclick with a call to `gamelistner.openGame(href)`; for example, a page
			// with 12 links gets 12 handlers.
			h5wv.loadUrl("javascript:(function(){"
					+ "var objs = document.getElementsByTagName(\"A\"); for(var i=0;i<objs.length;i++) "
					+ " {" + "    objs[i].onclick=function()  " + "    {  "
					+ "        window.gamelistner.openGame(this.href);"
					+ "      }" + "  }" + "})()");
			// The WebView is revealed and the spinner hidden only on the first finished page;
			// later loads leave them as they are.
			h5wv.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
			Log.e("gamebox", "onPageFinished");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e("gamebox", description + failingUrl);
		}
	}

	/**
	 * Injects the same anchor-rebinding script that `onPageFinished` uses, for rebinding at other
	 * times.
	 */
	private void addGameClickListner() {
		h5wv.loadUrl("javascript:(function(){"
				+ "var objs = document.getElementsByTagName(\"A\"); for(var i=0;i<objs.length;i++) "
				+ " {" + "    objs[i].onclick=function()  " + "    {  "
				+ "        window.gamelistner.openGame(this.href);" + "      }"
				+ "  }" + "})()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When a uid is stored, the avatar is fetched from that user's face address; otherwise the
		// bundled default image is decoded and shown.
		if (preferences.getInt("uid", -1) != -1) {
			ImageGetForHttp.showUserFace(menuBtn,
					NetAddress.getUserInfoFace(preferences.getInt("uid", -1)));
		} else {
			Bitmap bmp = BitmapFactory.decodeResource(menuBtn.getResources(),
					R.drawable.default_person);
			menuBtn.setImageBitmap(bmp);
		}
		// Paired with `MobclickAgent.onPause` in `onPause` so the analytics session matches this
		// activity's foreground time.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
