/*
 * Shows a fixed list of online game categories that is built locally, with no network loading.
 * Each entry pairs a display name, a numeric category id and a drawable. Tapping a row opens
 * ClassifyViewSubpage with that entry's id and name and the page type. IntOnline sets pageType
 * before the adapter exists, so every tap sends the online-game page type.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavik.androidbox.adapter.ClassifyAppListAdapter;
import com.rensavik.androidbox.common.ClassifyAppListItemData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class OnlineClassify extends Activity implements AdapterView.OnItemClickListener {
	private ImageView btnBack, btnSearch;
	private ListView classifyListView;
	private ClassifyAppListAdapter classifyAdp;
	private List<ClassifyAppListItemData> classifyItemList;
	/**
	 * Stays 0 until IntOnline runs, and is sent as the "PageType" extra.
	 */
	private int pageType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.classify_grid);
		// IntOnline clears and refills this list, so calling it again replaces the entries instead
		// of adding duplicates.
		classifyItemList = new ArrayList<ClassifyAppListItemData>();
		findview();
		intview();
		// Runs after intview, so the click listener is already set when the adapter fills the
		// list.
		IntOnline();
		
	}

	private void findview() {
		classifyListView = (ListView) findViewById(R.id.classify_list_view);
		TextView txtTlti = (TextView) findViewById(R.id.classfiy_title);
		btnSearch = (ImageView) findViewById(R.id.search_btn);
		btnBack = (ImageView) findViewById(R.id.menu_cebianlan);
		txtTlti.setText("网游分类");
	}

	private void intview() {
		classifyListView.setOnItemClickListener(this);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OnlineClassify.this,
						SearchHelperActivity.class);
				startActivity(intent);
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnlineClassify.this.finish();
			}
		});
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position maps straight to the order used in IntOnline. Tapping the third row gives "休闲"
		// with id 523.
		ClassifyAppListItemData classifyItem = classifyAdp.getItem(position);
		Intent intent = new Intent(this, ClassifyViewSubpage.class);
		Bundle bundle = new Bundle();
		bundle.putString("classtag", "classtag");
		bundle.putInt("PageType", pageType);
		bundle.putInt("id", classifyItem.getId());
		bundle.putString("name", classifyItem.getNameString());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 网络游戏分类
	 */

	private void IntOnline(){
		// Set here, before the adapter exists, so every onItemClick sends this page type.
		pageType = DataTypeMap.PageType.ONLINE_GAME_PAGE;
		classifyItemList.clear();
		// The order of these adds is the order shown on screen. The numeric id is what reaches
		// ClassifyViewSubpage as "id".
		classifyItemList.add(new ClassifyAppListItemData("回合", 521,
				R.drawable.gameclass_ol_jishi));
		classifyItemList.add(new ClassifyAppListItemData("策略", 522,
				R.drawable.gameclass_single_celue));
		classifyItemList.add(new ClassifyAppListItemData("休闲", 523,
				R.drawable.xiuxian));
		classifyItemList.add(new ClassifyAppListItemData("角色", 571,
				R.drawable.gameclass_single_juese));
		classifyItemList.add(new ClassifyAppListItemData("即时", 520,
				R.drawable.gameclass_ol_huihe));
		classifyItemList.add(new ClassifyAppListItemData("模拟", 576,
				R.drawable.gameclass_single_moni));
		classifyItemList.add(new ClassifyAppListItemData("养成", 525,
				R.drawable.gameclass_single_yangcheng));
		// The adapter is also given the ListView, along with the list it reads items from.
		classifyAdp = new ClassifyAppListAdapter(this, classifyItemList, classifyListView);
		classifyListView.setAdapter(classifyAdp);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("OnlineClassify");
		MobclickAgent.onResume(this);
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("OnlineClassify");
		MobclickAgent.onPause(this);
	}
}
