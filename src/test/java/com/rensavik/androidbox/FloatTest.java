/*
 * Covers the floating icon the app draws over a game in front, and the menu that icon opens.
 * window finds the app's added views through the WindowManager shadow, and waitWindow polls until
 * a view of a kind appears or disappears. The first test runs the full path: the game is installed
 * and recorded, its switch is toggled from the settings page, the screen is unlocked to start the
 * services, and each menu entry is opened from a tapped icon. The other two tests run
 * FloatLayerTask directly with a collecting Handler, and check that a recycled adapter row acts on
 * its own game's switch.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.rensavik.androidbox.adapter.FloatLayerAdapter;
import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.services.FloatLayerTask;
import com.rensavik.androidbox.sqlite.CollectDataDao;
import com.rensavik.androidbox.sqlite.InstalledGameDao;
import com.rensavik.androidbox.view.FloatPrefectureView;
import com.rensavik.androidbox.view.FloatSettingView;
import com.rensavik.androidbox.view.FloatStrategyView;
import com.rensavik.androidbox.view.FloatView;

/** The floating window over a game that is switched on, and its menu. */
@RunWith(RobolectricTestRunner.class)
public class FloatTest {

	/**
	 * One package name shared by all three tests, so records, foreground state and expected ids
	 * line up.
	 */
	private static final String GAME = "com.example.game.g101";

	@Before
	public void server() {
		AppRun.startServer();
	}

	/** The windows that the app has added over the screen, of one kind. */
	static <T extends View> T window(Class<T> type) {
		Object wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// Returns the first added view of the requested type, or null when none is present.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (type.isInstance(view)) {
				return type.cast(view);
			}
		}
		return null;
	}

	static void waitWindow(final Class<? extends View> type, final boolean shown) throws Exception {
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Ends when the window's presence matches the wanted state, for both showing and
				// hiding.
				return (window(type) != null) == shown;
			}
		});
	}

	/** A finger's tap on the float icon: the menu on its side opens. */
	static View tapIcon() {
		FloatView icon = window(FloatView.class);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart, with no move in between, so the icon
		// receives a tap rather than a drag.
		icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		View menu = icon.findViewById(R.id.float_layer_menu2);
		assertEquals(View.VISIBLE, menu.getVisibility());
		return icon;
	}

	@Test
	public void floatIconOverASwitchedOnGameOpensItsMenu() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// External storage reports 1000 blocks, 500 of them free and 500 available, to any code
		// that queries it through StatFs.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
		AppRun.installApp(GAME, "龙渊传说");
		final Activity main = AppRun.launch();
		AppRun.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, GAME);
		// The install broadcast is handled asynchronously, so the test waits until the DAO lists
		// the package.
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return InstalledGameDao.getInstance(main).getAllInstalledName().contains(GAME);
			}
		});

		// side menu → 悬浮窗: the game is listed, switched on; switch it off
		Activity settings = AppRun.openFromMenu((TabActivity) main, "悬浮窗");
		final ListView list = (ListView) settings.findViewById(R.id.float_layer_lv);
		AppRun.waitText(list, "龙渊传说");
		View toggle = list.getChildAt(0).findViewById(R.id.float_layer_open_btn);
		toggle.performClick();
		// Games start switched on, so one click stores the flag as the string "false".
		assertEquals("false", InstalledGameDao.getInstance(app).getFloatLayerData(GAME).getFlag());

		// unlocked: the services run; a game switched off gets no icon
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		// Services started by the unlock are kept so they can be destroyed at the end of the test.
		List<ServiceController<? extends Service>> services = AppRun.startedServices();
		AppRun.inFront(GAME);
		// Gives the polling service time to see the game in front, and no icon may appear while
		// its switch is off.
		AppRun.idle(1500);
		assertEquals(null, window(FloatView.class));
		toggle.performClick();
		waitWindow(FloatView.class, true);

		// 攻略: the game's guides
		tapIcon().findViewById(R.id.float_strategy_tv2).performClick();
		FloatStrategyView strategy = window(FloatStrategyView.class);
		// The guide window replaces the icon rather than stacking over it.
		assertEquals(null, window(FloatView.class));
		AppRun.waitText(strategy, "龙渊传说新手入门攻略");
		strategy.findViewById(R.id.float_layer_strategy_cancel_img).performClick();

		// 专区: the zone page that the server names for the game
		tapIcon().findViewById(R.id.prefecture2).performClick();
		FloatPrefectureView zone = window(FloatPrefectureView.class);
		WebView page = (WebView) zone.findViewById(R.id.float_prefecture_webView);
		assertEquals("http://m.gameportal.example/index.php?m=zq&a=page&did=101", shadowOf(page).getLastLoadedUrl());
		// collected before any link is followed: the zone page itself
		shadowOf(page).getWebChromeClient().onReceivedTitle(page, "龙渊传说_专区");
		zone.findViewById(R.id.prefecture_collect_img).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// The collected entry's short name is the zone page's URL, because no link was followed.
		assertEquals(shadowOf(page).getLastLoadedUrl(), CollectDataDao.getInstance(app).queryCollectWeb().get(0).getShortName());
		zone.findViewById(R.id.float_prefecture_cancel_img).performClick();

		// 设置: the games with their switches
		tapIcon().findViewById(R.id.float_setting_tv2).performClick();
		FloatSettingView setting = window(FloatSettingView.class);
		AppRun.waitText(setting, "龙渊传说");
		setting.findViewById(R.id.float_layer_back_btn).performClick();

		// 截图: the shot is taken (or root is missing), then the icon comes back
		tapIcon().findViewById(R.id.float_printscreen_tv2).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("截"));
		waitWindow(FloatView.class, true);

		// the game leaves the screen: the icon goes
		AppRun.inFront("com.android.launcher");
		waitWindow(FloatView.class, false);
		// Destroyed so their work does not continue past this test.
		for (ServiceController<? extends Service> service : services) {
			service.destroy();
		}
	}

	@Test
	public void iconOnlyForTheGamesSwitchedOn() throws Exception {
		InstalledGameDao dao = InstalledGameDao.getInstance(RuntimeEnvironment.getApplication());
		dao.saveFloatlayerData(AppRun.game(101, "龙渊传说", GAME));
		dao.saveFloatlayerData(AppRun.game(102, "星辰骑士", "com.example.game.g102"));
		dao.updateFloatlayerData("com.example.game.g102", "false");
		final List<Message> sent = new ArrayList<Message>();
		Handler service = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				sent.add(Message.obtain(msg));
			}
		};
		// The shown flag is static, so it is reset to make the first run with the game in front
		// count as a new appearance.
		FloatLayerTask.isShowFloatLayer = false;
		FloatLayerTask task = new FloatLayerTask(RuntimeEnvironment.getApplication(), service);
		// A game whose switch is off and a non-game app in front must both leave the handler
		// without messages.
		AppRun.inFront("com.example.game.g102");
		task.run();
		AppRun.inFront("com.example.browser");
		task.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sent.isEmpty());

		AppRun.inFront(GAME);
		task.run();
		// Two runs with the same game in front still send just one what=1 message, carrying the
		// game record with id 101.
		task.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, sent.size());
		assertEquals(1, sent.get(0).what);
		assertEquals(101, ((InstalledGameData) sent.get(0).obj).getId());

		// the game leaves the screen: the icon goes
		AppRun.inFront("com.example.browser");
		task.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, sent.size());
		// When the game leaves the front, a what=0 message follows.
		assertEquals(0, sent.get(1).what);
	}

	@Test
	public void aRecycledRowShowsItsOwnSwitchState() throws Exception {
		InstalledGameDao dao = InstalledGameDao.getInstance(RuntimeEnvironment.getApplication());
		InstalledGameData on = AppRun.game(101, "龙渊传说", GAME);
		InstalledGameData off = AppRun.game(102, "星辰骑士", "com.example.game.g102");
		dao.saveFloatlayerData(on);
		dao.saveFloatlayerData(off);
		dao.updateFloatlayerData("com.example.game.g102", "false");
		on.setFlag("true");
		off.setFlag("false");
		List<InstalledGameData> rows = new ArrayList<InstalledGameData>();
		rows.add(on);
		rows.add(off);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FloatLayerAdapter adapter = new FloatLayerAdapter(activity, rows);
		ListView parent = new ListView(activity);
		View row = adapter.getView(0, null, parent);
		// Row 0's view is passed back in as convertView for row 1, as a ListView does when it
		// recycles rows.
		row = adapter.getView(1, row, parent);
		// the switch of the row that is off turns it on
		row.findViewById(R.id.float_layer_open_btn).performClick();
		// Row 1 was off, so clicking its switch must turn g102 on; a switch still holding row 0's
		// state would act on the wrong value.
		assertEquals("true", dao.getFloatLayerData("com.example.game.g102").getFlag());
	}
}
