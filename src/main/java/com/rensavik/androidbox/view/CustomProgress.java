/*
 * Draws a progress bar with a centered black label that shows the percent done and the megabytes
 * done. Each constructor prepares the paint from a dimension resource. onDraw rebuilds the label
 * from the current progress and the total size set through setsize, then measures and centers it.
 * The label is rebuilt on every draw, so a progress change needs no separate text update.
 */
package com.rensavik.androidbox.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.rensavik.androidbox.R;

import java.math.BigDecimal;

public class CustomProgress extends ProgressBar {
	String text;
	double totalsize;
	Paint mPaint;

	public CustomProgress(Context context) {
		super(context);
		initPaint();
	}

	public CustomProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public CustomProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}


	@SuppressLint("DrawAllocation")
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		setText();
		Rect rect = new Rect();
		this.mPaint.getTextBounds(this.text, 0, this.text.length(), rect);
		// Subtracting the text bounds' center rather than using the origin centers the glyphs both
		// ways; y is a baseline, so this moves it by half the text's height.
		int x = (getWidth() / 2) - rect.centerX();
		int y = (getHeight() / 2) - rect.centerY();
		canvas.drawText(this.text, x, y, this.mPaint);
	}

	private void initPaint() {
		this.mPaint = new Paint();
		this.mPaint.setColor(Color.BLACK);
		float textSize = getResources().getDimension(R.dimen.customsize);
		this.mPaint.setTextSize(textSize);
	}

	private void setText() {
		setText(getProgress());
	}

	private void setText(int progress) {
		// Integer division truncates the percent; progress 33 with max 200 gives 16.
		int percent = progress * 100 / getMax();
		// The size done treats progress as a count out of 100 and rounds half-up to two places;
		// totalsize 50.0 at progress 30 gives 15.0, so the label reads "30%(15.0M)" when max is
		// 100.
		double doneSizeMb = new BigDecimal(this.totalsize / 100.0D * progress).setScale(2,
				BigDecimal.ROUND_HALF_UP).doubleValue();
		this.text = String.valueOf(percent) + "%(" + doneSizeMb + "M)";
	}

	public void setsize(double size) {
		this.totalsize = size;
	}
}
