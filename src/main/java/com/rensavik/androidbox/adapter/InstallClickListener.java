/*
 * Click handler for a downloaded row's install button; it picks how to install from the file
 * extension, running .apk installs on a new thread through InstallRunnable.
 */
package com.rensavik.androidbox.adapter;

import android.view.View;
import android.widget.RelativeLayout;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.gametools.ApkUtil;

class InstallClickListener implements View.OnClickListener {
	private View rowView;
	String apkPath;

	final DownedAdapter downedAdapter;

	InstallClickListener(
			DownedAdapter downedAdapter) {
		this.downedAdapter = downedAdapter;
	}

	public View.OnClickListener setData(String apkPath, View rowView) {
		this.apkPath = apkPath;
		this.rowView = rowView;
		return this;
	}

	@Override
	public void onClick(View v) {
		RelativeLayout relative = ((RelativeLayout) rowView
				.findViewById(R.id.btns_box));
		// A path ending in neither .apk nor .zip does nothing, and any exception, including one
		// from a null path, is ignored.
		try {
			if (apkPath.endsWith(".apk")) {
				new Thread(new InstallRunnable(this)).start();

			} else if (apkPath.endsWith(".zip")) {
				ApkUtil.install(apkPath, relative);
			}
		} catch (Exception ex) {

		}
	}
}
