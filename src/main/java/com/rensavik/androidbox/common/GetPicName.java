/*
 * Holds an array of existing file names, stored and returned as given without copying.
 */
package com.rensavik.androidbox.common;

public class GetPicName {

	String[] existFileName;

	public String[] getExistFileName() {
		return existFileName;
	}

	public void setExistFileName(String[] existFileName) {
		this.existFileName = existFileName;
	}

}
