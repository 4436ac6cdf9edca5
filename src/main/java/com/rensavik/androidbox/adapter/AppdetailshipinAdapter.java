/*
 * Adapts DetailNews items into grid cells with a picture and a title. Pictures are fetched over
 * the shared Volley queue through an ImageLoader that each adapter builds for itself.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.DetailNews;
import com.rensavik.androidbox.gametools.BitmapCache;

import java.util.List;

/**
 * 专区视频、关卡网格：图片加标题。点击由宿主处理。
 */
public class AppdetailshipinAdapter extends BaseAdapter
{
	private final Activity activity;
	private final List<DetailNews> newsList;
	private final ImageLoader imageLoader;
	private final PendingImages pendingImages = new PendingImages();

	public AppdetailshipinAdapter(Activity activity, List<DetailNews> newsList)
	{
		this.activity = activity;
		this.newsList = newsList;
		// Each adapter gets its own new BitmapCache, so this field does not share cached pictures
		// between adapters.
		imageLoader = new ImageLoader(MainApplication.queue, new BitmapCache());
	}

	@Override
	public int getCount()
	{
		return newsList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return newsList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DetailNews news = newsList.get(position);
		View cellView = convertView;
		if (cellView == null)
		{
			cellView = activity.getLayoutInflater().inflate(
					R.layout.app_detail_shipin_item, null);
		}
		ImageView picView = (ImageView) cellView
				.findViewById(R.id.detail_shipin_img);
		TextView titleView = (TextView) cellView
				.findViewById(R.id.detail_shipin_title);
		titleView.setText(news.getTitle());
		// 没有图片地址时只显示默认图
		if (news.getLitpic() == null || news.getLitpic().equals(""))
		{
			// Setting the default here resets a recycled cell, so it doesn't keep the previous
			// item's picture.
			picView.setImageResource(R.drawable.big_background);
		}
		else
		{
			// big_background serves as both the placeholder and the error image. The load goes
			// through the single pendingImages instance shared by all of this adapter's cells.
			pendingImages.load(imageLoader, news.getLitpic(), picView, ImageLoader.getImageListener(
					picView, R.drawable.big_background,
					R.drawable.big_background));
		}
		return cellView;
	}
}
