package com.igexin.getuiext.view;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/** Fetches a logo and hands it to the dialog's handler as message "index". */
class AppLogoLoadTask extends AsyncTask<Void, Void, Void> {
	private final String url;
	private final int index;

	AppLogoLoadTask(String url, int index) {
		this.url = url;
		this.index = index;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Bitmap bitmap = GetuiExtDialogView.getHttpBitmap(url);
		if (bitmap != null)
			GetuiExtDialogView.handler.obtainMessage(index, bitmap).sendToTarget();
		return null;
	}
}
