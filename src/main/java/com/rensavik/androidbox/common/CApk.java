/*
 * Mutable holder of string details such as name, package, version, OS version, file size, file id
 * and install path, plus a permission array and an icon bitmap. Every field starts null until its
 * setter runs.
 */
package com.rensavik.androidbox.common;

import android.graphics.Bitmap;

public class CApk
{
	/**
	 * Fields have package access, so code in the same package can read or write them without the
	 * accessors.
	 */
	String ReturnFlag;
	String m_apkName,m_softName,m_PkgName,m_Version,m_OSVersion,m_FileSize,m_appFileID,m_appInstalledPath;
	/**
	 * The array is stored and returned as the same reference, so changes the caller makes to it
	 * show through getM_Permission.
	 */
	String []m_Permission;
	/**
	 * The bitmap is held by reference; this class neither copies nor recycles it.
	 */
	Bitmap m_iconBitmap;
	public CApk()
	{}

	public Bitmap getM_iconBitmap() {
		return m_iconBitmap;
	}

	public void setM_iconBitmap(Bitmap m_iconBitmap) {
		this.m_iconBitmap = m_iconBitmap;
	}
	public String getReturnFlag() {
		return ReturnFlag;
	}
	public void setReturnFlag(String returnFlag) {
		ReturnFlag = returnFlag;
	}
	public String getM_apkName() {
		return m_apkName;
	}
	public void setM_apkName(String m_apkName) {
		this.m_apkName = m_apkName;
	}
	public String getM_softName() {
		return m_softName;
	}
	public void setM_softName(String m_softName) {
		this.m_softName = m_softName;
	}
	public String getM_PkgName() {
		return m_PkgName;
	}
	public void setM_PkgName(String m_PkgName) {
		this.m_PkgName = m_PkgName;
	}
	public String getM_Version() {
		return m_Version;
	}
	public void setM_Version(String m_Version) {
		this.m_Version = m_Version;
	}
	public String getM_OSVersion() {
		return m_OSVersion;
	}
	public void setM_OSVersion(String m_OSVersion) {
		this.m_OSVersion = m_OSVersion;
	}
	public String getM_FileSize() {
		return m_FileSize;
	}
	public void setM_FileSize(String m_FileSize) {
		this.m_FileSize = m_FileSize;
	}
	public String getM_appFileID() {
		return m_appFileID;
	}
	public void setM_appFileID(String m_appFileID) {
		this.m_appFileID = m_appFileID;
	}
	public String getM_appInstalledPath() {
		return m_appInstalledPath;
	}
	public void setM_appInstalledPath(String m_appInstalledPath) {
		this.m_appInstalledPath = m_appInstalledPath;
	}
	public String[] getM_Permission() {
		return m_Permission;
	}
	public void setM_Permission(String[] m_Permission) {
		this.m_Permission = m_Permission;
	}
}
