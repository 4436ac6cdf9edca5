package com.rensavik.androidbox.gametools;

/**
 * Download callbacks: starDownload and onDone receive the local file path, onError a message
 * text, and the others null or false.
 */
public interface DownloadListener {
	void starDownload(String path);

	void onDownloading(Object msg);

	void onError(Object msg, boolean isDowning);

	void onCancel(Object msg);

	void onDone(Object msg);

	void onStop(Object msg);

}
