/*
 * Callbacks for one file transfer: its start, its byte progress against the declared total, and
 * its end.
 */
package com.rensavik.androidbox.common;

public interface DataTransferListener {

	public void onBegin(ShareFileEntity appItem);

	public void onEnd(ShareFileEntity appItem);

	public void onProgress(ShareFileEntity appItem, long progress, long total);

}
