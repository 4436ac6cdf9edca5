/*
 * Draws a circular progress indicator. onDraw fits the largest square inside the padding, draws a
 * full light gray ring, then an orange arc whose sweep is the progress in degrees, and centers the
 * text inside. The setters only store a value and invalidate.
 */
package com.rensavik.androidbox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度：灰色底环上画 progress 度（0-360）的弧，中间写文字
 */
public class ProgressWheel extends View {
	private int progress = 0;
	private String text = "";

	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF circleBounds = new RectF();
	private final float barWidth;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		barWidth = 4 * density;
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(barWidth);
		rimPaint.setColor(0xFFDDDDDD);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);
		barPaint.setColor(0xFFFF8A00);
		textPaint.setColor(0xFF333333);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.min(w, h);
		// Bounds are inset by half the stroke width because a stroke is centered on its path; with
		// w 100 and h 80 the square is 80, placed 10 pixels in from the left padding.
		float left = getPaddingLeft() + (w - size) / 2 + barWidth / 2;
		float top = getPaddingTop() + (h - size) / 2 + barWidth / 2;
		circleBounds.set(left, top, left + size - barWidth, top + size - barWidth);
		canvas.drawArc(circleBounds, 360, 360, false, rimPaint);
		// 从 12 点方向顺时针
		canvas.drawArc(circleBounds, -90, progress, false, barPaint);
		if (text != null && text.length() > 0) {
			// ascent is negative, so this baseline centers the text vertically in the ring.
			float y = circleBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
			canvas.drawText(text, circleBounds.centerX(), y, textPaint);
		}
	}

	/**
	 * 进度，单位为度（0-360）
	 */
	public void setProgress(int progress) {
		// The value is used as the sweep angle unchanged.
		this.progress = progress;
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}
}
