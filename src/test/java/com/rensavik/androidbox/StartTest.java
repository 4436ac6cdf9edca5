package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.security.Permission;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app starts on its tabs with the gift home loaded from the server; menu, sheet and exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Runs before each test so that the launch below has a server to load from.
	 */
	@Before
	public void server() {
		AppRun.startServer();
	}

	@Test
	public void startsOnGiftHomeWithMenuSheetAndExit() throws Exception {
		final TabActivity main = (TabActivity) AppRun.launch();
		// The main screen is expected to hold four tabs; "index" is the tag the gift home is
		// looked up under in the local activity manager.
		assertEquals(4, main.getTabWidget().getChildCount());
		Activity index = main.getLocalActivityManager().getActivity("index");
		final ListView hot = (ListView) index.findViewById(R.id.djgifitlist);
		// The list is not filled when launch returns, so the test waits for rows instead of
		// checking at once.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return hot.getChildCount() > 0;
			}
		}));
		assertTrue(AppRun.texts(hot).contains("星辰骑士新手礼包"));

		// the page's menu button opens the side menu
		index.findViewById(R.id.gift_menu_cebianlan).performClick();
		final View menu = main.findViewById(R.id.left_menu_layout);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return menu.getVisibility() == View.VISIBLE;
			}
		}));
		menu.performClick();

		// Menu opens the action sheet
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The latest dialog is taken to be the sheet the Menu key just opened; it is dismissed
		// before the Back presses.
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertNotNull(sheet);
		assertTrue(sheet.isShowing());
		assertTrue(AppRun.texts(sheet.getWindow().getDecorView()).contains("检查更新"));
		sheet.dismiss();

		// Back twice: the toast first, then the exit
		final int[] exits = new int[1];
		// checkPermission is overridden empty so every other check passes and only checkExit
		// reacts; exits is a one-element array so the anonymous class can change it.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exits[0]++;
				throw new SecurityException("exit");
			}
		});
		try {
			// The first Back only shows the toast; no exit may be counted yet.
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			// The 300 ms pause gives any exit a chance to happen before asserting that none did;
			// the second press then comes while the toast's window is still open.
			Thread.sleep(300);
			assertEquals(0, exits[0]);
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(AppRun.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return exits[0] == 1;
				}
			}));
		} finally {
			// Clearing the manager here restores normal exit handling even when an assertion above
			// fails.
			System.setSecurityManager(null);
		}
	}
}
