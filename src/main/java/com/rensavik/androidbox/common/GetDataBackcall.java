/*
 * Callback pair that receives either a result or an error as an Object.
 */
package com.rensavik.androidbox.common;

public interface GetDataBackcall {

	public void backcall(Object pamamObject);

	public void errorBackcall(Object pamamObject);
}
