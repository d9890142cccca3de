/*
 * A mutable record of one app's package name, version code and checksum, each set and read through
 * plain accessors.
 */
package com.igexin.getuiext.data;

public class AppEntry {
	private String packageName;
	/**
	 * Kept as a String, unlike the int versionCode of NotificationInfo.
	 */
	private String versionCode;
	private String checksum;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
}
