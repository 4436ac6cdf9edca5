// Stand-in for the Sohu Changyan comment SDK's like answer (com.sohu.cyan.android.sdk.http.response.CommentActionResp).
package com.sohu.cyan.android.sdk.http.response;

public class CommentActionResp {

	public int count;
}
