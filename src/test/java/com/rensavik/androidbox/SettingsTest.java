package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.gametools.ApkInstallReceiver;
import com.rensavik.androidbox.sqlite.DownFileDao;

/** The settings switches change what the install and uninstall code does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private File sd;

	@Before
	public void server() {
		AppRun.startServer();
		sd = Environment.getExternalStorageDirectory();
	}

	/** A game downloaded by the app: its record and its APK on the SD card. */
	File downloaded(String pkg) throws Exception {
		File apk = CleanerTest.file(new File(sd, "gamedog"), pkg + ".apk", 4000);
		AppData data = new AppData();
		data.setId(pkg.length());
		data.setName(pkg);
		data.setPackageName(pkg);
		data.setApkPath(apk.getPath());
		data.setState(1);
		DownFileDao.getInstance(RuntimeEnvironment.getApplication()).saveDownloadedData(data);
		return apk;
	}

	/** As ApkUtil.appFile records an APK it handed to the system installer. */
	static File handedToInstaller(File dir, String pkg) throws Exception {
		File apk = CleanerTest.file(dir, pkg + "-setup.apk", 1000);
		HashMap<String, String> entry = new HashMap<String, String>();
		entry.put("package:" + pkg, apk.getAbsolutePath());
		ApkInstallReceiver.installAPK.add(entry);
		return apk;
	}

	@Test
	public void menuSettingsSwitchesChangeInstallCode() throws Exception {
		Activity main = AppRun.launch();
		AppRun.chooseInSheet(main, "设置");
		Activity settings = AppRun.next(main);
		assertTrue(AppRun.texts(settings.getWindow().getDecorView()).contains("安装完成后删除安装包"));
		SharedPreferences sp = settings.getSharedPreferences("phoneassist", Context.MODE_PRIVATE);

		// 安装完成后删除安装包 on (the default): the downloaded APK goes once the game is installed
		final File first = downloaded("com.demo.one");
		AppRun.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.demo.one");
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !first.exists();
			}
		}));

		// switched off: it stays
		settings.findViewById(R.id.setting_delete_bao_btn).performClick();
		assertEquals("false", sp.getString("delete_bao", ""));
		File second = downloaded("com.demo.two");
		AppRun.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.demo.two");
		AppRun.idle(10000);
		assertTrue(second.exists());

		// the data switch: on, an APK handed to the system installer is kept; off, it goes
		File kept = handedToInstaller(sd, "com.demo.three");
		AppRun.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.demo.three");
		assertTrue(kept.exists());
		settings.findViewById(R.id.setting_delete_data_btn).performClick();
		assertEquals("false", sp.getString("delete_data", ""));
		File gone = handedToInstaller(sd, "com.demo.four");
		AppRun.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.demo.four");
		assertFalse(gone.exists());

		// silent install off, then on again
		settings.findViewById(R.id.setting_install_btn).performClick();
		assertEquals("false", sp.getString("install", ""));
		settings.findViewById(R.id.setting_install_btn).performClick();
		assertEquals("", sp.getString("install", "false"));
	}
}
