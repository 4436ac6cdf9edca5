/*
 * Exercises the phone cleaner opened from the side menu, with junk files written onto
 * Robolectric's external storage directory and a game installed with a known cache size. Each test
 * first lays out files, then opens 手机清理 and waits for the scan to finish, which shows as the
 * one-key clean button turning visible. The main screen's counts lead to three sub-pages, for
 * caches, trash and APK files, each started through AppRun.next. Cleaning is checked by whether
 * files still exist and by toasts. LateSizes is a shadow that only the
 * cacheSizeAnsweredLateIsInTheScanBeforeItEnds test uses, to answer the package-size query late
 * from another thread.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;

import com.rensavik.androidbox.adapter.CleanApkdapter;

/** The phone cleaner finds the junk that the run puts on the SD card, with sizes, and cleans it. */
@RunWith(RobolectricTestRunner.class)
public class CleanerTest {

	/**
	 * The card's root directory, read per test after startServer has marked the card as mounted.
	 */
	private File sd;

	@Before
	public void server() {
		AppRun.startServer();
		sd = Environment.getExternalStorageDirectory();
	}

	/**
	 * Writes size zero bytes to dir/name, creating dir first; the byte counts are chosen so the
	 * totals come out to known KB figures.
	 */
	static File file(File dir, String name, int size) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** An installed game holding 50 KB of cache. */
	void installCachedGame() throws Exception {
		// The game is both installed and added with its PackageStats, so the size query answers
		// 51200 bytes, which is 50.00 KB.
		PackageInfo game = new PackageInfo();
		game.packageName = "com.demo.cached";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		game.applicationInfo.nonLocalizedLabel = "缓存游戏";
		// sourceDir points at a real 100-byte file under the card's app folder.
		game.applicationInfo.sourceDir = file(new File(sd, "app"), "cached.apk", 100).getPath();
		PackageStats stats = new PackageStats(game.packageName);
		stats.cacheSize = 51200;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(game, stats);
	}

	@Test
	public void sideMenuCleanerScansAndCleansAll() throws Exception {
		// Laid out here are a 2048-byte log, an empty nested folder, a 1024-byte thumbnail and a
		// 3000-byte residue; the junk count below expects 4.
		File log = file(new File(sd, "games/logs"), "run.log", 2048);
		File empty = new File(sd, "emptydir/inner");
		empty.mkdirs();
		File thumb = file(new File(sd, "DCIM/.thumbnails"), "t1.jpg", 1024);
		// a junk folder that the shipped cleanfile rows name (忍者突袭, not installed)
		File residue = file(new File(sd, "ninja/cache"), "c.dat", 3000);
		installCachedGame();

		final Activity clean = AppRun.openFromMenu((TabActivity) AppRun.launch(), "手机清理");
		// The button appears once the file scan is done, and a cache count of "1" means the game's
		// size answer has arrived too.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return clean.findViewById(R.id.btn_clean_Akey).getVisibility() == View.VISIBLE
						&& "1".equals(text(clean, R.id.tv_clean_ram_number));
			}
		}));
		// 51200 / 1024 = 50.00, shown with the unit KB.
		assertEquals("50.00", text(clean, R.id.tv_clean_ram_size));
		assertEquals("KB", text(clean, R.id.tv_clean_ram_size_byte));
		assertEquals("4", text(clean, R.id.tv_clean_laji_number));
		assertEquals("KB", text(clean, R.id.tv_clean_laji_size_byte));

		// the caches page lists the game and clears caches
		clean.findViewById(R.id.rl_clean_ram).performClick();
		Activity caches = AppRun.next(clean);
		assertTrue(AppRun.texts(caches.getWindow().getDecorView()).contains("缓存游戏"));
		caches.findViewById(R.id.btn_clean_Akey).performClick();
		// Clearing caches reports the 50.00 KB freed and switches the page to its no-cache layout.
		assertEquals("清理成功，共释放空间50.00KB", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, caches.findViewById(R.id.layout_clear_noram).getVisibility());
		// The main screen's one-key clean then deletes each junk file and folder laid out above,
		// and the summary reports what was freed.
		clean.findViewById(R.id.btn_clean_Akey).performClick();
		assertFalse(log.exists());
		assertFalse(thumb.exists());
		assertFalse(empty.exists());
		assertFalse(residue.exists());
		assertTrue(text(clean, R.id.tv_clean_comend).startsWith("清理完成,共释放资源"));
	}

	@Test
	public void trashAndApkPagesSelectAllThenDelete() throws Exception {
		File log = file(new File(sd, "games/logs"), "run.log", 2048);
		// shipped residues rows: 龙渊传说's folder becomes junk once it is removed, 星辰骑士's stays
		File residue = file(new File(sd, "longyuan/save"), "c.dat", 3000);
		File kept = file(new File(sd, "xingchen/save"), "s.dat", 1000);
		// packageBroadcast calls the manifest's receivers directly and then idles the looper, so
		// the removal is recorded before the scan starts.
		AppRun.packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game.g101");
		// Two APK files of 5000 and 7000 bytes: 12000 / 1024 = 11.72 KB.
		file(new File(sd, "dl"), "a.apk", 5000);
		file(new File(sd, "dl2"), "b.apk", 7000);
		final Activity clean = AppRun.openFromMenu((TabActivity) AppRun.launch(), "手机清理");
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return clean.findViewById(R.id.btn_clean_Akey).getVisibility() == View.VISIBLE;
			}
		}));

		// residues: a row tapped, then select all and none leaves nothing to delete
		clean.findViewById(R.id.rl_clean_laji).performClick();
		Activity trash = AppRun.next(clean);
		// Only the 2048-byte log counts toward the log size: 2.00KB.
		assertEquals("2.00KB", text(trash, R.id.tv_clean_trash_log_size));
		ListView rows = (ListView) trash.findViewById(R.id.listview_clean_trash);
		assertEquals("龙渊传说数据", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_clean_trash_name)).getText().toString());
		// The row's own check, then select-all clicked twice, leaves nothing selected, which is
		// when btn_clean_Akey_hui shows; a third click selects all again before the delete.
		rows.getChildAt(0).findViewById(R.id.layout_clean_mobile_anliu).performClick();
		View all = trash.findViewById(R.id.check_trash_clear);
		all.performClick();
		all.performClick();
		assertEquals(View.VISIBLE, trash.findViewById(R.id.btn_clean_Akey_hui).getVisibility());
		all.performClick();
		trash.findViewById(R.id.btn_clean_Akey).performClick();
		assertFalse(residue.exists());
		assertTrue(kept.exists());
		assertFalse(log.exists());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("清理成功，共释放空间"));
		assertEquals(View.VISIBLE, trash.findViewById(R.id.layout_clear_notrash).getVisibility());

		// APK files: the checked one is deleted even after its row is reused for the other
		clean.findViewById(R.id.rl_clean_apk).performClick();
		final Activity apks = AppRun.next(clean);
		final ListView list = (ListView) apks.findViewById(R.id.listview_clean_clean);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 2;
			}
		}));
		assertEquals("2", text(apks, R.id.tv_apkfile_number));
		assertEquals("11.72KB", text(apks, R.id.tv_apkfile_size));
		CleanApkdapter adapter = (CleanApkdapter) list.getAdapter();
		File first = new File(adapter.getItem(0).getFilepath());
		File second = new File(adapter.getItem(1).getFilepath());
		// Checking row 0 and then binding item 1 into that same row view, as list recycling does,
		// must not move the check: the delete still removes only the first file.
		list.getChildAt(0).findViewById(R.id.layout_clean_apk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		adapter.getView(1, list.getChildAt(0), list);
		apks.findViewById(R.id.btn_clean_Akey).performClick();
		assertFalse(first.exists());
		assertTrue(second.exists());
		// One APK remains: 2 - 1 = 1.
		assertEquals("1", text(apks, R.id.tv_apkfile_number));
		// Select all then covers the remaining file; with none left, the page swaps its file
		// layout for the empty one.
		apks.findViewById(R.id.check_apk_all).performClick();
		apks.findViewById(R.id.btn_clean_Akey).performClick();
		assertFalse(second.exists());
		assertEquals(View.VISIBLE, apks.findViewById(R.id.layout_clear_noapk).getVisibility());
		assertEquals(View.GONE, apks.findViewById(R.id.layout_clear_yesapk).getVisibility());

		// a new scan finds none; select all there has nothing to do
		clean.findViewById(R.id.rl_clean_apk).performClick();
		final Activity none = AppRun.next(clean);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return none.findViewById(R.id.layout_clear_noapk).getVisibility() == View.VISIBLE;
			}
		}));
		none.findViewById(R.id.check_apk_all).performClick();
	}

	/**
	 * A busy phone answers an app's cache-size query late, from another thread: here once the
	 * thread that asked has ended (or after 2 s).
	 */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class LateSizes extends ShadowApplicationPackageManager {
		@Implementation
		@Override
		protected void getPackageSizeInfoAsUser(final String packageName, final int userId, final Object observer) {
			// The asking thread is kept so the answer waits for it to end, or for 2000 ms at most,
			// the limit given to join.
			final Thread asker = Thread.currentThread();
			new Thread() {
				public void run() {
					try {
						// An interrupt is ignored; the answer is sent either way.
						asker.join(2000);
					} catch (InterruptedException e) {
					}
					// The stock shadow then delivers the sizes to the observer from this other
					// thread.
					LateSizes.super.getPackageSizeInfoAsUser(packageName, userId, observer);
				}
			}.start();
		}
	}

	@Test
	@Config(shadows = LateSizes.class)
	public void cacheSizeAnsweredLateIsInTheScanBeforeItEnds() throws Exception {
		// The log puts junk on the card, so the summary should read that junk can be cleaned.
		file(new File(sd, "games/logs"), "run.log", 2048);
		installCachedGame();

		final Activity clean = AppRun.openFromMenu((TabActivity) AppRun.launch(), "手机清理");
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return clean.findViewById(R.id.btn_clean_Akey).getVisibility() == View.VISIBLE
						&& "1".equals(text(clean, R.id.tv_clean_ram_number));
			}
		}));
		// An extra idle runs whatever the late size answer posted; the summary must still be
		// correct after it, and the trash entry must start CleanTrashPage.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("垃圾可清理", text(clean, R.id.tv_clean_comend));
		clean.findViewById(R.id.rl_clean_laji).performClick();
		assertEquals(CleanTrashPage.class.getName(), shadowOf(clean).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyCardIsBestState() throws Exception {
		final Activity clean = AppRun.openFromMenu((TabActivity) AppRun.launch(), "手机清理");
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "您手机已达最佳状态，无垃圾文件!".equals(text(clean, R.id.tv_clean_comend));
			}
		}));
		clean.findViewById(R.id.rl_clean_ram).performClick();
		assertEquals("无垃圾项，无需清理", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(clean).getNextStartedActivity());
	}
}
