/*
 * Exercises the download path of the extension service under Robolectric: the notification a
 * download callback posts, the installer opened after success, the failure notification, the timer
 * that reposts a stalled download's notification, and Wi-Fi-only waiting. Some tests drive
 * DownloadNotificationScheduler directly, as the callback registered with SdkDownLoader under
 * "GETUI_INC", feeding it hand-made DownloadInfo values. Others open the update dialog through
 * ServerTestBase.openDialog and let the downloader fetch files written with serve. Notifications
 * are read from the shadow NotificationManager by the id NotificationHelper.toNotificationId gives
 * for a download id.
 */
package com.igexin.getuiext.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.igexin.download.DownloadInfo;
import com.igexin.download.SdkDownLoader;
import com.igexin.getuiext.R;
import com.igexin.getuiext.data.Consts;
import com.igexin.getuiext.data.NotificationInfo;
import com.igexin.getuiext.database.NotificationInfoLoader;
import com.igexin.getuiext.util.NotificationHelper;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DownloadTest extends ServerTestBase {

	/**
	 * Gives the notification currently shown for a download, or null when there is none, so
	 * callers never hardcode the mapping from download id to notification id.
	 */
	private static Notification posted(int downloadId) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(NotificationHelper.toNotificationId(downloadId));
	}

	private static boolean posted(int downloadId, String ticker) {
		// Checks for null first so loopUntil can poll before anything is posted; true only when
		// the ticker, turned into a string, equals the expected text.
		return posted(downloadId) != null && ticker.equals(String.valueOf(posted(downloadId).tickerText));
	}

	/** The library's callback as the downloader holds it, with a saved download. */
	private static DownloadNotificationScheduler scheduler(int downloadId) {
		// A diff update of full size 1000 and diff size 200, so the progress test can see how diff
		// bytes are mapped onto the full size.
		NotificationInfo info = new NotificationInfo();
		info.setName("Example");
		info.setVersionName("2.1");
		info.setUpdateType("diff");
		info.setFullSize(1000);
		info.setDiffSize(200);
		new NotificationInfoLoader(GetuiExtService.basicDataHelper).saveDownloadInfo(downloadId, info);
		// The cast and the later update calls rely on the service, created in the @Before, having
		// registered this callback under "GETUI_INC"; getCallback returns null otherwise.
		return (DownloadNotificationScheduler) SdkDownLoader.getInstantiate(RuntimeEnvironment.getApplication())
				.getCallback("GETUI_INC");
	}

	/**
	 * The total is fixed at 200, the saved diff size; first sets mNotify, which the downloader
	 * sets only on a task's first report.
	 */
	private static DownloadInfo running(int id, long current, boolean first) {
		DownloadInfo d = new DownloadInfo();
		d.mId = id;
		d.mCurrentBytes = current;
		d.mTotalBytes = 200;
		d.mNotify = first;
		d.mStatus = DownloadInfo.STATUS_RUNNING;
		return d;
	}

	@Test
	public void progressNotificationCountsPresentBytesOfDiffAndSoundsOnce() throws Exception {
		DownloadNotificationScheduler s = scheduler(42);
		s.update(running(42, 100, true));
		Notification n = posted(42);
		assertEquals("Example", text(n, R.id.download_app_name));
		assertEquals("2.1", text(n, R.id.download_app_version));
		// The first update, with mNotify true, is expected to carry DEFAULT_SOUND.
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		s.update(running(42, 150, false));
		n = posted(42);
		ProgressBar bar = n.contentView.apply(RuntimeEnvironment.getApplication(),
				new FrameLayout(RuntimeEnvironment.getApplication())).findViewById(R.id.downlaod_progress_horizontal);
		assertEquals(95, bar.getProgress()); // (150 + 1000 - 200) * 100 / 1000
		// A later update, with mNotify false, posts with no defaults, so the sound plays once per
		// download.
		assertEquals(0, n.defaults);
		s.timer.cancel(); // no expiry sweep into later tests
	}

	@Test
	public void finishedDownloadNotifiesInstallAndOpensInstaller() throws Exception {
		// The download gets id 1 because getInstantiate builds a new downloader when the
		// application context changes, and each new one numbers tasks from 1.
		serve("full.apk", 100000);
		Activity a = openDialog(message("com.example.app", "Example", "full", "null")
				.putExtra("originalUrl", "http://localhost/original/x"));
		a.findViewById(R.id.click_upload).performClick();
		loopUntil(() -> posted(1, "下载成功"));
		assertEquals("下载完成", text(posted(1), R.id.setup_message));
		assertEquals("安装", text(posted(1), R.id.setup_text));
		posted(1).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// newTask names the file id + "_" + the URL's last path segment, so id 1 and full.apk give
		// 1_full.apk.
		assertTrue(installer.getData().getPath().endsWith("1_full.apk"));
		// The verify code is one off from Consts.verifyCode, so this install request is expected
		// to start no activity.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.igexin.increment").putExtra("action", "install")
				.putExtra("filepath", "/x.apk").putExtra("verifyCode", Consts.verifyCode + 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("an install request with a wrong code opens nothing",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		loopUntil(() -> read("bi.log").contains("|4|com.example.app|"));
		// server.out holds the server process's output; the download is expected to have led to a
		// POST to the originalUrl's path.
		assertTrue(read("server.out").contains("POST /original/x"));
	}

	@Test
	public void failedDownloadNotifiesFailure() throws Exception {
		// Points at a file that serve never wrote to the folder, so the download cannot succeed.
		Activity a = openDialog(message("com.example.app", "Example", "full", "null")
				.putExtra("fullFileurl", "http://localhost/files/none.apk"));
		a.findViewById(R.id.click_upload).performClick();
		loopUntil(() -> posted(1) != null);
		// The failure notification is read through its extras, not through a contentView.
		assertEquals("下载失败！", posted(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Example", posted(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void stalledDownloadGetsItsLastNotificationAgainThenTimerStops() throws Exception {
		DownloadNotificationScheduler s = scheduler(7);
		s.expireInterval = 300;
		s.update(running(7, 10, false));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removing the notification lets the next loop tell a repost by the scheduler apart from
		// the first post.
		nm.cancelAll();
		loopUntil(() -> posted(7) != null);
		// Once the stalled download's notification has been reposted, the scheduler is expected to
		// have dropped its update times, and then to end its timer.
		assertTrue(s.lastUpdateTimes.isEmpty());
		loopUntil(() -> s.timer == null);
	}

	@Test
	public void wifiOnlyDownloadWaitsForWifi() throws Exception {
		serve("wifi.apk", 1000);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With Wi-Fi disconnected, the downloader's Wi-Fi-only task keeps sleeping 200 ms at a
		// time before it opens any connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		Activity a = openDialog(message("com.example.app", "Example", "full", "null")
				.putExtra("fullFileurl", "http://localhost/files/wifi.apk"));
		a.findViewById(R.id.wifi_download).performClick();
		assertTrue(a.isFinishing());
		// A second of waiting followed by idling the main looper shows that nothing was posted
		// while the task waited.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(posted(1));
		// Connecting Wi-Fi ends the task's waiting loop and the download runs to success.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		loopUntil(() -> posted(1, "下载成功"));
	}

	/**
	 * Gives "" when the file does not exist yet or cannot be read, so loopUntil conditions can
	 * poll with contains without throwing.
	 */
	private static String read(String name) {
		try {
			return new String(Files.readAllBytes(folder.resolve(name)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
