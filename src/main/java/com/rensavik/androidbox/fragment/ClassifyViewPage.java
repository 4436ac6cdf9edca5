/*
 * Shows a fixed grid of fourteen game categories and opens a detail screen for the one tapped.
 * onCreateView inflates the layout and then runs Findview and Single. Findview looks up the grid
 * and the two header panels, and its call to IntView attaches their click listeners. Single fills
 * the shared item list, builds the adapter and sets it on the grid. onItemClick reads the tapped
 * item back through that adapter and sends its id and name, with pageType, to ClassifyViewSubpage.
 * The two header panels open RecommendActivity and NewTestActivity.
 */
package com.rensavik.androidbox.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.rensavik.androidbox.ClassifyViewSubpage;
import com.rensavik.androidbox.NewTestActivity;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.RecommendActivity;
import com.rensavik.androidbox.adapter.ClassifyAppListAdapter;
import com.rensavik.androidbox.common.ClassifyAppListItemData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

//分类界面 ViewPager
@SuppressLint("NewApi")
public class ClassifyViewPage extends Fragment implements	AdapterView.OnItemClickListener {
    private View viewClass;
    private GridView gridView;
    private List<ClassifyAppListItemData> classifyItemList; 
    /**
     * Stays 0 until Single sets it to SINGLE_GAME_PAGE; onItemClick forwards whatever value it
     * holds as the "PageType" extra.
     */
    private int pageType=0;
    private ClassifyAppListAdapter classifyAdp;
    private LinearLayout linhotRecommend;
    private LinearLayout lingameTest;
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.viewClass=inflater.inflate(R.layout.classify_page, container, false);
		// The list must exist before Single runs, because Single clears and fills it without a
		// null check.
		classifyItemList=new ArrayList<ClassifyAppListItemData>();
		// Findview has to run before Single, since Single calls gridView.setAdapter; in the other
		// order gridView would still be null.
		Findview();
		Single();
		return viewClass;
	}

    
	//查找控件
	private void Findview(){
		gridView=(GridView)viewClass.findViewById(R.id.classify_list_view);
		linhotRecommend=(LinearLayout)viewClass.findViewById(R.id.hotrecommend);
		lingameTest=(LinearLayout)viewClass.findViewById(R.id.gametest);
		// Called from Findview, so listeners are attached only after all three views have been
		// looked up.
		IntView();
	}

	//声明控件
	private void IntView(){
		// Grid taps go to this fragment's onItemClick.
		gridView.setOnItemClickListener(this);
		linhotRecommend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the recommendation screen with no extras.
				Intent intent = new Intent(getActivity(),
						RecommendActivity.class);
				startActivity(intent);
				
				
			}
		});
		
		lingameTest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						NewTestActivity.class);
				startActivity(intent);
				
			}
		});
	}
	
	private void Single(){
		 pageType=DataTypeMap.PageType.SINGLE_GAME_PAGE;
		 // Clearing first means a repeated call rebuilds the fourteen entries instead of appending
		 // duplicates.
		 classifyItemList.clear();
		 // Each entry holds a label, a numeric id and an icon drawable; onItemClick passes the id
		 // on as the "id" extra and the label as "name".
		 classifyItemList.add(new ClassifyAppListItemData("角色扮演",161,R.drawable.gameclass_single_juese));
		 classifyItemList.add(new ClassifyAppListItemData("动作游戏",162,R.drawable.gameclass_single_dongzuo));
		 classifyItemList.add(new ClassifyAppListItemData("冒险游戏",163,R.drawable.gameclass_single_maoxian));
		 classifyItemList.add(new ClassifyAppListItemData("体育运动",164,R.drawable.gameclass_single_tiyu));
		 classifyItemList.add(new ClassifyAppListItemData("益智休闲",165,R.drawable.xiuxian));
		 classifyItemList.add(new ClassifyAppListItemData("棋牌游戏",166,R.drawable.gameclass_single_qipai));
		 classifyItemList.add(new ClassifyAppListItemData("模拟经营",167,R.drawable.gameclass_single_moni));
		 classifyItemList.add(new ClassifyAppListItemData("策略战棋",168,R.drawable.gameclass_single_celue));
		 classifyItemList.add(new ClassifyAppListItemData("养成游戏",169,R.drawable.gameclass_single_yangcheng));
		 classifyItemList.add(new ClassifyAppListItemData("射击游戏",266,R.drawable.gameclass_single_sheji));
		 classifyItemList.add(new ClassifyAppListItemData("格斗游戏",267,R.drawable.gameclass_single_gedou));
		 classifyItemList.add(new ClassifyAppListItemData("飞行游戏",268,R.drawable.gameclass_single_feixing));
		 classifyItemList.add(new ClassifyAppListItemData("竞速游戏",269,R.drawable.gameclass_single_jingsu));
		 classifyItemList.add(new ClassifyAppListItemData("其他游戏",271,R.drawable.gameclass_single_qita));
		 // The adapter is built over classifyItemList, and onItemClick reads items back through it
		 // by grid position.
		 classifyAdp = new ClassifyAppListAdapter(getActivity(), classifyItemList, null);
		 gridView.setAdapter(classifyAdp);
	}

	@Override
	@SuppressLint("NewApi")
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The grid position picks the adapter item in insertion order, so position 0 is the first
		// entry added in Single and position 13 the last.
		ClassifyAppListItemData classifyItem = classifyAdp.getItem(position);
		Intent intent = new Intent(getActivity(), ClassifyViewSubpage.class);
		Bundle bundle = new Bundle();
		// The "classtag" key carries the same string as its value, alongside the PageType, id and
		// name extras.
		bundle.putString("classtag", "classtag");
		bundle.putInt("PageType", pageType);
		bundle.putInt("id", classifyItem.getId());
		bundle.putString("name", classifyItem.getNameString());
		intent.putExtras(bundle);
		getActivity().startActivity(intent);
		
	}
	 @Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so analytics time this page
		// only while it is resumed.
		MobclickAgent.onPageStart("ClassifyViewPage");
	}


	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ClassifyViewPage");
	}



}
