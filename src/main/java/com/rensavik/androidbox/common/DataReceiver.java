/*
 * Receives one file over a socket and stores it in a directory, posting begin, progress and end to
 * an optional listener on the main thread. The constructor registers itself with a SocketClient,
 * which then hands receive the incoming stream. receive reads a header that ends in a blank line,
 * parses its key:value lines into a ShareFileEntity, writes the body bytes already in the buffer,
 * then copies the rest of the stream into a file named from the header.
 */
package com.rensavik.androidbox.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DataReceiver implements SocketClient.SocketListener {

	private String mStoreDir;
	private DataTransferListener mDataListener;

	private Handler handler;

	/**
	 * The object is registered with the client before storeDir is checked, so the
	 * IllegalArgumentException comes only after that registration. mkdirs returns false when the
	 * directory already exists, so isDirectory decides in that case.
	 */
	public DataReceiver(String ipString, String storeDir, DataTransferListener listener) {
		mStoreDir = storeDir;
		mDataListener = listener;
		handler = new Handler(Looper.getMainLooper());
		SocketClient client = new SocketClient(ipString);
		client.dealMessage(DataReceiver.this);

		if (TextUtils.isEmpty(mStoreDir)) {
			throw new IllegalArgumentException("storeDir must be valid");
		}
		else {
			File dir = new File(mStoreDir);
			if (!dir.mkdirs() && !dir.isDirectory()) {
				throw new IllegalArgumentException("storeDir must be valid");
			}
		}
	}

	@Override
	public void receive(InputStream ins) {
		int bufferLen = 32768;
		byte[] buffer = new byte[bufferLen];
		FileOutputStream fos = null;
		String filePath = null;
		try {
			// The header is parsed only from this first chunk of up to 32768 bytes, read until the
			// blank line has arrived, so it must fit inside it.
			int len = readHead(ins, buffer);
			// A stream that ends before any byte arrives gives len 0, and the method then ends
			// with no callbacks and no file.
			if (len > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0, len);
				BufferedReader br = new BufferedReader(new InputStreamReader(bais));
				ShareFileEntity appItem = parseHead(br, buffer);

				if (mDataListener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							mDataListener.onBegin(appItem);
						}
					});
				}

				int begin = Utils.locationAfterCRLFCRLF(buffer, 0);
				// These are the body bytes that came in with the header. With len 500 and the
				// blank line ending at offset 120, the first 380 body bytes are at
				// buffer[120..499].
				int lastLen = begin < len ? len - begin : 0;

				String appName = appItem.getGamename().trim();
				appName = Utils.genValidateFileName(appName, "");
				String fileType = Utils.getFileExtension(appItem.getFilepath());
				// The file name is the trimmed, sanitized game name plus the extension of the
				// sender's file path, joined by a dot.
				String fileName = appName + "." + fileType;

				if (mStoreDir.endsWith(File.separator)) {
					filePath = mStoreDir + fileName;
				}
				else {
					filePath = mStoreDir + File.separatorChar + fileName;
				}

				filePath = Utils.genUniqueFilePath(filePath);
				fos = new FileOutputStream(filePath);
				fos.write(buffer, begin, lastLen);
				fos.flush();

				// Counts the lastLen bytes written from the first chunk plus the bytes from later
				// reads.
				long totalSize = lastLen;
				while ((len = ins.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
					totalSize += len;

					if (mDataListener != null) {
						final long progress = totalSize;
						handler.post(new Runnable() {
							@Override
							public void run() {
								mDataListener.onProgress(appItem, progress, appItem.getSizelength());
							}
						});
					}
				}

				fos.flush();
				fos.close();
				bais.close();
				ins.close();

				if (mDataListener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							mDataListener.onEnd(appItem);
						}
					});
				}

				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A transfer broken off midway leaves no partial file behind.
			if (fos != null) {
				new File(filePath).delete();
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Fills buf from the start until the header terminator appears, the buffer is full or the
	 * stream ends, and returns the number of bytes read.
	 */
	private static int readHead(InputStream ins, byte[] buf) throws IOException {
		int len = 0;
		int n;
		while (len < buf.length && (n = ins.read(buf, len, buf.length - len)) > 0) {
			len += n;
			// buf is new for each transfer, so the bytes past len are still zero.
			if (Utils.locationAfterCRLFCRLF(buf, 0) >= 0) {
				break;
			}
		}
		return len;
	}

	/**
	 * Reads lines until the first blank one. The key is the trimmed text before the first colon
	 * and the value is the trimmed rest, so a value may itself contain colons. Lines with no colon
	 * and unknown keys are skipped, and a repeated key keeps its last value. A non-numeric
	 * sizeleng throws NumberFormatException, which receive catches before any file is opened.
	 */
	private ShareFileEntity parseHead(BufferedReader br, byte[] buf) throws IOException {
		ShareFileEntity appItem = new ShareFileEntity();
		String nameStr = "name";
		String packageNameStr = "packageName";
		String versionStr = "vision";
		String sizelengStr = "sizeleng";
		String filepathStr = "filepath";
		String line = br.readLine();
		while (line != null && line.trim().length() > 0) {
			int index = line.indexOf(':');
			if (index >= 0) {
				if (line.substring(0, index).trim().equals(nameStr)) {
					appItem.setGamename(line.substring(index + 1).trim());
				}

				if (line.substring(0, index).trim().equals(packageNameStr)) {
					appItem.setPackagename(line.substring(index + 1).trim());
				}

				if (line.substring(0, index).trim().equals(versionStr)) {
					appItem.setVersion(line.substring(index + 1).trim());
				}

				if (line.substring(0, index).trim().equals(sizelengStr)) {
					appItem.setSizelength(Long.parseLong(line.substring(index + 1).trim()));
				}

				if (line.substring(0, index).trim().equals(filepathStr)) {
					appItem.setFilepath(line.substring(index + 1).trim());
				}
			}
			line = br.readLine();
		}

		return appItem;
	}
}
