/*
 * Runs a background thread that keeps connecting to the given ip on SocketServer.PORT and hands
 * each connection's input stream to the listener. After receive returns, the socket is closed and
 * the loop connects again. A connect failure adds to a counter and pauses one second. Any
 * successful connect resets the counter, so the thread stops after 30 failures in a row or when
 * that pause is interrupted.
 */
package com.rensavik.androidbox.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 快传接收端：连到发送端（热点）的地址，每个连接收一个文件。
 * 发送端每个文件开一次连接，所以收完一个后再连，连续连不上时结束。
 */
public class SocketClient {

	private static final int RETRY_TIMES = 30;

	private String ip;

	public interface SocketListener {
		void receive(InputStream ins);
	}

	public SocketClient(String ip) {
		this.ip = ip;
	}

	public void dealMessage(final SocketListener listener) {
		new Thread() {
			@Override
			public void run() {
				int failed = 0;
				while (failed < RETRY_TIMES) {
					Socket socket = new Socket();
					try {
						socket.connect(new InetSocketAddress(ip, SocketServer.PORT), 5000);
						// Counts only consecutive failures, so a long run of received files never
						// uses up the 30 retries.
						failed = 0;
						listener.receive(socket.getInputStream());
					} catch (IOException e) {
						failed++;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							return;
						}
					} finally {
						try {
							// The socket closes as soon as receive returns, so the listener must
							// read everything it needs inside receive.
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}.start();
	}
}
