/*
 * Strategy (guide) panel inside the floating layer: it loads a paged list of guide articles for
 * one game and lets the user search them by keyword. setGameData must run first, because every
 * request reads the game id from appMsg. Requests go through Volley on newer SDKs or through
 * DataGeterImpl on a worker thread on older ones, and both routes end in getDataBackcall. That
 * callback appends each page to appNewsList on the main thread. Scrolling to the bottom fetches
 * the next page, with pageNumber, canLoadMore, ishaveNext and the static search fields deciding
 * whether to fetch and which request to send.
 */
package com.rensavik.androidbox.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.rensavik.androidbox.adapter.FloatStrategyAdapter;
import com.rensavik.androidbox.common.AppNewsListData;
import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 自定义一个LinearLayout 作为游戏攻略页面
 *
 */
public class FloatStrategyView extends LinearLayout{

	private FloatLayerWindowManager manager;//负责返回游戏菜单页
	
	private ImageView imgCancel;
	private EditText edSearchContent;
	private Button btnSearch;
	private ListView lvStrategy;//显示读到的游戏新闻
	private RelativeLayout noResultLayout;//显示无新闻的layout
	private ProgressBar pbLoading;
	private List<AppNewsListData> appNewsList;//容纳新闻的listview的数据源
	private FloatStrategyAdapter appNewsListAdapter;//listview的数据适配器
	
	/**
	 * Taken from element 1 of each callback result; scroll paging asks for another page only while
	 * this is true.
	 */
	private boolean ishaveNext;
	
	/**
	 * Zero-based page sent with each request. A new search resets it to 0, and each scroll load
	 * adds one.
	 */
	private int pageNumber = 0;
	/**
	 * Cleared when a scroll load starts and set again by every success or error callback, so
	 * scrolling does not start a second page while one is pending.
	 */
	private boolean canLoadMore = true;
	
	private Handler messageHandler;
	private RequestQueue queue;
	/**
	 * Copied from the inner layout's XML layout params in the constructor, so these are declared
	 * sizes and may be the negative MATCH_PARENT or WRAP_CONTENT constants rather than measured
	 * pixels.
	 */
	public int mWidth;
	public int mHeight;
	private InstalledGameData appMsg;
	private TextView tvGameName;
	private LinearLayout searchLayout;
	/**
	 * Static, so all instances share it. After a search, scroll paging uses the search request
	 * with the stored keyword until setGameData loads the plain list again.
	 */
	private static boolean isSearchStatus = false;
	private static String searchKeyWord;
	
	public FloatStrategyView(Context context) {
		this(context, null);
	}
	
	public FloatStrategyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.float_layer_strategy, this);
		manager = FloatLayerWindowManager.getInstance(context);
		
		// Bound to the main looper so callbacks arriving on Volley or worker threads can hand
		// their list and visibility changes to the UI thread.
		messageHandler = new MessageHandler(Looper.getMainLooper());
		
		queue = MainApplication.queue;
		
		View layout = findViewById(R.id.float_layer_strategy_layout);
		ViewGroup.LayoutParams lp = layout.getLayoutParams();
		mWidth = lp.width;
		mHeight = lp.height;
		
		imgCancel = (ImageView)findViewById(R.id.float_layer_strategy_cancel_img);
		edSearchContent = (EditText)findViewById(R.id.float_layer_search_content_et);
		btnSearch = (Button)findViewById(R.id.float_layer_search_sure_btn);
		
		lvStrategy = (ListView)findViewById(R.id.float_layer_strategy_list_view);
		pbLoading = (ProgressBar)findViewById(R.id.float_layer_strategy_loading);
		
		
		noResultLayout = (RelativeLayout)findViewById(R.id.strategy_none_result_layout);
		
		lvStrategy.setOnScrollListener(scrollListener);
		
		setBtnListener();
		
		appNewsList = new ArrayList<AppNewsListData>();
		// The adapter is built on appNewsList itself, so adding to or clearing that list shows up
		// after notifyDataSetChanged.
		appNewsListAdapter = new FloatStrategyAdapter(getContext(),0,appNewsList,lvStrategy);
		lvStrategy.setAdapter(appNewsListAdapter);
		
		// Taking focus lets this view receive key events, so onKeyDown sees the back key.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	private void setBtnListener() {
		imgCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manager.backToFloatView();
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String searchStr = edSearchContent.getText().toString();
				// An empty field shows a toast and sends no request.
				if(searchStr!=null&&!searchStr.equals("")){
					pbLoading.setVisibility(View.VISIBLE);
					// Clearing before the request makes search results replace the current list,
					// because the callback only appends.
					appNewsList.clear();
					appNewsListAdapter.notifyDataSetChanged();
					new Thread(){
						public void run() {
							// These shared fields are set before the request, so later scroll
							// loads use the search request with this keyword, starting again from
							// page 0.
							pageNumber = 0;
							isSearchStatus = true;
							try {
								searchKeyWord = URLEncoder.encode(searchStr,"UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							searchStratgyData();
						};
					}.start();
				}else{
					Toast.makeText(getContext(),"请输入搜索关键字.",Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	
	private void searchStratgyData(){
		// Above HONEYCOMB_MR2 the request goes through the shared Volley queue; otherwise it runs
		// on a new thread through DataGeterImpl with the same four parameters.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
			String url = NetAddress.getNewFullUrl1("m=Article&a=lists", new String[][]{
					{"aid",appMsg.getId()+""},{"type","gonglue"},{"page",pageNumber+""},{"keyword",searchKeyWord}
			});
			JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				public void onResponse(JSONObject response) {
					NetAddress.getNewsListData(getDataBackcall,response);
				}
			}, new Response.ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					canLoadMore = true;
				}
			}){
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					// 2000 ms first timeout, up to 10 retries, backoff multiplier 0. The timeout
					// stays 2000 ms on each retry.
					return retryPolicy;
				}
			};
			queue.add(request);
		}else{
			new Thread(){
				public void run() {
					searchStratgyData235();
				};
			}.start();
		}
	}
	
	/**
	 * Blocking variant for older SDKs; it is started on a background thread and reports through
	 * getDataBackcall like the Volley path.
	 */
	public void searchStratgyData235(){
		DataGeterImpl impl = new DataGeterImpl();
		impl.getNewsListData(new String[][]{
				{"aid",appMsg.getId()+""},{"type","gonglue"},{"page",pageNumber+""},{"keyword",searchKeyWord}
		}, getDataBackcall, getContext());
	}
	
	/**
	 * Unlike the search request, this one asks for 20 items per page and sends no keyword.
	 */
	private void getStratgyData(){
		
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
			String url = NetAddress.getNewFullUrl1("m=Article&a=lists", new String[][]{
					{"aid",appMsg.getId()+""},{"type","gonglue"},{"pageSize","20"},{"page",pageNumber+""}
			});
			JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				public void onResponse(JSONObject response) {
					NetAddress.getNewsListData(getDataBackcall,response);
				}
				
			}, new Response.ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					canLoadMore = true;
				}
			});
			queue.add(request);
		}else{
			new Thread(){
				public void run() {
					getStratgyData235();
				};
			}.start();
		}
	}
	
	public void getStratgyData235(){
		DataGeterImpl impl = new DataGeterImpl();
		impl.getNewsListData(new String[][]{
				{"aid",appMsg.getId()+""},{"type","gonglue"},{"pageSize","20"},{"page",pageNumber+""}
		}, getDataBackcall, getContext());
	}
	
	private GetDataBackcall getDataBackcall = new GetDataBackcall() {
		@Override
		public void backcall(final Object option) {
			// The result is an Object[] whose element 0 is the page's item list and element 1 a
			// Boolean next-page flag. The flag is set on the calling thread, and the list is added
			// later on the main thread.
			ishaveNext = (Boolean) ((Object[])option)[1];
			Message message = Message.obtain();
			message.obj = new MessageHandler.HandlerMission() {
				
				@Override
				public void exec() {
					appNewsList.addAll((List<AppNewsListData>)((Object[])option)[0]);
					// The list can only be empty here if the first page after a reset came back
					// empty; the no-result layout then takes the list's place.
					if(appNewsList.size()==0){
						lvStrategy.setVisibility(View.GONE);
						pbLoading.setVisibility(View.GONE);
						noResultLayout.setVisibility(View.VISIBLE);
					}else{
						lvStrategy.setVisibility(View.VISIBLE);
						noResultLayout.setVisibility(View.GONE);
					}
					appNewsListAdapter.notifyDataSetChanged();
					pbLoading.setVisibility(View.GONE);
					// Re-enables scroll paging only after this page is in the list.
					canLoadMore = true;
				}
			};
			messageHandler.sendMessage(message);
		}
		@Override
		public void errorBackcall(Object option) {
			canLoadMore = true;
		}
	};
	
	/**
	 * Must be called before any request, since both request builders read appMsg.getId(). It
	 * resets only the search flag, and then loads the plain list for the current pageNumber.
	 */
	public void setGameData(InstalledGameData appMsg) {
		this.appMsg = appMsg;
		isSearchStatus = false;
		getStratgyData();
	}

	private AbsListView.OnScrollListener scrollListener =  new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Runs when the scroll state changes with the last item visible and no load pending.
			if(view.getLastVisiblePosition()==view.getCount()-1&& canLoadMore){
				if(ishaveNext){
					// Example: a load starts only while pageNumber is 0 to 10, so from 10 it goes
					// to 11 and requests page 11; after that 11 < 11 fails and no more pages load.
					if(pageNumber < 11){
						pbLoading.setVisibility(View.VISIBLE);
						canLoadMore = false;
						pageNumber++;
						// The static flag picks the request: a search made earlier keeps paging
						// through search results.
						if(isSearchStatus){
							searchStratgyData();
						}else{
							getStratgyData();
						}
					}
				}
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			manager.backToFloatView();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			// The home key is consumed without any action.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch outside the window returns to the floating menu view, in the same way as the
		// cancel image and the back key.
		if(ev.getAction()==MotionEvent.ACTION_OUTSIDE){
			manager.backToFloatView();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(ev.getAction()==MotionEvent.ACTION_OUTSIDE){
			manager.backToFloatView();
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
