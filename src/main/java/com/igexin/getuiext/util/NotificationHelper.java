/*
 * Static helpers that build and refresh download notifications on the app's "notification_inc"
 * RemoteViews layout, plus a few storage and network checks. Layout and view ids are looked up by
 * name at runtime, and a missing layout makes the builders return null. Both builders read the
 * download's NotificationInfo from GetuiExtService.notificationInfoMap; on a cache miss they load
 * it through NotificationInfoLoader and cache it, or return null if it cannot be found. Logos come
 * from GetuiExtService.logoMaps, which fetchLogoInBackground fills through LogoDownloadTask. A
 * progress update that runs after a logo arrives applies it once.
 */
package com.igexin.getuiext.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;

import com.igexin.download.DownloadInfo;
import com.igexin.getuiext.data.NotificationInfo;
import com.igexin.getuiext.database.NotificationInfoLoader;
import com.igexin.getuiext.service.GetuiExtService;
import com.igexin.getuiext.view.GetuiExtDialogView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NotificationHelper {
	
	/**
	 * getIdentifier returns 0 when the package has no resource with that name and type, and
	 * callers treat a 0 layout id as "cannot build".
	 */
	public static int getResourceId(Context ctx, String name, String type) {
		ApplicationInfo ai = ctx.getApplicationInfo();
		return ctx.getResources().getIdentifier(name, type, ai.packageName);
	}
	
	/**
	 * "下载失败"的通知 
	 */
	public static Notification buildFailedNotification(Context ctx, String failureMessage) {
		
		// Wraps an empty Intent, so the notification has no real target, and FLAG_AUTO_CANCEL
		// dismisses it on tap.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(), 0);

		Notification failed = new Notification();
		failed.flags = Notification.FLAG_AUTO_CANCEL;
		failed.icon = android.R.drawable.stat_sys_warning;
		// The caller's message becomes the title, and the fixed "download failed" text becomes the
		// body.
		failed.setLatestEventInfo(ctx, failureMessage, "下载失败！", contentIntent);

		return failed;
	}
	
	/**
	 * "下载完成"的通知，点击后安装
	 */
	public static Notification buildInstallCompleteNotification(Context ctx, DownloadInfo info, Intent installIntent, Notification n) {
		int layoutId = NotificationHelper.getResourceId(ctx, "notification_inc", "layout");
		if(layoutId == 0)
			return null;
		Notification notification;
		// The request code is random in 0–999, so successive completion notifications usually get
		// separate PendingIntents. When a code repeats, FLAG_UPDATE_CURRENT replaces the older
		// intent's extras.
		Random random = new Random();
		PendingIntent startInstallIntent = PendingIntent
				.getBroadcast(ctx, random.nextInt(1000), installIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (n == null) {
			notification = new Notification();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.icon = android.R.drawable.stat_sys_download_done;
			notification.tickerText = "下载成功";
			notification.contentView = new RemoteViews(ctx.getPackageName(),
					layoutId);
		} else {
			// Reuses the caller's notification and its existing contentView, which must already
			// come from notification_inc because the view ids below are written into it. The flags
			// are OR-ed, so earlier flags such as FLAG_NO_CLEAR stay set.
			notification = n;
			notification.icon = android.R.drawable.stat_sys_download_done;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.tickerText = "下载成功";
		}

		// Hides the progress section and shows the install section of the same layout.
		int resourceId = ctx.getResources().getIdentifier(
				"download_layout", "id", ctx.getPackageName());
		notification.contentView.setViewVisibility(resourceId,
				View.GONE);
		resourceId = ctx.getResources().getIdentifier("setup_layout",
				"id", ctx.getPackageName());
		notification.contentView.setViewVisibility(resourceId,
				View.VISIBLE);

		// Cache first, then the loader; a loaded entry is cached so the name and version lookups
		// below find it.
		NotificationInfo notificationInfo = GetuiExtService.notificationInfoMap
				.get(info.mId);
		if(notificationInfo == null) {
			NotificationInfoLoader loader = new NotificationInfoLoader(
					GetuiExtService.basicDataHelper);
			notificationInfo = loader.load(info.mId);
			if(notificationInfo == null)
				return null;
			else
				GetuiExtService.notificationInfoMap.put(info.mId,
						notificationInfo);
		}

		// Uses the downloaded logo if logoMaps already has it under the logo name, and otherwise
		// the host app's icon.
		Bitmap logo = GetuiExtService.logoMaps.get(notificationInfo.getLogoName());
		if (logo != null) {
			notification.contentView.setImageViewBitmap(NotificationHelper
					.getResourceId(ctx, "notification_icon", "id"), logo);
		} else {
			notification.contentView
					.setImageViewResource(NotificationHelper.getResourceId(
							ctx, "notification_icon", "id"),
							ctx.getApplicationInfo().icon);
		}

		// On an IOException the error is only logged, and the setup icon view keeps whatever it
		// showed before.
		try {
			InputStream in = ctx.getAssets().open("inc_setup.png");
			Bitmap setupIcon = BitmapFactory.decodeStream(in);
			in.close();
			notification.contentView.setImageViewBitmap(
					NotificationHelper.getResourceId(ctx, "setup_icon", "id"),
					setupIcon);
		} catch (IOException e) {
			e.printStackTrace();
		}
		notification.contentView.setTextViewText(
				NotificationHelper.getResourceId(ctx, "setup_app_name", "id"),
				GetuiExtService.notificationInfoMap.get(info.mId).getName());
		notification.contentView
				.setTextViewText(NotificationHelper.getResourceId(ctx,
						"setup_app_version", "id"),
						GetuiExtService.notificationInfoMap.get(info.mId).getVersionName());
		notification.contentView.setTextViewText(NotificationHelper
				.getResourceId(ctx, "setup_message", "id"), "下载完成");
		notification.contentView.setTextViewText(NotificationHelper
				.getResourceId(ctx, "setup_text", "id"), "安装");

		// Tapping the notification sends the installIntent broadcast.
		notification.contentIntent = startInstallIntent;
		return notification;
	}
	
	/**
	 * 转换通知ID
	 */
	public static int toNotificationId(int id){
		// Equivalent to multiplying by 2048, for example id 3 → 6144. Ids of 2^20 or more shift
		// into the sign bit or past it, which gives negative or wrapped values.
		return id << 11;
	}
		
	/**
	 * "正在下载"的通知
	 */
	public static Notification updateDownloadNotification(Context ctx,
			Notification notification, DownloadInfo info) {
		// An unknown or zero total is rewritten on the DownloadInfo itself as 0 of 1. The progress
		// division below then yields 0 instead of dividing by zero.
		if (info.mTotalBytes <= 0) {
			info.mCurrentBytes= 0;
			info.mTotalBytes = 1;
		}
		// Only a new notification gets a fresh RemoteViews; an existing one keeps its views and
		// has only the changed parts rewritten.
		boolean isNew = notification == null;
		if (isNew) {
			notification = new Notification();
		}
		int layoutId = NotificationHelper.getResourceId(ctx, "notification_inc", "layout");
		if(layoutId == 0)
			return null;
		if (isNew) {
			notification.contentView = new RemoteViews(ctx.getPackageName(),
					layoutId);
		}
				
		NotificationInfo notificationInfo = GetuiExtService.notificationInfoMap.get(info.mId);
		if(notificationInfo == null){
			NotificationInfoLoader loader = new NotificationInfoLoader(GetuiExtService.basicDataHelper);
			notificationInfo = loader.load(info.mId);
			if(notificationInfo == null)
				return null;			
			else
				GetuiExtService.notificationInfoMap.put(info.mId, notificationInfo);
		}
		
		// Hides notification_right and shows the download section.
		int resourceId = ctx.getResources().getIdentifier("notification_right",
				"id", ctx.getPackageName());
		notification.contentView.setViewVisibility(resourceId, View.GONE);
		resourceId = ctx.getResources().getIdentifier("download_layout",
				"id", ctx.getPackageName());
		notification.contentView.setViewVisibility(resourceId, View.VISIBLE);

		// mNotify is one-shot. The first update after it is set alerts according to the ringer
		// mode and fills in the logo, name and version, and then clears the flag. Later updates go
		// to the else branch, which zeroes defaults, sound and vibrate so progress refreshes stay
		// silent.
		if (info.mNotify) {
			info.mNotify = false;
			AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = audioManager.getRingerMode();
			// Vibrate mode drops sound and adds vibration; normal mode adds vibration and sound;
			// silent mode leaves defaults unchanged.
			if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
				notification.sound = null;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			} else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			
			Bitmap logo = GetuiExtService.logoMaps.get(notificationInfo.getLogoName());
			// A missing logo starts a background download while this update shows the app icon.
			// The logoApplied block below swaps the logo in on a later call once logoMaps holds
			// it.
			if(logo == null){
				NotificationHelper.fetchLogoInBackground(
						notificationInfo.getLogoUrl(),
						notificationInfo.getLogoName());
			}
						
			if (logo != null) {
				notification.contentView.setImageViewBitmap(
						NotificationHelper.getResourceId(ctx, "notification_icon", "id"), logo);
			} else {
				notification.contentView.setImageViewResource(
						NotificationHelper.getResourceId(ctx, "notification_icon", "id"),
						ctx.getApplicationInfo().icon);
			}
			if (notificationInfo != null) {
				notification.contentView.setTextViewText(NotificationHelper
						.getResourceId(ctx, "download_app_name", "id"),
						notificationInfo.getName());
				notification.contentView.setTextViewText(NotificationHelper
						.getResourceId(ctx, "download_app_version", "id"),
						notificationInfo.getVersionName());
			}

		} else {
			notification.defaults = 0;
			notification.sound = null;
			notification.vibrate = null;
		}
		
		// 图标下载完成后补上一次
		if (!notificationInfo.logoApplied) {
			Bitmap logo = GetuiExtService.logoMaps.get(notificationInfo.getLogoName());
			if(logo != null){
				notificationInfo.setLogoApplied(true);
				notification.contentView.setImageViewBitmap(
						NotificationHelper.getResourceId(ctx, "notification_icon", "id"), logo);
			}
		}

		Intent intent = new Intent();
		// The content intent is a broadcast of an empty Intent, so a tap triggers no specific
		// action. FLAG_NO_CLEAR keeps the user from clearing it.
		PendingIntent contentIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.icon = android.R.drawable.stat_sys_download;
		notification.tickerText = "正在下载";
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.contentIntent = contentIntent;

		if (notificationInfo != null) {

			// Example: 300 of 1000 bytes → 30.
			int progress = (int) (info.mCurrentBytes * 100 / info.mTotalBytes);

			String updateType = notificationInfo.getUpdateType();
			// For a diff update only the patch is downloaded, so the part of the full size that
			// needs no download counts as done. Example: full 1000, patch 200, current 100 → (100
			// + 800) * 100 / 1000 = 90. The bar therefore starts at 80.
			if ("diff".equals(updateType)) {
				long fullSize = notificationInfo.getFullSize();
				long patchSize = notificationInfo.getDiffSize();
				progress = (int) ((info.mCurrentBytes + (fullSize - patchSize)) * 100 / fullSize);
			}

			notification.contentView.setProgressBar(
					NotificationHelper.getResourceId(ctx, "downlaod_progress_horizontal",
					"id"), 100, progress, false);
			// Sends the same percentage to the dialog view for this download id.
			GetuiExtDialogView.updateProcessBarStatus(info.mId, progress, "");
		}

		return notification;
	}
	
	public static boolean isExternalStorageMounted(){
		// True only for MEDIA_MOUNTED; read-only or other states return false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Blocking HTTP GET on the calling thread. It returns null for a null or empty url, a non-200
	 * status, an empty body, data BitmapFactory cannot decode, or any exception, which is only
	 * logged.
	 */
	public static Bitmap downloadBitmap(String url){

		if(url == null || url.length() == 0)
			return null;
		Bitmap bmp = null;

		try {

			HttpGet httpRequest = new HttpGet(url);
			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(httpRequest);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				byte[] data = EntityUtils.toByteArray(response.getEntity());
				if (data != null && data.length > 0) {
					bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bmp;
	}
	
	/**
	 * Does nothing for an empty url; otherwise it passes the url and file name, in that order, to
	 * LogoDownloadTask's execute.
	 */
	public static void fetchLogoInBackground(String url, String logofileName){
		if(url == null || url.length() == 0)
			return;
		LogoDownloadTask task = new LogoDownloadTask();
		task.execute(url, logofileName);
	}
	
	/**
	 * True only with a non-null ctx and a Wi-Fi NetworkInfo that reports itself available.
	 * Available does not mean connected.
	 */
	public static boolean isWifiAvailable(Context ctx){
		if(ctx != null){
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(info != null)
				return info.isAvailable();
		}
		
		return false;
	}
	
}
