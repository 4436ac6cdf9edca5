/*
 * Wraps a stream so that each single-byte read waits at most timeout milliseconds for data,
 * checked through available(), before throwing IOException "Timeout".
 */
package com.rensavik.androidbox.gametools;

import java.io.IOException;
import java.io.InputStream;

public class TimeoutInputStream extends InputStream {

	InputStream is;
	int timeout;
	
	public TimeoutInputStream(InputStream is, int timeout){
		this.is = is;
		this.timeout = timeout;
	}
	
	@Override
	public int read() throws IOException{
		long starttime = System.currentTimeMillis();
		// The loop spins without sleeping while it waits.
		while(is.available() < 1){
			long time = System.currentTimeMillis();
			if(time - starttime > timeout){
				throw new IOException("Timeout");
			}
		}
		return is.read();
	}
	
}
