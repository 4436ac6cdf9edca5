/*
 * Shows a list of collections fetched from the network, fetching at most once per created view and
 * only once the page is visible. setUserVisibleHint and onResume both call showData, which calls
 * getNetInfo while isInit is set. On SDK levels above HONEYCOMB_MR2, getNetInfo sends a tagged
 * Volley request on the shared queue. On older levels, intData checks connectivity on a worker
 * thread and loads through DataGeterImpl. Every view change is wrapped as a HandlerMission and
 * sent to a Handler on the main looper. On failure, a broken-network view is laid over the root,
 * and its refresh icon calls getNetInfo again directly.
 */
package com.rensavik.androidbox.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.CollectionListAdapter;
import com.rensavik.androidbox.common.CollectionListItemData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.AnimationUtil;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

/**
 * 合辑界面
 */
public class CollectFragment extends Fragment {


	private RelativeLayout viewHeji;
	private ListView listHeji;
	private CollectionListAdapter collListAdapter;
	private List<CollectionListItemData> collItemList;
	private View viewloadingTishi;
	private RequestQueue queue;
	/**
	 * isInit allows one fetch per created view. onCreateView sets it, and onStop when it cancels a
	 * pending fetch; showData clears it.
	 */
	private boolean isInit;
	/**
	 * Inflated lazily once and reused; brokeView is its refresh icon, and a non-null brokeView
	 * means an error view has been created.
	 */
	private View brokenNetView;
	private ImageView brokeView;
	/**
	 * Stops the error view being added to the root twice; the refresh click resets it before
	 * retrying.
	 */
	private boolean isBrokenNetViewAdded = false;
	private Handler messageHandler;
	/**
	 * True from queue.add until either Volley listener runs; onStop uses it to tell whether it cut
	 * a fetch short.
	 */
	private boolean isRequestPending = false;
	@SuppressLint("InlinedApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		viewHeji = (RelativeLayout) inflater.inflate(
				R.layout.home_page_collection_list_page, container, false);
		// Built on the main looper so that messages sent from Volley callbacks or the worker
		// thread in intData are handled on the UI thread.
		this.messageHandler = new MessageHandler(Looper.getMainLooper());
		// The queue is shared application-wide, which is why requests are tagged with this
		// fragment so onStop cancels only its own.
		queue = MainApplication.queue;

		listHeji = (ListView) viewHeji.findViewById(R.id.game_list_view);
		// Arms the single fetch for this view; the list stays invisible until data arrives.
		isInit = true;
		viewloadingTishi = viewHeji.findViewById(R.id.loading_tishi);
		listHeji.setVisibility(View.INVISIBLE);
		return viewHeji;
	}

	/**
	 * 获取合辑列表,从服务器获取数据
	 */
	private void getNetInfo(final RelativeLayout view) {

		// 获取版本，判断是否高于13，如果是请求服务器数据，反之，检查网络连接后获取数据
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {

			String url = NetAddress.getZhunJi();
			JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(final JSONObject response) {
							// Cleared before any UI work, so an onStop after a delivered response
							// does not re-arm isInit.
							isRequestPending = false;
							collItemList = NetAddress.getZhuanjiList(response);
							Message message = Message.obtain();
							message.obj = new MessageHandler.HandlerMission() {

								@Override
								public void exec() {
									try {
										collItemList = NetAddress
												.getZhuanjiList(response);
										// A null or empty list leaves the list hidden.
										viewloadingTishi
												.setVisibility(View.GONE);
										if (collItemList != null
												&& collItemList.size() > 0) {
											collListAdapter = new CollectionListAdapter(
													getActivity(),
													collItemList, listHeji);
											listHeji.setAdapter(collListAdapter);
											listHeji.setVisibility(View.VISIBLE);
										}
										// After a failed attempt and a successful retry, the error
										// view is removed and the list is shown, even if the new
										// list was empty.
										if (brokeView != null) {
											listHeji.setVisibility(View.VISIBLE);
											view.removeView(brokenNetView);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							messageHandler.sendMessage(message);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// 没有网络时，执行的操作
							isRequestPending = false;
							// Failure, after all retries, goes to the broken-network view.
							intErrirView(viewHeji);

						}
					}) {
				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				// 2000 ms per attempt with multiplier 0 keeps every attempt at 2 s. With 10
				// retries that is up to 11 attempts, about 22 s, before onErrorResponse runs.
				@Override
				public RetryPolicy getRetryPolicy() {
					// 增加超时重试次数
					return retryPolicy;
				}
			};
			// Tagged with this fragment so queue.cancelAll(this) in onStop drops it.
			jsonRequest.setShouldCache(true);
			jsonRequest.setTag(this);
			// Set before queuing so an onStop that comes before either listener sees the fetch as
			// pending.
			isRequestPending = true;
			queue.add(jsonRequest);
		} else {
			// Devices at or below HONEYCOMB_MR2 use the thread-based loader instead.
			intData(viewHeji);
		}
	}

	/**
	 * 初始化"网络"无法连接的view
	 */
	private void initBrokenNetView(final RelativeLayout rootView) {
		if (brokenNetView == null) {
			// Inflated with no parent; size is given later through the LayoutParams passed to
			// addView.
			brokenNetView = getActivity().getLayoutInflater().inflate(
					R.layout.broken_network_view, null);
			brokeView = (ImageView) brokenNetView
					.findViewById(R.id.broken_net_refresh);
			brokeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AnimationUtil.loadanim(brokeView, getActivity(),
							R.anim.xuanzhuan);
					isBrokenNetViewAdded = false;
					// Retries by calling getNetInfo directly, bypassing isInit and showData.
					getNetInfo(rootView);
				}
			});
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Volley does not deliver a cancelled request to its listeners, so a fetch cut short here
		// would never finish; re-arming isInit lets the next showData start it again.
		queue.cancelAll(this);
		if (isRequestPending) {
			isRequestPending = false;
			isInit = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only fetches if this page is the visible one; in a pager, hidden pages wait for
		// setUserVisibleHint(true).
		if (getUserVisibleHint()) {
			showData();
		}
		MobclickAgent.onPageStart("CollectFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CollectFragment");
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This can arrive before onCreateView; isInit is then still false by default, so showData
		// does nothing until the view exists.
		if (isVisibleToUser) {
			showData();
		}
	}

	private void showData() {
		// For example, the first visible call runs getNetInfo and clears isInit, so a later
		// onResume makes no second request unless onStop re-armed the flag.
		if (isInit) {
			getNetInfo(viewHeji);
			isInit = false;
		}
	}

	/**
	 * 展示broken net view；
	 */
	private void intErrirView(final RelativeLayout view) {
		Message msg = Message.obtain();
		msg.obj = new MessageHandler.HandlerMission() {

			@Override
			public void exec() {
				try {
					listHeji.setVisibility(View.GONE);
					viewloadingTishi.setVisibility(View.GONE);
					// Only the first failure creates and adds the error view; later failures just
					// hide the list and loading hint, leaving the existing error view in place.
					if (brokeView == null) {
						initBrokenNetView(view);
						if (!isBrokenNetViewAdded) {
							// Sized to the root's current width and height at the time the mission
							// runs.
							view.addView(
									brokenNetView,
									new ViewGroup.LayoutParams(view.getWidth(), view
											.getHeight()));
							isBrokenNetViewAdded = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		messageHandler.sendMessage(msg);
	}

	private void intData(final RelativeLayout view) {
		new Thread() {

			@Override
			public void run() {
				// The connectivity check runs on this worker thread, not the UI thread.
				if (NetTool.isConnecting(getActivity())) {
					new DataGeterImpl().getCollectionListData(
							new GetDataBackcall() {

								@SuppressWarnings("unchecked")
								@Override
								public void backcall(Object option) {
									// The callback's option is an Object[] whose first element is
									// the collection list.
									collItemList = (List<CollectionListItemData>) ((Object[]) option)[0];
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission() {

										@Override
										public void exec() {
											// This path sets and shows the list without the null
											// or empty check used in the Volley path.
											collListAdapter = new CollectionListAdapter(
													getActivity(), collItemList,
													listHeji);
											listHeji.setAdapter(collListAdapter);
											listHeji.setVisibility(View.VISIBLE);
											viewloadingTishi
													.setVisibility(View.GONE);
										}
									};
									messageHandler.sendMessage(message);
								}

								@Override
								public void errorBackcall(Object option) {
									// A load failure here is only logged; the loading hint stays
									// visible.
									LogUtil.debug("热门合辑列表取数据失败");

								}
							}, getActivity());
				} else {
					// 没有网络时，执行的操作
					Message msg = Message.obtain();
					msg.obj = new MessageHandler.HandlerMission() {

						@Override
						public void exec() {
							listHeji.setVisibility(View.GONE);
							viewloadingTishi.setVisibility(View.GONE);
							// initBrokenNetView inflates only on its first call, so repeated
							// offline attempts reuse the same view.
							initBrokenNetView(view);
							if (!isBrokenNetViewAdded) {
								view.addView(
										brokenNetView,
										new ViewGroup.LayoutParams(view.getWidth(), view
												.getHeight()));
								isBrokenNetViewAdded = true;
							}
						}
					};
					messageHandler.sendMessage(msg);
				}
			}
		}.start();
	}
}
