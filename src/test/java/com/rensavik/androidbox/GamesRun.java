package com.rensavik.androidbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import com.rensavik.androidbox.common.InstalledGameData;

/** Test support for the game jobs: installed games, the app in front, started screens and services. */
public class GamesRun {

	/** A game on the phone with its APK file, as the package manager lists it. */
	static void installApp(String pkg, String label) throws Exception {
		File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), pkg + ".apk");
		FileOutputStream out = new FileOutputStream(apk);
		out.write(new byte[2048]);
		out.close();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The app in front, as ActivityManager.getRunningTasks reports it. */
	static void inFront(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** The screen that the activity (or the app, for tab pages) started last, built as Android would. */
	static Activity next(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	/** The services that the app's start commands asked for, created and started. */
	static List<ServiceController<? extends Service>> startedServices() throws Exception {
		List<ServiceController<? extends Service>> all = new ArrayList<ServiceController<? extends Service>>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
			all.add(service);
		}
		return all;
	}

	/** AppRun.waitFor, up to three times over for a busy machine. */
	static void waitTrue(Callable<Boolean> condition) throws Exception {
		assertTrue(AppRun.waitFor(condition) || AppRun.waitFor(condition) || AppRun.waitFor(condition));
	}

	static Callable<Boolean> shows(final View view, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return AppRun.texts(view).contains(text);
			}
		};
	}

	static void pause(long ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}

	/**
	 * Android's broadcast for a newly installed package, handed to the manifest's receivers for
	 * its action (Robolectric would miss them for an intent with package data).
	 */
	static void packageAdded(String pkg) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().hasAction(intent.getAction())) {
				wrapper.getBroadcastReceiver().onReceive(app, intent);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A game row as the server's game check gives it. */
	static InstalledGameData game(int id, String name, String pkg) {
		InstalledGameData game = new InstalledGameData();
		game.setId(id);
		game.setName(name);
		game.setPackageName(pkg);
		game.setImageUrl("http://www.boxsite.example/uploads/icon/" + pkg + ".png");
		return game;
	}

	/** What the server stand-in answers to a GET. */
	static String serverGet(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}
}
