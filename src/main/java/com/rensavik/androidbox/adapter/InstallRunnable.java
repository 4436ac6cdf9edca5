/*
 * Installs the APK at the path its InstallClickListener holds when the thread runs.
 */
package com.rensavik.androidbox.adapter;

import com.rensavik.androidbox.gametools.ApkUtil;

class InstallRunnable implements Runnable {
	final InstallClickListener listener;

	InstallRunnable(InstallClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		ApkUtil.install(this.listener.apkPath);
	}
}
