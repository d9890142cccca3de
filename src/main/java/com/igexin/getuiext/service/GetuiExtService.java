package com.igexin.getuiext.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.igexin.download.SdkDownLoader;
import com.igexin.getuiext.data.AppEntry;
import com.igexin.getuiext.data.BasicDataHelper;
import com.igexin.getuiext.data.Consts;
import com.igexin.getuiext.data.NotificationInfo;
import com.igexin.getuiext.util.ApkChecksumUtil;
import com.igexin.getuiext.util.CryptUtil;
import com.igexin.getuiext.util.EncodeUtil;
import com.igexin.getuiext.util.HashUtil;
import com.igexin.getuiext.util.NotificationHelper;
import com.igexin.getuiext.util.UpdateUtil;
import com.igexin.getuiext.view.GetuiExtDialogView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetuiExtService extends Service {

	public static Map<String, Bitmap> logoMaps;
	private PackageAddedReceiver packageReceiver;
	private static GetuiExtReceiver receiver;
	public static int DEFAULT_RETRY_TIMES = 3;

	volatile static byte serviceState = 0;
	static GetuiExtService instance = null;
	public static Context context = null;
	public static UpdateUtil updateUtil;
	public static NotificationInfo appInfo;
	public static HashMap<Integer, NotificationInfo> notificationInfoMap;
	public static HashMap appInfoMap;
	public static Handler msgLooperHandler;
	public static BasicDataHelper basicDataHelper = null;

	static {
		appInfo = new NotificationInfo();
		notificationInfoMap = new HashMap();
		appInfoMap = new HashMap();
		logoMaps = new HashMap();
		basicDataHelper = null;
		updateUtil = new UpdateUtil();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		instance = this;
		receiver = new GetuiExtReceiver();
		packageReceiver = new PackageAddedReceiver(this);
		serviceState = 0;
		String localAppid = UpdateUtil.getAppId(context);
		if(localAppid != null)
			Consts.APPID = localAppid;
		
		IntentFilter ifi = new IntentFilter();
		ifi.addAction("com.igexin.increment"); //更新消息通知
		ifi.addAction("com.igexin.download.action.notify.click");
		ifi.addAction("android.intent.action.USER_PRESENT");
		registerReceiver(receiver, ifi);
	
		IntentFilter pfi = new IntentFilter();
		pfi.addAction("android.intent.action.PACKAGE_ADDED");
		pfi.addDataScheme("package");
		registerReceiver(packageReceiver, pfi);

		//初始化BI基础数据数据库
		basicDataHelper = new BasicDataHelper(context);
		
		//随机生成验证码
		Consts.verifyCode = new SecureRandom().nextInt(1000);
		
		SdkDownLoader downloader = SdkDownLoader.getInstantiate(context);
		DownloadNotificationScheduler incDlNScheduler = (DownloadNotificationScheduler) downloader.getCallback("GETUI_INC");
		if(incDlNScheduler==null){
			incDlNScheduler = new DownloadNotificationScheduler(context, "GETUI_INC");
		}
		downloader.registerDownloadCallback(incDlNScheduler);
		
	}
	

	@Override
	public void onDestroy() {
		if(receiver != null)
			unregisterReceiver(receiver);
		if(packageReceiver != null)
			unregisterReceiver(packageReceiver);
		if(basicDataHelper != null) {
			basicDataHelper.flush();
			basicDataHelper.close();
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (serviceState == 1){
			Message m = new Message();
		    m.what = 11001;
		    m.obj = intent;
			GetuiExtService.sendMessage(m);
		}
		else
		{
			new MessageLooperThread(intent).start();
		    try {
				Thread.sleep(200);
				Message m = new Message();
			    m.what = 11001;
			    m.obj = intent;
				GetuiExtService.sendMessage(m);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		   
		}
	}

	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void showMessageWarn(Context context, Intent intent){

		//设置appInfo
		appInfo = new NotificationInfo();
		Boolean isFullUpdate = false;
		String updateTypeStr = "更新";

		if("full".equals(intent.getStringExtra("updateType"))){
			isFullUpdate = true;
			appInfo.setDownloadUrl(intent.getStringExtra("fullFileurl"));
		}
		else{
			appInfo.setDownloadUrl(intent.getStringExtra("diffFileurl"));
		}

		String name = intent.getStringExtra("name");
		if (name != null && name.equals("null"))
			name = "未知应用";
		
		String logo = intent.getStringExtra("logo");
		if (logo != null && logo.equals("null"))
			logo = null;
		
		String pkgName = intent.getStringExtra("pkgName");
		String versionName = intent.getStringExtra("versionName");
		int versionCode = Integer.parseInt(intent.getStringExtra("versionCode"));
		long fullsize = intent.getLongExtra("fullSize", 0);
		long diffsize = intent.getLongExtra("diffSize", 0);
		String diffChecksum = intent.getStringExtra("diffChecksum");
		String fullChecksum = intent.getStringExtra("fullChecksum");	
		String taskId = intent.getStringExtra("taskid");
		String originalUrl = intent.getStringExtra("originalUrl");
		int currVersion = updateUtil.getVersionCode(context, pkgName);
		String sendId = intent.getStringExtra("sendId");

		GetuiExtDialogView.applists.clear();
		if(intent.hasExtra("recommendApps")) {
			GetuiExtDialogView.applists = parseRecommendApps(
					intent.getStringExtra("recommendApps"), pkgName,
					taskId, sendId);
		}
		//赋值
		appInfo.setName(name);
		appInfo.setVersionName(versionName);
		appInfo.setDiffSize(diffsize);
		appInfo.setFullSize(fullsize);
		appInfo.setDiffChecksum(diffChecksum);
		appInfo.setFullChecksum(fullChecksum);
		appInfo.setLogo(logo);
		appInfo.setUpdateType(intent.getStringExtra("updateType"));
		appInfo.setDescription(intent.getStringExtra("description"));
		appInfo.setPackageName(pkgName);
		appInfo.setTaskId(taskId);
		appInfo.setOriginalUrl(originalUrl);
		appInfo.setSendId(sendId);
		appInfo.setVersionCode(versionCode);
		appInfo.setCurrentVersionCode(currVersion);
		appInfoMap.put(pkgName, appInfo);
		
		//设置通知栏
		long time = System.currentTimeMillis();
		int id = (int) time;
		PendingIntent pi = GetuiExtService.receiver.buildPendingIntent(context, appInfo, id);

		NotificationManager	notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notify = new Notification();
		notify.icon = android.R.drawable.stat_sys_download;
		notify.tickerText = name + "有更新";
		notify.defaults = Notification.DEFAULT_LIGHTS;
		notify.flags |= Notification.FLAG_AUTO_CANCEL;

		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();

		if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			notify.sound = null;
			notify.defaults = notify.defaults | Notification.DEFAULT_VIBRATE;
		} else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			notify.defaults = notify.defaults | Notification.DEFAULT_VIBRATE;
			notify.defaults = notify.defaults | Notification.DEFAULT_SOUND;
		}

		ApplicationInfo appInfo = context.getApplicationInfo();

		// 此资源在notification_inc.xml 里面
		int layoutId = context.getResources().getIdentifier("notification_inc", "layout", appInfo.packageName);
		if (layoutId != 0) {
			notify.contentView = new RemoteViews(appInfo.packageName, layoutId);

			int iconId = context.getResources().getIdentifier("notification_icon", "id",
					appInfo.packageName);
			int buttonId = context.getResources().getIdentifier("notification_update_icon", "id",
					appInfo.packageName);
			
			Bitmap defaultBitmap = getImageFromAssetsFile("inc-default.png");
			if(logo == null)
			{
                if(defaultBitmap != null)
                	notify.contentView.setImageViewBitmap(iconId, defaultBitmap);
                else
                    notify.contentView.setImageViewResource(iconId, android.R.drawable.sym_def_app_icon);
			}
			else
			{
				Bitmap logobitmap = NotificationHelper.downloadBitmap(logo);
                if(logobitmap != null)
                    notify.contentView.setImageViewBitmap(iconId, logobitmap);
                else
                {
					if(defaultBitmap != null)
						notify.contentView.setImageViewBitmap(iconId, defaultBitmap);
					else
						notify.contentView.setImageViewResource(iconId, android.R.drawable.sym_def_app_icon);
                }
			}
			notify.contentView.setOnClickPendingIntent(buttonId, pi);

			try {
				AssetManager am = context.getAssets();
				InputStream in = am.open("inc_update.png");
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				notify.contentView.setImageViewBitmap(buttonId, bitmap);
			} catch (IOException e) {
			}

			int nameId = context.getResources().getIdentifier("notification_name", "id",
					appInfo.packageName);
			notify.contentView.setTextViewText(nameId, name);

			int versionId = context.getResources().getIdentifier("notification_version", "id",
					appInfo.packageName);
			notify.contentView.setTextViewText(versionId, "V" + versionName);

			// fullsize
			int fullSizeId = context.getResources().getIdentifier("notification_fullsize", "id",
					appInfo.packageName);
			notify.contentView.setTextViewText(fullSizeId,
					String.format("%.2f", ((float) fullsize / (float) (1024 * 1024))) + "M");

			// diffsize
			if (!isFullUpdate) {
				int diffSizeId = context.getResources().getIdentifier("notification_diffsize", "id",
						appInfo.packageName);
				notify.contentView.setTextViewText(diffSizeId, "只需:"
						+ String.format("%.2f", ((float) diffsize / (float) (1024 * 1024))) + "M");
			}

			int updateTextId = context.getResources().getIdentifier("notification_update_text",
					"id", appInfo.packageName);
			notify.contentView.setTextViewText(updateTextId, updateTypeStr);
		}

		if (layoutId == 0)
			notify.setLatestEventInfo(context, "", "", pi);
		else
			notify.contentIntent = pi;

		UpdateUtil u = new UpdateUtil();

		//再次检查更新时间，如果该包的更新消息已经在本次检查更新之前24小时已经弹出，则本次不弹出
		long lastReportNewMessageDialogStamp = u.getLastNotifyTime();
		if(System.currentTimeMillis() - lastReportNewMessageDialogStamp< 24*60*60*1000)
		{
			return;
		}
		notMgr.notify(id, notify);
		u.saveLastNotifyTime();
		uploadBIData(GetuiExtService.appInfo, 1, true);
		
	}
	
	protected static void handleUpdateResponse(String body, String pkgName,
			String taskId, String sendId, boolean isTimelyChecked) {
		JSONObject jobj;
		Intent intent;
		try {
			jobj = new JSONObject(body);

			int result = jobj.getInt("result");

			if (isTimelyChecked) {
				if (Consts.APPID == null) {
					Consts.APPID = UpdateUtil.getAppId(context);
				}

				if (Consts.APPID != null) {
					Intent i = new Intent("com.igexin.sdk.action."
							+ Consts.APPID);
					i.putExtra("action", 10003);
					i.putExtra("result", result);
					context.sendBroadcast(i);
				}
			}

			if (result == 0) {
				return;
			}

			intent = new Intent(context, GetuiExtService.class);
			intent.putExtra("action", "send");
			intent.putExtra("name",
					jobj.getString("name"));
			intent.putExtra("logo",
					jobj.getString("logo"));
			intent.putExtra("versionCode",
					jobj.getString("versionCode"));
			intent.putExtra("versionName",
					jobj.getString("versionName"));
			intent.putExtra("fullSize",
					jobj.getLong("fullsize"));
			intent.putExtra("diffSize",
					jobj.getLong("diffsize"));
			intent.putExtra("updateType",
					jobj.getString("updateType"));
			intent.putExtra("diffFileurl",
					jobj.getString("diffFileurl"));
			intent.putExtra("fullFileurl",
					jobj.getString("fullFileurl"));
			intent.putExtra("originalUrl",
					jobj.getString("originalUrl"));
			intent.putExtra("diffChecksum",
					jobj.getString("diffChecksum"));
			intent.putExtra("fullChecksum",
					jobj.getString("fullChecksum"));
			intent.putExtra("description",
					jobj.getString("description"));
			if(jobj.has("recommendApps"))
				intent.putExtra("recommendApps",
						jobj.getString("recommendApps"));

			intent.putExtra("pkgName", pkgName);
			intent.putExtra("taskid", taskId);
			intent.putExtra("sendId", sendId);

			Message m = new Message();
			m.what = 11001;
			m.obj = intent;
			GetuiExtService.sendMessage(m);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static List parseRecommendApps(String body, String pkgName,
			String taskId, String sendId) {
		List localList = null;

		try {
			JSONArray apps = null;

			apps = new JSONArray(body);
			localList = new ArrayList();
			
			for (int i = 0; i < apps.length(); i++) {
				JSONObject jobj = apps.getJSONObject(i);
				String appPkgName = jobj.getString("pkgname");
				boolean isInstalled = false;
				List pkgInfoList = context.getPackageManager()
						.getInstalledPackages(0);
				for (int j = 0; j < pkgInfoList.size(); ++j) {
					PackageInfo pkgInfo = (PackageInfo) pkgInfoList.get(j);
					if (appPkgName.equals(pkgInfo.packageName)) {
						isInstalled = true;
						break;
					}
				}

				if (!isInstalled) {
					NotificationInfo appInfo = new NotificationInfo();

					appInfo.setPackageName(appPkgName);
					appInfo.setName(jobj.getString("name"));
					appInfo.setLogo(jobj.getString("logo_url"));
					appInfo.setDownloadUrl(jobj.getString("url"));
					appInfo.setFullSize(jobj.getLong("size"));
					appInfo.setTaskId(taskId);
					appInfo.setSendId(sendId);

					localList.add(appInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return new ArrayList();
		}

		return localList;

	}

	public static String sendData(String url, String data, int retry) {
		String result = null;

		HttpPost post = new HttpPost(url);

		try {
			byte[] bdata = data.getBytes("UTF-8");
			ByteArrayInputStream bais = new ByteArrayInputStream(bdata);
			InputStreamEntity inEntity = new InputStreamEntity(bais,
					bdata.length);
			post.setEntity(inEntity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(post);
			if (response.getStatusLine().getStatusCode() == 200){
				HttpEntity resEntity = response.getEntity();
				result = EntityUtils.toString(resEntity, "UTF-8");
				return result;
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(retry==0)
			return null;
		
		return sendData(url, data, retry-1);
	}
	
	public static String sendData(String url, int retry) {
		String result = null;
		HttpPost post = new HttpPost(url);
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(post);
			if (response.getStatusLine().getStatusCode() == 200){
				HttpEntity resEntity = response.getEntity();
				result = EntityUtils.toString(resEntity, "UTF-8");
				return result;
			}else 
				return null;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(retry==0)
			return null;
		
		return sendData(url, retry-1);
	}

	public static String getBIData(NotificationInfo appInfo, int eventtype,
			boolean isOldNotif) {
		SimpleDateFormat sdf;
		String time;
		String biDataStr = null;

		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		time = sdf.format(new Date(System.currentTimeMillis()));

		if (isOldNotif) {
			biDataStr = time + "|" + Consts.VERSION + "|" + Consts.CID + "|"
					+ Consts.APPID + "|" + appInfo.getTaskId() + "|" + appInfo.getSendId()
					+ "|" + eventtype + "|" + appInfo.getPackageName() + "|"
					+ appInfo.getCurrentVersionCode() + "|" + appInfo.getVersionCode() + "|" + appInfo.getUpdateType();
		} else {
			biDataStr = time + "|" + Consts.VERSION + "|" + Consts.CID + "|"
					+ Consts.APPID + "|" + appInfo.getTaskId() + "|" + appInfo.getSendId()
					+ "|" + eventtype + "|" + appInfo.getPackageName() + "|" + appInfo.getDownloadUrl();
		}

		return biDataStr;

	}

	public static void uploadBIData(NotificationInfo appInfo, int eventtype,
			boolean isOldNotif) {
		String biDataStr = getBIData(appInfo, eventtype, isOldNotif);

		if (isOldNotif) {
			sendBIMessage(biDataStr, "2");
		} else {
			sendBIMessage(biDataStr, "3");
		}

	}

	/*
	 * 发送BI数据
	 */
	public static void sendBIMessage(String biDataStr, String biType) {
		if (biDataStr.equals("") || biType.equals("")) {
			return;
		}

		Message msg = new Message();
		msg.what = 11002;
		Bundle data = new Bundle();
		data.putString("BIData", biDataStr);
		data.putString("type", biType);
		msg.setData(data);
		GetuiExtService.sendMessage(msg);
	}
	
	/*
	 * 发送BI数据
	 */
	public static void sendBIData(String biDataStr, String biType) {
		Cursor cs = null;

		try {
			
			cs = basicDataHelper.query("biinfo", null, null, null, null, null, null);
			if(cs != null && cs.getCount() >= 20) {
				cs.moveToFirst();
				int recordId = cs.getInt(cs.getColumnIndex("id"));
				basicDataHelper.delete("biinfo", "id = ?", new String[] {String.valueOf(recordId)});
			}

			ContentValues cv = new ContentValues();
			cv.put("value", biDataStr);
			basicDataHelper.insert("biinfo", cv);
			if(cs != null)
				cs.close();
			
			cs = basicDataHelper.query("biinfo", null, null, null, null, null, null);
			String [] recordIds = null;
			String localBiData = "";
			
			if(cs != null) {
				int i = 0;
				int totalRecordCount = cs.getCount();
				if(totalRecordCount > 20)
					recordIds = new String[20];
				else
					recordIds = new String[totalRecordCount];
				
				while(cs.moveToNext() && i < 20) {
					int id = cs.getInt(cs.getColumnIndex("id"));
					String bidata = cs.getString(cs.getColumnIndex("value"));
					
					recordIds[i++] = String.valueOf(id);
					if(localBiData.equals(""))
						localBiData = bidata;	
					else
						localBiData = localBiData + "\n" + bidata;
				}
			}

			byte[] bData = EncodeUtil.compress(localBiData.getBytes());
	           
			byte[] keyWords = HashUtil.digest(String.valueOf(System.currentTimeMillis()).getBytes());
			
			String bdKey =  new String( EncodeUtil.base64Encode(keyWords, 0), "UTF-8");
			byte[] encryedData = CryptUtil.encrypt(bData, HashUtil.digest(keyWords));
			JSONObject jo = new JSONObject();
			jo.put("BIType", biType);
			jo.put("Key", bdKey);
			jo.put("isCompressed", true);
			jo.put("isEncrypted", true);
			jo.put("BIData", new String( EncodeUtil.base64Encode(encryedData, 0), "UTF-8"));
			
			String url = "http://bi.sdk.example/api.php?action=upload_BI" + "&cid=" + Consts.CID + "&format=json&appkey=" + "YOUR_APPKEY";

			String data = jo.toString();

			String res = sendData(url, data, DEFAULT_RETRY_TIMES);

			if (res != null) {
				jo = new JSONObject(res);
				String result = jo.getString("result");
				if (result.equals("ok")) {
					for (int i = 0; i < recordIds.length; ++i)
						basicDataHelper.delete("biinfo", "id = ?", new String[]{recordIds[i]});
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cs!=null)
				cs.close();
		}
	}

	public static void sendMessage(Message m) {
		if(GetuiExtService.msgLooperHandler != null)
			GetuiExtService.msgLooperHandler.sendMessage(m);
	}

	public static GetuiExtService getInstance() {
		return instance;
	}
	
	private static void collectUserApps(List applist) {
		AppComparator nc = new AppComparator();
		List pkgInfolist = context.getPackageManager().getInstalledPackages(0);

		for (int i = 0, psize = pkgInfolist.size(); i < psize; ++i) {
			try {
				PackageInfo pkgInfo = (PackageInfo) pkgInfolist.get(i);
				ApplicationInfo appInfo = pkgInfo.applicationInfo;
				int flags = appInfo.flags;
				if ((flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
					AppEntry inst = new AppEntry();
					inst.setPackageName(appInfo.packageName);
					inst.setVersionCode(String.valueOf(pkgInfo.versionCode));
					String checksum = ApkChecksumUtil.computeChecksum(context, appInfo.packageName, appInfo.sourceDir);
					inst.setChecksum(checksum);
					applist.add(inst);
				}
			} catch (Exception exp) {
			}
		}
		Collections.sort(applist, nc);
	}
	
	static void saveLastReportTime(long time) {
		BasicDataHelper.lastReportTime = time;
		basicDataHelper.saveReportTime();
	}
	
	static void reportInstalledApps(long reportTime) {
		List applist = new ArrayList();

		collectUserApps(applist);
		int subsize = applist.size();
		if (subsize <= 0)
			return;

		JSONObject jobj = new JSONObject();
		try {
			jobj.put("action", "reportApps");
			jobj.put("cid", Consts.CID);
			jobj.put("app_id", Consts.APPID);
			jobj.put("selfpkg", context.getPackageName());
			JSONArray ja = new JSONArray();
			for (int i = 0; i < subsize; ++i) {
				JSONObject jo = new JSONObject();
				jo.put("pkgname", ((AppEntry) applist.get(i)).getPackageName());
				jo.put("versionCode", ((AppEntry) applist.get(i)).getVersionCode());
				jo.put("checksum", ((AppEntry) applist.get(i))
						.getChecksum());
				ja.put(jo);
			}

			String now = HashUtil.digestHex(String.valueOf(System
					.currentTimeMillis()));

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			GZIPOutputStream os = new GZIPOutputStream(bao);
			os.write(ja.toString().getBytes());
			os.close();
			byte[] originalData = bao.toByteArray();
			byte[] newdata = new byte[originalData.length + 16];

			byte[] bt1 = now.substring(0, 8).getBytes();
			byte[] bt2 = now.substring(24, 32).getBytes();

			System.arraycopy(bt1, 0, newdata, 0, 8);
			System.arraycopy(bao.toByteArray(), 0, newdata,
					8, originalData.length);
			System.arraycopy(bt2, 0, newdata, 8
					+ originalData.length, 8);

			bao.close();

			jobj.put("apps", new String(newdata, "ISO8859_1"));

			String requesturl = "http://inc.sdk.example/api.php";

			String responseString = sendData(requesturl, jobj.toString(),DEFAULT_RETRY_TIMES);

			if (responseString != null) {
				jobj = new JSONObject(responseString);
				String result = jobj.getString("result");
				if ("1".equals(result)) {// 统计成功
					BasicDataHelper.lastAppsReportTime = reportTime;
					basicDataHelper.saveAppsReportTime();
				} 
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	//获得推荐应用
	public static List getRecommendAppList(String pkgName, String taskId, String sendId) {
		List recommendAppList = new ArrayList();

		JSONObject jobj = new JSONObject();
		try {
			jobj.put("action", "recommend");
			jobj.put("cid", Consts.CID);
			jobj.put("pkgname", pkgName);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		String requesturl = "http://inc.sdk.example/api.php";

		String responseString = GetuiExtService.sendData(requesturl, jobj.toString(),DEFAULT_RETRY_TIMES);
		if (responseString != null) {
			try {
				jobj = new JSONObject(responseString);
				String result = jobj.getString("result");
				if ("1".equals(result)) {
					JSONArray apps = null;
					apps = jobj.getJSONArray("apps");
					for (int i = 0; i < apps.length(); i++) {
						JSONObject jobj1 = apps.getJSONObject(i);
						String appPkgName = jobj1.getString("pkgname");
						boolean isInstalled = false;
						List pkgInfoList = context.getPackageManager()
								.getInstalledPackages(0);
						for (int j = 0; j < pkgInfoList.size(); ++j) {
							PackageInfo pkgInfo = (PackageInfo) pkgInfoList
									.get(j);
							if (appPkgName.equals(pkgInfo.packageName)) {
								isInstalled = true;
								break;
							}
						}

						if (!isInstalled) {
							NotificationInfo appInfo = new NotificationInfo();

							appInfo.setPackageName(appPkgName);
							appInfo.setName(jobj1.getString("name"));
							appInfo.setLogo(jobj1.getString("logo_url"));
							appInfo.setDownloadUrl(jobj1.getString("url"));
							appInfo.setFullSize(jobj1.getLong("size"));
							appInfo.setTaskId(taskId);
							appInfo.setSendId(sendId);

							recommendAppList.add(appInfo);
						}
					}
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}

		return recommendAppList;
	}
	
	public static void notifyDownloadSuccess(String pkgName){
		
		NotificationInfo info = (NotificationInfo) appInfoMap.get(pkgName);

		if(info != null){
			
			if(info.getOriginalUrl() == null)
			     GetuiExtService.uploadBIData(info, 3, false);
			else
			{	
				GetuiExtService.uploadBIData(info, 4, true);
			}
		}
	}
	
	public static void DownLoadFormOriginalUrl(NotificationInfo appInfo){
		OriginalUrlDownloadTask task = new OriginalUrlDownloadTask(appInfo);
		task.execute();
	}
	
	public Bitmap getImageFromAssetsFile(String fileName)
	{
	    Bitmap image = null;
	    AssetManager am = getResources().getAssets();
	    try
	    {
	        InputStream is = am.open(fileName);
	        image = BitmapFactory.decodeStream(is);
	        is.close();
	    }
	    catch (IOException e)
	    {

	    }

	    return image;

	}
}
