// Stand-in for the Umeng feedback SDK's developer reply (com.umeng.fb.model.DevReply).
package com.umeng.fb.model;

import java.util.Date;

public class DevReply extends Reply {

	DevReply(String content, String appkey, String userid, String feedbackId, String userName) {
		super(content, new Date());
	}
}
