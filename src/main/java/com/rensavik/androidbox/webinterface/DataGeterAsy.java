package com.rensavik.androidbox.webinterface;

import android.content.Context;

/**
 * Three fetch operations with one shape: request parameters as rows of String arrays, a
 * GetDataBackcall that receives the outcome, and a Context.
 */
public interface DataGeterAsy {
	public void getData(String[][] params, GetDataBackcall backcall,Context context);
	
	public void getListData(String[][] params, GetDataBackcall backcall,Context context);
	
	public void getCommentData(String[][] params, GetDataBackcall backcall,Context context);
}
