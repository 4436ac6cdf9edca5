/*
 * Lists the shared files handed to this screen in the launching intent's "receviceDataList" extra.
 * onCreate creates the main-looper handler and an empty list before initData, because the worker
 * thread uses both. The thread reads the extra, then sends a HandlerMission that builds the
 * ReceviceListAdapter and attaches it to the ListView.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.rensavik.androidbox.adapter.ReceviceListAdapter;
import com.rensavik.androidbox.common.ShareFileEntity;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FaceReceviceListPage extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.face_sharing_recevice_list);
		
		messageHandler = new MessageHandler(Looper.getMainLooper());
		receviceList = new ArrayList<ShareFileEntity>();
		initView();
		initData();
	}

	private void initView() {
		receviceView = (ListView) findViewById(R.id.listview_recevice_file);
	}
	
	private void initData(){
		new Thread(){
			@SuppressWarnings("unchecked")
			public void run() {
				// The cast is unchecked, hence the suppression above, so the extra must have been
				// stored as an ArrayList of ShareFileEntity.
				receviceList = (ArrayList<ShareFileEntity>) getIntent().getSerializableExtra("receviceDataList");
				Message msg = Message.obtain();
				// The adapter is built inside the mission rather than here, so the ListView is
				// only touched through the handler created on the main looper.
				msg.obj = new HandlerMission() {
					@Override
					public void exec() {
						receviceAdapter = new ReceviceListAdapter(FaceReceviceListPage.this, receviceList);
						receviceView.setAdapter(receviceAdapter);
					}
				};
				messageHandler.sendMessage(msg);
			}
		}.start();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Page and session calls are paired with those in onPause so Umeng records the time spent
		// on this page.
		MobclickAgent.onPageStart("FaceReceviceListPage");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FaceReceviceListPage");
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private List<ShareFileEntity> receviceList;
	private ListView receviceView;
	private Handler messageHandler;
	private ReceviceListAdapter receviceAdapter;
}
