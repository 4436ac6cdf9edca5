/*
 * Shows the signed-in user's played-games history. onCreate reads the stored uid and binds the
 * views, then the header is filled with the avatar, name and two favourite-type labels, and the
 * played list is requested ordered by "lasttime". On API 14 and above the list and each game's
 * icon come through the shared Volley queue; below that, DataGeterImpl is called on plain threads.
 * Each network callback wraps its view changes in a MessageHandler.HandlerMission posted to a
 * handler on the main looper. initView must run before initData because the response missions use
 * the adapter and views it assigns.
 */
package com.rensavik.androidbox.usermanager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.UserCenterGameListAdapter;
import com.rensavik.androidbox.common.AppHisGameData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.common.UserInfo;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.imagetools.ImageGetForHttp;
import com.rensavik.androidbox.view.MyListview;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @see 用户中心的玩过的游戏页面
 *
 */
public class UserCenterPlaygamePage extends Activity{

	private ImageView btnBack;		//返回按钮
	private MyListview lvGamelist;			//显示玩过的游戏列表
	private ProgressBar progressBar;	//网络数据正在加载中
	private RelativeLayout rlNoGameLayout;	//没有数据显示
	private ImageView ivUsericon;	//用户头像
	private TextView tvUsername;	//用户昵称
	private TextView tvSumgame;		//玩过的游戏
	private TextView tvSumtime;		//游戏时长
	private TextView tvSumtypeT;		//最爱有
	private TextView tvSumtypeN;		//最勤有

	
	/**
	 * The adapter holds this exact list instance, so responses clear and refill it in place rather
	 * than replacing it, and notifyDataSetChanged then shows the new rows.
	 */
	private List<AppHisGameData> appGameList;			//玩过的游戏列表
	private UserCenterGameListAdapter appGameListAdapter;	//玩过的游戏列表适配器
	
	private UserInfo user;		//用户信息
	
	/**
	 * Stays -1 when preferences hold no "uid" key, and -1 is then passed into the request URLs as
	 * is. It is read once for the list requests, while the header methods read preferences again
	 * on each call.
	 */
	private int uid = -1;		//用户id
	private RequestQueue queue;
	
	private Handler messageHandler;		//消息处理机制
	
	private SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playgame);
		
		// Bound to the main looper so that missions sent from Volley listeners or from
		// worker-thread callbacks reach the views from one place.
		messageHandler = new MessageHandler(Looper.getMainLooper());
		appGameList = new ArrayList<AppHisGameData>();
		
		// Shared Volley queue; it must be assigned before initData, because getNetGameInfo adds
		// its request to it.
		queue = MainApplication.queue;
		
		preferences = getSharedPreferences("phoneassist", MODE_PRIVATE);
		uid = preferences.getInt("uid", -1);
		
		PushAgent.getInstance(this).onAppStart();
		
		initView();
		initData();
	}
	
	/**
	 * @see 初始化界面
	 */
	private void initView() {
		btnBack = (ImageView) findViewById(R.id.playgame_back);
		lvGamelist = (MyListview) findViewById(R.id.listview_playgame);
		lvGamelist.setFocusable(false);
		progressBar = (ProgressBar) findViewById(R.id.progress_playgame);
		rlNoGameLayout = (RelativeLayout) findViewById(R.id.playgame_none_result_layout);
		
		ivUsericon = (ImageView) findViewById(R.id.iv_playgame_icon);
		tvUsername = (TextView) findViewById(R.id.tv_playgame_name);
		tvSumgame = (TextView) findViewById(R.id.tv_playgame_sumtype);
		tvSumtime = (TextView) findViewById(R.id.tv_playgame_sumtime);
		tvSumtypeT = (TextView) findViewById(R.id.tv_playgame_typename);
		tvSumtypeN = (TextView) findViewById(R.id.tv_playgame_typename2);

		// appGameList is created in onCreate just before initView runs, so this condition holds
		// and the adapter is attached while the list is still empty. The header requests also
		// start from here.
		if (appGameList != null || appGameList.size()>0) {
			appGameListAdapter = 
					new UserCenterGameListAdapter(this, appGameList, lvGamelist);
			lvGamelist.setAdapter(appGameListAdapter);
			initUserInfo(appGameList);
		}
	}
	
	/**
	 * @see 初始化数据
	 */
	private void initData() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// "lasttime" is the ordering key handed to NetAddress.getPlayGame on the Volley path or to
		// getMyHistoryGame on the older path.
		getNetGameInfo("lasttime");
	}
	
	/**
	 * @see 从网络获取游戏列表信息
	 */
	private void getNetGameInfo(final String ordertime) {
		// Above HONEYCOMB_MR2, meaning API 14 or higher, Volley is used; on older systems
		// initData235 does the same work on a new thread.
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2) {
			String url = NetAddress.getPlayGame(uid, ordertime);
			JsonObjectRequest jor =
					new JsonObjectRequest(url, null, 
							new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							final 
							List<AppHisGameData> appGameLists = 
									NetAddress.getPlayGameData(response);
							Message message = Message.obtain();
							message.obj = new MessageHandler.HandlerMission() {
								@Override
								public void exec() {
									// Clearing and then adding into the shared list keeps the
									// adapter's reference valid.
									appGameList.clear();
									appGameList.addAll(appGameLists);
									
									// An empty result shows the no-data layout and leaves the
									// count and time views as they were.
									if (appGameLists == null || 
											appGameLists.size()==0) {
										rlNoGameLayout.setVisibility(View.VISIBLE);
									} else {
										//设置玩了游戏数量
										tvSumgame.setText(appGameLists.size()+"");
										int sumPlaytime = 0;
										for (AppHisGameData data : appGameLists) {
											sumPlaytime += data.getPlaytime();
										}
										//设置游戏时长
										tvSumtime.setText(sumPlaytime/3600+"");
										//图标信息查询
										getIcon(appGameLists);
										appGameListAdapter.notifyDataSetChanged();
									}
									// The progress bar is hidden on both the empty and the filled
									// branch.
									progressBar.setVisibility(View.GONE);
								}

							};
							messageHandler.sendMessage(message);
						}
						
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Message msg = Message.obtain();
					msg.obj = new MessageHandler.HandlerMission() {
						@Override
						public void exec() {
							// A failed request is shown the same way as an empty history.
							rlNoGameLayout.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
						}
					};
					messageHandler.sendMessage(msg);
				}
			});
			queue.add(jor);
		} else {
			//低版本支持
			(new Thread() {
				@Override
				public void run() {
					initData235(ordertime);
				}
			}).start();
		}
	
	}
	
	/**
	 * @see 初始化用户信息
	 */
	public void initUserInfo(List<AppHisGameData> appGameDataList) {
		// The avatar URL is built from the stored uid, which is -1 when none is saved.
		ImageGetForHttp.showUserFace(ivUsericon,
				NetAddress.getUserInfoFace(preferences.getInt("uid", -1)));
		(new Thread() {
			@Override
			public void run() {
				(new DataGeterImpl()).getUserInfoDetail(
						new String[][]{
								{"uid",preferences.getInt("uid", -1)+""},
								{"uname",preferences.getString("userName", "")}
								},new GetDataBackcall() {

									@Override
									public void backcall(Object option) {
										// The field is written on the worker thread and read later
										// by the mission when it runs from the main-looper
										// handler.
										user = (UserInfo) option;
										Message message = Message.obtain();
										message.obj = 
												new MessageHandler.HandlerMission() {
													@Override
													public void exec() {
														tvUsername.setText(user.getUsername());
													}
										};
										messageHandler.sendMessage(message);
									}

									@Override
									public void errorBackcall(Object option) {

									}

								}
								, UserCenterPlaygamePage.this);
			}
		}).start();
		
		initUserFavor();
	}	
	
	/**
	 * @see 初始化最爱和最勤信息
	 */
	public void initUserFavor() {
		 (new Thread() {
			 @Override
			 public void run() {
				 (new DataGeterImpl()).getFavorData(
						 "playingtime", preferences.getInt("uid", -1), 
						 new GetDataBackcall() {
							@Override
							public void backcall(Object option) {
								// The callback delivers an Object array whose element 1 is the
								// type name string.
								final String typename = (String) ((Object[])option)[1];
								Message message = Message.obtain();
								message.obj = new MessageHandler.HandlerMission() {
									@Override
									public void exec() {
										tvSumtypeT.setText(typename);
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
										Toast.makeText(getApplicationContext(), 
												"网络请求失败，请检查网络是否正常", 
												Toast.LENGTH_SHORT).show();
									}
								};
								messageHandler.sendMessage(msg);
							}
				}, UserCenterPlaygamePage.this);
			 }
		 }).start();
		 
		 (new Thread() {
			 // Same shape as the thread above but with "playingnumber" into tvSumtypeN; the two
			 // requests run in parallel and may finish in either order, since each writes only its
			 // own view.
			 @Override
			 public void run() {
				 (new DataGeterImpl()).getFavorData(
						 "playingnumber", preferences.getInt("uid", -1), 
						 new GetDataBackcall() {
							@Override
							public void backcall(Object option) {
								final String typename = (String) ((Object[])option)[1];
								Message message = Message.obtain();
								message.obj = new MessageHandler.HandlerMission() {
									@Override
									public void exec() {
										tvSumtypeN.setText(typename);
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
										Toast.makeText(getApplicationContext(), 
												"网络请求失败，请检查网络是否正常", 
												Toast.LENGTH_SHORT).show();
									}
								};
								messageHandler.sendMessage(msg);
							}
				}, UserCenterPlaygamePage.this);
			 }
		 }).start();
	}
	
	/**
	 * @see 针对低版本系统的玩过游戏信息获取
	 */
	private void initData235(String ordertime) {
		(new DataGeterImpl()).getMyHistoryGame(uid, ordertime, new GetDataBackcall() {
			
			@Override
			public void backcall(Object option) {
				// Element 0 of the callback array carries the game list.
				final List<AppHisGameData> appGameLists = 
						(List<AppHisGameData>) ((Object[])option)[0];
				Message message = Message.obtain();
				message.obj = new MessageHandler.HandlerMission() {
					@Override
					public void exec() {
						appGameList.clear();
						appGameList.addAll(appGameLists);
						
						if (appGameLists == null || 
								appGameLists.size()==0) {
							rlNoGameLayout.setVisibility(View.VISIBLE);
						} else {
							//设置玩了游戏数量
							tvSumgame.setText(appGameList.size()+"");
							//图标信息查询
							getIcon(appGameLists);
							int sumPlaytime = 0;
							for (AppHisGameData data : appGameList) {
								sumPlaytime += data.getPlaytime();
							}
							//设置游戏时长
							tvSumtime.setText(sumPlaytime/3600+"");
							appGameListAdapter.notifyDataSetChanged();
						}
						progressBar.setVisibility(View.GONE);
					}
					
				};
				messageHandler.sendMessage(message);
			}
			
			@Override
			public void errorBackcall(Object option) {
				// The posted mission posts a second mission in turn, so the no-data layout and
				// hidden spinner appear one handler pass later.
				Message msg = Message.obtain();
				msg.obj = new MessageHandler.HandlerMission() {
					@Override
					public void exec() {
						Message msg = Message.obtain();
						msg.obj = new MessageHandler.HandlerMission() {
							@Override
							public void exec() {
								rlNoGameLayout.setVisibility(View.VISIBLE);
								progressBar.setVisibility(View.GONE);
							}
						};
						messageHandler.sendMessage(msg);
					}
				};
				messageHandler.sendMessage(msg);
			}
		}, this);
	}
	
	/**
	 * @see 获取游戏图标数据
	 */
	private void getIcon(final List<AppHisGameData> appGameDataList) {
		// Package names are matched before icon requests start, so every row already has its
		// package name when an icon arrives.
		getHisGame(appGameDataList);
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2) {
			// One request per game: ten games give ten requests, and each response triggers its
			// own adapter refresh.
			for (final AppHisGameData data : appGameDataList) {
				String url = NetAddress.getPlayGameIcon(data.getId());
				final 
				StringRequest sq = new StringRequest(url, 
						new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String url = NetAddress.getPlayGameIconData(response);
						data.setImageUrl(url);
						Message message = Message.obtain();
						message.obj = 
								new MessageHandler.HandlerMission() {
									@Override
									public void exec() {
										// A successful icon response hides the no-data layout
										// again.
										rlNoGameLayout.setVisibility(View.GONE);
										appGameListAdapter.notifyDataSetChanged();
									}
						};
						messageHandler.sendMessage(message);
							
					}
					
				}, new Response.ErrorListener() {
					// A failed icon request leaves that game's image URL unchanged.
					@Override
					public void onErrorResponse(VolleyError error) {
				
					}
				});
				queue.add(sq);
			}
		} else {
			(new Thread() {
				@Override
				public void run() {

					// On older systems the icon lookups run one after another on a single
					// background thread.
					for ( final AppHisGameData data : appGameDataList) {
						(new DataGeterImpl()).getGameIconUrl(data.getId(), new GetDataBackcall() {
							@Override
							public void backcall(Object option) {
								String url = (String) option;
								data.setImageUrl(url);
								Message message = Message.obtain();
								message.obj = new MessageHandler.HandlerMission() {
									@Override
									public void exec() {
										appGameListAdapter.notifyDataSetChanged();
									}
								};
								messageHandler.sendMessage(message);
							}

							@Override
							public void errorBackcall(Object option) {

							}
						}, UserCenterPlaygamePage.this);
					}
				}
			}).start();
		}
	}

	/**
	 * 匹配已安装的游戏并设置其包名
	 */
	private List<AppHisGameData> getHisGame(List<AppHisGameData> dataList) {
		// Collects the games whose names equal the label of an installed non-system app.
		List<AppHisGameData> appList = new ArrayList<>();
		List<PackageInfo> nonSysList = PackageTool.getInstalledNonSysAppList(this);
		for (AppHisGameData data : dataList) {
			for (PackageInfo packageInfo : nonSysList) {
				// Compares each game with every installed app; if two apps carry the same label,
				// the game is added twice and keeps the package name of the last match.
				if (packageInfo.applicationInfo.loadLabel(getPackageManager()).equals(data.getName())) {
					data.setPackageName(packageInfo.packageName);
					appList.add(data);
				}
			}
		}
		return appList;
	}



	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd under the same page name in onPause, so analytics records the time
		// spent on this page.
		MobclickAgent.onPageStart("UserCenterPlaygamePage");MobclickAgent.onResume(this); 
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UserCenterPlaygamePage");MobclickAgent.onPause(this);
	}
}
