package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.rensavik.androidbox.services.RunGameTimerService;
import com.rensavik.androidbox.sqlite.InstalledGameDao;

import server.WebStandIn;

/** My games, play-time tracking, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class MyGamesTest {

	@Before
	public void server() {
		AppRun.startServer();
	}

	/** MainPage, tab 2: the game home with its 精选 page. */
	static Activity gamesTab() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		final Activity games = AppRun.tab(main, 2);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The my-games button exists only once the games tab's content has been built.
				return games.findViewById(R.id.tv_index_mygame) != null;
			}
		});
		return games;
	}

	/** 精选 → 我的游戏 */
	static Activity openMyGames(Activity games) throws Exception {
		games.findViewById(R.id.tv_index_mygame).performClick();
		return AppRun.next(games);
	}

	/** The game in front, once the play-time service has seen it. */
	static void playing(final String pkg) throws Exception {
		AppRun.inFront(pkg);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The timer service keeps the package it is timing in a static field, which stays
				// null while no game is in front.
				return pkg.equals(RunGameTimerService.runningAppName);
			}
		});
	}

	/** On the add page, the row of 龙渊传说 tapped: the submit button shows. */
	static View pickRow(Activity add) throws Exception {
		ListView list = (ListView) add.findViewById(R.id.listview_mygame_add);
		AppRun.waitText(list, "龙渊传说");
		int row = 0;
		// Searches only the rows currently laid out, matching on their texts.
		while (!AppRun.texts(list.getChildAt(row)).contains("龙渊传说")) {
			row++;
		}
		// The row index serves as both position and id for the click.
		list.performItemClick(list.getChildAt(row), row, row);
		// Runs the click's posted work, so the submit buttons have switched before their
		// visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, add.findViewById(R.id.btn_addmygame_submit).getVisibility());
		return list.getChildAt(row);
	}

	@Test
	public void addedGameIsSavedAndPlayTimePageNeedsLogin() throws Exception {
		AppRun.installApp("com.example.game.g101", "龙渊传说");
		final Activity myGames = openMyGames(gamesTab());
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return myGames.findViewById(R.id.mygame_none_result_layout).getVisibility() == View.VISIBLE;
			}
		});

		myGames.findViewById(R.id.iv_mygame_add).performClick();
		final Activity add = AppRun.next(myGames);
		// nothing picked yet: only the grey 提交
		assertEquals(View.GONE, add.findViewById(R.id.btn_addmygame_submit).getVisibility());
		assertEquals(View.VISIBLE, add.findViewById(R.id.btn_addmygame_submit_hui).getVisibility());
		pickRow(add);
		// with the server down the add fails, and its loading dialog goes away
		WebStandIn.stop();
		add.findViewById(R.id.btn_addmygame_submit).performClick();
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "添加失败，请检查网络是否正常".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After the failed add, the loading dialog must be closed and not left on screen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		WebStandIn.startWithProxy();
		add.findViewById(R.id.btn_addmygame_submit).performClick();
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return add.isFinishing();
			}
		});
		// saved with the server's yes, and the open page refreshed
		AppRun.waitText(myGames.findViewById(R.id.listview_mygame2), "龙渊传说");
		// The new row starts at zero seconds played.
		assertTrue(AppRun.texts(myGames.findViewById(R.id.listview_mygame2)).contains("已畅玩0秒"));

		// play time: login first, then the user's page
		myGames.findViewById(R.id.btn_playgame).performClick();
		// The first tap opens the login page instead. After logging in there, the second tap opens
		// the user's play-time page.
		AppRun.logIn(AppRun.next(myGames), "test", "123456");
		myGames.findViewById(R.id.btn_playgame).performClick();
		final Activity played = AppRun.next(myGames);
		assertEquals("UserCenterPlaygamePage", played.getClass().getSimpleName());
		AppRun.waitText(played.findViewById(R.id.tv_playgame_name), "test");
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return played.findViewById(R.id.playgame_none_result_layout).getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void timeInGameIsSavedReportedAndShown() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		AppRun.installApp("com.example.game.g101", "龙渊传说");
		Activity games = gamesTab();
		// Sends the install broadcast so that the app records the package, then waits for it in
		// the dao.
		AppRun.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game.g101");
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return InstalledGameDao.getInstance(app).getAllInstalledName().contains("com.example.game.g101");
			}
		});
		Activity myGames = openMyGames(games);
		final View list = myGames.findViewById(R.id.listview_mygame);
		AppRun.waitText(list, "已畅玩0秒");

		// the phone unlocked: the manifest's receiver starts the services
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// Lets the receiver run and start its services before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		List<ServiceController<? extends Service>> services = AppRun.startedServices();
		// The unlock broadcast must start exactly two services.
		assertEquals(2, services.size());
		playing("com.example.game.g101");
		// Staying in front for 1.5 s lets at least one whole second be counted.
		AppRun.idle(1500);
		// Bringing another app to the front ends the game's session, which saves and reports its
		// time.
		AppRun.inFront("com.android.launcher");
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (String text : AppRun.texts(list)) {
					// A leading digit of 1 to 9 leaves out 0 seconds, so only a time of one second
					// or more matches.
					if (text.matches("已畅玩[1-9]\\d*秒")) {
						return true;
					}
				}
				return false;
			}
		});
		// reported for the user not logged in (uid 0)
		JSONObject played = new JSONObject(serverGet("http://zhushouapi.gameportal.example/index.php?m=play&a=history&uid=0&order=lasttime"))
				.getJSONArray("list").getJSONObject(0);
		// Ordered by last time, the first history entry is the game with id 101.
		assertEquals(101, played.getInt("id"));
		assertTrue(played.getInt("playtime") >= 1);
		// Destroys the services the receiver started, so they stop before the test ends.
		for (ServiceController<? extends Service> service : services) {
			service.destroy();
		}
	}

	@Test
	public void playTimeGoesOnlyToTheGameInFront() throws Exception {
		InstalledGameDao dao = InstalledGameDao.getInstance(RuntimeEnvironment.getApplication());
		dao.saveFloatlayerData(AppRun.game(101, "龙渊传说", "com.example.game.g101"));
		dao.saveFloatlayerData(AppRun.game(102, "星辰骑士", "com.example.game.g102"));
		dao.saveFloatlayerData(AppRun.game(103, "幻境勇者", "com.example.game.g103"));
		// Starts the timer service by hand, with flags 0 and start id 1, without the unlock
		// broadcast.
		ServiceController<RunGameTimerService> timer = Robolectric.buildService(RunGameTimerService.class).create().startCommand(0, 1);
		try {
			// an app that is no game is not timed
			AppRun.inFront("com.example.browser");
			AppRun.idle(1200);
			assertEquals(null, RunGameTimerService.runningAppName);

			playing("com.example.game.g101");
			AppRun.idle(1200);
			// switching games saves the first one's time
			playing("com.example.game.g102");
			// Switching to the second game has already saved the first game's time, and the second
			// game starts at 0.
			int first = dao.getFloatLayerData("com.example.game.g101").getPlaytime();
			assertTrue(first >= 1);
			assertEquals(0, dao.getFloatLayerData("com.example.game.g102").getPlaytime().intValue());
			AppRun.idle(1200);
			AppRun.inFront("com.example.browser");
			AppRun.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return RunGameTimerService.runningAppName == null;
				}
			});
			assertTrue(dao.getFloatLayerData("com.example.game.g102").getPlaytime() >= 1);
			// The first game's time stays as it was while the second game runs.
			assertEquals(first, dao.getFloatLayerData("com.example.game.g101").getPlaytime().intValue());
			// The third game was never in front, so its time stays 0.
			assertEquals(0, dao.getFloatLayerData("com.example.game.g103").getPlaytime().intValue());
		} finally {
			timer.destroy();
		}
	}

	@Test
	public void aRowTappedThenUncheckedLeavesNothingToSubmit() throws Exception {
		AppRun.installApp("com.example.game.g101", "龙渊传说");
		final Activity add = Robolectric.buildActivity(MyGameAddPage.class).setup().get();
		// the same row's box, unchecked by hand
		pickRow(add).findViewById(R.id.checkBox_select_game).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, add.findViewById(R.id.btn_addmygame_submit).getVisibility());
		assertEquals(View.VISIBLE, add.findViewById(R.id.btn_addmygame_submit_hui).getVisibility());
	}

	/** What the server stand-in answers to a GET. */
	static String serverGet(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			// The "\A" delimiter makes the whole answer one token. An empty answer makes next()
			// throw NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			// Closes the stream even when reading throws.
			in.close();
		}
	}
}
