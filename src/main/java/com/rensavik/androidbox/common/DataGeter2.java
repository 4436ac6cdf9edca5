/*
 * Contract for fetching general, list and comment data from arrays of request parameters; each
 * method returns nothing, so results must arrive through the callback.
 */
package com.rensavik.androidbox.common;

import android.content.Context;

public interface DataGeter2 {
	void getData(String[][] pairs, GetDataBackcall getDataBackcall, Context context);
	
	void getListData(String[][] pairs, GetDataBackcall getDataBackcall, Context context);
	
	void getCommentData(String[][] pairs, GetDataBackcall getDataBackcall, Context context);
	
}
