package com.igexin.getuiext.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.igexin.getuiext.service.GetuiExtService;

/** Fetches a logo (url, logo name) into GetuiExtService.logoMaps under its name. */
public class LogoDownloadTask extends AsyncTask<String, Void, Bitmap> {
	private String logoName;

	@Override
	protected Bitmap doInBackground(String... params) {
		logoName = params[1];
		return NotificationHelper.downloadBitmap(params[0]);
	}

	@Override
	protected void onPostExecute(Bitmap logo) {
		if (logo != null)
			GetuiExtService.logoMaps.put(logoName, logo);
	}
}
