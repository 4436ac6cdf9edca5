/*
 * Base tab container activity whose tab pages and key handling the rest of the app builds on.
 * onCreate stores a quarter of the screen width in mWidth. addTabSpec builds each tab from an
 * inflated indicator view and an Intent that carries a PAGE_TYPE extra. dispatchKeyEvent takes
 * over two key-down events. A Back press arms a 3-second double-press exit, and Menu opens an
 * action sheet whose choices arrive in onClick. Both the second Back press and the confirmed quit
 * dialog end in releaseAll, which cancels downloads and notifications on a background thread and
 * then ends the process.
 */
package com.rensavik.androidbox;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavik.androidbox.common.UpdateManager;
import com.rensavik.androidbox.downmanager.DownloadMessionManager;
import com.rensavik.androidbox.gametools.NotifyManager;
import com.rensavik.androidbox.view.ActionSheetView;
import com.rensavik.androidbox.view.ActionSheetView.OnActionSheetSelected;

import java.util.Timer;
import java.util.TimerTask;

public class BaseTabPage extends TabActivity implements OnActionSheetSelected,OnCancelListener
{
	public int mWidth;
	/**
	 * Two threads use this field. The UI thread increments it, and the Timer thread resets it to
	 * 0, so it is volatile to keep both threads' writes visible.
	 */
	private volatile int keyBackClickCount;//记录按下退出键的次数
	
	//actionsheet按下菜单使用
	private static final int MENU_UPDATE = 1; 
	private static final int MENU_SETTING = 0;
	private static final int MENU_ADVISE = 2;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int screenWidth = dm.widthPixels;
		// Each of four tabs gets an equal share of the width, e.g. a 1080 px wide screen gives
		// 270.
		mWidth = screenWidth / 4;
	}

	/**
	 * Builds one tab. The tag identifies it in the TabHost, the inflated view shows the icon and
	 * label, and the target activity receives pageType under the "PAGE_TYPE" extra.
	 */
	public void addTabSpec(String tagName,String name,int btnBgRes,Class<?> toPageClass,int pageType)
	{	
		TabSpec tabnewTabSpec = getTabHost().newTabSpec(tagName);
		
		View BtnView = View.inflate(this, R.layout.main_page_btn_view, null);
		ImageView imgTabItem = (ImageView) BtnView.findViewById(R.id.tab_item_imageview);
		imgTabItem.setImageResource(btnBgRes);
		TextView tvName = (TextView) BtnView.findViewById(R.id.tab_item_text);
		tvName.setText(name);
		
		Intent tabIntent = new Intent(this,toPageClass);
		tabIntent.putExtra("PAGE_TYPE", pageType);
		tabnewTabSpec.setContent(tabIntent);
		tabnewTabSpec.setIndicator(BtnView);
		getTabHost().addTab(tabnewTabSpec);
	}
	
	/**
	 * Convenience overload that passes pageType 0.
	 */
	public void addTabSpec(String tagName,String name,int btnBgRes,Class<?> toPageClass)
	{
		addTabSpec(tagName, name, btnBgRes,toPageClass,0);
	}
	
	/**
	 * 重写双击物理按键的方法
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// Stays true for Back and Menu key-down events, so those are consumed here and never reach
		// super. Every other event, including key-ups, goes through normal dispatch.
		boolean isReturn = true;
		
		//物理退出键响应
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// Post-increment means the switch sees the old count. The first press (0) shows the
			// toast and starts the reset timer. A second press before the reset (1) exits. Later
			// values match no case, so nothing happens until the timer clears the count.
			switch(keyBackClickCount++)
			{
				case 0:
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					// Each first press creates its own Timer, which sets the count back to 0 after
					// 3000 ms and closes the exit window.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() 
					{
						public void run() 
						{
							keyBackClickCount = 0;
						}
					}, 3000);
					break;
				case 1:
					releaseAll();
					break;
			}
		}
		else if(event.getKeyCode()==KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// This activity serves as the context, the selection listener and the cancel listener
			// of the sheet.
			ActionSheetView.showSheet(BaseTabPage.this, BaseTabPage.this, BaseTabPage.this);
		}
		else 
		{
			isReturn = super.dispatchKeyEvent(event);
		}
		
		return isReturn;
	}
	
	/**
	 * 退出应用回收资源线程
	 */
	public void releaseAll()
	{
		// Runs off the UI thread, and System.exit comes last so that pending downloads and
		// notifications are cancelled before the process ends.
		new Thread()
    	{
			public void run() 
			{
				DownloadMessionManager.cancelAllDownMisson();
				NotifyManager.cancelAllNotify();
				System.exit(0);
			}
    	}.start();
	}
	
	protected void onStop() 
	{
		super.onStop();
	}

	/**
	 * Intentionally empty; a cancelled sheet needs no action, and case 4 of onClick calls this
	 * with a null dialog.
	 */
	@Override
	public void onCancel(DialogInterface dialog) 
	{	
	}

	/**
	 * whichButton is the index chosen in the action sheet: 0 settings, 1 update check against the
	 * URL in the updateurl string resource, 2 feedback, 3 quit confirmation, 4 cancel.
	 */
	@Override
	public void onClick(int whichButton) 
	{	
		switch (whichButton) 
		{		
		case 0: 
			startActivity(new Intent(BaseTabPage.this, SettingActivity.class));		
			break;
		case 1:
			UpdateManager.getUpdateManager().checkAppUpdate(BaseTabPage.this, true, BaseTabPage.this.getString(R.string.updateurl));
			break;
		case 2:
			startActivity(new Intent(BaseTabPage.this, FeedBackActivity.class));
			break;
		case 3: 
			{		
				// Quit confirmation: the positive button dismisses the dialog before releaseAll,
				// and the negative button only dismisses it.
				final AlertDialog.Builder builder = new AlertDialog.Builder(BaseTabPage.this);
				builder.setIcon(R.drawable.notifi_quit_icon);
				builder.setTitle("温馨提示");
				builder.setMessage("您要退出930卡箱？");
				builder.setPositiveButton("退出", new OnClickListener() 
				{		
					@Override
					public void onClick(final DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						releaseAll();
					}
				});
					
				builder.setNegativeButton("取消",new OnClickListener() 
				{				
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{						
						dialog.dismiss();
					}
				});
				builder.show();
			}
			break;
		case 4: 
			onCancel(null);
			break;
		}
	}
}
