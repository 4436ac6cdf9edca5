/*
 * Holds one app's download figures, keyed by appId: file size, downloaded size, an integer
 * progress, a fractional progress size and a speed.
 */
package com.rensavik.androidbox.common;

public class HandlerData {
	/**
	 * Nothing ties progress or progressSize to downsize and filesize; callers must compute and set
	 * them together.
	 */
	private double progressSize;
	private long filesize;
	private long downsize;
	private int appId;
	private int progress;
	private double speed;

	public double getProgressSize() {
		return progressSize;
	}

	public void setProgressSize(double progressSize) {
		this.progressSize = progressSize;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public long getDownsize() {
		return downsize;
	}

	public void setDownsize(long downsize) {
		this.downsize = downsize;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}
}
