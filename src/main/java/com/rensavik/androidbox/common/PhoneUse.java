/*
 * Carries one device's status for display. Battery, IMEI, model, CPU, system version, RAM, root
 * state and two version strings are held as text, and used and total sizes for ROM and SD storage
 * as numbers.
 */
package com.rensavik.androidbox.common;

public class PhoneUse {
	/**
	 * All text fields are stored exactly as the caller sets them; nothing here parses or formats
	 * them.
	 */
	String battery, imei, model, cpu, system_version, ram, root, market_version, help_version;
	/**
	 * Used and total have independent setters; nothing checks that used does not exceed total or
	 * fixes a unit, so callers must agree on one.
	 */
	long romUse, romAll;
	long sdUse, sdAll;

	public String getMarket_version() {
		return market_version;
	}

	public void setMarket_version(String version) {
		this.market_version = version;
	}

	public String getHelp_version() {
		return help_version;
	}

	public void setHelp_version(String version) {
		this.help_version = version;
	}

	public String getImei() {
		return imei;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getCpu() {
		return cpu;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public String getSystem_version() {
		return system_version;
	}

	public void setSystem_version(String systemVersion) {
		this.system_version = systemVersion;
	}

	public String getRam() {
		return ram;
	}

	public void setRam(String ram) {
		this.ram = ram;
	}

	public String getRoot() {
		return root;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public String getBattery() {
		return battery;
	}

	public void setBattery(String battery) {
		this.battery = battery;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public long getRomUse() {
		return romUse;
	}

	public void setRomUse(long romUse) {
		this.romUse = romUse;
	}

	public long getRomAll() {
		return romAll;
	}

	public void setRomAll(long romAll) {
		this.romAll = romAll;
	}

	public long getSdUse() {
		return sdUse;
	}

	public void setSdUse(long sdUse) {
		this.sdUse = sdUse;
	}

	public long getSdAll() {
		return sdAll;
	}

	public void setSdAll(long sdAll) {
		this.sdAll = sdAll;
	}

}
