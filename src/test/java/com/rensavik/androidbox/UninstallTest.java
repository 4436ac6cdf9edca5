/*
 * Checks that the discover tab's uninstall screen lists installed non-system apps and drops one
 * once it is removed. Setup installs one normal and one system package; the test clicks the row's
 * uninstall button, reads the ACTION_DELETE intent the app starts, then plays the system's part:
 * it removes the package and sends the removed broadcast. A download record with an existing APK
 * is saved first, so the test also sees that record survive the removal. The list is checked again
 * after a pause and resume of the same controller.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.ListView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.sqlite.DownFileDao;

/** 发现 → 应用卸载 lists the installed non-system apps; uninstall asks the system, and the app leaves the list. */
@RunWith(RobolectricTestRunner.class)
public class UninstallTest {

	@Before
	public void server() throws Exception {
		AppRun.startServer();
		// Flags 0 make an ordinary app and FLAG_SYSTEM a system one, which must stay out of the
		// list.
		AppRun.install("com.example.game.g101", "龙渊传说", "1.0", 0, File.createTempFile("g101", ".apk"));
		AppRun.install("com.example.sys", "系统设置", "1.0", ApplicationInfo.FLAG_SYSTEM, File.createTempFile("sys", ".apk"));
	}

	@Test
	public void installedAppUninstalledFromList() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		Activity find = AppRun.tab(main, 3);
		find.findViewById(R.id.rl_find_uninstall).performClick();
		// The controller for the started uninstall screen is kept so it can be paused and resumed
		// later.
		ActivityController<? extends Activity> controller = AppRun.started(find);
		final ListView list = (ListView) controller.get().findViewById(R.id.app_list_view);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppRun.texts(list).contains("龙渊传说");
			}
		}));
		assertFalse(AppRun.texts(list).contains("系统设置"));

		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppRun.texts(list.getChildAt(i)).contains("龙渊传说")) {
				list.getChildAt(i).findViewById(R.id.uninstall_app_btn).performClick();
			}
		}
		// The uninstall intent is read from the application's started activities.
		Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// The package is passed as a "package:" URI on the intent's data.
		assertEquals("package:com.example.game.g101", uninstall.getDataString());

		// the system removes it and tells the app; back on the screen the list no longer has it
		DownFileDao downs = DownFileDao.getInstance(RuntimeEnvironment.getApplication());
		AppData downloaded = new AppData();
		downloaded.setPackageName("com.example.game.g101");
		// A real temp file is used so the APK still exists when the removal is handled.
		downloaded.setApkPath(File.createTempFile("g101", ".apk").getPath());
		downs.saveDownloadedData(downloaded);
		// Removing the package from the package manager first means the screen no longer finds it
		// when it reloads.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.game.g101");
		AppRun.packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game.g101");
		// its downloaded APK is still there, so the download record stays, marked to install again
		assertEquals(downloaded.getApkPath(), downs.getDownedAppdata("com.example.game.g101").getApkPath());
		assertEquals(1, downs.getDownedAppdata("com.example.game.g101").getState());
		// Pausing and resuming makes the screen show again; the wait checks that the row is gone
		// afterwards.
		controller.pause().resume();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !AppRun.texts(list).contains("龙渊传说");
			}
		}));
	}
}
