/*
 * Drives an app's comment flow from its detail page. commentBox opens the comment tab, then the
 * comment box, and types the given text. Each test then presses comment_sub_btn_sure, logs in
 * through the page AppRun.next returns when needed, and checks the list, toasts or started
 * activities. Two tests hold an ActivityController so a detail can be paused, stopped or destroyed
 * while a comment is outstanding. One test seeds the comment service directly through CyanSdk,
 * using loadTopic and the Ignored listener, before opening the page. The last test posts from
 * CustomDialogActivity and counts its broadcast.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.rensavik.androidbox.common.AppCommentListData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.usermanager.UserLoginPage;
import com.sohu.cyan.android.sdk.api.CallBack;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.AccountInfo;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.sohu.cyan.android.sdk.http.CyanRequestListener;
import com.sohu.cyan.android.sdk.http.response.SubmitResp;
import com.sohu.cyan.android.sdk.http.response.TopicLoadResp;

/** Comments of an app, their replies and likes; the comment box's rules. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	@Before
	public void server() {
		AppRun.startServer();
	}

	/** The detail of the game, on its comment page with the comment box open. */
	static Activity commentBox(String game, String text) throws Exception {
		// Opens the game's detail through AppDetailTest.openGame with 1, then delegates to the
		// two-argument form.
		return commentBox(AppDetailTest.openGame(1, game), text);
	}

	static Activity commentBox(Activity detail, String text) throws Exception {
		// The comment tab is opened, and its 发表评论 text awaited, before dct_commit is clicked; the
		// text is set last. Submitting is left to the caller, so tests can check what happens
		// before and after login.
		detail.findViewById(R.id.tv_app_comment).performClick();
		AppRun.waitText(detail.findViewById(R.id.app_comment_list).getRootView(), "发表评论");
		detail.findViewById(R.id.dct_commit).performClick();
		((EditText) detail.findViewById(R.id.comment_edittext)).setText(text);
		return detail;
	}

	@Test
	public void postReplyAndLikeAComment() throws Exception {
		Activity detail = commentBox("剑侠情缘手游", "画面精美，值得一玩");
		// not logged in: the login page first
		detail.findViewById(R.id.comment_sub_btn_sure).performClick();
		// The first submit without a login starts the login page. AppRun.next yields that page,
		// and AppRun.logIn fills it in.
		AppRun.logIn(AppRun.next(detail), "test", "123456");

		// logged in: the comment is posted and comes back in the list
		detail.findViewById(R.id.dct_commit).performClick();
		// The box is opened again with dct_commit before this second submit; the text typed before
		// login is the one expected back in the list.
		detail.findViewById(R.id.comment_sub_btn_sure).performClick();
		final ListView list = (ListView) detail.findViewById(R.id.app_comment_list);
		AppRun.waitText(list, "画面精美，值得一玩");
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// The poster's user name, test, must also appear among the list's texts.
		assertTrue(AppRun.texts(list).contains("test"));

		// a reply shows under its comment, and not in the comment list
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity replies = AppRun.next(detail);
		((EditText) replies.findViewById(R.id.reply_content)).setText("同意，剧情也不错");
		replies.findViewById(R.id.btn_send).performClick();
		AppRun.waitText(replies.findViewById(R.id.lv_replies), "同意，剧情也不错");
		assertEquals("回复成功！", ShadowToast.getTextOfLatestToast());
		// The replies screen is closed, then the detail and comment tabs are tapped in turn. The
		// list is waited on again, so the absence check runs on the rows shown after switching
		// back.
		replies.finish();
		detail.findViewById(R.id.tv_app_detail).performClick();
		detail.findViewById(R.id.tv_app_comment).performClick();
		AppRun.waitText(list, "画面精美，值得一玩");
		assertTrue(!AppRun.texts(list).contains("同意，剧情也不错"));

		// 顶 raises the count
		final TextView count = (TextView) list.getChildAt(0).findViewById(R.id.ding_count);
		// A fresh comment starts at 0; one tap on ding must turn the count into 1, polled because
		// the change arrives later.
		assertEquals("0", count.getText().toString());
		list.getChildAt(0).findViewById(R.id.ding).performClick();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count.getText().toString().equals("1");
			}
		}));
		assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCommentGoesToTheTopicOfItsOwnPage() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		// The controller is kept so this first detail can be paused and stopped while another
		// game's comment page is opened, then restarted and resumed. The comment typed here must
		// still appear in this page's own list.
		ActivityController<? extends Activity> first = AppDetailTest.gameDetail(main, 1, "剑侠情缘手游");
		Activity detail = commentBox(first.get(), "轻功飞檐走壁很爽快");
		detail.findViewById(R.id.comment_sub_btn_sure).performClick();
		AppRun.logIn(AppRun.next(detail), "test", "123456");
		// another game's comment page, whose topic loads last; then back, posting before the reload answers
		first.pause().stop();
		// Empty text: this only opens 天龙奇侠's comment page, and nothing is submitted from it.
		commentBox(AppDetailTest.openGame(main, 1, "天龙奇侠"), "");
		first.restart().resume();
		detail.findViewById(R.id.dct_commit).performClick();
		detail.findViewById(R.id.comment_sub_btn_sure).performClick();
		AppRun.waitText(detail.findViewById(R.id.app_comment_list), "轻功飞檐走壁很爽快");
	}

	@Test
	public void leavingBeforeTheCommentIsAnsweredIsNoCrash() throws Exception {
		ActivityController<? extends Activity> controller = AppDetailTest.gameDetail((TabActivity) AppRun.launch(), 1, "天龙奇侠");
		Activity detail = commentBox(controller.get(), "门派任务很有意思");
		detail.findViewById(R.id.comment_sub_btn_sure).performClick();
		AppRun.logIn(AppRun.next(detail), "test", "123456");
		detail.findViewById(R.id.dct_commit).performClick();
		detail.findViewById(R.id.comment_sub_btn_sure).performClick();
		// the screen is closed before the comment service answers
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shortCommentIsRefusedAndNoLoginGoesToLogin() throws Exception {
		Activity detail = commentBox("天龙奇侠", "好玩好玩");
		detail.findViewById(R.id.comment_sub_btn_sure).performClick();
		// 好玩好玩 has four characters, one short of the five the toast asks for. The box stays
		// visible and no activity is started.
		assertEquals("评论最少5个字哦", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.comment_dialog).getVisibility());
		assertNull(shadowOf(detail).getNextStartedActivity());

		((EditText) detail.findViewById(R.id.comment_edittext)).setText("好玩好玩！");
		detail.findViewById(R.id.comment_sub_btn_sure).performClick();
		assertEquals(UserLoginPage.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void repliesBeyondTheFirstPageAreListed() throws Exception {
		// a comment that already has 31 replies on the comment service
		CyanSdk sdk = CyanSdk.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		// The account gives the SDK a user to submit under. Both callbacks are empty, so a failure
		// to set it is not reported here.
		AccountInfo account = new AccountInfo();
		account.isv_refer_id = "1002";
		account.nickname = "玩家小明";
		sdk.setAccountInfo(account, new CallBack() {
			public void success() {
			}

			public void error(CyanException e) {
			}
		});
		// The topic for aid 142 is loaded once to get its id, and again after the first comment to
		// read that comment's id from comments.get(0).
		String url = NetAddress.getComment(new String[][] { { "aid", "142" } });
		long topicId = loadTopic(sdk, url).topic_id;
		sdk.submitComment(topicId, "门派平衡做得好", 0L, "", 42, 5, "metadata", new Ignored<SubmitResp>());
		long commentId = loadTopic(sdk, url).comments.get(0).comment_id;
		// i runs from 1 to 31, so 31 replies go under commentId. The replies list must later reach
		// an adapter count of exactly 31.
		for (int i = 1; i <= 31; i++) {
			sdk.submitComment(topicId, "回复第" + i + "楼", commentId, null, 42, 0, "metadata", new Ignored<SubmitResp>());
		}

		Activity detail = AppDetailTest.openGame(1, "天龙奇侠");
		detail.findViewById(R.id.tv_app_comment).performClick();
		ListView list = (ListView) detail.findViewById(R.id.app_comment_list);
		AppRun.waitText(list, "门派平衡做得好");
		list.performItemClick(list.getChildAt(0), 0, 0);
		final ListView replies = (ListView) AppRun.next(detail).findViewById(R.id.lv_replies);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return replies.getAdapter().getCount() == 31;
			}
		}));
	}

	/**
	 * Turns the SDK's callback into a return value: the listener writes the one-slot array, and
	 * waitFor polls it. waitFor's result is not asserted, so if no topic arrives this returns
	 * null, and the caller's field access throws.
	 */
	static TopicLoadResp loadTopic(CyanSdk sdk, String url) throws Exception {
		final TopicLoadResp[] topic = new TopicLoadResp[1];
		sdk.loadTopic("142", url, "天龙奇侠", null, 50, 1, null, 1, 5, new Ignored<TopicLoadResp>() {
			public void onRequestSucceeded(TopicLoadResp data) {
				topic[0] = data;
			}
		});
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return topic[0] != null;
			}
		});
		return topic[0];
	}

	/**
	 * A listener that drops both outcomes; loadTopic overrides only onRequestSucceeded, to capture
	 * the topic.
	 */
	static class Ignored<T> implements CyanRequestListener<T> {
		public void onRequestSucceeded(T data) {
		}

		public void onRequestFailed(CyanException e) {
		}
	}

	@Test
	public void dialogCommentRefreshesTheSharedListAndTellsItsReceivers() throws Exception {
		// The dialog is built for id 105. setup() takes it through create, start and resume before
		// its views are used.
		Intent open = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CustomDialogActivity.class);
		open.putExtra("id", "105");
		Activity dialog = Robolectric.buildActivity(CustomDialogActivity.class, open).setup().get();
		// The receiver is registered before the submit, so the single broadcast is counted; the
		// wait requires exactly one.
		final int[] told = new int[1];
		dialog.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				told[0]++;
			}
		}, new IntentFilter("com.gamedog.phsister.comment"));
		((EditText) dialog.findViewById(R.id.comment_edittext)).setText("打击感很强的格斗游戏");
		dialog.findViewById(R.id.comment_sub_btn_sure).performClick();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return told[0] == 1;
			}
		}));
		// Scans the static appItemList for the posted text; the |= keeps listed true once any
		// entry matches.
		boolean listed = false;
		for (AppCommentListData c : CustomDialogActivity.appItemList) {
			listed |= "打击感很强的格斗游戏".equals(c.getComment());
		}
		assertTrue(listed);
	}
}
