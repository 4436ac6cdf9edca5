/*
 * Drives the face-to-face sharing screens under Robolectric. Two downloaded games are installed
 * from APKs holding a known byte pattern and sent from the sending page once a simulated hotspot
 * comes up. They are received by pages in the same process, whose Wi-Fi shadow reports this
 * machine as the gateway. Before each test the server helper is started and the external storage
 * root is stored in sd. installedGame and joinedHotspot set up the download record and the
 * WifiManager shadow that the flows read, and the last two tests open the select and sending pages
 * directly with hand-built intent extras.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavik.androidbox.common.WifiApManager;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.ShareFileEntity;
import com.rensavik.androidbox.sqlite.DownFileDao;

/** Face-to-face send and receive; the hotspot is the WifiManager shadow, the sockets meet on this machine. */
@RunWith(RobolectricTestRunner.class)
public class FaceSharingTest {

	/**
	 * External storage root; the APKs live under its gamedog folder and received copies under
	 * gamedog/share.
	 */
	private File sd;

	@Before
	public void server() {
		AppRun.startServer();
		sd = Environment.getExternalStorageDirectory();
	}

	/** A game installed on this phone from an APK of the given size, downloaded by the app. */
	File installedGame(String pkg, String label, int size) throws Exception {
		// The helper only supplies the file; its contents are replaced below so the received copy
		// can be compared byte for byte.
		File apk = CleanerTest.file(new File(sd, "gamedog"), pkg + ".apk", size);
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			// The pattern mixes in the package name's length, so the two games differ from the
			// first byte: "com.demo.miner" (14 chars) starts 14, 21, 28 and "com.demo.tiny" (13)
			// starts 13, 20, 27; the cast keeps the low 8 bits.
			bytes[i] = (byte) (i * 7 + pkg.length());
		}
		Files.write(apk.toPath(), bytes);
		AppRun.install(pkg, label, "1.2", 0, apk);
		AppData data = new AppData();
		// The size doubles as the id, so games of different sizes get distinct ids.
		data.setId(size);
		data.setName(label);
		data.setPackageName(pkg);
		data.setApkPath(apk.getPath());
		data.setVersion("1.2");
		// The downloaded record lets the game appear on the 已下载 page, which the first test opens
		// from the menu.
		DownFileDao.getInstance(RuntimeEnvironment.getApplication()).saveDownloadedData(data);
		return apk;
	}

	/** The receiving phone has joined the sender's open hotspot, whose gateway is the sender (here, this machine). */
	static void joinedHotspot(String ssid) throws Exception {
		// Sets both halves the receiver needs: the SSID it joined and the gateway it will connect
		// to.
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		byte[] loopback = InetAddress.getLoopbackAddress().getAddress();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = (loopback[3] & 0xff) << 24 | (loopback[2] & 0xff) << 16 | (loopback[1] & 0xff) << 8 | (loopback[0] & 0xff);
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	@Test
	public void shareDownloadedGameFaceToFaceThenHistory() throws Exception {
		final File apk = installedGame("com.demo.miner", "星际矿工", 70000);
		final File tiny = installedGame("com.demo.tiny", "Tiny:Game", 5000);

		// 已下载 → the game's row → 分享 opens face-to-face sharing
		Activity downs = AppRun.openFromMenu((TabActivity) AppRun.launch(), "已下载");
		final ListView rows = (ListView) downs.findViewById(R.id.list);
		// Row 1 is clicked below, so the wait needs at least two child views before touching it.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() > 1;
			}
		}));
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		rows.getChildAt(1).findViewById(R.id.rel_share).performClick();
		Activity face = AppRun.next(downs);

		// not logged in and no hotspot yet: the user names himself
		face.findViewById(R.id.iv_facename_modity).performClick();
		EditText name = (EditText) face.findViewById(R.id.et_facesharing_username);
		name.setText("Tom");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);

		// send: pick the two games, share
		face.findViewById(R.id.btn_facesharing_sharing).performClick();
		Activity select = AppRun.next(face);
		GridView grid = (GridView) select.findViewById(R.id.gridview_facesharing_select);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((PackageInfo) grid.getAdapter().getItem(i)).packageName.startsWith("com.demo.")) {
				grid.performItemClick(grid.getChildAt(i), i, i);
			}
		}
		select.findViewById(R.id.btn_facesharing_select).performClick();
		final Activity sending = AppRun.next(select);
		// 70000 + 5000 = 75000 bytes, and 75000 / 1048576 ≈ 0.0715, which is shown as 0.07M.
		assertEquals("共有2个文件要分享,共0.07M", ((TextView) sending.findViewById(R.id.tv_heji)).getText().toString());
		// the hotspot comes up (twice, as some phones report it)
		for (int i = 0; i < 2; i++) {
			// Sent twice, so the page must still reach the nickname label after a repeated enabled
			// state.
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", WifiApManager.WIFI_AP_STATE_ENABLED));
		}
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) sending.findViewById(R.id.tv_sending_username)).getText().toString().equals("我的昵称：Tom");
			}
		}));

		// receive: a friend's phone joins the hotspot "gamedog_Tom"
		joinedHotspot("\"gamedog_Tom\"");
		face.findViewById(R.id.btn_facesharing_receveing).performClick();
		final Activity receive = AppRun.next(face);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for both ends: the sender's continue button appearing and the receiver
				// counting two files.
				return sending.findViewById(R.id.btn_facesharing_jixu).getVisibility() == View.VISIBLE
						&& ((TextView) receive.findViewById(R.id.tv_recevice_count)).getText().toString().equals("共收到2个文件");
			}
		}));
		assertEquals(sending.getString(R.string.sharing_success), ((TextView) sending.findViewById(R.id.tv_heji)).getText().toString());
		// both arrive whole, one after the other, saved under the names their headers give
		final File got = new File(sd, "gamedog/share/星际矿工.apk");
		// The stored names follow the labels: "星际矿工" keeps its name, while "Tiny:Game" loses the
		// colon and becomes TinyGame.apk.
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(got.toPath()));
		assertArrayEquals(Files.readAllBytes(tiny.toPath()), Files.readAllBytes(new File(sd, "gamedog/share/TinyGame.apk").toPath()));
		receive.findViewById(R.id.btn_recevice_view).performClick();
		Activity list = AppRun.next(receive);
		List<String> shown = AppRun.texts(list.getWindow().getDecorView());
		assertTrue(shown.contains("星际矿工"));
		assertTrue(shown.contains("Tiny:Game"));
		assertTrue(shown.contains("版本：1.2"));

		// history: the received games with their size; delete one with its file
		face.findViewById(R.id.tv_facesharing_history).performClick();
		final Activity history = AppRun.next(face);
		final ListView records = (ListView) history.findViewById(R.id.listview_history_file);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return records.getChildCount() == 2;
			}
		}));
		// History totals the two received files, the same 75000 bytes as above, so it also reads
		// 0.07M.
		assertEquals("0.07M", ((TextView) history.findViewById(R.id.tv_facesharing_data)).getText().toString());
		history.findViewById(R.id.btn_delete).performClick();
		// Deleting with nothing checked only raises the toast, and both records stay.
		assertEquals("请选择要删除的文件", ShadowToast.getTextOfLatestToast());
		ShareFileEntity first = (ShareFileEntity) records.getAdapter().getItem(0);
		// Which game the adapter puts first is not fixed by the test, so the file to check is
		// derived from row 0's game name.
		File firstFile = new File(sd, "gamedog/share/" + ("星际矿工".equals(first.getGamename()) ? "星际矿工.apk" : "TinyGame.apk"));
		((CheckBox) records.getChildAt(0).findViewById(R.id.recevice_item_check)).performClick();
		history.findViewById(R.id.btn_delete).performClick();
		ScreenshotsTest.confirm();
		// Confirming removes both the file on disk and its row, leaving one record.
		assertFalse(firstFile.exists());
		assertEquals(1, records.getAdapter().getCount());
	}

	@Test
	public void selectAllThenNoneLeavesOnlyWhatIsPickedAgain() throws Exception {
		// on a phone whose language writes decimals with a comma
		Locale.setDefault(Locale.GERMANY);
		// Exactly 1048576 bytes, so choosing only this game must give a total of 1.0 MB.
		File apk = installedGame("com.demo.pick", "挑", 1048576);
		installedGame("com.demo.other", "别", 2097152);
		Intent start = new Intent(RuntimeEnvironment.getApplication(), FaceSharingSelectPage.class).putExtra("ssidName", "Tom");
		// Both counters are static fields of the page and outlive earlier pages and tests, so they
		// are cleared before it starts.
		FaceSharingSelectPage.checkNum = 0;
		FaceSharingSelectPage.sumSize = 0;
		Activity select = Robolectric.buildActivity(FaceSharingSelectPage.class, start).setup().get();
		GridView grid = (GridView) select.findViewById(R.id.gridview_facesharing_select);
		int pick = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if ("com.demo.pick".equals(((PackageInfo) grid.getAdapter().getItem(i)).packageName)) {
				pick = i;
			}
		}
		// The sequence is pick one, select all, cancel all, then pick the same one again; if
		// cancelling left anything behind, the count or the total would exceed 1 and 1.0.
		grid.performItemClick(grid.getChildAt(pick), pick, pick);
		select.findViewById(R.id.btn_selectAll_share).performClick();
		select.findViewById(R.id.btn_selectCacel_share).performClick();
		// Runs the work posted to the main looper so the cancel has fully applied before the
		// second pick.
		shadowOf(Looper.getMainLooper()).idle();
		grid.performItemClick(grid.getChildAt(pick), pick, pick);
		select.findViewById(R.id.btn_facesharing_select).performClick();
		// Robolectric records the started intent instead of opening the page, so its extras can be
		// read directly.
		Intent sending = shadowOf(select).getNextStartedActivity();
		assertEquals(1, sending.getIntExtra("checkNum", -1));
		// Under the German locale a decimal like 1.0 formats as "1,0"; the float extra must still
		// arrive as 1.0 within 0.001.
		assertEquals(1.0f, sending.getFloatExtra("sumSize", -1), 0.001f);
		List<?> list = (List<?>) sending.getSerializableExtra("sfEntityList");
		assertEquals(1, list.size());
		assertEquals(apk.getPath(), ((ShareFileEntity) list.get(0)).getFilepath());
	}

	@Test
	public void cancelSharingThenNoKeepsTheHotspotAndYesStopsIt() throws Exception {
		// An empty list with zero count and size is enough for the page to build and register for
		// hotspot changes.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), FaceSharingSendingPage.class).putExtra("ssidName", "Tom")
				.putExtra("checkNum", 0).putExtra("sumSize", 0f).putExtra("sfEntityList", new ArrayList<ShareFileEntity>());
		Activity sending = Robolectric.buildActivity(FaceSharingSendingPage.class, start).setup().get();
		Intent enabled = new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", WifiApManager.WIFI_AP_STATE_ENABLED);
		// 取消分享, then 取消 in the dialog: the page stays and still hears the hotspot come up
		sending.findViewById(R.id.btn_facesharing_quxiao).performClick();
		// The negative button closes only the dialog, so the page must stay open with its receiver
		// still registered.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(sending.isFinishing());
		RuntimeEnvironment.getApplication().sendBroadcast(enabled);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("我的昵称：Tom", ((TextView) sending.findViewById(R.id.tv_sending_username)).getText().toString());
		// 取消分享 again with 确定: the page closes and no longer listens to the hotspot
		sending.findViewById(R.id.btn_facesharing_quxiao).performClick();
		ScreenshotsTest.confirm();
		assertTrue(sending.isFinishing());
		// After the confirmed cancel no receiver matches the enabled broadcast any longer.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(enabled));
	}
}
