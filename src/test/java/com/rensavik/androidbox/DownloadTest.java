/*
 * Walks one game from the 必玩游戏 list through download, pause, resume, install and launch. Its row,
 * tagged DownloadBox plus the id, holds the buttons whose visibility shown() checks for each
 * state. With WebStandIn.holdFiles(true) the download is paused part-way, and the length stored in
 * FileService must become the start of the resume's Range request. The install is completed
 * through the shadow package manager: the package and a launcher activity are registered and a
 * package-added broadcast is sent. After that the row must offer yianzhuang, and opening it must
 * start the registered activity. game() and shown() are also used by the other download tests.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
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
import org.robolectric.android.controller.ActivityController;

import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.downmanager.DownloadUtil;
import com.rensavik.androidbox.gametools.FileService;

import server.WebStandIn;

/** A game from a list row downloads with progress, survives pause and resume, installs and opens. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Before
	public void server() {
		AppRun.startServer();
	}

	/** A game of the server's catalogue as a plain list item (no download address of its own). */
	static AppListItemData game(int id, String name, String pkg, int versionCode) {
		AppListItemData item = new AppListItemData();
		item.setId(id);
		item.setDid(id);
		item.setName(name);
		item.setToken("t" + id);
		item.setPackageName(pkg);
		item.setVerionCode(versionCode);
		return item;
	}

	/**
	 * Expects the view with the given id inside box; a missing id gives a NullPointerException
	 * rather than false.
	 */
	static boolean shown(View box, int id) {
		return box.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void downloadPauseResumeInstallOpen() throws Exception {
		ActivityController<? extends Activity> controller = AppRun.fromMenu((TabActivity) AppRun.launch(), "必玩游戏");
		final Activity page = controller.get();
		final ListView list = (ListView) page.findViewById(R.id.crack_list);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		}));
		// The first adapter item; its DownloadBox tag finds its row, and its package and version
		// code give the APK path.
		final AppListItemData game = (AppListItemData) list.getAdapter().getItem(0);
		final View box = list.findViewWithTag("DownloadBox" + game.getId());
		final File apk = new File(Environment.getExternalStorageDirectory(), "gamedog/" + game.getPackageName() + "_"
				+ game.getVerionCode() + ".apk");

		// download: half the file arrives, the row shows its progress
		WebStandIn.holdFiles(true);
		box.findViewById(R.id.download_btn_xiazai).performClick();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The pause button and the numprogress view shown together mark the download as
				// running.
				return shown(box, R.id.download_btn_pause) && list.findViewWithTag("numprogress" + game.getId()).isShown();
			}
		}));

		// the download notification leads to the download manager
		Notification notice = shadowOf((NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification("download", 1);
		assertEquals(DownLoadActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

		// pause: the length written so far is stored under the app's download address
		box.findViewById(R.id.download_btn_pause).performClick();
		// zanting is shown as soon as pause is clicked, while the downloader leaves
		// fileDownloaderMap only later.
		assertTrue(shown(box, R.id.download_btn_zanting));
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !DownloadMessionManager.fileDownloaderMap.containsKey(game.getId());
			}
		}));
		WebStandIn.holdFiles(false);
		final FileService records = new FileService(page);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Map<Integer, Long> stored = records.getData(DownloadUtil.getDowmloadUrl(game.getId(), game.getToken()));
				return stored.size() == 1 && stored.get(1) > 0;
			}
		}));
		// The stored length is read once, to compare with the start of the resume's Range request.
		long stored = records.getData(DownloadUtil.getDowmloadUrl(game.getId(), game.getToken())).get(1);

		// resume: the rest is asked from the stored length and the installer opens on the whole APK
		box.findViewById(R.id.download_btn_zanting).performClick();
		final Intent[] installer = new Intent[1];
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				installer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return installer[0] != null;
			}
		}));
		List<String> ranges = new ArrayList<String>(WebStandIn.fileRanges());
		ranges.removeAll(Arrays.asList(""));
		// The size is the text after the last dash. For a 1000-byte APK the ranges are bytes=0-999
		// and then bytes=stored-999, and the file length is 999 + 1.
		String size = ranges.get(0).replaceAll(".*-", "");
		assertEquals(Arrays.asList("bytes=0-" + size, "bytes=" + stored + "-" + size), ranges);
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals(Uri.fromFile(apk), installer[0].getData());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		assertEquals(Long.parseLong(size) + 1, apk.length());
		// The archive parsed from the downloaded file must carry the game's package name and
		// version code.
		PackageInfo archive = page.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
		assertEquals(game.getPackageName(), archive.packageName);
		assertEquals(game.getVerionCode(), archive.versionCode);

		// the system installs it and tells the app; back on the list the row opens the game
		PackageInfo installed = new PackageInfo();
		installed.packageName = archive.packageName;
		installed.versionCode = archive.versionCode;
		installed.versionName = archive.versionName;
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = archive.packageName;
		shadowOf(page.getPackageManager()).installPackage(installed);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = archive.packageName;
		launcher.activityInfo.name = archive.packageName + ".Main";
		launcher.activityInfo.applicationInfo = installed.applicationInfo;
		// The launcher entry matches MAIN with LAUNCHER for this package only, so opening the game
		// later resolves to package.Main.
		shadowOf(page.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(archive.packageName), launcher);
		AppRun.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, archive.packageName);
		// The pause and resume come after the broadcast; the row is then polled until yianzhuang
		// is shown and xiazai hidden.
		controller.pause().resume();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View row = list.findViewWithTag("DownloadBox" + game.getId());
				return row != null && shown(row, R.id.download_btn_yianzhuang) && !shown(row, R.id.download_btn_xiazai);
			}
		}));
		// settings as they start: the installed package's APK is deleted
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !apk.exists();
			}
		}));

		// open runs the game
		list.findViewWithTag("DownloadBox" + game.getId()).findViewById(R.id.download_btn_yianzhuang).performClick();
		final Intent[] opened = new Intent[1];
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return opened[0] != null;
			}
		}));
		// The started intent must name the launcher activity registered above.
		assertEquals(archive.packageName + ".Main", opened[0].getComponent().getClassName());
	}
}
