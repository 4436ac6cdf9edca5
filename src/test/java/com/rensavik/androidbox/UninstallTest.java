package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J21: 发现 → 应用卸载 lists the installed non-system apps; uninstall asks the system, and the app leaves the list. */
@RunWith(RobolectricTestRunner.class)
public class UninstallTest {

	@Before
	public void phone() throws Exception {
		new DownloadTest().phone();
		install("com.example.game.g101", "龙渊传说", 0);
		install("com.example.sys", "系统设置", ApplicationInfo.FLAG_SYSTEM);
	}

	static void install(String pkg, String label, int flags) throws Exception {
		File apk = File.createTempFile(pkg, ".apk");
		FileOutputStream out = new FileOutputStream(apk);
		out.write(new byte[2048]);
		out.close();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void installedAppUninstalledFromList() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		main.getTabHost().setCurrentTab(3);
		Activity find = main.getLocalActivityManager().getActivity("find");
		find.findViewById(R.id.rl_find_uninstall).performClick();
		Intent started = shadowOf(find).getNextStartedActivity();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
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
		Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.game.g101", uninstall.getDataString());

		// the system removes it and tells the app; back on the screen the list no longer has it
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.game.g101");
		DownloadTest.packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game.g101");
		controller.pause().resume();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !AppRun.texts(list).contains("龙渊传说");
			}
		}));
	}
}
