/*
 * Shows the user's installed games as rows with an icon, a name, a formatted play time and a start
 * button. getView binds each recycled row through a lazily filled ViewHolder kept in the view tag.
 * timeChange turns the stored play time in seconds into a Chinese duration string. Pressing start
 * first updates the run date through the InstalledGameDao instance, then launches the package
 * through ApkUtil.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.sqlite.InstalledGameDao;

import java.util.List;

public class MyGameList2Adapter extends ArrayAdapter<InstalledGameData> {

	private Activity activity;
	private InstalledGameDao installedGameDao;

	public MyGameList2Adapter(Activity activity,
			List<InstalledGameData> mygameAppList) {
		super(activity, 0, mygameAppList);
		this.activity = activity;
		// The DAO is fetched once here, and every start button this adapter binds shares it.
		installedGameDao=InstalledGameDao.getInstance(activity);
		
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder viewHolder = null;
		// The item is read before the row is inflated or recycled, and the click listener captures
		// it as final, so each button acts on the game bound at that moment.
		final InstalledGameData myGameData=getItem(position);
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.mygame_item, parent,
					false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.getIvMyGameIcon().setImageDrawable(
				myGameData.getIcon());
		viewHolder.getTvmyGameName().setText(myGameData.getName());
		// The stored play time is unboxed to int seconds before formatting.
		viewHolder.getTvPlayTime().setText(timeChange(myGameData.getPlaytime().intValue()));
		// A new listener replaces the previous one on each bind, so a recycled button starts the
		// game of its current row.
		viewHolder.getBtnStart().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String packageName = myGameData.getPackageName();
				// The run date is written before the launch call, so it is recorded before control
				// passes to the started app.
				installedGameDao.updateRunDate(packageName);
				ApkUtil.runApp(packageName);
			}
		});
		return convertView;
	}

	//	用于游戏单机时间 转换
	private String timeChange(int second) {
		// Splits second into hours, minutes and seconds. For example, 3725 gives h=1, m=2, s=5 and
		// shows 已畅玩1小时2分, with seconds dropped once hours are shown. 125 gives 已畅玩2分5秒, and 45
		// gives 已畅玩45秒.
		String platime;
		int h = 0;
		int m = 0;
		int s = 0;
		// The remainder after whole hours is only used when at least one hour has passed. For 7260
		// it is 60, which yields exactly one minute and no seconds.
		int secondsPastHour = second % 3600;
		if (second >= 3600) {
			h = second / 3600;
			if (secondsPastHour != 0) {
				if (secondsPastHour >= 60) {
					m = secondsPastHour / 60;
					if (secondsPastHour % 60 != 0) {
						s = secondsPastHour % 60;
					}
				} else {
					s = secondsPastHour;
				}
			}
		} else {
			m = second / 60;
			if (second % 60 != 0) {
				s = second % 60;
			}
		}

		if (h > 0) {
			platime = "已畅玩" + h + "小时" + m + "分";
		} else if (h == 0 && m == 0) {
			platime = "已畅玩" + s + "秒";
		} else {
			platime = "已畅玩" + m + "分" + s + "秒";
		}
		return platime;
	}

	public class ViewHolder {
		private View view;
		private ImageView ivMyGameIcon;
		private TextView tvmyGameName;

		private TextView tvCard;

		private TextView tvComment;

		private TextView tvRaiders;

		private TextView tvPlayTime;

		private Button btnStart;

		/**
		 * Each getter looks its view up once on first use and reuses the stored reference
		 * afterwards.
		 */
		public TextView getTvRaiders() {
			if (this.tvRaiders == null) {
				this.tvRaiders = (TextView) view
						.findViewById(R.id.tv_mygame_gonglue);
			}
			return this.tvRaiders;
		}

		public TextView getTvCard() {
			if (this.tvCard == null) {
				this.tvCard = (TextView) view.findViewById(R.id.tv_mygame_libao);
			}
			return this.tvCard;
		}

		public TextView getTvComment() {
			if (this.tvComment == null) {
				this.tvComment =  (TextView) view
						.findViewById(R.id.tv_mygame_pinglun);
			}
			return this.tvComment;
		}

		public ViewHolder(View view) {
			super();
			this.view = view;
		}

		public ImageView getIvMyGameIcon() {
			if (this.ivMyGameIcon == null) {
				this.ivMyGameIcon = (ImageView) view
						.findViewById(R.id.iv_mygame_icon);
			}
			return this.ivMyGameIcon;
		}

		public TextView getTvmyGameName() {
			if (this.tvmyGameName == null) {
				this.tvmyGameName = (TextView) view
						.findViewById(R.id.tv_mygame_name);
			}
			return this.tvmyGameName;
		}

		public TextView getTvPlayTime() {
			if (this.tvPlayTime == null) {
				this.tvPlayTime = (TextView) view.findViewById(R.id.tv_playtime);
			}
			return this.tvPlayTime;
		}
		public Button getBtnStart() {
			if (this.btnStart == null) {
				this.btnStart = (Button) view.findViewById(R.id.btn_start);
			}
			return this.btnStart;
		}
	}

}
