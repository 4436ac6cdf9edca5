/*
 * Walks the search pages twice, once from the game home tab and once from the gift tab, typing
 * keywords and checking the titles in the result lists. Results arrive asynchronously, so every
 * check first waits through AppRun.waitFor. waitShown waits until a view is on screen and, for
 * lists, has laid-out rows. The private waitFor waits only until a list has a non-empty adapter
 * and is visible. beside() finds views that sit next to a list in the same page.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.rensavik.androidbox.common.DataTypeMap;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Search from the game home: hot keywords, app/strategy/gift results, suggestions, no result. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void server() {
		AppRun.startServer();
	}

	static void waitShown(final View view) throws Exception {
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// isShown needs the view and every ancestor to be visible. A list must also have
				// at least one child, so a list that is shown but still empty keeps the wait
				// going.
				return view.isShown() && (!(view instanceof AbsListView) || ((AbsListView) view).getChildCount() > 0);
			}
		}));
	}

	/** The view with that id inside the page that holds the given list. */
	static View beside(View list, int id) {
		// Looks up the id from the list's parent, which limits the search to the list's own page
		// rather than the whole activity.
		return ((View) list.getParent()).findViewById(id);
	}

	@Test
	public void gameHomeSearchFindsAppsStrategiesAndGifts() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		Activity game = AppRun.tab(main, 2);
		game.findViewById(R.id.search_btn).performClick();
		Activity helper = AppRun.next(game);

		// hot keywords load into the grid; a tap searches that game
		final GridView hot = (GridView) helper.findViewById(R.id.search_hot);
		waitShown(hot);
		assertTrue(AppRun.texts(hot).size() > 0);

		((EditText) helper.findViewById(R.id.search_content_et)).setText("星辰");
		helper.findViewById(R.id.search_sure_btn).performClick();
		Activity result = AppRun.next(helper);

		ListView apps = (ListView) result.findViewById(R.id.search_result_app_list);
		ListView articles = (ListView) result.findViewById(R.id.search_result_strategy_list);
		ListView gifts = (ListView) result.findViewById(R.id.search_result_gift_listview);
		waitShown(apps);
		assertTrue(AppRun.texts(apps).contains("星辰骑士"));
		// the other tabs got the same keyword
		waitFor(articles);
		assertTrue(AppRun.texts(articles).toString(), AppRun.texts(articles).contains("星辰骑士新手入门攻略"));
		result.findViewById(R.id.tv_search_result_gift).performClick();
		waitShown(gifts);
		assertTrue(AppRun.texts(gifts).contains("星辰骑士新手礼包"));

		// a keyword without match shows the no-result text on the gift page
		((EditText) result.findViewById(R.id.search_result_content_et)).setText("没有这个");
		result.findViewById(R.id.search_result_sure_btn).performClick();
		waitShown(beside(gifts, R.id.tv_search_none_result));
		// On no result, both the gift list and its progress view end up GONE, leaving only the
		// no-result text.
		assertEquals(View.GONE, gifts.getVisibility());
		assertEquals(View.GONE, beside(gifts, R.id.progress_search_result_gift).getVisibility());
	}

	private static void waitFor(final ListView list) throws Exception {
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter may still be null before the first result arrives, hence the null
				// check before getCount.
				return list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getVisibility() == View.VISIBLE;
			}
		}));
	}

	@Test
	public void giftListSearchStartsOnGiftsAndSuggestionsSearchAgain() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		Activity giftPage = AppRun.tab(main, 1);
		giftPage.findViewById(R.id.gift_search_btn).performClick();
		Activity helper = AppRun.next(giftPage);
		// The gift tab passes its page type in the "pageType" extra; 0 is only the default when
		// the extra is missing.
		assertEquals(DataTypeMap.PageType.GIFT_PAGE_NEW, helper.getIntent().getIntExtra("pageType", 0));
		((EditText) helper.findViewById(R.id.search_content_et)).setText("钢铁");
		helper.findViewById(R.id.search_sure_btn).performClick();
		Activity result = AppRun.next(helper);

		final ListView gifts = (ListView) result.findViewById(R.id.search_result_gift_listview);
		waitShown(gifts);
		assertTrue(AppRun.texts(gifts).contains("钢铁战魂新手礼包"));

		// typing the start of a shipped game's pinyin shows its title; tapping it searches that name
		EditText box = (EditText) result.findViewById(R.id.search_result_content_et);
		// Typing pinyin initials fills the suggestion list asynchronously, so the test waits for
		// it to be shown with rows before tapping the first one.
		box.setText("hj");
		final ListView suggest = (ListView) result.findViewById(R.id.lv_suggest);
		waitShown(suggest);
		suggest.performItemClick(suggest.getChildAt(0), 0, 0);
		assertEquals("幻境勇者", box.getText().toString());
		assertEquals(View.GONE, suggest.getVisibility());
		// Tapping a suggestion starts a new search, so the test waits until the gift list holds
		// that game's gift.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppRun.texts(gifts).contains("幻境勇者独家礼包");
			}
		}));
	}
}
