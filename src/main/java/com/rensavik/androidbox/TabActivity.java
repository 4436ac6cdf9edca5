/*
 * Builds a two-tab TabHost over the tab1 and tab2 content views, sets two ProgressWheel views to a
 * half value, and restyles the tab indicators whenever the selection changes. setTabStyle first
 * resets every indicator through resetTabWidgetStyle, then highlights the chosen one with a white
 * label and a blue left or right background.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.rensavik.androidbox.view.ProgressWheel;

public class TabActivity extends Activity {

	TabHost tabHost;
	TabWidget tabWidget;
	 ProgressWheel prg1;
	 ProgressWheel pw_spinner;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabview);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		// A TabHost found by id must be set up before tabs can be added.
		tabHost.setup();


		tabHost.addTab(tabHost
				.newTabSpec("tab1")
				.setIndicator(
						"礼包详情",
						getResources().getDrawable(R.drawable.ic_launcher))
				.setContent(R.id.tab1));
		tabHost.addTab(tabHost
				.newTabSpec("tab2")
				.setIndicator(
						"礼包推荐",
						getResources().getDrawable(R.drawable.ic_launcher))
				.setContent(R.id.tab2));


		 // The change listener is attached only below, so the initial highlight is applied
		 // explicitly with setTabStyle(0).
		 tabHost.setCurrentTab(0);

		tabWidget = tabHost.getTabWidget();
		// Removing dividers lets the left and right backgrounds meet edge to edge.
		tabWidget.setDividerDrawable(null);
		setTabStyle(0);

		prg1 = (ProgressWheel) findViewById(R.id.noviciate_card_item_prg1);

		// 360 / 2 evaluates to 180.
		prg1.setProgress(360 / 2);
		prg1.setText("test");

		pw_spinner = (ProgressWheel) findViewById(R.id.pw_spinner);
		pw_spinner.setProgress((360 / 2));


		 tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

		 @Override
		 public void onTabChanged(String tabId) {
			 Log.e("tag", tabId + "");
			 if (tabId.equals("tab1")) {
				 System.out.println("礼包详情");
				 setTabStyle(0);

			 }

			 if (tabId.equals("tab2")) {
				 System.out.println("礼包推荐");
				 setTabStyle(1);
			 }
		 }
		 });

	}
	//将整个的tab重置为未选中状态
	public void resetTabWidgetStyle(){
		for(int i=0; i<tabWidget.getChildCount(); i++){
			// Relies on each indicator containing a TextView with android.R.id.title, as the
			// default label-and-icon indicator does.
			TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
			tv.setTextSize(16);
			tv.setTextColor(Color.parseColor("#21b6f0"));
			// Only the first tab gets the left-shaped background; every later tab gets the
			// right-shaped one.
			if(i == 0){
				tabWidget.getChildAt(i).setBackgroundResource(R.drawable.left);
			}else{
				tabWidget.getChildAt(i).setBackgroundResource(R.drawable.right);
			}
		}
	}
	//根据index改变每个tab的UI
	public void setTabStyle(int index){
		Log.e("tag", "当前的id:"+index);
		//初始化所有的TAB
		resetTabWidgetStyle();
		TextView tv = (TextView) tabWidget.getChildAt(index).findViewById(android.R.id.title);
		tv.setTextColor(Color.parseColor("#FFFFFF"));
		// Indices other than 0 and 1 get only the white label, with the grey-state background left
		// from the reset.
		if(index == 0){
			tabWidget.getChildAt(index).setBackgroundResource(R.drawable.left_blue);
		}else if(index == 1){
			tabWidget.getChildAt(index).setBackgroundResource(R.drawable.right_blue);
		}
	}
	//重置tabwidget的形状
	public void resetTabWidgetShape(){
		for(int i=0; i<tabWidget.getChildCount(); i++){
			if(i == 0){
				tabWidget.getChildAt(i).setBackgroundResource(R.drawable.left);
			}else{
				tabWidget.getChildAt(i).setBackgroundResource(R.drawable.right);
			}
		}
	}
}
