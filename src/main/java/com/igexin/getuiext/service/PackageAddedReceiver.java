package com.igexin.getuiext.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.igexin.getuiext.view.GetuiExtDialogView;

/** A newly installed package turns its button in the dialog to "打开". */
class PackageAddedReceiver extends BroadcastReceiver {

	PackageAddedReceiver(GetuiExtService service) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null)
			GetuiExtDialogView.changeInstallStatus(intent.getData().getSchemeSpecificPart());
	}
}
