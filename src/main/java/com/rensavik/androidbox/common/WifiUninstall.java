/*
 * Holds one package name string, stored and returned unchanged.
 */
package com.rensavik.androidbox.common;

public class WifiUninstall {
	String pack_name;

	public String getPack_name() {
		return pack_name;
	}

	public void setPack_name(String pack_name) {
		this.pack_name = pack_name;
	}

}
