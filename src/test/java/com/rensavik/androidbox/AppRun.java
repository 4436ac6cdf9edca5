package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.WebStandIn;

import com.rensavik.androidbox.common.InstalledGameData;

/** Test support: the server stand-in, the app's start as Android does it, and waiting on the looper. */
public class AppRun {

	/**
	 * A fresh server stand-in, with Java's proxy setting pointing the app's hosts at it; the phone is
	 * on Wi-Fi (on the default mobile network the proxy makes the download code take it for wap)
	 * with its SD card in.
	 */
	public static void startServer() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WebStandIn.startWithProxy();
		resetSingletons();
	}

	/** The app's database singletons keep the first test's context: each test gets new ones. */
	public static void resetSingletons() {
		String[] holders = { "sqlite.DBHelperResidues", "sqlite.DownFileDao", "sqlite.DBHelper", "sqlite.ShareFileDao",
				"sqlite.CollectDataDao", "sqlite.ResiduesDao", "sqlite.InstalledGameDao", "downmanager.DownloadMessionManager" };
		try {
			for (String holder : holders) {
				for (Field field : Class.forName("com.rensavik.androidbox." + holder).getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
							&& field.getType().getName().startsWith("com.rensavik.androidbox.sqlite.")) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
			Field init = Class.forName("com.rensavik.androidbox.gametools.NotifyManager").getDeclaredField("isInit");
			init.setAccessible(true);
			init.setBoolean(null, false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the launcher activity that the manifest names, as Android would. */
	public static Activity launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, launcher).setup().get();
	}

	/** Switches to tab i and returns its page. */
	public static Activity tab(TabActivity main, int i) {
		main.getTabHost().setCurrentTab(i);
		return main.getCurrentActivity();
	}

	/** Opens the side menu from the page in front and taps the entry; returns the screen it starts. */
	public static Activity openFromMenu(TabActivity main, String entry) throws Exception {
		return fromMenu(main, entry).get();
	}

	/** As openFromMenu, for a test that pauses and resumes the screen. */
	public static ActivityController<? extends Activity> fromMenu(TabActivity main, String entry) throws Exception {
		main.getCurrentActivity().findViewById(menuButton(main.getTabHost().getCurrentTab())).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView item = withText(main.findViewById(R.id.left_menu), entry);
		assertNotNull("no menu entry " + entry, item);
		item.performClick();
		return started(main);
	}

	private static int menuButton(int tab) {
		return new int[] { R.id.gift_menu_cebianlan, R.id.gift_menu_cebianlan, R.id.menu_gamemain_cebianlan, R.id.menu_cebianlan }[tab];
	}

	/** The Menu key's action sheet, and its item with that text tapped. */
	public static void chooseInSheet(Activity main, String item) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Dialog sheet = ShadowDialog.getLatestDialog();
		withText(sheet.getWindow().getDecorView(), item).performClick();
	}

	/** The screen that the activity started last, started as Android would. */
	public static Activity next(Activity from) throws Exception {
		return started(from).get();
	}

	/** As next, for a test that pauses and resumes the screen. */
	public static ActivityController<? extends Activity> started(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull(intent);
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The services that the app's start commands asked for, created and started. */
	static List<ServiceController<? extends Service>> startedServices() throws Exception {
		List<ServiceController<? extends Service>> all = new ArrayList<ServiceController<? extends Service>>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			all.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
		}
		return all;
	}

	/**
	 * The system's package broadcast handed to the receivers the manifest declares for its action
	 * (Robolectric registers them without their "package" data scheme, so a sent broadcast would miss them).
	 */
	static void packageBroadcast(String action, String pkg) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action, Uri.parse("package:" + pkg));
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().hasAction(action)) {
				wrapper.getBroadcastReceiver().onReceive(app, intent);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A game on the phone with its APK file, as the package manager lists it. */
	static void installApp(String pkg, String label) throws Exception {
		install(pkg, label, null, 0, new File(RuntimeEnvironment.getApplication().getCacheDir(), pkg + ".apk"));
	}

	/** An app on the phone from its APK file (2 KB, if the file is empty or missing), as the package manager lists it. */
	static void install(String pkg, String label, String versionName, int flags, File apk) throws Exception {
		if (apk.length() == 0) {
			FileOutputStream out = new FileOutputStream(apk);
			out.write(new byte[2048]);
			out.close();
		}
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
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

	/** A game row as the server's game check gives it. */
	static InstalledGameData game(int id, String name, String pkg) {
		InstalledGameData game = new InstalledGameData();
		game.setId(id);
		game.setName(name);
		game.setPackageName(pkg);
		game.setImageUrl("http://www.boxsite.example/uploads/icon/" + pkg + ".png");
		return game;
	}

	/** Runs the main looper until the condition holds, for at most 30 seconds (a busy machine). */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	static void waitUntil(Callable<Boolean> condition) throws Exception {
		assertTrue(waitFor(condition));
	}

	static void waitText(final View view, final String text) throws Exception {
		assertTrue(text, waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(view).contains(text);
			}
		}));
	}

	/** Runs the main looper for a while, for what must not happen. */
	static void idle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** Scrolls the list to its end, and the list tells its scroll listener as a finished scroll does. */
	static void scrollToEnd(final ListView list) throws Exception {
		list.setSelection(list.getCount() - 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getLastVisiblePosition() == list.getCount() - 1;
			}
		});
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The first text view under the view that shows the text. */
	static TextView withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Logs in on the login page as a user types it; the page finishes with result 20. */
	static void logIn(final Activity login, String name, String password) throws Exception {
		((EditText) login.findViewById(R.id.usermanage_username)).setText(name);
		((EditText) login.findViewById(R.id.usermanage_passwd)).setText(password);
		login.findViewById(R.id.usermanage_btn_login).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals(20, shadowOf(login).getResultCode());
	}

	/** Every text shown under the view, in layout order. */
	public static List<String> texts(View view) {
		List<String> all = new ArrayList<String>();
		collect(view, all);
		return all;
	}

	private static void collect(View view, List<String> all) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			all.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), all);
			}
		}
	}
}
