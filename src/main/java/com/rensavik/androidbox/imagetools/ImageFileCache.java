package com.rensavik.androidbox.imagetools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.rensavik.androidbox.gametools.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 图片文件缓存：按 URL 存在 SD 卡 gamedog/imagecache 目录下
 */
public class ImageFileCache {
	private static final String CACHE_DIR = "gamedog/imagecache";

	/**
	 * 取缓存的图片，没有时返回 null
	 */
	public Drawable getImage(String url) {
		File file = getFile(url);
		if (file == null || !file.exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			// 文件已损坏
			file.delete();
			return null;
		}
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}

	/**
	 * 把图片存入缓存（PNG）
	 */
	public void saveDrwToSd(Drawable drawable, String url) {
		if (!(drawable instanceof BitmapDrawable)) {
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		File file = getFile(url);
		if (bitmap == null || file == null) {
			return;
		}
		File dir = file.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			LogUtil.error(e);
		}
	}

	/**
	 * URL 对应的缓存文件；SD 卡不可用时为 null
	 */
	private File getFile(String url) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), CACHE_DIR);
		return new File(dir, md5(url));
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(s.hashCode());
		}
	}
}
