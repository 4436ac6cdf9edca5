/*
 * Shows a game's screenshots in a grid, one `ImageView` per non-empty relative path. The paths are
 * filtered once in the constructor. Each cell loads its picture through a Volley `ImageLoader`
 * backed by `BitmapCache`, and the pending request is kept in the view's tag so a recycled cell
 * can cancel it.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.gametools.BitmapCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏截图网格：每格一张图（站内相对路径）。调用者没有截图时传入 {null}，空项不显示。
 */
public class JtAdapter extends BaseAdapter
{
	private final Activity activity;
	/**
	 * Holds only the non-empty paths, so positions count from the filtered list, not from the
	 * caller's array.
	 */
	private final List<String> urlList = new ArrayList<String>();
	private final ImageLoader imageLoader;

	public JtAdapter(Activity activity, String[] imageUrls)
	{
		this.activity = activity;
		// A `{null}` array or an array of empty strings leaves the list empty and the grid shows
		// no cells.
		for (String url : imageUrls)
		{
			if (url != null && !url.equals(""))
			{
				urlList.add(url);
			}
		}
		// Requests go through the app-wide queue `MainApplication.queue`; each adapter makes its
		// own loader.
		imageLoader = new ImageLoader(MainApplication.queue, new BitmapCache());
	}

	@Override
	public int getCount()
	{
		return urlList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return urlList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView = (ImageView) convertView;
		if (imageView == null)
		{
			imageView = new ImageView(activity);
			// 截图竖放，格子高度取宽度的一倍半左右
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 240));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setPadding(4, 4, 4, 4);
		}
		// A recycled view still carries the request for its previous position; cancelling it stops
		// a late response from painting the wrong screenshot.
		if (imageView.getTag() instanceof ImageLoader.ImageContainer)
		{
			((ImageLoader.ImageContainer) imageView.getTag()).cancelRequest();
		}
		// 截图地址和游戏图标一样是站内相对路径
		imageView.setTag(imageLoader.get("http://www.giftbox.example" + urlList.get(position), ImageLoader.getImageListener(
				imageView, R.drawable.app_detail_img_defalt,
				R.drawable.app_detail_img_defalt)));
		// The tag now holds the new request, ready for the next recycle.
		return imageView;
	}
}
