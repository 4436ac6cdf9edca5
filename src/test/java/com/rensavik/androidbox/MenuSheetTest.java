package com.rensavik.androidbox;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Feedback and the self-update check, from the Menu key's action sheet. */
@RunWith(RobolectricTestRunner.class)
public class MenuSheetTest {
	/**
	 * The launched tab activity, set anew by start before each test.
	 */
	private TabActivity main;

	@Before
	public void start() throws Exception {
		AppRun.startServer();
		main = (TabActivity) AppRun.launch();
	}

	/**
	 * Searches depth-first and returns the first EditText found, or null if the tree has none.
	 */
	private static EditText editText(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof EditText) {
				return (EditText) child;
			}
			// A subtree that holds no EditText gives null, so the search goes on with the next
			// sibling.
			if (child instanceof ViewGroup && editText((ViewGroup) child) != null) {
				return editText((ViewGroup) child);
			}
		}
		return null;
	}

	@Test
	public void feedbackReplyIsKeptInTheConversation() throws Exception {
		// Picks the sheet entry by its label, and the page it starts is then taken with
		// AppRun.next.
		AppRun.chooseInSheet(main, "意见反馈");
		Activity feedback = AppRun.next(main);
		// the rows' texts share the input's id: the input is the one EditText
		editText((ViewGroup) feedback.getWindow().getDecorView()).setText("礼包领不到，请看看");
		feedback.findViewById(R.id.umeng_fb_send).performClick();
		final ListView replies = (ListView) feedback.findViewById(R.id.umeng_fb_reply_list);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppRun.texts(replies).contains("礼包领不到，请看看");
			}
		}));
		// opened again, the conversation still holds the reply
		Activity again = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		// The reply list of a page built on its own, outside the main activity, so the reply can
		// only come from what was kept.
		final ListView kept = (ListView) again.findViewById(R.id.umeng_fb_reply_list);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppRun.texts(kept).contains("礼包领不到，请看看");
			}
		}));
	}

	@Test
	public void updateCheckSaysTheVersionIsTheNewest() throws Exception {
		AppRun.chooseInSheet(main, "检查更新");
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast());
			}
		}));
	}
}
