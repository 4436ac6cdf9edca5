package com.rensavik.androidbox.webinterface;

/**
 * Callback pair for a request: one method receives the result object, the other the error object.
 */
public interface GetDataBackcall {
	/**
	 * 十分精确的回调，有详细的处理逻辑可以实现此方法
	 * @param retInfo
	 */
	public void backcall(Object retInfo);
	
	/**
	 * 出错时的回调
	 */
	public void errorBackcall(Object retInfo);
}
