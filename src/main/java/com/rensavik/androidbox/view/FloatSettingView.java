/*
 * A floating-window panel that lists installed-game records and lets the user return to the float
 * view. It inflates its layout, then reads every record from InstalledGameDao on a background
 * thread and posts a MessageHandler mission to the main looper that builds the adapter, fills the
 * list and hides the spinner. The adapter receives appMsg as it stands when that mission runs, so
 * setGameData has to be called before loading finishes for the adapter to see it. The back button
 * and the Back key both leave through the shared FloatLayerWindowManager, and Home is swallowed.
 */
package com.rensavik.androidbox.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.FloatLayerSettingAdapter;
import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.sqlite.InstalledGameDao;

import java.util.List;

public class FloatSettingView extends LinearLayout {
	/**
	 * Read from the root layout's declared params, so these hold whatever the XML sets, which may
	 * be MATCH_PARENT or WRAP_CONTENT constants rather than pixel sizes.
	 */
	public int mWidth;
	public int mHeight;
	private Context mContext;
	private Handler handler;
	
	private InstalledGameData appMsg;
	
	private FloatLayerWindowManager manager;
	
	private ImageView  btnBack;
	private ProgressBar progressBar;
	private ListView lvInstalledGame;
	
	private FloatLayerSettingAdapter floatLayerAdapter;
	private List<InstalledGameData> floatlayerDataList;

	public FloatSettingView(Context context) {
		this(context, null);
	}

	public FloatSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.float_layer_activity,this);
		// Bound to the main looper so the list update built on the worker thread is carried as
		// msg.obj and applied on the UI thread.
		handler = new MessageHandler(Looper.getMainLooper());
		manager = FloatLayerWindowManager.getInstance(context);
		initView();
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The view must hold focus for onKeyDown to receive Back and Home.
		this.requestFocus();
		new Thread(){
			public void run() {
				InstalledGameDao installedGameDao = InstalledGameDao.getInstance(mContext);
				// Runs off the main thread; the list is only read later, inside the posted
				// mission.
				floatlayerDataList=installedGameDao.getAllInstalledGameData();
				Message msg = Message.obtain();
				msg.obj = new MessageHandler.HandlerMission() {
					
					@Override
					public void exec() {
						floatLayerAdapter = new FloatLayerSettingAdapter(getContext(), 0, floatlayerDataList,appMsg);
						lvInstalledGame.setAdapter(floatLayerAdapter);
						progressBar.setVisibility(View.GONE);
					}
				};
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	public void setGameData(InstalledGameData appMsg){
		this.appMsg=appMsg;
	}
	
	private void initView() {
		mWidth=findViewById(R.id.float_layer_setting_rl).getLayoutParams().width;
		mHeight=findViewById(R.id.float_layer_setting_rl).getLayoutParams().height;
		btnBack = (ImageView) findViewById(R.id.float_layer_back_btn);
		progressBar=(ProgressBar) findViewById(R.id.float_layer_loading);
		lvInstalledGame=(ListView) findViewById(R.id.float_layer_lv);
		
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				manager.backToFloatView();
				
			}
		});	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home report the key as handled; only other keys reach the default handling.
		boolean handled =true;
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			manager.backToFloatView();
		}else if(keyCode==KeyEvent.KEYCODE_HOME){
			// the home key is consumed
		}else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

}
