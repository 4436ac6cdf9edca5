/*
 * Lists the installed non-system apps. Each resume starts a background load through PackageTool
 * unless one is running, and a HandlerMission sent to a main-looper handler then builds a new
 * adapter, shows the list, hides the loading hint and scrolls to
 * InstalledAppListAdapter.positionlast. Resume and pause also report page start and end to Umeng
 * analytics.
 */
package com.rensavik.androidbox.fragment;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.InstalledAppListAdapter;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.PackageTool;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstalledFragment extends Fragment{
	private View viewAppinstall;
	private InstalledAppListAdapter adapter;
	private ListView list;
	private Handler messageHandler;
	private List<PackageInfo> installedAppList;
	Map<String, PackageInfo> installedAppsMap;
	private View viewloadingTishi;
	/**
	 * True while a load is running. It is cleared when the load ends, also on failure, so every
	 * later resume loads the list again.
	 */
	private boolean isLoading=false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		viewAppinstall =inflater.inflate(com.rensavik.androidbox.R.layout.installed_app_list_page, container, false);
		// Bound to the main looper; the loader thread sends view work here.
		messageHandler = new MessageHandler(Looper.getMainLooper());
		installedAppsMap = new HashMap<String, PackageInfo>();
		list = (ListView) viewAppinstall.findViewById(R.id.app_list_view);
		viewloadingTishi = viewAppinstall.findViewById(R.id.loading_tishi);
		return viewAppinstall;
	}
	private void loadInstalledApps(){
		new Thread(){
			public void run() {
				installedAppList = new ArrayList<PackageInfo>();
				installedAppList=PackageTool.getInstalledNonSysAppList(getActivity());
				Message message = Message.obtain();
				message.obj = new MessageHandler.HandlerMission() {

					@Override
					public void exec() {
						try {
							// A new adapter is built on each load, so the list reflects apps
							// installed or removed since the last resume.
							adapter = new InstalledAppListAdapter(getActivity(),installedAppList);
							list.setAdapter(adapter);
							list.setVisibility(View.VISIBLE);
							viewloadingTishi.setVisibility(View.GONE);
							isLoading=false;
							// Scrolls to the position held in the adapter's static field
							// positionlast.
							list.setSelection(InstalledAppListAdapter.positionlast);
						} catch (Exception e) {
							isLoading=false;
						}
					}
				};
				messageHandler.sendMessage(message);
			};
		}.start();

	}
	@Override
	public void onResume() {
		super.onResume();
		// Skips a new load while one is running, so repeated resumes start at most one thread at a
		// time.
		if (!isLoading) {
			isLoading=true;
			loadInstalledApps();
		}
		MobclickAgent.onPageStart("InstalledFragment");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("InstalledFragment");
	}
}
