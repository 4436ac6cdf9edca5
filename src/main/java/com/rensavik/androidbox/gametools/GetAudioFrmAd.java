/*
 * Reads the device's media store through the Context's ContentResolver and turns each matching row
 * into an info object holding display-ready strings. Each audio, video, ringtone, notification and
 * alarm listing runs one query and walks the cursor row by row. Each row's duration is formatted
 * as HH:mm:ss in UTC, its byte size is bucketed into M, K or b, and its add date is formatted as
 * yyyy-MM-dd. The ringtone variants differ only in content URI (internal or external), flag
 * column, and the type and location labels they stamp. The picture helpers build on
 * getPicforPhone, which tags each image by its path, and the thumbnail helpers find a row id by
 * file path before asking the media store for a small bitmap.
 */
package com.rensavik.androidbox.gametools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.rensavik.androidbox.common.AudioInfo;
import com.rensavik.androidbox.common.ImageInfo;
import com.rensavik.androidbox.common.PicSimpleInfo;
import com.rensavik.androidbox.common.RingInfo;
import com.rensavik.androidbox.common.VideoInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds only the Context; each querying method opens and closes its own cursor, so calls share no
 * other state and may run in any order.
 */
public class GetAudioFrmAd {
	private final Context context;

	public GetAudioFrmAd(Context context) {
		this.context = context;

	}

	/**
	 * Lists every row of the external audio table as AudioInfo, sorted by TITLE_KEY; the id is
	 * stored as a decimal string, and an empty table yields an empty list.
	 */
	public List<AudioInfo> getAudiodata() {
		ContentResolver mResolver = context.getContentResolver();
		Cursor cursor = mResolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
				MediaStore.Audio.Media.TITLE_KEY);
		List<AudioInfo> list = new ArrayList<AudioInfo>();
		while (cursor.moveToNext()) {
			AudioInfo info = new AudioInfo();

			int id = cursor.getInt(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
			info.setId(id + "");
			String tilte = cursor
					.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			info.setTitle(tilte);
			String album = cursor
					.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
			info.setAlbum(album);
			String artist = cursor
					.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
			info.setArtname(artist);
			String url = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			info.setUrl(url);
			int duration = cursor.getInt(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

			// A new formatter is built for each row, so no formatter instance is shared across
			// rows or calls.
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			// The formatter renders in UTC, so a DURATION of 185000 ms prints 00:03:05 in any zone.
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			info.setTime(formatter.format(duration));
			long size = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
			// Sizes round down through integer division: 1,500,000 bytes is over 1,048,576 and
			// gives 1500000 / 1024 / 1024 = 1, so "1M"; 2048 gives "2K"; exactly 1024 is not over
			// 1024 and prints "1024b".
			if (size > 1024 * 1024) {
				info.setSize(size / 1024 / 1024 + "M");
			} else if (size > 1024) {
				info.setSize(size / 1024 + "K");
			} else {
				info.setSize(size + "b");
			}
			long time = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
			// This formatter keeps the default time zone, unlike the UTC duration formatter, so
			// the date shown depends on the device's zone.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			// DATE_ADDED is stored in seconds
			info.setAddtime(dateFormatter.format(time * 1000L) + "");
			list.add(info);
		}
		cursor.close();
		return list;
	}

	/**
	 * Walks the external video table sorted by TITLE, with the same per-row steps as getAudiodata,
	 * but stamps a fixed ".png" type and suffix.
	 */
	public List<VideoInfo> getVoidodata() {
		ContentResolver mResolver = context.getContentResolver();
		Cursor cursor = mResolver.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
				MediaStore.Video.Media.TITLE);
		List<VideoInfo> list = new ArrayList<VideoInfo>();
		while (cursor.moveToNext()) {
			VideoInfo info = new VideoInfo();

			int id = cursor.getInt(cursor
					.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
			info.setId(id + "");
			// Concatenation means a title "clip" is stored as "clip.png", and a null TITLE becomes
			// "null.png".
			String tilte = cursor
					.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE))
					+ ".png";
			info.setTitle(tilte);
			String album = cursor
					.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
			info.setAlbum(album);
			info.setType(".png");
			String artist = cursor
					.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
			info.setArtname(artist);
			String url = cursor
					.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			info.setUrl(url);
			int duration = cursor
					.getInt(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			info.setTime(formatter.format(duration));
			long size = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
			if (size > 1024 * 1024) {
				info.setSize(size / 1024 / 1024 + "M");
			} else if (size > 1024) {
				info.setSize(size / 1024 + "K");
			} else {
				info.setSize(size + "b");
			}
			long time = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			info.setAddtime(dateFormatter.format(time * 1000L) + "");
			list.add(info);
		}
		cursor.close();
		return list;
	}

	/*
	 * 获取手机sd卡中的来电铃声
	 */
	public List<RingInfo> getlingshengsd() {
		// Ringtones on external storage, labeled with type 来电铃声 and location SD卡.
		ContentResolver mResolver = context.getContentResolver();
		// The selection IS_RINGTONE != ? with "0" bound keeps only rows whose ringtone flag is
		// set; binding the value as an argument keeps it out of the SQL text.
		Cursor cursor = mResolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.IS_RINGTONE + " != ?",
				new String[] { "0", }, MediaStore.Audio.Media.TITLE_KEY);
		List<RingInfo> ring = new ArrayList<RingInfo>();
		while (cursor.moveToNext()) {
			RingInfo info = new RingInfo();
			int id = cursor.getInt(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
			info.setId(id + "");
			String tilte = cursor
					.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			info.setTitle(tilte);
			info.setType("来电铃声");
			String location = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			info.setUrl(location);
			info.setLocation("SD卡");
			int duration = cursor
					.getInt(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
			// 格式化时间
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			info.setTime(formatter.format(duration));
			long size = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
			if (size > 1024 * 1024) {
				info.setSize(size / 1024 / 1024 + "M");
			} else if (size > 1024) {
				info.setSize(size / 1024 + "K");
			} else {
				info.setSize(size + "b");
			}
			long time = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			info.setAddtime(dateFormatter.format(time * 1000L) + "");
			ring.add(info);
		}
		cursor.close();
		return ring;
	}

	/*
	 * 获取手机自带的来电铃声
	 */
	public List<RingInfo> getlingsheng() {
		ContentResolver mResolver = context.getContentResolver();
		// Same as getlingshengsd, but reads the internal content URI and labels the location 系统.
		Cursor cursor = mResolver.query(
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.IS_RINGTONE + " != ?",
				new String[] { "0", }, MediaStore.Audio.Media.TITLE_KEY);
		List<RingInfo> ring = new ArrayList<RingInfo>();
		while (cursor.moveToNext()) {
			RingInfo info = new RingInfo();
			int id = cursor.getInt(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
			info.setId(id + "");
			String tilte = cursor
					.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			info.setTitle(tilte);
			info.setType("来电铃声");
			String location = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			info.setUrl(location);
			info.setLocation("系统");
			int duration = cursor
					.getInt(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
			// 格式化时间
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			info.setTime(formatter.format(duration));
			long size = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
			if (size > 1024 * 1024) {
				info.setSize(size / 1024 / 1024 + "M");
			} else if (size > 1024) {
				info.setSize(size / 1024 + "K");
			} else {
				info.setSize(size + "b");
			}
			long time = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			info.setAddtime(dateFormatter.format(time * 1000L) + "");
			ring.add(info);
		}
		cursor.close();
		return ring;
	}

	/*
	 * 获取手机自带的通知铃声
	 */
	public List<RingInfo> getlingshengnot() {
		ContentResolver mResolver = context.getContentResolver();
		// Internal sounds whose IS_NOTIFICATION flag is set, with type 通知 and location 系统.
		Cursor cursor = mResolver.query(
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.IS_NOTIFICATION + " != ?",
				new String[] { "0", }, MediaStore.Audio.Media.TITLE_KEY);
		List<RingInfo> ring = new ArrayList<RingInfo>();
		while (cursor.moveToNext()) {
			RingInfo info = new RingInfo();
			int id = cursor.getInt(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
			info.setId(id + "");
			String tilte = cursor
					.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			info.setTitle(tilte);
			info.setType("通知");
			String location = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			info.setUrl(location);
			info.setLocation("系统");
			int duration = cursor
					.getInt(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
			// 格式化时间
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			info.setTime(formatter.format(duration));
			long size = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
			if (size > 1024 * 1024) {
				info.setSize(size / 1024 / 1024 + "M");
			} else if (size > 1024) {
				info.setSize(size / 1024 + "K");
			} else {
				info.setSize(size + "b");
			}
			long time = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			info.setAddtime(dateFormatter.format(time * 1000L) + "");
			ring.add(info);
		}
		cursor.close();
		return ring;
	}

	/*
	 * 获取手机sd卡自带的通知铃声
	 */
	public List<RingInfo> getlingshengnotsd() {
		ContentResolver mResolver = context.getContentResolver();
		// External notification sounds; the location label is lowercase "sd卡", unlike the "SD卡"
		// written by getlingshengsd, so code comparing locations must handle both spellings.
		Cursor cursor = mResolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.IS_NOTIFICATION + " != ?",
				new String[] { "0", }, MediaStore.Audio.Media.TITLE_KEY);
		List<RingInfo> ring = new ArrayList<RingInfo>();
		while (cursor.moveToNext()) {
			RingInfo info = new RingInfo();
			int id = cursor.getInt(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
			info.setId(id + "");
			String tilte = cursor
					.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			info.setTitle(tilte);
			info.setType("通知");
			String location = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			info.setUrl(location);
			info.setLocation("sd卡");
			int duration = cursor
					.getInt(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
			// 格式化时间
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			info.setTime(formatter.format(duration));
			long size = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
			if (size > 1024 * 1024) {
				info.setSize(size / 1024 / 1024 + "M");
			} else if (size > 1024) {
				info.setSize(size / 1024 + "K");
			} else {
				info.setSize(size + "b");
			}
			long time = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			info.setAddtime(dateFormatter.format(time * 1000L) + "");
			ring.add(info);
		}
		cursor.close();
		return ring;
	}

	/*
	 * 获取手机sd卡自带的加载闹钟铃声
	 */
	public List<RingInfo> getlingshengalarmsd() {
		ContentResolver mResolver = context.getContentResolver();
		// External sounds whose IS_ALARM flag is set, with type 闹铃 and location sd卡.
		Cursor cursor = mResolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.IS_ALARM + " != ?",
				new String[] { "0", }, MediaStore.Audio.Media.TITLE_KEY);

		List<RingInfo> ring = new ArrayList<RingInfo>();
		while (cursor.moveToNext()) {
			RingInfo info = new RingInfo();
			int id = cursor.getInt(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
			info.setId(id + "");
			String tilte = cursor
					.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			info.setTitle(tilte);
			info.setType("闹铃");
			String location = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			info.setUrl(location);
			info.setLocation("sd卡");
			int duration = cursor
					.getInt(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
			// 格式化时间
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			info.setTime(formatter.format(duration));
			long size = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
			if (size > 1024 * 1024) {
				info.setSize(size / 1024 / 1024 + "M");
			} else if (size > 1024) {
				info.setSize(size / 1024 + "K");
			} else {
				info.setSize(size + "b");
			}
			long time = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			info.setAddtime(dateFormatter.format(time * 1000L) + "");
			ring.add(info);
		}
		cursor.close();
		return ring;
	}

	/*
	 * 获取手机自带的闹钟铃声
	 */
	public List<RingInfo> getlingshengalarm() {
		ContentResolver mResolver = context.getContentResolver();
		// Internal alarm sounds, with type 闹铃 and location 系统; the filter matches
		// getlingshengalarmsd.
		Cursor cursor = mResolver.query(
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.IS_ALARM + " != ?",
				new String[] { "0", }, MediaStore.Audio.Media.TITLE_KEY);

		List<RingInfo> ring = new ArrayList<RingInfo>();
		while (cursor.moveToNext()) {
			RingInfo info = new RingInfo();
			int id = cursor.getInt(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
			info.setId(id + "");
			String tilte = cursor
					.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			info.setTitle(tilte);
			info.setType("闹铃");
			String location = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			info.setUrl(location);
			info.setLocation("系统");
			int duration = cursor
					.getInt(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
			// 格式化时间
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			info.setTime(formatter.format(duration));
			long size = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
			if (size > 1024 * 1024) {
				info.setSize(size / 1024 / 1024 + "M");
			} else if (size > 1024) {
				info.setSize(size / 1024 + "K");
			} else {
				info.setSize(size + "b");
			}
			long time = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			info.setAddtime(dateFormatter.format(time * 1000L) + "");
			ring.add(info);
		}
		cursor.close();
		return ring;
	}

	/*
	 * 获取手机中的图片
	 */
	public List<ImageInfo> getPicforPhone() {
		ContentResolver mResolver = context.getContentResolver();
		// External images sorted ascending by DATE_MODIFIED, so the oldest come first; the title
		// comes from DISPLAY_NAME, which carries the file extension, and no duration is read.
		Cursor cursor = mResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
				MediaStore.Images.Media.DATE_MODIFIED);

		List<ImageInfo> images = new ArrayList<ImageInfo>();
		while (cursor.moveToNext()) {
			ImageInfo info = new ImageInfo();
			int id = cursor.getInt(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
			info.setId(id + "");
			String tilte = cursor
					.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
			info.setTitle(tilte);
			String location = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			// The path is tested for "wallpaper" before "DCIM", so a path containing both is typed
			// 壁纸; both tests are case-sensitive, so a folder named "dcim" falls through to 其他.
			if (location.contains("wallpaper")) {
				info.setType("壁纸");
			} else if (location.contains("DCIM")) {
				info.setType("相册");
			} else {
				info.setType("其他");
			}
			info.setUrl(location);
			long size = cursor
					.getLong(cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
			if (size > 1024 * 1024) {
				info.setSize(size / 1024 / 1024 + "M");
			} else if (size > 1024) {
				info.setSize(size / 1024 + "K");
			} else {
				info.setSize(size + "b");
			}
			// Images use the same seconds-to-milliseconds date conversion as the audio listings.
			long time = cursor.getLong(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			info.setAddtime(dateFormatter.format(time * 1000L) + "");
			images.add(info);
		}
		cursor.close();
		return images;
	}

	/*
	 * 获取手机中相册里面的图片
	 */
	public List<ImageInfo> getPicxiangce() {

		// Runs a fresh full image query, then keeps the entries typed 相册, which are paths
		// containing DCIM but not wallpaper; their order follows getPicforPhone.
		List<ImageInfo> pics = getPicforPhone();
		List<ImageInfo> xiangce = new ArrayList<ImageInfo>();
		for (int i = 0; i < pics.size(); i++) {
			if (pics.get(i).getType().contains("相册")) {
				xiangce.add(pics.get(i));
			}
		}
		return xiangce;

	}

	public List<PicSimpleInfo> getpicSimple() {
		return null;

	}

	/*
	 * 求两个数组的差集
	 */
	public List<ImageInfo> getPicNon(String[] existingNames, List<ImageInfo> pics) {
		// removes from the passed-in list itself
		List<ImageInfo> picNon = pics;

		// The loop walks backwards so that removing entry i shifts only entries already visited;
		// pics and picNon are the same list, so each removal also shrinks the loop's own bound.
		for (int i = pics.size() - 1; i >= 0; i--) {

			for (int j = 0; j < existingNames.length; j++) {
				String title = pics.get(i).getTitle();

				// The last five characters of the title are dropped before matching, so
				// "photo.jpeg" is looked up as "photo". A title of five characters or fewer is
				// never matched.
				if (title.length() > 5
						&& existingNames[j].contains(title.substring(0, title.length() - 5))) {

					// remove(Object) deletes the first element equal to pics.get(i) under
					// ImageInfo's equals. The break is needed because index i no longer points at
					// the entry just checked.
					picNon.remove(pics.get(i));
					break;

				}

			}
		}

		return picNon;

	}

	/*
	 * 获取手机中相册以外的图片
	 */
	public List<ImageInfo> getPicElse() {
		// The complement of getPicxiangce: a fresh query whose entries typed 壁纸 or 其他 are kept.
		List<ImageInfo> pics = getPicforPhone();
		List<ImageInfo> others = new ArrayList<ImageInfo>();
		for (int i = 0; i < pics.size(); i++) {
			if (!pics.get(i).getType().contains("相册")) {
				others.add(pics.get(i));
			}
		}
		return others;
	}

	// 获取视频缩略图
	public Bitmap getVideoThumbnail(String Videopath) {

		Bitmap bitmap = null;

		ContentResolver resolver = context.getContentResolver();

		String[] projection = { MediaStore.Video.Thumbnails.DATA,

		MediaStore.Video.Thumbnails._ID };

		String whereClause = MediaStore.Video.Thumbnails.DATA + " = ?";

		// Looks up rows in the external video table whose DATA path equals Videopath exactly; the
		// path is bound as an argument, so quotes in it need no escaping.
		Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				projection, whereClause,
				new String[] { String.valueOf(Videopath) }, null);

		int _id = 0;

		// A null cursor or an empty match skips the thumbnail request and returns null; both
		// non-null branches close the cursor.
		if (null != cursor && cursor.getCount() != 0) {

			if (cursor.moveToFirst()) {

				int _idColumn = cursor.getColumnIndex(MediaStore.Video.Thumbnails._ID);

				int _dataColumn = cursor
						.getColumnIndex(MediaStore.Video.Thumbnails.DATA);

				// When several rows share the path, the loop leaves _id at the last row's id.
				do {

					_id = cursor.getInt(_idColumn);

					cursor.getString(_dataColumn);

				} while (cursor.moveToNext());

			}

			cursor.close();

			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inDither = false;

			// RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			// MINI_KIND requests the larger stored thumbnail; getImageThumbnail requests
			// MICRO_KIND, the small square one.
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, _id,

			MediaStore.Video.Thumbnails.MINI_KIND, options);

		} else if (null != cursor) {

			cursor.close();

		}

		return bitmap;

	}

	// 获取图片缩略图
	public Bitmap getImageThumbnail(String path) {
		Bitmap bitmap = null;
		ContentResolver resolver = context.getContentResolver();
		String[] projection = { MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns._ID };
		String whereClause = MediaStore.Images.ImageColumns.DATA + " = ?";
		// Uses the same path lookup as getVideoThumbnail, against the external images table; the
		// Thumbnails._ID and DATA names used below resolve to the same "_id" and "_data" column
		// names as the projection.
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, whereClause,
				new String[] { String.valueOf(path) }, null);
		int _id = 0;
		if (null != cursor && cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				int _idColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
				int _dataColumn = cursor
						.getColumnIndex(MediaStore.Images.Thumbnails.DATA);

				do {
					_id = cursor.getInt(_idColumn);
					cursor.getString(_dataColumn);
				} while (cursor.moveToNext());

			}
			cursor.close();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, _id,
					MediaStore.Images.Thumbnails.MICRO_KIND, options);
		} else if (null != cursor) {
			cursor.close();
		}
		return bitmap;
	}

	/**
	 * Splits a count of seconds into hours, minutes and seconds without zero padding: 3725 gives
	 * 3725 % 60 = 5, 3725 / 60 % 60 = 2 and 3725 / 3600 = 1, so "1时2分5秒". Hours do not wrap at 24.
	 */
	public String convert(int duration) {
		int SS = duration % 60;
		int MM = duration / 60 % 60;
		int HH = duration / 60 / 60;
		return HH + "时" + MM + "分" + SS + "秒";
	}
}
