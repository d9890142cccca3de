package com.igexin.getuiext.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.igexin.getuiext.service.GetuiExtService;

public class UpdateUtil {
	private static final String PREFS = "getuiext";
	private static final String LAST_NOTIFY_TIME = "lastNotifyTime";

	/** The app id from the manifest's meta-data "APPID"; null when absent. */
	public static String getAppId(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Object appId = ai.metaData == null ? null : ai.metaData.get("APPID");
			return appId == null ? null : String.valueOf(appId);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The installed versionCode of the package, -1 when it is not installed. */
	public int getVersionCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/** When the last update notification was shown; 0 before any. */
	public long getLastNotifyTime() {
		return prefs().getLong(LAST_NOTIFY_TIME, 0);
	}

	public void saveLastNotifyTime() {
		prefs().edit().putLong(LAST_NOTIFY_TIME, System.currentTimeMillis()).commit();
	}

	private SharedPreferences prefs() {
		return GetuiExtService.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
