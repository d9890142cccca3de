/*
 * Routes three broadcasts. On com.igexin.increment an install request opens the system package
 * installer only when its verifyCode equals Consts.verifyCode, and any other intent goes to
 * GetuiExtService as message 11001. A download notification click refreshes the dialog's download
 * status by id. USER_PRESENT starts an installed-apps report on a new thread at most once per
 * REPORT_INTERVAL.
 */
package com.igexin.getuiext.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.igexin.getuiext.data.BasicDataHelper;
import com.igexin.getuiext.data.Consts;
import com.igexin.getuiext.data.NotificationInfo;
import com.igexin.getuiext.view.GetuiExtDialogActivity;
import com.igexin.getuiext.view.GetuiExtDialogView;

import java.io.File;

/**
 * Update messages and install requests ("com.igexin.increment"), the downloader's pause and
 * continue ("com.igexin.download.action.notify.click"), and the daily installed-apps report on
 * USER_PRESENT.
 */
class GetuiExtReceiver extends BroadcastReceiver {
	/**
	 * 24 hours in milliseconds: 86,400,000.
	 */
	private static final long REPORT_INTERVAL = 24 * 60 * 60 * 1000L;

	/** Opens the update dialog for the app. */
	PendingIntent buildPendingIntent(Context context, NotificationInfo info, int id) {
		Intent intent = new Intent(context, GetuiExtDialogActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("pkgname", info.getPackageName());
		intent.putExtra("name", info.getName());
		intent.putExtra("versionName", info.getVersionName());
		intent.putExtra("fullSize", info.getFullSize());
		// A "full" update shows no diff size, so 0 is sent instead of the stored one.
		intent.putExtra("diffSize", "full".equals(info.getUpdateType()) ? 0L : info.getDiffSize());
		intent.putExtra("description", info.getDescription());
		intent.putExtra("appIcon", info.getLogoUrl());
		// The id as request code with FLAG_UPDATE_CURRENT gives one PendingIntent per id, whose
		// extras are replaced when it is built again.
		return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.igexin.increment".equals(action)) {
			if ("install".equals(intent.getStringExtra("action"))) {
				// The default -1 makes an intent without verifyCode fail the check, unless
				// Consts.verifyCode is itself -1.
				if (intent.getIntExtra("verifyCode", -1) == Consts.verifyCode) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(new File(intent.getStringExtra("filepath"))),
							"application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(install);
				}
			} else {
				Message m = new Message();
				m.what = 11001;
				m.obj = intent;
				GetuiExtService.sendMessage(m);
			}
		} else if ("com.igexin.download.action.notify.click".equals(action)) {
			// The id is -1 when the intent carries none.
			GetuiExtDialogView.refreshDownloadSatus(intent.getIntExtra("id", -1),
					intent.getStringExtra("action"));
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			final long now = System.currentTimeMillis();
			// E.g. last report at 0 and now at 90,000,000: the difference exceeds 86,400,000, so a
			// report starts.
			if (now - BasicDataHelper.lastReportTime >= REPORT_INTERVAL) {
				// Saved before the thread starts, so another unlock within 24 hours does not start
				// a second report while this one runs.
				GetuiExtService.saveLastReportTime(now);
				new Thread() {
					@Override
					public void run() {
						GetuiExtService.reportInstalledApps(now);
					}
				}.start();
			}
		}
	}
}
