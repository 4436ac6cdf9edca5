package com.rensavik.androidbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.WebStandIn;

/** Test support: the server stand-in, the app's start as Android does it, and waiting on the looper. */
public class AppRun {

	/** A fresh server stand-in, with Java's proxy setting pointing the app's hosts at it. */
	public static void startServer() {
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

	/** Opens the side menu from the page in front and taps the entry; returns the screen it starts. */
	public static Activity openFromMenu(TabActivity main, String entry) throws Exception {
		main.getCurrentActivity().findViewById(menuButton(main.getTabHost().getCurrentTab())).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup menu = (ViewGroup) main.findViewById(R.id.left_menu);
		for (int i = 0; i < menu.getChildCount(); i++) {
			View item = menu.getChildAt(i);
			if (item instanceof TextView && entry.equals(((TextView) item).getText().toString())) {
				item.performClick();
				return next(main);
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}

	private static int menuButton(int tab) {
		return new int[] { R.id.gift_menu_cebianlan, R.id.gift_menu_cebianlan, R.id.menu_gamemain_cebianlan, R.id.menu_cebianlan }[tab];
	}

	/** The screen that the activity started last, started as Android would. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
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
