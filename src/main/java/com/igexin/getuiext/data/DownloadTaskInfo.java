/*
 * An immutable triple of download url, display name and icon url, fixed at construction and read
 * through getters.
 */
package com.igexin.getuiext.data;

public class DownloadTaskInfo {
	private final String url;
	private final String name;
	private final String iconUrl;

	public DownloadTaskInfo(String url, String name, String iconUrl) {
		this.url = url;
		this.name = name;
		this.iconUrl = iconUrl;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}
}
