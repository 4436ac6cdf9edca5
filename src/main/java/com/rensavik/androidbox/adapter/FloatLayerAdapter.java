/*
 * Binds installed game records to rows that each have an icon, a name and a slide switch that
 * turns a floating layer on or off for that game. A record with no image URL uses its own icon
 * drawable. Otherwise the icon comes from the network, through Volley's ImageLoader with a
 * BitmapCache above API level 13 and through ShutterbugManager on older systems. Flipping the
 * switch writes the new "true" or "false" flag to InstalledGameDao by package name and also to the
 * record itself, so a later rebind of the row shows the saved state.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.sqlite.InstalledGameDao;
import com.rensavik.androidbox.view.SlipButton;

import java.util.List;

public class FloatLayerAdapter extends ArrayAdapter<InstalledGameData>
{
	private final RequestQueue mQueue;
	private final ImageLoader imageLoader;
	private final PendingImages pendingImages = new PendingImages();
	private final Activity activity;

	public FloatLayerAdapter(Activity activity,
			List<InstalledGameData> floatlayerDatalist)
	{
		super(activity, 0, floatlayerDatalist);
		this.activity = activity;
		// MainApplication.queue must already be set when this adapter is built, because the
		// ImageLoader is created around it here.
		mQueue = MainApplication.queue;
		imageLoader = new ImageLoader(mQueue, new BitmapCache());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final InstalledGameData floatlayerData = this.getItem(position);
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			convertView = activity.getLayoutInflater().inflate(
					R.layout.float_layer_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		convertView.setPadding(0, 0, 0, 0);
		// 按系统版本选择图片加载方式
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			if (floatlayerData.getImageUrl() == null)
			{
				viewHolder.getImgFloatIconimg().setImageDrawable(
						floatlayerData.getIcon());
			}
			else
			{
				// The listener shows default_image while loading and on error, and
				// pendingImages.load receives it together with the URL and the target view.
				ImageLoader.ImageListener listener = ImageLoader
						.getImageListener(viewHolder.getImgFloatIconimg(),
								R.drawable.default_image,
								R.drawable.default_image);
				pendingImages.load(imageLoader, floatlayerData.getImageUrl(), viewHolder.getImgFloatIconimg(), listener);
			}
		}
		else
		{
			if (floatlayerData.getImageUrl() == null)
			{
				viewHolder.getImgFloatIconimg().setImageDrawable(
						floatlayerData.getIcon());
			}
			else
			{
				// A new ShutterbugManager is created for each bind that needs a remote icon on an
				// older system.
				ShutterbugManager shutter = new ShutterbugManager(activity);
				shutter.download(floatlayerData.getImageUrl(),
						viewHolder.getImgFloatIconimg());
			}
		}

		viewHolder.getTvFloatNameTv().setText(floatlayerData.getName());
		SlipButton btnSetFloat = viewHolder.getBtnFloatSet();
		// Any flag other than the exact string "true" shows the switch closed, and a null flag
		// throws here.
		if (floatlayerData.getFlag().equals("true"))
		{
			btnSetFloat.setOpenStatus();
		}
		else
		{
			btnSetFloat.setCloseStatus();
		}
		// The listener is replaced on every bind, so a recycled switch acts on the record at its
		// current position.
		btnSetFloat
				.SetOnChangedListener(new com.rensavik.androidbox.view.SlipButton.OnChangedListener()
				{
					@Override
					public void OnChanged(boolean checkState)
					{
						if (checkState)
						{
							// 更新数据库
							InstalledGameDao.getInstance(getContext())
									.updateFloatlayerData(
											floatlayerData.getPackageName(),
											"true");
							// Updating the in-memory record as well keeps the switch correct when
							// the row is rebound without reloading from the database.
							floatlayerData.setFlag("true");
						}
						else
						{
							InstalledGameDao.getInstance(getContext())
									.updateFloatlayerData(
											floatlayerData.getPackageName(),
											"false");
							floatlayerData.setFlag("false");
						}
					}
				});

		return convertView;
	}

	/**
	 * Keeps the row view so that each getter can find its child by id within that row.
	 */
	private class ViewHolder
	{
		private final View view;
		private ImageView imgFloatIconimg;
		private TextView tvFloatNameTv;
		private SlipButton btnFloatSet;

		public ViewHolder(View view)
		{
			this.view = view;
		}

		public ImageView getImgFloatIconimg()
		{
			return imgFloatIconimg == null ? (ImageView) view
					.findViewById(R.id.float_layer_icon_img)
					: imgFloatIconimg;
		}

		public TextView getTvFloatNameTv()
		{
			return tvFloatNameTv == null ? (TextView) view
					.findViewById(R.id.float_layer_name_tv) : tvFloatNameTv;
		}


		public SlipButton getBtnFloatSet()
		{
			return btnFloatSet == null ? (SlipButton) view
					.findViewById(R.id.float_layer_open_btn) : btnFloatSet;
		}
	}
}
