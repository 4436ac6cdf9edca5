/*
 * Draws a TextView whose left compound drawable and text are centered together: onDraw forces left
 * horizontal gravity, measures icon, padding and text, then shifts the canvas so that block sits
 * in the middle.
 */
package com.rensavik.androidbox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 左侧图标与文字一起居中显示的 TextView
 */
public class DrawableCenterTextView extends TextView {

	public DrawableCenterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable[] drawables = getCompoundDrawables();
		Drawable drawableLeft = drawables[0];
		if (drawableLeft != null) {
			// 文字须靠左排，整体再平移
			int gravity = getGravity();
			if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.LEFT) {
				setGravity(Gravity.LEFT | (gravity & Gravity.VERTICAL_GRAVITY_MASK));
			}
			// 图标宽 + 间距 + 文字宽，整体平移到中间
			float textWidth = getPaint().measureText(getText().toString());
			int drawablePadding = getCompoundDrawablePadding();
			int drawableWidth = drawableLeft.getIntrinsicWidth();
			float bodyWidth = textWidth + drawableWidth + drawablePadding;
			canvas.save();
			// Example: width 300, block 100, left padding 10 shifts by (300-100)/2-10 = 90;
			// padding is subtracted because left-gravity layout already starts after it.
			canvas.translate((getWidth() - bodyWidth) / 2 - getPaddingLeft(), 0);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}
}
