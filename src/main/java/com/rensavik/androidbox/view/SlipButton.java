/*
 * A two-state slide switch drawn from four bitmaps. nowChoose holds the state and nowX the knob
 * position. onDraw picks the background from nowX and places the knob from either the finger or
 * the state. The touch listener tracks drags and settles the state on release, while a tap falls
 * through to the click listener, which toggles. A registered OnChangedListener receives the new
 * state.
 */
package com.rensavik.androidbox.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rensavik.androidbox.R;

public class SlipButton extends View implements View.OnTouchListener {

	private boolean nowChoose = false;// 记录当前按钮是否打开,true为打开,false为关闭
	private boolean onSlip = false;// 记录用户是否在滑动的变量
	private float downX, nowX;// 按下时的x,当前的x
	private Rect knobOffRect, knobOnRect;// 关闭和打开状态下滑块所在的区域

	private OnChangedListener changedLis;
	private Bitmap bgOn, bgOff, slipBtn,slipBtnOff;// 开关背景
	private Bitmap currentKnob;
	private boolean isChgLsnOn = false;// 是否设置监听

	public SlipButton(Context context) {
		super(context);
		init();
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		// 载入图片资源
		bgOn = BitmapFactory.decodeResource(getResources(),
				R.drawable.silp_bg_on);
		bgOff = BitmapFactory.decodeResource(getResources(),
				R.drawable.silp_bg_off);
		slipBtn = BitmapFactory.decodeResource(getResources(),
				R.drawable.silp_bg_btn);
		slipBtnOff = BitmapFactory.decodeResource(getResources(),
				R.drawable.silp_bg_btn_off);
		// currentKnob is the knob image actually drawn; onDraw swaps it between slipBtn and
		// slipBtnOff at the two ends.
		currentKnob = slipBtn;
		// 获得需要的Rect数据
		knobOffRect = new Rect(0, 0, slipBtn.getWidth(), slipBtn.getHeight());
		// onDraw uses only the left edge of each rect: 0 for off, and track width minus knob width
		// for on.
		knobOnRect = new Rect(bgOff.getWidth() - slipBtn.getWidth(), 0,
				bgOff.getWidth(), slipBtn.getHeight());
		setOnTouchListener(this);
		setOnClickListener(clickListener);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		float x;

		// The background switches at half the track width, so during a drag it flips when the
		// finger crosses the middle.
		if (nowX < (bgOn.getWidth() / 2)) {// 滑动到前半部分
			// The vertical offset centres the background on the knob: a 40-pixel knob and a
			// 30-pixel track give (40 - 30) / 2 = 5.
			canvas.drawBitmap(bgOff, 0, (slipBtn.getHeight() - bgOff
					.getHeight()) / 2, paint);// 画出关闭时的背景

		} else {// 滑动到后半部分
			canvas.drawBitmap(bgOn, 0, (slipBtn
					.getHeight() - bgOff.getHeight()) / 2, paint);// 画出打开时的背景

		}

		
		if (onSlip) {// 是否是在滑动状态,
			if (nowX >= bgOn.getWidth()) {// 是否划出指定范围,不能让滑块跑到外头,必须做这个判断
				x = bgOn.getWidth() - slipBtn.getWidth() / 2 + 5;// 减去滑块1/2的长度
			} else {
				// Centres the knob under the finger: with a 40-pixel knob, nowX 70 gives 70 - 20 -
				// 1 = 49.
				x = nowX - slipBtn.getWidth() / 2 - 1;
			}

		} else {// 非滑动状态
			if (nowChoose) {// 根据滑块状态来决定滑块的位置
				x = knobOnRect.left + 5;
			} else {
				x = knobOffRect.left - 1;
			}
		}
	
		
		// Rightmost knob position; a 100-pixel track and a 40-pixel knob give 60, so a knob in the
		// on state is drawn at 65.
		int maxKnobX=bgOn.getWidth()-slipBtn.getWidth();
		
		// The knob is clamped to the track. At or left of 0 it is drawn at -1 with the off image,
		// and past maxKnobX at maxKnobX + 5 with the on image. Between the two ends the last chosen image is
		// kept.
		if (x <= 0) {// 对滑块位置进行异常判断
			x = -1;
			currentKnob = slipBtnOff;
		} else if (x > maxKnobX) {
			x = maxKnobX+5;
			currentKnob = slipBtn;
		}
		canvas.drawBitmap(currentKnob, x, 1, paint);// 画出滑块
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 设置手动将当前的值传递到监听器中
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			onSlip = false;
			// A release within 2 pixels of the press counts as a tap: returning false here leaves
			// the state alone, so the view's own click handling runs the toggle.
			if (Math.abs((event.getX() - downX)) < 2) {
				return false;
			}
			boolean lastChoose = nowChoose;
			// The release position, not the knob, decides the state, and the listener hears about
			// it only when the state actually changes.
			if (event.getX() >= bgOn.getWidth() / 2) {
				nowChoose = true;
			} else {
				nowChoose = false;
			}
			if (isChgLsnOn) {
				if (lastChoose != nowChoose) {
					changedLis.OnChanged(nowChoose);
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			// A press right of the track or below the knob starts no drag; later moves still
			// update nowX and the background, but the knob stays at its state position.
			if (!(event.getX() > bgOn.getWidth() || event.getY() > slipBtn
					.getHeight())) {// 是否在滑动区内
				onSlip = true;
				downX = event.getX();
				nowX = downX;
			}
			// 按下事件不消费,交给点击处理
			return false;
		case MotionEvent.ACTION_MOVE:
			nowX = event.getX();
			break;

		}
		invalidate(); // 刷新绘制,重绘.
		return true;
	}

	/**
	 * 为按钮设置开关状态
	 */
	public void setOpenStatus() {
	    // Neither this method nor setCloseStatus redraws or notifies the listener, so a view
	    // already on screen keeps its old drawing until something invalidates it.
	    nowX = bgOn.getWidth();
        nowChoose = true;
	}

	/**
	 * 为按钮设置关闭状态
	 */
	public void setCloseStatus() {
		nowX = 0;
		nowChoose = false;
	}

	/**
	 * 当滑块状态改变时被回调
	 */
	public interface OnChangedListener {
		public void OnChanged(boolean CheckState);
	}

	/**
	 * 我们同时写了一个方法来给这个SlipButton注册一个滑块改变的时候被回调的方法
	 * 
	 * @param listener
	 */
	public void SetOnChangedListener(OnChangedListener listener) {
		// After registration, drags report only when the state flips, while clicks report every
		// toggle.
		isChgLsnOn = true;
		changedLis = listener;
	}

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A click flips the state and jumps nowX to one end, so onDraw shows the new side at
			// once.
			if (nowChoose == true) {
				nowChoose = false;
				nowX = 0;
			} else {
				nowChoose = true;
				nowX = bgOn.getWidth();
			}
			invalidate();//刷新
			if (isChgLsnOn) {
				changedLis.OnChanged(nowChoose);// 当监听事件不为空时将现在的选择情况回调到对应的方法中
			}
		}
	};
}
