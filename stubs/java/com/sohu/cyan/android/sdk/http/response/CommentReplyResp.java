// Stand-in for the Sohu Changyan comment SDK's replies answer (com.sohu.cyan.android.sdk.http.response.CommentReplyResp).
package com.sohu.cyan.android.sdk.http.response;

import com.sohu.cyan.android.sdk.entity.Comment;

import java.util.ArrayList;

public class CommentReplyResp {

	public ArrayList<Comment> comments;
}
