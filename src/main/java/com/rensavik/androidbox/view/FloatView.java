/*
 * Small floating icon that can be dragged around the screen and snaps to the left or right edge
 * when released. A tap without dragging toggles a slide-in menu on the side given by isLeft. The
 * menu entries hide this view and ask FloatLayerWindowManager to show the strategy, prefecture or
 * setting panel. The screenshot entry runs screencap through a su process and shows the icon again
 * after 1.5 s. Touch handling shares preX, preY, isMove and isShow: ACTION_DOWN resets them,
 * ACTION_MOVE drags, and ACTION_UP snaps or opens the menu.
 */
package com.rensavik.androidbox.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.FileUtils;
import com.rensavik.androidbox.common.RootShell;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FloatView extends LinearLayout {
	private final FloatLayerWindowManager manager;

	/** 记录小悬浮窗的宽度 **/
	public int mWidth;

	/** 记录小悬浮窗的高度 **/
	public int mHeight;
	/**
	 * Last raw pointer position used for drag deltas; after a snap, preX is set to the edge the
	 * icon moved to.
	 */
	private int preX;
	private int preY;
	/** root权限 **/
	private RootShell shell;
	private Process process;

	private LinearLayout rightLayoutMenu;
	private LinearLayout leftLayoutMenu;
	private TextView tvStrategyR;
	private TextView tvPrefectureR;
	private TextView tvPrintScreenR;
	private TextView tvSettingR;

	private TextView tvStrategyL;
	private TextView tvPrefectureL;
	private TextView tvPrintScreenL;
	private TextView tvSettingL;
	private ImageView iconView;
	private MessageHandler messageHandler;
	private int x;
	private int y;
	/**
	 * Static, so every FloatView instance opens its menu on the side of the most recent snap.
	 */
	public static boolean isLeft = true;
	
	private int windowWidth;
	private final DisplayMetrics metric;
	private final WindowManager wm;
	private boolean isMove = false;
	/**
	 * True while a menu is open; moving, an outside touch and the back key close it.
	 */
	private boolean isShow = false;

	public FloatView(Context context) {
		this(context, null);
	}

	public FloatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.float_view, this);
		manager = FloatLayerWindowManager.getInstance(context);
		messageHandler = new MessageHandler(Looper.getMainLooper());
		initView();
		initListener();

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		metric = new DisplayMetrics();
	}

	private void initView() {
		iconView = (ImageView) findViewById(R.id.float_layer_icon);
		tvPrintScreenR = (TextView) findViewById(R.id.float_printscreen_tv);
		tvStrategyR = (TextView) findViewById(R.id.float_strategy_tv);
		tvPrefectureR = (TextView) findViewById(R.id.prefecture);
		tvSettingR = (TextView) findViewById(R.id.float_setting_tv);
		rightLayoutMenu = (LinearLayout) findViewById(R.id.float_layer_menu);
		rightLayoutMenu.setVisibility(View.GONE);

		tvPrintScreenL = (TextView) findViewById(R.id.float_printscreen_tv2);
		tvStrategyL = (TextView) findViewById(R.id.float_strategy_tv2);
		tvPrefectureL = (TextView) findViewById(R.id.prefecture2);
		tvSettingL = (TextView) findViewById(R.id.float_setting_tv2);
		leftLayoutMenu = (LinearLayout) findViewById(R.id.float_layer_menu2);
		leftLayoutMenu.setVisibility(View.GONE);

		mWidth = iconView.getLayoutParams().width;
		mHeight = iconView.getLayoutParams().height;
	}

	private void initListener() {
		tvStrategyR.setOnClickListener(listener);
		tvPrefectureR.setOnClickListener(listener);
		tvPrintScreenR.setOnClickListener(listener);
		tvSettingR.setOnClickListener(listener);
		tvStrategyL.setOnClickListener(listener);
		tvPrefectureL.setOnClickListener(listener);
		tvPrintScreenL.setOnClickListener(listener);
		tvSettingL.setOnClickListener(listener);
	}

	/**
	 * The right-hand and left-hand copies of each menu entry share one case, so both sides behave
	 * the same.
	 */
	private final OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.float_strategy_tv:
			case R.id.float_strategy_tv2:
				manager.dismissFloatView();
				manager.showStrategyView();
				break;
			case R.id.prefecture:
			case R.id.prefecture2:
				manager.dismissFloatView();
				manager.showPrefevtureView();
				break;
			case R.id.float_printscreen_tv:
			case R.id.float_printscreen_tv2:
				manager.dismissFloatView();
				printScreen(getContext());
				// 截图后延时重新显示悬浮窗
				new Thread(){
					public void run() {
						try {
							sleep(1500);
						} catch (InterruptedException e) {
							LogUtil.error(e);
						}
						Message message = Message.obtain();
						message.obj = new MessageHandler.HandlerMission() {
							
							@Override
							public void exec() {
								manager.showFloatViewAgain();
							}
						};
						messageHandler.sendMessage(message);
					}
				}.start();
				break;
			case R.id.float_setting_tv:
			case R.id.float_setting_tv2:
				manager.dismissFloatView();
				manager.showSettingView();
				break;
			}
		}
	};

	private void closeMenu() {
		rightLayoutMenu.setVisibility(View.GONE);
		rightLayoutMenu.clearAnimation();
		leftLayoutMenu.setVisibility(View.GONE);
		leftLayoutMenu.clearAnimation();
		isShow = false;
	}

	/**
	 * Toggles the menu: a second tap while it is open closes it instead.
	 */
	private void showMenu() {
		if (isShow) {
			closeMenu();
		} else {
			isShow = true;
			if (isLeft) {
				initPrefecture(leftLayoutMenu, tvPrefectureL);
				leftLayoutMenu.setVisibility(View.VISIBLE);
				// The left menu slides in from 100 px to the left and the right one from 100 px to
				// the right, each over 500 ms, ending at its laid-out position.
				setOwnerAnimation(leftLayoutMenu,-100f,0f,500);
			} else {
				initPrefecture(rightLayoutMenu, tvPrefectureR);
				setOwnerAnimation(rightLayoutMenu,100f,0f,500);
				rightLayoutMenu.setVisibility(View.VISIBLE);
			}
		}
	}
	private void setOwnerAnimation(LinearLayout menu,float fromXDelta,float toXDelta,int durationMs) {
		Animation animation = new TranslateAnimation(fromXDelta,toXDelta, 0f,0f);
		// Keeps the end position after the animation finishes; closeMenu clears the animation when
		// it hides the menu.
		animation.setFillAfter(true);
		animation.setDuration(durationMs);
		menu.startAnimation(animation);
	}

	private int initPrefecture(LinearLayout menu,TextView tv) {
		// The prefecture entry is hidden when the manager's URL is the literal string "false".
		if (manager.getUrl().equals("false")) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
		}

		return menu.getLayoutParams().width;
	}

	public boolean onTouchEvent(MotionEvent event) {

		// Screen width is read again on each event, so the left/right choice uses the current
		// width, for example after a rotation.
		wm.getDefaultDisplay().getMetrics(metric);
		windowWidth = metric.widthPixels;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 手指按下时记录必要数据
			preX = (int) event.getRawX();
			preY = (int) event.getRawY();
			isMove = false;
			break;
		case MotionEvent.ACTION_UP:
			if (isMove) {
				x = (int) event.getRawX();
				y = (int) event.getRawY();
				// Example: with a width of 1080 px, a release at x = 600 is past 540, so the icon
				// moves to the right edge and isLeft becomes false.
				if (x <= (windowWidth/2)) {
					manager.moveToXByY(this, 0, (y - preY));
					preX=0;
					isLeft = true;
				} else {
					manager.moveToXByY(this, windowWidth, (y - preY));
					preX= windowWidth;
					isLeft = false;
				}
				preY=y;
			} else {
				showMenu();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			x = (int) event.getRawX();
			y = (int) event.getRawY();
			// Example: a press at (100, 500) moved to (115, 510) stays a tap, since both distances
			// are 20 or less; at (125, 510) x is 25 px away, so it becomes a drag and move() gets
			// (25, 10).
			if (Math.abs(x - preX) > 20 || Math.abs(y - preY) > 20) {
				isMove = true;
			}
			if (isMove) {
				// The first drag step with the menu open only closes the menu and consumes the
				// event, without moving the icon.
				if (isShow) {
					closeMenu();
					return true;
				} else {
					manager.move(this, (x - preX), (y - preY));
					// Updating the reference after each step makes move() receive step deltas
					// rather than the total since the press.
					preX = x;
					preY = y;
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
			// Outside touches are always consumed; they only close the menu when it is open.
			if (isShow) {
				closeMenu();
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isShow) {
				closeMenu();
			}
			// The back key is always consumed here, so it never reaches the default handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/** 截图功能实现 */
	@SuppressLint("SimpleDateFormat")
	private void printScreen(Context context) {
		shell = new RootShell();
		try {
			// If starting su throws, process stays null and the user is later told that root is
			// required.
			process = Runtime.getRuntime().exec("su ");
		} catch (IOException io) {
			io.printStackTrace();
		}

		// The save location must exist and have free space before a capture is tried; each failure
		// shows its own toast.
		if (!FileUtils.checkSaveLocationExists()) {
			Toast.makeText(context, "SD卡不存在, 截图功能无法使用.", Toast.LENGTH_LONG).show();
		} else if (!isSDFreeSize()) {
			Toast.makeText(context, "SD卡空间已满, 截图功能无法使用.", Toast.LENGTH_LONG).show();
		} else {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File savedir = new File(FileUtils.SCREENSHOT_SAVEPATH);
				if (!savedir.exists()) {
					savedir.mkdirs();
				}
			}
			// Timestamp to the second in the file name, so captures taken in different seconds get
			// different files.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			String timeStamp = format.format(new Date());
			// 方法1--->保存到sdCard0即内置SD卡的目录下
			String command = "screencap -p /storage/sdcard0/screenshot/phoneassist_" + timeStamp + ".png" + "\n"
							// 方法2--->保存到FileUtils.SCREENSHOT_SAVEPATH目录下
							+ "screencap -p " + FileUtils.SCREENSHOT_SAVEPATH + "phoneassist_" + timeStamp + ".png";
			try {
				// Waits 1500 ms before sending the commands to the su process.
				Thread.sleep(1500);
				String[] commands = { command };
				if (process != null) {
					shell.invokeShellCmd(process, commands);
					Toast.makeText(context, "截屏图片已保存至" + FileUtils.SCREENSHOT_SAVEPATH + "目录下", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(context, "截图失败，您的手机需要获取root最高权限！", Toast.LENGTH_SHORT).show();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 工具方法,用于判断SD卡是否有空间 作用于截屏之前 **/
	private boolean isSDFreeSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(path.getPath());
		long blockSize = sf.getBlockSize();
		long freeBlocks = sf.getAvailableBlocks();
		// True when at least one whole KB is free. Example: one free 4096-byte block gives 4 KB,
		// times 20 is 80, so true; one free 512-byte block gives 0 KB, so false.
		return ((freeBlocks * blockSize / 1024) * 20) > 0 ? true : false;
	}
}
