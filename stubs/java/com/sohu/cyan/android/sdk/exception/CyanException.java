// Stand-in for the Sohu Changyan comment SDK's error (com.sohu.cyan.android.sdk.exception.CyanException).
package com.sohu.cyan.android.sdk.exception;

public class CyanException extends Exception {

	private static final long serialVersionUID = 1L;

	public String error_msg;

	public CyanException(String errorMsg) {
		super(errorMsg);
		this.error_msg = errorMsg;
	}
}
