/*
 * Plays a click effect on a view: it grows to twice its size while fading out, then is restored to
 * full size and opacity before the optional callback receives the view.
 */
package com.rensavik.androidbox.view;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class ButtonClickAnimationUtil {
	public static void animateClickView(final View v,final ClickAnimation callback){
		int scaleSize = 2;
    	ViewPropertyAnimator.animate(v).scaleX(scaleSize).scaleY(scaleSize).alpha(0).setListener(new AnimatorListenerAdapter() {
    		
    		@Override
    		public void onAnimationEnd(Animator animation) {
    			// The reset runs before the callback, so the callback sees the view back at its
    			// resting size and opacity.
    			ViewHelper.setScaleX(v, 1);
    			ViewHelper.setScaleY(v, 1);
    			ViewHelper.setAlpha(v, 1);
    			if (callback != null) {
					callback.onClick(v);
				}
    			super.onAnimationEnd(animation);
    		}
		});
	}
	public interface ClickAnimation{
		void onClick(View parent);
	}
}
