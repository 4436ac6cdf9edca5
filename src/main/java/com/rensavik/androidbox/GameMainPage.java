/*
 * Hosts the game home screen: a ViewPager of five fragments under four text tabs, plus a side-menu
 * button, a search button and a user avatar. onCreate builds the handler and preferences first,
 * then calls findview before intview, because intview uses the views findview looks up. Tab clicks
 * only call setCurrentItem. The restyling happens in onPageSelected, which packs it into a
 * HandlerMission sent through messageHandler, and that mission also updates currIndex. onResume
 * reloads the avatar from the stored uid each time the page comes back.
 */
package com.rensavik.androidbox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.androidbox.adapter.MypagerAdapter;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.fragment.BestChoseFragment;
import com.rensavik.androidbox.fragment.ClassifyViewPage;
import com.rensavik.androidbox.fragment.CollectFragment;
import com.rensavik.androidbox.fragment.GameFragment;
import com.rensavik.androidbox.fragment.OnlineFragment;
import com.rensavik.androidbox.imagetools.ImageGetForHttp;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Four-tab game home page. The page order in fragmentsList (0 txtjingxuan, 1 txtwangyou, 2
 * txtDanji, 3 txtzhuanji) must match the tab click indices and the cases in onPageSelected; page
 * 4, the categories, is reached by swiping on from 专辑.
 */
public class GameMainPage extends FragmentActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Created in onCreate on the main looper; every tab update from onPageSelected is sent through
	 * it.
	 */
	com.rensavik.androidbox.gametools.MessageHandler messageHandler;
	// 顶部标题栏
	public static ImageView leftMenus;                      // button menu open
	private TextView txtjingxuan,txtDanji,txtwangyou,txtzhuanji;

	private SharedPreferences preferences;

	private List<Fragment> fragmentsList; // 容纳fragment容器
 
	/**
	 * Width of one tab in pixels, a quarter of the screen width; e.g. a 1080-pixel-wide screen
	 * gives 270, and each animation offset is a multiple of it.
	 */
	private int tabWidth;
	public static ViewPager vpGame;	//游戏总的ViewPager

	/**
	 * Starts at 0 to match 精选 being styled as selected in intview; the page-change mission reads
	 * it to pick which tab to reset.
	 */
	private int currIndex = 0;//当前页面下标
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamemainpager);
		
		// Bound to the main looper, so messages sent from onPageSelected
		// are queued on the UI thread.
		messageHandler = new com.rensavik.androidbox.gametools.MessageHandler(Looper.getMainLooper());
		// onResume reads the "uid" key from this file, with -1 meaning no user.
		preferences    = getSharedPreferences("phoneassist", getApplicationContext().MODE_PRIVATE);

		// findview must come first, since intview dereferences vpGame and the tab views it
		// assigns.
		findview();
		intview();
		// Assigned to a static field that onResume later reads to show the avatar.
		leftMenus = (ImageView) findViewById(R.id.menu_gamemain_cebianlan);

		leftMenus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// The click only broadcasts this action; the menu opens wherever a receiver for
				// that action is registered.
				intent.setAction("cn.gamedog.OPENLEFTMENU");
				sendBroadcast(intent);
			}
		});
		// 搜索按钮
		ImageView btnSearch = (ImageView) findViewById(R.id.search_btn);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GameMainPage.this, SearchHelperActivity.class);
				Bundle bundle = new Bundle();
				// pageType 1 is the same value GameList passes to the search screen.
				bundle.putInt("pageType", 1);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	private void intview() {
		// 获取手机分辨率
		DisplayMetrics _dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(_dm);
		int _screenW = _dm.widthPixels;

		// 每个标签的宽度为屏幕宽度的1/4
		tabWidth = _screenW / 4;

		// fragment 的导入
		fragmentsList = new ArrayList<Fragment>();
		BestChoseFragment bestChoseFragment = new BestChoseFragment();
		OnlineFragment onlineFragment = new OnlineFragment();
		GameFragment gameClassFragment = new GameFragment();
		CollectFragment collectFragment = new CollectFragment();
		
		fragmentsList.add(bestChoseFragment);
		fragmentsList.add(onlineFragment);
		fragmentsList.add(gameClassFragment);
		fragmentsList.add(collectFragment);
		// The fifth page has no tab; it is reached by swiping past 专辑 and hits the default case in
		// onPageSelected, which leaves the tab styles unchanged.
		fragmentsList.add(new ClassifyViewPage());
		
		vpGame.setAdapter(new MypagerAdapter(getSupportFragmentManager(), fragmentsList));
		vpGame.setCurrentItem(0);	//精选游戏设置
		// The listener is attached after setCurrentItem(0), so onPageSelected does not fire for
		// the first page and 精选 is styled as selected here.
		txtjingxuan.setTextColor(0xff3981dd);
		txtjingxuan.setBackgroundResource(R.drawable.tab_curbg);
		vpGame.setOnPageChangeListener(this);


		txtjingxuan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vpGame.setCurrentItem(0);
			}
		});
		txtwangyou.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vpGame.setCurrentItem(1);
			}
		});
		txtDanji.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vpGame.setCurrentItem(2);
			}
		});
		txtzhuanji.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vpGame.setCurrentItem(3);
			}
		});
	}
    /**
     * 按钮查找
     */
	private void findview() {
		txtjingxuan=(TextView)findViewById(R.id.tv_tab_jingxuan);
		txtDanji=(TextView)findViewById(R.id.tv_tab_danji);
		txtwangyou=(TextView)findViewById(R.id.tv_tab_wangyou);
		txtzhuanji=(TextView)findViewById(R.id.tv_tab_zhuanji);
		vpGame=(ViewPager)findViewById(R.id.vPager);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(final int position) {
		// 标签切换交给主线程的消息处理器执行
				new Thread(new Runnable() {
					@Override
					public void run() {
						// run() is called directly on the Thread below rather than start(), so
						// this body executes on the thread calling onPageSelected; only the
						// message send defers the restyling.
						Message message = Message.obtain();
						// The restyling travels as a HandlerMission in message.obj, so position is
						// captured now but currIndex is read only when exec runs.
						message.obj = new com.rensavik.androidbox.gametools.MessageHandler.HandlerMission() {
							@Override
							public void exec() {
								final Animation _animation;
								// Each case resets the tab recorded in currIndex to grey text on
								// white and highlights the tab for position; e.g. moving from 网游
								// (1) to 单机 (2) greys txtwangyou, builds a translation from
								// tabWidth to 2*tabWidth, and highlights txtDanji.
								switch (position) 
								{
								    case 0:
								    	if (currIndex == 1) 
								    	{
								    		 _animation = new TranslateAnimation(tabWidth, 0, 0, 0);
								    		 txtwangyou.setTextColor(0xffababab);
								    		 txtwangyou.setBackgroundColor(Color.WHITE);
									    } else if (currIndex == 2) {
								    	     _animation = new TranslateAnimation(tabWidth * 2, 0, 0, 0);
								    	     txtDanji.setTextColor(0xffababab);
								    	     txtDanji.setBackgroundColor(Color.WHITE);
									    } else if (currIndex == 3) {
								    	     _animation = new TranslateAnimation(tabWidth * 3, 0, 0, 0);
								    	     txtzhuanji.setTextColor(0xffababab);
								    	     txtzhuanji.setBackgroundColor(Color.WHITE);
									    }
								    	else{
								    	// Reached when currIndex is 0 or 4, the untabbed category
								    	// page; 专辑 is greyed because it keeps its highlight while
								    	// page 4 is shown.
								    	_animation = null;
								    	txtzhuanji.setTextColor(0xffababab);
								    	txtzhuanji.setBackgroundColor(Color.WHITE);
								    }
								   	txtjingxuan.setTextColor(0xff3981dd);
								   	txtjingxuan.setBackgroundResource(R.drawable.tab_curbg);
									break;
								    case 1:
								    	if (currIndex == 0) {
								    		 _animation = new TranslateAnimation(0, tabWidth, 0, 0);
								    		 txtjingxuan.setTextColor(0xffababab);
								    		 txtjingxuan.setBackgroundColor(Color.WHITE);
									    } else if (currIndex == 2) {
								    	     _animation = new TranslateAnimation(tabWidth * 2, tabWidth, 0, 0);
								    	     txtDanji.setTextColor(0xffababab);
								    	     txtDanji.setBackgroundColor(Color.WHITE);
									    } else if (currIndex == 3) {
								    	     _animation = new TranslateAnimation(tabWidth * 3, tabWidth, 0, 0);	
								    	     txtzhuanji.setTextColor(0xffababab);
								    	     txtzhuanji.setBackgroundColor(Color.WHITE);
									    }
								    	else{
								    	_animation = null;
								    	txtzhuanji.setTextColor(0xffababab);
								    	txtzhuanji.setBackgroundColor(Color.WHITE);
								    }
								    	txtwangyou.setTextColor(0xff3981dd);
								    	txtwangyou.setBackgroundResource(R.drawable.tab_curbg);
									break;
							    case 2:
							    	if (currIndex == 0) {
							    		 _animation = new TranslateAnimation(0, tabWidth * 2, 0, 0);
							    		 txtjingxuan.setTextColor(0xffababab);
							    		 txtjingxuan.setBackgroundColor(Color.WHITE);
								    } else if (currIndex == 1) {
							    	     _animation = new TranslateAnimation(tabWidth, tabWidth * 2, 0, 0);
							    	     txtwangyou.setTextColor(0xffababab);
							    	     txtwangyou.setBackgroundColor(Color.WHITE);
								    } else if (currIndex == 3) {
							    	     _animation = new TranslateAnimation(tabWidth * 3, tabWidth * 2, 0, 0);
							    	     txtzhuanji.setTextColor(0xffababab);
							    	     txtzhuanji.setBackgroundColor(Color.WHITE);
								    }
							    	else{
							    	_animation = null;
							    	txtzhuanji.setTextColor(0xffababab);
							    	txtzhuanji.setBackgroundColor(Color.WHITE);
							    }
							    	txtDanji.setTextColor(0xff3981dd);
							    	txtDanji.setBackgroundResource(R.drawable.tab_curbg);
								break;
							   case 3:
							   if (currIndex == 0) {
						    	    _animation = new TranslateAnimation(0, tabWidth * 4, 0, 0);
						    	    txtjingxuan.setTextColor(0xffababab);
						    	    txtjingxuan.setBackgroundColor(Color.WHITE);
							  } else if (currIndex == 1) {
						    	    _animation = new TranslateAnimation(tabWidth * 1, tabWidth * 4, 0, 0);
						    	    txtwangyou.setTextColor(0xffababab);
						    	    txtwangyou.setBackgroundColor(Color.WHITE);
							 }   else if (currIndex == 2) {
						    	    _animation = new TranslateAnimation(tabWidth * 2, tabWidth * 4, 0, 0);
						    	    txtDanji.setTextColor(0xffababab);
						    	    txtDanji.setBackgroundColor(Color.WHITE);
							 }
						     else{
						    	// Coming from page 4 (or 3 itself) no tab is reset, since 专辑 is
						    	// the tab being highlighted anyway.
						    	_animation = null;
						  }
						  	txtzhuanji.setTextColor(0xff3981dd);
						  	txtzhuanji.setBackgroundResource(R.drawable.tab_curbg);
						break;
						default:
							// Page 4 has no tab, so no styles change and 专辑 keeps its highlight
							// from page 3.
							_animation = null;
							break;
						}
						// Updated inside exec, so it changes only when this mission runs, not when
						// onPageSelected returns.
						currIndex = position;
						if (_animation != null) {
							_animation.setFillAfter(true); // True:图片停在动画结束位置
						}
					}
				};
				
				// One message per page change; on the main looper's queue they run in order, each
				// reading currIndex as left by the mission before it.
				messageHandler.sendMessage(message);
			}
		}).run();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Records this page's name in the application-wide flag on each resume.
		MainApplication.flag = "GameMainPage";

		if (preferences.getInt("uid", -1) != -1) {// 已登录则显示用户头像，否则显示默认头像
			// Loads the avatar for the stored uid from the address NetAddress builds and shows it
			// on the side-menu button.
			ImageGetForHttp.showUserFace(leftMenus, NetAddress.getUserInfoFace(preferences.getInt("uid", -1)));
		} else {
			// Decodes the bundled default_person drawable on every resume while no uid is stored.
			Bitmap bmp = BitmapFactory.decodeResource(leftMenus.getResources(), R.drawable.default_person);
			leftMenus.setImageBitmap(bmp);
		}
		// Umeng session tracking for this activity, paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
