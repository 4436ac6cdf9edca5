/*
 * Hosts a web page in a WebView with a JavaScript bridge, plus a side-menu button, a refresh
 * button and a login-gated share button. onCreate loads cpsURL and registers a
 * JavascriptInterfaceImp under the name "gamelistner". It also sets a client that, after each page
 * finishes, sets every anchor's onclick to call that bridge with the anchor's id, and registers
 * two share contents on the shared MainApplication.mController. The "uid" stored in the
 * "phoneassist" preferences decides login state: -1 means not logged in, which gives a toast on
 * share and a default avatar on resume. Work done on other threads reaches the UI by posting
 * HandlerMission objects to a main-looper MessageHandler.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.rensavik.androidbox.common.GameForGiftData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.gametools.StateListen;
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

/**
 * 用于显示CPS页面
 */
public class GameIntroPage extends Activity {

	public String cpsURL = "http://www.giftbox.example/cps/all/index.php";

	public android.webkit.WebView cpswv;

	public Handler handler;

	public SharedPreferences preferences;

	public ImageView menuBtn, btn_more;

	public ProgressBar pb;

	/**
	 * False until the first onResume, which reloads the page once and then sets it true; later
	 * resumes leave the page alone.
	 */
	public boolean loadFlag = false;

	public ImageView refreshBtn;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_intro_page);
		pb = (ProgressBar) findViewById(R.id.progress_h5_index);
		handler = new MessageHandler(Looper.getMainLooper());
		// These preferences hold the logged-in "uid", and -1 serves throughout as the
		// not-logged-in value.
		preferences = getSharedPreferences("phoneassist", MODE_PRIVATE);
		this.menuBtn = (ImageView) this
				.findViewById(R.id.game_menu_cebianlan);
		this.menuBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();

				// Only sends a broadcast with this fixed action; the receiver decides what
				// happens.
				intent.setAction("cn.gamedog.OPENLEFTMENU");
				GameIntroPage.this.sendBroadcast(intent);
			}
		});
		cpswv = (WebView) findViewById(R.id.h5wv);
		cpswv.getSettings().setJavaScriptEnabled(true);
		refreshBtn = (ImageView) findViewById(R.id.refresh_btn);
		refreshBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				cpswv.reload();
			}
		});
		cpswv.loadUrl(cpsURL);
		JavascriptInterfaceImp jiimp = new JavascriptInterfaceImp(this);
		// This name must match window.gamelistner in the script injected after each page load, or
		// anchor clicks would call an undefined object.
		cpswv.addJavascriptInterface(jiimp, "gamelistner");
		cpswv.setWebViewClient(new MyWebViewClient());
		// Both share contents carry the same text, title, target and image. They are set on the
		// app-wide controller that openShare uses later.
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent("示例礼包盒免费领到手游大礼包啦,公众号：sampleacct");
		weixinContent.setTitle("示例礼包盒-微信一键领手游礼包！");
		weixinContent.setTargetUrl("www.giftbox.example/m/fahao_wxshare.php");
		weixinContent
				.setShareImage(new UMImage(this,
						"http://www.giftbox.example/img/wxshared_logo.jpg"));
		MainApplication.mController.setShareMedia(weixinContent);

		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent("示例礼包盒免费领到手游大礼包啦,公众号：sampleacct");
		circleMedia.setTitle("示例礼包盒-微信一键领手游礼包！");
		circleMedia.setTargetUrl("www.giftbox.example/m/fahao_wxshare.php");
		circleMedia
				.setShareImage(new UMImage(this,
						"http://www.giftbox.example/img/wxshared_logo.jpg"));
		MainApplication.mController.setShareMedia(circleMedia);
		btn_more = (ImageView) findViewById(R.id.game_more_btn);
		// The button is hidden, but the listener attached below stays in place.
		btn_more.setVisibility(View.INVISIBLE);
		btn_more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When not logged in, the only result is a toast, posted through the handler.
				if (preferences.getInt("uid", -1) == -1) {
					Message msg = Message.obtain();
					msg.obj = new HandlerMission() {

						@Override
						public void exec() {
							Toast.makeText(GameIntroPage.this, "请先登录，登录后再分享!",
									Toast.LENGTH_SHORT).show();
						}
					};
					handler.sendMessage(msg);
				} else {

					// The user-action request runs off the UI thread, and every outcome is posted
					// back through handler.
					new Thread() {
						public void run() {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							String curDate = sdf.format(new Date());
							DataGeterImpl dgi = new DataGeterImpl();
							// Sends the uid, acttype 2, updateflag 0 and today's date formatted as
							// yyyy-MM-dd.
							dgi.getUserAct(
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
										public void backcall(Object option) {
											// The callback's option is treated as a Boolean: true
											// opens the share panel, and false shows the toast
											// saying the daily share limit is reached.
											Boolean success = (Boolean) option;
											if (success) {
												Message msg = Message.obtain();
												msg.obj = new HandlerMission() {
													@Override
													public void exec() {
														MainApplication.mController
																.openShare(
																		GameIntroPage.this,
																		false);
													}
												};
												handler.sendMessage(msg);
											} else {
												Message msg = Message.obtain();
												msg.obj = new HandlerMission() {

													@Override
													public void exec() {
														Toast.makeText(GameIntroPage.this,"您今天已达到分享次数上限，请明天继续分享！",Toast.LENGTH_SHORT).show();
													}
												};
												handler.sendMessage(msg);
											}
										}

										@Override
										public void errorBackcall(Object option) {
											Message msg = Message.obtain();
											msg.obj = new HandlerMission() {

												@Override
												public void exec() {
													Toast.makeText(GameIntroPage.this,"网络异常，请稍后再试！",Toast.LENGTH_SHORT).show();
												}
											};
											handler.sendMessage(msg);
										}
									}, GameIntroPage.this);
						};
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

	/**
	 * 通过javascript给CPS页面添加点击事件
	 */
	private void addGameClickListner() {
		// Injects a script that sets each A element's onclick to call the bridge's downGame with
		// that element's id attribute. onPageFinished runs the same script.
		cpswv.loadUrl("javascript:(function(){var objs = document.getElementsByTagName(\"A\"); "
				+ "for(var i=0;i<objs.length;i++) "
				+ " {"
				+ "    objs[i].onclick=function() "
				+ "     {"
				+ "          window.gamelistner.downGame(this.id);"
				+ "      }" + "  }})()");
	}

	/**
	 * Expects option to be an Object[] whose first element is a GameForGiftData. It starts a
	 * download for that game with a listener that ignores state changes, then opens
	 * DownLoadActivity. Errors are ignored.
	 */
	public final GetDataBackcall appDetailDataBackcall = new GetDataBackcall() {

		@Override
		public void backcall(Object option) {
			final GameForGiftData ginfo = (GameForGiftData) (((Object[]) option)[0]);
			DownloadMessionManager.startNewDownloadMession(ginfo,
					GameIntroPage.this, new StateListen() {

						@Override
						public void state(String arg0) {

						}
					});
			startActivity(new Intent(GameIntroPage.this, DownLoadActivity.class));
		}

		@Override
		public void errorBackcall(Object option) {
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The page was already requested in onCreate, so the first resume triggers one more load.
		if (loadFlag == false) {
			cpswv.reload();
			loadFlag = true;
		}
		// When logged in, the menu button shows the user's face fetched from the address built
		// from the uid; otherwise it shows the default person drawable.
		if (preferences.getInt("uid", -1) != -1) {
			ImageGetForHttp.showUserFace(this.menuBtn,
					NetAddress.getUserInfoFace(preferences
							.getInt("uid", -1)));
		} else {
			Bitmap bmp = BitmapFactory.decodeResource(
					menuBtn.getResources(), R.drawable.default_person);
			menuBtn.setImageBitmap(bmp);
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Keeps navigation inside the current page and wires anchor clicks to the native bridge after
	 * each load.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView not to load the requested URL, so tapping a link
			// never leaves the current page. Anchor clicks reach the app through the injected
			// onclick handlers instead.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);
			// Runs after every finished load, reloads included, so the anchors present in each
			// newly loaded page get the handler.
			cpswv
					.loadUrl("javascript:(function(){var objs = document.getElementsByTagName(\"A\"); "
							+ "for(var i=0;i<objs.length;i++) "
							+ " {"
							+ "    objs[i].onclick=function() "
							+ "     {"
							+ "          window.gamelistner.downGame(this.id);"
							+ "      }" + "  }})()");
			cpswv.setVisibility(View.VISIBLE);
			// The WebView is made visible and the spinner hidden only here, once a load finishes.
			pb.setVisibility(View.GONE);
			Log.e("samplebox", "onPageFinished");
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
			// Load errors are only logged, with the description and the failing URL.
			Log.e("samplebox", description + failingUrl);
		}
	}

}
