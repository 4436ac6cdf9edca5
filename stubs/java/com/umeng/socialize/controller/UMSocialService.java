// Stand-in for the Umeng social SDK's share controller (com.umeng.socialize.controller.UMSocialService): keeps the content set per kind; opening the share panel answers nothing.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.media.BaseShareContent;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {

	private final Map<Class<?>, BaseShareContent> shareMedia = new HashMap<Class<?>, BaseShareContent>();

	UMSocialService() {
	}

	// Each kind (WeChat friend, moments) keeps the last content set for it
	public void setShareMedia(BaseShareContent content) {
		shareMedia.put(content.getClass(), content);
	}

	public <T extends BaseShareContent> T getShareMedia(Class<T> type) {
		return type.cast(shareMedia.get(type));
	}

	public void openShare(Activity activity, boolean forceLogin) {
	}
}
