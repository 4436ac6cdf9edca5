/*
 * Keeps a static registry from app id to the list views and adapters showing that app, so download
 * code can switch a row's buttons to the install state. putItem registers a view, and
 * setDownDoneView posts a mission that updates every registered view for the id. init must run
 * first, because it creates the main-looper handler both rely on. Views and adapters are held
 * weakly, and entries whose view was collected are pruned on the next putItem for that id.
 */
package com.rensavik.androidbox.adapter;

import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.gametools.MessageHandler;

import java.util.ArrayList;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadObjMap {

	private static Map<Integer, List<Item>> map = new HashMap<Integer, List<Item>>();
	private static MessageHandler handler;

	/**
	 * Entries don't keep views or adapters alive; either getter returns null once its target is
	 * collected.
	 */
	public static class Item {
		private final WeakReference<ViewGroup> view;
		private final WeakReference<BaseAdapter> adapter;

		public Item(ViewGroup view, ArrayAdapter adapter) {
			this.view = new WeakReference<ViewGroup>(view);
			this.adapter = new WeakReference<BaseAdapter>(adapter);
		}

		public ViewGroup getView() {
			return view.get();
		}

		public BaseAdapter getAdapter() {
			return adapter.get();
		}

	}

	/**
	 * Duplicates are not checked, so registering the same view twice adds two entries; any
	 * exception is swallowed.
	 */
	public static void putItem(int appId, ViewGroup view, ArrayAdapter adapter) {
		try {
			if (!map.containsKey(appId))
				map.put(appId, new ArrayList<DownloadObjMap.Item>());

			List<Item> items = map.get(appId);
			for (Iterator<Item> it = items.iterator(); it.hasNext();) {
				if (it.next().getView() == null)
					it.remove();
			}
			items.add(new Item(view, adapter));
		} catch (Exception e) {
		}

	}

	/**
	 * 把下载按钮的显示设置为“安装”
	 * 
	 * 界面更新通过消息队列在主线程中执行
	 */
	public static void setDownDoneView(int appId) {
		// Before init() the handler is null, so the send throws, the exception is swallowed and no
		// view changes.
		try {
			if (map.containsKey(appId)) {
				Message msg = new Message();
				msg.obj = new MessageHandler.HandlerMission() {
					private int appId;

					public MessageHandler.HandlerMission setAppId(int appId) {
						this.appId = appId;
						return this;
					}

					public void exec() {
						for (Item item : map.get(appId)) {

							BaseAdapter adapter = item.getAdapter();
							View listview = item.getView();
							// The row box is found by the tag "DownloadBox" plus the id, e.g.
							// "DownloadBox42".
							View downloadBox = listview == null ? null : listview
									.findViewWithTag("DownloadBox" + appId);
							// Entries whose adapter or view was collected, or that have no
							// matching box, are skipped.
							if (adapter != null && listview != null
									&& downloadBox != null) {
								downloadBox.findViewById(
										R.id.download_btn_xiazai).setVisibility(
										View.GONE);
								downloadBox.findViewById(
										R.id.download_btn_anzhuang)
										.setVisibility(View.VISIBLE);
								downloadBox.findViewById(
										R.id.downloading_progress)
										.setVisibility(View.GONE);
								downloadBox.findViewById(
										R.id.download_btn_anzhuangzhong)
										.setVisibility(View.GONE);
							}
						}
					}
				}.setAppId(appId);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
		}

	}

	/** 初始化主线程的消息处理器 */
	public synchronized static void init() {
		handler = new MessageHandler(Looper.getMainLooper());
	}
}
