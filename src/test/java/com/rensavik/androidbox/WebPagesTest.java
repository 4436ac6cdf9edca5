/*
 * Opens the web pages reached from the side menu of a freshly launched main screen and drives them
 * through their JavaScript bridge. The H5 and CPS pages register a "gamelistner" interface; the
 * tests call its methods directly, as a page link would, and check what the app starts. The share
 * test stores a logged-in user, answers three shares on the share entry activity and then expects
 * the server's daily limit, and the last test checks the two-tab test screen.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.rensavik.androidbox.sqlite.DownFileDao;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.rensavik.androidbox.wxapi.WXEntryActivity;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.concurrent.Callable;

import org.itri.html5webview.JavascriptInterfaceImp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** H5 games, the CPS page, share, the tab test screen: from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	/**
	 * Launched before each test after the server starts, so every test begins from the main
	 * screen.
	 */
	private TabActivity main;

	@Before
	public void start() throws Exception {
		AppRun.startServer();
		main = (TabActivity) AppRun.launch();
	}

	@Test
	public void h5GameOpensThroughTheBridge() throws Exception {
		Activity h5 = AppRun.openFromMenu(main, "H5游戏");
		WebView page = (WebView) h5.findViewById(R.id.h5wv);
		// Opening the menu entry loads this URL into the page's WebView.
		assertEquals("http://www.gamebox.example/h5/index_wx.html", shadowOf(page).getLastLoadedUrl());
		// the page's link calls gamelistner.openGame(href)
		((JavascriptInterfaceImp) shadowOf(page).getJavascriptInterface("gamelistner"))
				.openGame("http://www.gamebox.example/h5/games/2048.html");
		Activity game = AppRun.next(h5);
		// openGame starts H5GamePage with the link passed as the "href" extra.
		assertTrue(game instanceof H5GamePage);
		assertEquals("http://www.gamebox.example/h5/games/2048.html", game.getIntent().getStringExtra("href"));
	}

	@Test
	public void cpsPageDownloadsThroughTheBridge() throws Exception {
		final Activity cps = AppRun.openFromMenu(main, "精品游戏");
		WebView page = (WebView) cps.findViewById(R.id.h5wv);
		assertEquals("http://www.giftbox.example/cps/all/index.php", shadowOf(page).getLastLoadedUrl());
		((JavascriptInterfaceImp) shadowOf(page).getJavascriptInterface("gamelistner")).downGame("201");
		// the download manager opens (the installer may follow as soon as the small APK is in)
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent started;
				// Started intents are consumed one by one until the download manager appears;
				// others, such as the installer, are skipped.
				while ((started = shadowOf(cps).getNextStartedActivity()) != null) {
					if (started.getComponent() != null
							&& started.getComponent().getClassName().equals(DownLoadActivity.class.getName())) {
						return true;
					}
				}
				return false;
			}
		}));
		final DownFileDao downloads = DownFileDao.getInstance(cps);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The download is either still a mission or already finished and waiting for
				// install.
				return !downloads.getDownMissonDataList().isEmpty() || !downloads.getDownloadedInstallData().isEmpty();
			}
		}));
	}

	@Test
	public void shareIsSetAndCountedThreeTimesADay() throws Exception {
		// Stores a uid and user name in the app's preferences so the share is counted for that
		// user.
		RuntimeEnvironment.getApplication().getSharedPreferences("phoneassist", Context.MODE_PRIVATE).edit()
				.putInt("uid", 1001).putString("userName", "test").commit();
		Activity h5 = AppRun.openFromMenu(main, "H5游戏");
		// Opening the H5 page is what sets the share content on the shared controller.
		WeiXinShareContent content = MainApplication.mController.getShareMedia(WeiXinShareContent.class);
		assertEquals("930卡箱-微信一键领手游礼包！", content.getTitle());
		for (int i = 0; i < 3; i++) {
			// WeChat answers each share on WXEntryActivity
			WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
			BaseResp ok = new BaseResp() {
			};
			ok.errCode = BaseResp.ErrCode.ERR_OK;
			entry.onResp(ok);
			assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		}
		// the share button asks the server first: once the three shares are counted it refuses
		final android.view.View share = h5.findViewById(R.id.game_more_btn);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The click sits inside the condition so it repeats until the server's refusal
				// toast appears.
				share.performClick();
				return "您今天已达到分享次数上限，请明天继续分享！".equals(ShadowToast.getTextOfLatestToast());
			}
		}));
	}

	@Test
	public void tabTestScreenShowsTwoTabsWithWheels() throws Exception {
		Activity tabs = AppRun.openFromMenu(main, "礼包测试");
		android.widget.TabHost host = (android.widget.TabHost) tabs.findViewById(R.id.tabhost);
		// The test screen has two tabs; the second shows the spinner wheel.
		assertEquals(2, host.getTabWidget().getChildCount());
		assertTrue(tabs.findViewById(R.id.noviciate_card_item_prg1).isShown());
		host.setCurrentTab(1);
		assertTrue(tabs.findViewById(R.id.pw_spinner).isShown());
	}
}
