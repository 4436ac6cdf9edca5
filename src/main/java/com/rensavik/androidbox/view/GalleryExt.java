/*
 * Makes a Gallery move one item per fling: onFling sends a direction key to onKeyDown instead of
 * scrolling by the fling's speed.
 */
package com.rensavik.androidbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 每次滑动只翻一页的 Gallery（横幅、大图浏览）
 */
@SuppressWarnings("deprecation")
public class GalleryExt extends Gallery {

	public GalleryExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 用方向键事件代替惯性滑动，一次只移动一项
		int keyCode;
		// A rightward swipe shows the previous item; missing events count as leftward, showing the
		// next.
		if (e1 != null && e2 != null && e2.getX() > e1.getX()) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(keyCode, null);
		return true;
	}
}
