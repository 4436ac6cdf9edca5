/*
 * Draws a progress line in three parts along the vertical center: a reached bar, a label, and a
 * thinner unreached bar running to the right edge. The label holds the percent and, optionally,
 * the downloaded size. setProgress clamps to 0..100, and each setter only stores its value and
 * invalidates. onDraw recomputes every position from the current width and text, so nothing is
 * cached between frames. The measured height is the text's line height plus vertical padding.
 */
package com.rensavik.androidbox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 带数字的下载进度条：已完成段、"NN%(x.xxM)" 文字、未完成段，进度 0-100
 */
public class NumberProgressBar extends View {
	private static final int MAX = 100;

	private int progress = 0;
	private double downloadedSize = 0;
	private int reachedBarColor = 0xFF70A800;
	private int unreachedBarColor = 0xFFCCCCCC;
	private int textColor = 0xFF70A800;

	private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final float reachedBarHeight;
	private final float unreachedBarHeight;
	private final float textOffset;

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Bar heights and the gap around the label scale with density; text size uses
		// scaledDensity so it follows the user's font size setting.
		float density = context.getResources().getDisplayMetrics().density;
		float scaled = context.getResources().getDisplayMetrics().scaledDensity;
		reachedBarHeight = 1.5f * density;
		unreachedBarHeight = 1.0f * density;
		textOffset = 3f * density;
		textPaint.setTextSize(10 * scaled);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize respects the parent's limit but asks for at least one text line plus
		// padding.
		int minHeight = (int) Math.ceil(textPaint.descent() - textPaint.ascent())
				+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(Math.max(minHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String text = progress + "%";
		// The size is printed with Java's default double formatting, so 3.5 at 45% gives
		// 45%(3.5M); zero or less leaves just the percent.
		if (downloadedSize > 0) {
			text = text + "(" + downloadedSize + "M)";
		}
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float width = right - left;
		float centerY = getHeight() / 2f;
		float textWidth = textPaint.measureText(text);

		// 已完成段
		float reachedEnd = left + (width - textWidth - 2 * textOffset) * progress / MAX;
		if (reachedEnd > left) {
			reachedPaint.setColor(reachedBarColor);
			rect.set(left, centerY - reachedBarHeight / 2, reachedEnd, centerY + reachedBarHeight / 2);
			canvas.drawRect(rect, reachedPaint);
		}
		// 文字
		float textStart = reachedEnd > left ? reachedEnd + textOffset : left;
		if (textStart + textWidth > right) {
			textStart = right - textWidth;
		}
		textPaint.setColor(textColor);
		// ascent is negative, so this baseline puts the text's vertical middle on centerY.
		float textY = centerY - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, textStart, textY, textPaint);
		// 未完成段
		float unreachedStart = textStart + textWidth + textOffset;
		if (unreachedStart < right) {
			unreachedPaint.setColor(unreachedBarColor);
			rect.set(unreachedStart, centerY - unreachedBarHeight / 2, right, centerY + unreachedBarHeight / 2);
			canvas.drawRect(rect, unreachedPaint);
		}
	}

	public void setProgress(int progress) {
		if (progress > MAX) {
			progress = MAX;
		}
		if (progress < 0) {
			progress = 0;
		}
		this.progress = progress;
		invalidate();
	}

	/**
	 * 已下载大小（M）
	 */
	public void setTotalsize(double downloadedSize) {
		this.downloadedSize = downloadedSize;
		invalidate();
	}

	public void setProgressTextColor(int textColor) {
		this.textColor = textColor;
		invalidate();
	}

	public void setReachedBarColor(int reachedBarColor) {
		this.reachedBarColor = reachedBarColor;
		invalidate();
	}
}
