/*
 * Plays a single HTML5 game whose address arrives as the `href` intent extra, inside an
 * `HTML5WebView` whose layout is added to a container in the page. Navigation stays inside that
 * view, and the WebView state is saved in `onSaveInstanceState` and restored in `onCreate` on
 * recreation, so the game page survives configuration changes. The share button repeats the login
 * check and the background `DataGeterImpl.getUserAct` request used elsewhere, and its results
 * reach the UI thread through a main-looper `MessageHandler`. The back key first closes the web
 * view's custom view before it leaves the activity.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.itri.html5webview.HTML5WebView;

public class H5GamePage extends Activity {
	public ProgressBar pb;
	private ImageView backBtn;
	/**
	 * Read from the intent's `href` extra; used only for the first load when there is no saved
	 * state.
	 */
	private String href;
	private HTML5WebView gameh5wv;
	private Handler messageHandler;
	private SharedPreferences preferences;
	private ImageView refreshBtn;
	private ImageView btn_more;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_h5_game_page);
		pb = (ProgressBar) findViewById(R.id.game_page_progress);
		LinearLayout game_ll = (LinearLayout) findViewById(R.id.game_page_ll);
		// Main-looper handler, so missions posted from the share worker thread show toasts or the
		// share panel on the UI thread.
		messageHandler = new MessageHandler(Looper.getMainLooper());
		preferences = getSharedPreferences("phoneassist", MODE_PRIVATE);
		href = getIntent().getStringExtra("href");
		gameh5wv = new HTML5WebView(this);
		gameh5wv.setWebViewClient(new MyWebViewClient());
		// On recreation the saved WebView state replaces a fresh load, so the game is not
		// restarted from `href`; a first start with no `href` extra passes null to `loadUrl`.
		if (savedInstanceState != null) {
			gameh5wv.restoreState(savedInstanceState);
		} else {
			gameh5wv.loadUrl(href);
		}
		// The view added here is the one returned by `getLayout()`, not the WebView itself, so the
		// container holds whatever that layout wraps around the page.
		game_ll.addView(gameh5wv.getLayout(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		backBtn = (ImageView) findViewById(R.id.game_return_btn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		refreshBtn = (ImageView) findViewById(R.id.refresh_btn);
		refreshBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gameh5wv.reload();
			}
		});
		/* 分享相关 */
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent("关注公众号：gamebox_wx，无需登陆，注册，微信一键领手游礼包！");
		weixinContent.setTitle("930卡箱-微信一键领手游礼包！");
		weixinContent.setTargetUrl("http://www.gamebox.example/androidbx/");
		weixinContent
				.setShareImage(new UMImage(this, "http://www.gamebox.example/img/wxshared_logo.jpg"));
		// These share contents overwrite those set on the shared `MainApplication.mController` by
		// any other screen, so the panel opened from this page uses these values.
		MainApplication.mController.setShareMedia(weixinContent);
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent("关注公众号：gamebox_wx，无需登陆，注册，微信一键领手游礼包！！");
		circleMedia.setTitle("930卡箱-微信一键领手游礼包！");
		circleMedia.setTargetUrl("http://www.gamebox.example/androidbx/");
		circleMedia.setShareImage(new UMImage(this, "http://www.gamebox.example/img/wxshared_logo.jpg"));
		MainApplication.mController.setShareMedia(circleMedia);
		/* 分享相关 */
		btn_more = (ImageView) findViewById(R.id.share_btn);
		btn_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A stored uid of -1, or none at all, counts as logged out: only a toast is shown
				// and no request is made.
				if (preferences.getInt("uid", -1) == -1) {
					Message msg = Message.obtain();
					msg.obj = new MessageHandler.HandlerMission() {
						@Override
						public void exec() {
							Toast.makeText(H5GamePage.this, "请先登录，登录后再分享!",
									Toast.LENGTH_SHORT).show();
						}
					};
					messageHandler.sendMessage(msg);
				} else {
					new Thread() {
						@Override
						public void run() {
							// The date sent as `recorddate` is today's local date in `yyyy-MM-dd`
							// form, next to the uid and the fixed `acttype` 2 and `updateflag` 0.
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
											// The callback expects a Boolean; true opens the share
											// panel and false shows the daily-limit toast.
											boolean result = (Boolean) option;
											if (result) {
												Message msg = Message.obtain();
												msg.obj = new MessageHandler.HandlerMission() {

													@Override
													public void exec() {
														MainApplication.mController
																.openShare(
																		H5GamePage.this,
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
																H5GamePage.this,
																"您今天已达到分享次数上限，请明天继续分享！",
																Toast.LENGTH_SHORT)
																.show();
													}
												};
												messageHandler.sendMessage(msg);
											}
										}

										@Override
										public void errorBackcall(Object option) {
											// On request failure the user is told that sharing
											// failed and to check the network; the share panel is
											// not opened.
											Message msg = Message.obtain();
											msg.obj = new MessageHandler.HandlerMission() {
												@Override
												public void exec() {
													Toast.makeText(
															H5GamePage.this,
															"分享失败，请检查网络后重试！",
															Toast.LENGTH_SHORT)
															.show();
												}
											};
											messageHandler.sendMessage(msg);
										}
									}, H5GamePage.this);
						}
					}.start();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.h5_game_page, menu);
		return true;
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded in this same view, so navigation never leaves the game page for
			// an external browser.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Reveals the game and hides the progress bar after each finished load, including
			// reloads started by the refresh button.
			gameh5wv.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// JavaScript is switched on at each page start, before the page's scripts run, because
			// it is not enabled anywhere else in this activity.
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Saves the WebView history and state into the same bundle that `onCreate` passes to
		// `restoreState`.
		gameh5wv.saveState(outState);

	}

	@Override
	public void onStop() {

		super.onStop();

		// Stops any page load still running once the activity is no longer visible.
		gameh5wv.stopLoading();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While the web view shows a custom view, back only hides it and consumes the event;
		// otherwise the default handling finishes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && gameh5wv.inCustomView()) {

			gameh5wv.hideCustomView();

			return true;

		}

		return super.onKeyDown(keyCode, event);

	}

}
