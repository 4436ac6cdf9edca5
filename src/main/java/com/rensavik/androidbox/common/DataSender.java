/*
 * Sends queued files one at a time. Each item opens a SocketServer, writes a text header and then
 * the file bytes, and posts begin, progress and end to an optional listener on the main thread.
 * mWorkState and the main-thread handler keep the queue in order, so an item starts only after the
 * previous send has finished and reset the state.
 */
package com.rensavik.androidbox.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class DataSender {

	/**
	 * 可用，未工作
	 */
	public static final int STATE_IDLE = 0;
	/**
	 * 当前工作状态
	 */
	public static final int STATE_BUSY = 1;

	public static final int WHAT_SEND = 2;

	public static final String END_SYMBOL = "\r\n";

	/**
	 * The list is static and each constructor replaces it, so every DataSender reads the list of
	 * the most recently constructed one.
	 */
	public static List<ShareFileEntity> mSendList;

	private int mWorkState;

	private DataTransferListener mDataListener;

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_SEND) {
				// Only the head item is taken; the others wait until the finished send posts
				// WHAT_SEND again.
				if (mWorkState == STATE_IDLE && !mSendList.isEmpty()) {
					sendEvent(mSendList.remove(0));
				}
			}
		}
	};

	public DataSender(DataTransferListener listener) {
		mSendList = new ArrayList<ShareFileEntity>();
		mWorkState = STATE_IDLE;
		mDataListener = listener;
	}

	public void sendApp(List<ShareFileEntity> list) {
		mSendList.addAll(list);
		if (mWorkState == STATE_IDLE) {
			handler.sendEmptyMessage(WHAT_SEND);
		}
	}

	/**
	 * The state is set to busy at once, so further WHAT_SEND messages do nothing. The idle reset
	 * is posted to the handler so it happens on the main thread. sendBodyApp catches its own
	 * exceptions, so a failed file still closes the server and the queue moves on.
	 */
	private void sendEvent(final ShareFileEntity appItem) {
		mWorkState = STATE_BUSY;
		final SocketServer server = new SocketServer();
		server.dealMessage(new SocketServer.SocketListener() {
			@Override
			public void onSend(OutputStream ous) {
				sendHeadApp(ous, appItem);
				sendBodyApp(ous, appItem);
				server.close();
				handler.post(new Runnable() {
					@Override
					public void run() {
						mWorkState = STATE_IDLE;
						if (!mSendList.isEmpty()) {
							handler.sendEmptyMessage(WHAT_SEND);
						}
					}
				});
			}
		});
	}

	private void sendHeadApp(OutputStream out, final ShareFileEntity appItem) {
		if (mDataListener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mDataListener.onBegin(appItem);
				}
			});
		}

		// Each header line is key:value ended by CRLF, followed by an empty line, and the keys are
		// the ones DataReceiver.parseHead looks for. PrintWriter does not throw exceptions for
		// write errors.
		PrintWriter pw = new PrintWriter(out);
		pw.print("name:" + appItem.getGamename() + END_SYMBOL);
		pw.print("packageName:" + appItem.getPackagename() + END_SYMBOL);
		pw.print("vision:" + appItem.getVersion() + END_SYMBOL);
		pw.print("sizeleng:" + appItem.getSizelength() + END_SYMBOL);
		pw.print("filepath:" + appItem.getFilepath() + END_SYMBOL);
		pw.print(END_SYMBOL);
		pw.flush();
	}

	private void sendBodyApp(OutputStream out, final ShareFileEntity appItem) {
		int bufferLen = 32768;
		FileInputStream ins = null;
		try {
			byte[] buffer = new byte[bufferLen];
			ins = new FileInputStream(appItem.getFilepath());
			int len;
			long totalSize = 0;
			while ((len = ins.read(buffer)) > 0) {
				out.write(buffer, 0, len);
				totalSize += len;
				if (mDataListener != null) {
					final long dataSize = totalSize;
					handler.post(new Runnable() {
						@Override
						public void run() {
							mDataListener.onProgress(appItem, dataSize, appItem.getSizelength());
						}
					});
				}
			}

			out.flush();
			out.close();
			ins.close();

			if (mDataListener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						mDataListener.onEnd(appItem);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

}
