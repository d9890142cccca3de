/*
 * Carries one app's update or recommendation details as plain fields set through setters. It is
 * Serializable, so NotificationInfoLoader can keep it as a blob in table downloadinfo and rebuild
 * it by download id. The fixed serialVersionUID lets stored blobs read back after compatible field
 * changes, while removing or retyping a field can make load fail and return null.
 */
package com.igexin.getuiext.data;

import com.igexin.getuiext.util.HashUtil;

import java.io.Serializable;

/** One app to update or to recommend, as the update message gives it. */
public class NotificationInfo implements Serializable {
	/**
	 * Pinned so blobs already in downloadinfo keep matching this class after compatible edits.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String versionName;
	private String logo;
	/**
	 * GetuiExtReceiver.buildPendingIntent passes 0 instead of this value when updateType is
	 * "full".
	 */
	private long diffSize;
	private long fullSize;
	private String fullChecksum;
	private String diffChecksum;
	private String downloadUrl;
	private String originalUrl;
	private String packageName;
	private String description;
	/**
	 * Compared with "full" when the update dialog's intent is built, to decide whether a diff size
	 * is shown.
	 */
	private String updateType;
	private String downloadType;
	private String taskId;
	private String sendId;
	private int versionCode;
	private int currentVersionCode;
	private int position;
	public boolean logoApplied; // 下载通知上已设置了下载到的图标

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/**
	 * The raw url; getLogoName derives the logo's map key from it.
	 */
	public String getLogoUrl() {
		return logo;
	}

	/** The key of the downloaded logo in GetuiExtService.logoMaps; null without a logo. */
	public String getLogoName() {
		// The MD5 of the url as 32 lower-case hex digits, so equal urls share one key and any url,
		// however long, gives a fixed-length name.
		return logo == null ? null : HashUtil.digestHex(logo);
	}

	/**
	 * Sets the url that both getLogoUrl and getLogoName read.
	 */
	public void setLogo(String logo) {
		this.logo = logo;
	}

	public long getDiffSize() {
		return diffSize;
	}

	public void setDiffSize(long diffSize) {
		this.diffSize = diffSize;
	}

	public long getFullSize() {
		return fullSize;
	}

	public void setFullSize(long fullSize) {
		this.fullSize = fullSize;
	}

	public String getFullChecksum() {
		return fullChecksum;
	}

	public void setFullChecksum(String fullChecksum) {
		this.fullChecksum = fullChecksum;
	}

	public String getDiffChecksum() {
		return diffChecksum;
	}

	public void setDiffChecksum(String diffChecksum) {
		this.diffChecksum = diffChecksum;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUpdateType() {
		return updateType;
	}

	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}

	public String getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(String downloadType) {
		this.downloadType = downloadType;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getSendId() {
		return sendId;
	}

	public void setSendId(String sendId) {
		this.sendId = sendId;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public int getCurrentVersionCode() {
		return currentVersionCode;
	}

	public void setCurrentVersionCode(int currentVersionCode) {
		this.currentVersionCode = currentVersionCode;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setLogoApplied(boolean logoApplied) {
		this.logoApplied = logoApplied;
	}
}
