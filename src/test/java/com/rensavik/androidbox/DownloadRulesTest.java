/*
 * Tests the rules DownloadMessionManager applies, both directly and through list pages. start()
 * calls startNewDownloadMession on the test thread and returns the state reported before that call
 * returns. rangedRequests keeps only the non-empty entries of WebStandIn.fileRanges(). unzipPack
 * writes a zip onto the SD card, saves a downloaded record pointing at it, and drives 已下载 → 安装 →
 * 确定; the two zip tests differ only in the entry name. The other tests cover the running limit and
 * queue, taking up a broken connection from the bytes already written, and an install whose APK
 * was deleted.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.downmanager.FileDownloader;
import com.rensavik.androidbox.gametools.StateListen;
import com.rensavik.androidbox.sqlite.DownFileDao;

import server.WebStandIn;

/** Two downloads at a time, delete removes file and records, a missing APK is not installed. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

	@Before
	public void server() {
		AppRun.startServer();
	}

	/**
	 * Copies before removing, so the list WebStandIn returns is left unchanged.
	 */
	static List<String> rangedRequests() {
		List<String> ranges = new ArrayList<String>(WebStandIn.fileRanges());
		ranges.removeAll(Arrays.asList(""));
		return ranges;
	}

	/**
	 * Only a state set before startNewDownloadMession returns is seen; answer[0] stays null if the
	 * listener is not called by then.
	 */
	static String start(final AppListItemData item) {
		final String[] answer = new String[1];
		DownloadMessionManager.startNewDownloadMession(item, RuntimeEnvironment.getApplication(), new StateListen() {
			public void state(String option) {
				answer[0] = option;
			}
		});
		return answer[0];
	}

	@Test
	public void atMostTwoRunEvenWhenAQueuedOneIsStopped() throws Exception {
		AppRun.launch();
		WebStandIn.holdFiles(true);
		// plain list items: each is fetched from its app's download address
		assertEquals("等待中", start(DownloadTest.game(101, "龙渊传说", "com.example.game.g101", 37)));
		assertEquals("等待中", start(DownloadTest.game(102, "星辰骑士", "com.example.game.g102", 38)));
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rangedRequests().size() == 2;
			}
		}));
		assertEquals("等待中", start(DownloadTest.game(103, "幻境勇者", "com.example.game.g103", 39)));
		assertEquals("等待中", start(DownloadTest.game(104, "g104", "com.example.game.g104", 40)));
		// The fifth start, 105, answers no while four tasks are held.
		assertEquals("no", start(DownloadTest.game(105, "g105", "com.example.game.g105", 41)));

		// stopping a queued task frees no running place
		DownloadMessionManager.stopDownMisson(103);
		AppRun.idle(1500);
		assertEquals(2, rangedRequests().size());
		assertEquals(2, DownloadMessionManager.getDowningSize());

		// when the two end, the one still queued runs; the stopped one does not
		WebStandIn.holdFiles(false);
		final File dir = new File(Environment.getExternalStorageDirectory(), "gamedog");
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DownloadMessionManager.fileDownloaderMap.isEmpty() && DownloadMessionManager.getDowningSize() == 0;
			}
		}));
		assertTrue(new File(dir, "com.example.game.g104_40.apk").exists());
		assertTrue(new File(dir, "com.example.game.g101_37.apk").exists());
		assertTrue(new File(dir, "com.example.game.g102_38.apk").exists());
		assertEquals(3, rangedRequests().size());
	}

	@Test
	public void connectionBrokenMidwayIsTakenUpWhereItBroke() throws Exception {
		AppRun.launch();
		WebStandIn.holdFiles(true);
		start(DownloadTest.game(101, "龙渊传说", "com.example.game.g101", 37));
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				FileDownloader loader = DownloadMessionManager.fileDownloaderMap.get(101);
				return loader != null && loader.downloadSize > 0;
			}
		}));
		// the connection closes half-way; a retry made before the server is back waits on a silent port
		ServerSocket silent = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		WebStandIn.stop();
		WebStandIn.startWithProxy();
		final File apk = new File(Environment.getExternalStorageDirectory(), "gamedog/com.example.game.g101_37.apk");
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Finished when DownFileDao holds a downloaded record for 101.
				return DownFileDao.getInstance(RuntimeEnvironment.getApplication()).getDownloadedData(101) != null;
			}
		}));
		silent.close();
		// The last ranged request must end at the file's last byte and must not start at 0, so the
		// retry continued from an offset.
		String range = rangedRequests().get(rangedRequests().size() - 1);
		assertEquals(Long.parseLong(range.replaceAll(".*-", "")) + 1, apk.length());
		assertFalse(range.startsWith("bytes=0-"));
	}

	/** Game 107, downloaded as gamedog/pack107.zip holding the entry, unzipped: 已下载 → 安装 → 确定. */
	static File unzipPack(TabActivity main, String entry) throws Exception {
		// the SD card has room to unzip it
		File sd = Environment.getExternalStorageDirectory();
		// Registers 100000 blocks, 50000 of them free and available, for the SD card path before
		// unzipping.
		ShadowStatFs.registerStats(sd, 100000, 50000, 50000);
		File zip = new File(sd, "gamedog/pack107.zip");
		zip.getParentFile().mkdirs();
		// One entry of 4096 zero bytes; the successful case expects the unzipped APK to be 4096
		// bytes long.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry(entry));
		out.write(new byte[4096]);
		out.closeEntry();
		out.close();
		// A downloaded record for id 107 whose apkPath is the zip, saved so the 已下载 list has a
		// g107 row.
		AppData done = new AppData();
		done.setId(107);
		done.setName("g107");
		done.setPackageName("com.example.game.g107");
		done.setVerionCode(1);
		done.setSize(1);
		done.setApkPath(zip.getPath());
		done.setState(1);
		DownFileDao.getInstance(main).saveDownloadedData(done);

		// 已下载 → 安装 → 确定 (it has a data pack)
		final ListView list = (ListView) AppRun.openFromMenu(main, "已下载").findViewById(R.id.list);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppRun.texts(list).contains("g107");
			}
		}));
		// Every child row whose texts contain g107 has its anzhuang_btn clicked.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppRun.texts(list.getChildAt(i)).contains("g107")) {
				list.getChildAt(i).findViewById(R.id.anzhuang_btn).performClick();
			}
		}
		// The dialog is polled until it is showing, and only then confirmed with its positive
		// button.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		}));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return sd;
	}

	@Test
	public void zipPackIsUnzippedOnTheSdCardThenInstalled() throws Exception {
		// a downloaded game that comes as a .zip holding its APK
		File sd = unzipPack((TabActivity) AppRun.launch(), "pack107.apk");
		// The installer is the next started activity: ACTION_VIEW on pack107.apk at the SD card
		// root, 4096 bytes like the zip entry.
		final Intent[] installer = new Intent[1];
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				installer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return installer[0] != null;
			}
		}));
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals(Uri.fromFile(new File(sd, "pack107.apk")), installer[0].getData());
		assertEquals(4096, new File(sd, "pack107.apk").length());
	}

	@Test
	public void zipPackWithoutItsApkSaysSo() throws Exception {
		// the pack holds its APK under another name, so no pack107.apk comes out of it
		unzipPack((TabActivity) AppRun.launch(), "other.apk");
		// No pack107.apk comes out of the pack, so the toast must appear and no activity may be
		// started.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "安装包不存在，请重新下载".equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void installOfAMissingApkIsNotStarted() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		// a game of the 必玩游戏 list downloaded earlier: the installer was offered then
		final File apk = new File(Environment.getExternalStorageDirectory(), "gamedog/com.example.game.g105_41.apk");
		start(DownloadTest.game(105, "暗影格斗家", "com.example.game.g105", 41));
		// Any started activity after this download counts as the installer being offered, and is
		// consumed by getNextStartedActivity.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null;
			}
		}));

		final ListView list = (ListView) AppRun.openFromMenu(main, "必玩游戏").findViewById(R.id.crack_list);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View box = list.findViewWithTag("DownloadBox105");
				return box != null && DownloadTest.shown(box, R.id.download_btn_anzhuang);
			}
		}));
		// Kept so the same record can be saved again later, after the app has dropped it.
		AppData record = DownFileDao.getInstance(list.getContext()).getDownloadedData(105);
		// the APK is deleted behind the app's back, then 安装 is tapped
		assertTrue(apk.delete());
		// Tapping 安装 with the APK gone must switch the row to 下载. After 1500 ms no activity is
		// started, and the record for 105 is removed.
		list.findViewWithTag("DownloadBox105").findViewById(R.id.download_btn_anzhuang).performClick();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DownloadTest.shown(list.findViewWithTag("DownloadBox105"), R.id.download_btn_xiazai);
			}
		}));
		AppRun.idle(1500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNull(DownFileDao.getInstance(list.getContext()).getDownloadedData(105));

		// a record whose APK is gone, shown again: the row offers 下载, not 安装
		DownFileDao.getInstance(list.getContext()).saveDownloadedData(record);
		final ListView again = (ListView) AppRun.openFromMenu(main, "必玩游戏").findViewById(R.id.crack_list);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DownFileDao.getInstance(again.getContext()).getDownloadedData(105) == null;
			}
		}));
		AppRun.idle(1500);
		assertTrue(DownloadTest.shown(again.findViewWithTag("DownloadBox105"), R.id.download_btn_xiazai));
		assertFalse(DownloadTest.shown(again.findViewWithTag("DownloadBox105"), R.id.download_btn_anzhuang));
	}
}
