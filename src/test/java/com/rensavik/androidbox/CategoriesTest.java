package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Category pickers of the game home, category lists, switching category reloads the list. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	@Before
	public void server() {
		AppRun.startServer();
	}

	/** Taps the row or grid cell that shows the text. */
	static void tap(final AdapterView<?> view, String text) throws Exception {
		// A view with no children has not been filled or laid out yet, so searching it would find
		// nothing.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getChildCount() > 0;
			}
		}));
		for (int i = 0; i < view.getChildCount(); i++) {
			if (AppRun.texts(view.getChildAt(i)).contains(text)) {
				// Child i is the i-th visible row, so its adapter position is offset by the first
				// visible one: first visible 3 and i = 2 give position 5.
				int position = view.getFirstVisiblePosition() + i;
				view.performItemClick(view.getChildAt(i), position, view.getItemIdAtPosition(position));
				return;
			}
		}
		// Only rows on screen are searched; a label scrolled out of view fails here, and the
		// message lists the texts that were seen.
		throw new AssertionError(text + " not in " + AppRun.texts(view));
	}

	/** Waits until the category list shows exactly these games. */
	static void waitGames(final ListView list, final String... names) throws Exception {
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Matching the adapter count rejects a list that still holds an earlier, longer
				// category, and isShown rejects a list whose parent is hidden.
				if (!list.isShown() || list.getAdapter() == null || list.getAdapter().getCount() != names.length) {
					return false;
				}
				// texts skips views that are not VISIBLE and sees only rows on screen, so each
				// name must actually be displayed.
				List<String> shown = AppRun.texts(list);
				for (String name : names) {
					if (!shown.contains(name)) {
						return false;
					}
				}
				return true;
			}
		}));
	}

	@Test
	public void singleAndOnlineCategoriesSwitch() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		// Tab 2 is the game home; in its pager, page 2 is the single-player list and page 1 the
		// online list.
		Activity game = AppRun.tab(main, 2);
		ViewPager pager = (ViewPager) game.findViewById(R.id.vPager);

		// 单机 → 单机分类 → 动作游戏
		game.findViewById(R.id.tv_tab_danji).performClick();
		// Waiting for a known game on page 2 ensures that page's views exist before its category
		// button is looked up.
		GameHomeTest.waitText(pager, 2, R.id.game_list_view, "失落神庙");
		GameHomeTest.page(pager, 2).findViewById(R.id.onlineclass).performClick();
		Activity single = AppRun.next(game);
		ListView classes = (ListView) single.findViewById(R.id.classify_list_view);
		assertEquals(14, classes.getAdapter().getCount());
		tap(classes, "动作游戏");
		Activity sub = AppRun.next(single);
		ListView list = (ListView) sub.findViewById(R.id.classify_subpage_list_view);
		waitGames(list, "忍者突袭", "暗影格斗家", "钢铁战魂");

		// the title opens the picker; another category replaces the list
		TextView title = (TextView) sub.findViewById(R.id.title_img_view);
		assertEquals("动作游戏", title.getText().toString());
		// The title opens a grid picker; choosing another category reloads the same list in place,
		// hides the picker and retitles the page.
		title.performClick();
		AdapterView<?> picker = (AdapterView<?>) sub.findViewById(R.id.danji_grid);
		assertTrue(picker.isShown());
		tap(picker, "冒险游戏");
		waitGames(list, "失落神庙", "迷雾岛探险");
		assertFalse(picker.isShown());
		assertEquals("冒险游戏", title.getText().toString());

		// 网游 → 网游分类 → 策略, then 休闲 from its picker
		game.findViewById(R.id.tv_tab_wangyou).performClick();
		GameHomeTest.waitText(pager, 1, R.id.game_list_view, "剑侠情缘手游");
		GameHomeTest.page(pager, 1).findViewById(R.id.onlineclass).performClick();
		Activity online = AppRun.next(game);
		tap((ListView) online.findViewById(R.id.classify_list_view), "策略");
		sub = AppRun.next(online);
		list = (ListView) sub.findViewById(R.id.classify_subpage_list_view);
		waitGames(list, "列王纷争", "帝国时代OL");
		sub.findViewById(R.id.title_img_view).performClick();
		// The online screen's picker is found as danji_listview rather than the grid, but it opens
		// from the title the same way.
		tap((AdapterView<?>) sub.findViewById(R.id.danji_listview), "休闲");
		waitGames(list, "QQ飞车手", "欢乐钓鱼");
	}

	/** The category page fragment (no screen hosts it yet): its 14 categories, and its 热门推荐 entry. */
	@Test
	public void categoryPageGridAndRecommendLists() throws Exception {
		// the game home's pages go on past 专辑 to the categories
		TabActivity main = (TabActivity) AppRun.launch();
		Activity host = AppRun.tab(main, 2);
		// vpGame is a static field of GameMainPage; item 4 is the categories page, and idling lets
		// the pager build it before its views are searched.
		GameMainPage.vpGame.setCurrentItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		// Taken as AbsListView because this page shows its categories under the same id as the
		// list on the single-player screen.
		AbsListView grid = (AbsListView) host.findViewById(R.id.classify_list_view);
		assertEquals(14, grid.getAdapter().getCount());
		tap(grid, "竞速游戏");
		Activity sub = AppRun.next(host);
		waitGames((ListView) sub.findViewById(R.id.classify_subpage_list_view), "山地摩托", "极速狂飙");

		// The hot-recommend entry opens a page with separate single-player and online lists, so
		// the test waits until both are filled.
		host.findViewById(R.id.hotrecommend).performClick();
		Activity recommend = AppRun.next(host);
		assertEquals("单机推荐", ((TextView) recommend.findViewById(R.id.txt_danji)).getText().toString());
		final ListView danji = (ListView) recommend.findViewById(R.id.list_danji);
		final ListView online = (ListView) recommend.findViewById(R.id.list_online);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return danji.isShown() && online.isShown() && AppRun.texts(danji).contains("幻境勇者")
						&& AppRun.texts(online).contains("龙城OL");
			}
		}));
		// An online game must not appear in the single-player list, which shows the two lists are
		// filled separately.
		assertFalse(AppRun.texts(danji).contains("龙城OL"));
	}
}
