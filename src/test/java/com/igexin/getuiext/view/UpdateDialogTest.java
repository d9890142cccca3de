/*
 * Tests GetuiExtDialogActivity, opened as a user opens it, through the update notification. It
 * checks the texts shown for a message, the recommended apps with installed ones left out, the
 * update and recommended-app buttons as they move through download, pause, continue, install and
 * open, and the other controls. Downloads fetch files that the tests write with serve; installing
 * and opening are checked through the next activity the shadow application records as started.
 */
package com.igexin.getuiext.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.igexin.getuiext.R;
import com.igexin.getuiext.data.NotificationInfo;
import com.igexin.getuiext.service.GetuiExtService;
import com.igexin.getuiext.service.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UpdateDialogTest extends ServerTestBase {
	/**
	 * Three recommended apps: only a.apk is ever served, and com.example.b is installed in the
	 * first test so that it is expected to be dropped.
	 */
	private static final String APPS = "[{\"pkgname\":\"com.example.a\",\"name\":\"A\",\"logo_url\":\"null\","
			+ "\"url\":\"http://localhost/files/a.apk\",\"size\":10},{\"pkgname\":\"com.example.b\","
			+ "\"name\":\"B\",\"logo_url\":\"null\",\"url\":\"http://localhost/files/b.apk\",\"size\":10},"
			+ "{\"pkgname\":\"com.example.c\",\"name\":\"C\",\"logo_url\":\"null\",\"url\":\"u\",\"size\":10}]";

	private static String text(Activity a, int id) {
		return String.valueOf(((TextView) a.findViewById(id)).getText());
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling the main looper after each click lets the handlers and callbacks that the click
		// posted run before the test reads the views.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The package is installed and PACKAGE_ADDED sent, as the system does. */
	private static void packageAdded(String pkg) throws Exception {
		install(pkg, "/none");
		// Installs first and then broadcasts PACKAGE_ADDED with a package: URI, the order the
		// receivers see from the system; idling delivers the broadcast.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogShowsMessageAndRecommendedAppsNotInstalled() throws Exception {
		// Installed before the dialog opens, so B should be skipped: the two slots show A and C
		// and the third row is hidden.
		install("com.example.b", "/none");
		Activity a = openDialog(message("com.example.app", "Example", "diff", "null").putExtra("recommendApps", APPS));
		assertEquals("Example正在升级...", text(a, R.id.app_name_title));
		assertEquals("版本:2.1", text(a, R.id.app_version));
		assertEquals("大小:3.00M", text(a, R.id.app_size));
		// For a diff update the full size is struck through while the needed size shows the diff
		// size.
		assertTrue((((TextView) a.findViewById(R.id.app_size)).getPaint().getFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("只需:1.00M", text(a, R.id.app_need_size));
		assertEquals("a", text(a, R.id.update_msg1));
		assertEquals("b", text(a, R.id.update_msg2));
		assertEquals("A", text(a, R.id.recommend1));
		assertEquals("C", text(a, R.id.recommend2));
		assertEquals(View.GONE, a.findViewById(R.id.recommend_lin3).getVisibility());
	}

	@Test
	public void updateButtonPausesAndContinues() throws Exception {
		Activity a = openDialog(message("com.example.app", "Example", "full", "null")
				.putExtra("fullFileurl", "http://localhost/files/missing.apk"));
		click(a, R.id.click_upload);
		assertEquals("暂停", text(a, R.id.upload_status));
		click(a, R.id.click_upload);
		assertEquals("继续", text(a, R.id.upload_status));
		click(a, R.id.click_upload);
		assertEquals("暂停", text(a, R.id.upload_status));
	}

	@Test
	public void recommendedAppDownloadsPausesInstallsAndOpens() throws Exception {
		serve("a.apk", 50000);
		Activity a = openDialog(message("com.example.app", "Example", "full", "null").putExtra("recommendApps", APPS));
		// Each click on the third slot's logo alternates its status label between the downloading
		// and paused texts.
		click(a, R.id.recommend_logo3);
		assertEquals("正在下载", text(a, R.id.status3));
		click(a, R.id.recommend_logo3);
		assertEquals("暂停", text(a, R.id.status3));
		click(a, R.id.recommend_logo3);
		assertEquals("正在下载", text(a, R.id.status3));

		// The first slot's app has a 50000-byte served file; once its label turns to install, a
		// click starts the installer for a.apk, and after PACKAGE_ADDED the label turns to open
		// and a click launches the package's activity.
		click(a, R.id.recommend_logo1);
		loopUntil(() -> "安装".equals(text(a, R.id.status1)));
		click(a, R.id.recommend_logo1);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getPath().endsWith("a.apk"));
		packageAdded("com.example.a");
		assertEquals("打开", text(a, R.id.status1));
		click(a, R.id.recommend_logo1);
		assertEquals("com.example.a",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void otherControls() throws Exception {
		// "[" is not valid JSON; the recommendation section is expected to be hidden rather than
		// the dialog failing.
		Activity a = openDialog(message("com.example.app", "Example", "full", "null").putExtra("recommendApps", "["));
		assertEquals(View.GONE, a.findViewById(R.id.maybe).getVisibility());
		// click_down toggles down_click_linearLayout between visible and gone.
		click(a, R.id.click_down);
		assertEquals(View.VISIBLE, a.findViewById(R.id.down_click_linearLayout).getVisibility());
		click(a, R.id.click_down);
		assertEquals(View.GONE, a.findViewById(R.id.down_click_linearLayout).getVisibility());
		// manage_app opens the system's application details for the package being updated.
		click(a, R.id.manage_app);
		Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.app", details.getDataString());
		click(a, R.id.next_time);
		assertTrue(a.isFinishing());
		// The first dialog is finishing, so a second one is built from the same intent to check
		// the close button.
		Activity b = Robolectric.buildActivity(GetuiExtDialogActivity.class, a.getIntent()).setup().get();
		click(b, R.id.close);
		assertTrue(b.isFinishing());
	}

	@Test
	public void downloadedUpdateInstallsOnlyWithItsChecksumThenOpens() throws Exception {
		String md5 = serve("full.apk", 300000);
		Activity a = openDialog(message("com.example.app", "Example", "full", "null"));
		// A message for a second package is handled before the download starts; the checks below
		// then read and change com.example.app's entry in appInfoMap.
		start(message("com.example.other", "Other", "full", "null").putExtra("fullFileurl", "http://localhost/files/other.apk"));
		notifications();
		((NotificationInfo) GetuiExtService.appInfoMap.get("com.example.app")).setFullChecksum("wrong");
		click(a, R.id.click_upload);
		loopUntil(() -> "安装".equals(text(a, R.id.upload_status)));
		assertEquals(100, ((ProgressBar) a.findViewById(R.id.app_progress)).getProgress());
		click(a, R.id.click_upload);
		assertEquals("安装包信息缺失，下次再试试！", ShadowToast.getTextOfLatestToast());
		((NotificationInfo) GetuiExtService.appInfoMap.get("com.example.app")).setFullChecksum(md5);
		// Clearing the recorded activities makes the next one read the installer started by this
		// click.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		click(a, R.id.click_upload);
		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(installer.getData().getPath().endsWith("full.apk"));

		// After PACKAGE_ADDED the update button is expected to show the open label and launch the
		// updated app.
		packageAdded("com.example.app");
		assertEquals("打开", text(a, R.id.upload_status));
		click(a, R.id.click_upload);
		assertEquals("com.example.app",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
	}
}
