package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My card box from the 发现 page: the user's codes, paged; copy; delete on the server. */
@RunWith(RobolectricTestRunner.class)
public class CardBoxTest {

	@Before
	public void server() {
		AppRun.startServer();
	}

	/** 玩家2001 holds a code of each of the 18 gifts: two pages. */
	private static ListView openCardBox(Activity find) throws Exception {
		find.findViewById(R.id.rl_find_mygift).performClick();
		// AppRun.next builds the recorded intent's activity through setup, so the box is already
		// created and resumed here.
		Activity box = AppRun.next(find);
		assertEquals(MyCardPage.class, box.getClass());
		final ListView list = (ListView) box.findViewById(R.id.mycard_gift_list_view);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getChildCount() > 0;
			}
		});
		return list;
	}

	private static AlertDialog longPress(ListView list, int position) {
		// The listener is called directly with getChildAt(position), a child index, so this only
		// matches the adapter position while the list is scrolled to its top.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
				list.getItemIdAtPosition(position));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void cardBoxListsPagesCopiesAndDeletesOnTheServer() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		// Tab 3 is the 发现 page; its login entry starts the login screen, and logIn waits for that
		// screen to finish with result 20.
		Activity find = AppRun.tab(main, 3);
		find.findViewById(R.id.tv_login).performClick();
		AppRun.logIn(AppRun.next(find), "玩家2001", "pass2001");

		final ListView list = openCardBox(find);
		// While more codes remain, a page shows 10 gifts plus one footer row: 10 + 1 = 11.
		assertEquals(10 + 1, list.getCount());
		// Reaching the end asks for page two; once the other 8 of the 18 codes arrive, the footer
		// is removed, so the count is 18 with no footer.
		AppRun.scrollToEnd(list);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getFooterViewsCount() == 0;
			}
		});
		assertEquals(18, list.getCount());

		// copy
		String code = ((TextView) list.getChildAt(0).findViewById(R.id.giftno_list_item_cardNo_text)).getText().toString();
		assertEquals("T0201WK3DEGZD", code);
		// Item 0 of the long-press menu copies the code; item 1 deletes it.
		shadowOf(longPress(list, 0)).clickOnItem(0);
		ClipboardManager clip = (ClipboardManager) list.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());

		// delete, after the question
		shadowOf(longPress(list, 0)).clickOnItem(1);
		// Delete asks first, and the row stays until the positive button is clicked and the
		// server's answer shows as a toast.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要删除此礼包卡号?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "礼包卡号删除成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// One code is gone from the list: 18 - 1 = 17.
		assertEquals(17, list.getCount());

		// the server no longer has it
		ListView again = openCardBox(find);
		assertFalse(AppRun.texts(again).contains(code));
		assertTrue(AppRun.texts(again).contains("U0202RFV9X6UE"));
	}

	@Test
	@Config(qualifiers = "w360dp-h400dp-xxhdpi")
	public void scrollingShortOfTheEndLoadsNoPage() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		// Storing uid 2001 and the name here lets the box load that user's codes without going
		// through the login screen.
		main.getSharedPreferences("phoneassist", Context.MODE_PRIVATE).edit().putInt("uid", 2001).putString("userName", "玩家2001").commit();
		final ListView list = openCardBox(AppRun.tab(main, 3));
		assertTrue(list.getLastVisiblePosition() < list.getCount() - 1);
		// A touch scroll followed by idle is how a real scroll ends; the last position is not
		// visible, so no next page may be requested.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The condition should never hold, so this only runs the looper for up to 30 seconds,
		// giving a wrong load time to land before the count is checked.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() != 10 + 1;
			}
		});
		assertEquals(10 + 1, list.getCount());
	}
}
