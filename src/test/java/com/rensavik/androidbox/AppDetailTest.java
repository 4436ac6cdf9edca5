/*
 * Tests the game detail page and its zone section, reached from rows on the game tab. openGame and
 * gameDetail do the navigation: they switch to tab 2, select a page of the static vpGame pager,
 * poll until a list on some page shows the game, click that row, and return a controller for the
 * detail started from the "game" activity. The tests then check the game's info, gifts,
 * screenshots, sharing, recommended apps, which game a download fetches, and the web pages the
 * zone opens. WebStandIn.holdFiles is switched on around the download check and off after it.
 * findWebView searches a view tree for a WebView.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.rensavik.androidbox.downmanager.DownloadMessionManager;

import server.WebStandIn;

/** App detail and zone, from a game row of tab 2. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

	@Before
	public void server() {
		AppRun.startServer();
	}

	/** MainPage → tab 2 → page of the game home → the row of the game → MainAppDetail. */
	static Activity openGame(int page, final String game) throws Exception {
		// Each call launches a fresh main activity.
		return openGame((TabActivity) AppRun.launch(), page, game);
	}

	static Activity openGame(TabActivity main, int page, final String game) throws Exception {
		return gameDetail(main, page, game).get();
	}

	/** As openGame, for a test that pauses, resumes or closes the detail. */
	static ActivityController<? extends Activity> gameDetail(TabActivity main, int page, final String game) throws Exception {
		// Tab 2 hosts the activity that owns vpGame. Selecting a page doesn't mean its list has
		// loaded yet, so the list is polled for.
		main.getTabHost().setCurrentTab(2);
		GameMainPage.vpGame.setCurrentItem(page);
		// A one-element array lets the anonymous Callable hand back the list it found. If several
		// pages show the game, the last one scanned wins.
		final ListView[] list = new ListView[1];
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < GameMainPage.vpGame.getChildCount(); i++) {
					View l = GameMainPage.vpGame.getChildAt(i).findViewById(R.id.game_list_view);
					if (l instanceof ListView && AppRun.texts(l).contains(game)) {
						list[0] = (ListView) l;
					}
				}
				return list[0] != null;
			}
		}));
		// Only rows that are laid out are children, so the adapter position is the child index
		// plus getFirstVisiblePosition(). For example, a first visible position of 3 and child 1
		// give position 4. Every matching row gets clicked.
		for (int i = 0; i < list[0].getChildCount(); i++) {
			if (AppRun.texts(list[0].getChildAt(i)).contains(game)) {
				int position = list[0].getFirstVisiblePosition() + i;
				list[0].performItemClick(list[0].getChildAt(i), position, list[0].getItemIdAtPosition(position));
			}
		}
		// The detail was started from the activity registered as "game" in the tab host's
		// LocalActivityManager, so it is looked up there rather than on main.
		return AppRun.started(main.getLocalActivityManager().getActivity("game"));
	}

	@Test
	public void detailShowsInfoGiftsScreenshotsAndShares() throws Exception {
		Activity detail = openGame(2, "暗影格斗家");
		View root = detail.getWindow().getDecorView();
		AppRun.waitText(root, "星河互娱");
		assertTrue(AppRun.texts(root).contains("动作游戏"));
		assertTrue(AppRun.texts(root).contains("暗影格斗家新手入门攻略"));
		// the gift card with its count; it opens the game's gifts
		AppRun.waitText(detail.findViewById(R.id.relnewcard), "2");
		detail.findViewById(R.id.relnewcard).performClick();
		// Only the intent is checked; the gift list activity itself isn't created.
		assertEquals(GameForGiftListPage.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		// description: 4 lines, all after a tap
		TextView desc = (TextView) detail.findViewById(R.id.desc);
		assertEquals(4, desc.getMaxLines());
		detail.findViewById(R.id.show_more_lin).performClick();
		assertTrue(desc.getMaxLines() > 4);

		// a screenshot opens the gallery of all of them
		final AdapterView<?> shots = (AdapterView<?>) detail.findViewById(R.id.gallery11);
		// Screenshots fill the gallery after loading, so the test waits for at least one child
		// before clicking.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shots.getChildCount() > 0;
			}
		}));
		// Clicking the second shot must open the big gallery on the same index and with the same
		// number of images.
		shots.performItemClick(shots.getChildAt(1), 1, 1);
		Activity gallery = AppRun.next(detail);
		AdapterView<?> big = (AdapterView<?>) gallery.findViewById(R.id.ga);
		assertEquals(shots.getAdapter().getCount(), big.getAdapter().getCount());
		assertEquals(1, big.getSelectedItemPosition());

		// share from the popup
		detail.findViewById(R.id.menu_search).performClick();
		// Running the main looper lets the popup opened by the menu button exist before it is
		// fetched.
		shadowOf(detail.getMainLooper()).idle();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		// Sharing starts a chooser, and the actual send intent is carried inside it as
		// EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text is passed as the failure message, so a failed check shows what was sent.
		assertTrue(text, text.contains("暗影格斗家") && text.contains("http://www.appstore.example/index.php/android/view/aid/105"));
	}

	@Test
	public void recommendedAppsOpenTheirDetail() throws Exception {
		// a row that sends no category (新游测试's history): recommendations come from all games
		TabActivity main = (TabActivity) AppRun.launch();
		main.getTabHost().setCurrentTab(2);
		GameMainPage.vpGame.setCurrentItem(1);
		final Activity game = main.getLocalActivityManager().getActivity("game");
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppRun.withText(GameMainPage.vpGame, "新游测试") != null;
			}
		}));
		AppRun.withText(GameMainPage.vpGame, "新游测试").performClick();
		final Activity tests = AppRun.next(game);
		final android.view.ViewGroup history = (android.view.ViewGroup) tests.findViewById(R.id.yester);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return history.getChildCount() > 0;
			}
		}));
		// The first history entry opens a detail whose recommendations are checked below.
		history.getChildAt(0).performClick();
		Activity detail = AppRun.next(tests);
		final TextView first = (TextView) detail.findViewById(R.id.rec_name1);
		// Recommendation names fill in later, so the test waits for the first slot; the third slot
		// must also be filled.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return first.getText().length() > 0;
			}
		}));
		assertTrue(((TextView) detail.findViewById(R.id.rec_name3)).getText().length() > 0);
		detail.findViewById(R.id.app1).performClick();
		Activity other = AppRun.next(detail);
		// The opened detail's title must match the name shown in the first slot.
		assertEquals(first.getText().toString(), ((TextView) other.findViewById(R.id.title_img_view)).getText().toString());

		// back on the first detail, 免费下载 fetches its own game, not the recommended one
		final int own = detail.getIntent().getExtras().getInt("id");
		final int recommended = other.getIntent().getExtras().getInt("id");
		WebStandIn.holdFiles(true);
		detail.findViewById(R.id.sw_dw_free).performClick();
		// Either id ends the wait as soon as some download starts, and the assert that follows
		// tells which one it was.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DownloadMessionManager.fileDownloaderMap.containsKey(own)
						|| DownloadMessionManager.fileDownloaderMap.containsKey(recommended);
			}
		}));
		assertTrue(DownloadMessionManager.fileDownloaderMap.containsKey(own));
		// Switched off again once the download has been seen.
		WebStandIn.holdFiles(false);
	}

	@Test
	public void zoneSectionsOpenTheirWebPage() throws Exception {
		Activity detail = openGame(1, "剑侠情缘手游");
		detail.findViewById(R.id.tv_app_zhuanqu).performClick();
		ViewPager pages = (ViewPager) detail.findViewById(R.id.vPager);
		View contain = null;
		// The zone page is the pager child that holds emptytxt, and its contain view holds the
		// sections. If no child matches, contain stays null.
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i).findViewById(R.id.emptytxt) != null) {
				contain = pages.getChildAt(i).findViewById(R.id.contain);
			}
		}
		AppRun.waitText(contain, "游戏视频");
		List<String> texts = AppRun.texts(contain);
		// sections, the 资料 tabs, and the videos that come one kind a child
		assertTrue(texts.toString(), texts.contains("热门") && texts.contains("新闻资讯") && texts.contains("游戏经验"));
		assertTrue(texts.toString(), texts.contains("综合") && texts.contains("关卡") && texts.contains("关卡主题图文攻略"));
		// Only exact matches count, so titles that merely contain these words are left out.
		int videos = 0;
		for (String t : texts) {
			videos += t.equals("游戏视频") ? 1 : 0;
		}
		assertEquals(3, videos);

		// an item opens its page with the game's download panel
		ListView hot = (ListView) ((View) AppRun.withText(contain, "热门").getParent().getParent()).findViewById(R.id.new_list);
		hot.performItemClick(hot.getChildAt(0), 0, 0);
		Activity web = AppRun.next(detail);
		String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
		// The item opens an article page in the WebView.
		assertTrue(url, url.contains("m=Article&a=show"));
		assertTrue(AppRun.texts(web.getWindow().getDecorView()).contains("剑侠情缘手游"));
		assertEquals(View.VISIBLE, web.findViewById(R.id.download_btn_xiazai).getVisibility());
	}

	/**
	 * Returns the view itself if it is a WebView. Otherwise it searches the children depth-first
	 * in child order and returns the first WebView found, or null if there is none.
	 */
	static View findWebView(View view) {
		if (view instanceof WebView) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

}
