package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.rensavik.androidbox.view.GalleryExt;

/** J2–J5: gift home, all gifts paged, gift detail and claim, the game of a gift. */
@RunWith(RobolectricTestRunner.class)
public class GiftsTest {

	@Before
	public void server() {
		AppRun.startServer();
	}

	/** The screen an activity (or, from a tab page, the application) started last. */
	static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull(next);
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	static void waitUntil(Callable<Boolean> condition) throws Exception {
		assertTrue(AppRun.waitFor(condition));
	}

	static void waitText(final View root, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppRun.texts(root).contains(text);
			}
		});
	}

	static Dialog waitDialog() throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return ShadowDialog.getLatestDialog();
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

	static ListView hotList(TabActivity main) throws Exception {
		final ListView hot = (ListView) main.getLocalActivityManager().getActivity("index").findViewById(R.id.djgifitlist);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return hot.getChildCount() > 1;
			}
		});
		return hot;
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

	@Test
	public void giftHomeShowsAdBannerListsAndMoreLinks() throws Exception {
		final TabActivity main = (TabActivity) AppRun.launch();
		Activity index = main.getLocalActivityManager().getActivity("index");
		hotList(main);
		final ListView newest = (ListView) index.findViewById(R.id.zxgifitlist);
		waitText(newest, "萌宠小屋独家礼包");
		final LinearLayout top = (LinearLayout) index.findViewById(R.id.scrollcontent);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return top.getChildCount() == 1;
			}
		});
		GalleryExt banner = (GalleryExt) top.findViewById(R.id.banner);
		assertTrue(banner.getAdapter().getCount() > 0);
		banner.performItemClick(null, 0, 0);
		assertEquals(201, follow(index).getIntent().getIntExtra("aid", 0));

		// the ad opens its gift's page
		index.findViewById(R.id.iv_Album_adviseImage2).performClick();
		Activity ad = follow(index);
		assertEquals(GameForGiftListPage.class, ad.getClass());
		waitText(ad.getWindow().getDecorView(), "星辰骑士独家礼包");

		index.findViewById(R.id.newmore).performClick();
		assertEquals(GiftMainPage.class, follow(index).getClass());
		index.findViewById(R.id.newmore1).performClick();
		assertEquals(1, main.getTabHost().getCurrentTab());
	}

	@Test
	public void allGiftsLoadTheNextPageAtTheEndUntilTheLast() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		main.getTabHost().setCurrentTab(1);
		Activity gifts = main.getLocalActivityManager().getActivity("gift");
		final ListView list = (ListView) gifts.findViewById(R.id.listview_novaciate_card);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getFooterViewsCount() == 1;
			}
		});
		assertEquals(1 + 10 + 1, list.getCount());
		scrollToEnd(list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getFooterViewsCount() == 0;
			}
		});
		// 18 gifts: the second page is the last, so its footer goes
		assertEquals(1 + 18, list.getCount());
	}

	@Test
	public void claimNeedsLoginThenCodeIsCopiedKeptAndNotGivenTwice() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		ListView hot = hotList(main);
		hot.getChildAt(1).performClick();
		final Activity gift = follow(main.getLocalActivityManager().getActivity("index"));
		waitText(gift.getWindow().getDecorView(), "幻境勇者至尊礼包");
		View claim = gift.findViewById(R.id.get_code_btn);
		assertEquals(View.VISIBLE, claim.getVisibility());

		// claiming without a login opens the login page
		claim.performClick();
		assertEquals("com.rensavik.androidbox.usermanager.UserLoginPage", shadowOf(gift).getNextStartedActivity()
				.getComponent().getClassName());

		// 我的礼包 in the more pop-up: login first, then the card box
		gift.findViewById(R.id.show_more).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.mygift).performClick();
		Intent toLogin = shadowOf(gift).getNextStartedActivity();
		Activity login = Robolectric.buildActivity(Class.forName(toLogin.getComponent().getClassName())
				.asSubclass(Activity.class), toLogin).setup().get();
		logIn(login, "test", "123456");
		shadowOf(gift).receiveResult(toLogin, 20, null);
		Intent toBox = shadowOf(gift).getNextStartedActivity();
		assertEquals(MyCardPage.class.getName(), toBox.getComponent().getClassName());

		claim.performClick();
		Dialog dialog = waitDialog();
		assertEquals("幻境勇者至尊礼包", ((TextView) dialog.findViewById(R.id.copy_number_name_tv)).getText().toString());
		String code = ((TextView) dialog.findViewById(R.id.copy_number_value_tv)).getText().toString();
		assertTrue(code.startsWith("W0204"));
		dialog.findViewById(R.id.copy_number_btn).performClick();
		ClipboardManager clip = (ClipboardManager) gift.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

		// the server gives no second code: the page shows the one already claimed
		claim.performClick();
		dialog = waitDialog();
		assertEquals("你今天已经领取的卡号", ((TextView) dialog.findViewById(R.id.copy_number_name_tv)).getText().toString());
		assertEquals(code, ((TextView) dialog.findViewById(R.id.copy_number_value_tv)).getText().toString());

		Activity box = Robolectric.buildActivity(MyCardPage.class, toBox).setup().get();
		waitText(box.getWindow().getDecorView(), code);
	}

	@Test
	public void amoyGivesAnUsedCodeOfAnEmptyGift() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		hotList(main).getChildAt(0).performClick();
		Activity gift = follow(main.getLocalActivityManager().getActivity("index"));
		waitText(gift.getWindow().getDecorView(), "淘号");
		gift.findViewById(R.id.amoy_code_btn).performClick();
		Dialog dialog = waitDialog();
		String code = ((TextView) dialog.findViewById(R.id.copy_number_value_tv)).getText().toString();
		assertTrue(code, code.startsWith("T0201"));
	}

	@Test
	public void gameOfAGiftShowsInfoShotsGiftsAndDownload() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		hotList(main).getChildAt(0).performClick();
		final Activity gift = follow(main.getLocalActivityManager().getActivity("index"));
		waitText(gift.getWindow().getDecorView(), "星辰骑士新手礼包");
		gift.findViewById(R.id.game_gift_game_btn).performClick();
		final Activity game = follow(gift);
		assertEquals(GameForGift.class, game.getClass());
		View root = game.getWindow().getDecorView();
		waitText(root, "星辰骑士");
		assertTrue(((GridView) game.findViewById(R.id.jtgrid)).getAdapter().getCount() > 0);
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_gift_download_btn).getVisibility());
		final GridView gifts = (GridView) game.findViewById(R.id.gridlb);
		waitText(gifts, "星辰骑士独家礼包");

		// a gift of the game opens its detail, with the game's other gifts below
		gifts.getChildAt(1).performClick();
		Activity detail = follow(game);
		assertEquals(NoviciateCardDetailPage.class, detail.getClass());
		waitText(detail.findViewById(R.id.card_detail_relative_layout), "星辰骑士新手礼包");
	}
}
