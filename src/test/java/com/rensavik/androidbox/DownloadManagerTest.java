/*
 * Checks the download manager page, opened with rl_find_downloads on tab 3, against a task left
 * paused mid-file. pausedTask builds that task in several steps. It sets
 * WebStandIn.holdFiles(true), starts the download on a background thread and waits until its
 * FileDownloader has received bytes. It then stops the task, lifts the hold and waits for one
 * positive FileService record under the app's download URL. The first test resumes the task from
 * its row and checks both the byte ranges requested and a later, separate download. The second
 * deletes the task from the row's menu, then checks that the file, the DownFileDao record and the
 * FileService records are all gone.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.downmanager.DownloadUtil;
import com.rensavik.androidbox.downmanager.FileDownloader;
import com.rensavik.androidbox.gametools.FileService;
import com.rensavik.androidbox.gametools.StateListen;
import com.rensavik.androidbox.sqlite.DownFileDao;

import server.WebStandIn;

/** Downloads in the download manager (发现 → 下载管理): a stored task resumes from its row; delete removes file and records. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	@Before
	public void server() {
		AppRun.startServer();
	}

	/** The item's download started, half of it received, then paused: a stored task. */
	static void pausedTask(final AppListItemData item) throws Exception {
		// Set before the download starts and lifted only after stopDownMisson, so the task is
		// stopped part-way through its file.
		WebStandIn.holdFiles(true);
		// Started on its own thread with a listener that ignores state answers; progress is read
		// from fileDownloaderMap instead.
		new Thread() {
			public void run() {
				DownloadMessionManager.startNewDownloadMession(item, RuntimeEnvironment.getApplication(), new StateListen() {
					public void state(String option) {
					}
				});
			}
		}.start();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The map is keyed by item id; the entry is null until the downloader is
				// registered, hence the null check before downloadSize.
				FileDownloader loader = DownloadMessionManager.fileDownloaderMap.get(item.getId());
				return loader != null && loader.downloadSize > 0;
			}
		}));
		// The record is polled afterwards rather than read at once, since the test only requires
		// it to appear after the stop.
		DownloadMessionManager.stopDownMisson(item.getId());
		WebStandIn.holdFiles(false);
		final FileService records = new FileService(RuntimeEnvironment.getApplication());
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Map<Integer, Long> stored = records.getData(DownloadUtil.getDowmloadUrl(item.getId(), item.getToken()));
				// Exactly one entry, under key 1, with a positive length: the stored state a
				// resume starts from.
				return stored.size() == 1 && stored.get(1) > 0;
			}
		}));
	}

	@Test
	public void storedTaskResumesFromDownloadManager() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		AppListItemData stored = DownloadTest.game(101, "龙渊传说", "com.example.game.g101", 37);
		pausedTask(stored);

		// 发现 → 下载管理: the task is listed as downloading, paused
		AppRun.tab(main, 3).findViewById(R.id.rl_find_downloads).performClick();
		// The manager is started from the find tab's activity inside the LocalActivityManager, so
		// AppRun.next is asked of that child activity, not of main.
		Activity manager = AppRun.next(main.getLocalActivityManager().getActivity("find"));
		final ListView list = (ListView) manager.findViewById(R.id.list);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until both the name and a shown down1_list_item_btn are present; the
				// list's first text must then be 正在下载.
				return AppRun.texts(list).contains("龙渊传说") && list.findViewById(R.id.down1_list_item_btn) != null
						&& list.findViewById(R.id.down1_list_item_btn).isShown();
			}
		}));
		assertEquals("正在下载", AppRun.texts(list).get(0));

		// 开始: its address is asked of the server again, the rest arrives and it moves to 已下载
		list.findViewById(R.id.down1_list_item_btn).performClick();
		// The APK is named package_versionCode.apk: game 101 gives com.example.game.g101_37.apk.
		final File apk = new File(Environment.getExternalStorageDirectory(), "gamedog/com.example.game.g101_37.apk");
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<String> texts = AppRun.texts(list);
				// Done only when 已下载 appears, the game's name comes after it in list order, and
				// the file exists.
				return texts.indexOf("已下载") >= 0 && texts.indexOf("龙渊传说") > texts.indexOf("已下载") && apk.exists();
			}
		}));
		List<String> ranges = new ArrayList<String>(WebStandIn.fileRanges());
		// Empty entries are dropped, leaving the ranged requests: exactly two, the first download
		// and the resume.
		ranges.removeAll(Arrays.asList(""));
		assertEquals(2, ranges.size());
		// The resume range ends at the file's last byte, so the length is that end plus 1. For
		// example, a 1000-byte APK ends with -999; it must not start at 0, which shows the stored
		// bytes were kept.
		assertEquals(apk.length(), Long.parseLong(ranges.get(1).replaceAll(".*-", "")) + 1);
		assertFalse(ranges.get(1).startsWith("bytes=0-"));

		// a new download afterwards fetches its own game, not the resumed one's address
		final AppListItemData next = DownloadTest.game(102, "星辰骑士", "com.example.game.g102", 38);
		// A second game started after the resume must fetch its own APK. The wait needs its file
		// to have bytes and its downloader to have left fileDownloaderMap; the archive's package
		// name then must be g102's.
		new Thread() {
			public void run() {
				DownloadMessionManager.startNewDownloadMession(next, RuntimeEnvironment.getApplication(), new StateListen() {
					public void state(String option) {
					}
				});
			}
		}.start();
		final File nextApk = new File(Environment.getExternalStorageDirectory(), "gamedog/com.example.game.g102_38.apk");
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return nextApk.length() > 0 && !DownloadMessionManager.fileDownloaderMap.containsKey(102);
			}
		}));
		assertEquals("com.example.game.g102", manager.getPackageManager().getPackageArchiveInfo(nextApk.getPath(), 0).packageName);
	}
	@Test
	public void deleteInDownloadManagerRemovesFileAndRecords() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		final AppListItemData item = DownloadTest.game(106, "g106", "com.example.game.g106", 42);
		pausedTask(item);
		final File part = new File(Environment.getExternalStorageDirectory(), "gamedog/com.example.game.g106_42.apk");
		assertTrue(part.exists());

		Activity find = AppRun.tab(main, 3);
		find.findViewById(R.id.rl_find_downloads).performClick();
		final ListView list = (ListView) AppRun.next(find).findViewById(R.id.list);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppRun.texts(list).contains("g106");
			}
		}));
		// the row's menu, 删除, 确定
		View row = list.getChildAt(1);
		// The item click opens the row's menu; rel_delete is then found inside that same row view.
		list.performItemClick(row, 1, list.getItemIdAtPosition(1));
		row.findViewById(R.id.rel_delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Deletion happens only after the confirmation dialog's positive button.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final DownFileDao dao = DownFileDao.getInstance(find);
		final FileService records = new FileService(find);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// All three must go: the partial file, DownFileDao's record for 106, and the
				// FileService entry under the download URL.
				return !part.exists() && dao.getDownMissonData(106) == null
						&& records.getData(DownloadUtil.getDowmloadUrl(106, item.getToken())).isEmpty();
			}
		}));
		// FileService is keyed by URL, so it must also hold nothing under the APK's direct file
		// address.
		assertTrue(records.getData("http://www.boxsite.example/apk/com.example.game.g106_42.apk").isEmpty());
	}
}
