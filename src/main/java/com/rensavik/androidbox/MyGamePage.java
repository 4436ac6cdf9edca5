/*
 * Shows the user's games in two lists, each kept only for packages still installed. Entries from
 * InstalledGameDao.getAllInstalledGameData go in a swipe list; those from
 * getAllInstalledAddGameData(1) go in a long-press list. initData shows a progress dialog and
 * builds both lists on a background thread with getInstalledGame. It hands them to a main-thread
 * Handler, which sets the adapters or reveals the empty text. A receiver registered in onCreate
 * for cn.gamedog.REFRESH, which MyGameAddPage sends after adding games, reruns initData until
 * onDestroy unregisters it. Long-pressing an added game deletes it from the database and the list
 * after a confirm dialog.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.rensavik.androidbox.adapter.MyGameList2Adapter;
import com.rensavik.androidbox.adapter.MyGameListAdapter;
import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.gametools.Utility;
import com.rensavik.androidbox.sqlite.InstalledGameDao;
import com.rensavik.androidbox.usermanager.UserCenterPlaygamePage;
import com.rensavik.androidbox.usermanager.UserLoginPage;
import com.rensavik.androidbox.view.MyListview;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MyGamePage extends Activity {

	/**
	 * Used only by the swipe listener's logging.
	 */
	private static final String TAG = "MyGamePage_SwipeListView";
	
    private ImageView btnBack;
    
    private SwipeListView myGameList;
    private MyListview addedGameList;
	/**
	 * Swipe-list rows; replaced whenever a load result is accepted.
	 */
	private List<InstalledGameData> mygameAppList;
	/**
	 * Long-press-list rows; the delete handler indexes it by clicked position.
	 */
	private List<InstalledGameData> addedGameAppList;
	
    private MyGameListAdapter myGameAdapter;
    private MyGameList2Adapter addedGameAdapter;
	
	private InstalledGameDao installedGameDao;
	
	/**
	 * The "uid" key decides whether the play-time button opens the user centre or the login page.
	 */
	private SharedPreferences preferences;
	//游戏时长
	private Button btnPlaytime;
	//添加游戏
	private RelativeLayout ivAddgame;
	

	private TextView layoutNoResult;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
	 * activity.
	 */
	private Refreshreceive refreshReceive;//注册广播
	
	// 默认进入程序加载时的progressdialog
	private ProgressDialog mProDialog;
        	
    /**
     * The receiver is registered after the first initData, so a refresh broadcast can only trigger
     * a second load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.mygames);	
    	
    	installedGameDao = InstalledGameDao.getInstance(MyGamePage.this);
    	preferences = getSharedPreferences("phoneassist",MODE_PRIVATE);
    	
    	initView();
    	initData();
    	
    	/* 动态注册广播接收器
		 * 接收"cn.gamedog.REFRESH"action所发送的广播，
		 * 刷新列表数据，使新添加的数据显示
		 */
		refreshReceive = new Refreshreceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.gamedog.REFRESH");
		registerReceiver(refreshReceive, filter);
    }
    
    private void initView() {
    	
    	layoutNoResult=(TextView) findViewById(R.id.mygame_none_result_layout);
    	
    	//左滑删除list
    	myGameList=(SwipeListView) findViewById(R.id.listview_mygame);
    	//长按删除
    	addedGameList=(MyListview) findViewById(R.id.listview_mygame2);
    	// Every callback only logs; swiping changes no data here.
    	myGameList
    			.setSwipeListViewListener(new BaseSwipeListViewListener() {
    				@Override
    				public void onOpened(int position, boolean toRight) {
    					Log.d(TAG, "onOpened:" + position + ","+ toRight);
    				}

    				@Override
    				public void onClosed(int position, boolean fromRight) {
    					Log.d(TAG, "onClosed:" + position + "," + fromRight);
    				}

    				@Override
    				public void onListChanged() {
    					Log.d(TAG, "onListChanged");
    				}

    				@Override
    				public void onMove(int position, float x) {
    					Log.d(TAG, "onMove:" + position + "," + x);
    				}

    				@Override
    				public void onStartOpen(int position, int action,boolean right) {
    					Log.d(TAG, "onStartOpen:" + position + "," + action	+ "," + right);
    				}

    				@Override
    				public void onStartClose(int position, boolean right) {
    					Log.d(TAG, "onStartClose:" + position + "," + right);
    				}

    				@Override
    				public void onClickFrontView(int position) {
    					Log.d(TAG, String.format("onClickFrontView %d",	position));
    				}

    				@Override
    				public void onClickBackView(int position) {
    					Log.d(TAG, String.format("onClickBackView %d", position));
    				}

    				@Override
    				public void onDismiss(int[] reverseSortedPositions) {
    					Log.d(TAG, "onDismiss");
    				}

    				@Override
    				public void onFirstListItem() {
    					Log.d(TAG, "onFirstListItem");
    				}

    				@Override
    				public void onLastListItem() {
    					Log.d(TAG, "onLastListItem");
    				}

    				@Override
    				public void onChoiceChanged(int position, boolean selected) {
    					Log.d(TAG, "onChoiceChanged:" + position + ", "	+ selected);
    				}

    				@Override
    				public void onChoiceEnded() {
    					Log.d(TAG, "onChoiceEnded");
    				}

    				@Override
    				public void onChoiceStarted() {
    					Log.d(TAG, "onChoiceStarted");
    				}
    			});

    	btnBack=(ImageView) findViewById(R.id.mygame_back);
    	btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyGamePage.this.finish();
			}
		});
    	
    	// A missing "uid" reads as -1, which counts as not logged in and opens the login page.
    	btnPlaytime=(Button) findViewById(R.id.btn_playgame);
    	btnPlaytime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//跳到登陆或用户中心
				if (preferences.getInt("uid", -1) != -1) {
					startActivity(new Intent(MyGamePage.this, UserCenterPlaygamePage.class));
				}else {
					startActivity(new Intent(MyGamePage.this, UserLoginPage.class));
				}
				
			}
		});
    	
    	ivAddgame=(RelativeLayout) findViewById(R.id.iv_mygame_add);
		ivAddgame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyGamePage.this, MyGameAddPage.class));
			}
		});
		
		
    	//长按删除
    	addedGameList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				// The same final position is used below to remove from addedGameAppList, so this
				// list must be the one backing addedGameAdapter.
				final InstalledGameData data =addedGameAppList.get(position);
				
				// The database delete and list removal happen only on the positive button; cancel
				// just closes the dialog.
				new AlertDialog.Builder(MyGamePage.this)
                .setIcon(R.drawable.notifi_quit_icon).setTitle("温馨提示")
                .setMessage("您确定要删除" + data.getName() + "?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// Deleted by package name, so every stored row for that package goes,
							// whichever name it was saved under.
							InstalledGameDao.getInstance(MyGamePage.this).deleteGameData(data.getPackageName());
						
							// The list is changed only after the database delete, then the adapter
							// is told so the row disappears.
							addedGameAppList.remove(position);
							
							addedGameAdapter.notifyDataSetChanged();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(DialogInterface dialog, int which) {
				                        dialog.dismiss();
				                    }
				                }).show();
				// Returning true consumes the long press so no normal click follows it.
				return true;
			}
		});
    }   

    /**
     * Runs from onCreate and again on every refresh broadcast. The lists are replaced only when a
     * load is shown, so they keep matching the rows on screen.
     */
    private void initData() {
		
		// 默认进入程序加载时的Dialog
		if (mProDialog == null || !mProDialog.isShowing()) {

			// Shown when no dialog exists or the last one was dismissed or cancelled; a refresh
			// while one is showing returns below and starts no second load.
			mProDialog = ProgressDialog.show(MyGamePage.this, null,
					"正在加载，请稍后...", true,true);
			mProDialog.setCanceledOnTouchOutside(false);

		} else if (mProDialog.isShowing()) {
			return;
		}
		
		// Created on the main thread, so it runs there; each initData call makes its own handler
		// bound to that call's worker.
		final Handler handler = new Handler() {		
			public void handleMessage(Message msg) {
				// A load is accepted only while the dialog is null or still showing; cancelling
				// with back discards that load's result.
				if (mProDialog == null|| mProDialog.isShowing()) {
					if (mProDialog != null) {
						mProDialog.dismiss();
						mProDialog = null;
					}				
		    	
	    	if (msg.what == 1) {
	    		
	    		// Index 0 is the installed-game list and index 1 the added list, matching the
	    		// array built by the worker.
	    		Object[] obj = (Object[]) msg.obj;
	    		mygameAppList = (List<InstalledGameData>) obj[0];
				addedGameAppList = (List<InstalledGameData>) obj[1];
				
				// The swipe list gets a new adapter only when non-empty; its height is recomputed
				// after setAdapter so the new rows are measured.
				if (mygameAppList != null && mygameAppList.size() > 0) {
					myGameAdapter = new MyGameListAdapter(
							MyGamePage.this, mygameAppList);
							myGameList.setAdapter(myGameAdapter);
													
							Utility.setListViewHeightBasedOnChildren(myGameList);				
				}
				
				// Set even when empty, so old rows are cleared and long-press positions match
				// addedGameAppList.
				if (addedGameAppList != null) {
					addedGameAdapter = new MyGameList2Adapter(
							MyGamePage.this, addedGameAppList);
							addedGameList.setAdapter(addedGameAdapter);	
				}
						
						// The empty text appears only when both lists are null or empty.
						if ((mygameAppList != null && mygameAppList.size() != 0)
								|| (addedGameAppList != null && addedGameAppList.size() != 0)) {
						}else {
							layoutNoResult.setVisibility(View.VISIBLE);
							return;
						}
						layoutNoResult.setVisibility(View.GONE);
						
		    	} else {
		    		//若加载出错，提示
					Toast.makeText(MyGamePage.this,
							"加载游戏出错...", Toast.LENGTH_SHORT).show();
				}
		    }
		}
		};
		// 在新线程中加载游戏列表
		new Thread() {
		public void run() {

			Message msg = new Message();
			try {		

				// Both database reads and package scans run here, off the UI thread.
				List<InstalledGameData> loadedList = getInstalledGame(installedGameDao.getAllInstalledGameData());
				
				List<InstalledGameData> loadedAddedList = getInstalledGame(installedGameDao.getAllInstalledAddGameData(1));
									
				Object[] obj={loadedList,loadedAddedList};
				
				msg.what = 1;
				msg.obj = obj;

			} catch (Exception e) {
				msg.what = -1;
				msg.obj = e;
				}
			// 将msg发送到handleMessage函数中
			handler.sendMessage(msg);
			}
			
			}.start();
}
    
    /**
     * Keeps the database entries whose package is installed, in database order. Example: three
     * stored games with two still installed return those two. Each kept entry is the database
     * object itself with its icon filled in.
     */
    private  List<InstalledGameData> getInstalledGame(List<InstalledGameData> databaseList) {
		
		List<InstalledGameData> applist = new ArrayList<InstalledGameData>();
		
		List<PackageInfo> packages = PackageTool.getInstalledNonSysAppList(this);
			
		for (InstalledGameData data : databaseList) {
			
			for (PackageInfo packageInfo : packages) {						
				
		if (packageInfo.packageName.equals
						(data.getPackageName())) {						
				data.setIcon(packageInfo.applicationInfo
						.loadIcon(getPackageManager()));	
						applist.add(data);
				}
			}
		}
		return applist;
	}
    
    /**
     * Analytics use the literal page name, not TAG.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	 MobclickAgent.onPageStart("MyGamePage"); //统计页面
         MobclickAgent.onResume(this);
    }
    
    @Override    
    public void onPause() {    	
            super.onPause();    	
            MobclickAgent.onPageEnd("MyGamePage"); // 保证 onPageEnd 在onPause 之前调用,因为 onPause 中会保存信息。
            MobclickAgent.onPause(this);    
    }	

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Dismissing here keeps a showing dialog from outliving the activity window.
    	if (mProDialog != null) {
    		mProDialog.dismiss();
    		mProDialog = null;
    	}
    	//注销广播
    	unregisterReceiver(refreshReceive);
    }
    
    /**
     * Inner class so it can call initData; dynamically registered receivers run onReceive on the
     * main thread.
     */
    class Refreshreceive extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			//当广播发出时，重新刷新
			MyGamePage.this.initData();
			
		}
    	
    }
	
}
