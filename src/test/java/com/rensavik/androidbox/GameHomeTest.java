package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.rensavik.androidbox.common.CollectionListItemData;
import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.sqlite.InstalledGameDao;

import server.WebStandIn;

/** Game home and topic albums: the four pages from the server, an album with its apps, paged. */
@RunWith(RobolectricTestRunner.class)
public class GameHomeTest {

	@Before
	public void server() {
		AppRun.startServer();
	}

	/** The root view of page i of the game home's pager. */
	static View page(ViewPager pager, int i) {
		return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
	}

	/** Waits until the view of that id on page i of the pager shows the text. */
	static View waitText(final ViewPager pager, final int i, final int id, final String text) throws Exception {
		assertTrue(text, AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page(pager, i) != null && AppRun.texts(page(pager, i).findViewById(id)).contains(text);
			}
		}));
		return page(pager, i).findViewById(id);
	}

	@Test
	public void gameHomePagesLoadAndAlbumPages() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		final Activity game = AppRun.tab(main, 2);
		final ViewPager pager = (ViewPager) game.findViewById(R.id.vPager);

		// 精选: recommended grid, single-player grid, new games, two album tiles
		View grid = waitText(pager, 0, R.id.bestChoseGrid, "天空之翼");
		assertEquals(12, ((android.widget.GridView) grid).getAdapter().getCount());
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View p = page(pager, 0);
				return ((android.widget.GridView) p.findViewById(R.id.bestChoseGriddanji)).getChildCount() == 8
						&& ((ListView) p.findViewById(R.id.newgamelist)).getChildCount() > 0;
			}
		}));
		waitText(pager, 0, R.id.tv_zhuanti_name1, "经典单机合集");

		// 网游, 单机 and 专辑 pages, each from its header
		game.findViewById(R.id.tv_tab_wangyou).performClick();
		waitText(pager, 1, R.id.game_list_view, "剑侠情缘手游");
		game.findViewById(R.id.tv_tab_danji).performClick();
		waitText(pager, 2, R.id.game_list_view, "失落神庙");
		game.findViewById(R.id.tv_tab_zhuanji).performClick();
		ListView albums = (ListView) waitText(pager, 3, R.id.game_list_view, "中文汉化专题");
		assertEquals(View.GONE, page(pager, 3).findViewById(R.id.loading_tishi).getVisibility());
		assertEquals(3, pager.getCurrentItem());
		assertEquals(0xff3981dd, ((TextView) game.findViewById(R.id.tv_tab_zhuanji)).getCurrentTextColor());
		// the page selected again, as a fast swipe away and back reports it, leaves the headers
		((ViewPager.OnPageChangeListener) game).onPageSelected(3);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0xff3981dd, ((TextView) game.findViewById(R.id.tv_tab_zhuanji)).getCurrentTextColor());

		// The album row opens its page: header and apps, the rest on scrolling to the end
		int row = 0;
		while (!((CollectionListItemData) albums.getAdapter().getItem(row)).getTitle().equals("中文汉化专题")) {
			row++;
		}
		albums.performItemClick(albums.getChildAt(row), row, row);
		Activity album = AppRun.next(game);
		final ListView apps = (ListView) album.findViewById(R.id.collection_subpage_list_view);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return apps.getAdapter() != null && apps.getAdapter().getCount() >= 10 + apps.getHeaderViewsCount();
			}
		}));
		assertTrue(AppRun.texts(apps).contains("中文汉化专题"));
		assertEquals(1, apps.getFooterViewsCount());
		AppRun.scrollToEnd(apps);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// 15 apps in the album: the second page brings the last five and the footer goes
				return apps.getFooterViewsCount() == 0;
			}
		}));
		assertEquals(15 + apps.getHeaderViewsCount(), apps.getAdapter().getCount());
	}

	@Test
	public void lastPlayedGameOpensItsDetailWithItsPackage() throws Exception {
		InstalledGameData played = new InstalledGameData();
		played.setId(101);
		played.setDid(101);
		played.setName("龙渊传说");
		played.setPackageName("com.example.game.g101");
		played.setImageUrl("http://www.boxsite.example/uploads/icon/com.example.game.g101.png");
		played.setZq("true");
		InstalledGameDao.getInstance(RuntimeEnvironment.getApplication()).saveFloatlayerData(played);

		TabActivity main = (TabActivity) AppRun.launch();
		Activity game = AppRun.tab(main, 2);
		ViewPager pager = (ViewPager) game.findViewById(R.id.vPager);
		waitText(pager, 0, R.id.tv_playtime_index_gamename, "龙渊传说");
		page(pager, 0).findViewById(R.id.btn_playtime_index_gamegonglue).performClick();
		Activity detail = AppRun.next(game);
		assertTrue(detail instanceof MainAppDetail);
		assertEquals("com.example.game.g101", MainAppDetail.appData.getPackageName());
	}

	@Test
	public void lastPlayedCardShowsOnceAGameIsPlayed() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		final Activity game = AppRun.tab(main, 2);
		final ViewPager pager = (ViewPager) game.findViewById(R.id.vPager);
		waitText(pager, 0, R.id.layout_lastgame3, "最近没有玩过游戏");
		assertEquals(View.GONE, page(pager, 0).findViewById(R.id.layout_lastgame1).getVisibility());

		// a game played, then back on the game home: its card shows
		InstalledGameDao.getInstance(RuntimeEnvironment.getApplication()).saveFloatlayerData(AppRun.game(101, "龙渊传说", "com.example.game.g101"));
		AppRun.tab(main, 0);
		AppRun.tab(main, 2);
		waitText(pager, 0, R.id.layout_lastgame1, "龙渊传说");
		assertEquals(View.VISIBLE, page(pager, 0).findViewById(R.id.layout_lastgame2).getVisibility());
		assertEquals(View.GONE, page(pager, 0).findViewById(R.id.layout_lastgame3).getVisibility());
	}

	@Test
	public void albumTilesTappedBeforeAnyAlbumCameOpenNothing() throws Exception {
		// server down: the album answer never comes
		WebStandIn.stop();
		TabActivity main = (TabActivity) AppRun.launch();
		Activity game = AppRun.tab(main, 2);
		final ViewPager pager = (ViewPager) game.findViewById(R.id.vPager);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return page(pager, 0) != null;
			}
		});
		page(pager, 0).findViewById(R.id.iv_Album_adviseImage1).performClick();
		page(pager, 0).findViewById(R.id.iv_Album_adviseImage2).performClick();
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	/** With the server down, the game home's 精选 page once its first list failed and showed the retry overlay. */
	static ViewPager failedHome() throws Exception {
		WebStandIn.stop();
		final ViewPager pager = (ViewPager) AppRun.tab((TabActivity) AppRun.launch(), 2).findViewById(R.id.vPager);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return page(pager, 0) != null && page(pager, 0).findViewById(R.id.broken_net_refresh) != null;
			}
		});
		return pager;
	}

	@Test
	public void aListThatComesAfterAnotherFailedShowsThePage() throws Exception {
		final ViewPager pager = failedHome();
		// the server is back before the later lists ask: the first answer takes the overlay away
		WebStandIn.startWithProxy();
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return page(pager, 0).findViewById(R.id.broken_net_refresh) == null;
			}
		});
		assertEquals(View.VISIBLE, page(pager, 0).findViewById(R.id.game_list_view).getVisibility());
	}

	@Test
	public void retryAfterEveryListFailedReloadsThemAll() throws Exception {
		ViewPager pager = failedHome();
		// the single-player and new-game lists fail too, each with its toast
		ShadowToast.reset();
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() >= 2;
			}
		});
		WebStandIn.startWithProxy();
		page(pager, 0).findViewById(R.id.broken_net_refresh).performClick();
		waitText(pager, 0, R.id.bestChoseGrid, "天空之翼");
		waitText(pager, 0, R.id.bestChoseGriddanji, "街霸传奇");
		waitText(pager, 0, R.id.newgamelist, "天龙奇侠");
	}
}
