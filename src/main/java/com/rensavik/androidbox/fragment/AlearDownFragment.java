/*
 * Activity that lists the downloaded apps recorded by DownFileDao under a header showing how many
 * there are. onCreate binds the views, installs the item-click listener and adds the header row.
 * Every onResume rereads the rows through getDownloadedData and installs a new adapter, so the
 * list and the count follow the database each time the screen returns. onResume and onPause report
 * the page's start and end to the analytics agent.
 */
package com.rensavik.androidbox.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.DownedAdapter;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.sqlite.DownFileDao;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class AlearDownFragment extends Activity {
	private final List<AppData> downedList = new ArrayList<AppData>();
	private View viewDown;
	private DownedAdapter downedAdapter;
	private ListView list;
	private ProgressBar bar;
	private TextView txtHeadDowned;
	private boolean isExit = false;
	private Handler downloadedHandler;
	private DownFileDao downFileDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.softdownload);
		downFileDao = DownFileDao.getInstance(this);
		downloadedHandler = new MessageHandler(Looper.getMainLooper());
		findView();
		intView();

		View downedheadview = View.inflate(this, R.layout.downloadviewhead, null);
		downedheadview.setClickable(false);
		txtHeadDowned = (TextView) downedheadview.findViewById(R.id.title);
		// Adding the header shifts every data row down by one position, which the click listener
		// in intView undoes.
		list.addHeaderView(downedheadview);
		list.setVisibility(View.VISIBLE);
		txtHeadDowned.setText("已下载(" + 0 + ")");
		txtHeadDowned.setText("已下载(" + 0 + ")");
	}

	private void findView() {
		list = (ListView) findViewById(R.id.list);
		bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.GONE);
	}

	private void intView() {
		list.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header view
				if (position > 0) {
					// downedAdapter is first assigned by getDownloadedData from onResume, which
					// runs before the list can receive a click.
					downedAdapter.changeImageVisable(view, position - 1);
					
				}
			}
		});
	}

	private void startrefresh() {
		getDownloadedData();
	}

	// 获取安装数据
	private void getDownloadedData() {
		// This local list shadows the field of the same name, and the adapter is given this fresh
		// list from the DAO; with 3 rows the header reads 已下载(3).
		List<AppData> downedList = downFileDao.getDownloadedInstallData();
		int downednum = downedList.size();
		txtHeadDowned.setText("已下载(" + downednum + ")");
		// A new adapter is built on every refresh instead of updating the old one, so each resume
		// shows exactly the rows the DAO returned.
		downedAdapter = new DownedAdapter(this, downedList);
		list.setAdapter(downedAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		startrefresh();
		MobclickAgent.onPageStart("AlearDownFragment"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		isExit = true;
		MobclickAgent.onPageEnd("AlearDownFragment");
	}
}
