/*
 * Stand-in for the download library that the embedding app ships (outside code, not part of
 * this library): the state of one download as the downloader reports it to its callback.
 */
package com.igexin.download;

public class DownloadInfo {
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_SUCCESS = 3;
	public static final int STATUS_FAILED = 4;

	public int mId;
	public long mCurrentBytes;
	public long mTotalBytes;
	public boolean mNotify; // true on the task's first update
	public int mStatus;
	public String mFileName; // the local file's path
}
