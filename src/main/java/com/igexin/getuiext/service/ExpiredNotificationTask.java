/*
 * Runs on the scheduler's timer to repost download notifications whose updates have stalled. It
 * reads the scheduler's map of download id to last update time and its expiredIds scratch set, and
 * it may cancel the scheduler's timer. Ids older than expireInterval are removed from the map, and
 * their notification is rebuilt from the matching DownloadInfo and posted again under the
 * converted notification id.
 */
package com.igexin.getuiext.service;

import android.app.Notification;
import android.app.NotificationManager;

import com.igexin.download.DownloadInfo;
import com.igexin.getuiext.util.NotificationHelper;

import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

final class ExpiredNotificationTask extends TimerTask {
	final NotificationManager notificationManager;
	final DownloadNotificationScheduler scheduler;

	ExpiredNotificationTask(DownloadNotificationScheduler scheduler, NotificationManager notificationManager) {
		this.scheduler = scheduler;
		this.notificationManager = notificationManager;
	}

	@Override
	public void run() {
		// With nothing left to watch, the timer is cancelled and set to null, so the scheduler
		// must create a new timer before tracking resumes.
		if (scheduler.lastUpdateTimes.size() == 0) {
			scheduler.timer.cancel();
			scheduler.timer = null;
		} else {
			Set<Map.Entry<Integer, Long>> entries = scheduler.lastUpdateTimes.entrySet();
			for (Map.Entry<Integer, Long> entry : entries) {
				int id = entry.getKey();
				long lastUpdateTime = entry.getValue();
				// Example: last update at 1000 ms, now 7000 ms, expireInterval 5000 → 6000 > 5000,
				// so the id expires.
				if (System.currentTimeMillis() - lastUpdateTime > scheduler.expireInterval) {
					scheduler.expiredIds.add(id);
				}
			}

			// Ids are collected first and removed afterwards, so lastUpdateTimes is never changed
			// while its entry set is being iterated.
			if (scheduler.expiredIds.size() > 0) {
				for (Integer id : scheduler.expiredIds) {
					scheduler.lastUpdateTimes.remove(id);
					DownloadInfo info = scheduler.findDownloadInfo(id);
					if (info != null) {
						Notification n = scheduler.buildNotification(notificationManager, info);
						notificationManager.notify(NotificationHelper.toNotificationId(id), n);
					}
				}
				// Cleared so the next run starts from an empty set.
				scheduler.expiredIds.clear();
			}
		}
	}
}
