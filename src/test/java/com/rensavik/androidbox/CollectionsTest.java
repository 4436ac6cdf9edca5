/*
 * Checks the 我的收藏 page end to end. A game is collected from its detail popup, and a web link is
 * written straight into CollectDataDao; both must then appear in their lists, and each row must
 * open its target. A link row's delete must empty the link table, and collecting the same game
 * twice must leave the page on its empty-result layout. The static helpers toggleCollect,
 * myCollections and waitList are shared by both tests, and AppRun.startServer runs before each
 * one.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.rensavik.androidbox.sqlite.CollectDataDao;

/** Apps collected on their detail page and collected web links, in MyCollectPage. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

	/**
	 * Runs before every test, so each launch and list load below happens after AppRun.startServer
	 * has been called.
	 */
	@Before
	public void server() {
		AppRun.startServer();
	}

	/** Taps 收藏 in the detail's popup. */
	static void toggleCollect(Activity detail) {
		// menu_search opens the detail's popup. The main looper is idled before the popup is
		// looked up, so getLatestPopupWindow sees the window this click opened. Each call toggles
		// the collect state: the first call gives 收藏成功 and a second call on the same detail gives
		// 取消收藏.
		detail.findViewById(R.id.menu_search).performClick();
		shadowOf(detail.getMainLooper()).idle();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.shoucang)
				.performClick();
	}

	/** The side menu's 我的收藏. */
	static Activity myCollections(TabActivity main) throws Exception {
		// Tab 0 is made current first, so the side-menu entry is opened from the same tab
		// whichever tab a test left selected.
		main.getTabHost().setCurrentTab(0);
		return AppRun.openFromMenu(main, "我的收藏");
	}

	/**
	 * Returns the ListView with the given id only once it has at least one child row. assertTrue
	 * fails the test if waitFor returns false, so an empty list stops the test here rather than at
	 * a later getChildAt(0).
	 */
	static ListView waitList(final Activity page, final int id) throws Exception {
		final ListView list = (ListView) page.findViewById(id);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		}));
		return list;
	}

	@Test
	public void collectedAppAndWebLinkAreListedAndOpen() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		Activity detail = AppDetailTest.openGame(main, 2, "暗影格斗家");
		toggleCollect(detail);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// a zone page the floating window collected
		CollectDataDao.getInstance(main).insertWeb("暗影格斗家专区", "http://m.gameportal.example/index.php?m=zq&a=page&did=105", 1);

		Activity collections = myCollections(main);
		ListView games = waitList(collections, R.id.collectgame_list_view);
		assertTrue(AppRun.texts(games).contains("暗影格斗家"));
		// Passes child 0 with its adapter position and item id, as a real tap would. The activity
		// AppRun.next gives for collections must show the game's page text 星河互娱.
		games.performItemClick(games.getChildAt(0), 0, games.getItemIdAtPosition(0));
		Activity again = AppRun.next(collections);
		AppRun.waitText(again.getWindow().getDecorView(), "星河互娱");

		// Switches the same activity to its web tab; listview_collectweb is then waited on in
		// place, without opening a new activity.
		collections.findViewById(R.id.tv_mycollect_web).performClick();
		ListView webs = waitList(collections, R.id.listview_collectweb);
		assertTrue(AppRun.texts(webs).contains("暗影格斗家专区"));
		webs.performItemClick(webs.getChildAt(0), 0, webs.getItemIdAtPosition(0));
		Activity web = AppRun.next(collections);
		assertEquals("http://m.gameportal.example/index.php?m=zq&a=page&did=105",
				shadowOf((WebView) AppDetailTest.findWebView(web.getWindow().getDecorView())).getLastLoadedUrl());

		// the row's delete button removes the link from the database
		webs.getChildAt(0).findViewById(R.id.tv_web_delete).performClick();
		assertTrue(CollectDataDao.getInstance(main).queryCollectWeb().isEmpty());
	}

	@Test
	public void collectThenUncollectLeavesNoGame() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		Activity detail = AppDetailTest.openGame(main, 1, "剑侠情缘手游");
		toggleCollect(detail);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// The second tap on the same detail undoes the first, so no game should remain collected.
		toggleCollect(detail);
		assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());

		final Activity collections = myCollections(main);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The empty-result layout is polled rather than checked at once, because the page
				// fills its lists after opening. The list's adapter count must then be 0.
				return collections.findViewById(R.id.collectgame_none_result_layout).getVisibility() == View.VISIBLE;
			}
		}));
		assertEquals(0, ((ListView) collections.findViewById(R.id.collectgame_list_view)).getCount());
	}
}
