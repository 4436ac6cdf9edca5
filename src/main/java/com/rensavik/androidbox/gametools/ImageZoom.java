package com.rensavik.androidbox.gametools;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

/**
 * 图片缩放
 */
public class ImageZoom {

	/**
	 * 居中裁剪并缩放为 width x height 的缩略图；source 为 null 时返回 null
	 */
	public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
		if (source == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(source, width, height);
	}
}
