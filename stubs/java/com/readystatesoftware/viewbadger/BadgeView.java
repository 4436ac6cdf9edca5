// Stand-in for the android-viewbadger library (com.readystatesoftware.viewbadger.BadgeView): a small count badge, used here as a view in a layout.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.TextView;

public class BadgeView extends TextView {

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// the badge look: white bold text on a red rounded background, unless the layout gives one
		float density = getResources().getDisplayMetrics().density;
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(Color.WHITE);
		setPadding((int) (5 * density), 0, (int) (5 * density), 0);
		if (getBackground() == null) {
			float r = 8 * density;
			ShapeDrawable bg = new ShapeDrawable(new RoundRectShape(new float[] { r, r, r, r, r, r, r, r }, null, null));
			bg.getPaint().setColor(Color.parseColor("#CCFF0000"));
			setBackgroundDrawable(bg);
		}
	}
}
