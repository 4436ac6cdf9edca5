/*
 * Screen titled for app uninstalling that shows a single InstalledFragment inside a ViewPager,
 * with a back button that closes the activity. It also reports app start to the push agent and
 * records resume and pause with the analytics agent.
 */
package com.rensavik.androidbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.androidbox.adapter.MyFragmentPagerAdapter;
import com.rensavik.androidbox.fragment.InstalledFragment;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class UnstallActivity extends FragmentActivity
{
	private ImageView btn_back;
	private ViewPager viewpager; // 页卡内容
	private List<Fragment> fragmentsList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.down);
		// 统计应用启动数据
		PushAgent.getInstance(this).onAppStart();
		// findView must run first because intView uses btn_back and viewpager.
		findView();
		intView();
	}

	private void findView()
	{
		btn_back = (ImageView) findViewById(R.id.back_btn);
		viewpager = (ViewPager) findViewById(R.id.vPager);

		TextView tv = (TextView) findViewById(R.id.title_img_view);
		tv.setText("应用卸载");
	}

	private void intView()
	{
		// The pager holds just one page, so there is nothing to swipe to.
		fragmentsList = new ArrayList<Fragment>();
		
		InstalledFragment install = new InstalledFragment();
		
		fragmentsList.add(install);
		btn_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UnstallActivity.this.finish();
			}
		});
		// The adapter must be set after the fragments are added.
		viewpager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
		
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
