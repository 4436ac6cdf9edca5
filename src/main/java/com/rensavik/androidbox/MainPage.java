/*
 * Builds the four-tab main screen and a side menu made from two parallel arrays of labels and
 * target activities. A receiver registered for two actions either shows the menu or refreshes the
 * user header from the "phoneassist" preferences. The menu closes on a tap outside it, on an item
 * tap before that item's page starts, and on Back. The static mainPage reference lets other pages
 * switch tabs through setCurrentPage. A true unzipList extra on the starting or a new intent
 * forwards to DownLoadActivity.
 */
package com.rensavik.androidbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.fragment.AlearDownFragment;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.gametools.NotifyManager;
import com.rensavik.androidbox.imagetools.ImageGetForHttp;

/**
 * 启动页: four tabs (礼包首页, 全部礼包, 游戏, 发现) and the side menu that the pages open with the
 * cn.gamedog.OPENLEFTMENU broadcast. The menu holds the screens that no page starts.
 */
public class MainPage extends BaseTabPage {
	/**
	 * The most recently created instance. It stays null until onCreate runs, and while it is null
	 * setCurrentPage does nothing.
	 */
	private static MainPage mainPage;
	private View leftMenuLayout;
	private ImageView ivUserIcon;
	private TextView tvUserName;
	private SharedPreferences preferences;

	/**
	 * Index i of MENU_NAMES labels the page at index i of MENU_PAGES. Both hold 13 entries and the
	 * loop runs over MENU_NAMES, so a new label needs a page at the same position.
	 */
	private static final String[] MENU_NAMES = { "H5游戏", "精品游戏", "游戏排行", "必玩游戏", "破解游戏", "我的收藏", "应用更新",
			"手机清理", "游戏截图", "悬浮窗", "连接电脑", "已下载", "礼包测试" };
	private static final Class<?>[] MENU_PAGES = { H5Activity.class, GameIntroPage.class, GameList.class,
			NecessaryGameActivity.class, CrackGameListActivty.class, MyCollectPage.class, UpdateActivity.class,
			CleanPage.class, FindImagePage.class, FloatLayerActivity.class, CaptureActivity.class,
			AlearDownFragment.class, TabActivity.class };

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("cn.gamedog.OPENLEFTMENU".equals(intent.getAction())) {
				leftMenuLayout.setVisibility(View.VISIBLE);
			} else {
				// The only other registered action is cn.gamedog.LOGIN, so this refreshes the
				// header after a login.
				showUser();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainPage = this;
		setContentView(R.layout.main_page);
		NotifyManager.init(this);
		ApkUtil.init(this);
		preferences = getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
		// Tab order sets the indices setCurrentPage uses: 0 index, 1 gift, 2 game, 3 find.
		addTabSpec("index", "首页", R.drawable.index, IndexPage.class);
		addTabSpec("gift", "礼包", R.drawable.lblq, GiftMainPage.class);
		addTabSpec("game", "游戏", R.drawable.xiuxian, GameMainPage.class);
		addTabSpec("find", "发现", R.drawable.showmore, FindPage.class);
		for (int i = 0; i < getTabWidget().getChildCount(); i++) {
			getTabWidget().getChildAt(i).getLayoutParams().width = mWidth;
		}

		leftMenuLayout = findViewById(R.id.left_menu_layout);
		leftMenuLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftMenuLayout.setVisibility(View.GONE);
			}
		});
		ivUserIcon = (ImageView) findViewById(R.id.left_menu_usericon);
		tvUserName = (TextView) findViewById(R.id.left_menu_username);
		LinearLayout menu = (LinearLayout) findViewById(R.id.left_menu);
		for (int i = 0; i < MENU_NAMES.length; i++) {
			// The page is copied into a final local so each click listener starts its own entry's
			// activity.
			final Class<?> page = MENU_PAGES[i];
			TextView item = new TextView(this);
			item.setText(MENU_NAMES[i]);
			item.setTextSize(16);
			item.setPadding(30, 24, 30, 24);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					leftMenuLayout.setVisibility(View.GONE);
					startActivity(new Intent(MainPage.this, page));
				}
			});
			menu.addView(item);
		}
		showUser();

		IntentFilter filter = new IntentFilter("cn.gamedog.OPENLEFTMENU");
		filter.addAction("cn.gamedog.LOGIN");
		registerReceiver(receiver, filter);
		showUnzipList(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showUnzipList(intent);
	}

	// ApkUtil's unzip notification opens this page with unzipList: the unzipped games are in the
	// download manager.
	private void showUnzipList(Intent intent) {
		if (intent.getBooleanExtra("unzipList", false)) {
			startActivity(new Intent(this, DownLoadActivity.class));
		}
	}

	private void showUser() {
		// A uid of -1, which is also the default when none is stored, means nobody is logged in.
		int uid = preferences.getInt("uid", -1);
		if (uid != -1) {
			tvUserName.setText(preferences.getString("userName", ""));
			ImageGetForHttp.showUserFace(ivUserIcon, NetAddress.getUserInfoFace(uid));
		} else {
			tvUserName.setText("未登录");
			ivUserIcon.setImageResource(R.drawable.default_user_icon);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back closes an open side menu before it counts towards exiting.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && leftMenuLayout.getVisibility() == View.VISIBLE) {
			// Both down and up are consumed while the menu is open, so the up never reaches the
			// default Back handling; only the down hides the menu.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				leftMenuLayout.setVisibility(View.GONE);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/** IndexPage's 更多最新 shows page 1, the gift list. */
	public static void setCurrentPage(int page) {
		if (mainPage != null) {
			mainPage.getTabHost().setCurrentTab(page);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
