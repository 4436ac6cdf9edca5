// Stand-in for the Sohu Changyan comment SDK's request listener (com.sohu.cyan.android.sdk.http.CyanRequestListener).
package com.sohu.cyan.android.sdk.http;

import com.sohu.cyan.android.sdk.exception.CyanException;

public interface CyanRequestListener<T> {

	void onRequestSucceeded(T data);

	void onRequestFailed(CyanException e);
}
