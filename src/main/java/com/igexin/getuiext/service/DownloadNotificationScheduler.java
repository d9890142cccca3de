/*
 * Receives each DownloadInfo update from the downloader, caches it in downloads, and posts a
 * notification built from the previous one for the same id, so progress is updated in place. A
 * running download stamps lastUpdateTimes and starts the shared Timer with ExpiredNotificationTask
 * if none runs; any other status drops the stamp. On success it sets the dialog's bar to 100 and
 * tells GetuiExtService the package finished, taking the NotificationInfo from
 * GetuiExtService.notificationInfoMap or else from the database.
 */
package com.igexin.getuiext.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.igexin.download.DownloadCallback;
import com.igexin.download.DownloadInfo;
import com.igexin.getuiext.data.Consts;
import com.igexin.getuiext.data.NotificationInfo;
import com.igexin.getuiext.database.NotificationInfoLoader;
import com.igexin.getuiext.util.NotificationHelper;
import com.igexin.getuiext.view.GetuiExtDialogView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The downloader's callback for this library: turns each download update into its notification
 * and tells the dialog and the service of a finished download.
 */
public class DownloadNotificationScheduler implements DownloadCallback {
	final Map<Integer, Long> lastUpdateTimes = new ConcurrentHashMap<Integer, Long>();
	final List<Integer> expiredIds = new ArrayList<Integer>();
	volatile Timer timer; // nulled by ExpiredNotificationTask on the timer thread
	/**
	 * Delay and period of the timer in milliseconds: with 5000 the task first runs five seconds
	 * after start and then every five seconds.
	 */
	long expireInterval = 5000;

	private final Context context;
	private final String name;
	private final NotificationManager notificationManager;
	private final Map<Integer, DownloadInfo> downloads = new ConcurrentHashMap<Integer, DownloadInfo>();
	private final Map<Integer, Notification> notifications = new ConcurrentHashMap<Integer, Notification>();

	public DownloadNotificationScheduler(Context context, String name) {
		this.context = context;
		this.name = name;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void update(DownloadInfo info) {
		// Stored before the notification is built, so findDownloadInfo gives the newest state even
		// when no notification results.
		downloads.put(info.mId, info);
		if (info.mStatus == DownloadInfo.STATUS_RUNNING) {
			lastUpdateTimes.put(info.mId, System.currentTimeMillis());
			// Only one timer is started here at a time; once ExpiredNotificationTask sets it to
			// null, the next running update starts a new one.
			if (timer == null) {
				timer = new Timer();
				timer.schedule(new ExpiredNotificationTask(this, notificationManager), expireInterval,
						expireInterval);
			}
		} else {
			lastUpdateTimes.remove(info.mId);
		}

		Notification n = buildNotification(notificationManager, info);
		if (n != null)
			notificationManager.notify(NotificationHelper.toNotificationId(info.mId), n);

		if (info.mStatus == DownloadInfo.STATUS_SUCCESS) {
			// 100 marks the dialog's bar as complete and passes the downloaded file's path.
			GetuiExtDialogView.updateProcessBarStatus(info.mId, 100, info.mFileName);
			NotificationInfo ni = findNotificationInfo(info.mId);
			if (ni != null)
				GetuiExtService.notifyDownloadSuccess(ni.getPackageName());
		}
	}

	DownloadInfo findDownloadInfo(int id) {
		return downloads.get(id);
	}

	/** The notification for the download's state; null when none can be built. */
	Notification buildNotification(NotificationManager nm, DownloadInfo info) {
		// The notification posted last for this id, or null on the first update; the helpers get
		// it to build on.
		Notification last = notifications.get(info.mId);
		Notification n;
		if (info.mStatus == DownloadInfo.STATUS_SUCCESS) {
			// A broadcast that GetuiExtReceiver handles: action "install" with the file path, and
			// Consts.verifyCode, which must match there before the installer opens.
			Intent installIntent = new Intent("com.igexin.increment");
			installIntent.setPackage(context.getPackageName());
			installIntent.putExtra("action", "install");
			installIntent.putExtra("filepath", info.mFileName);
			installIntent.putExtra("downloadId", info.mId);
			installIntent.putExtra("verifyCode", Consts.verifyCode);
			n = NotificationHelper.buildInstallCompleteNotification(context, info, installIntent, last);
		} else if (info.mStatus == DownloadInfo.STATUS_FAILED) {
			NotificationInfo ni = findNotificationInfo(info.mId);
			// An empty name is used when no NotificationInfo is found for the id.
			n = NotificationHelper.buildFailedNotification(context, ni == null ? "" : ni.getName());
		} else {
			n = NotificationHelper.updateDownloadNotification(context, last, info);
		}
		// Only a built notification is cached, so after a null the older one stays as last for the
		// next update.
		if (n != null)
			notifications.put(info.mId, n);
		return n;
	}

	private NotificationInfo findNotificationInfo(int id) {
		NotificationInfo ni = GetuiExtService.notificationInfoMap.get(id);
		// Falls back to the database copy when the in-memory map lacks the id, with a new loader
		// on each call; null when neither has it.
		return ni != null ? ni : new NotificationInfoLoader(GetuiExtService.basicDataHelper).load(id);
	}
}
