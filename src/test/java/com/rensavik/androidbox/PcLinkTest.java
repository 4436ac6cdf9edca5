/*
 * Exercises the app's PC link end to end under Robolectric: a PcStandIn plays the PC, and the
 * phone connects to its address from the side-menu page. The test then runs wifiService itself,
 * using the Intent that the page started. Each command the PC sends comes back over the socket as
 * framed items (a ten-digit length header, GBK JSON, then any binary payload), or else shows up as
 * an effect on the phone: a sent SMS, the ringtone setting, a pushed file or a delete Intent.
 * PhoneMediaStore and PhoneSmsManager supply the media provider and the message splitting the app
 * calls into. The steps of pcDrivesThePhone depend on each other and must stay in order, since
 * every command reuses the one connection and the media rows inserted earlier.
 */
package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import com.rensavik.androidbox.usbcontent.ConntectTool;
import com.rensavik.androidbox.usbcontent.ThreadReadWriterIOSocket;
import com.rensavik.androidbox.usbcontent.androidService;
import com.rensavik.androidbox.wificontent.wifiService;

import pc.PcStandIn;
import pc.PcStandIn.Item;

/** The PC stand-in drives the app's PC link (CaptureActivity → wifiService → ThreadReadWriterIOSocket). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcLinkTest.PhoneSmsManager.class)
public class PcLinkTest {
	/**
	 * Package name of the installed game: installGame registers it, GAM_APP_INSTALL must list it,
	 * and the uninstall step expects a delete Intent naming it.
	 */
	private static final String GAME = "com.example.tankwar";

	/**
	 * Held in fields rather than locals so that tearDown can still release them when an assertion
	 * fails partway through the test.
	 */
	private PcStandIn pc;
	private ServiceController<wifiService> service;

	/**
	 * Either field may still be null if the test failed before creating it. The test sets service
	 * to null after destroying it itself, so tearDown never destroys it a second time.
	 */
	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		if (pc != null) {
			pc.close();
		}
	}

	@Test
	public void headerIsTenDigits() {
		// getStringLeng left-pads the digits with zeros to a width of ten: "123" gets seven zeros
		// in front, and a ten-digit input comes back unchanged.
		assertEquals("0000000123", ConntectTool.getStringLeng("123"));
		assertEquals("0123456789", ConntectTool.getStringLeng("123456789"));
		assertEquals("1234567890", ConntectTool.getStringLeng("1234567890"));
	}

	@Test
	public void emptyReplyIsFramed() throws Exception {
		// jodge writes the empty reply: the JSON {"emity":"ok"} is 14 bytes, so it is preceded by
		// the header 0000000014. The bytes are decoded as GBK, as the PC side reads them.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ConntectTool.jodge(new DataOutputStream(b));
		assertEquals("0000000014{\"emity\":\"ok\"}", new String(b.toByteArray(), "GBK"));
	}

	@Test
	public void pcDrivesThePhone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Files for the test live on Robolectric's external storage directory. The provider is
		// registered under MediaStore.AUTHORITY so that the app's MediaStore queries and inserts
		// reach PhoneMediaStore.
		File sd = Environment.getExternalStorageDirectory();
		installGame(app, new File(sd, "base.apk"));
		Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);

		// The PC shows its address; the phone, from the side menu, enters it and connects.
		pc = new PcStandIn(0);
		AppRun.startServer();
		Activity page = AppRun.openFromMenu((TabActivity) AppRun.launch(), "连接电脑");
		((EditText) page.findViewById(R.id.capture_address)).setText(pc.getAddress());
		page.findViewById(R.id.capture_connect).performClick();
		pc.acceptPhone(10000);
		Intent started = null;
		TextView status = (TextView) page.findViewById(R.id.capture_status);
		// Polls up to 200 rounds of 20 ms, running the main looper each round so the page's UI
		// updates are applied. getNextStartedService is only read until it returns an Intent,
		// because each call takes the Intent off Robolectric's queue.
		for (int i = 0; i < 200 && (started == null || !"已连接电脑".equals(status.getText().toString())); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (started == null) {
				started = shadowOf(app).getNextStartedService();
			}
			Thread.sleep(20);
		}
		assertEquals("已连接电脑", status.getText().toString());
		// The page only asks for wifiService to start; nothing runs it until the next line builds
		// it.
		assertEquals(wifiService.class.getName(), started.getComponent().getClassName());
		// Android would now run the service; under Robolectric the test does.
		service = Robolectric.buildService(wifiService.class, started).create().startCommand(0, 1);

		// Installed apps: one framed item per user app, its icon bytes after the JSON.
		List<Item> apps = pc.command("GAM_APP_INSTALL");
		Item game = null;
		for (Item item : apps) {
			// The header counts the GBK bytes of the JSON, not its characters; the two differ for
			// the Chinese label. leng must equal the length of the icon bytes that follow the
			// JSON.
			assertEquals(item.json.getBytes("GBK").length, Integer.parseInt(item.header));
			assertEquals(Integer.parseInt(PcStandIn.field(item.json, "leng")), item.data.length);
			if (GAME.equals(PcStandIn.field(item.json, "packagename"))) {
				game = item;
			}
		}
		assertEquals("1", PcStandIn.field(apps.get(apps.size() - 1).json, "num"));
		assertNotNull(apps.toString(), game);
		assertEquals("坦克大战", PcStandIn.field(game.json, "appname"));
		assertEquals("2.1", PcStandIn.field(game.json, "version"));
		assertTrue(game.data.length > 0);

		// Music: none in the media store gives the empty reply.
		List<Item> songs = pc.command("PMV_MOB_MUSICES");
		// Same bytes as in emptyReplyIsFramed: the header 0000000014 followed by PcStandIn.EMPTY.
		assertEquals("0000000014" + PcStandIn.EMPTY, songs.get(0).header + songs.get(0).json);

		// Send SMS reaches the phone's SmsManager.
		pc.command("SMS_MOB_SENDMSG{\"phoneNum\":[\"10086\"],\"content\":\"查询话费\"}");
		ShadowSmsManager.TextSmsParams sms = null;
		// The phone handles the command on its own thread, so the test polls up to 100 rounds of
		// 20 ms until the shadow has recorded a sent message.
		for (int i = 0; i < 100 && sms == null; i++) {
			sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
			Thread.sleep(20);
		}
		assertEquals("10086", sms.getDestinationAddress());
		assertEquals("查询话费", sms.getText());
		// Android 12+ refuses a PendingIntent without a mutability flag.
		assertTrue(shadowOf(sms.getSentIntent()).isImmutable());

		// A song put on the SD card is listed (the phone drops a command repeated at once after
		// its reply, so another came between).
		File song = new File(sd, "Music/月亮代表我的心.mp3");
		// A file of 3000 zero bytes; its size is reported below as "2K", which is 3000 / 1024
		// rounded down.
		write(song, new byte[3000]);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Audio.Media.DATA, song.getPath());
		row.put(MediaStore.Audio.Media.TITLE, "月亮代表我的心");
		row.put(MediaStore.Audio.Media.ARTIST, "邓丽君");
		row.put(MediaStore.Audio.Media.SIZE, song.length());
		row.put(MediaStore.Audio.Media.IS_MUSIC, 1);
		row.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// PhoneMediaStore.insert takes the volume "external" and the kind "audio" from this URI's
		// path and adds title_key and date_added itself.
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		songs = pc.command("PMV_MOB_MUSICES");
		// Again the GBK byte count: each Chinese character of the title takes two bytes, so a
		// character count would not match the header.
		assertEquals(songs.get(0).json.getBytes("GBK").length, Integer.parseInt(songs.get(0).header));
		assertEquals("月亮代表我的心", PcStandIn.field(songs.get(0).json, "title"));
		assertEquals("2K", PcStandIn.field(songs.get(0).json, "size"));

		// Set ring: the song becomes the ringtone and is then listed as one.
		pc.command("SET_MOB_RINGMSC{\"location\":\"" + song.getPath() + "\"}");
		String ringtone = null;
		// Polls until the phone's handler has written Settings.System.RINGTONE; only its presence
		// is checked, not its value.
		for (int i = 0; i < 100 && ringtone == null; i++) {
			ringtone = Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE);
			Thread.sleep(20);
		}
		assertNotNull(ringtone);
		List<Item> rings = pc.command("PMV_MOB_RINGING");
		assertEquals("来电铃声", PcStandIn.field(rings.get(0).json, "type"));
		// The ringing list reports the file path as url, so the path sent in SET_MOB_RINGMSC must
		// come back unchanged.
		assertEquals(song.getPath(), PcStandIn.field(rings.get(0).json, "url"));

		// Install: the APK comes over the file socket into <SD>/phoneassist/.
		byte[] apk = new byte[5000];
		for (int i = 0; i < apk.length; i++) {
			// Byte i holds i modulo 256, since the cast to byte wraps.
			apk[i] = (byte) i;
		}
		pc.install("tankwar2.apk", apk);
		File pushed = new File(sd, "phoneassist/tankwar2.apk");
		// The copy arrives on another thread; the loop waits until the file reaches 5000 bytes,
		// and only its length is compared.
		for (int i = 0; i < 100 && pushed.length() < apk.length; i++) {
			Thread.sleep(20);
		}
		assertEquals(apk.length, pushed.length());

		// Uninstall asks the system to remove the package.
		pc.command("uninstall_app_x{\"pack_name\":\"" + GAME + "\"}");
		Intent delete = null;
		for (int i = 0; i < 100 && delete == null; i++) {
			// Started activities that are not ACTION_DELETE are taken off the queue and skipped
			// without sleeping; the test sleeps only when the queue is empty.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && Intent.ACTION_DELETE.equals(next.getAction())) {
				delete = next;
			} else if (next == null) {
				Thread.sleep(20);
			}
		}
		assertEquals("package:" + GAME, delete.getDataString());

		// The PC disconnects: the phone's reader sees the end of the stream, both I/O threads end
		// and the wake lock is released; stopping the service then releases it again harmlessly.
		pc.close();
		// Up to 250 rounds of 20 ms (5 s) for the phone's reader to see the end of the stream and
		// for its threads to finish.
		for (int i = 0; i < 250 && ThreadReadWriterIOSocket.wakeLock.isHeld(); i++) {
			Thread.sleep(20);
		}
		assertFalse(ThreadReadWriterIOSocket.wakeLock.isHeld());
		assertFalse(androidService.ioThreadFlag);
		service.destroy();
		// Cleared so that tearDown does not destroy the service a second time.
		service = null;
	}

	/** A user app as a phone has it: label, version, APK path and signature. */
	private static void installGame(Application app, File apk) throws Exception {
		// Writes 2 * 1024 * 1024 + 10 = 2097162 bytes as base.apk; sourceDir and publicSourceDir
		// below point the package at this file.
		write(apk, new byte[2 * 1024 * 1024 + 10]);
		PackageInfo info = new PackageInfo();
		info.packageName = GAME;
		info.versionName = "2.1";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = GAME;
		info.applicationInfo.nonLocalizedLabel = "坦克大战";
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		info.signatures = new Signature[] { new Signature("3082") };
		PackageManager pm = app.getPackageManager();
		// Registers the package with Robolectric's package manager so that the app's package
		// queries return it alongside the app itself.
		shadowOf(pm).installPackage(info);
		// The app's own entry gets the same as on a phone.
		PackageInfo own = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
		// publicSourceDir is only filled when it is unset, copying sourceDir, so that code reading
		// the app's own publicSourceDir finds a path.
		if (own.applicationInfo.publicSourceDir == null) {
			own.applicationInfo.publicSourceDir = own.applicationInfo.sourceDir;
		}
		own.signatures = new Signature[] { new Signature("3082") };
	}

	/**
	 * The phone's media store (MediaStore's provider): audio, video and image rows of both volumes,
	 * kept in one table; "content://media/<volume>/<kind>/media[/<id>]".
	 */
	public static class PhoneMediaStore extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// SQLiteDatabase.create(null) opens an in-memory database, so rows last only as long
			// as this provider instance.
			db = SQLiteDatabase.create(null);
			// Column names match the MediaStore constants (_data, title, _size, is_music,
			// mime_type, ...), so the app's projections and ContentValues map straight onto this
			// table. volume and kind are the provider's own columns, filled from the URI.
			db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, volume TEXT, kind TEXT, _data TEXT,"
					+ " title TEXT, title_key TEXT, _display_name TEXT, album TEXT, artist TEXT,"
					+ " duration INTEGER DEFAULT 0, _size INTEGER DEFAULT 0, date_added INTEGER DEFAULT 0,"
					+ " date_modified INTEGER DEFAULT 0, mime_type TEXT, is_music INTEGER DEFAULT 0,"
					+ " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
					+ " is_alarm INTEGER DEFAULT 0)");
			return true;
		}

		private static String where(Uri uri, String selection) {
			String w = "volume = ? AND kind = ?" + (uri.getPathSegments().size() > 3 ? " AND _id = ?" : "");
			return selection == null ? w : w + " AND (" + selection + ")";
		}

		private static String[] args(Uri uri, String[] selectionArgs) {
			// The order must match the placeholders from where(): volume, kind, then the id, then
			// the caller's arguments. For .../external/audio/media/5 with selectionArgs {"1"},
			// this yields {"external", "audio", "5", "1"}.
			List<String> a = new ArrayList<String>(uri.getPathSegments().subList(0, 2));
			if (uri.getPathSegments().size() > 3) {
				a.add(uri.getLastPathSegment());
			}
			if (selectionArgs != null) {
				a.addAll(java.util.Arrays.asList(selectionArgs));
			}
			return a.toArray(new String[a.size()]);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return db.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Copies the values so the caller's object is not changed. title_key is set equal to
			// title, and date_added is in seconds. The returned URI has the new row id appended to
			// the insert URI.
			ContentValues v = new ContentValues(values);
			v.put("volume", uri.getPathSegments().get(0));
			v.put("kind", uri.getPathSegments().get(1));
			v.put("title_key", v.getAsString("title"));
			v.put("date_added", System.currentTimeMillis() / 1000);
			return ContentUris.withAppendedId(uri, db.insert("files", null, v));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return db.update("files", values, where(uri, selection), args(uri, selectionArgs));
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return db.delete("files", where(uri, selection), args(uri, selectionArgs));
		}

		@Override
		public String getType(Uri uri) {
			// Answers with the mime_type of the first row matching the URI, or null when no row
			// matches.
			Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
			String type = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			return type;
		}
	}

	/**
	 * The phone's SMS service splits a text as GSM does (160 plain characters, else 70 a part);
	 * Robolectric has no SMS service behind divideMessage.
	 */
	@Implements(SmsManager.class)
	public static class PhoneSmsManager extends ShadowSmsManager {
		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			// Any character above 127 marks the text as not plain. Text that fits in one message
			// (160 plain or 70 otherwise) comes back whole; longer text is cut into parts of 153
			// or 67 characters, with a shorter last part. For example, 200 plain characters give
			// parts of 153 and 47, and the four-character Chinese text sent above stays as one
			// part.
			boolean plain = true;
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) > 127) {
					plain = false;
				}
			}
			int whole = plain ? 160 : 70;
			int part = plain ? 153 : 67;
			ArrayList<String> parts = new ArrayList<String>();
			if (text.length() <= whole) {
				parts.add(text);
				return parts;
			}
			for (int i = 0; i < text.length(); i += part) {
				parts.add(text.substring(i, Math.min(text.length(), i + part)));
			}
			return parts;
		}
	}

	private static void write(File f, byte[] data) throws Exception {
		// Creates any missing parent folders first; f must have a parent path, or getParentFile()
		// returns null.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}
}
