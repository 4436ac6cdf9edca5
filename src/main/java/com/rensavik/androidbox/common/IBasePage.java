/*
 * Lets each page report a type code telling which page is shown.
 */
package com.rensavik.androidbox.common;

public interface IBasePage {
	/**
	 * 获取当前页面类型
	 */
	public int getPageType();
}
