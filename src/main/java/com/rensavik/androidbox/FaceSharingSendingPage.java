/*
 * Sending side of a face-to-face file share: it turns on a Wi-Fi hotspot named from the intent's
 * ssidName, and once the hotspot reports enabled it sends the intent's ShareFileEntity list on a
 * background thread through DataSender. The activity implements WifiApManager.WifiStateListener
 * and is handed to WifiApManager, whose hotspot state events start the send. onBegin, onProgress
 * and onEnd, from DataTransferListener, switch the screen from the search panel to the sending
 * panel, show a percentage and finally swap the cancel button for the continue button. Leaving
 * through the back key, the back image or cancel goes through a confirmation dialog, while
 * continue leaves at once; both paths destroy the manager, stop the animations and turn the
 * hotspot off before finishing.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavik.androidbox.common.DataSender;
import com.rensavik.androidbox.common.DataTransferListener;
import com.rensavik.androidbox.common.ShareFileEntity;
import com.rensavik.androidbox.common.WifiApManager;
import com.rensavik.androidbox.view.ViewSearchAnimationFrameLayout;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.List;

public class FaceSharingSendingPage extends Activity implements WifiApManager.WifiStateListener, DataTransferListener {

	private ImageView btnBack;
	private Button btnCacel;
	private Button btnContinue;
	private ImageView ivInfoOperating;
	private ImageView ivInfoOperatingNo;
	private ImageView ivSearch;

	private String ssidName;
	/**
	 * File count and total size as passed by the previous screen; used only for the summary line,
	 * where the size is shown with an "M" suffix.
	 */
	private int checkNum;
	private float sumSize;
	private List<ShareFileEntity> sfEntityList;
	private Animation operatingAnim;
	private WifiApManager mWifiApMan;
	private ViewSearchAnimationFrameLayout m_FrameViewSearchAnimation;
	/**
	 * Null until the hotspot first reports enabled; once set, it is what stops the list from being
	 * sent a second time.
	 */
	private DataSender mDataSender;
	/**
	 * Two fixed decimals for the size, e.g. 3.456 shows as "3.46" and 12.5 as "12.50".
	 */
	private DecimalFormat df = new DecimalFormat("0.00");

	private RelativeLayout rlSearch;
	private RelativeLayout rlSending;
	private TextView tvFriendname;
	private TextView tvSendpro;
	private TextView tvPrompt;
	private TextView tvPromptNo;
	private TextView tvSumfile;
	private TextView tvUsername;
	private Dialog noticeDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.face_sharing_sending);

		// The launching intent is expected to carry ssidName, checkNum, sumSize and sfEntityList
		// as extras.
		ssidName = getIntent().getExtras().getString("ssidName");
		checkNum = getIntent().getExtras().getInt("checkNum");
		sumSize = getIntent().getExtras().getFloat("sumSize");
		sfEntityList = (List<ShareFileEntity>) getIntent().getSerializableExtra("sfEntityList");
		mWifiApMan = new WifiApManager(this, this);

		initView();
		initListener();
		// 开启热点 once the views its callbacks write to are found; named "gamedog_" + name, the
		// prefix that receivers look for
		mWifiApMan.startWifiAp("gamedog_" + ssidName);

	}

	private void initView() {
		btnBack = (ImageView) findViewById(R.id.btn_facesharing_sending_back);
		btnCacel = (Button) findViewById(R.id.btn_facesharing_quxiao);
		btnContinue = (Button) findViewById(R.id.btn_facesharing_jixu);
		ivInfoOperating = (ImageView) findViewById(R.id.iv_sharing_search);
		ivInfoOperatingNo = (ImageView) findViewById(R.id.iv_sharing_search_hui);
		tvPrompt = (TextView) findViewById(R.id.tv_youhaoyou);
		tvPromptNo = (TextView) findViewById(R.id.tv_youhaoyou_no);
		tvSumfile = (TextView) findViewById(R.id.tv_heji);
		tvUsername = (TextView) findViewById(R.id.tv_sending_username);
		ivSearch = (ImageView) findViewById(R.id.iv_face_search);
		rlSearch = (RelativeLayout) findViewById(R.id.rl_facesind_amimal);
		rlSending = (RelativeLayout) findViewById(R.id.rl_facesind_sending);
		tvFriendname = (TextView) findViewById(R.id.tv_recevice_username);
		tvSendpro = (TextView) findViewById(R.id.tv_recevice_jindu);

		m_FrameViewSearchAnimation = (ViewSearchAnimationFrameLayout) findViewById(R.id.search_animation_face_main);

		// A linear interpolator keeps the search icon's animation progressing at an even rate with
		// no easing; it runs until onBegin or the exit dialog clears it.
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.search_loading);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		ivInfoOperating.startAnimation(operatingAnim);

		tvPrompt.setVisibility(View.VISIBLE);
		// E.g. checkNum 3 and sumSize 12.5 give "共有3个文件要分享,共12.50M".
		tvSumfile.setText("共有" + checkNum + "个文件要分享,共" + df.format(sumSize) + "M");
	}

	private void initListener() {

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isExitShar(FaceSharingSendingPage.this);

			}
		});

		btnCacel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				isExitShar(FaceSharingSendingPage.this);

			}
		});

		btnContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Made visible by onEnd; it tears down without the confirmation dialog that cancel
				// and back show.
				mWifiApMan.destroy(FaceSharingSendingPage.this);

				m_FrameViewSearchAnimation.stopAnimation();
				mWifiApMan.stopWifiAp();
				sfEntityList.clear();
				finish();
			}
		});

	}

	/**
	 * Confirmation dialog: 确定 tears down the listener, animations and hotspot and finishes the
	 * activity, 取消 only dismisses the dialog.
	 */
	private void isExitShar(Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("您是否要取消分享?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The same teardown as the continue button, with the search icon's animation also
				// cleared, since the user may cancel before any transfer has begun.
				mWifiApMan.destroy(FaceSharingSendingPage.this);
				ivInfoOperating.clearAnimation();
				m_FrameViewSearchAnimation.stopAnimation();
				mWifiApMan.stopWifiAp();
				finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		noticeDialog = builder.create();
		noticeDialog.show();

	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		// The back key is consumed (true is returned) so it opens the confirmation dialog instead
		// of finishing the activity; every other key gets the default handling.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isExitShar(FaceSharingSendingPage.this);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onConnectionPreparing(String ssid) {
		tvPrompt.setText("热点" + ssid + "准备中....");
	}

	@Override
	public void onConnectionPrepared(boolean success, String ssid) {
		// The SSID is "gamedog_" + name (see onCreate); the part after the first '_' is shown, e.g.
		// "gamedog_Tom" shows "Tom" (an empty name shows "").
		tvPrompt.setText(success ? "连接热点" + ssid.split("_", -1)[1] : "热点" + ssid.split("_", -1)[1] + "不能连接");
	}

	/**
	 * Only the hotspot state callback starts sending; the scan, network, supplicant, Wi-Fi state,
	 * RSSI and pick callbacks take no action here.
	 */
	@Override
	public void onScanFinished(List<ScanResult> scanResults) {
	}

	@Override
	public void onConnectNetworkSucceeded(NetworkInfo networkInfo, WifiInfo wifiInfo) {
		if (!wifiInfo.getSSID().contains("gamedog_")) {
			return;
		}
	}

	@Override
	public void onConnectNetworkFailed(NetworkInfo networkInfo) {
	}

	@Override
	public void onSupplicantStateChanged(SupplicantState supplicantState, int error) {
	}

	@Override
	public void onSupplicantConnectionChanged(boolean isConnected) {
	}

	@Override
	public void onWifiStateChanged(int wifiState, int preWifiState) {
	}

	@Override
	public void onWifiApStateChanged(int wifiApState) {
		// Read before the state check; it may be null, which the guard below handles by skipping
		// the send.
		WifiConfiguration config = mWifiApMan.getWifiApConfiguration();

		if (wifiApState == WifiApManager.WIFI_AP_STATE_ENABLED) {
			if (null != config && mDataSender == null) { // the list is sent once, not again on each ENABLED event
				// Nickname is the SSID segment after the first '_', as in the prompt text.
				tvUsername.setText("我的昵称：" + config.SSID.split("_", -1)[1]);

				// sendApp runs off the UI thread.
				mDataSender = new DataSender(FaceSharingSendingPage.this);
				new Thread() {
					public void run() {
						mDataSender.sendApp(sfEntityList);
					}
				}.start();
			}
		}
	}

	@Override
	public void onNetworkIdsChanged() {
	}

	@Override
	public void onRSSIChanged(int rssi) {
	}

	@Override
	public void onPickWifiNetwork() {
	}

	@Override
	public void onBegin(ShareFileEntity appItem) {
		// Switches from searching to sending: the icon's animation stops and its panel is hidden,
		// then the frame's animation starts and the sending panel is shown.
		ivInfoOperating.clearAnimation();
		rlSearch.setVisibility(View.GONE);
		m_FrameViewSearchAnimation.startAnimation();
		rlSending.setVisibility(View.VISIBLE);
	}

	@Override
	public void onProgress(ShareFileEntity appItem, long transferSize, long totalSize) {
		// The percentage is truncated, e.g. 1536 of 2048 bytes gives 0.75 and shows "75%", while
		// 999 of 1000 shows "99%".
		int transSize = new Long(transferSize).intValue();
		int total = new Long(totalSize).intValue();
		float fraction = (float) transSize / (float) total;
		int result = (int) (fraction * 100);
		tvSendpro.setText(result + "%");
	}

	@Override
	public void onEnd(ShareFileEntity appItem) {
		// Success state: the summary line turns green with the success string, and cancel is
		// replaced by continue as the way out.
		tvSumfile.setTextColor(getResources().getColor(R.color.green_text));
		tvSumfile.setText(R.string.sharing_success);
		btnCacel.setVisibility(View.GONE);
		btnContinue.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng page tracking is paired: start and resume here, end and pause in onPause, under
		// the same page name.
		MobclickAgent.onPageStart("FaceSharingSendingPage");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FaceSharingSendingPage");
		MobclickAgent.onPause(this);
	}
}
