/*
 * Drives the dialog's main download through GetuiExtDialogView's static state: uploadStatus picks
 * the step, and downloadId, filePath and packageName supply its data.
 */
package com.igexin.getuiext.view;

import android.view.View;
import android.view.View.OnClickListener;

import com.igexin.getuiext.data.NotificationInfo;

/** The dialog's main button: update, pause, continue, install or open, by uploadStatus. */
class UploadClickListener implements OnClickListener {
	private final NotificationInfo info;

	/**
	 * isService is not stored.
	 */
	UploadClickListener(boolean isService, NotificationInfo info) {
		this.info = info;
	}

	@Override
	public void onClick(View v) {
		switch (GetuiExtDialogView.uploadStatus) {
		case 0:
			// Saved in the static downloadId, so later clicks pause, continue or install this same
			// download.
			GetuiExtDialogView.downloadId = GetuiExtDialogView.startDownloadService(info, false);
			GetuiExtDialogView.refreshDownloadSatus(GetuiExtDialogView.downloadId, "run");
			break;
		case 1:
			GetuiExtDialogView.pauseDownloadService(GetuiExtDialogView.downloadId, info, false);
			break;
		case 2:
			GetuiExtDialogView.continueDownloadService(GetuiExtDialogView.downloadId, info, false);
			break;
		case 3:
			// Install goes through handleInstallResult here, whereas RecommendClickListener uses
			// sendBroadcastInstall.
			GetuiExtDialogView.handleInstallResult(GetuiExtDialogView.context,
					GetuiExtDialogView.downloadId, GetuiExtDialogView.filePath, info, true);
			break;
		case 4:
			// Opens the static packageName, not the package of info.
			GetuiExtDialogView.startOpenApp(GetuiExtDialogView.packageName);
			break;
		}
	}
}
