package org.itri.html5webview;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.rensavik.androidbox.GameIntroPage;
import com.rensavik.androidbox.H5GamePage;
import com.rensavik.androidbox.webinterface.DataGeterImpl;

/**
 * The "gamelistner" object of the H5 and CPS pages: openGame opens an H5 game, downGame downloads a
 * game.
 */
public class JavascriptInterfaceImp {

	private final Activity activity;

	public JavascriptInterfaceImp(Activity activity) {
		this.activity = activity;
	}

	// 打开H5游戏页
	@JavascriptInterface
	public void openGame(String href) {
		Intent intent = new Intent(activity, H5GamePage.class);
		intent.putExtra("href", href);
		activity.startActivity(intent);
	}

	// 按游戏id取详情，GameIntroPage 的回调开始下载并打开下载管理
	@JavascriptInterface
	public void downGame(final String id) {
		new Thread() {
			@Override
			public void run() {
				new DataGeterImpl().getAppDetailByID(new String[][] { { "kid", id } },
						((GameIntroPage) activity).appDetailDataBackcall, activity);
			}
		}.start();
	}
}
