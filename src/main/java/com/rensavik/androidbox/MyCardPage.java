/*
 * Shows the signed-in user's gift card numbers as a paged list. onCreate reads the stored uid and
 * builds the views, then initData checks connectivity on a worker thread and fetches the first
 * page. Above HONEYCOMB_MR2, requests go through the shared Volley queue; below it, DataGeterImpl
 * is called on a plain thread. Callbacks wrap their view changes in a
 * MessageHandler.HandlerMission and post it to messageHandler, which is built on the main looper.
 * Scrolling to the bottom fetches the next page while canLoadMore and next allow it, and a long
 * press on a card offers copy or delete.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.adapter.MyCardListAdapter;
import com.rensavik.androidbox.common.AppGiftNoData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 礼包卡号界面
 */
public class MyCardPage extends Activity {
	private ImageView backBtn;					//返回按钮
	private ListView list;						//列表listview
	/**
	 * Cleared when a next-page request starts and set again when it ends, so repeated scroll-state
	 * changes at the bottom don't queue the same page twice.
	 */
	private boolean canLoadMore = true;			//是否可以加载数据
	/**
	 * Taken from the "next" flag of each page response; once it is false the footer is removed and
	 * the scroll listener stops loading.
	 */
	private boolean next = true;				//是否有下一页
	/**
	 * Stays -1 when the preferences hold no uid, and is sent as the uid parameter either way.
	 */
	private int uid = -1;						//用户id
	/**
	 * Starts at 1 for the first load. It is raised before each next-page request and lowered again
	 * on failure, so the same page is asked for on the next scroll.
	 */
	private int pageNo = 1;						//当前页数
	/**
	 * Added as a footer only when the first page reports more pages, so list positions can run one
	 * past the card count.
	 */
	private View loadMoreView;					//加载更多视图
	private MyCardListAdapter appGiftMyNoListAdapter;		//我的礼包卡号适配器
	private List<AppGiftNoData> appGiftNoDataList;			//礼包卡号列表
	private View loadingTishi;					//加载提示
	private RelativeLayout noResult,			//没有结果布局
					layoutMyGame;				//游戏布局
	private Handler messageHandler;				//异步处理消息
	private View brokenNetView;					//断网视图
	private int width,							//视图宽度
				height;							//视图高度
	/**
	 * Index 0 copies and any other index deletes, matching the which == 0 test in the long-press
	 * dialog.
	 */
	private final String[] copyOrdelItem = {"复制","删除"};		//长按弹框选择
	private RequestQueue queue;
	private SharedPreferences preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usercenter_mycard);             
        queue = MainApplication.queue;
        preferences=getSharedPreferences("phoneassist",
				Context.MODE_PRIVATE);
        // Read before initData so that the first request carries the stored user id.
        uid =preferences.getInt("uid", -1);
        appGiftNoDataList = new ArrayList<AppGiftNoData>();
        // Built on the main looper, so missions posted from Volley listeners or worker threads
        // reach the main thread.
        messageHandler = new MessageHandler(getMainLooper());
        PushAgent.getInstance(this).onAppStart();
        // initView must run before initData and before the scroll listener is set, because both
        // use list and the other views it finds.
        initView();
        initData();
        
        //监听ListView的滚动情况
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
        	//不处理
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}
			//滚动状态改变
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//滚动到最后一项时加载下一页，canLoadMore 用来避免重复加载
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					// The check above runs only on scroll-state changes. For example, with 20
					// cards plus the footer, getCount is 21, and a load starts when position 20 is
					// the last one visible.
					if(canLoadMore && next){	//视图的最后一条更多数据可见并且没有正在加载
						if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
							//加载数据
							canLoadMore = false;
							// Raised before the URL is built so the request asks for the following
							// page. The error listener undoes it.
							pageNo++;
							String url=NetAddress.getMyCard(new String[][]{{"uid",String.valueOf(uid)},{"page",""+pageNo}});
							JsonObjectRequest jor=new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(final JSONObject response) {
									//数据请求成功
									try {
										// If the field is missing, the exception is only printed
										// and next keeps its earlier value.
										next = response.getBoolean("next");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Loading is re-enabled on the Volley callback itself, before
									// the list update runs on the handler.
									canLoadMore = true;//可以再次加载数据
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission() {
										@Override
										public void exec() {
											// New cards are appended to the same list the adapter
											// wraps, so notifyDataSetChanged below is enough to
											// show them.
											appGiftNoDataList.addAll(NetAddress.getMyCardData(response));
											//没有下一页  隐藏加载更多button
											if(!next) list.removeFooterView(loadMoreView);
											appGiftMyNoListAdapter .notifyDataSetChanged();
										}
									};
									messageHandler.sendMessage(message);
								}
							}, new Response.ErrorListener() {	//数据请求失败回调
								@Override
								public void onErrorResponse(VolleyError error) {
									// Rolls back the page increment and re-enables loading;
									// errorLogView then shows the no-result layout over the list.
									pageNo--;
									canLoadMore = true;
									errorLogView();
								}
							}){
								private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

								@Override
								public RetryPolicy getRetryPolicy() {
									// Each attempt times out after 2000 ms and is retried up to 10
									// times. A backoff multiplier of 0 keeps every timeout at
									// 2000 ms, so an unreachable server reaches the error listener
									// after about 11 × 2 s = 22 s.
									return retryPolicy;
								}
							};
							jor.setShouldCache(true);
							queue.add(jor);
						} else {	//低版本处理
						canLoadMore = false;
						pageNo++;
						new Thread(){	//用到getData方法了，所以重开线程
							@Override
							public void run() {
								//获取数据
								new DataGeterImpl().getMyCardNumber(new String[][]{{"uid",String.valueOf(uid)},
																	{"page",""+pageNo}},
										new GetDataBackcall() {

											@Override
											public void backcall(Object option) {
												//更新列表
												next = (boolean) ((Object[]) option)[1];
												Message message = Message.obtain();
												message.obj = new MessageHandler.HandlerMission() {
													@SuppressWarnings("unchecked")
													@Override
													public void exec() {
														//更新列表
														appGiftNoDataList.addAll((List<AppGiftNoData>) ((Object[]) option)[0]);
														//没有下一页,隐藏加载更多按钮
														if(!next) list.removeFooterView(loadMoreView);
														appGiftMyNoListAdapter .notifyDataSetChanged();//更新界面
													}
												};
												messageHandler.sendMessage(message);
											}

											@Override
											public void errorBackcall(Object option) {
												// This path leaves canLoadMore alone; the thread
												// sets it back to true after getMyCardNumber
												// returns.
												pageNo--;
												errorLogView();
											}
										}, MyCardPage.this);
								canLoadMore = true; //完成加载数据
							}
						}.start(); //启动线程
						}
					}
				}
			}
		});
    }

    /**
     * Finds the views and wires the back button and the long-press dialog. The footer is only
     * inflated here, and the first-page load adds it.
     */
    private void initView() {
    	//加载更多视图
    	loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
    	layoutMyGame = (RelativeLayout) findViewById(R.id.layout_mygame);
    	noResult = (RelativeLayout)findViewById(R.id.mycard_none_result_layout);
    	list = (ListView)findViewById(R.id.mycard_gift_list_view);
    	loadingTishi = findViewById(R.id.loading_tishi);
		backBtn = (ImageView)findViewById(R.id.btn_mycard_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				//加载更多视图不是卡号
				if (position >= appGiftNoDataList.size()) return false;
				// With no header, position maps straight into appGiftNoDataList. The size check
				// above returns false for the footer's position, so no dialog opens for it.
				final AppGiftNoData appGiftNoData = appGiftNoDataList.get(position);
				 AlertDialog ad=new AlertDialog.Builder(MyCardPage.this).setItems(copyOrdelItem, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which==0){
								copyCardNo(appGiftNoData);
								}else{
									new AlertDialog.Builder(MyCardPage.this)
									.setIcon(R.drawable.notifi_quit_icon)
									.setTitle("温馨提示")
									.setMessage("您确定要删除此礼包卡号?")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											//删除卡号
										getcardDelete(appGiftNoData.getId());
										//删除适配器数据
										appGiftNoDataList.remove(position);
										// The card has already been dropped from the local list.
										// Its removal does not wait for the server, whose answer
										// only picks the toast text.
										appGiftMyNoListAdapter.notifyDataSetChanged();
										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
									.show();
								}
							}
    				 	 }).setInverseBackgroundForced(true).create();
					 	 ad.show();
				// Returning true consumes the long press.
				return true;
				
			}
		});
	}

    /**
     * 初始化数据
     */
	private void initData() {
		// Connectivity is checked on a new thread. When online, getNetData runs from that thread;
		// otherwise the list and loading hint are hidden and the broken-network view is added
		// through the handler.
		new Thread() {
			@Override
			public void run() {
				//查看网络状态
				if(NetTool.isConnecting(MyCardPage.this))
					//获取网络数据
					getNetData();
				else {
					//网络已经断开
					Message msg = Message.obtain();
					msg.obj = new MessageHandler.HandlerMission() {
						@Override
						public void exec() {
							list.setVisibility(View.GONE);
							loadingTishi.setVisibility(View.GONE);
							//初始化断网视图
							initBrokenNetView();
							//添加断网视图
							layoutMyGame.addView(brokenNetView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						}
					};
					messageHandler.sendMessage(msg);
				}
			}
		}.start();
	}
    /**
     * 初始化断网视图
     */
    private void initBrokenNetView() {
		// Inflated once and reused each time the device is found offline.
		if(brokenNetView == null){
			//初始化网络视图
			brokenNetView = getLayoutInflater().inflate(R.layout.broken_network_view, null);
			//刷新按钮监听器
			brokenNetView.findViewById(R.id.broken_net_refresh).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					list.setVisibility(View.VISIBLE);
					loadingTishi.setVisibility(View.VISIBLE);
					// The view is detached before initData runs, because addView on a view that
					// still has a parent throws if the device is offline again.
					layoutMyGame.removeView(brokenNetView);
					initData();
				}
			});
		}
	}
    /**
     * 获取网络数据
     */
    private void getNetData() {
		// Loads page pageNo and builds the adapter. pageNo is 1 here unless the broken-network
		// refresh runs after paging.
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
			 String url=NetAddress.getMyCard(new String[][]{{"uid",String.valueOf(uid)},{"page",""+pageNo}});
			JsonObjectRequest jor=new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(final JSONObject response) {
					//数据请求成功
					try {
						next = response.getBoolean("next");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Message message = Message.obtain();
					message.obj = new MessageHandler.HandlerMission() {
						@Override
						public void exec() {
							//返回数据成功
							appGiftNoDataList.addAll(NetAddress.getMyCardData(response));
							// The adapter is created here on the first load; later pages only call
							// notifyDataSetChanged on it.
							appGiftMyNoListAdapter = new MyCardListAdapter(MyCardPage.this,  appGiftNoDataList,list);
							//超过一页，加载按钮
							if(next) list.addFooterView(loadMoreView);
							// An empty first page shows noResult and never sets the adapter on the
							// list.
							if(!appGiftMyNoListAdapter.isEmpty()){
								list.setAdapter(appGiftMyNoListAdapter);
								list.setVisibility(View.VISIBLE);
								loadingTishi.setVisibility(View.GONE);
							}else{
								//没有数据
								noResult.setVisibility(View.VISIBLE);
								loadingTishi.setVisibility(View.GONE);
							}
						}
					};
					messageHandler.sendMessage(message);
				}
			}, new Response.ErrorListener() {	//数据请求错误回调
				@Override
				public void onErrorResponse(VolleyError error) {
					// A failed first load hides the loading hint and shows the no-result layout.
					errorLogView();
				}
			}){//重写getRetryPolicy方法，是为了给请求设置超时时间和重试次数
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					return retryPolicy;
				}
			};
			// Lets Volley keep this GET response in its cache.
			jor.setShouldCache(true);	//设置缓存false 为不缓存
			queue.add(jor);
		}else{//低版本处理
			new Thread(){
				public void run() {
					initData235();
				};
			}.start();
		}
		
	}
    /**
     * 复制卡号
     * @param data
     */
    @SuppressLint("NewApi") 
	public void copyCardNo(AppGiftNoData data){
    	//判断版本的大小
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){	//API 11及以上版本
			// The label "cardNo" only describes the clip; the card number is the copied text.
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData cd = ClipData.newPlainText("cardNo", data.getCardNo());
			cm.setPrimaryClip(cd);
			Toast.makeText(MyCardPage.this, "已复制到剪贴板", Toast.LENGTH_LONG).show();
		} else {//API 11以下版本
			// Below API 11 only the text clipboard exists, so the service is cast to
			// android.text.ClipboardManager.
			android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(data.getCardNo());
			Toast.makeText(MyCardPage.this, "已复制到剪贴板", Toast.LENGTH_LONG).show();
		}
    }
	 /**
     * 删除卡号
     * @param appId     
     */
	private void getcardDelete(final int appId) {
		//判断手机的版本大小
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
		  // Asks the server to delete card appId for uid. The result only chooses which toast is
		  // shown.
		  String url=NetAddress.cardDelete(new String[][]{{"uid",String.valueOf(uid)},{"id",String.valueOf(appId)}});
		  JsonObjectRequest jor=new JsonObjectRequest(url, null,  new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// This overload takes the response and yields the success flag; the one above
				// builds the URL.
				final boolean status=NetAddress.cardDelete(response);
				String msg;
				if(status){
					msg="礼包卡号删除成功";
				}else{
					msg="礼包卡号删除失败";
				}
				final String s = msg;
				Message message = Message.obtain();
				message.obj = new MessageHandler.HandlerMission() {
					@Override
					public void exec() {
						Toast.makeText(MyCardPage.this, s, Toast.LENGTH_LONG).show();
					}
				};
				messageHandler.sendMessage(message);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				errorLogView();
			}
		});
		// Unlike the list requests, this one keeps Volley's default retry policy.
		queue.add(jor);
		}else{
			new Thread(){
				@Override
				public void run() {
					getcardDelete235(appId);
				}
			}.start();
		}
	}
	 /**
     * 	低版本处理
     * @param appId     
     */
	public void getcardDelete235(final int appId) {
		new DataGeterImpl().cardDelete(new String[][]{{"uid",String.valueOf(uid)},{"id",String.valueOf(appId)}},
				new GetDataBackcall() {
					@Override
					public void backcall(Object option) {
						// Unboxing requires the callback to deliver a Boolean; a null option would
						// throw here.
						boolean status=(boolean) option;
						String msg;
						if(status){
							msg="礼包卡号删除成功";
						}else{
							msg="礼包卡号删除失败";
						}
						final String s = msg;
						Message message = Message.obtain();
						message.obj = new MessageHandler.HandlerMission() {
							@Override
							public void exec() {
								Toast.makeText(MyCardPage.this, s, Toast.LENGTH_LONG).show();
							}
						};
						messageHandler.sendMessage(message);
					}
					@Override
					public void errorBackcall(Object option) {
		    			// errorLogView posts to the handler itself, so this mission only adds one
		    			// more hop.
		    			Message msg = Message.obtain();
						msg.obj = new MessageHandler.HandlerMission() {
							@Override
							public void exec() {
								errorLogView();
							}
						};
						messageHandler.sendMessage(msg);
					}
		    	}, this);
	}
	 /**
     * 	数据请求失败
     */
	public void errorLogView() {
		// Because it posts through the handler, it can be called from Volley listeners and worker
		// threads alike. It shows noResult even when earlier pages are on screen.
		Message message = Message.obtain();
		message.obj = new MessageHandler.HandlerMission() {
			@Override
			public void exec() {
				loadingTishi.setVisibility(View.GONE);
				noResult.setVisibility(View.VISIBLE);
			}
		};		
		messageHandler.sendMessage(message);
	}

    @Override
	public void onResume() {
		super.onResume();
		// onPageStart here pairs with onPageEnd in onPause under the same page name.
		MobclickAgent.onPageStart("MyCardPage");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyCardPage");
		MobclickAgent.onPause(this);
	}
	/**
	 * 初始化数据
	 */
	@SuppressWarnings("unchecked")
	private void initData235() {
		// Runs on a worker thread and loads the first page through DataGeterImpl for older API
		// levels.
		new DataGeterImpl().getMyCardNumber(new String[][]{{"uid",String.valueOf(uid)},
			{"page",""+pageNo}},
			new GetDataBackcall() {
				@Override
				public void backcall(Object option) {
					//更新列表
					next = (boolean) ((Object[]) option)[1];
					// Replaces the list field instead of appending to it. The adapter built below
					// wraps this returned list, and later pages are appended to it.
					appGiftNoDataList = (List<AppGiftNoData>) ((Object[]) option)[0];
					Message message = Message.obtain();
					message.obj = new MessageHandler.HandlerMission() {
						@Override
						public void exec() {
							appGiftMyNoListAdapter = new MyCardListAdapter(MyCardPage.this,  appGiftNoDataList,list);
							//超过一页，加载按钮
							if(next) list.addFooterView(loadMoreView);
							if(!appGiftMyNoListAdapter.isEmpty()){
								list.setAdapter(appGiftMyNoListAdapter);
								list.setVisibility(View.VISIBLE);
								loadingTishi.setVisibility(View.GONE);
							}else{
								noResult.setVisibility(View.VISIBLE);
								loadingTishi.setVisibility(View.GONE);
							}
						}
					};
					messageHandler.sendMessage(message);
				}
				@Override
				public void errorBackcall(Object option) {
	    			Message msg = Message.obtain();
					msg.obj = new MessageHandler.HandlerMission() {
						@Override
						public void exec() {
							// A failed first load shows the no-result layout and hides the loading
							// hint, as errorLogView does.
							noResult.setVisibility(View.VISIBLE);
							loadingTishi.setVisibility(View.GONE);
						}
					};
					messageHandler.sendMessage(msg);
				}
	    	}, this);
	}
}
