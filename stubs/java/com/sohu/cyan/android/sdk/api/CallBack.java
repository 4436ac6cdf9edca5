// Stand-in for the Sohu Changyan comment SDK's login callback (com.sohu.cyan.android.sdk.api.CallBack).
package com.sohu.cyan.android.sdk.api;

import com.sohu.cyan.android.sdk.exception.CyanException;

public interface CallBack {

	void success();

	void error(CyanException e);
}
