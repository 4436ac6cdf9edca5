/*
 * Singleton that owns every floating overlay window: the small float view plus the dialog,
 * setting, strategy list, strategy detail and zone panels. Each getXxx method lazily builds its
 * view, builds that view's window LayoutParams once, and records the view in currentViewId. Each
 * showXxx adds the view to the WindowManager only when it has no parent, and each dismissXxx
 * removes it and drops the reference. dismissView closes whichever panel was fetched last, and
 * backToFloatView pairs that with re-showing the float view. showFloatView also stores the game
 * and starts fetching the zone url that the zone panel later loads.
 */
package com.rensavik.androidbox.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

public class FloatLayerWindowManager {
	/**
	 * 常量，悬浮窗
	 */
	private static final int FLOAT_VIEW = 0;

	/**
	 * 常量，设置窗
	 */
	private static final int FLOAT_SETTING_VIEW = 1;

	/**
	 * 常量，子对话框窗
	 */
	private static final int FLOAT_DIALOG_VIEW = 2;

	/**
	 * 常量，游戏攻略窗
	 */
	private static final int FLOAT_STRATEGY_VIEW = 3;

	/**
	 * 常量，游戏攻略具体内容窗
	 */
	private static final int FLOAT_STRATEGY_DETAIL_VIEW = 4;

	/**
	 * 常量，专区窗
	 */
	private static final int FLOAT_PREFECTURE_VIEW = 5;

	private FloatView floatView;

	private FloatSettingView floatSettingView;

	private FloatDialogView floatDialogView;

	private FloatStrategyView floatStrategyView;

	private FloatStrategyDetailView floatStrategyDetailView;

	private FloatPrefectureView floatPrefectureView;

	private WindowManager.LayoutParams paramsSetting;

	private WindowManager.LayoutParams paramsDialog;

	private WindowManager.LayoutParams paramsStrategy;

	private WindowManager.LayoutParams paramsStrategyDetail;

	private WindowManager.LayoutParams paramsPrefecture;

	/**
	 * Window params of the small float view; move, moveTo and moveToXByY change this same object,
	 * so its x and y hold the view's current position.
	 */
	private WindowManager.LayoutParams params;

	private static FloatLayerWindowManager manager;

	private static WindowManager winManager;

	/**
	 * Captured on the first getInstance call only and used to build every view.
	 */
	private static Context context;

	/**
	 * Set by every getXxx call, so it names the panel most recently fetched, which is the one
	 * dismissView closes.
	 */
	private static int currentViewId = 0;
	/**
	 * Game passed to showFloatView; the strategy, setting and detail panels read it, so
	 * showFloatView must run before any of them is fetched.
	 */
	private InstalledGameData appMsg;
	private RequestQueue queue;

	/**
	 * Replaced later by initData's reply; until then the zone panel is given this initial value.
	 */
	private String prefectureUrl = "";

	private FloatLayerWindowManager() {

	}

	/**
	 * 单例模式获取浮窗管理对象
	 */
	public static synchronized FloatLayerWindowManager getInstance(Context ctx) {
		// Only the first call stores the context and looks up the WindowManager; later calls
		// ignore their argument and return the same object.
		if (manager == null) {
			context = ctx;
			winManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			manager = new FloatLayerWindowManager();
		}
		return manager;
	}

	/**
	 * 显示悬浮窗
	 */
	public void showFloatView(InstalledGameData app) {
		this.appMsg = app;
		// Each show and dismiss pair reports a page start and end to the analytics agent under the
		// same name.
		MobclickAgent.onPageStart("FloatView");
		floatView = getFloatView();

		// The parent check keeps a repeated show from adding an already attached view, which
		// WindowManager rejects with an exception.
		if (floatView.getParent() == null)
			winManager.addView(floatView, params);
		// Starts fetching the zone url for this game; the result arrives later through a callback.
		initData();
	}

	/**
	 * 显示提示框
	 */
	public void showDialogView() {
		// getDialogView also sets currentViewId, so a later dismissView or backToFloatView closes
		// this dialog.
		floatDialogView = getDialogView();
		MobclickAgent.onPageStart("FloatDialogView");
		if (floatDialogView.getParent() == null)
			winManager.addView(floatDialogView, paramsDialog);
	}

	/**
	 * 显示攻略视图
	 */
	public void showStrategyView() {
		floatStrategyView = getStrategyView();
		MobclickAgent.onPageStart("FloatStrategyView");
		if (floatStrategyView.getParent() == null)
			winManager.addView(floatStrategyView, paramsStrategy);
	}

	/**
	 * 显示攻略具体内容视图
	 */
	public void showStrategyDetail(int aid) {
		// The list panel is removed after the detail view is fetched, so currentViewId stays on
		// the detail view.
		floatStrategyDetailView = getStrategyDetailView(aid);
		MobclickAgent.onPageStart("FloatStrategyDetailView");
		if (floatStrategyDetailView.getParent() == null)
			winManager.addView(floatStrategyDetailView, paramsStrategyDetail);
		dismissStrategyView();
	}

	/**
	 * 显示相关攻略具体内容视图
	 */
	public void showRelativeStrategyDetail(int aid) {
		// The old detail window is removed and its reference dropped, so getStrategyDetailView
		// builds a fresh view for the new aid.
		dismissStrategyDetailView();
		MobclickAgent.onPageStart("FloatStrategyDetailView");
		floatStrategyDetailView = getStrategyDetailView(aid);
		if (floatStrategyDetailView.getParent() == null)
			winManager.addView(floatStrategyDetailView, paramsStrategyDetail);
	}

	/**
	 * 关闭专区视图并显示悬浮窗
	 */
	public void showFloatFormPrefecture() {
		// The zone panel is removed directly rather than through dismissView, then the float view
		// is re-added and becomes current.
		dismissPrefectureView();
		showFloatViewAgain();
	}

	/**
	 * 显示专区视图
	 */
	public void showPrefevtureView() {
		MobclickAgent.onPageStart("FloatPrefectureView");
		floatPrefectureView = getFloatPrefectureView();

		if (floatPrefectureView.getParent() == null)
			winManager.addView(floatPrefectureView, paramsPrefecture);
	}

	/**
	 * 显示设置界面
	 */
	public void showSettingView() {
		MobclickAgent.onPageStart("SettingView");
		floatSettingView = getFloatSettingView();
		if (floatSettingView.getParent() == null)
			winManager.addView(floatSettingView, paramsSetting);
	}

	/**
	 * 关闭悬浮窗
	 */
	public void dismissFloatView() {
		// Skips removeView when no float view exists, yet still clears the field and ends the
		// page.
		if (floatView != null)
			winManager.removeView(floatView);
		floatView = null;
		MobclickAgent.onPageEnd("FloatView");
	}

	/**
	 * 关闭提示框
	 */
	public void dismissDialogView() {
		// The field is cleared so the next getDialogView builds a new dialog instead of reusing
		// this one.
		winManager.removeView(floatDialogView);
		floatDialogView = null;
		MobclickAgent.onPageEnd("FloatDialogView");
	}

	/**
	 * 关闭攻略视图
	 */
	private void dismissStrategyView() {
		winManager.removeView(floatStrategyView);
		floatStrategyView = null;
		MobclickAgent.onPageEnd("FloatStrategyView");
	}

	/**
	 * 关闭攻略具体内容视图
	 */
	private void dismissStrategyDetailView() {
		winManager.removeView(floatStrategyDetailView);
		floatStrategyDetailView = null;
		MobclickAgent.onPageEnd("FloatStrategyDetailView");
	}

	/**
	 * 关闭专区视图
	 */
	private void dismissPrefectureView() {
		winManager.removeView(floatPrefectureView);
		floatPrefectureView = null;
		MobclickAgent.onPageEnd("FloatPrefectureView");
	}

	/**
	 * 关闭设置界面
	 */
	private void dismissSettingView() {
		winManager.removeView(floatSettingView);
		floatSettingView = null;
		MobclickAgent.onPageEnd("SettingView");
	}

	/**
	 * 关闭当前窗口
	 */
	public void dismissView() {
		// Closes the panel named by the last getXxx call; an id matching no case does nothing.
		switch (currentViewId) {
		case FLOAT_VIEW:
			dismissFloatView();
			break;
		case FLOAT_STRATEGY_DETAIL_VIEW:
			dismissStrategyDetailView();
			break;
		case FLOAT_DIALOG_VIEW:
			dismissDialogView();
			break;
		case FLOAT_STRATEGY_VIEW:
			dismissStrategyView();
			break;
		case FLOAT_SETTING_VIEW:
			dismissSettingView();
			break;
		case FLOAT_PREFECTURE_VIEW:
			dismissPrefectureView();
			break;
		}
	}

	/**
	 * 关闭当前窗口并返回FloatView
	 */
	public void backToFloatView() {
		dismissView();
		// 打开悬浮窗
		showFloatViewAgain();
	}

	/**
	 * 打开悬浮窗
	 */
	public void showFloatViewAgain() {
		// Logs under a different page name than showFloatView and does not refetch the zone url.
		MobclickAgent.onPageStart("MainScreen");
		floatView = getFloatView();
		if (floatView.getParent() == null)
			winManager.addView(floatView, params);
	}

	/**
	 * 返回攻略
	 */
	public void backToFloatStrategyView() {
		dismissStrategyDetailView();
		// The list view was dropped when the detail opened, so getStrategyView builds a new one
		// and pushes the current game into it.
		winManager.addView(getStrategyView(), paramsStrategy);
	}

	/**
	 * 按指定移动量移动悬浮窗
	 * 
	 * @param mView
	 * @param deltaX
	 * @param deltaY
	 */
	public void move(View mView, int deltaX, int deltaY) {
		// Only the small float view moves; any other view is ignored. Params at (100, 200) with
		// deltas (5, -10) end at (105, 190).
		if (mView == floatView) {
			params.x += deltaX;
			params.y += deltaY;
			winManager.updateViewLayout(mView, params);
		}
	}

	/**
	 * 按指定坐标移动悬浮窗
	 * 
	 * @param mView
	 * @param x
	 * @param y
	 */
	public void moveTo(View mView, int x, int y) {
		// With gravity LEFT|TOP, x and y are offsets from the top-left corner of the screen.
		if (mView == floatView) {
			params.x = x;
			params.y = y;
			winManager.updateViewLayout(mView, params);
		}
	}
	/**
	 * 横向移到指定坐标，纵向按指定移动量移动悬浮窗
	 * @param mView
	 * @param x 横坐标
	 * @param y 纵向移动量
	 */
	public void moveToXByY(View mView, int x, int y) {
		// x is absolute but y is relative: params.y 200 with x 0 and y 30 ends at (0, 230).
		if (mView == floatView) {
			params.x = x;
			params.y = params.y+y;
			winManager.updateViewLayout(mView, params);
		}
	}
	/**
	 * 将小悬浮窗的参数传入
	 */
	public FloatView getFloatView() {
		// currentViewId is set even when the cached view is returned, so fetching a view makes it
		// the one dismissView closes.
		currentViewId = FLOAT_VIEW;
		if (floatView == null) {
			floatView = new FloatView(context);
		}
		// These params are built once and survive dismissFloatView, so the float view reappears at
		// its last position.
		if (params == null) {
			params = new WindowManager.LayoutParams();
			params.type = WindowManager.LayoutParams.TYPE_PHONE; // 系统提示型窗口，一般都在应用程序窗口之上
			params.format = PixelFormat.RGBA_8888; // 背景透明
			// FLAG_NOT_FOCUSABLE lets key events pass to the app behind; the other panels leave it
			// out so they can receive the back key.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // 不能抢占聚焦点
							| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL// 悬浮窗口以外的区域
							| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH; // 接收窗口外的点击
			params.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗口至左上角
			// The size comes from the view's layout root, so the view must be built before these
			// params.
			params.width = floatView.mWidth;
			params.height = floatView.mHeight;
		}
		return floatView;
	}

	/**
	 * 将对话框的参数传入
	 */
	public FloatDialogView getDialogView() {
		currentViewId = FLOAT_DIALOG_VIEW;
		if (floatDialogView == null) {
			floatDialogView = new FloatDialogView(context);
		}
		if (paramsDialog == null) {
			paramsDialog = new WindowManager.LayoutParams();
			paramsDialog.type = LayoutParams.TYPE_PHONE; // 系统提示型窗口，一般都在应用程序窗口之上
			paramsDialog.format = PixelFormat.RGBA_8888; // 背景半透明
			paramsDialog.gravity = Gravity.CENTER;
			paramsDialog.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL// 悬浮窗口以外的区域
								| LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH; // 接收窗口外的点击
			paramsDialog.width = floatDialogView.mWidth;
			paramsDialog.height = floatDialogView.mHeight;
		}
		return floatDialogView;
	}

	/**
	 * 将攻略视图的参数传入
	 */
	public FloatStrategyView getStrategyView() {
		currentViewId = FLOAT_STRATEGY_VIEW;
		if (floatStrategyView == null) {
			floatStrategyView = new FloatStrategyView(context);
		}
		// Game data is pushed on every fetch, so the list follows the game last given to
		// showFloatView.
		floatStrategyView.setGameData(this.appMsg);
		if (paramsStrategy == null) {
			paramsStrategy = new WindowManager.LayoutParams();
			paramsStrategy.type = LayoutParams.TYPE_PHONE; // 系统提示型窗口，一般都在应用程序窗口之上
			paramsStrategy.format = PixelFormat.RGBA_8888; // 背景半透明
			paramsStrategy.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL// 悬浮窗口以外的区域
									| LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH; // 接收窗口外的点击
			paramsStrategy.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			paramsStrategy.gravity = Gravity.CENTER;
			paramsStrategy.width = floatStrategyView.mWidth;
			paramsStrategy.height = floatStrategyView.mHeight;
		}
		return floatStrategyView;
	}

	/**
	 * 将设置页面的参数传入
	 */
	public FloatSettingView getFloatSettingView() {
		currentViewId = FLOAT_SETTING_VIEW;
		if (floatSettingView == null) {
			floatSettingView = new FloatSettingView(context);
			// Settings receive the game only when first built; a cached settings view keeps the
			// game it was built with.
			floatSettingView.setGameData(this.appMsg);
		}
		if (paramsSetting == null) {
			paramsSetting = new WindowManager.LayoutParams();
			paramsSetting.type = LayoutParams.TYPE_PHONE; // 系统提示型窗口，一般都在应用程序窗口之上
			paramsSetting.format = PixelFormat.RGBA_8888; // 背景半透明
			paramsSetting.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL// 悬浮窗口以外的区域
									| LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH; // 接收窗口外的点击
			paramsSetting.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			paramsSetting.gravity = Gravity.CENTER;
			paramsSetting.width = floatSettingView.mWidth;
			paramsSetting.height = floatSettingView.mHeight;
		}
		return floatSettingView;
	}

	/**
	 * 将攻略具体内容视图的参数传入
	 */
	public FloatStrategyDetailView getStrategyDetailView(int aid) {
		currentViewId = FLOAT_STRATEGY_DETAIL_VIEW;
		if (floatStrategyDetailView == null) {
			floatStrategyDetailView = new FloatStrategyDetailView(context);
		}
		// Reads appMsg's id and name, so showFloatView must have stored a game first.
		floatStrategyDetailView.setAid(aid,this.appMsg.getId(),this.appMsg.getName());
		if (paramsStrategyDetail == null) {
			paramsStrategyDetail = new WindowManager.LayoutParams();
			paramsStrategyDetail.type = LayoutParams.TYPE_PHONE; // 系统提示型窗口，一般都在应用程序窗口之上
			paramsStrategyDetail.format = PixelFormat.RGBA_8888; // 背景半透明
			paramsStrategyDetail.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL// 悬浮窗口以外的区域
										| LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH; // 接收窗口外的点击
			paramsStrategyDetail.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			paramsStrategyDetail.gravity = Gravity.CENTER;
			paramsStrategyDetail.width = floatStrategyDetailView.mWidth;
			paramsStrategyDetail.height = floatStrategyDetailView.mHeight;
		}
		return floatStrategyDetailView;
	}

	/**
	 * 将专区视图的参数传入
	 */
	public FloatPrefectureView getFloatPrefectureView() {
		currentViewId = FLOAT_PREFECTURE_VIEW;
		if (floatPrefectureView == null) {
			floatPrefectureView = new FloatPrefectureView(context);
		}
		// Every fetch reloads the zone page from the current prefectureUrl.
		floatPrefectureView.setGameData(prefectureUrl);
		if (paramsPrefecture == null) {
			paramsPrefecture = new WindowManager.LayoutParams();
			paramsPrefecture.type = LayoutParams.TYPE_PHONE; // 系统提示型窗口，一般都在应用程序窗口之上
			paramsPrefecture.format = PixelFormat.RGBA_8888; // 背景半透明
			paramsPrefecture.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL// 悬浮窗口以外的区域
										| LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH; // 接收窗口外的点击
			paramsPrefecture.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			paramsPrefecture.gravity = Gravity.CENTER;
			paramsPrefecture.width = floatPrefectureView.mWidth;
			paramsPrefecture.height = floatPrefectureView.mHeight;
		}
		return floatPrefectureView;
	}

	private void initData() {
		// On API 14 and later the request goes through the application's shared Volley queue;
		// older devices use DataGeterImpl on a new thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			queue = MainApplication.queue;
			String url = NetAddress.getNewFullUrl1("m=android&a=isGemeZq",
					new String[][] { { "aid", appMsg.getId() + "" } });
			Log.i("testurl",url+"@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
			StringRequest req = new StringRequest(url,
					new Listener<String>() {

						@Override
						public void onResponse(String response) {
							// The response body is stored as is; no error listener is given, so on
							// failure prefectureUrl keeps its previous value.
							prefectureUrl = response;
						}
					}, null) {

				private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

				@Override
				public RetryPolicy getRetryPolicy() {
					// 2000 ms timeout with up to 10 retries and a backoff of 0, so the timeout
					// stays 2000 ms, for at most 11 attempts.
					return retryPolicy;
				};
			};
			queue.add(req);
		}else{
			// The older path runs its request on a newly started thread rather than on a queue.
			new Thread(){
				@Override
				public void run() {
					initData235();
				}
			}.start();
		}
	}
	private void initData235(){
		
		new DataGeterImpl().getPrefectureUrl(appMsg.getId(), getDataBackcall,context);
	
	}
	
	/**
	 * Receives the older path's result: success stores the returned string, and an error resets
	 * the url to empty.
	 */
	private final GetDataBackcall getDataBackcall = new GetDataBackcall() {
		
		@Override
		public void errorBackcall(Object option) {
			prefectureUrl = "";
		}
		
		@Override
		public void backcall(Object option) {
			prefectureUrl = (String) option;
		}
	};
	/**
	 * Returns the zone url written by either path.
	 */
	public String getUrl(){
		// Holds its initial value if neither fetch has answered yet.
		return this.prefectureUrl;
	}
}
