/*
 * Builds and drives a single popup view that offers an update for one app plus up to four
 * recommended apps, and feeds later download and install events back into that view.
 * ShowDialogView inflates a layout found by name through getResId and fills it from the launching
 * Intent and from asset images. It wires the click listeners, records one RecommendItem per shown
 * recommendation, and reports the shown recommendations as one batched BI message. Every widget,
 * the Intent, downloadId and uploadStatus live in static fields, so only the latest dialog
 * receives updates, and ShowDialogView must run before the update methods, which touch context and
 * those widgets. New downloads go through SdkDownLoader, pause and resume go out as broadcasts,
 * and finished packages are checked against their checksums before an install broadcast is sent.
 */
package com.igexin.getuiext.view;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.download.SdkDownLoader;
import com.igexin.getuiext.data.Consts;
import com.igexin.getuiext.data.DownloadTaskInfo;
import com.igexin.getuiext.data.NotificationInfo;
import com.igexin.getuiext.database.NotificationInfoLoader;
import com.igexin.getuiext.service.GetuiExtService;
import com.igexin.getuiext.util.ApkChecksumUtil;
import com.igexin.getuiext.util.NotificationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetuiExtDialogView {
	static boolean initialized = false;

	/**
	 * The Activity passed to the latest ShowDialogView call; assets, broadcasts, the package
	 * manager and system services are all reached through it, so it stays null until the first
	 * dialog is built.
	 */
	public static Context context;
	/**
	 * Taken from the "pkgname" extra and used as the key for the appInfoMap lookup that supplies
	 * the listeners' NotificationInfo.
	 */
	static String packageName = "";
	static Activity currentActivity;
	static int downloadCount = 0;
	/**
	 * ShowDialogView resets this to 0, which is none of the listed states, or to 1 when it is
	 * called with isService true.
	 */
	static int uploadStatus = 0; // 下载按钮 1-暂停 | 2-重新开始 | 3-安装 | 4-打开

	/**
	 * Raw list of NotificationInfo filled outside this class; each read casts its elements, and
	 * ShowDialogView shows at most the first four of them.
	 */
	public static List applists = new ArrayList();
	/**
	 * One RecommendItem per recommendation slot shown, in slot order; it is cleared at the start
	 * of each ShowDialogView so that items from an earlier dialog are never matched by the update
	 * methods.
	 */
	static List recommendItems = new ArrayList();

	public static TextView titleTextView; // 设置title
	public static TextView appNameTextView; // 设置应用名称
	public static TextView versionTextView; // 设置版本
	public static TextView sizeTextView; // 设置大小
	public static TextView needSizeTextView; // 设置更新大小
	public static TextView updateMsgTextView; // 设置更新内容
	public static TextView updateMsg1TextView; // 设置更新内容  第一行
	public static TextView updateMsg2TextView; // 设置更新内容  第二行
	public static TextView manageTextView; // 管理此应用
	public static TextView statusTextView1, statusTextView2, statusTextView3, statusTextView4; // 设置获取的下载状态
	public static TextView uploadStatusTextView; // 下载状态
	public static TextView wifiTextView; // Wifi下载
	public static TextView nextTextView; // 下次再说
	public static TextView recommend1TextView, recommend2TextView, recommend3TextView, recommend4TextView; // 推荐应用名称
	public static TextView recInstall1, recInstall2, recInstall3, recInstall4; // 推荐应用安装状态
	public static ImageView logoImageView; // 设置应用Logo
	public static ImageView uploadImageView; // 下载状态ImageView
	public static ImageView closeImageView; // 关闭状态ImageView
	public static ImageView clickDownImageView; // 点击下载ImageView
	public static LinearLayout clickDownLinearLayout; // 点击下载LinearLayout
	public static LinearLayout clickListLinearLayout; // 点击下载框LinearLayout
	public static ProgressBar progressBar; // 下载进度条
	public static ImageView recommendImageView1, recommendImageView2, recommendImageView3, recommendImageView4; // 推荐应用logo
	public static ProgressBar recProgressBar1, recProgressBar2, recProgressBar3, recProgressBar4; // 推荐应用下载进度条

	/**
	 * Intent of the current dialog; changeInstallStatus compares its "pkgname" extra and
	 * updateProcessBarStatus compares its "name" extra, and both return early while it is still
	 * null.
	 */
	public static Intent itent;
	/**
	 * Download task of the main app; refreshDownloadSatus compares incoming ids against it to
	 * choose between the main button and the recommendation rows.
	 */
	public static int downloadId = -1;

	public static Handler handler = null;
	/**
	 * Last file name reported for the main app by updateProcessBarStatus.
	 */
	public static String filePath;

	/**
	 * A single listener instance shared by all four recommendation logo views.
	 */
	static OnClickListener recommendClickListener = new RecommendClickListener();

	/**
	 * Returns the inflated root view, or null when the layout cannot be found by name. When
	 * isService is true the main button starts in its pause state with uploadStatus 1; otherwise
	 * it shows the plain update label. Calling this again overwrites all static widgets and state,
	 * so the earlier view stops receiving updates.
	 */
	public static View ShowDialogView(final Intent intent,
			final boolean isService, Activity mActivity, int mDownloadId) {
		uploadStatus = 0;
		downloadId = mDownloadId;

		handler = new DialogHandler();

		// Cleared before new items are added, so the list never mixes slots from two dialogs.
		recommendItems.clear();
		currentActivity = mActivity;
		context = mActivity;
		packageName = intent.getStringExtra("pkgname");
		itent = intent;
		LayoutInflater inflateLayout = LayoutInflater.from(context);
		// getResId yields 0 when no layout has this name in the host package, and the method then
		// gives up before touching any widget.
		int resourceId = getResId(context, "increment_popup_dialog", "layout");
		if (resourceId == 0) {
			return null;
		}
		View incrementViews = inflateLayout.inflate(resourceId, null);

		View bgView = incrementViews.findViewById(getResId(context,
				"m_background", "id"));

		// The background is decoded from a nine-patch asset; if the decoded bitmap carries no
		// valid nine-patch chunk, the background is simply left as the layout defines it, and a
		// missing asset is only logged.
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(context.getAssets()
					.open("inc_bg.9.png"));
			byte[] ninePatchByteArray = bitmap.getNinePatchChunk();
			if (NinePatch.isNinePatchChunk(ninePatchByteArray)) {
				NinePatchDrawable drawable = new NinePatchDrawable(bitmap,
						ninePatchByteArray, new Rect(), null);
				if (drawable != null) {
					bgView.setBackgroundDrawable(drawable);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Null when the package was never registered in appInfoMap; the value is handed unchanged
		// to the listeners below.
		NotificationInfo info = (NotificationInfo) GetuiExtService.appInfoMap
				.get(packageName);

		// 标题TextView
		titleTextView = (TextView) incrementViews.findViewById(getResId(
				context, "app_name_title", "id"));
		titleTextView.setText(String.format("%1$s正在升级...",
				intent.getStringExtra("name")));

		// 应用名称
		appNameTextView = (TextView) incrementViews.findViewById(getResId(
				context, "app_name", "id"));
		appNameTextView.setText(intent.getStringExtra("name"));

		// 应用版本
		versionTextView = (TextView) incrementViews.findViewById(getResId(
				context, "app_version", "id"));
		versionTextView.setText(String.format("版本:%1$s",
				intent.getStringExtra("versionName")));

		// 更新
		uploadStatusTextView = (TextView) incrementViews.findViewById(getResId(
				context, "upload_status", "id"));
		uploadStatusTextView.setText("更新");

		// Both sizes default to 0 when the extras are missing, and a diff size of 0 means no
		// incremental update.
		long fullSize = intent.getLongExtra("fullSize", 0);
		long diffSize = intent.getLongExtra("diffSize", 0);

		// 应用大小
		sizeTextView = (TextView) incrementViews.findViewById(getResId(context,
				"app_size", "id"));

		// 保留两位小数
		String fullsize = String.format("%.2f", fullSize / 1024f / 1024f);
		// Bytes are shown as megabytes with two decimals; for example 5,242,880 bytes / 1024 /
		// 1024 = 5.00, giving "5.00M".
		sizeTextView.setText(String.format("大小:%1$s", fullsize + "M"));

		// 增量更新
		if (diffSize > 0) {
			// 给完整大小设置删除线
			sizeTextView.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

			// This block runs only for an incremental update: the full size above is struck
			// through, and the smaller diff size is shown beside it, so 1,572,864 bytes reads
			// "1.50M". setFlags replaces the paint's flags rather than adding to them.
			needSizeTextView = (TextView) incrementViews.findViewById(getResId(
					context, "app_need_size", "id"));
			needSizeTextView.setVisibility(View.VISIBLE);
			String diffsize = String.format("%.2f", diffSize / 1024f / 1024f);
			needSizeTextView.setText(String.format("只需:%1$s", diffsize + "M"));

			ImageView proImageView = (ImageView) incrementViews
					.findViewById(getResId(context, "app_logo_province", "id"));
			proImageView.setVisibility(View.VISIBLE);

			try {
				Bitmap resourceBitmap = BitmapFactory.decodeStream(context
						.getAssets().open("inc_province.png"));

				proImageView.setImageBitmap(resourceBitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// 更新说明
		String[] descriptions = intent.getStringExtra("description").split(
				"<br>");
		// String.split drops trailing empty strings, so a description made only of "<br>"
		// separators gives length 0 and skips the whole block. Otherwise the first segment fills
		// the first line and the second segment, if there is one, fills the second; "A<br>B<br>C"
		// shows A and B, and C is not shown.
		if (descriptions != null && descriptions.length > 0) {
			updateMsgTextView = (TextView) incrementViews.findViewById(getResId(
					context, "update_msg", "id"));
			updateMsgTextView.setText("更新说明:");
			
			updateMsg1TextView = (TextView) incrementViews.findViewById(getResId(
					context, "update_msg1", "id"));
			updateMsg1TextView.setText(descriptions[0]); 
			
			updateMsg2TextView = (TextView) incrementViews.findViewById(getResId(
					context, "update_msg2", "id"));
			
			if(descriptions.length > 1){
				updateMsg2TextView.setText(descriptions[1]);
			}
		}

		// logo
		logoImageView = (ImageView) incrementViews.findViewById(getResId(
				context, "app_logo", "id"));

		// A bundled default logo is shown first, with the system app icon as fallback; the remote
		// icon is then requested asynchronously by refreshAppLogoImage.
		Bitmap defaultLogo = GetuiExtService.getInstance()
				.getImageFromAssetsFile("inc-default.png");

		if (defaultLogo != null) {
			logoImageView.setImageBitmap(defaultLogo);
		} else {
			logoImageView.setImageResource(android.R.drawable.sym_def_app_icon);
		}

		// Slot index 0 stands for the main logo; recommendation slots use 1 to 4.
		refreshAppLogoImage(0, intent.getStringExtra("appIcon"), logoImageView);

		// 下载状态
		try {
			// The button, close and "more" images and the two background images all load from
			// assets inside one try block, so an IOException skips every step that follows it in
			// the block.
			uploadImageView = (ImageView) incrementViews.findViewById(getResId(
					context, "click_upload", "id"));
			Bitmap resourceBitmap = BitmapFactory.decodeStream(context
					.getAssets().open("inc_update.png"));
			uploadImageView.setImageBitmap(resourceBitmap);

			closeImageView = (ImageView) incrementViews.findViewById(getResId(
					context, "close", "id"));
			resourceBitmap = BitmapFactory.decodeStream(context.getAssets()
					.open("inc_icon_close.png"));
			closeImageView.setImageBitmap(resourceBitmap);
			
			clickDownImageView = (ImageView) incrementViews
					.findViewById(getResId(context, "click_down_img", "id"));
			resourceBitmap = BitmapFactory.decodeStream(context.getAssets()
					.open("inc_click_down.png"));
			clickDownImageView.setImageBitmap(resourceBitmap);

			clickDownLinearLayout = (LinearLayout) incrementViews
					.findViewById(getResId(context, "click_down", "id"));
			// 背景图片
			clickDownLinearLayout
					.setBackgroundDrawable(Drawable.createFromStream(context
							.getAssets().open("inc_more.png"),
							null));
			
			clickListLinearLayout = (LinearLayout) incrementViews
					.findViewById(getResId(context, "down_click_linearLayout", "id"));
			
			clickListLinearLayout.setBackgroundDrawable(Drawable.createFromStream(context
					.getAssets().open("inc_bg2.png"),
					null));
			
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 其他操作提示
		TextView otherOperationTextView = (TextView) incrementViews
				.findViewById(getResId(context, "other_operation", "id"));
		otherOperationTextView.setText("还可以进行以下操作：");

		// 管理此应用
		manageTextView = (TextView) incrementViews.findViewById(getResId(
				context, "manage_app", "id"));

		try {
			Bitmap resourceBitmap = BitmapFactory.decodeStream(context
					.getAssets().open("inc_btn_normal.png"));
			manageTextView.setBackgroundDrawable(new BitmapDrawable(
					resourceBitmap));
		} catch (IOException e) {
			e.printStackTrace();
		}
		manageTextView.setText("管理此应用");

		// Wifi下载
		wifiTextView = (TextView) incrementViews.findViewById(getResId(context,
				"wifi_download", "id"));

		try {
			Bitmap resourceBitmap = BitmapFactory.decodeStream(context
					.getAssets().open("inc_btn_focus.png"));
			wifiTextView.setBackgroundDrawable(new BitmapDrawable(resourceBitmap));
		} catch (IOException e) {
			e.printStackTrace();
		}

		wifiTextView.setText("WiFi下下载");

		// 下次再说
		nextTextView = (TextView) incrementViews.findViewById(getResId(context,
				"next_time", "id"));
		nextTextView.setText("下次再说");
		nextTextView.getPaint().setFlags(
				Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		// 下载Progress
		progressBar = (ProgressBar) incrementViews.findViewById(getResId(
				context, "app_progress", "id"));

		// Started from the service, the download is already running, so the button offers pause
		// straight away and uploadStatus becomes 1.
		if (isService) {
			try {
				Bitmap resourceBitmap = BitmapFactory.decodeStream(context
						.getAssets().open("inc_pause.png"));
				uploadImageView.setImageBitmap(resourceBitmap);
				uploadStatusTextView.setText("暂停");
				uploadStatus = 1;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Each listener receives the looked-up NotificationInfo, which may be null, and reads the
		// shared static state when it is clicked.
		uploadImageView.setOnClickListener(new UploadClickListener(isService, info));
		closeImageView.setOnClickListener(new CloseClickListener(info));
		manageTextView.setOnClickListener(new ManageClickListener(info));
		
		wifiTextView.setOnClickListener(new WifiDownloadClickListener(info));
		
		clickDownLinearLayout.setOnClickListener(new ClickDownListener());
		
		nextTextView.setOnClickListener(new NextTimeClickListener(info));
		
		// 查看是否有推荐内容
		int recommListSize = applists.size();

		// The recommendation section is shown only when applists has entries; otherwise the else
		// branch hides the "maybe" header.
		if (recommListSize > 0) {
			TextView maybe = (TextView) incrementViews.findViewById(getResId(context, "maybe", "id"));
			if (maybe != null) {
				maybe.setVisibility(View.VISIBLE);
				maybe.setText("您可能还喜欢如下应用：");
			}
			// The number of slots is capped at the four laid-out rows; for example, six
			// recommendations show items 0 to 3.
			int min = recommListSize > 4 ? 4 : recommListSize;
			// Collects one BI record per reported recommendation, joined with newlines, and is
			// sent once after the loop.
			String biData = "";
			String installText = "点击安装";

			// One drawable instance serves as the background of every install label; a missing
			// asset leaves those labels with their layout background.
			Drawable drawable = null;
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(context.getAssets()
						.open("inc_setup_bg.png"));
				drawable = new BitmapDrawable(bitmap);

			} catch (IOException e1) {
				e1.printStackTrace();
			}

			View appRelative = null;

			// Each slot has its own numbered view ids and static fields, so every case repeats the
			// same steps against a different set of views.
			for (int i = 0; i < min; i++) {
				NotificationInfo noti;

				switch (i) {
				case 0:
					appRelative = incrementViews
							.findViewById(getResId(context, "recommend_lin1",
									"id"));
					appRelative.setVisibility(View.VISIBLE);
					recommendImageView1 = (ImageView) incrementViews
							.findViewById(getResId(context, "recommend_logo1",
									"id")); // 设置应用logo

					if (defaultLogo != null) {
						recommendImageView1
								.setImageBitmap(defaultLogo);
					} else {
						recommendImageView1
								.setImageResource(android.R.drawable.sym_def_app_icon);
					}

					refreshAppLogoImage(i + 1, ((NotificationInfo) applists.get(i)).getLogoUrl(),
							recommendImageView1);

					recommend1TextView = (TextView) incrementViews
							.findViewById(getResId(context, "recommend1", "id"));
					recommend1TextView.setText(((NotificationInfo) applists.get(i)).getName());
					statusTextView1 = (TextView) incrementViews
							.findViewById(getResId(context, "status1", "id"));
					recInstall1 = (TextView) incrementViews
							.findViewById(getResId(context, "rec_install1",
									"id")); 

					if (drawable != null) {
						recInstall1.setBackgroundDrawable(drawable);
					}

					recInstall1.setText(installText); // 设置默认状态

					recProgressBar1 = (ProgressBar) incrementViews
							.findViewById(getResId(context, "recommend_pro1",
									"id"));

					// The item ties this recommendation to its views so that later progress,
					// status and install events can find the right row.
					RecommendItem recommendItem = new RecommendItem();
					recommendItem.info = (NotificationInfo) applists.get(i);
					recommendItem.logoView = recommendImageView1;
					recommendItem.statusView = statusTextView1;
					recommendItem.installView = recInstall1;
					recommendItem.progressBar = recProgressBar1;
					recommendItems.add(recommendItem);

					recommendImageView1.setOnClickListener(recommendClickListener);
					// Stores the 1-based slot number on the info object itself, so the second row
					// gets position 2.
					noti = (NotificationInfo) applists.get(i);
					noti.setPosition(i + 1); 
					break;
				case 1:
					appRelative = incrementViews
							.findViewById(getResId(context, "recommend_lin2",
									"id"));
					appRelative.setVisibility(View.VISIBLE);
					recommendImageView2 = (ImageView) incrementViews
							.findViewById(getResId(context, "recommend_logo2",
									"id")); // 设置应用logo

					if (defaultLogo != null) {
						recommendImageView2
								.setImageBitmap(defaultLogo);
					} else {
						recommendImageView2
								.setImageResource(android.R.drawable.sym_def_app_icon);
					}

					refreshAppLogoImage(i + 1, ((NotificationInfo) applists.get(i)).getLogoUrl(),
							recommendImageView2);

					recommend2TextView = (TextView) incrementViews
							.findViewById(getResId(context, "recommend2", "id"));

					recommend2TextView.setText(((NotificationInfo) applists.get(i)).getName());
					statusTextView2 = (TextView) incrementViews
							.findViewById(getResId(context, "status2", "id"));

					recInstall2 = (TextView) incrementViews
							.findViewById(getResId(context, "rec_install2",
									"id")); 

					if (drawable != null) {

						recInstall2.setBackgroundDrawable(drawable);
					}

					recInstall2.setText(installText); // 设置默认状态

					recProgressBar2 = (ProgressBar) incrementViews
							.findViewById(getResId(context, "recommend_pro2",
									"id"));

					RecommendItem recommendItem2 = new RecommendItem();

					recommendItem2.info = (NotificationInfo) applists.get(i);
					recommendItem2.logoView = recommendImageView2;
					recommendItem2.statusView = statusTextView2;
					recommendItem2.installView = recInstall2;
					recommendItem2.progressBar = recProgressBar2;
					recommendItems.add(recommendItem2);

					recommendImageView2
							.setOnClickListener(recommendClickListener);
					noti = (NotificationInfo) applists.get(i);
					noti.setPosition(i + 1);
					break;
				case 2:
					appRelative = incrementViews
							.findViewById(getResId(context, "recommend_lin3",
									"id"));
					appRelative.setVisibility(View.VISIBLE);
					recommendImageView3 = (ImageView) incrementViews
							.findViewById(getResId(context, "recommend_logo3",
									"id")); 

					if (defaultLogo != null) {
						recommendImageView3
								.setImageBitmap(defaultLogo);
					} else {
						recommendImageView3
								.setImageResource(android.R.drawable.sym_def_app_icon);
					}

					refreshAppLogoImage(i + 1, ((NotificationInfo) applists.get(i)).getLogoUrl(),
							recommendImageView3);

					recommend3TextView = (TextView) incrementViews
							.findViewById(getResId(context, "recommend3", "id"));
					recommend3TextView.setText(((NotificationInfo) applists.get(i)).getName());
					statusTextView3 = (TextView) incrementViews
							.findViewById(getResId(context, "status3", "id"));

					recInstall3 = (TextView) incrementViews
							.findViewById(getResId(context, "rec_install3",
									"id")); 

					if (drawable != null) {

						recInstall3.setBackgroundDrawable(drawable);
					}

					recInstall3.setText(installText); // 设置默认状态

					recProgressBar3 = (ProgressBar) incrementViews
							.findViewById(getResId(context, "recommend_pro3",
									"id"));

					RecommendItem recommendItem3 = new RecommendItem();

					recommendItem3.info = (NotificationInfo) applists.get(i);
					recommendItem3.logoView = recommendImageView3;
					recommendItem3.statusView = statusTextView3;
					recommendItem3.installView = recInstall3;
					recommendItem3.progressBar = recProgressBar3;
					recommendItems.add(recommendItem3);

					recommendImageView3
							.setOnClickListener(recommendClickListener);
					noti = (NotificationInfo) applists.get(i);
					noti.setPosition(i + 1);
					break;
				case 3:
					appRelative = incrementViews
							.findViewById(getResId(context, "recommend_lin4",
									"id"));
					appRelative.setVisibility(View.VISIBLE);
					recommendImageView4 = (ImageView) incrementViews
							.findViewById(getResId(context, "recommend_logo4",
									"id")); // 设置应用logo

					if (defaultLogo != null) {
						recommendImageView4
								.setImageBitmap(defaultLogo);
					} else {
						recommendImageView4
								.setImageResource(android.R.drawable.sym_def_app_icon);
					}

					refreshAppLogoImage(i + 1, ((NotificationInfo) applists.get(i)).getLogoUrl(),
							recommendImageView4);

					recommend4TextView = (TextView) incrementViews
							.findViewById(getResId(context, "recommend4", "id"));
					recommend4TextView.setText(((NotificationInfo) applists.get(i)).getName());
					statusTextView4 = (TextView) incrementViews
							.findViewById(getResId(context, "status4", "id"));

					recInstall4 = (TextView) incrementViews
							.findViewById(getResId(context, "rec_install4",
									"id")); 

					if (drawable != null) {

						recInstall4.setBackgroundDrawable(drawable);
					}

					recInstall4.setText(installText); // 设置默认状态

					recProgressBar4 = (ProgressBar) incrementViews
							.findViewById(getResId(context, "recommend_pro4",
									"id"));

					RecommendItem recommendItem4 = new RecommendItem();

					recommendItem4.info = (NotificationInfo) applists.get(i);
					recommendItem4.logoView = recommendImageView4;
					recommendItem4.statusView = statusTextView4;
					recommendItem4.installView = recInstall4;
					recommendItem4.progressBar = recProgressBar4;
					recommendItems.add(recommendItem4);

					recommendImageView4
							.setOnClickListener(recommendClickListener);
					noti = (NotificationInfo) applists.get(i);
					noti.setPosition(i + 1);
					break;
				}

				// 上传 显示推荐应用
				if (i < 4) {
					// Entries with a null or empty package name are neither registered nor
					// reported. The others are put into appInfoMap by package name, replacing any
					// earlier entry, and their BI record is appended; for three items where the
					// second has an empty package, biData ends up with two lines.
					if (((NotificationInfo) applists.get(i)).getPackageName() != null
							&& !((NotificationInfo) applists.get(i)).getPackageName().equals("")) {
						GetuiExtService.appInfoMap.put(((NotificationInfo) applists.get(i)).getPackageName(), applists
								.get(i));

						if (biData.equals("")) {
							biData = GetuiExtService.getBIData(
									(NotificationInfo) applists.get(i), 1, false);
						} else {
							biData += "\n"
									+ GetuiExtService.getBIData(
											(NotificationInfo) applists.get(i), 1,
											false);
						}
					}
				}
			}

			// 上传数据
			if (!biData.equals("")) {
				// Sent as a single message of type "3", and only when at least one record was
				// collected.
				GetuiExtService.sendBIMessage(biData, "3");
			}
		} else {
			// Here the header lookup has no null check, unlike the lookup in the branch above.
			View maybe = incrementViews.findViewById(getResId(context, "maybe",
					"id"));
			maybe.setVisibility(View.GONE);
		}
		return incrementViews;
	}

	/**
	 * Starts the app through the launch Intent that PackageManager reports for the given package;
	 * context must already be set by ShowDialogView.
	 */
	public static void startOpenApp(String packagename) {
		Intent launchIntent = context.getPackageManager()
				.getLaunchIntentForPackage(packagename);
		context.startActivity(launchIntent);
	}

	/**
	 * The load task is given only the URL and the slot index, 0 for the main logo and 1 to 4 for a
	 * recommendation slot.
	 */
	public static void refreshAppLogoImage(int mNoti, String url, ImageView img) {
		new AppLogoLoadTask(url, mNoti).execute();
	}

	/**
	 * Blocking HTTP fetch, so it has to run off the main thread, because Android rejects network
	 * access on the UI thread. It uses a 6-second connect timeout and no read timeout, and returns
	 * null on any exception or when the data does not decode as an image.
	 */
	public static Bitmap getHttpBitmap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.setUseCaches(false);

			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	// 根据业务逻辑处理安装包
	static void handleInstallResult(Context context, int downloadId,
			String filePath, NotificationInfo notificationInfo, boolean isSuccess) {
		// On success the file's checksum must equal either the full or the diff checksum before
		// the install broadcast is sent; a mismatch shows a toast and sends nothing. On failure
		// the broadcast goes out without any check.
		if (isSuccess) {
			final String md5 = ApkChecksumUtil.computeChecksum(context,
					notificationInfo.getPackageName(), filePath);

			if (md5.equals(notificationInfo.getFullChecksum())
					|| md5.equals(notificationInfo.getDiffChecksum())) {
				sendBroadcastInstall(downloadId, filePath, notificationInfo,
						isSuccess);
			} else {
				Toast.makeText(context, "安装包信息缺失，下次再试试！", Toast.LENGTH_LONG).show();
			}

		} else {
			sendBroadcastInstall(downloadId, filePath, notificationInfo,
					isSuccess);
		}

		// Whatever happened above, the notification derived from this download id is cancelled
		// afterwards.
		int notificationId = NotificationHelper.toNotificationId(downloadId);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}

	// 发送安装广播
	public static void sendBroadcastInstall(int downloadId, String filePath,
			NotificationInfo notificationInfo, boolean isSuccess) {
		// setPackage confines the broadcast to the host app's own receivers, and verifyCode goes
		// along in the extras. BI code 6 is uploaded on success and 5 otherwise, and only when
		// notificationInfo is not null.
		Intent intent = new Intent("com.igexin.increment");
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", "install");
		intent.putExtra("filepath", filePath);
		intent.putExtra("downloadId", downloadId);
		intent.putExtra("verifyCode", Consts.verifyCode);
		context.sendBroadcast(intent);

		if (notificationInfo != null) {
			if (isSuccess) {
				GetuiExtService.uploadBIData(notificationInfo, 6, isSuccess);
			} else {
				GetuiExtService.uploadBIData(notificationInfo, 5, isSuccess);
			}
		}
	}

	// 改变安装状态
	public static void changeInstallStatus(String appName) {
		// appName is matched against package names. The main app switches to the open state,
		// uploadStatus 4. Otherwise every recommendation with that package is marked, without a
		// break, so duplicate entries are all updated.
		if (itent == null) {
			return;
		}

		String name = itent.getStringExtra("pkgname");
		try {
			if (appName.equals(name)) {
				Bitmap resourceBitmap = BitmapFactory.decodeStream(context
						.getAssets().open("inc_open.png"));
				uploadImageView.setImageBitmap(resourceBitmap);
				uploadStatusTextView.setText("打开");
				uploadStatus = 4;
			} else {
				Iterator iterator = recommendItems.iterator();
				while (iterator.hasNext()) {
					RecommendItem temp = (RecommendItem) iterator.next();
					if (appName.equals(temp.info.getPackageName())) {
						temp.statusView.setText("打开");
						temp.status = 4;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 改变下载进度
	public static void updateProcessBarStatus(int id, int progress,
			String fileName) {
		if (itent == null) {
			return;
		}

		// The id is resolved through notificationInfoMap, and an id with no entry there is
		// ignored. The main row is matched by display name, not by id, while recommendations are
		// matched by package name.
		NotificationInfo noti = (NotificationInfo) GetuiExtService.notificationInfoMap
				.get(id);
		String name = itent.getStringExtra("name");

		if (noti != null) {
			if (noti.getName().equals(name)) {
				progressBar.setProgress(progress);
				filePath = fileName;
				// Reaching exactly 100 switches the main button to install, uploadStatus 3.
				if (progress == 100) {
					try {
						Bitmap resourceBitmap = BitmapFactory
								.decodeStream(context.getAssets().open("inc_setup.png"));
						uploadImageView.setImageBitmap(resourceBitmap);
						uploadStatusTextView.setText("安装");
						uploadStatus = 3;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				// 判断是否为推荐列表中的应用
				Iterator iterator = recommendItems.iterator();
				while (iterator.hasNext()) {
					RecommendItem temp = (RecommendItem) iterator.next();
					// Only the first matching recommendation is updated, because of the break
					// below.
					if (noti.getPackageName().equals(temp.info.getPackageName())) {
						temp.progressBar.setProgress(progress);
						// The download id is stored on the item when a progress report arrives for
						// it, so that refreshDownloadSatus can find the item by id later.
						temp.downloadId = id;
						if (progress == 100) {
							temp.status = 3;
							temp.filePath = fileName;
							temp.statusView.setText("安装");
						}
						break;
					}
				}
			}
		}
	}

	// 开始下载
	public static int startDownloadService(NotificationInfo nt, boolean isWifi) {
		// A missing download type defaults to "full", and this changes the caller's object.
		if (nt.getDownloadType() == null) {
			nt.setDownloadType("full");
		}
		
		int downLoadId = -1;
		String downloadName = nt.getName();
		String downloadImage = nt.getLogoUrl();
		String downloadUrl = nt.getDownloadUrl();

		// The shared downloader instance has its directory reset on every call before the task is
		// created; newTask returns the id that this method hands back.
		SdkDownLoader sdkDownLoader = SdkDownLoader.getInstantiate(context);
		sdkDownLoader.setDownloadDir("/libs/tmp/");

		DownloadTaskInfo downLoadInfo = new DownloadTaskInfo(
				downloadUrl, downloadName, downloadImage);
		
		downLoadId = sdkDownLoader.newTask(downLoadInfo.getUrl(),
				downLoadInfo.getName(), downLoadInfo.getIconUrl(), isWifi, "GETUI_INC");

		// 直接从原始地址下载
		GetuiExtService.DownLoadFormOriginalUrl(nt);

		// 本地保存下载任务信息
		if (GetuiExtService.basicDataHelper != null) {
			// Task details are persisted under the new id only when the database helper exists;
			// the id is returned either way.
			NotificationInfoLoader infoLoader = new NotificationInfoLoader(
					GetuiExtService.basicDataHelper);
			infoLoader.saveDownloadInfo(downLoadId, nt);
		}

		return downLoadId;
	}

	// 暂停下载
	public static void pauseDownloadService(int id, NotificationInfo bi,
			boolean wifi) {
		// Pause is requested by broadcasting the downloader's notify-click action with action
		// "pause" and the task id. BI code 8 is uploaded for WiFi and 6 otherwise.
		Intent pauseIntent = new Intent("com.igexin.download.action.notify.click");
		pauseIntent.putExtra("action", "pause");
		pauseIntent.putExtra("id", id);
		context.sendBroadcast(pauseIntent);

		if (bi != null) {
			if (wifi) {
				GetuiExtService.uploadBIData(bi, 8, wifi);
			} else {
				GetuiExtService.uploadBIData(bi, 6, wifi);
			}
		}
	}

	// 继续下载
	public static void continueDownloadService(int id, NotificationInfo bi,
			boolean wifi) {

		// Resume uses the same broadcast with action "run". BI code 9 is uploaded for WiFi and 7
		// otherwise.
		Intent runningIntent = new Intent("com.igexin.download.action.notify.click");
		runningIntent.putExtra("action", "run");
		runningIntent.putExtra("id", id);
		context.sendBroadcast(runningIntent);

		if (bi != null) {
			if (wifi) {
				GetuiExtService.uploadBIData(bi, 9, wifi);
			} else {
				GetuiExtService.uploadBIData(bi, 7, wifi);
			}
		}
	}

	// 重新刷新下载状态
	public static void refreshDownloadSatus(int id, String download) {
		// An id equal to the main downloadId updates the main button: "pause" gives state 2 with
		// the start image, and any other value, null included, gives state 1 with the pause image.
		// Other ids update every recommendation item holding that id.
		if (downloadId == id) {
			try {
				if ("pause".equals(download)) { // 暂停状态
					uploadStatus = 2;
					Bitmap resourceBitmap = BitmapFactory
							.decodeStream(context.getAssets().open("inc_start.png"));
					uploadImageView.setImageBitmap(resourceBitmap);
					uploadStatusTextView.setText("继续");
				} else {
					uploadStatus = 1;
					uploadStatusTextView.setText("暂停");
					Bitmap resourceBitmap = BitmapFactory
							.decodeStream(context.getAssets().open("inc_pause.png"));
					uploadImageView.setImageBitmap(resourceBitmap);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Iterator iterator = recommendItems.iterator();
			while (iterator.hasNext()) {
				RecommendItem temp = (RecommendItem) iterator.next();
				if (temp.downloadId == id) {
					if ("pause".equals(download)) {
						temp.status = 2;
						temp.statusView.setText("暂停");
					} else {
						temp.status = 1;
						temp.statusView.setText("正在下载");
					}
				}
			}
		}
	}

	/**
	 * Resolves a resource by name and type inside the host application's package, so the layout
	 * and ids come from the host app. Resources.getIdentifier returns 0 when nothing matches.
	 */
	public static int getResId(Context context, String name, String type) {
		ApplicationInfo appInfo = context.getApplicationInfo();
		return context.getResources().getIdentifier(name, type,
				appInfo.packageName);
	}

}
