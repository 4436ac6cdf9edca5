package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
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

import server.WebStandIn;

/** Gift home, all gifts paged, gift detail and claim, the game of a gift. */
@RunWith(RobolectricTestRunner.class)
public class GiftsTest {

	@Before
	public void server() {
		AppRun.startServer();
	}

	/**
	 * Polls until Robolectric's most recent dialog exists and is showing, then returns it. A
	 * dialog from an earlier step that has already been closed does not count.
	 */
	static Dialog waitDialog() throws Exception {
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	static ListView hotList(TabActivity main) throws Exception {
		// The hot gift list sits in the tab host's "index" activity, not in the tab activity
		// itself.
		final ListView hot = (ListView) main.getLocalActivityManager().getActivity("index").findViewById(R.id.djgifitlist);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// At least two rows, because the tests click child 0 and child 1 of this list.
				return hot.getChildCount() > 1;
			}
		});
		return hot;
	}

	@Test
	public void giftHomeShowsAdBannerListsAndMoreLinks() throws Exception {
		final TabActivity main = (TabActivity) AppRun.launch();
		Activity index = main.getLocalActivityManager().getActivity("index");
		hotList(main);
		final ListView newest = (ListView) index.findViewById(R.id.zxgifitlist);
		// Polls the newest-gifts list for one gift's title, which shows that its data has loaded.
		AppRun.waitText(newest, "萌宠小屋独家礼包");
		final LinearLayout top = (LinearLayout) index.findViewById(R.id.scrollcontent);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The banner container holds exactly one child once the ad banner has been added.
				return top.getChildCount() == 1;
			}
		});
		GalleryExt banner = (GalleryExt) top.findViewById(R.id.banner);
		assertTrue(banner.getAdapter().getCount() > 0);
		// A click on the first banner item must start a page whose intent carries aid 201.
		banner.performItemClick(null, 0, 0);
		assertEquals(201, AppRun.next(index).getIntent().getIntExtra("aid", 0));

		// the ad opens its gift's page
		index.findViewById(R.id.iv_Album_adviseImage2).performClick();
		Activity ad = AppRun.next(index);
		assertEquals(GameForGiftListPage.class, ad.getClass());
		AppRun.waitText(ad.getWindow().getDecorView(), "星辰骑士独家礼包");

		index.findViewById(R.id.newmore).performClick();
		// The first "more" link opens GiftMainPage, while the second only switches the tab host to
		// tab 1.
		assertEquals(GiftMainPage.class, AppRun.next(index).getClass());
		index.findViewById(R.id.newmore1).performClick();
		assertEquals(1, main.getTabHost().getCurrentTab());
	}

	@Test
	public void allGiftsLoadTheNextPageAtTheEndUntilTheLast() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		Activity gifts = AppRun.tab(main, 1);
		final ListView list = (ListView) gifts.findViewById(R.id.listview_novaciate_card);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getFooterViewsCount() == 1;
			}
		});
		// One header, the first page of 10 gifts, and the loading footer.
		assertEquals(1 + 10 + 1, list.getCount());
		AppRun.scrollToEnd(list);
		AppRun.waitUntil(new Callable<Boolean>() {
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
		// Child 1 is the gift whose detail page shows the title checked below.
		hot.getChildAt(1).performClick();
		final Activity gift = AppRun.next(main.getLocalActivityManager().getActivity("index"));
		AppRun.waitText(gift.getWindow().getDecorView(), "幻境勇者至尊礼包");
		View claim = gift.findViewById(R.id.get_code_btn);
		assertEquals(View.VISIBLE, claim.getVisibility());

		// claiming without a login opens the login page
		claim.performClick();
		// Without a login the claim starts the login page and shows no dialog.
		assertEquals("com.rensavik.androidbox.usermanager.UserLoginPage", shadowOf(gift).getNextStartedActivity()
				.getComponent().getClassName());

		// 我的礼包 in the more pop-up: login first, then the card box
		gift.findViewById(R.id.show_more).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.mygift).performClick();
		Intent toLogin = shadowOf(gift).getNextStartedActivity();
		// Builds the real login activity from the intent the gift page started, so the login runs
		// on that screen.
		Activity login = Robolectric.buildActivity(Class.forName(toLogin.getComponent().getClassName())
				.asSubclass(Activity.class), toLogin).setup().get();
		AppRun.logIn(login, "test", "123456");
		// Hands the login screen's result back to the gift page, and the page then starts the card
		// box.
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
		// The copy button puts the code on the clipboard as the first item of the primary clip.
		assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

		// the server gives no second code: the page shows the one already claimed
		claim.performClick();
		dialog = waitDialog();
		assertEquals("你今天已经领取的卡号", ((TextView) dialog.findViewById(R.id.copy_number_name_tv)).getText().toString());
		// The second claim shows the same code again instead of a new one.
		assertEquals(code, ((TextView) dialog.findViewById(R.id.copy_number_value_tv)).getText().toString());

		// Built from the intent the gift page started, so the card box gets the same extras and
		// must list the claimed code.
		Activity box = Robolectric.buildActivity(MyCardPage.class, toBox).setup().get();
		AppRun.waitText(box.getWindow().getDecorView(), code);
	}

	@Test
	public void amoyGivesAnUsedCodeOfAnEmptyGift() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		// Child 0 is a gift whose detail page offers the amoy button.
		hotList(main).getChildAt(0).performClick();
		Activity gift = AppRun.next(main.getLocalActivityManager().getActivity("index"));
		AppRun.waitText(gift.getWindow().getDecorView(), "淘号");
		gift.findViewById(R.id.amoy_code_btn).performClick();
		Dialog dialog = waitDialog();
		String code = ((TextView) dialog.findViewById(R.id.copy_number_value_tv)).getText().toString();
		assertTrue(code, code.startsWith("T0201"));
	}

	@Test
	public void shareBeforeTheGiftHasLoadedOnlyClosesTheMenu() throws Exception {
		// the network is down, so the gift's detail never arrives
		WebStandIn.stop();
		// Builds the detail page directly with aid 201. The server is already down, so no detail
		// ever loads.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivationCodeDetailPage.class).putExtra("aid", 201);
		Activity gift = Robolectric.buildActivity(ActivationCodeDetailPage.class, open).setup().get();
		gift.findViewById(R.id.activation_code_detail_more_btn).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.share).performClick();
		assertFalse(pop.isShowing());
		// Sharing starts no activity while the detail is missing.
		assertNull(shadowOf(gift).getNextStartedActivity());
	}

	@Test
	public void gameOfAGiftShowsInfoShotsGiftsAndDownload() throws Exception {
		TabActivity main = (TabActivity) AppRun.launch();
		hotList(main).getChildAt(0).performClick();
		final Activity gift = AppRun.next(main.getLocalActivityManager().getActivity("index"));
		AppRun.waitText(gift.getWindow().getDecorView(), "星辰骑士新手礼包");
		gift.findViewById(R.id.game_gift_game_btn).performClick();
		final Activity game = AppRun.next(gift);
		assertEquals(GameForGift.class, game.getClass());
		View root = game.getWindow().getDecorView();
		AppRun.waitText(root, "星辰骑士");
		// The game's grid must have at least one item by the time its name is shown.
		assertTrue(((GridView) game.findViewById(R.id.jtgrid)).getAdapter().getCount() > 0);
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_gift_download_btn).getVisibility());
		final GridView gifts = (GridView) game.findViewById(R.id.gridlb);
		AppRun.waitText(gifts, "星辰骑士独家礼包");

		// a gift of the game opens its detail, with the game's other gifts below
		gifts.getChildAt(1).performClick();
		Activity detail = AppRun.next(game);
		assertEquals(NoviciateCardDetailPage.class, detail.getClass());
		// The detail's text is searched only inside its card layout.
		AppRun.waitText(detail.findViewById(R.id.card_detail_relative_layout), "星辰骑士新手礼包");
	}
}
