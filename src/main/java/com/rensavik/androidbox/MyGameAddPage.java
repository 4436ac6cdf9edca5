/*
 * Lets the user pick installed non-system apps and submit them as added games. onCreate finds the
 * views and then calls initData. initData shows a progress dialog and loads the app list on a
 * background thread, then posts it to a main-thread Handler that either fills a
 * MyGameAddListAdapter or reveals the no-result layout. The submit button calls getSendGameName,
 * which joins the checked names and package names with "|||" and sends them. On API 14 and up it
 * uses a Volley request; below that it uses DataGeterImpl on a new thread. On success it stores
 * each checked game the database lacks, broadcasts cn.gamedog.REFRESH and finishes; each
 * callback's work is wrapped as a MessageHandler.HandlerMission and sent to a handler bound to the
 * main looper.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.adapter.MyGameAddListAdapter;
import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.common.LoadingDialog;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.PackageTool;
import com.rensavik.androidbox.sqlite.InstalledGameDao;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的游戏添加页面
 */
public class MyGameAddPage extends Activity {


	/**
	 * Shared Volley queue taken from MainApplication; only the API 14+ submit path adds to it.
	 */
	private RequestQueue queue;
	/**
	 * Server verdict written by the response callback and read later inside the posted mission, so
	 * it must be a field rather than a local.
	 */
	private boolean result = true;
	/**
	 * Set to null after a verdict arrives, just before finish; getSendGameName checks for null
	 * before showing it.
	 */
	private LoadingDialog loading;
	/**
	 * Starts as an empty list and is replaced on the main thread once loading ends; the submit
	 * code walks whichever list is current.
	 */
	private List<InstalledGameData> gameList;
	public static final String TAG = "MyGameAddPage";

	private ListView listView;
	private MyGameAddListAdapter addMygameAdapter;

	/**
	 * Static so other code can reach it without an instance; onDestroy clears it only while it
	 * still belongs to this activity, so a newer instance's button is left alone.
	 */
	public static Button btnSubmit;
	public static Button btnSubmithui;
	/**
	 * Bound to the main looper, so missions sent from network callbacks run on the UI thread.
	 */
	private Handler messageHandler;
	
	private RelativeLayout layoutNoResult;
	
	private ImageView ivBack;
	
	// 默认进入程序加载时的progressdialog
	private ProgressDialog mProDialog;

	/**
	 * queue, loading and messageHandler are assigned before initData, because the submit listener
	 * set there uses all three.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mygames_add);

		queue = MainApplication.queue;
		loading = new LoadingDialog(this);
		messageHandler = new MessageHandler(Looper.getMainLooper());

		initView();
		initData();

	}

	/**
	 * Only the back icon gets a listener here; the submit listener is attached at the end of
	 * initData.
	 */
	private void initView() {
		listView = (ListView) findViewById(R.id.listview_mygame_add);
		
		layoutNoResult=(RelativeLayout) findViewById(R.id.mygameadd_none_result_layout);

		btnSubmit = (Button) findViewById(R.id.btn_addmygame_submit);

		btnSubmithui = (Button) findViewById(R.id.btn_addmygame_submit_hui);

		// custom_titlebar
		ivBack = (ImageView) findViewById(R.id.mygame_add_back);

		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyGameAddPage.this.finish();
			}
		});
	
		
	}

	/**
	 * On a fresh activity mProDialog is null, so the dialog is always shown; the return branch
	 * only matters if a load is already on screen.
	 */
	private void initData() {

		
		gameList = new ArrayList<InstalledGameData>();
		
		// 默认进入程序加载时的Dialog
				if (mProDialog == null) {

					// Indeterminate and cancelable, so the back key can dismiss it while touches
					// outside cannot.
					mProDialog = ProgressDialog.show(MyGameAddPage.this, null,
							"正在加载，请稍后...", true, true);

					mProDialog.setCanceledOnTouchOutside(false);

				} else if (mProDialog.isShowing()) {
					return;
				}
				

	// Created on the main thread without a Looper argument, so it binds to the main looper and may
	// touch views.
	final Handler handler = new Handler() {
			
		public void handleMessage(Message msg) {
		// Results are used only while the dialog is null or still showing; if the user backed out
		// of it, the loaded list is dropped and gameList stays empty.
		if (mProDialog == null
						|| mProDialog.isShowing()) {
					if (mProDialog != null) {
						mProDialog.dismiss();
						mProDialog = null;
					}
		if (msg.what == 1) {
			
			// For what == 1 the worker put its ArrayList here; for -1 obj holds the exception
			// instead.
			gameList = (List<InstalledGameData>) msg.obj;
			if ((gameList != null && gameList.size() != 0)) {
				
			}else {
				// A null or empty list shows the no-result layout and sets no adapter.
				layoutNoResult.setVisibility(View.VISIBLE);
				return;
			}
			

			
			// The adapter gets the same list object that checkedNames and the submit missions
			// walk.
			addMygameAdapter = new MyGameAddListAdapter(
					MyGameAddPage.this,gameList ,listView);
			
			listView.setAdapter(addMygameAdapter);
			
			layoutNoResult.setVisibility(View.GONE);
			
		} else {
			//若加载出错，提示
			Toast.makeText(MyGameAddPage.this,
					"加载出错...", Toast.LENGTH_SHORT).show();
		}

	}
}
};
// 在新线程中加载游戏列表
new Thread() {
	// Loading icons and labels through the package manager is done off the UI thread; the result
	// always comes back as exactly one message.
	public void run() {

		Message msg = new Message();
		try {

			// Entries are appended to a local list that the UI thread later reads and
			// hands to the adapter.
			List<InstalledGameData> loadedList = new ArrayList<InstalledGameData>();
			List<PackageInfo> packages = PackageTool
					.getInstalledNonSysAppList(MyGameAddPage.this);

			// One entry per package: icon, label, package name and the size in bytes of its APK at
			// publicSourceDir.
			for (PackageInfo packageInfo : packages) {
				InstalledGameData data = new InstalledGameData();
				data.setIcon(packageInfo.applicationInfo
						.loadIcon(MyGameAddPage.this.getPackageManager()));
				data.setPackageName(packageInfo.packageName);
				data.setName(packageInfo.applicationInfo.loadLabel(
						MyGameAddPage.this.getPackageManager()).toString());

				// 添加apk文件的大小
				data.setSizelength(new File(
						packageInfo.applicationInfo.publicSourceDir)
						.length());
				// Nothing starts selected, so checkedNames and checkedPackageNames return "" until ischeck
				// flags are set.
				data.setIscheck(false);
				// Type 1 is the same value MyGamePage passes to getAllInstalledAddGameData when
				// listing added games.
				data.setAddtype(1);
				loadedList.add(data);

			}
			msg.what = 1;
			msg.obj = loadedList;

		} catch (Exception e) {
			// Any exception in the loop discards the partial list; the handler then shows the
			// load-error toast.
			msg.what = -1;
			msg.obj = e;
		}

		// 将msg发送到handleMessage函数中
		handler.sendMessage(msg);
	}

}.start();	
		

		checkedNames();
		checkedPackageNames();
		// Each tap starts a new submit; the loading dialog is shown again as long as loading is
		// not null.
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getSendGameName();
			}
		});
	}

	/**
	 * Joins checked names in list order. Example: "A" and "B" checked give "A|||B|||", cut at the
	 * last "|||" to "A|||B"; none checked gives "".
	 */
	public String checkedNames() {
		StringBuilder sb = new StringBuilder();
		for (InstalledGameData data : gameList) {
			if (data.isIscheck()) {
				sb.append(data.getName() + "|||");
			}
		}

		String joined = "";
		if (!sb.toString().equals("") && sb != null) {// 防止sb中为空
			joined = sb.toString().substring(0,
					sb.toString().lastIndexOf("|||"));
		}
		return joined;
	}

	/**
	 * Same walk and order as checkedNames, so the n-th package lines up with the n-th name.
	 */
	public String checkedPackageNames() {
		StringBuilder sbp = new StringBuilder();
		for (InstalledGameData data : gameList) {
			if (data.isIscheck()) {
				sbp.append(data.getPackageName() + "|||");
			}
		}

		String joined = "";
		if (!sbp.toString().equals("") && sbp != null) {// 防止sb中为空
			joined = sbp.toString().substring(0,
					sbp.toString().lastIndexOf("|||"));
		}
		return joined;
	}

	/**
	 * Runs on the UI thread from the submit click; the dialog stays up until a mission dismisses
	 * it.
	 */
	private void getSendGameName() {

		if (loading != null) {
			loading.setLoadText("正在添加···");
			loading.show();
		}

		// API 14 and above send through Volley here; older versions go through getSendGameName235
		// on a new thread.
		if ((Build.VERSION.SDK_INT) > 13) {
			
			String name_encode = "";
			String name_new = checkedNames();
			try {
				// UTF-8 is a charset every Java platform must support, so the catch should not
				// run; if it did, name_encode would stay "".
				name_encode = URLEncoder.encode(name_new, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		// NetAddress.getSendGame builds the request URL from these key/value pairs.
		String sendAdress = NetAddress.getSendGame(new String[][] {
				{ "name", name_encode },
				{ "packname",checkedPackageNames()} });
		// With a null request body, this JsonObjectRequest constructor issues a GET.
		JsonObjectRequest Request = new JsonObjectRequest(sendAdress,
				null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						// NetAddress.getUpdateGametimeData turns the JSON reply into the boolean
						// verdict.
						result = NetAddress
								.getUpdateGametimeData(response);

						Message message = Message.obtain();
						message.obj = new MessageHandler.HandlerMission() {

							@Override
							public void exec() {
								// A false verdict saves nothing but still dismisses the dialog and
								// closes the page.
								if (result) {
							
									StringBuilder sb_repeatGame = new StringBuilder();
									for (InstalledGameData data : gameList) {
										if (data.isIscheck()) {
											// queryGameExit returning false sends the game to the
											// duplicate list; true means it is saved now.
											boolean isNew = InstalledGameDao
													.getInstance(MyGameAddPage.this)
													.queryGameExit(
															data.getName(),
															data.getPackageName());
											// 检查数据库是否存在，若存在则弹出重复提示
											if (!isNew) {
												// Example: duplicates "A" and "B" build "A-B-", and
												// the toast shows "A-B" cut at the last "-".
												sb_repeatGame.append(data
														.getName() + "-");
										}else {
											InstalledGameDao
													.getInstance(MyGameAddPage.this)
													.saveFloatlayerData(data);
										}
									
									}
									}

									// 判断每一个重复游戏的时候，append的游戏名称，最后判断字串是否不为空，就可以知道有哪些重复了
									if (!sb_repeatGame.toString().equals("")
											&& sb_repeatGame != null) {// 防止sb中为空
										Toast.makeText(
												MyGameAddPage.this,
												sb_repeatGame
														.toString()
														.substring(
																0,
																sb_repeatGame
																		.toString()
																		.lastIndexOf(
																				"-"))
														+ "已经存在无需重复添加",
												Toast.LENGTH_LONG).show();
									}

									// 更新游戏列表
									Intent intent = new Intent();
									// MyGamePage listens for this action and reloads its lists.
									intent.setAction("cn.gamedog.REFRESH");
									MyGameAddPage.this.sendBroadcast(intent);

								} 

								// dismiss LoadingDialog
								loading.dismiss();
								// Cleared here because finish follows; the error path keeps it so
								// the user can retry.
								loading = null;

								// 无论请求是否成功、关闭当前界面
								MyGameAddPage.this.finish();
							}
						};

						messageHandler.sendMessage(message);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						// On a network error the dialog closes but the page stays open with its
						// selections.
						Message msg = Message.obtain();
						msg.obj = new MessageHandler.HandlerMission() {

							@Override
							public void exec() {
								if (loading != null) {
									loading.dismiss();
								}
								Toast.makeText(MyGameAddPage.this,
										"添加失败，请检查网络是否正常",
										Toast.LENGTH_SHORT).show();
							}

						};

						messageHandler.sendMessage(msg);
					}
				});

		queue.add(Request);
		


		
		}else {// 低版本在新线程中请求
				// Results return through GetDataBackcall instead of Volley listeners.
				new Thread() {
				public void run() {
					
					getSendGameName235();
				};
			}.start();
			
	}				
		
	}
	
	/**
	 * Same flow as the Volley path; it reads gameList from the worker thread it runs on.
	 */
	public void getSendGameName235() {
		
		String name_encode = "";
		String name_new = checkedNames();
		try {
			name_encode = URLEncoder.encode(name_new, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
		DataGeterImpl dataGeterImpl = new DataGeterImpl();

		dataGeterImpl.getSendGameName(new String[][] {
				{ "name", name_encode },
				{ "packname",checkedPackageNames()} }, new GetDataBackcall() {

			@Override
			public void backcall(Object option) {

				// option must be a non-null Boolean; unboxing into result throws otherwise.
				result = (Boolean) option;

				Message msg = Message.obtain();
				msg.obj = new MessageHandler.HandlerMission() {
					@SuppressLint("NewApi")
					@Override
					public void exec() {
						if (result) {

							StringBuilder sb_repeatGame = new StringBuilder();
							for (InstalledGameData data : gameList) {
								if (data.isIscheck()) {
									boolean isNew = InstalledGameDao
											.getInstance(MyGameAddPage.this)
											.queryGameExit(
													data.getName(),
													data.getPackageName());
									// 检查数据库是否存在，若存在则弹出重复提示
									if (!isNew) {
										// This path separates duplicates with ",", so the trim
										// below looks for "," instead of "-".
										sb_repeatGame.append(data
												.getName() + ",");
								}else {
									InstalledGameDao
											.getInstance(MyGameAddPage.this)
											.saveFloatlayerData(data);
								}
							
							}
							}

							// 判断每一个重复游戏的时候，append的游戏名称，最后判断字串是否不为空，就可以知道有哪些重复了
							if (!sb_repeatGame.toString().equals("")
									&& sb_repeatGame != null) {// 防止sb中为空
								Toast.makeText(
										MyGameAddPage.this,
										sb_repeatGame
												.toString()
												.substring(
														0,
														sb_repeatGame
																.toString()
																.lastIndexOf(
																		","))
												+ "已经存在列表中无需重复添加!",
										Toast.LENGTH_LONG).show();
							}
							// 更新游戏列表
							Intent intent = new Intent();
							intent.setAction("cn.gamedog.REFRESH");
							MyGameAddPage.this.sendBroadcast(intent);

						}

						// 关闭dialog及清空
						loading.dismiss();
						loading = null;

						// 无论请求是否成功、关闭当前界面
						MyGameAddPage.this.finish();
					}
				};

				messageHandler.sendMessage(msg);

			}

			@Override
			public void errorBackcall(Object option) {

				// Like the Volley error path: dialog closed, page left open.
				Message msg = Message.obtain();
				msg.obj = new MessageHandler.HandlerMission() {

					@Override
					public void exec() {
						if (loading != null) {
							loading.dismiss();
						}
						Toast.makeText(MyGameAddPage.this,
								"添加失败，请检查网络是否正常", Toast.LENGTH_SHORT)
								.show();
					}
				};
				messageHandler.sendMessage(msg);
			}

		}, MyGameAddPage.this);
	}

	@Override
	public void onResume() {
		super.onResume();
		 // Page start is recorded before the session resume under the same TAG used in onPause.
		 MobclickAgent.onPageStart(TAG); //统计页面
         MobclickAgent.onResume(this);
	}
	
    @Override
    public void onPause() {
            super.onPause();
            MobclickAgent.onPageEnd(TAG); // 保证 onPageEnd 在onPause 之前调用,因为 onPause 中会保存信息。
            MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
            super.onDestroy();
            // Comparing the context keeps a newer instance's static buttons from being cleared by
            // an older one.
            if (btnSubmit != null && btnSubmit.getContext() == this) {
                    btnSubmit = null;
            }
            if (btnSubmithui != null && btnSubmithui.getContext() == this) {
                    btnSubmithui = null;
            }
    }
}
