/*
 * Shows search results for a keyword in three swipeable tabs (apps/games, strategy guides, gifts)
 * and lets the user search again from the same screen. onCreate reads the keyword and page type
 * from the launching Intent, and initParams turns the page type into a starting tab and fragment
 * arguments. The pager then shows the three fragments, and the tab labels follow page changes
 * through onPageSelected. Typing queries ResiduesDao for suggestions, and a new search, from the
 * button or a tapped suggestion, passes the keyword only to the fragment of the current tab; the
 * others get it when selected.
 */
package com.rensavik.androidbox;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavik.androidbox.adapter.SearchNoticeAdapter;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.fragment.SearchAppFragment;
import com.rensavik.androidbox.fragment.SearchGiftFragment;
import com.rensavik.androidbox.fragment.SearchStrategyFragment;
import com.rensavik.androidbox.sqlite.ResiduesDao;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SearchResultActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener {
	/**
	 * Assigned in initView; being static, it holds the pager of the most recently created instance
	 * of this activity.
	 */
	public static ViewPager vp_search;
	private FragmentManager fm;
	private TextView tv_app, tv_stagety, tv_gift;

	private SearchAppFragment searchAppFragment;
	private SearchStrategyFragment searchStrategyFragment;
	private SearchGiftFragment searchGiftFragment;

	private SearchFragmentPagerAdapter adapter;
	private int pageType = 1; // 应用/游戏1，攻略9，礼包10
	/**
	 * Tab shown now (0 app, 1 strategy, 2 gift); onPageSelected reads it as the previous tab
	 * before overwriting it.
	 */
	private int currIndex = 0;
	private ImageView btnSearchResultBack;
	private ListView lv_suggest;
	private EditText etSearchContent;
	private ArrayList<Fragment> fragmentSearchList;
	private String keyword;
	private String keywordEncode;
	private ResiduesDao resDao;
	private List<String> searchList;
	private SearchNoticeAdapter searchNoticeAdapter;
	private Button btnSearch;
	private String channel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		keyword = getIntent().getStringExtra("keyword");
		// If the extra is absent, the value is 16, a gift search.
		pageType = getIntent().getIntExtra("pageType", DataTypeMap.PageType.GIFT_PAGE_NEW);
		fm = getSupportFragmentManager();
		searchAppFragment = new SearchAppFragment();
		searchStrategyFragment = new SearchStrategyFragment();
		searchGiftFragment = new SearchGiftFragment();
		resDao = ResiduesDao.getInstance(this);
		searchList = new ArrayList<String>();

		// Order matters: initParams needs keyword and the fresh fragments so it can set arguments
		// before the pager attaches them, and initListener needs the views found in initView.
		initParams();
		initView();
		initListener();
	}

	private void initView() {
		btnSearch = (Button) findViewById(R.id.search_result_sure_btn);
		etSearchContent = (EditText) findViewById(R.id.search_result_content_et);
		btnSearchResultBack = (ImageView) findViewById(R.id.search_result_return_btn);
		tv_app = (TextView) findViewById(R.id.tv_search_result_app);
		tv_stagety = (TextView) findViewById(R.id.tv_search_result_strategy);
		tv_gift = (TextView) findViewById(R.id.tv_search_result_gift);
		vp_search = (ViewPager) findViewById(R.id.viewpager_search_result);
		lv_suggest = (ListView) findViewById(R.id.lv_suggest);
		etSearchContent.setText(keyword);

		// The first highlight is set by hand because the page-change listener is registered only
		// after setCurrentItem below, so onPageSelected does not run for the starting page.
		switch (currIndex) {
		case 0:
			tv_app.setTextColor(0xff3981dd);
			tv_app.setBackgroundResource(R.drawable.search_tab_curbg);
			break;
		case 1:
			tv_stagety.setTextColor(0xff3981dd);
			tv_stagety.setBackgroundResource(R.drawable.search_tab_curbg);
			break;
		case 2:
			tv_gift.setTextColor(0xff3981dd);
			tv_gift.setBackgroundResource(R.drawable.search_tab_curbg);
			break;

		default:
			break;
		}
		fragmentSearchList = new ArrayList<Fragment>();
		fragmentSearchList.add(searchAppFragment);
		fragmentSearchList.add(searchStrategyFragment);
		fragmentSearchList.add(searchGiftFragment);
		// With three pages, a limit of 3 keeps every fragment alive off screen, so switching tabs
		// does not rebuild them.
		vp_search.setOffscreenPageLimit(3);
		adapter = new SearchFragmentPagerAdapter(getSupportFragmentManager(),
				fragmentSearchList);
		vp_search.setAdapter(adapter);
		vp_search.setCurrentItem(currIndex);
		vp_search.setOnPageChangeListener(this);
	}

	private void initListener() {
		btnSearchResultBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		tv_app.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vp_search.setCurrentItem(0);
			}
		});
		tv_stagety.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vp_search.setCurrentItem(1);
			}
		});
		tv_gift.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vp_search.setCurrentItem(2);
			}
		});
		etSearchContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every keystroke and builds a new adapter each time; searchList is
				// replaced by the list the DAO returns for the trimmed text, and an empty result
				// hides the suggestions.
				searchList.clear();
				if (s.toString().trim().equals("")) {
					lv_suggest.setVisibility(View.GONE);
				} else {
					searchList = resDao.getSearchList(s.toString().trim());
					if (searchList.size() == 0) {
						lv_suggest.setVisibility(View.GONE);
					} else {
						lv_suggest.setVisibility(View.VISIBLE);
						searchNoticeAdapter = new SearchNoticeAdapter(
								getApplicationContext(), searchList);
						lv_suggest.setAdapter(searchNoticeAdapter);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// 默认情况输入内容后光标在最后的位置
				etSearchContent.setSelection(s.length());
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		lv_suggest.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv_suggest = (TextView) view
						.findViewById(R.id.suggest_item_text);
				String searchContent = tv_suggest.getText().toString().trim();
				if ("".equals(searchContent)) {
					Toast.makeText(SearchResultActivity.this, "请输入搜索内容",
							Toast.LENGTH_LONG).show();
				} else {
					// setText fires the text watcher, which can show suggestions again; hiding the
					// list at the end of this branch keeps it closed after a pick.
					etSearchContent.setText(searchContent);
					keyword = searchContent;
					startTofragment(searchContent);
					lv_suggest.setVisibility(View.GONE);
				}
			}
		});

		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lv_suggest.setVisibility(View.GONE);
				// Only the exact empty string is rejected; text made only of spaces passes and
				// becomes the keyword untrimmed.
				String inputKeyWord = etSearchContent.getText().toString();
				// 判断输入的内容是否为空
				if ("".equals(inputKeyWord) || inputKeyWord == null) {
					Toast.makeText(SearchResultActivity.this, "请输入搜索内容",
							Toast.LENGTH_LONG).show();
				} else {
					keyword = inputKeyWord;
					startTofragment(keyword);
				}
			}
		});
	}

	/**
	 * Sends the keyword only to the fragment of the current tab; the other tabs pick up the
	 * updated keyword field in onPageSelected when the user switches to them.
	 */
	private void startTofragment(String keyword) {
		if (currIndex == 0) {
			searchAppFragment.setParams(keyword);
		}
		if (currIndex == 1) {
			searchStrategyFragment.setParams(keyword);
		}
		if (currIndex == 2) {

			searchGiftFragment.setParams(keyword);
		}
		// getItemPosition keeps the default, which returns POSITION_UNCHANGED, so existing
		// fragments stay in place rather than being recreated.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Maps pageType to the starting tab: 0/1→0, 9→1, 10/16→2, and gives every fragment the same
	 * arguments. Types 2, 3 and 4 only set channel, leaving currIndex at 0 with no arguments.
	 */
	private void initParams() {
		switch (pageType) {
		case 0:
		case 1:
			currIndex = 0;
			setBundle(keyword, 1);
			break;
		case DataTypeMap.PageType.SINGLE_GAME_PAGE:
			channel = "game";
			break;
		case DataTypeMap.PageType.ONLINE_GAME_PAGE:
			channel = "online";
			break;
		case 4:
			channel = "soft";
			break;
		case DataTypeMap.PageType.GONGLUE_PAGE:
			currIndex = 1;
			setBundle(keyword, 9);
			break;
		case DataTypeMap.PageType.GIFT_PAGE:
		case DataTypeMap.PageType.GIFT_PAGE_NEW:
			currIndex = 2;
			setBundle(keyword, 10);
			break;
		default:
			break;
		}
	}

	/**
	 * All three fragments get the same Bundle instance, so every tab starts with the same keyword
	 * and type. Arguments can only be set before a fragment is added, which is why this runs from
	 * initParams before initView.
	 */
	private void setBundle(String key, int type) {
		Bundle bundle = new Bundle();
		bundle.putString("keyword", key);
		bundle.putInt("pageType", type);
		searchAppFragment.setArguments(bundle);
		searchStrategyFragment.setArguments(bundle);
		searchGiftFragment.setArguments(bundle);
	}

	/**
	 * Stores the keyword URL-encoded as UTF-8, e.g. "a b" becomes "a+b"; on
	 * UnsupportedEncodingException keywordEncode keeps its earlier value.
	 */
	private void initEncode() {
		try {
			keywordEncode = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * Turns the previous tab (still in currIndex) grey on white, highlights the new one and hands
	 * it the current keyword. Example: moving from page 0 to 2 greys tv_app and highlights
	 * tv_gift.
	 */
	@Override
	public void onPageSelected(int arg0) {
		switch (arg0) {
		case 0:
			if (currIndex == 1) {
				tv_stagety.setTextColor(0xffababab);
				tv_stagety.setBackgroundColor(Color.WHITE);
			} else if (currIndex == 2) {
				tv_gift.setTextColor(0xffababab);
				tv_gift.setBackgroundColor(Color.WHITE);
			}
			tv_app.setTextColor(0xff3981dd);
			tv_app.setBackgroundResource(R.drawable.search_tab_curbg);
			searchAppFragment.setParams(keyword);
			break;
		case 1:
			if (currIndex == 0) {
				tv_app.setTextColor(0xffababab);
				tv_app.setBackgroundColor(Color.WHITE);
			} else if (currIndex == 2) {
				tv_gift.setTextColor(0xffababab);
				tv_gift.setBackgroundColor(Color.WHITE);
			}
			tv_stagety.setTextColor(0xff3981dd);
			tv_stagety.setBackgroundResource(R.drawable.search_tab_curbg);
			searchStrategyFragment.setParams(keyword);
			break;
		case 2:
			if (currIndex == 0) {
				tv_app.setTextColor(0xffababab);
				tv_app.setBackgroundColor(Color.WHITE);
			} else if (currIndex == 1) {
				tv_stagety.setTextColor(0xffababab);
				tv_stagety.setBackgroundColor(Color.WHITE);
			}
			tv_gift.setTextColor(0xff3981dd);
			tv_gift.setBackgroundResource(R.drawable.search_tab_curbg);
			searchGiftFragment.setParams(keyword);
			break;
		default:
			break;
		}
		// Updated last, since the branches above need the old value to know which label to reset.
		currIndex = arg0;
	}

	/**
	 * Serves the fixed fragment list by position, so getItem returns the same instances every
	 * time.
	 */
	public class SearchFragmentPagerAdapter extends FragmentStatePagerAdapter {

		private ArrayList<Fragment> fragmentsList;

		public SearchFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public SearchFragmentPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> fragments) {
			super(fm);
			this.fragmentsList = fragments;
		}

		@Override
		public int getCount() {
			return fragmentsList.size();
		}

		@Override
		public Fragment getItem(int arg0) {
			return fragmentsList.get(arg0);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager saves no fragment state, so nothing is restored from
			// it when the activity is recreated.
			return null;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records this screen in MainApplication.flag; the page name passed to onPageStart must
		// match the one given to onPageEnd in onPause for the analytics page to be counted.
		MainApplication.flag = "SearchResultActivity";
		MobclickAgent.onPageStart("SearchResultActivity"); //统计页面
	    MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SearchResultActivity"); //统计页面
	    MobclickAgent.onPause(this);
	}
}
