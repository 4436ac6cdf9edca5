/*
 * Shows a loading dialog whose message can be changed after creation. The constructor inflates the
 * layout, keeps its text view, and sets up a centered, undimmed, fully opaque window.
 */
package com.rensavik.androidbox.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.rensavik.androidbox.R;

public class LoadingDialog extends Dialog {
	private WindowManager.LayoutParams lp;
	private LayoutInflater inflater;
	private TextView loadtext;
	private Context mContext;

	public LoadingDialog(Context context) {
		super(context, R.style.Dialog);
		mContext = context;
		// 获取布局解析器和布局
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.loadingdialog, null);
		loadtext = (TextView) contentView.findViewById(R.id.loading_text);
		setContentView(contentView);

		// Gravity, dim and alpha changes are applied by passing the edited attributes back through
		// setAttributes.
		lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;// 居中
		lp.dimAmount = 0f; // 无背景
		lp.alpha = 1f; // 不透明
		getWindow().setAttributes(lp);
	}

	public void setLoadText(String str) {
		loadtext.setText(str);
	}
}
