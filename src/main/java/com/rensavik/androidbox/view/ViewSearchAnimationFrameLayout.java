/*
 * Draws a search ripple with three full-size translucent circles stacked in the frame. Each ring
 * scales from 30% to full size while fading to transparent, repeating without end. startAnimation
 * schedules the ring starts with postDelayed and keeps each pending Runnable in starts.
 * stopAnimation cancels the ones not yet run, then clears and hides every ring. Because
 * startAnimation calls stopAnimation first, a second call restarts the ripple rather than layering
 * another one.
 */
package com.rensavik.androidbox.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 面对面快传搜索时的波纹动画：几个圆环从中心依次放大、淡出
 */
public class ViewSearchAnimationFrameLayout extends FrameLayout {
	private static final int RING_COUNT = 3;
	private static final long DURATION = 2400;

	/**
	 * Created once in init and reused by every start.
	 */
	private final View[] rings = new View[RING_COUNT];
	// 尚未开始的圆环
	private final List<Runnable> starts = new ArrayList<Runnable>();

	public ViewSearchAnimationFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		for (int i = 0; i < RING_COUNT; i++) {
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(0x3390CAF9);
			circle.setStroke((int) (2 * density), 0xFF90CAF9);
			View ring = new View(context);
			ring.setBackgroundDrawable(circle);
			// Each ring stays hidden until its delayed start runs.
			ring.setVisibility(View.INVISIBLE);
			addView(ring, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			rings[i] = ring;
		}
	}

	/**
	 * 开始波纹动画
	 */
	public void startAnimation() {
		stopAnimation();
		for (int i = 0; i < RING_COUNT; i++) {
			final View ring = rings[i];
			// 各圆环错开起点
			Runnable start = new Runnable() {
				@Override
				public void run() {
					AnimationSet set = new AnimationSet(true);
					// The pivot is at the ring's center so it grows outward from the middle.
					ScaleAnimation scale = new ScaleAnimation(0.3f, 1f, 0.3f, 1f,
							Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					scale.setRepeatCount(Animation.INFINITE);
					AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
					alpha.setRepeatCount(Animation.INFINITE);
					set.addAnimation(scale);
					set.addAnimation(alpha);
					set.setDuration(DURATION);
					// ignored by a phone (the children repeat), but Robolectric's animation runner
					// loops at one instant on a set whose children repeat unless the set does too
					set.setRepeatCount(Animation.INFINITE);
					set.setInterpolator(new LinearInterpolator());
					ring.setVisibility(View.VISIBLE);
					ring.startAnimation(set);
					// A start that has run removes itself, leaving only pending ones in starts.
					starts.remove(this);
				}
			};
			starts.add(start);
			// Ring i starts after DURATION * i / RING_COUNT, that is 0, 800 and 1600 ms, spacing
			// the rings evenly over one cycle.
			postDelayed(start, DURATION * i / RING_COUNT);
		}
	}

	/**
	 * 停止波纹动画
	 */
	public void stopAnimation() {
		for (Runnable start : starts) {
			removeCallbacks(start);
		}
		// Cleared after cancelling so a later stop does not act on runnables that already ran.
		starts.clear();
		for (View ring : rings) {
			ring.clearAnimation();
			ring.setVisibility(View.INVISIBLE);
		}
	}
}
