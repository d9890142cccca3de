/*
 * Stand-in for the download library that the embedding app ships (outside code, not part of
 * this library): what the downloader reports a task's progress to.
 */
package com.igexin.download;

public interface DownloadCallback {
	/** The name that newTask's callbackName picks this callback by. */
	String getName();

	/** Called on the main thread with each change of a task. */
	void update(DownloadInfo info);
}
