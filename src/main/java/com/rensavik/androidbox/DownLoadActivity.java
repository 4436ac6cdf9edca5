/*
 * Shows a two-page swipeable screen: onCreate inflates the layout, registers the app start with
 * the Umeng push agent, then looks up the views and builds the pager. The fragment list is filled
 * before the adapter is set, so page 0 is the download manager and page 1 the update list. The
 * back image only finishes the activity.
 */
package com.rensavik.androidbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.rensavik.androidbox.adapter.MyFragmentPagerAdapter;
import com.rensavik.androidbox.fragment.AppUpdateListPage;
import com.rensavik.androidbox.fragment.SoftwareDownloadManage;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts a ViewPager: the SoftwareDownloadManage fragment, then the AppUpdateListPage.
 */
public class DownLoadActivity extends FragmentActivity {
	
	private ImageView btn_back;
	private ViewPager viewpager;
	private List<Fragment> fragmentsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.down);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		// findView must run before intView, because intView dereferences btn_back and viewpager.
		findView();
		intView();
	}

	private void findView() {
		btn_back = (ImageView) findViewById(R.id.back_btn);
		viewpager = (ViewPager) findViewById(R.id.vPager);
	}

	private void intView() {
		fragmentsList = new ArrayList<Fragment>();
		SoftwareDownloadManage softwareDownloadManage = new SoftwareDownloadManage();
		fragmentsList.add(softwareDownloadManage);
		fragmentsList.add(new AppUpdateListPage());
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		viewpager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so Umeng analytics can time each visit to this
		// screen.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
