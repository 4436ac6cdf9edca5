// Stand-in for the Sohu Changyan comment SDK's comment (com.sohu.cyan.android.sdk.entity.Comment).
package com.sohu.cyan.android.sdk.entity;

import java.util.ArrayList;
import java.util.List;

public class Comment {

	public long comment_id;
	public String content;
	public long create_time;
	public float score;
	public int support_count;
	public int reply_count;
	public String ip_location;
	public Passport passport;
	// the comments this one answers (empty for a top-level comment)
	public List<Comment> comments = new ArrayList<Comment>();
}
