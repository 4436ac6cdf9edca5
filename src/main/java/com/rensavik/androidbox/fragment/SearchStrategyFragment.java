/*
 * Shows paged search results of type "gonglue" for a keyword. On API levels above HONEYCOMB_MR2
 * the requests go through the shared Volley queue; on older devices they run on a background
 * thread through DataGeterImpl. Both paths report to a GetDataBackcall, which posts
 * MessageHandler.HandlerMission tasks to a main-looper Handler so that view changes run on the UI
 * thread. A first-page load replaces the adapter. Scrolling to the last row while isHaveNext is
 * set asks for the next page and appends it, and rolls pageNumber back on error. Request builders
 * and callbacks share pageNumber, isHaveNext and keywordEncode, and setParams and a visible
 * onResume start a fresh load.
 */
package com.rensavik.androidbox.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.StrategyAdapter;
import com.rensavik.androidbox.common.AppNewsListData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.AnimationUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class SearchStrategyFragment extends Fragment{
	private ListView lvSearchResult;
	private TextView tv_noResult;

	private Context context;
	private  String keyword;
	private int pageNumber=1;
	private String channel = "youxi";

	private List<AppNewsListData> appNewsList;
	private StrategyAdapter appNewsListAdapter;

	private View loadMoreView;
	private boolean isHaveNext;
	
	private RequestQueue queue;
	
	private View brokenNetView;
	private RelativeLayout rootView;
	private ProgressBar pbLoading;
	private ImageView brokeView;
	private boolean isBrokenNetViewAdded = false;
	
	private String keywordEncode;

	private int width,height;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_search_result_strategy, null);
		loadMoreView = inflater.inflate(R.layout.load_more, null);
		// The load callbacks can arrive on a Volley or worker thread, so every view change is
		// posted here. This must exist before any load starts.
		messageHandler=new MessageHandler(Looper.getMainLooper());
		queue = MainApplication.queue;
		
		DisplayMetrics metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels;
		height = metric.heightPixels*3/4;
		
		initView(rootView);
		
		Bundle bundle = getArguments();
		// Without arguments keyword and keywordEncode stay null until setParams supplies them.
		if(bundle != null){
			keyword = bundle.getString("keyword");
			initEncode(keyword);
		}
		return rootView;
	}
	
	private void initView(View rootView) {
		lvSearchResult=(ListView) rootView.findViewById(R.id.search_result_strategy_list);
		tv_noResult = (TextView) rootView.findViewById(R.id.tv_search_none_result);
		pbLoading = (ProgressBar) rootView.findViewById(R.id.loading_tishi);

		lvSearchResult.setOnScrollListener(scrollListener);
	}
	private void initEncode(String keyWord){
		try {
			// Encodes the keyword for the query string, for example a space becomes "+". Every
			// Java platform must support UTF-8, so the catch leaves keywordEncode unchanged only
			// in theory.
			keywordEncode = URLEncoder.encode(keyWord,  "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context=activity;
	}
	
	private void initData() {
		// Hides the "no result" text left over from an earlier search before the new request
		// starts.
		tv_noResult.setVisibility(View.GONE);
		// API 14 and above use Volley. API 13 and below take the thread path in initData235.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
			String url = getUrl();
			JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// Passes the JSON to NetAddress.getNewsListData with getDataBackCall, the same
					// callback the thread path uses.
					NetAddress.getNewsListData(getDataBackCall, response);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Reached once Volley has used up its retries, so the broken-network overlay
					// replaces the list.
					showErrorView();
				}
				
			}){
				private final RetryPolicy policy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy(){
					// 2 s timeout and up to 10 retries. Volley adds timeout × multiplier after each
					// retry, so 0 keeps it at 2 s; the error listener fires after about 22 s.
					return policy;
				}
			};
			queue.add(jsonRequest);
		}else{
			initData235(rootView);
		}
	}
	private void initData235(View view) {
		new Thread(){
			@Override
			public void run(){
				// The connectivity check runs on the worker thread. showErrorView is safe to call
				// here because it only posts to messageHandler.
				if(NetTool.isConnecting(getActivity())){
					new DataGeterImpl().getNewsListData(new String[][]{
							{"type", "gonglue"},{"page", pageNumber+""},{"pageSize", "20"},{"keyword", keywordEncode}
					},getDataBackCall,getActivity());
				}else{
					showErrorView();
				}
			}
		}.start();
	}
	
	private GetDataBackcall getDataBackCall = new GetDataBackcall() {
		
		@Override
		public void backcall(Object option) {
			
			// Expects option to be an Object[] of {list, Boolean hasNext}; any other shape throws
			// ClassCastException. Both fields are written on the calling thread before the UI task
			// is posted.
			isHaveNext = (Boolean) ((Object[])option)[1];
			appNewsList = (List<AppNewsListData>) ((Object[])option)[0];
			Message m = Message.obtain();
			m.obj = new MessageHandler.HandlerMission() {
				
				@Override
				public void exec() {
					try{
						tv_noResult.setVisibility(View.GONE);
						pbLoading.setVisibility(View.GONE);
						// A null or empty first page hides the list and shows the "no result" text
						// instead.
						if(appNewsList==null || appNewsList.size()==0){
							lvSearchResult.setVisibility(View.GONE);
							tv_noResult.setVisibility(View.VISIBLE);
						}else{
							// A new adapter is built over appNewsList on each first-page load.
							// scrollToGetDataCallBack later appends to that same list object.
							appNewsListAdapter = new StrategyAdapter(getActivity(), 0, appNewsList,lvSearchResult);
							// The footer-count check keeps the load-more footer from being added
							// twice. Adding it before setAdapter keeps older ListView versions
							// from rejecting it.
							if(isHaveNext && lvSearchResult.getFooterViewsCount() == 0 && loadMoreView != null){
								lvSearchResult.addFooterView(loadMoreView);
							}
							lvSearchResult.setAdapter(appNewsListAdapter);
							lvSearchResult.setVisibility(View.VISIBLE);
							// brokeView is non-null only after the overlay has been built.
							// Clearing the flag lets a later failure attach the overlay again.
							if(brokeView != null){
								brokeView.clearAnimation();
								rootView.removeView(brokenNetView);
								isBrokenNetViewAdded = false;
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			};
			messageHandler.sendMessage(m);
		}
		
		@Override
		public void errorBackcall(Object option) {
			Message m = Message.obtain();
			m.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					pbLoading.setVisibility(View.GONE);
					lvSearchResult.setVisibility(View.GONE);
					tv_noResult.setVisibility(View.VISIBLE);
				}
			};
			messageHandler.sendMessage(m);
		}
	};
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires when the last visible row is the last row, footer included, and more pages
			// exist. For example, 20 items plus the footer give a count of 21, so the request
			// starts when position 20 is visible.
			if(view.getLastVisiblePosition() == (view.getCount()-1) && isHaveNext){
				pageNumber++;
				// Cleared until the response sets it again, so later scroll events wait for it.
				isHaveNext = false;
				if( Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 ){
					String url = getUrl();
					JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							NetAddress.getNewsListData(scrollToGetDataCallBack, response);
						}
					}, new Response.ErrorListener() {
						
						@Override
						public void onErrorResponse(VolleyError error) {
							// Restores the page number and flag so the next scroll asks for the
							// same page again.
							pageNumber--;
							isHaveNext = true;
							if (getActivity() != null) {
								Toast.makeText(getActivity(), "数据访问有异常, 请稍后再试", Toast.LENGTH_LONG).show();
							}
						}
					}){
						private final RetryPolicy policy = new DefaultRetryPolicy(2000, 10, 0f);

						@Override
						public RetryPolicy getRetryPolicy() {
							return policy;
						}
					};
					queue.add(jsonRequest);
				}else{
					new Thread(){
						@Override
						public void run(){
							// Unlike initData235, this path does not check connectivity first.
							new DataGeterImpl().getNewsListData(
								new String[][]{
										{"type", "gonglue"},{"page", pageNumber+""},{"pageSize", "20"},{"keyword", keywordEncode}
								}, 
								scrollToGetDataCallBack, getActivity());
						}
					}.start();
				}
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	private GetDataBackcall scrollToGetDataCallBack = new GetDataBackcall() {
		
		@Override
		public void backcall(final Object option) {
			// Set before posting so the UI task and later scroll events see the new value.
			isHaveNext = (Boolean) ((Object[])option)[1];
			Message m = Message.obtain();
			m.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					// Appends to the list the adapter already holds. This relies on a successful
					// first-page load having created appNewsList and appNewsListAdapter.
					appNewsList.addAll((List<AppNewsListData>)((Object[])option)[0]);
					if(!isHaveNext){
						// On the last page the footer is removed, which also stops the scroll
						// listener because isHaveNext is false.
						lvSearchResult.removeFooterView(loadMoreView);
					}
					appNewsListAdapter.notifyDataSetChanged();
				}
			};
			messageHandler.sendMessage(m);
		}
		
		@Override
		public void errorBackcall(Object option) {
			Message m = Message.obtain();
			m.obj = new MessageHandler.HandlerMission() {
				@Override
				public void exec() {
					pbLoading.setVisibility(View.GONE);
					// Same rollback as the Volley error path, done on the UI thread.
					pageNumber--;
					isHaveNext = true;
				}
			};
			messageHandler.sendMessage(m);
		}
	};
	private Handler messageHandler;
	private void showErrorView() {
		Message msg = Message.obtain();
		msg.obj = new MessageHandler.HandlerMission() {
			@Override
			public void exec() {
				try{
					lvSearchResult.setVisibility(View.GONE);
					pbLoading.setVisibility(View.GONE);
					initBrokenNetView();
					// The flag keeps repeated failures from adding the overlay twice. The overlay
					// is sized to rootView's current width and height.
					if (!isBrokenNetViewAdded) {
						rootView.addView(brokenNetView, new ViewGroup.LayoutParams(rootView.getWidth(), rootView.getHeight()));
						isBrokenNetViewAdded = true;
					}
					Toast.makeText(getActivity(), "网络状态不好哦,请检查网络是否正常", Toast.LENGTH_SHORT).show();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		messageHandler.sendMessage(msg);
	}
	private void initBrokenNetView() {
		// The overlay is inflated once and reused across failures.
		if (brokenNetView == null) {
			brokenNetView = getActivity().getLayoutInflater().inflate(R.layout.broken_network_view, null);
			brokeView = (ImageView) brokenNetView.findViewById(R.id.broken_net_refresh);
			brokeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Spins the refresh icon and repeats the first-page request; the overlay
					// stays attached until a load succeeds.
					AnimationUtil.loadanim(brokeView, getActivity(), R.anim.xuanzhuan);
					lvSearchResult.setVisibility(View.VISIBLE);
					initData();
				}
			});
		}
	}
	
	private String getUrl(){
		// Builds the search URL for the current pageNumber with 20 items per page. keywordEncode
		// must already be set, or the keyword parameter is null.
		return NetAddress.getSearchFullUrl(
				"m=Article&a=lists",
				new String[][]{
						{"type", "gonglue"},{"page", pageNumber+""},{"pageSize", "20"},{"keyword", keywordEncode}
				});
	}
	
	/**
	 * Starts a new search from page 1. lvSearchResult is used here, so onCreateView must have run
	 * first.
	 */
	public void setParams(String keyword){
		this.keyword = keyword;
		pageNumber = 1;
		if(lvSearchResult.getFooterViewsCount() != 0 && loadMoreView != null){
			lvSearchResult.removeFooterView(loadMoreView);
		}
		initEncode(keyword);
		initData();
	}
	
	// 页面统计方法
	@Override
	public void onResume() {
		super.onResume();
		// Reloads page 1 only while the fragment is marked visible, for example as the current
		// page of a pager.
		if(getUserVisibleHint()){
			pageNumber = 1;
			initData();
		}
		MobclickAgent.onPageStart("SearchStrategyFragment"); // 统计页面
		MobclickAgent.onResume(getActivity());
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SearchStrategyFragment");
		MobclickAgent.onPause(getActivity());
	}
}
