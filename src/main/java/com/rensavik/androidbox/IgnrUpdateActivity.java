/*
 * Lists the apps whose updates are ignored, taken from `FindPage.ignoreDataList`, and lets a tap
 * on a row toggle an image through `AppignoredListAdapter`. The adapter is kept in a static field
 * so it can be reached outside this activity. It is rebuilt on each resume and cleared on destroy
 * only while it is still attached to this list.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.rensavik.androidbox.adapter.AppignoredListAdapter;
import com.umeng.analytics.MobclickAgent;

public class IgnrUpdateActivity extends Activity {
	/**
	 * Static, so it outlives the activity; `onDestroy` clears it only when the list still uses
	 * this exact instance.
	 */
	public static AppignoredListAdapter ignoredAdapter;
	private ListView ignoredList;
	private ImageView btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ignoractivity);
		findView();
		intView();
	}

	private void findView() {
		ignoredList = (ListView) findViewById(R.id.ignored_list_view);
		btn_back = (ImageView) findViewById(R.id.back_btn);
	}

	private void intView() {
		ignoredList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Passes the tapped row view and its position to the adapter, which changes that
				// row's image visibility.
				ignoredAdapter.changeImageVisable(arg1, arg2);
			}
		});
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The list is shared with `FindPage`, not copied here, so changes made there appear after
		// `notifyDataSetChanged`.
		ignoredAdapter = new AppignoredListAdapter(this,
				FindPage.ignoreDataList, ignoredList);
		ignoredList.setAdapter(ignoredAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ignoredAdapter != null) {
			// Notifies the adapter that was current before the resume; `intView` just below then
			// replaces it with a new adapter over the same list.
			ignoredAdapter.notifyDataSetChanged();
		}
		findView();
		intView();
		MobclickAgent.onPageStart("IgnrUpdateActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("IgnrUpdateActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Compared by identity, so an adapter made by a newer instance of this activity is kept.
		if (ignoredList != null && ignoredList.getAdapter() == ignoredAdapter) {
			ignoredAdapter = null;
		}
	}
}
