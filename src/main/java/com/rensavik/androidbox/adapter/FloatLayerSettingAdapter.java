/*
 * Uses the same row layout and switch behaviour as the floating-layer list, but compares each
 * record with one given game, appMsg. Every row loads its icon from the record's image URL,
 * through Volley's ImageLoader above API level 13 and through ShutterbugManager below it. Turning
 * a switch off writes "false" to InstalledGameDao and to the record, and shows a long toast when
 * the record's package matches appMsg's. Turning a switch on writes "true" and shows no toast.
 */
package com.rensavik.androidbox.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

public class FloatLayerSettingAdapter extends ArrayAdapter<InstalledGameData>
{
	/**
	 * Field initializers run at construction, so MainApplication.queue must be set before this
	 * adapter is created.
	 */
	private final RequestQueue mQueue = MainApplication.queue;
	private final ImageLoader imageLoader = new ImageLoader(mQueue,
			new BitmapCache());
	private final PendingImages pendingImages = new PendingImages();
	/**
	 * The game that switch-offs are compared against; only its package name is read.
	 */
	private final InstalledGameData appMsg;

	public FloatLayerSettingAdapter(Context context, int resource,
			List<InstalledGameData> floatlayerDatalist, InstalledGameData appMsg)
	{
		super(context, resource, floatlayerDatalist);
		this.appMsg = appMsg;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final InstalledGameData floatlayerData = this.getItem(position);
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			// The layout is always float_layer_item, whatever resource id was passed to the
			// constructor.
			convertView = ((LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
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
			// There is no fallback to the record's drawable here, so default_image shows while
			// loading and on error.
			ImageLoader.ImageListener listener = ImageLoader
					.getImageListener(viewHolder.getImgFloatIconimg(),
							R.drawable.default_image, R.drawable.default_image);
			pendingImages.load(imageLoader, floatlayerData.getImageUrl(), viewHolder.getImgFloatIconimg(), listener);
		}
		else
		{
			ShutterbugManager shutter = new ShutterbugManager(getContext());
			shutter.download(floatlayerData.getImageUrl(),
					viewHolder.getImgFloatIconimg());
		}

		viewHolder.getTvFloatNameTv().setText(floatlayerData.getName());
		SlipButton btnSetFloat = viewHolder.getBtnFloatSet();
		// Only the exact string "true" opens the switch, and a null flag throws here.
		if (floatlayerData.getFlag().equals("true"))
		{
			btnSetFloat.setOpenStatus();
		}
		else
		{
			btnSetFloat.setCloseStatus();
		}
		// Set on every bind, so a recycled row's switch writes to the record now shown at that
		// position.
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
							floatlayerData.setFlag("true");
						}
						else
						{
							InstalledGameDao.getInstance(getContext())
									.updateFloatlayerData(
											floatlayerData.getPackageName(),
											"false");
							floatlayerData.setFlag("false");
							// appMsg must be non-null and have a package name, because it is read
							// on every switch-off.
							if (appMsg.getPackageName().equals(
									floatlayerData.getPackageName()))
							{
								Toast.makeText(getContext(), "关闭了当前游戏的浮窗", Toast.LENGTH_LONG)
										.show();
							}
						}
					}
				});

		return convertView;
	}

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
					.findViewById(R.id.float_layer_icon_img) : imgFloatIconimg;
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
