package com.rensavik.androidbox.gametools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 设置铃声
 */
public class SettingRingUtil {

	/**
	 * 把 location 处的音频文件设为来电铃声
	 */
	public static void setMyRing(Context context, String location) {
		File file = new File(location);
		ContentResolver resolver = context.getContentResolver();
		Uri base = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		Uri ringUri = null;
		// 媒体库已有该文件时直接用它的记录
		Cursor cursor = resolver.query(base, new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.DATA + "=?", new String[] { file.getAbsolutePath() }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ringUri = Uri.withAppendedPath(base, String.valueOf(cursor.getLong(0)));
			}
			cursor.close();
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		if (ringUri == null) {
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, file.getName());
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			ringUri = resolver.insert(base, values);
		} else {
			resolver.update(ringUri, values, null, null);
		}
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringUri);
	}
}
