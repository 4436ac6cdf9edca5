/*
 * On a new thread, binds a ServerSocket to PORT, accepts one connection and passes that
 * connection's output stream to the listener. Both sockets live in fields shared between that
 * thread and close(). close() also runs when binding, accepting or getting the stream throws.
 */
package com.rensavik.androidbox.common;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 快传发送端：在固定端口等待接收端连上，连上后把输出流交给监听者
 */
public class SocketServer {

	/**
	 * 快传端口，与 SocketClient 一致
	 */
	static final int PORT = 5045;

	private ServerSocket serverSocket;
	private Socket socket;

	public interface SocketListener {
		void onSend(OutputStream ous);
	}

	/**
	 * 在新线程中等待一个连接，然后回调 onSend
	 */
	public void dealMessage(final SocketListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					serverSocket = new ServerSocket();
					// Address reuse only takes effect if set before bind, so this call must stay
					// ahead of the bind on the next line.
					serverSocket.setReuseAddress(true);
					serverSocket.bind(new InetSocketAddress(PORT));
					socket = serverSocket.accept();
					// The accepted socket stays open after onSend returns; the caller ends the
					// connection with close().
					listener.onSend(socket.getOutputStream());
				} catch (IOException e) {
					e.printStackTrace();
					close();
				}
			}
		}.start();
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
