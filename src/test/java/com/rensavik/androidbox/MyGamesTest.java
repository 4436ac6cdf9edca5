package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.rensavik.androidbox.services.RunGameTimerService;
import com.rensavik.androidbox.sqlite.InstalledGameDao;

/** J23 my games, J24 play-time tracking, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class MyGamesTest {

	@Before
	public void server() {
		AppRun.startServer();
	}

	/** MainPage, tab 2: the game home with its 精选 page. */
	static Activity gamesTab() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		main.getTabHost().setCurrentTab(2);
		final Activity games = main.getLocalActivityManager().getActivity("game");
		GamesRun.waitTrue(new Callable<Boolean>() {
			public Boolean call() {
				return games.findViewById(R.id.tv_index_mygame) != null;
			}
		});
		return games;
	}

	/** 精选 → 我的游戏 */
	static Activity openMyGames(Activity games) throws Exception {
		games.findViewById(R.id.tv_index_mygame).performClick();
		return GamesRun.next(games);
	}

	@Test
	public void addedGameIsSavedAndPlayTimePageNeedsLogin() throws Exception {
		GamesRun.installApp("com.example.game.g101", "龙渊传说");
		final Activity myGames = openMyGames(gamesTab());
		GamesRun.waitTrue(new Callable<Boolean>() {
			public Boolean call() {
				return myGames.findViewById(R.id.mygame_none_result_layout).getVisibility() == View.VISIBLE;
			}
		});

		myGames.findViewById(R.id.iv_mygame_add).performClick();
		final Activity add = GamesRun.next(myGames);
		final ListView list = (ListView) add.findViewById(R.id.listview_mygame_add);
		GamesRun.waitTrue(GamesRun.shows(list, "龙渊传说"));
		int row = 0;
		while (!AppRun.texts(list.getChildAt(row)).contains("龙渊传说")) {
			row++;
		}
		list.performItemClick(list.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, add.findViewById(R.id.btn_addmygame_submit).getVisibility());
		add.findViewById(R.id.btn_addmygame_submit).performClick();
		GamesRun.waitTrue(new Callable<Boolean>() {
			public Boolean call() {
				return add.isFinishing();
			}
		});
		// saved with the server's yes, and the open page refreshed
		GamesRun.waitTrue(GamesRun.shows(myGames.findViewById(R.id.listview_mygame2), "龙渊传说"));
		assertTrue(AppRun.texts(myGames.findViewById(R.id.listview_mygame2)).contains("已畅玩0秒"));

		// play time: login first, then the user's page
		myGames.findViewById(R.id.btn_playgame).performClick();
		final Activity login = GamesRun.next(myGames);
		((EditText) login.findViewById(R.id.usermanage_username)).setText("test");
		((EditText) login.findViewById(R.id.usermanage_passwd)).setText("123456");
		login.findViewById(R.id.usermanage_btn_login).performClick();
		GamesRun.waitTrue(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		myGames.findViewById(R.id.btn_playgame).performClick();
		final Activity played = GamesRun.next(myGames);
		assertEquals("UserCenterPlaygamePage", played.getClass().getSimpleName());
		GamesRun.waitTrue(GamesRun.shows(played.findViewById(R.id.tv_playgame_name), "test"));
		GamesRun.waitTrue(new Callable<Boolean>() {
			public Boolean call() {
				return played.findViewById(R.id.playgame_none_result_layout).getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void timeInGameIsSavedReportedAndShown() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		GamesRun.installApp("com.example.game.g101", "龙渊传说");
		Activity games = gamesTab();
		GamesRun.packageAdded("com.example.game.g101");
		GamesRun.waitTrue(new Callable<Boolean>() {
			public Boolean call() {
				return InstalledGameDao.getInstance(app).getAllInstalledName().contains("com.example.game.g101");
			}
		});
		Activity myGames = openMyGames(games);
		final View list = myGames.findViewById(R.id.listview_mygame);
		GamesRun.waitTrue(GamesRun.shows(list, "已畅玩0秒"));

		// the phone unlocked: the manifest's receiver starts the services
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		List<ServiceController<? extends Service>> services = GamesRun.startedServices();
		assertEquals(2, services.size());
		GamesRun.inFront("com.example.game.g101");
		GamesRun.waitTrue(new Callable<Boolean>() {
			public Boolean call() {
				return "com.example.game.g101".equals(RunGameTimerService.runningAppName);
			}
		});
		GamesRun.pause(1500);
		GamesRun.inFront("com.android.launcher");
		GamesRun.waitTrue(new Callable<Boolean>() {
			public Boolean call() {
				for (String text : AppRun.texts(list)) {
					if (text.matches("已畅玩[1-9]\\d*秒")) {
						return true;
					}
				}
				return false;
			}
		});
		// reported for the user not logged in (uid 0)
		JSONObject played = new JSONObject(GamesRun.serverGet("http://zhushouapi.gameportal.example/index.php?m=play&a=history&uid=0&order=lasttime"))
				.getJSONArray("list").getJSONObject(0);
		assertEquals(101, played.getInt("id"));
		assertTrue(played.getInt("playtime") >= 1);
		for (ServiceController<? extends Service> service : services) {
			service.destroy();
		}
	}

	@Test
	public void playTimeGoesOnlyToTheGameInFront() throws Exception {
		InstalledGameDao dao = InstalledGameDao.getInstance(RuntimeEnvironment.getApplication());
		dao.saveFloatlayerData(GamesRun.game(101, "龙渊传说", "com.example.game.g101"));
		dao.saveFloatlayerData(GamesRun.game(102, "星辰骑士", "com.example.game.g102"));
		dao.saveFloatlayerData(GamesRun.game(103, "幻境勇者", "com.example.game.g103"));
		ServiceController<RunGameTimerService> timer = Robolectric.buildService(RunGameTimerService.class).create().startCommand(0, 1);
		try {
			// an app that is no game is not timed
			GamesRun.inFront("com.example.browser");
			GamesRun.pause(1200);
			assertEquals(null, RunGameTimerService.runningAppName);

			GamesRun.inFront("com.example.game.g101");
			GamesRun.waitTrue(new Callable<Boolean>() {
				public Boolean call() {
					return "com.example.game.g101".equals(RunGameTimerService.runningAppName);
				}
			});
			GamesRun.pause(1200);
			// switching games saves the first one's time
			GamesRun.inFront("com.example.game.g102");
			GamesRun.waitTrue(new Callable<Boolean>() {
				public Boolean call() {
					return "com.example.game.g102".equals(RunGameTimerService.runningAppName);
				}
			});
			int first = dao.getFloatLayerData("com.example.game.g101").getPlaytime();
			assertTrue(first >= 1);
			assertEquals(0, dao.getFloatLayerData("com.example.game.g102").getPlaytime().intValue());
			GamesRun.pause(1200);
			GamesRun.inFront("com.example.browser");
			GamesRun.waitTrue(new Callable<Boolean>() {
				public Boolean call() {
					return RunGameTimerService.runningAppName == null;
				}
			});
			assertTrue(dao.getFloatLayerData("com.example.game.g102").getPlaytime() >= 1);
			assertEquals(first, dao.getFloatLayerData("com.example.game.g101").getPlaytime().intValue());
			assertEquals(0, dao.getFloatLayerData("com.example.game.g103").getPlaytime().intValue());
		} finally {
			timer.destroy();
		}
	}

	@Test
	public void aRowTappedThenUncheckedLeavesNothingToSubmit() throws Exception {
		GamesRun.installApp("com.example.game.g101", "龙渊传说");
		final Activity add = Robolectric.buildActivity(MyGameAddPage.class).setup().get();
		final ListView list = (ListView) add.findViewById(R.id.listview_mygame_add);
		GamesRun.waitTrue(GamesRun.shows(list, "龙渊传说"));
		int row = 0;
		while (!AppRun.texts(list.getChildAt(row)).contains("龙渊传说")) {
			row++;
		}
		list.performItemClick(list.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, add.findViewById(R.id.btn_addmygame_submit).getVisibility());
		// the same row's box, unchecked by hand
		list.getChildAt(row).findViewById(R.id.checkBox_select_game).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, add.findViewById(R.id.btn_addmygame_submit).getVisibility());
		assertEquals(View.VISIBLE, add.findViewById(R.id.btn_addmygame_submit_hui).getVisibility());
	}
}
