/*
 * Shows the user's played-game history as list rows with an icon, name, registration time,
 * relative last-play time and total play time, and opens a game's detail screen on tap. The
 * constructor registers the click listener on the given MyListview. This works because field
 * initializers, including listener, run before the constructor body. Rows are recycled through a
 * ViewHolder that finds each child once and keeps it. Icons load through Volley on API 14 and
 * above and through ShutterbugManager below that. timeChange turns a count of seconds into an
 * hours/minutes/seconds label.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.MainAppDetail;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.AppHisGameData;
import com.rensavik.androidbox.common.StringUtils;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.view.MyListview;

import java.text.DecimalFormat;
import java.util.List;

public class UserCenterGameListAdapter extends ArrayAdapter<AppHisGameData> {
	private final MyListview listView;
	private final RequestQueue requestQueue;
	private final ImageLoader imageLoader;
	private final PendingImages pendingImages = new PendingImages();
	private final MessageHandler messageHandler;
	private DecimalFormat df = new DecimalFormat("0.00");

	public UserCenterGameListAdapter(Activity activity,
			List<AppHisGameData> AppHisGameList, MyListview listView) {
		super(activity, 0, AppHisGameList);
		this.listView = listView;
		messageHandler = new MessageHandler(Looper.getMainLooper());
		requestQueue = MainApplication.queue;
		imageLoader = new ImageLoader(requestQueue, new BitmapCache());
		listView.setOnItemClickListener(listener);

	}

	private final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// ListView header and footer rows report id -1, so taps on them are ignored and never
			// reach getItem.
			if (id == -1L)
				return;
			AppHisGameData appGameListData = getItem(position);
			Intent intent = new Intent(getContext(), MainAppDetail.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id", appGameListData.getId());
			bundle.putString("name", appGameListData.getName());
			bundle.putString("imageUrl", appGameListData.getImageUrl());
			bundle.putString("packageName", appGameListData.getPackageName());
			bundle.putInt("did", appGameListData.getDid());
			bundle.putString("zq", appGameListData.getZq());
			// token, type and size are fixed values here; only id, name, imageUrl, packageName,
			// did and zq change from entry to entry.
			bundle.putString("token", "token");
			bundle.putString("type", "-1");
			bundle.putFloat("size", (float) 3.22);
			intent.putExtras(bundle);
			((Activity) getContext()).startActivity(intent);
		}

	};

	public class ViewHolder {
		private final View view;

		private ImageView iconView;

		private TextView titleView;

		private TextView lasttimeView;

		private TextView pubdateView;

		private TextView playtimeView;

		public ImageView getIconView() {

			// Finds the child on first use and keeps it, so later rebinds of a recycled row skip
			// findViewById.
			if (iconView == null) {
				iconView = (ImageView) view
						.findViewById(R.id.usercenter_game_item_icon);
			}
			return iconView;
		}

		public TextView getTitleView() {
			if (titleView == null) {
				titleView = (TextView) view
						.findViewById(R.id.usercenter_game_name_tv);
			}
			return titleView;
		}

		public TextView getLasttimeView() {

			if (lasttimeView == null) {
				lasttimeView = (TextView) view
						.findViewById(R.id.tv_last_playtime);
			}
			return lasttimeView;
		}

		public TextView getPubdateView() {

			if (pubdateView == null) {
				pubdateView = (TextView) view.findViewById(R.id.tv_mygame_time);
			}
			return pubdateView;
		}

		public TextView getPlaytimeView() {

			if (playtimeView == null) {
				playtimeView = (TextView) view.findViewById(R.id.tv_yichangwan);
			}
			return playtimeView;
		}

		public ViewHolder(View view) {
			this.view = view;
		}

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewCache = null;
		View view;
		AppHisGameData appGameData = getItem(position);

		Activity activity = (Activity) getContext();

		view = convertView;
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.playgame_item,
					null);

			viewCache = new ViewHolder(view);
			view.setTag(viewCache);
		} else {
			viewCache = (ViewHolder) view.getTag();
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Any exception thrown while starting the icon load is printed and swallowed, so the
			// text fields below are still filled for this row.
			try {
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(
						viewCache.getIconView(),
						R.drawable.default_image, R.drawable.default_image);
				pendingImages.load(imageLoader, appGameData.getImageUrl(), viewCache.getIconView(), listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ShutterbugManager shutter = new ShutterbugManager(activity);
			shutter.download(appGameData.getImageUrl(),
					viewCache.getIconView());
		}
		viewCache.getTitleView().setText(appGameData.getName());
		viewCache.getPubdateView().setText(appGameData.getRegisttime());
		// The last-played label is the relative form of getPubdate from StringUtils.friendly_time,
		// while getRegisttime goes straight into the date view.
		viewCache.getLasttimeView().setText(
				StringUtils.friendly_time(appGameData.getPubdate()));
		viewCache.getPlaytimeView().setText(timeChange(appGameData.getPlaytime()));
		return view;

	}

	/**
	 * Formats seconds as a label. Above one hour it shows only hours and minutes: 3725 gives
	 * "1小时2分", dropping the 5 seconds. Otherwise it shows minutes and seconds (125 gives "2分5秒",
	 * 120 gives "2分0秒"), or seconds alone under a minute (45 gives "45秒").
	 */
	private String timeChange(int playSeconds) {
		int xs = 0, fs = 0, ms = 0;
		String platime = "";
		int fentemp = playSeconds % 3600;
		// The test is strict, so exactly 3600 takes the else branch, with fs = 60 and ms = 0,
		// giving "60分0秒".
		if (playSeconds > 3600) {
			xs = playSeconds / 3600;
			if (fentemp != 0) {
				// A remainder of exactly 60 counts as a whole minute. For example 3660
				// gives "1小时1分".
				if (fentemp >= 60) {
					fs = fentemp / 60;
					if (fentemp % 60 != 0) {
						ms = fentemp % 60;
					}
				} else {
					ms = fentemp;
				}
			}
		} else {
			fs = playSeconds / 60;
			if (playSeconds % 60 != 0) {
				ms = playSeconds % 60;
			}
		}
		// xs becomes positive only in the hour branch, so the else branch handles every input of
		// 3600 or less.
		if (xs > 0) {
			platime = xs + "小时" + fs + "分";
		} else {
			if (xs == 0 && fs == 0) {
				platime = ms + "秒";
			} else {
				platime = fs + "分" + ms + "秒";
			}
		}

		return platime;
	}

}
