/*
 * Lists a fixed set of single-player game categories and opens ClassifyViewSubpage for the tapped
 * one. onCreate finds the views, wires the search and back buttons, then Single fills the list and
 * sets pageType. A tap reads the category from the adapter and passes its id, name and pageType in
 * the Intent extras.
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

public class SingerClassify extends Activity implements AdapterView.OnItemClickListener{

	private ListView classifyListView;
	private List<ClassifyAppListItemData> classifyItemList;
	private ClassifyAppListAdapter classifyAdp;
	private ImageView btnSearch, btnBack;
	/**
	 * Stays 0 until Single sets it in onCreate; onItemClick sends it as "PageType", so it must be
	 * set before any tap.
	 */
	private int pageType=0;
	
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.classify_grid);
		classifyItemList = new ArrayList<ClassifyAppListItemData>();
		findview();
		intview();
		// Must run after findview, because it sets the adapter on classifyListView.
		Single();//单机
	}
	
	//-------------------按钮-------------
	private void findview() {
		classifyListView = (ListView) findViewById(R.id.classify_list_view);
		TextView title = (TextView) findViewById(R.id.classfiy_title);
		title.setText("单机分类");
		//搜索
		btnSearch = (ImageView) findViewById(R.id.search_btn);
		//返回
		btnBack = (ImageView) findViewById(R.id.menu_cebianlan);	
	}

	/**
	 * Must follow findview, since it attaches listeners to the views found there; the search
	 * button opens SearchHelperActivity and the back button finishes this screen.
	 */
	private void intview() {
		classifyListView.setOnItemClickListener(this);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(SingerClassify.this,
						SearchHelperActivity.class);
				startActivity(intent);
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position maps straight into classifyItemList, which the adapter is built from, so
		// the first row is the first category added in Single.
		ClassifyAppListItemData classifyItem = classifyAdp.getItem(position);
		Intent intent = new Intent(this, ClassifyViewSubpage.class);
		Bundle bundle = new Bundle();
		// The "classtag" entry uses the key itself as its value; the receiving screen gets it
		// along with the category id and display name.
		bundle.putString("classtag","classtag");
		bundle.putInt("PageType", pageType);
		bundle.putInt("id", classifyItem.getId());
		bundle.putString("name", classifyItem.getNameString());
		intent.putExtras(bundle);
		startActivity(intent);
	}



	// ---------------具体分类---------------
	//单机分类
	private void Single(){
		// Sets the page type before the list so the Intent built in onItemClick carries it.
		pageType=DataTypeMap.PageType.SINGLE_GAME_PAGE;//单机类型
		// Clearing first means a repeat call rebuilds the list rather than appending duplicates.
		// In each entry the number is the category id sent on tap and the drawable is its icon.
		classifyItemList.clear();
		classifyItemList.add(new ClassifyAppListItemData("角色扮演", 161, R.drawable.gameclass_single_juese));
		classifyItemList.add(new ClassifyAppListItemData("动作游戏", 162, R.drawable.gameclass_single_dongzuo));
		classifyItemList.add(new ClassifyAppListItemData("冒险游戏", 163, R.drawable.gameclass_single_maoxian));
		classifyItemList.add(new ClassifyAppListItemData("体育运动", 164, R.drawable.gameclass_single_tiyu));
		classifyItemList.add(new ClassifyAppListItemData("益智休闲", 165, R.drawable.xiuxian));
		classifyItemList.add(new ClassifyAppListItemData("棋牌游戏", 166, R.drawable.gameclass_single_qipai));
		classifyItemList.add(new ClassifyAppListItemData("模拟经营", 167, R.drawable.gameclass_single_moni));
		classifyItemList.add(new ClassifyAppListItemData("策略战棋", 168, R.drawable.gameclass_single_celue));
		classifyItemList.add(new ClassifyAppListItemData("养成游戏", 169, R.drawable.gameclass_single_yangcheng));
		classifyItemList.add(new ClassifyAppListItemData("射击游戏", 266, R.drawable.gameclass_single_sheji));
		classifyItemList.add(new ClassifyAppListItemData("格斗游戏", 267, R.drawable.gameclass_single_gedou));
		classifyItemList.add(new ClassifyAppListItemData("飞行游戏", 268, R.drawable.gameclass_single_feixing));
		classifyItemList.add(new ClassifyAppListItemData("竞速游戏", 269, R.drawable.gameclass_single_jingsu));
		classifyItemList.add(new ClassifyAppListItemData("其他游戏", 271, R.drawable.gameclass_single_qita));
		// The adapter gets the ListView as well as the data; it is built only after the list is
		// full.
		classifyAdp = new ClassifyAppListAdapter(this, classifyItemList, classifyListView);
		classifyListView.setAdapter(classifyAdp);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page name here must match the one in onPause so analytics can pair start and end.
		MobclickAgent.onPageStart("SingerClassify"); //统计页面
	    MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SingerClassify"); //统计页面
	    MobclickAgent.onPause(this);
	}


}
