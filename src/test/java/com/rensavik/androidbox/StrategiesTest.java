/*
 * Exercises the strategies screens: a game's list opened from its detail, an article with related
 * ones that reload in place, paging by pull gestures, a search that reaches the same articles, and
 * the download buttons when a recorded APK file is missing. strategies() is the shared path from
 * detail to a loaded list, and drag() builds the touch gestures the pull view needs. Each test
 * starts from a fresh server, and the one that stops the server does so only after reaching the
 * list.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.WebStandIn;

import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.AppNewsListData;
import com.rensavik.androidbox.fragment.AppStrategyFragment;
import com.rensavik.androidbox.sqlite.DownFileDao;

/** A game's strategies from its detail, paged; an article with its related ones; a searched strategy. */
@RunWith(RobolectricTestRunner.class)
public class StrategiesTest {

	@Before
	public void server() {
		AppRun.startServer();
	}

	/** 暗影格斗家's strategies list, opened from its detail's 查看更多 and loaded. */
	static Activity strategies() throws Exception {
		// Opens the detail through AppDetailTest.openGame; the wait on "查看更多" makes sure the
		// strategy section has loaded before its looks button is clicked.
		Activity detail = AppDetailTest.openGame(2, "暗影格斗家");
		AppRun.waitText(detail.findViewById(R.id.gonglue_content).getRootView(), "查看更多");
		detail.findViewById(R.id.looks).performClick();
		// AppRun.next returns the activity the detail started, here the strategy list.
		Activity strategy = AppRun.next(detail);
		AppRun.waitText(strategy.findViewById(R.id.news_list_view), "暗影格斗家副本通关技巧");
		return strategy;
	}

	@Test
	public void strategiesListThenArticleWithItsRelatedOnes() throws Exception {
		Activity strategy = strategies();
		ListView news = (ListView) strategy.findViewById(R.id.news_list_view);
		// The list's header shows the game's type text.
		assertEquals("动作游戏", ((TextView) strategy.findViewById(R.id.app_list_item_size_text)).getText().toString());
		// Clicks the third row by view, position 2 and its id; that row is the article whose title
		// is checked on the next screen.
		news.performItemClick(news.getChildAt(2), 2, news.getItemIdAtPosition(2));

		// the article, its body page and the game's other articles
		Activity article = AppRun.next(strategy);
		View root = article.getWindow().getDecorView();
		AppRun.waitText(article.findViewById(R.id.addlin), "暗影格斗家活动玩法详解");
		assertEquals("暗影格斗家副本通关技巧", ((TextView) article.findViewById(R.id.news_title_text)).getText().toString());
		assertTrue(AppRun.texts(root).contains("2014-08-12 15:30:00"));
		// The body is loaded into the WebView by URL, and the URL ends with the article's aid.
		String body = shadowOf((WebView) article.findViewById(R.id.news_webView)).getLastLoadedUrl();
		assertTrue(body, body.endsWith("aid=319"));
		// a related one loads in its place
		((View) AppRun.withText(article.findViewById(R.id.addlin), "暗影格斗家活动玩法详解").getParent()).performClick();
		final TextView title = (TextView) article.findViewById(R.id.news_title_text);
		// The related article replaces the content of the same activity, so the wait is on the
		// title changing, not on a new activity.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().toString().equals("暗影格斗家活动玩法详解");
			}
		}));

		// its download panel: a pause at once, before the download is on record, pauses
		article.findViewById(R.id.sw_dw_free).performClick();
		article.findViewById(R.id.sw_pause).performClick();
		// Idling the main looper runs the work the two clicks posted before the pause status is
		// checked.
		shadowOf(article.getMainLooper()).idle();
		assertEquals(View.VISIBLE, article.findViewById(R.id.sw_dw_pause_status).getVisibility());
	}

	@Test
	public void articleWithTheServerDownStopsLoading() throws Exception {
		Activity strategy = strategies();
		ListView news = (ListView) strategy.findViewById(R.id.news_list_view);
		// the article's detail fails with the server down: its loading hint goes and a toast says so
		WebStandIn.stop();
		news.performItemClick(news.getChildAt(2), 2, news.getItemIdAtPosition(2));
		final Activity article = AppRun.next(strategy);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return article.findViewById(R.id.loading_tishi).getVisibility() == View.GONE
						&& "加载失败".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** A finger drag over the view, dy pixels down (negative: up). */
	static void drag(View view, int dy) {
		// One DOWN at (300, 1000), twenty MOVE events 10 ms apart, each a twentieth further, then
		// UP at 300 ms; for dy = -1500 the tenth move is at y = 1000 - 750 = 250 and the UP at y =
		// -500.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 1000, 0));
		for (int i = 1; i <= 20; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300, 1000 + dy * i / 20, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 300, 1000 + dy, 0));
	}

	@Test
	public void strategyListPagesOnPullUpAndReloadsOnPullDown() throws Exception {
		Activity detail = AppDetailTest.openGame(2, "画画猜猜");
		AppRun.waitText(detail.findViewById(R.id.gonglue_content).getRootView(), "查看更多");
		detail.findViewById(R.id.looks).performClick();
		Activity strategy = AppRun.next(detail);
		final ListView news = (ListView) strategy.findViewById(R.id.news_list_view);
		View pull = strategy.findViewById(R.id.main_pull_refresh_view);
		AppRun.waitText(news, "画画猜猜新手入门攻略");
		// The first page holds 15 entries.
		assertEquals(15, news.getCount());
		// pull up at the end: the next 2 follow
		news.setSelection(14);
		shadowOf(strategy.getMainLooper()).idle();
		drag(pull, -1500);
		// The next page adds 2 entries, so 15 becomes 17.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return news.getCount() == 17;
			}
		}));
		news.setSelection(14);
		shadowOf(strategy.getMainLooper()).idle();
		// Position 16 is the last of the 17, the second entry of the new page.
		assertEquals("画画猜猜第14关通关图解", ((AppNewsListData) news.getItemAtPosition(16)).getTitle());
		// pull down at the top: the list starts again from the first page
		news.setSelection(0);
		shadowOf(strategy.getMainLooper()).idle();
		// Pull down from the top reloads from the first page, so the count falls back to 15.
		drag(pull, 1500);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return news.getCount() == 15;
			}
		}));
		assertEquals("画画猜猜新手入门攻略", ((AppNewsListData) news.getItemAtPosition(0)).getTitle());
	}

	@Test
	public void searchedStrategyOpensWithRelatedOnes() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		Activity game = AppRun.tab(main, 2);
		game.findViewById(R.id.search_btn).performClick();
		Activity helper = AppRun.next(game);
		((EditText) helper.findViewById(R.id.search_content_et)).setText("暗影格斗家");
		helper.findViewById(R.id.search_sure_btn).performClick();
		Activity result = AppRun.next(helper);
		result.findViewById(R.id.tv_search_result_strategy).performClick();
		ListView articles = (ListView) result.findViewById(R.id.search_result_strategy_list);
		AppRun.waitText(articles, "暗影格斗家副本通关技巧");
		// Each row whose texts hold the title is clicked; the wait above ensures the rows are
		// there.
		for (int i = 0; i < articles.getChildCount(); i++) {
			if (AppRun.texts(articles.getChildAt(i)).contains("暗影格斗家副本通关技巧")) {
				articles.performItemClick(articles.getChildAt(i), i, articles.getItemIdAtPosition(i));
			}
		}
		Activity strategy = AppRun.next(result);
		View related = strategy.findViewById(R.id.strategy_detail_relate_item);
		AppRun.waitText(related, "暗影格斗家活动玩法详解");
		assertEquals("暗影格斗家副本通关技巧", ((TextView) strategy.findViewById(R.id.strategy_detail_name_tv)).getText().toString());
		assertEquals("2014-08-12 15:30:00", ((TextView) strategy.findViewById(R.id.strategy_detail_time_tv)).getText().toString());
		// The related area is expected to hold 5 children.
		assertEquals(5, ((android.view.ViewGroup) related).getChildCount());
		((View) AppRun.withText(related, "暗影格斗家活动玩法详解").getParent()).performClick();
		// Unlike the article screen, a related item here opens a new activity.
		Activity next = AppRun.next(strategy);
		AppRun.waitText(next.findViewById(R.id.strategy_detail_name_tv), "暗影格斗家活动玩法详解");
	}

	@Test
	public void strategyPageWithoutTypeOrTokenOffersDownloadWhenApkIsGone() throws Exception {
		final Activity detail = AppDetailTest.openGame(2, "暗影格斗家");
		// a finished download whose APK file was deleted
		AppData done = new AppData();
		// The APK path points into the cache directory, and no file is written there, so the
		// record describes a finished download whose file is gone.
		done.setId(105);
		done.setPackageName("com.example.game.g105");
		done.setApkPath(new File(detail.getCacheDir(), "g105.apk").getPath());
		DownFileDao.getInstance(detail).saveDownloadedData(done);
		// as the detail's "looks" button starts it for a row that sent no type name and no token
		Intent looks = new Intent(detail, AppStrategyFragment.class);
		looks.putExtra("id", 105);
		looks.putExtra("name", "暗影格斗家");
		looks.putExtra("image", "http://www.boxsite.example/uploads/icon/com.example.game.g105.png");
		looks.putExtra("packagename", "com.example.game.g105");
		// The intent carries id, name, image and package name but no type name or token.
		final Activity strategy = Robolectric.buildActivity(AppStrategyFragment.class, looks).setup().get();
		// The page is expected to drop the record for id 105 and show the download button.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DownFileDao.getInstance(detail).getDownloadedData(105) == null
						&& strategy.findViewById(R.id.download_btn_xiazai).getVisibility() == View.VISIBLE;
			}
		}));
		// This wait is not asserted; it gives the install button time to appear, and the asserts
		// below then check that it did not and that download still shows.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return strategy.findViewById(R.id.download_btn_anzhuang).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.VISIBLE, strategy.findViewById(R.id.download_btn_xiazai).getVisibility());
		assertEquals(View.GONE, strategy.findViewById(R.id.download_btn_anzhuang).getVisibility());
	}
}
