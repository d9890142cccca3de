package com.igexin.getuiext.service;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.igexin.getuiext.data.NotificationInfo;

/** Requests the app's original url, when it has one, beside its download. */
class OriginalUrlDownloadTask extends AsyncTask<Void, Void, String> {
	private final NotificationInfo info;

	OriginalUrlDownloadTask(NotificationInfo info) {
		this.info = info;
	}

	@Override
	protected String doInBackground(Void... params) {
		String url = info.getOriginalUrl();
		if (TextUtils.isEmpty(url))
			return null;
		return GetuiExtService.sendData(url, GetuiExtService.DEFAULT_RETRY_TIMES);
	}
}
