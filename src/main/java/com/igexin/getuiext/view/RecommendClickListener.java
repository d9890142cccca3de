/*
 * Finds the RecommendItem whose logo view was clicked and acts by its status: 0 starts a download,
 * 1 pauses, 2 continues, 3 broadcasts install, 4 opens the app.
 */
package com.igexin.getuiext.view;

import android.view.View;
import android.view.View.OnClickListener;

/** A recommended app's logo: download, pause, continue, install or open it, by its status. */
class RecommendClickListener implements OnClickListener {

	@Override
	public void onClick(View v) {
		for (Object o : GetuiExtDialogView.recommendItems) {
			RecommendItem item = (RecommendItem) o;
			// Views are compared by identity; the loop goes on after a match, so every item
			// holding this view acts.
			if (item.logoView != v)
				continue;
			switch (item.status) {
			case 0:
				// The new id is kept on the item, so that item's later pause, continue and install
				// use it.
				item.downloadId = GetuiExtDialogView.startDownloadService(item.info, false);
				GetuiExtDialogView.refreshDownloadSatus(item.downloadId, "run");
				break;
			case 1:
				GetuiExtDialogView.pauseDownloadService(item.downloadId, item.info, false);
				break;
			case 2:
				GetuiExtDialogView.continueDownloadService(item.downloadId, item.info, false);
				break;
			case 3:
				GetuiExtDialogView.sendBroadcastInstall(item.downloadId, item.filePath, item.info, true);
				break;
			case 4:
				GetuiExtDialogView.startOpenApp(item.info.getPackageName());
				break;
			}
		}
	}
}
