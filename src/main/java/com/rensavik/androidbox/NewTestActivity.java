/*
 * Shows two lists of game test entries, a "future" list and a "history" list, each loaded from the
 * server and drawn as rows inside LinearLayouts under a pull-to-refresh view. On SDK levels above
 * HONEYCOMB_MR2 the data comes through Volley JsonObjectRequests on the shared queue; on older
 * levels it comes through DataGeterImpl on a new background thread. Both paths wrap their view
 * changes in MessageHandler.HandlerMission objects and send them to messageHandler, which is built
 * on the main looper. A header pull clears both lists and reloads their first pages. A footer pull
 * appends the next history page while the server's "next" flag is true. The callbacks and pull
 * handlers share the list fields, the "next" flags and pageNoYester.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.common.TestApp;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.view.PullToRefreshView;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class NewTestActivity extends Activity implements PullToRefreshView.OnFooterRefreshListener,PullToRefreshView.OnHeaderRefreshListener{
	/**
	 * Shared application-wide queue taken from MainApplication, so requests from this screen queue
	 * alongside those of other screens.
	 */
	private RequestQueue queue;
	private TextView txtTitle ;
    private LinearLayout listNow,listYester;
	private ImageView btnBack,btnSearch;
	/**
	 * Each first-page response replaces these lists. The legacy footer path instead appends each
	 * new page to appItemListYester.
	 */
	private List<TestApp> appItemListNowday,appItemListYester;
	private  final int pageNoNow = 1;
	/**
	 * Last history page asked for. It is raised before each footer request and lowered again on
	 * failure, and a header refresh resets it to 1. After two successful footer loads it is 3; if
	 * a third load fails it drops back to 3, so the next pull asks for page 4 again.
	 */
	private int pageNoYester = 1;
	private Handler messageHandler;
	private ScrollView scrollview;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Copies of the server's "next" flag; nextYester gates footer loading. Both start false, so a
	 * footer pull does nothing until a history response has set nextYester to true.
	 */
	private boolean nextNow,nextYester;
	private final boolean isStatusNow = true;
	private boolean isStatusYester = true;
	
	/**
	 * getNow and getYester must run last, because their callbacks use messageHandler, queue and
	 * the views that findView looks up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_ceshi);
		messageHandler =  new MessageHandler(Looper.getMainLooper());
		queue =  MainApplication.queue;
		findView();
		intView();
        getNow();
        getYester();
	}
	private void findView(){
		txtTitle =(TextView)findViewById(R.id.title_img_view);
		listNow  = (LinearLayout)findViewById(R.id.future);
		listYester  = (LinearLayout)findViewById(R.id.yester);
		btnBack  = (ImageView)findViewById(R.id.back_btn);
		btnSearch= (ImageView)findViewById(R.id.menu_search);
		scrollview = (ScrollView)findViewById(R.id.scroll);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
	}
	@SuppressLint("ResourceAsColor")
	private void intView(){
		txtTitle.setText("新游测试");
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NewTestActivity.this.finish();
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent =  new Intent(NewTestActivity.this,SearchHelperActivity.class);
				startActivity(intent);
				
			}
			
		});
		
	}
	/**
	 * Loads up to 30 "future" entries and rebuilds listNow. Its rows are not clickable, because
	 * intItemView gets false.
	 */
	private  void getNow(){
		// This same SDK check chooses between Volley and the legacy loader here, in getYester, in
		// intItemView and in onFooterRefresh.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
			String url = NetAddress
					.getNetTest(new String[][] { { "type", "future" }, { "pageSize", "30" } });
			
			JsonObjectRequest js = new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {
						public void onResponse(JSONObject response) {
							try {
								// If "next" is missing, the exception is only printed, nextNow
								// keeps its old value and the list is still parsed.
								nextNow = response.getBoolean("next");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							appItemListNowday = NetAddress.getNew(response);
							Message message = Message.obtain();
							message.obj = new MessageHandler.HandlerMission() {
								@Override
								@SuppressLint("ResourceAsColor")
								public void exec() {
									// The container is cleared first, so a repeated load replaces
									// the rows instead of adding a second copy of them.
									listNow.removeAllViews();
									for (TestApp app : appItemListNowday) {
										intItemView(app, listNow, false);
									}
									 listNow.setVisibility(View.VISIBLE);
								}
							};
							messageHandler.sendMessage(message);
						}
					}, new Response.ErrorListener() {
						// On failure nothing happens, and the list keeps whatever rows it already
						// had.
						public void onErrorResponse(VolleyError error) {
						}
					}) {
				
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@SuppressWarnings("deprecation")
				public RetryPolicy getRetryPolicy() {
					// Volley adds timeout times multiplier on each retry, so 0 keeps it at 2000 ms,
					// for up to 10 retries after the first attempt.
					return retryPolicy;
				}
			};
			// The response may be stored in Volley's cache.
			js.setShouldCache(true);
			queue.add(js);
		}else{
			// The loader runs on its own thread and reports back through GetDataBackcall. Its
			// success value is an Object[] holding the List<TestApp> at index 0 and the Boolean
			// "next" flag at index 1.
			new Thread(new Runnable() {
				@Override
				public void run() {
					DataGeterImpl getdata = new DataGeterImpl();
					getdata.getNewTestList(new String[][] { { "type", "future" }, { "pageSize", "30" } },
							new GetDataBackcall() {
								@Override
								public void errorBackcall(Object option) {
									LogUtil.debug("取数据失败");
								}
								@Override
								public void backcall(Object option) {
									nextNow  = (Boolean) ((Object[]) option)[1];
									appItemListNowday  =  (List<TestApp>) ((Object[]) option)[0];
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission() {
										@Override
										@SuppressLint("ResourceAsColor")
										public void exec() {
											listNow.removeAllViews();
											for (TestApp app : appItemListNowday) {
												intItemView(app,listNow, false);
											}
											listNow.setVisibility(View.VISIBLE);
										}
									};
									messageHandler.sendMessage(message);
								}
							},NewTestActivity.this);
				}
			}).start();
		}
	}
	/**
	 * Loads the first page of "history" entries and rebuilds listYester. These rows are clickable
	 * and open the detail screen.
	 */
	private void getYester(){
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
			String url = NetAddress
					.getNetTest(new String[][] { { "type", "history" }, { "page", "" } });
			
			JsonObjectRequest js = new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {
						public void onResponse(JSONObject response) {
							try {
								nextYester = response.getBoolean("next");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							appItemListYester = NetAddress.getNew(response);
							Message message = Message.obtain();
							message.obj = new MessageHandler.HandlerMission() {
								@Override
								@SuppressLint("ResourceAsColor")
								public void exec() {
									listYester.removeAllViews();
									for (TestApp app : appItemListYester) {
										intItemView(app, listYester,true);
									}
									listYester.setVisibility(View.VISIBLE);
								}
							};
							messageHandler.sendMessage(message);
						}
					}, new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {
				
						}
					}) {
				
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@SuppressWarnings("deprecation")
				public RetryPolicy getRetryPolicy() {
					return retryPolicy;
				}
			};
			js.setShouldCache(true);
			queue.add(js);
		}else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					DataGeterImpl getdata = new DataGeterImpl();
					getdata.getNewTestList(new String[][] { { "type", "history" }, { "page", "" } },
							new GetDataBackcall() {
								@Override
								public void errorBackcall(Object option) {
									LogUtil.debug("取数据失败");
								}
								@Override
								public void backcall(Object option) {
									nextYester  = (Boolean) ((Object[]) option)[1];
									appItemListYester  =  (List<TestApp>) ((Object[]) option)[0];
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission() {
										@Override
										@SuppressLint("ResourceAsColor")
										public void exec() {
											listYester.removeAllViews();
											for (TestApp app : appItemListYester) {
												intItemView(app,listYester, true);
											}
											listYester.setVisibility(View.VISIBLE);
										}
									};
									messageHandler.sendMessage(message);
								}
							},NewTestActivity.this);
				}
			}).start();
		}
	}

	/**
	 * Inflates one row for app and appends it to container. When isclick is true, a tap opens
	 * MainAppDetail with the app's fields as extras.
	 */
	private void intItemView(final TestApp app, LinearLayout container,boolean isclick) {
		
		// The row is inflated with a null parent and only attached at the end, by addView.
		View view = View.inflate(getApplicationContext(),
				R.layout.testitem, null);
		if(isclick){
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewTestActivity.this,
					MainAppDetail.class);
			Bundle bundle = new Bundle();
			bundle.putInt("did", app.getDid());
			bundle.putString("zq", app
					.getZq());
			bundle.putInt("id", app.getId());
			bundle.putString("name", app
					.getTitle());
			bundle.putString("imageUrl", app
					.getIcon());
			bundle.putString("token", app
					.getToken());
			bundle.putString("packageName",
					app.getAppkey());
			intent.putExtras(bundle);
			startActivity(intent);
			
			}
		});
		
		}
		String imageUrl = app.getIcon();
		ImageView icoImgView = (ImageView) view
				.findViewById(R.id.app_list_item_ico_img);
		// The placeholder shows until the download finishes, and stays if loading fails.
		icoImgView.setImageResource(R.drawable.default_image);
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				// A new BitmapCache and ImageLoader are built for each row. The listener shows
				// default_image both while loading and on error.
				BitmapCache imageCache = new BitmapCache();
				ImageLoader imageLoader = new ImageLoader(queue,
						imageCache);
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(
						icoImgView, R.drawable.default_image,
						R.drawable.default_image);
				imageLoader.get(imageUrl, listener);
			}else{
				// Older devices download through ShutterbugManager. The URL is trimmed first, so a
				// null icon URL throws here; the catch below absorbs that, and the row is still
				// filled with text and added.
				ShutterbugManager shutter = new ShutterbugManager(this);
				shutter.download(imageUrl.trim(), icoImgView);
			}
		} catch (Exception e) {
		}
		TextView nameTextView = (TextView) view
				.findViewById(R.id.app_list_item_name_text);
		TextView sizeTextView = (TextView) view
				.findViewById(R.id.app_list_item_size_text);
		TextView tvGameType = (TextView) view
				.findViewById(R.id.game_size_tv);
		nameTextView.setText(app.getShorttitle());
		sizeTextView.setText("时间:" + app.getTime());
		tvGameType.setText("状态:" + app.getStatus());

		// Rows are appended in list order, so the server's order is the order shown on screen.
		container.addView(view);
		// The pull listeners are also attached in intView; setting them again here is harmless.
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each onPageStart has a matching onPageEnd in onPause, so the analytics page span covers
		// the time the screen is visible.
		MobclickAgent.onPageStart("NewTestActivity");
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("NewTestActivity");
		MobclickAgent.onPause(this);
	}
	/**
	 * Runs one second after the pull, on the UI thread through postDelayed. If the server said
	 * there is no next page, the spinner is only stopped.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!nextYester) {
					mPullToRefreshView.onFooterRefreshComplete();
					return;
				}
				new Thread(new Runnable() {
					public void run(){
			isStatusYester = false;
			// The page number is raised before the request is built. Both error handlers lower it
			// again, so a failed page is asked for once more on the next pull.
			pageNoYester++;
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
			String url = NetAddress
					.getNetTest(new String[][] { { "type", "history" }, { "page", pageNoYester+"" } });
			// Unlike the first-page requests, this one keeps Volley's default retry policy.
			JsonObjectRequest js = new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {
						public void onResponse(JSONObject response) {
							try {
								nextYester = response.getBoolean("next");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// appItemListYester now holds only the new page, which is all that
							// exec appends. Earlier rows stay in listYester because it is not
							// cleared here.
							appItemListYester = NetAddress.getNew(response);
							Message message = Message.obtain();
							message.obj = new MessageHandler.HandlerMission() {
								@Override
								public void exec() {
									for (TestApp app : appItemListYester) {
										intItemView(app, listYester,true);
									}
									// The spinner is stopped only after the rows are added, so the
									// list is already longer when the footer closes.
									mPullToRefreshView.onFooterRefreshComplete();
								}
							};
							messageHandler.sendMessage(message);
						}
					}, new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {
							// The page number is rolled back and the spinner stopped, so the user
							// can pull again.
							pageNoYester--;
							mPullToRefreshView.onFooterRefreshComplete();
						}
					});
			js.setShouldCache(true);
			queue.add(js);
			}else{
					DataGeterImpl impl = new DataGeterImpl();
					impl.getNewTestList(new String[][] { { "type", "history" }, { "page", pageNoYester+"" } },
							new GetDataBackcall() {
								@Override
								public void errorBackcall(Object option) {
									// In the legacy path the rollback and the spinner stop are
									// posted through messageHandler rather than run on the
									// loader's thread.
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission() {
										@Override
										public void exec() {
											pageNoYester--;
											mPullToRefreshView.onFooterRefreshComplete();
										}
									};
									messageHandler.sendMessage(message);
								}
								@Override
								public void backcall(Object option) {
									nextYester= (Boolean) ((Object[]) option)[1];
									// only the newly loaded page is appended to the view
									final List<TestApp> pageApps = (List<TestApp>) ((Object[]) option)[0];
									// Unlike the Volley path, this one keeps every loaded history
									// page in appItemListYester.
									appItemListYester.addAll(pageApps);
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission() {
										@Override
										public void exec() {
											for (TestApp app : pageApps) {
												intItemView(app,listYester, true);
											}
											mPullToRefreshView.onFooterRefreshComplete();
										}
									};
									messageHandler.sendMessage(message);
								}
							},NewTestActivity.this);
			}
			}}).start();
				isStatusYester = true;
			}}, 1000);
	}

	/**
	 * Runs after 500 ms. Both containers are cleared and the history paging reset before the first
	 * pages are fetched again.
	 */
	@Override
	public void onHeaderRefresh(final PullToRefreshView view) {
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				listNow.removeAllViews();
				listYester.removeAllViews();
				pageNoYester = 1;
				getNow();
		        getYester();
		        // The header is marked complete right after the requests are started, not when
		        // their responses arrive.
		        view.onHeaderRefreshComplete("");
			}
		}, 500);
	}
	protected void onStop() {
		super.onStop();
		// Cancels queued requests whose tag is this activity.
		queue.cancelAll(NewTestActivity.this);
	}

}
