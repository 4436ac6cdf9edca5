package com.rensavik.androidbox.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 底部弹出的菜单：0 设置，1 检查更新，2 意见反馈，3 退出，4 取消
 */
public class ActionSheetView {

	public interface OnActionSheetSelected {
		void onClick(int whichButton);
	}

	private static final String[] ITEMS = { "设置", "检查更新", "意见反馈", "退出" };

	public static Dialog showSheet(Context context,
			final OnActionSheetSelected actionSheetSelected, OnCancelListener cancelListener) {
		final Dialog dlg = new Dialog(context);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		float density = context.getResources().getDisplayMetrics().density;
		int margin = (int) (8 * density);
		int itemHeight = (int) (48 * density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(margin, margin, margin, margin);

		LinearLayout group = new LinearLayout(context);
		group.setOrientation(LinearLayout.VERTICAL);
		group.setBackgroundDrawable(roundRect(Color.WHITE, density));
		for (int i = 0; i < ITEMS.length; i++) {
			if (i > 0) {
				View line = new View(context);
				line.setBackgroundColor(0xFFDDDDDD);
				group.addView(line, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
			group.addView(item(context, dlg, actionSheetSelected, ITEMS[i], i, density),
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
		}
		layout.addView(group, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView cancel = item(context, dlg, actionSheetSelected, "取消", 4, density);
		cancel.setBackgroundDrawable(pressable(density));
		cancel.getPaint().setFakeBoldText(true);
		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
		cancelParams.topMargin = margin;
		layout.addView(cancel, cancelParams);

		dlg.setContentView(layout);
		Window w = dlg.getWindow();
		w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		w.setGravity(Gravity.BOTTOM);
		w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dlg.setCanceledOnTouchOutside(true);
		if (cancelListener != null) {
			dlg.setOnCancelListener(cancelListener);
		}
		dlg.show();
		return dlg;
	}

	private static TextView item(Context context, final Dialog dlg,
			final OnActionSheetSelected actionSheetSelected, String text, final int which,
			float density) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextSize(16);
		tv.setTextColor(which == 3 ? 0xFFE74C3C : 0xFF007AFF);
		tv.setGravity(Gravity.CENTER);
		tv.setClickable(true);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionSheetSelected.onClick(which);
				dlg.dismiss();
			}
		});
		return tv;
	}

	private static GradientDrawable roundRect(int color, float density) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		d.setCornerRadius(6 * density);
		return d;
	}

	private static StateListDrawable pressable(float density) {
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_pressed }, roundRect(0xFFDDDDDD, density));
		d.addState(new int[0], roundRect(Color.WHITE, density));
		return d;
	}
}
