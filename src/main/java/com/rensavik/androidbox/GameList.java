/*
 * Shows two game lists in a ViewPager with a text tab above, and keeps the tab highlight in step
 * with the visible page. initView builds the pager and marks the online tab as selected, and
 * initListener wires tab clicks to setCurrentItem. Clicks and swipes therefore both reach
 * onPageSelected, which restyles the tabs. currentIndex remembers the previous page so only the
 * tab being left is reset, and the pager is also published in a static field that onDestroy
 * clears.
 */
package com.rensavik.androidbox;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.androidbox.adapter.MyFragmentPagerAdapter;
import com.rensavik.androidbox.fragment.OnLineGameFragment;
import com.rensavik.androidbox.fragment.PcGameFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Two-tab game list. The page order in fragmentList, the tab click indices and the cases in
 * onPageSelected must stay in step: 0 is the online tab and 1 is the PC tab.
 */
public class GameList extends FragmentActivity implements ViewPager.OnPageChangeListener {
	private ImageView btn_back;
	private ImageView btn_search;
	private TextView tv_gameOnline, tv_gamePc;
	/**
	 * Static, so it outlives this instance; onDestroy nulls it only while it still belongs to this
	 * activity.
	 */
	public static ViewPager vp_gamelist;
	private ArrayList<Fragment> fragmentList;
	/**
	 * Index of the page selected before the current change; starts at 0, matching the online tab
	 * highlighted in initView.
	 */
	private int currentIndex;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list_game);
		initView();
		initListener();
	}

	private void initView() {
		tv_gameOnline = (TextView) findViewById(R.id.game_list_online);
		tv_gamePc = (TextView) findViewById(R.id.game_list_pcgame);
		vp_gamelist = (ViewPager) findViewById(R.id.viewpager_game_list);
		btn_back = (ImageView) findViewById(R.id.gamelist_back_btn);
		btn_search = (ImageView) findViewById(R.id.gamelist_search_btn);

		fragmentList = new ArrayList<Fragment>();
		fragmentList.add(new OnLineGameFragment());
		fragmentList.add(new PcGameFragment());

		vp_gamelist.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentList));
		vp_gamelist.setCurrentItem(0);
		vp_gamelist.setOnPageChangeListener(this);

		// The listener is attached after setCurrentItem(0), so onPageSelected does not fire for
		// the first page and the online tab gets its selected style here by hand.
		tv_gameOnline.setTextColor(0xff3981dd);
		tv_gameOnline.setBackgroundResource(R.drawable.bangdan_tab_curbg);
	}

	private void initListener() {
		tv_gameOnline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vp_gamelist.setCurrentItem(0);
			}
		});
		tv_gamePc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vp_gamelist.setCurrentItem(1);
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GameList.this,
						SearchHelperActivity.class);
				Bundle bundle = new Bundle();
				// pageType 1 is handed to the search screen, the same value GameMainPage sends.
				bundle.putInt("pageType", 1);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		switch (position) {
		case 0:
			// Only the tab being left gets the unselected grey text and white background; with two
			// pages the other index is the only possible previous one.
			if (1 == currentIndex) {
				tv_gamePc.setTextColor(0xffababab);
				tv_gamePc.setBackgroundColor(Color.WHITE);
			}
			tv_gameOnline.setTextColor(0xff3981dd);
			tv_gameOnline.setBackgroundResource(R.drawable.bangdan_tab_curbg);
			break;
		case 1:
			if (currentIndex == 0) {
				tv_gameOnline.setTextColor(0xffababab);
				tv_gameOnline.setBackgroundColor(Color.WHITE);
			}
			tv_gamePc.setTextColor(0xff3981dd);
			tv_gamePc.setBackgroundResource(R.drawable.bangdan_tab_curbg);
			break;
		default:
			break;
		}
		// Saved after restyling so the next call knows which tab to reset.
		currentIndex = position;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records this page's name in the application-wide flag each time it becomes visible.
		MainApplication.flag = "GameList";
		MobclickAgent.onPageStart("GameList"); //统计页面
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Closes the analytics page span opened in onResume; both calls must use the same name.
		MobclickAgent.onPageEnd("GameList");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer GameList may already have replaced the static pager; comparing contexts stops
		// this instance from nulling a pager it does not own.
		if (vp_gamelist != null && vp_gamelist.getContext() == this) {
			vp_gamelist = null;
		}
	}
}
