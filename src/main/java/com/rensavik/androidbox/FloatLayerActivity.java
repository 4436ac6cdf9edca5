/*
 * Shows the saved games that are still installed on the device as a list, and loads them off the
 * main thread. onCreate binds the views and the back button, then starts a worker thread. That
 * thread reads every saved game record and keeps only those whose package is among the installed
 * non-system apps, attaching each one's icon. It then posts a HandlerMission to a main-looper
 * MessageHandler. The mission either shows the empty-result layout or sets a FloatLayerAdapter on
 * the list, and it hides the progress bar in both cases.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.rensavik.androidbox.adapter.FloatLayerAdapter;
import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.sqlite.InstalledGameDao;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FloatLayerActivity extends Activity {
	private List<InstalledGameData> floatlayerDataList;
	private FloatLayerAdapter floatLayerAdapter;
	private ListView lvInstalledGame;
	private ProgressBar progressBar;
	private RelativeLayout layoutNoResult;
	private ImageView btnBack;
	/**
	 * Bound to the main looper in onCreate, so missions posted from the worker thread change views
	 * on the UI thread.
	 */
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.float_layer_activity);
		handler=new MessageHandler(Looper.getMainLooper());
		initView();
		initListener();
		// The database read and the installed-package scan run here, off the UI thread.
		// floatlayerDataList is assigned on this thread and read later inside the posted mission.
		new Thread(){

			@Override
			public void run() {
				InstalledGameDao installedGameDao=InstalledGameDao.getInstance(FloatLayerActivity.this);
				floatlayerDataList=getInstalledGame(installedGameDao.getAllGameData());
				Message msg=Message.obtain();
				msg.obj=new HandlerMission(){
					@Override
					public void exec() {
						if (floatlayerDataList==null || floatlayerDataList.size()==0) {
							layoutNoResult.setVisibility(View.VISIBLE);
							lvInstalledGame.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
						}else{
							floatLayerAdapter=new FloatLayerAdapter(FloatLayerActivity.this,floatlayerDataList);
							lvInstalledGame.setAdapter(floatLayerAdapter);
						}
						// Runs in both branches, so the spinner disappears whether or not any
						// games were found.
						progressBar.setVisibility(View.GONE);
					}
				};
				handler.sendMessage(msg);
			}
			
		}.start();
	}

    private void initView() {
    	layoutNoResult=(RelativeLayout) findViewById(R.id.float_none_result_layout);
		btnBack=(ImageView) findViewById(R.id.float_layer_back_btn);
		progressBar=(ProgressBar) findViewById(R.id.float_layer_loading);
		lvInstalledGame=(ListView) findViewById(R.id.float_layer_lv);
	}

    private void initListener() {
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Narrows dataList to records whose package name equals the name of an installed non-system
	 * app, and sets that app's icon on the record in place. For example, three saved records of
	 * which two packages are installed yield a new list of those two, each now carrying its icon.
	 * When nothing matches, the result is an empty list, not null.
	 */
	private List<InstalledGameData> getInstalledGame(List<InstalledGameData> dataList){
    	List<InstalledGameData> appList=new ArrayList<InstalledGameData>();
    	List<PackageInfo> installedList=PackageTool.getInstalledNonSysAppList(this);
        for(InstalledGameData app:dataList){
        	for(PackageInfo installedApp:installedList){
        		if (installedApp.packageName.equals(app.getPackageName())) {
        			app.setIcon(installedApp.applicationInfo.loadIcon(getPackageManager()));
        			appList.add(app);
				}
        	}
        }
    	return appList;
    }
    
    /**
     * Reports the start of this page to the analytics agent along with the resume.
     */
    public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FloatLayerActivity");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FloatLayerActivity");
		MobclickAgent.onPause(this);
	}
}
