/*
 * Callback that receives a state message as a string.
 */
package com.rensavik.androidbox.gametools;

/**
 * 状态回调监听
 */
public interface StateListen {
	void state(String message);
}
