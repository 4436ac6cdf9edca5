package com.rensavik.androidbox.gametools;

/**
 * Download callbacks: starDownload receives the URL, the others a task id.
 */
public interface DownloadListener {
	void starDownload(String url);

	void onDownloading(Object id);

	void onError(Object id, boolean isHide);

	void onCancel(Object id);

	void onDone(Object id);

	void onStop(Object id);

}
