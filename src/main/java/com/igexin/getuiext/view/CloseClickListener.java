/*
 * Finishes GetuiExtDialogView.currentActivity on any click; the NotificationInfo passed in is not
 * stored.
 */
package com.igexin.getuiext.view;

import android.view.View;
import android.view.View.OnClickListener;

import com.igexin.getuiext.data.NotificationInfo;

/** Closes the dialog. */
class CloseClickListener implements OnClickListener {

	CloseClickListener(NotificationInfo info) {
	}

	@Override
	public void onClick(View v) {
		GetuiExtDialogView.currentActivity.finish();
	}
}
