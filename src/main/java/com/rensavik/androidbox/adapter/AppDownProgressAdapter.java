/*
 * Binds download missions to rows showing an icon, a name, a progress bar with percent and speed,
 * and a pause or resume button. getView loads the icon asynchronously and applies it only if the
 * row still holds the same app. The pause and resume buttons stop or restart the mission on a
 * background thread and swap their own visibility at once. changeImageVisable takes a row view and
 * position, collapses the previously opened menu when another row is toggled, and toggles this
 * row's menu. It records the result in mLastPosition, mLastView and mLastVisibility, which getView
 * reads to restore that menu when rows are rebound.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.gametools.AnimationUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.StateListen;

import java.util.List;

public class AppDownProgressAdapter extends ArrayAdapter<DownMissonData>{
	
	/**
	 * imageView, appId, state and holder are overwritten on every getView call, so they only hold
	 * the values of the most recently bound row.
	 */
	private  ImageView imageView;
	public int position1 = 0;
	public boolean isshow = false;
	private final Handler messageHandler;
	private final List<DownMissonData> list;
	private  int appId;
	private Holder holder;
	/**
	 * These fields record the row whose menu was toggled last, its view, and the visibility its
	 * menu was left at. getView restores only that row's menu.
	 */
	private int mLastPosition, mLastVisibility = View.GONE;
	private View mLastView;
	private final AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private int state;
	public AppDownProgressAdapter(Activity context, List<DownMissonData> missionList) {
		super(context, 0, missionList);
		this.list = missionList;
		messageHandler = new MessageHandler(Looper.getMainLooper());
	
	}

	@Override
	public View getView(int position,View convertView, ViewGroup parent) {
		 final Activity activity = (Activity) getContext();
			View rowView = convertView;
			holder = null;
			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				holder = new Holder();
				rowView = inflater.inflate(R.layout.download_list_item_loading, null);
				// Only the menu layout is cached in the Holder. The other widgets are looked up
				// again on each bind.
				holder.relMenu = (RelativeLayout) rowView.findViewById(R.id.menu);
				rowView.setTag(holder);
			} else {

				holder = (Holder) rowView.getTag();
			}
			// 只有上次展开的位置保留菜单状态
			if (mLastPosition == position) {
				// Before any tap the stored visibility is View.GONE, so row 0 starts with its
				// menu hidden.
				holder.relMenu.setVisibility(mLastVisibility);
				// The remembered row replays push_out_up and every other row replays push_out_in.
				// These animations run again whenever a row is rebound, e.g. while scrolling.
				AnimationUtil.loadanim(holder.relMenu,activity, R.anim.push_out_up);
			} else {
				holder.relMenu.setVisibility(View.GONE);
				AnimationUtil.loadanim(holder.relMenu,activity, R.anim.push_out_in);
			}
			 final DownMissonData dmd = getItem(position);

			// 获取当前的state
			 state = dmd.getState();
			// 获取当前的appId
			 appId = dmd.getAppId();
			
			final String imageUrl = dmd.getIcoUrl();
			imageView = (ImageView) rowView.findViewById(R.id.down_list_item_ico_img);
			// Tagging the icon with appId lets the callback find it by tag. If the row is rebound
			// to another app before the image arrives, findViewWithTag returns null and the stale
			// image is dropped.
			imageView.setTag(appId);
			final View itemView = rowView;
			asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
				// putData copies appId into the callback when it is created, because the outer
				// appId field is overwritten by later getView calls.
				private int appId;
				
				public AsyncImageLoader.ImageCallback putData(int appId){
					this.appId = appId;
					return this;
				}
				
				
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					 try {
						ImageView imageViewByTag = (ImageView) itemView.findViewWithTag(appId);
						if (imageViewByTag != null && imageDrawable != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.putData(appId));
			
			
			// 通过findViewById方法 得到TextView实例
			TextView name = (TextView) rowView.findViewById(R.id.down_list_item_name_text);
			name.setText(dmd.getName());
			ProgressBar progress = (ProgressBar)rowView.findViewById(R.id.down_manage_progress11);
			TextView textViewProgress = (TextView)rowView.findViewById(R.id.TextView_loading_precent);
			progress.setTag(dmd.getAppId());
			textViewProgress.setTag(dmd.getAppId());
			progress.setProgress(dmd.getProgress());
			// The text combines percent and speed; e.g. progress 45 and speed 120 give
			// "45%(120Kbps)".
			textViewProgress.setText(dmd.getProgress()+"%("+String.valueOf(dmd.getSpeed())+"Kbps)");
			 final Button pause_btn = (Button) rowView.findViewById(R.id.down_list_item_btn);
			 final Button resume_btn = (Button) rowView.findViewById(R.id.down1_list_item_btn);
			 
			 
			// 1: 下载中, 2: 已暂停
			if(state == DataTypeMap.DownMissionState.ING){
				// ING shows only the pause button and PAUSE only the resume button. Any other
				// state leaves both buttons as the recycled row had them.
				resume_btn.setVisibility(View.GONE);
				pause_btn.setVisibility(View.VISIBLE);
			}else if(state == DataTypeMap.DownMissionState.PAUSE){
				pause_btn.setVisibility(View.GONE);
				resume_btn.setVisibility(View.VISIBLE);
			}
//			下载暂停
			pause_btn.setOnClickListener(new View.OnClickListener() {
				private int appId;
				private Button pause_btn;
				private Button resume_btn;
				// setData binds this row's buttons and appId into the listener at bind time,
				// instead of reading the shared fields later.
				public View.OnClickListener setData(Button pause_btn, Button resume_btn, int appId) {
					this.pause_btn = pause_btn;
					this.resume_btn = resume_btn;
					this.appId = appId;
					return this;
				}
				
				@Override
				public void onClick(View v) {
					// stopDownMisson runs on a new thread so the click returns at once. The
					// buttons swap immediately without waiting for it to finish.
					new Thread() {
				

						@Override
						public void run() {
							
							DownloadMessionManager.stopDownMisson(appId);
							
						}
					}.start();
					this.pause_btn.setVisibility(View.GONE);
					this.resume_btn.setVisibility(View.VISIBLE);
				}
			}.setData(pause_btn, resume_btn, appId));
//		  下载继续  
			resume_btn.setOnClickListener(new View.OnClickListener() {
				private Button pause_btn;
				private Button resume_btn;
				private DownMissonData downMissonData;
				private int appId;
				
				public View.OnClickListener setData(Button pause_btn, Button resume_btn,DownMissonData downMissonData,int appId){
					this.pause_btn = pause_btn;
					this.resume_btn = resume_btn;
					this.downMissonData = downMissonData;
					this.appId = downMissonData.getAppId();
					return this;
				}
				@Override
				public void onClick(View v) {
					new Thread(){
						@Override
						public void run() {
							
							// The mission restarts from the DownMissonData bound in setData. The
							// StateListen passed in does nothing with its updates.
							DownloadMessionManager.startNewDownloadMession(downMissonData, getContext(), new StateListen() {
								
								@Override
								public void state(String option) {
									
								}
							});
						}
					}.start();
					this.resume_btn.setVisibility(View.GONE);
					this.pause_btn.setVisibility(View.VISIBLE);
				}
			}.setData(pause_btn, resume_btn, dmd,appId));
			return rowView;
		}

	// 切换点击行的菜单显示状态, 并收起上次展开的菜单
	public void changeImageVisable(View view, int position) {

		Holder holder;
		// When a different row is tapped, the last row's menu is closed first if it is still
		// visible. For example, with row 5 open, tapping row 2 hides row 5's menu and then opens
		// row 2's.
		if (mLastView != null && mLastPosition != position) {

			holder = (Holder) mLastView.getTag();
			switch (holder.relMenu.getVisibility()) {
			case View.VISIBLE:
				holder.relMenu.setVisibility(View.GONE);
				mLastVisibility = View.GONE;
				break;
			default:
				break;
			}

		}

		// The tapped row becomes the remembered one before its own menu is toggled.
		mLastPosition = position;
		mLastView = view;

		holder = (Holder) view.getTag();

		// VISIBLE and GONE swap, and mLastVisibility follows. INVISIBLE hits default and stays as
		// it is. Tapping the same row twice opens and then closes its menu.
		switch (holder.relMenu.getVisibility()) {
		case View.VISIBLE:
			holder.relMenu.setVisibility(View.GONE);
			mLastVisibility = View.GONE;
			break;
		case View.GONE:
			holder.relMenu.setVisibility(View.VISIBLE);
			mLastVisibility = View.VISIBLE;
			break;
		default:
			break;
		}
	}
	/**
	 * Per-row cache stored as the view tag. Any view passed to changeImageVisable must carry one.
	 */
	class Holder {
		RelativeLayout relMenu;

	}
}
