/*
 * Drives the account flows through Robolectric against the server that AppRun starts: registration
 * through the agreement page, logging out and back in, a refused password followed by password
 * retrieval, and the daily sign-in on the 发现 tab. Before each test, start() launches a fresh main
 * activity, takes the activity hosted in tab 3, and opens the "phoneassist" preferences, where the
 * uid and score that the tests check are kept. Replies from the server arrive later than the
 * clicks that ask for them, so the tests poll with AppRun.waitUntil, waitText and waitToast
 * instead of asserting at once.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.rensavik.androidbox.usermanager.UserInfoPage;
import com.rensavik.androidbox.usermanager.UserRegistAgreePage;
import com.rensavik.androidbox.usermanager.UserReturnPwdPage;

import server.WebStandIn;

/** Register, log in and out, retrieve the password; the daily sign-in on 发现. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private TabActivity main;
	private Activity find;
	private SharedPreferences prefs;

	@Before
	public void start() throws Exception {
		AppRun.startServer();
		main = (TabActivity) AppRun.launch();
		find = AppRun.tab(main, 3);
		prefs = main.getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
	}

	/**
	 * Polls until the latest toast has exactly this text, so each call comes right after the click
	 * that should raise it.
	 */
	private static void waitToast(final String text) throws Exception {
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void newUserRegistersLogsOutAndInAndSeesItsName() throws Exception {
		find.findViewById(R.id.tv_reg).performClick();
		final Activity regist = AppRun.next(find);
		regist.findViewById(R.id.tv_login_registargen).performClick();
		Activity agreement = AppRun.next(regist);
		assertEquals(UserRegistAgreePage.class, agreement.getClass());
		agreement.findViewById(R.id.btn_reg_contic).performClick();
		// Accepting the agreement finishes only that page, which leaves the registration form open
		// for filling in below.
		assertTrue(agreement.isFinishing());

		((EditText) regist.findViewById(R.id.et_usermanage_username)).setText("new@example.com");
		((EditText) regist.findViewById(R.id.et_regist_passwd)).setText("pw1234");
		((EditText) regist.findViewById(R.id.et_usermanage_nickname)).setText("新玩家");
		((CheckBox) regist.findViewById(R.id.check_zhucexieyi)).setChecked(true);
		regist.findViewById(R.id.btn_usermanage_btn_reg).performClick();
		// A successful registration shows as the form finishing itself, so the result code and uid
		// are read only after that.
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return regist.isFinishing();
			}
		});
		assertEquals(20, shadowOf(regist).getResultCode());
		// A positive uid in preferences is the logged-in state.
		int uid = prefs.getInt("uid", -1);
		assertTrue(uid > 0);
		// cn.gamedog.LOGIN: the side menu shows the user
		final TextView menuName = (TextView) main.findViewById(R.id.left_menu_username);
		AppRun.waitText(menuName, "new@example.com");

		// the user page has the name from the server; logging out clears uid
		find.findViewById(R.id.userright).performClick();
		Activity info = AppRun.next(find);
		assertEquals(UserInfoPage.class, info.getClass());
		AppRun.waitText(info.getWindow().getDecorView(), "新玩家");
		info.findViewById(R.id.user_info_logout).performClick();
		// The default of 0 makes this check fail if logout removed the key instead of writing -1
		// into it.
		assertEquals(-1, prefs.getInt("uid", 0));
		AppRun.waitText(menuName, "未登录");

		find.findViewById(R.id.tv_login).performClick();
		AppRun.logIn(AppRun.next(find), "new@example.com", "pw1234");
		// Logging in again with the same credentials must bring back the uid that registration
		// stored.
		assertEquals(uid, prefs.getInt("uid", -1));
		AppRun.waitText(menuName, "new@example.com");
	}

	@Test
	public void wrongPasswordIsRefusedAndThePasswordCanBeRetrieved() throws Exception {
		find.findViewById(R.id.tv_login).performClick();
		Activity login = AppRun.next(find);
		((EditText) login.findViewById(R.id.usermanage_username)).setText("test");
		((EditText) login.findViewById(R.id.usermanage_passwd)).setText("654321");
		login.findViewById(R.id.usermanage_btn_login).performClick();
		waitToast("密码错误");
		assertFalse(login.isFinishing());
		// Here the default equals the logged-out value, so the check holds whether the key is
		// absent or set to -1.
		assertEquals(-1, prefs.getInt("uid", -1));

		login.findViewById(R.id.tv_login_fogatepwd).performClick();
		final Activity retrieve = AppRun.next(login);
		assertEquals(UserReturnPwdPage.class, retrieve.getClass());
		((EditText) retrieve.findViewById(R.id.usermanage_username_name)).setText("test");
		((EditText) retrieve.findViewById(R.id.usermanage_username_returnpwd)).setText("test@example.com");
		retrieve.findViewById(R.id.btn_login_returnpwd_submit).performClick();
		waitToast("密码已发送到您的邮箱");
		// The retrieval page closes itself once the server accepts the name and mailbox pair.
		assertTrue(retrieve.isFinishing());
	}

	@Test
	public void signInRaisesTheScoreOnceADay() throws Exception {
		find.findViewById(R.id.rl_find_qiandao).performClick();
		// Signing in before logging in is refused with a toast and no call.
		waitToast("请先登录，如未注册，请先注册!");

		find.findViewById(R.id.tv_login).performClick();
		Activity login = AppRun.next(find);
		// with the server down the login fails, its dialog goes away, and the next try logs in
		WebStandIn.stop();
		((EditText) login.findViewById(R.id.usermanage_username)).setText("test");
		((EditText) login.findViewById(R.id.usermanage_passwd)).setText("123456");
		login.findViewById(R.id.usermanage_btn_login).performClick();
		waitToast("请检查网络是否正常,登录失败");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The retry reuses the same login page, so the login page has to stay usable after the
		// failed attempt.
		WebStandIn.startWithProxy();
		AppRun.logIn(login, "test", "123456");
		// The server reports a score of 120 for "test" at login, and signing in adds 10. The new
		// total of 130 shows in the toast, in the 发现 score view and in preferences.
		assertEquals("120", prefs.getString("score", ""));
		find.findViewById(R.id.rl_find_qiandao).performClick();
		waitToast("签到成功，已获得本日签到积分！130");
		assertEquals("130", ((TextView) find.findViewById(R.id.tv_find_userjf)).getText().toString());
		assertEquals("130", prefs.getString("score", ""));

		find.findViewById(R.id.rl_find_qiandao).performClick();
		// A second sign-in on the same day is refused, and the score stays at 130.
		waitToast("您今天已经签到了！");
		assertEquals("130", prefs.getString("score", ""));
	}
}
