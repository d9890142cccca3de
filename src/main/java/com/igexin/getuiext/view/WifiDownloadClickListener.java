package com.igexin.getuiext.view;

import android.view.View;
import android.view.View.OnClickListener;

import com.igexin.getuiext.data.NotificationInfo;

/** "WiFi下下载": a download that waits for Wi-Fi; the dialog closes. */
class WifiDownloadClickListener implements OnClickListener {
	private final NotificationInfo info;

	WifiDownloadClickListener(NotificationInfo info) {
		this.info = info;
	}

	@Override
	public void onClick(View v) {
		GetuiExtDialogView.startDownloadService(info, true);
		GetuiExtDialogView.currentActivity.finish();
	}
}
