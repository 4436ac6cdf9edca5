/*
 * Feeds a Gallery with one full-size ImageView per entry of the URL array. Each view shows the
 * matching bitmap from the parallel bitmap array, or a default placeholder when that bitmap is
 * null. Each getView call builds a fresh view, turns landscape bitmaps upright and forces the
 * hosting window to full screen. It also tags the image with a newly inflated custom_dialog row
 * that carries a ViewCache in its own tag.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.rensavik.androidbox.R;

public class ImageAdapterBig extends BaseAdapter {
	private Context myContext;
	int mGalleryItemBackground;
	private int ownposition;// 位置
	/**
	 * Parallel to imgBitmaps: index i of both arrays describes the same picture, and the length of
	 * this array sets the item count.
	 */
	private String[] imgUrlString; // 图片地址
	private Bitmap[] imgBitmaps; // 地址对应的图片
	private int width = 0;
	private int height = 0;

	public ImageAdapterBig(Activity activity, String[] imgUrlString,
			Bitmap[] imgBitmaps, int width, int height) {
		this.myContext = activity;
		this.imgUrlString = imgUrlString;
		this.imgBitmaps = imgBitmaps;
		this.width = width;
		this.height = height;
	}

	public int getOwnposition() {
		return ownposition;
	}

	public void setOwnposition(int ownposition) {
		this.ownposition = ownposition;
	}

	@Override
	public int getCount() {
		// imgBitmaps must hold at least this many entries, since getView indexes it by the same
		// position.
		return imgUrlString.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is never reused, so every call allocates a new ImageView and inflates a new row
	 * for its tag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		((Activity) myContext).getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ImageView imageView = new ImageView(myContext);
		if (imgBitmaps[position] != null) {
			// 横向图片旋转90度显示
			if (imgBitmaps[position].getWidth() > imgBitmaps[position]
					.getHeight()) {
				Matrix m = new Matrix();
				int i_width = imgBitmaps[position].getWidth();
				int i_height = imgBitmaps[position].getHeight();
				// Rotating by 90 degrees swaps the dimensions, so an 800x480 bitmap is drawn into
				// a new 480x800 bitmap while the array entry keeps the original.
				m.setRotate(90);
				Bitmap b = Bitmap.createBitmap(imgBitmaps[position], 0, 0,
						i_width, i_height, m, true);
				imageView.setImageBitmap(b);
			} else {
				imageView.setImageBitmap(imgBitmaps[position]);
			}

			// 设置View的宽高与容器网格尺寸一致
			imageView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
			// 设置缩放类型
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setBackgroundResource(mGalleryItemBackground);
		} else {
			// A null bitmap shows the default image at the fixed width and height passed to the
			// constructor.
			imageView.setImageResource(R.drawable.app_detail_img_defalt);
			// 设置空间网格宽高
			imageView.setLayoutParams(new Gallery.LayoutParams(width, height));

		}
		imageView.dispatchWindowVisibilityChanged(View.VISIBLE);

		imageView.setImageLevel(R.drawable.dian2);

		LayoutInflater inflater = ((Activity) myContext).getLayoutInflater();
		View rowView = inflater.inflate(R.layout.custom_dialog, null);
		ViewCache viewCache = new ViewCache(rowView);
		rowView.setTag(viewCache);
		imageView.setTag(rowView);
		return imageView;
	}
}
