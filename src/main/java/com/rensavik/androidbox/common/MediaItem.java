/*
 * Holds one media record's id, size, duration, path, title, MIME type, artist and album. It is
 * built either from a Cursor row or from Properties keyed by the same names as COLUMNS.
 */
package com.rensavik.androidbox.common;

import android.database.Cursor;

import java.util.Properties;

public class MediaItem {
	public static final String[] COLUMNS = { "_id", "_data", "title", "mime_type", "artist", "album", "_size", "duration" };
	long mId, mSize, mDuration;
	String mData, mTitle, mMimeType, mArtist, mAlbum;

	public MediaItem(Cursor cursor) {
		// The cursor must already sit on a row; if it is null, closed or past the end, every field
		// keeps its default.
		if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast()) {
			mId = cursor.getLong(cursor.getColumnIndex("_id"));
			mSize = cursor.getLong(cursor.getColumnIndex("_size"));
			mDuration = cursor.getLong(cursor.getColumnIndex("duration"));
			mData = cursor.getString(cursor.getColumnIndex("_data"));
			mTitle = cursor.getString(cursor.getColumnIndex("title"));
			mMimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
			mArtist = cursor.getString(cursor.getColumnIndex("artist"));
			mAlbum = cursor.getString(cursor.getColumnIndex("album"));
		}
	}

	public MediaItem(Properties p) {
		try {
			// Each number is parsed on its own, so a missing key or a value beyond int range, such
			// as 3000000000, leaves only that field at 0.
			mId = Integer.parseInt(p.getProperty("_id"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		try {
			mSize = Integer.parseInt(p.getProperty("_size"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		try {
			mDuration = Integer.parseInt(p.getProperty("duration"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		mData = p.getProperty("_data");
		mTitle = p.getProperty("title");
		mMimeType = p.getProperty("mime_type");
		mArtist = p.getProperty("artist");
		mAlbum = p.getProperty("album");
	}
}
