/*
 * Fragment with two lists, the pending updates and the ignored apps, of which only one is visible
 * at a time. Each onResume runs pubShow, which builds new adapters over FindPage.rowDataList and
 * FindPage.ignoreDataList and shows the summed size of the pending updates. The two toggle buttons
 * swap the visible list and broadcast com.gamedog.update with a flag naming the list now shown.
 */
package com.rensavik.androidbox.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavik.androidbox.FindPage;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.AppUpdateListAdapter;
import com.rensavik.androidbox.adapter.AppignoredListAdapter;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows the pending updates and the ignored apps from FindPage's shared lists. The static fields
 * expose the layouts, switch buttons and adapters of the most recent instance.
 */
public class AppUpdateListPage extends Fragment {
	private View updateView;
	private ListView updateList;
	private ListView ignoredList;
	private View loadingTishi;
	private RelativeLayout controlBtnView;
	public static RelativeLayout upRelativeLayout;
	public static RelativeLayout igRelativeLayout;
	public static LinearLayout lookignored;
	public static LinearLayout lookUpdate;
	public static AppUpdateListAdapter UpAdapter;
	public static AppignoredListAdapter ignoredAdapter;
	private TextView totalSize;
	private boolean isfristopen = false;
	private Handler messageHandler;
	private DownFileDao dao;
	private final int pageType = 0;

	public int getPageType() {
		return pageType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		updateView = View.inflate(getActivity(), R.layout.update_app_list_page, null);
       dao = DownFileDao.getInstance(getActivity());
		messageHandler = new MessageHandler(Looper.getMainLooper());
		findView();
		intView();
		// The page opens on the update list, so the button leading back to it starts hidden.
		lookUpdate.setVisibility(View.GONE);
		return updateView;
	}

	private void findView() {
		updateList = (ListView) updateView.findViewById(R.id.update_list_view);
		ignoredList = (ListView) updateView.findViewById(R.id.ignored_list_view);
		loadingTishi = updateView.findViewById(R.id.loading_tishi);
		upRelativeLayout = (RelativeLayout) updateView.findViewById(R.id.update_list_layout);
		igRelativeLayout = (RelativeLayout) updateView.findViewById(R.id.ignored_list_layout);
		controlBtnView = (RelativeLayout) updateView.findViewById(R.id.update_control_btn_view);
		lookignored = (LinearLayout) updateView.findViewById(R.id.look_ignored_btn);
		lookUpdate = (LinearLayout) updateView.findViewById(R.id.look_update_btn);
		totalSize = (TextView) updateView.findViewById(R.id.total_size);
	}

	private void intView() {
		ignoredList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No header view is added to these lists, so position is used directly as the
				// adapter index.
				ignoredAdapter.changeImageVisable(view, position);
			}
		});

		updateList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// UpAdapter is assigned in pubShow during onResume, before any click can reach the
				// list.
				UpAdapter.changeImageVisable(view, position);
			}
		});
		lookignored.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Switching hides one list layout and swaps the two toggle buttons, so only the
				// button for the other list is visible.
				upRelativeLayout.setVisibility(View.GONE);
				igRelativeLayout.setVisibility(View.VISIBLE);
				lookUpdate.setVisibility(View.VISIBLE);
				lookignored.setVisibility(View.GONE);
				// Receivers of com.gamedog.update learn which list is shown: flag "2" for the
				// ignored list, "1" for the updates.
				Intent intent = new Intent("com.gamedog.update");
				intent.putExtra("flag", "2");
				getActivity().sendBroadcast(intent);
			}
		});
		lookUpdate.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				igRelativeLayout.setVisibility(View.GONE);
				upRelativeLayout.setVisibility(View.VISIBLE);
				lookUpdate.setVisibility(View.GONE);
				lookignored.setVisibility(View.VISIBLE);
				// Redraws the update rows from FindPage.rowDataList as it now stands before the
				// list is shown again.
				UpAdapter.notifyDataSetChanged();
				Intent intent = new Intent("com.gamedog.update");
				intent.putExtra("flag", "1");
				getActivity().sendBroadcast(intent);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		pubShow();
		// pubShow has just assigned both adapters, so these checks pass on every resume and the
		// calls redraw the new adapters.
		if (UpAdapter != null) {
			UpAdapter.notifyDataSetChanged();
		}
		if (ignoredAdapter != null) {
			ignoredAdapter.notifyDataSetChanged();
		}
		MobclickAgent.onPageStart("AppUpdateListPage"); // 统计页面
	}
	
	private void pubShow(){
		isfristopen = true;
		// The loading hint is hidden at once because the rows already sit in FindPage's lists.
		loadingTishi.setVisibility(View.GONE);
		controlBtnView.setVisibility(View.VISIBLE);
		
		// Both adapters are rebuilt on each resume over FindPage.rowDataList and ignoreDataList,
		// so entries changed while paused show up.
		UpAdapter = new AppUpdateListAdapter(getActivity(), FindPage.rowDataList, updateList);
		updateList.setAdapter(UpAdapter);
		updateList.setVisibility(View.VISIBLE);
		
		ignoredAdapter = new AppignoredListAdapter(getActivity(), FindPage.ignoreDataList, ignoredList);
		ignoredList.setAdapter(ignoredAdapter);
		ignoredList.setVisibility(View.VISIBLE);
		isfristopen = false;
		// Sizes are summed as float in whatever unit getSize returns; sizes 1.5 and 2.0 show as
		// 3.5, and with no pending updates the text reads 0.0.
		float total = 0;
		// 显示更新软件大小
		for (int i = 0; i < FindPage.rowDataList.size(); i++) {
			total = total + FindPage.rowDataList.get(i).getData().getSize();
		}
		totalSize.setText(total + "");
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AppUpdateListPage"); // 统计页面
	}
}
