/*
 * Checks how installed games are compared with the server's versions and how the updates screen
 * handles them. Setup installs two packages, one behind the server and one level with it, so the
 * check in the discover tab finds exactly one update in FindPage.rowDataList, a static list the
 * tests read directly. The tests then ignore and unignore that update, refuse it while the
 * download slots are full, and switch between the update and ignored lists inside the download
 * manager.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.sqlite.DownFileDao;

import server.WebStandIn;

/** Installed games checked against the server; the updates listed with their size; ignore and unignore. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

	@Before
	public void server() {
		AppRun.startServer();
		// 龙渊传说 is installed one version behind the server's, 幻境勇者 at the server's version
		install("com.example.game.g101", "龙渊传说", 36, "3.1.0");
		install("com.example.game.g103", "幻境勇者", 39, "3.1.3");
	}

	/**
	 * Fills a PackageInfo with its own ApplicationInfo; nonLocalizedLabel gives the app the name
	 * the lists show.
	 */
	static void install(String pkg, String label, int versionCode, String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** 发现 runs the update check; the updates are known once it answers. */
	static TabActivity checked() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		// Tab 3 is the discover page, whose opening runs the update check.
		main.getTabHost().setCurrentTab(3);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// One entry is expected because only the package installed one version behind has
				// an update.
				return FindPage.rowDataList.size() == 1;
			}
		}));
		return main;
	}

	@Test
	public void updateListedThenIgnoredAndUnignored() throws Exception {
		final Activity updates = AppRun.openFromMenu(checked(), "应用更新");
		final ListView list = (ListView) updates.findViewById(R.id.update_list_view);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 1;
			}
		}));
		// The row shows the name, the server's version and the size; the total of 22.3 is this one
		// update's size.
		assertTrue(AppRun.texts(list).containsAll(Arrays.asList("龙渊传说", "V3.1.1", "大小:22.3M")));
		assertEquals("22.3", ((TextView) updates.findViewById(R.id.total_size)).getText().toString());

		// 忽略 from the row's menu: gone from the updates, kept as ignored
		View row = list.getChildAt(0);
		// The item click opens the row's menu, whose ignore entry is clicked next.
		list.performItemClick(row, 0, 0);
		row.findViewById(R.id.rel_hulue).performClick();
		final DownFileDao dao = DownFileDao.getInstance(updates);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Ignoring removes the row and adds the package to the stored ignore list.
				return list.getChildCount() == 0 && dao.getIgnoreUpdateList().contains("com.example.game.g101");
			}
		}));
		// The static list is emptied too.
		assertEquals(0, FindPage.rowDataList.size());

		// 查看已忽略 → 取消忽略: back among the updates
		updates.findViewById(R.id.look_ignored_btn).performClick();
		final Activity ignored = AppRun.next(updates);
		ListView ignoredList = (ListView) ignored.findViewById(R.id.ignored_list_view);
		assertTrue(AppRun.texts(ignoredList).contains("龙渊传说"));
		ignoredList.getChildAt(0).findViewById(R.id.cancel_ignore_btn).performClick();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Cancelling the ignore finishes the ignored screen and empties the ignore list.
				return ignored.isFinishing() && dao.getIgnoreUpdateList().isEmpty();
			}
		}));
		// The package is back in the static update list.
		assertEquals("com.example.game.g101", FindPage.rowDataList.get(0).getPackageName());
	}

	@Test
	public void updateRefusedWhileDownloadsAreFullIsTold() throws Exception {
		Activity updates = AppRun.openFromMenu(checked(), "应用更新");
		final ListView list = (ListView) updates.findViewById(R.id.update_list_view);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 1;
			}
		}));
		// two downloads running, two waiting
		WebStandIn.holdFiles(true);
		DownloadRulesTest.start(DownloadTest.game(102, "星辰骑士", "com.example.game.g102", 38));
		DownloadRulesTest.start(DownloadTest.game(104, "g104", "com.example.game.g104", 40));
		// The wait for two ranged requests makes sure the first two are running before the next
		// two are queued behind them.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DownloadRulesTest.rangedRequests().size() == 2;
			}
		}));
		DownloadRulesTest.start(DownloadTest.game(105, "g105", "com.example.game.g105", 41));
		DownloadRulesTest.start(DownloadTest.game(106, "g106", "com.example.game.g106", 42));

		final View row = list.getChildAt(0);
		// With the slots full, the update is refused with a toast and no waiting state.
		row.findViewById(R.id.update_app_btn).performClick();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "您已有多个下载任务，请稍后下载".equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		assertTrue(row.findViewById(R.id.update_app_btn).isShown());
		assertFalse(row.findViewById(R.id.download_btn_wait).isShown());

		// Releasing the files lets all four downloads finish; the wait ensures none are still
		// running when the test ends.
		WebStandIn.holdFiles(false);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DownloadRulesTest.rangedRequests().size() == 4 && DownloadMessionManager.getDowningSize() == 0;
			}
		}));
	}

	@Test
	public void updatePageOfDownloadManagerSwitchesLists() throws Exception {
		TabActivity main = checked();
		Activity find = main.getLocalActivityManager().getActivity("find");
		find.findViewById(R.id.rl_find_downloads).performClick();
		Activity manager = AppRun.next(find);
		((ViewPager) manager.findViewById(R.id.vPager)).setCurrentItem(1);
		final ListView list = (ListView) manager.findViewById(R.id.update_list_view);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list != null && AppRun.texts(list).contains("龙渊传说");
			}
		}));
		assertEquals("22.3", ((TextView) manager.findViewById(R.id.total_size)).getText().toString());

		View lookIgnored = manager.findViewById(R.id.look_ignored_btn);
		View lookUpdate = manager.findViewById(R.id.look_update_btn);
		// Each button switches to its list layout; the ignored button stays visible after
		// switching back.
		lookIgnored.performClick();
		assertEquals(View.VISIBLE, manager.findViewById(R.id.ignored_list_layout).getVisibility());
		lookUpdate.performClick();
		assertEquals(View.VISIBLE, manager.findViewById(R.id.update_list_layout).getVisibility());
		assertEquals(View.VISIBLE, lookIgnored.getVisibility());
	}
}
