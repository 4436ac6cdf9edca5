package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.WebStandIn;

import com.rensavik.androidbox.common.AppListItemData;

/** The game lists from the game home's buttons and the side menu, with their paging to the end. */
@RunWith(RobolectricTestRunner.class)
public class GameListsTest {

	@Before
	public void server() {
		AppRun.startServer();
	}

	static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Waits until the list holds that many rows besides its headers and footers. */
	static void waitRows(final ListView list, final int rows) throws Exception {
		assertTrue("rows " + rows, AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.isShown() && rows(list) == rows;
			}
		}));
	}

	/** First page, then the next ones on scrolling to the end; a footer, if any, goes at the end. */
	static void pagesToEnd(final ListView list, int first, int all) throws Exception {
		waitRows(list, first);
		while (rows(list) < all) {
			final int before = rows(list);
			AppRun.scrollToEnd(list);
			assertTrue(AppRun.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return rows(list) != before;
				}
			}));
		}
		waitRows(list, all);
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void listsFromGameHome() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		Activity game = AppRun.tab(main, 2);
		ViewPager pager = (ViewPager) game.findViewById(R.id.vPager);
		GameHomeTest.waitText(pager, 0, R.id.bestChoseGrid, "天空之翼");

		// 精选 "更多": all 45 games by weight, 30 a page
		GameHomeTest.page(pager, 0).findViewById(R.id.jingxuanmore).performClick();
		Activity classic = AppRun.next(game);
		assertEquals("精选", ((TextView) classic.findViewById(R.id.classfiy_title)).getText().toString());
		ListView classicList = (ListView) classic.findViewById(R.id.crack_list);
		waitRows(classicList, 30);
		assertEquals(1, classicList.getFooterViewsCount());
		pagesToEnd(classicList, 30, 45);

		// 新游推荐 "更多": the newest, paged the same way
		GameHomeTest.page(pager, 0).findViewById(R.id.newmore).performClick();
		Activity newest = AppRun.next(game);
		pagesToEnd((ListView) newest.findViewById(R.id.crack_list), 30, 45);

		// 单机 → 中文游戏: the 30 Chinese games, 10 a page
		game.findViewById(R.id.tv_tab_danji).performClick();
		GameHomeTest.waitText(pager, 2, R.id.game_list_view, "失落神庙");
		GameHomeTest.page(pager, 2).findViewById(R.id.gametest).performClick();
		Activity chinese = AppRun.next(game);
		pagesToEnd((ListView) chinese.findViewById(R.id.china_list), 10, 30);

		// 网游 → 新游测试: upcoming and past tests; pulling down loads both again
		game.findViewById(R.id.tv_tab_wangyou).performClick();
		GameHomeTest.waitText(pager, 1, R.id.game_list_view, "剑侠情缘手游");
		GameHomeTest.page(pager, 1).findViewById(R.id.gametest).performClick();
		Activity tests = AppRun.next(game);
		final ViewGroup future = (ViewGroup) tests.findViewById(R.id.future);
		final ViewGroup history = (ViewGroup) tests.findViewById(R.id.yester);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return future.getChildCount() == 6 && history.getChildCount() == 6;
			}
		}));
		final View oldRow = history.getChildAt(0);
		pullDown(tests.findViewById(R.id.main_pull_refresh_view));
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return history.getChildCount() == 6 && history.getChildAt(0) != oldRow && future.getChildCount() == 6;
			}
		}));
		assertNotSame(oldRow, history.getChildAt(0));
	}

	/** 新游推荐 "更多" opened from the game home's 精选 page, its first page shown, then closed. */
	static WeakReference<Activity> newestOpenedAndClosed(Activity game) throws Exception {
		ViewPager pager = (ViewPager) game.findViewById(R.id.vPager);
		GameHomeTest.waitText(pager, 0, R.id.bestChoseGrid, "天空之翼");
		GameHomeTest.page(pager, 0).findViewById(R.id.newmore).performClick();
		ActivityController<? extends Activity> newest = AppRun.started(game);
		waitRows((ListView) newest.get().findViewById(R.id.crack_list), 30);
		newest.pause().stop().destroy();
		return new WeakReference<Activity>(newest.get());
	}

	@Test
	public void newestScreensClosedAreLetGo() throws Exception {
		Activity game = AppRun.tab((TabActivity) AppRun.launch(), 2);
		final WeakReference<Activity> first = newestOpenedAndClosed(game);
		newestOpenedAndClosed(game);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				System.gc();
				return first.get() == null;
			}
		}));
	}

	/** The game home's 单机 page, loaded; its button R.id.gametest opens 中文游戏. */
	static View danji(Activity game) throws Exception {
		ViewPager pager = (ViewPager) game.findViewById(R.id.vPager);
		game.findViewById(R.id.tv_tab_danji).performClick();
		GameHomeTest.waitText(pager, 2, R.id.game_list_view, "失落神庙");
		return GameHomeTest.page(pager, 2);
	}

	@Test
	public void chineseGamesWithTheServerDownStopLoading() throws Exception {
		Activity game = AppRun.tab((TabActivity) AppRun.launch(), 2);
		View danji = danji(game);
		WebStandIn.stop();
		danji.findViewById(R.id.gametest).performClick();
		final Activity chinese = AppRun.next(game);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return chinese.findViewById(R.id.progress_loading).getVisibility() == View.GONE
						&& "数据访问有异常, 请稍后再试".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** 中文游戏 opened from the game home, its first 10 rows shown. */
	static ListView chineseList(Activity game) throws Exception {
		danji(game).findViewById(R.id.gametest).performClick();
		ListView list = (ListView) AppRun.next(game).findViewById(R.id.china_list);
		waitRows(list, 10);
		return list;
	}

	/** The next page fails with the server down, leaving the rows shown; once it is up, the next scroll brings the rows to all. */
	static void nextPageFailsThenComes(ListView list, int shown, int all) throws Exception {
		WebStandIn.stop();
		AppRun.scrollToEnd(list);
		AppRun.idle(1000);
		assertEquals(shown, rows(list));
		WebStandIn.startWithProxy();
		AppRun.scrollToEnd(list);
		waitRows(list, all);
	}

	@Test
	public void chinesePageThatFailedLoadsOnTheNextScroll() throws Exception {
		ListView list = chineseList(AppRun.tab((TabActivity) AppRun.launch(), 2));
		// page 2 fails; the next scroll asks for page 2 again
		nextPageFailsThenComes(list, 10, 20);
		assertEquals("开心农场主", ((AppListItemData) list.getItemAtPosition(10)).getName());
	}

	@Test
	public void onlinePageThatFailedLoadsOnTheNextScroll() throws Exception {
		Activity game = AppRun.tab((TabActivity) AppRun.launch(), 2);
		game.findViewById(R.id.tv_tab_wangyou).performClick();
		ListView list = (ListView) GameHomeTest.waitText((ViewPager) game.findViewById(R.id.vPager), 1, R.id.game_list_view, "剑侠情缘手游");
		waitRows(list, 10);
		// page 2 (the last 4 of the 14 online games) fails, then comes on the next scroll
		nextPageFailsThenComes(list, 10, 14);
	}

	@Test
	public void chineseScrollsWhilePageTwoLoadsAskForItOnce() throws Exception {
		ListView list = chineseList(AppRun.tab((TabActivity) AppRun.launch(), 2));
		AppRun.scrollToEnd(list);
		// page 2 is asked for but not shown yet (the looper does not run): a second scroll to the end
		Thread.sleep(500);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitRows(list, 20);
		AppRun.idle(1000);
		assertEquals(20, rows(list));
		assertEquals("开心农场主", ((AppListItemData) list.getItemAtPosition(10)).getName());
	}

	/** A finger drawn down the view from its top. */
	static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 150; y <= 1250; y += 100) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1250, 0));
	}

	@Test
	public void listsFromSideMenu() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();

		// 游戏排行: online games by downloads, then the single-player tab
		Activity ranking = AppRun.openFromMenu(main, "游戏排行");
		ViewPager pager = (ViewPager) ranking.findViewById(R.id.viewpager_game_list);
		GameHomeTest.waitText(pager, 0, R.id.listview_onlinegame_list, "剑侠情缘手游");
		ranking.findViewById(R.id.game_list_pcgame).performClick();
		pagesToEnd((ListView) GameHomeTest.page(pager, 1).findViewById(R.id.listview_onlinegame_list), 10, 31);

		// 必玩游戏: 12 games, 10 a page
		Activity necessary = AppRun.openFromMenu(main, "必玩游戏");
		pagesToEnd((ListView) necessary.findViewById(R.id.crack_list), 10, 12);

		// 破解游戏: the 9 cracked games
		Activity crack = AppRun.openFromMenu(main, "破解游戏");
		waitRows((ListView) crack.findViewById(R.id.crack_list), 9);
	}
}
