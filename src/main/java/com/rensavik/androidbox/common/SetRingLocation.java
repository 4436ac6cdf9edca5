/*
 * Holds a single location string, stored and returned unchanged.
 */
package com.rensavik.androidbox.common;

public class SetRingLocation {

	String location;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

}
