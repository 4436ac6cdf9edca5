/*
 * Serializable record for one app in a store listing, holding display data, install identity
 * (package name, version, version code), download fields and a few flags. The two constructors
 * fill different subsets, and the rest keep field defaults until set; download state starts at -1
 * and progress at 0. Several accessor pairs are aliases that read or write the same field under
 * another name, so either name changes the same value.
 */
package com.rensavik.androidbox.common;

import android.util.Log;

import java.io.Serializable;

public class AppListItemData implements Serializable {
	/**
	 * Fixed serial id; changing it makes objects serialized under the old value fail to load.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	/**
	 * typename=string 游戏类型
	 */
	private String typename;
	
	private String shorttitle;//软件简称
	//热销 榜排名
	private int zts;
	//卡位的ID
	private int kas;
	private String remark;
	
	private int did;//下载id
	/**
	 * Set only through setType; neither constructor assigns it.
	 */
	private int type;	

	/**
	 * pkgname=string 包名
	 */
	private String packageName;
	/**
	 * version=string 版本号
	 */
	private String version = "0";
	/**
	 * vercode=int 版本编码
	 */
	private int versionCode;
	/**
	 * 星级
	 */
	private int grade = 0;
	/**
	 * 大小
	 */
	private float size = 0;
	/**
	 * 图标地址
	 */
	private String imageUrl;
	/**
	 * 分类ID
	 */
	private int classId;
	
	/**
	 * litpic=string ico图片
	 */
	private String litpic;
	/**
	 * token=string 下载标识
	 */
	private String token;
	private String zq;// 周期
	/**
	 * Stays -1 until a caller sets a download state; neither constructor touches it.
	 */
	private int state = -1;
	/**
	 * Progress count, 0 by default and changed only through setProcess.
	 */
	private long process = 0L;
	/**
	 * zt=boolean 状态
	 */
	private boolean zt;
	private boolean ka;

	
	
	/**
	 * Fills the listing fields including the zt and ka flags, remark, download id and cycle, but
	 * leaves litpic null; version takes the argument as given, replacing the "0" default even with
	 * null.
	 */
	public AppListItemData(int id, String name, String shorttitle,
			String imageUrl, String version, float size, int grade,
			int classId, String token, String packageName, int versionCode, boolean zt,
			boolean ka, String typename,String remark,int did,String zq) {
		super();
		this.id = id;
		this.name = name;
		this.shorttitle = shorttitle;
		this.imageUrl = imageUrl;
		this.version = version;
		this.size = size;
		this.grade = grade;
		this.classId = classId;
		this.token = token;
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.zt = zt;
		this.ka = ka;
		this.typename = typename;
		this.remark = remark;
		this.did = did;
		this.zq=zq;
	}

	/**
	 * Fills litpic but not zt, ka, remark, did or zq, which stay false, 0 or null; version again
	 * replaces the default with the argument.
	 */
	public AppListItemData(int id, String shorttitle, int grade, String litpic,
			String name, int classId, String token, String imageUrl,
			String version, String packageName, int versionCode, float size,
			String typename) {
		super();
		this.id = id;
		this.shorttitle = shorttitle;
		this.grade = grade;
		this.litpic = litpic;
		this.name = name;
		this.classId = classId;
		this.token = token;
		this.imageUrl = imageUrl;
		this.version = version;
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.size = size;
		this.typename = typename;
	}

	public long getProcess() {
		return process;
	}

	public void setProcess(long process) {
		this.process = process;
	}
	public AppListItemData() {
		super();
	}
	
	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getZts() {
		return zts;
	}

	public void setZts(int zts) {
		this.zts = zts;
	}

	public int getKas() {
		return kas;
	}

	public void setKas(int kas) {
		this.kas = kas;
	}

	public String getShorttitle() {
		return shorttitle;
	}

	public void setShorttitle(String shorttitle) {
		this.shorttitle = shorttitle;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public boolean isZt() {
		return zt;
	}

	public void setZt(boolean zt) {
		this.zt = zt;
	}

	public boolean isKa() {
		return ka;
	}

	public void setKa(boolean ka) {
		this.ka = ka;
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Alias for shorttitle, the same field getShorttitle reads.
	 */
	public String getShortName() {
		return shorttitle;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String appToken) {
		this.token = appToken;
	}

	/**
	 * Same field as getVersionCode under another spelling.
	 */
	public int getVerionCode() {
		return versionCode;
	}

	/**
	 * Writes versionCode, just as setVersionCode does.
	 */
	public void setVerionCode(int verionCode) {
		this.versionCode = verionCode;
	}

	/**
	 * Writes shorttitle, just as setShorttitle does.
	 */
	public void setShortName(String shortName) {
		this.shorttitle = shortName;
	}

	public int getClassId() {
		return classId;
	}

	public void setClassId(int classId) {
		this.classId = classId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Logs every new image address at error level before storing it.
	 */
	public void setImageUrl(String imgStr) {
		Log.e("setImage", "---------" + imgStr);
		this.imageUrl = imgStr;
	}

	public String getLitpic() {
		return litpic;
	}

	public void setLitpic(String litpic) {
		this.litpic = litpic;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getZq() {
		return zq;
	}

	public void setZq(String zq) {
		this.zq = zq;
	}

	/**
	 * Same flag as isZt and setZt.
	 */
	public boolean getZT() {
		return zt;
	}

	public void setZT(boolean be) {
		zt = be;

	}

	/**
	 * Same flag as isKa and setKa.
	 */
	public boolean getKA() {
		return ka;
	}

	public void setKA(boolean be) {
		ka = be;

	}
}
