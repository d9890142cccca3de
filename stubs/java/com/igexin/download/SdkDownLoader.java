/*
 * Stand-in for the download library that the embedding app ships (outside code, not part of
 * this library). It downloads for real with HttpURLConnection, one thread a task, into a folder
 * under external storage, and reports each change to the named callback on the main thread.
 * A broadcast "com.igexin.download.action.notify.click" with "action" "pause" or "run" and the
 * task's "id" pauses or continues a task; a Wi-Fi-only task waits until Wi-Fi is connected.
 */
package com.igexin.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SdkDownLoader {
	private static SdkDownLoader instance;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, DownloadCallback> callbacks = new ConcurrentHashMap<>();
	private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
	private final AtomicInteger nextId = new AtomicInteger(1);
	private volatile File downloadDir;

	/** The one downloader of the application. */
	public static synchronized SdkDownLoader getInstantiate(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app)
			instance = new SdkDownLoader(app);
		return instance;
	}

	private SdkDownLoader(Context context) {
		this.context = context;
		downloadDir = new File(Environment.getExternalStorageDirectory(), "download");
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				Task task = tasks.get(intent.getIntExtra("id", -1));
				if (task != null)
					task.paused = "pause".equals(intent.getStringExtra("action"));
			}
		}, new IntentFilter("com.igexin.download.action.notify.click"));
	}

	public DownloadCallback getCallback(String name) {
		return callbacks.get(name);
	}

	public void registerDownloadCallback(DownloadCallback callback) {
		callbacks.put(callback.getName(), callback);
	}

	/** The folder, under external storage, that new tasks save to. */
	public void setDownloadDir(String dir) {
		downloadDir = new File(Environment.getExternalStorageDirectory(), dir);
	}

	/** Starts a download and gives its id. */
	public int newTask(String url, String name, String iconUrl, boolean wifiOnly, String callbackName) {
		int id = nextId.getAndIncrement();
		String fileName = id + "_" + url.substring(url.lastIndexOf('/') + 1);
		Task task = new Task(id, url, new File(downloadDir, fileName), wifiOnly, callbackName);
		tasks.put(id, task);
		task.start();
		return id;
	}

	private boolean wifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	private final class Task extends Thread {
		final int id;
		final String url;
		final File file;
		final boolean wifiOnly;
		final String callbackName;
		volatile boolean paused;
		boolean first = true;
		long current;
		long total = -1;

		Task(int id, String url, File file, boolean wifiOnly, String callbackName) {
			this.id = id;
			this.url = url;
			this.file = file;
			this.wifiOnly = wifiOnly;
			this.callbackName = callbackName;
		}

		@Override
		public void run() {
			try {
				while (wifiOnly && !wifiConnected())
					Thread.sleep(200);
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					report(DownloadInfo.STATUS_FAILED);
					return;
				}
				total = conn.getContentLengthLong();
				file.getParentFile().mkdirs();
				byte[] buf = new byte[8192];
				int lastPercent = -1;
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					report(DownloadInfo.STATUS_RUNNING);
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
						current += n;
						if (paused) {
							report(DownloadInfo.STATUS_PAUSED);
							while (paused)
								Thread.sleep(100);
						}
						int percent = total > 0 ? (int) (current * 100 / total) : 0;
						if (percent != lastPercent && current != total) {
							lastPercent = percent;
							report(DownloadInfo.STATUS_RUNNING);
						}
					}
				}
				report(DownloadInfo.STATUS_SUCCESS);
			} catch (Exception e) {
				report(DownloadInfo.STATUS_FAILED);
			} finally {
				tasks.remove(id);
			}
		}

		private void report(int status) {
			final DownloadInfo info = new DownloadInfo();
			info.mId = id;
			info.mCurrentBytes = current;
			info.mTotalBytes = total;
			info.mNotify = first;
			info.mStatus = status;
			info.mFileName = file.getAbsolutePath();
			first = false;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					DownloadCallback callback = callbacks.get(callbackName);
					if (callback != null)
						callback.update(info);
				}
			});
		}
	}
}
