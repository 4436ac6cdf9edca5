/*
 * Image and package helpers for app icons. They turn a Drawable into a Bitmap, write a Bitmap as a
 * PNG file named after a package, wrap a Bitmap's PNG bytes in an InputStream, and check whether a
 * package is installed on external storage.
 */
package com.rensavik.androidbox.gametools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 应用图标处理与安装位置
 */
public class ControlManagerUtil {

	/**
	 * Drawable 转 Bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable's own bitmap is returned directly with no copy, so changes to it affect
		// the drawable too.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables with no intrinsic size report -1, so a minimum of 1x1 keeps createBitmap from
		// failing.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
		// Non-opaque drawables need ARGB_8888 to keep alpha; opaque ones use RGB_565, which takes
		// two bytes per pixel instead of four.
		Bitmap bitmap = Bitmap.createBitmap(w, h,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must be set before draw, or the drawable draws into its old, possibly empty,
		// bounds.
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 把图标存为 PNG：有 SD 卡时存 /sdcard/gdicon/包名.png，否则存应用 files 目录
	 */
	public static void savebitmap(Context context, Bitmap bitmap, String pkgName) {
		File dir;
		// With external storage mounted, the fixed /sdcard/gdicon/ path is used; otherwise the
		// app's private files directory is used.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dir = new File("/sdcard/gdicon/");
		} else {
			dir = context.getFilesDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// An existing icon with the same package name is overwritten.
		File file = new File(dir, pkgName + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			LogUtil.error(e);
		}
	}

	/**
	 * Bitmap 转 PNG 字节流；bitmap 为 null 时为空流
	 */
	public static InputStream BitmaptoInput(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (bitmap != null) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// With a null bitmap the stream is empty, with 0 bytes, rather than null.
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * 应用是否安装在 SD 卡上
	 */
	public static boolean isInstallOnSDCard(Context context, String packageName) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
			// Packages that are not installed report false rather than throwing.
			return (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
