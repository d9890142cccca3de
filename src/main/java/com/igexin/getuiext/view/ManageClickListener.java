/*
 * Opens the system's application details settings for the info's package, addressed by a package:
 * URI.
 */
package com.igexin.getuiext.view;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;

import com.igexin.getuiext.data.NotificationInfo;

/** "管理此应用": the system's application details screen for the app. */
class ManageClickListener implements OnClickListener {
	private final NotificationInfo info;

	ManageClickListener(NotificationInfo info) {
		this.info = info;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", info.getPackageName(), null));
		// Started through the static GetuiExtDialogView.context rather than the clicked view's
		// context.
		GetuiExtDialogView.context.startActivity(intent);
	}
}
