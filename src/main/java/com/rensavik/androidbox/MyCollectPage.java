/*
 * Hosts two collection tabs, games and web links, in a ViewPager fed by MyFragmentPagerAdapter.
 * Tapping a tab label sets the pager item. onPageSelected, registered as the pager listener,
 * restyles the labels and builds a slide of half the screen width. currentIndex holds the last
 * selected page, so the slide direction and the restyling of the other label follow the previous
 * tab.
 */
package com.rensavik.androidbox;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.androidbox.adapter.MyFragmentPagerAdapter;
import com.rensavik.androidbox.fragment.CollectGameFragment;
import com.rensavik.androidbox.fragment.CollectWebFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 我的收藏
 */
public class MyCollectPage extends FragmentActivity implements ViewPager.OnPageChangeListener {
	private TextView tvCollectmyGame;		//游戏收藏按钮
	private TextView tvCollectweb;			//网址收藏按钮
	private ViewPager vpCollectList;		//收藏列表
	private ImageView backBtn;				//返回按钮
	private ArrayList<Fragment> fragmentCollectList;	//Fragment列表
	private CollectGameFragment collectGameFragment;	//游戏收藏
	private CollectWebFragment collectWebFragment;		//网址收藏
	/**
	 * Starts at 0, matching setCurrentItem(0). onPageSelected compares the new position with it
	 * and then stores that position.
	 */
	private int currentIndex;									//当前页编号
	/**
	 * Half the screen width in pixels, for example 540 on a 1080-pixel-wide screen.
	 */
	private int moveDistance;									//游标移动距离
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter_mycollect);
		// initView must run first, because initViewListener uses every view it finds.
		initView();
		initViewListener();
	}
	private void initView() {
		tvCollectmyGame = (TextView) findViewById(R.id.tv_mycollect_game);
		tvCollectweb = (TextView) findViewById(R.id.tv_mycollect_web);
		vpCollectList = (ViewPager) findViewById(R.id.vCollectPager);
		backBtn = (ImageView) findViewById(R.id.btn_mycollect_back);
	}

	private void initViewListener() {
		//获得手机屏幕宽度，分辨率
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		//游标移动距离为半个屏幕宽度
		moveDistance = screenWidth / 2;
		// A fragment's index in this list is its pager position, 0 for games and 1 for web, which
		// the tab clicks and onPageSelected rely on.
		fragmentCollectList = new ArrayList<Fragment>();
		//游戏收藏
		collectGameFragment = new CollectGameFragment();
		fragmentCollectList.add(collectGameFragment);
		//网址收藏
		collectWebFragment = new CollectWebFragment();
		fragmentCollectList.add(collectWebFragment);
		vpCollectList.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentCollectList));
		// This runs before the listener is set, so no onPageSelected fires for the first page and
		// its label style comes from the layout.
		vpCollectList.setCurrentItem(0);
		vpCollectList.setOnPageChangeListener(this);
		
		tvCollectmyGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vpCollectList.setCurrentItem(0);
			}
		});
		tvCollectweb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vpCollectList.setCurrentItem(1);
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		//切换页面的移动动画
		Animation animation = null;
		// Only a change from the other page restyles that page's label and builds a translation.
		// Reselecting the current page just reapplies the selected style.
		switch (position) {
		case 0://选中我的游戏
			if ( 1 == currentIndex ) {
				// Slides back from moveDistance to 0, for example from 540 to 0 pixels.
				animation = new TranslateAnimation(moveDistance, 0, 0, 0);
				tvCollectweb.setTextColor(getResources().getColor(R.color.deep_grey));
				tvCollectweb.setBackgroundColor(Color.WHITE);
			}
			tvCollectmyGame.setTextColor(getResources().getColor(R.color.phoneassist_head));
			tvCollectmyGame.setBackgroundResource(R.drawable.collect_tab_curbg);
			break;
		case 1://选中我的网址
			if ( 0 == currentIndex ) {
				animation = new TranslateAnimation(0, moveDistance, 0, 0);
				tvCollectmyGame.setTextColor(getResources().getColor(R.color.deep_grey));
				tvCollectmyGame.setBackgroundColor(Color.WHITE);
			}
			tvCollectweb.setTextColor(getResources().getColor(R.color.phoneassist_head));
			tvCollectweb.setBackgroundResource(R.drawable.collect_tab_curbg);
			break;
	}
	// Stored after the switch so that each case compares against the previous page.
	currentIndex = position;
	// animation is null when the selected page already matched currentIndex.
	if (animation != null) {
	//动画结束后保持状态
	animation.setFillAfter(true);
	//动画持续时间
	animation.setDuration(300);
	}
	}
	@Override
	public void onResume() {
		super.onResume();
		// onResume and onPause report this activity's lifecycle to the analytics agent as a pair.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
