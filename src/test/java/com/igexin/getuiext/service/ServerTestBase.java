/*
 * Base of the Robolectric tests that need the network. For each test class it launches
 * stubs/server/StubServer.java as a separate java process on port 80, passing it a new temp folder
 * that the tests also read and write, and destroys the process afterwards. Before each test it
 * resets GetuiExtService's static state and creates the service. The helpers write served files,
 * install packages in the shadow package manager, start the service with intents, open the update
 * dialog through the notification, and poll the main looper until a condition holds. Since folder
 * and server are static, a subclass calling stopServer and then startServer mid-test gets a new
 * process and a new folder.
 */
package com.igexin.getuiext.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.igexin.getuiext.view.GetuiExtDialogActivity;

import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Runs the server stand-in (stubs/server) on port 80 with a folder of the test's own. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected static Path folder;
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// A successful connection means something already listens on port 80, so the class refuses
		// to run; a ConnectException means the port is free and is the normal path.
		try (Socket s = new Socket("localhost", 80)) {
			throw new IllegalStateException("port 80 is taken: stop the server stand-in started by hand");
		} catch (java.net.ConnectException free) {
		}
		folder = Files.createTempDirectory("stub");
		Files.createDirectories(folder.resolve("files"));
		// Runs the single-file source program with the running JDK's java; the path is relative,
		// so the working directory must be the project root. Standard error is merged into
		// server.out, which DownloadTest reads.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/server/StubServer.java", folder.toString()).redirectErrorStream(true)
				.redirectOutput(folder.resolve("server.out").toFile()).start();
		// Polls up to 200 times, 100 ms apart, so about 20 s, until the server accepts a
		// connection.
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("localhost", 80)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the server stand-in did not start");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		// Waiting for the process to end frees port 80 before the next class's startServer checks
		// it.
		server.waitFor();
	}

	@Before
	public void startService() {
		// These static fields outlive a single test, so they are reset before the service is
		// created again.
		GetuiExtService.serviceState = 0;
		GetuiExtService.notificationInfoMap.clear();
		Robolectric.buildService(GetuiExtService.class).create();
	}

	/** Writes a file of the size that the server stand-in serves under /files/; gives its MD5. */
	protected static String serve(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size gives the same bytes for the same size on every run.
		new Random(size).nextBytes(data);
		Files.write(folder.resolve("files").resolve(name), data);
		// BigInteger drops leading zeros, so %032x pads the digest back to 32 lowercase hex
		// digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	/** Installs a package that is not a system app, with a launcher activity. */
	protected static void install(String pkg, String apkPath) throws Exception {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		// ReportTest expects this versionCode, 7, in its installed-apps report.
		p.versionCode = 7;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.sourceDir = apkPath;
		ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		spm.installPackage(p);
		// A .Main activity with a MAIN/LAUNCHER filter lets a launch intent for the package
		// resolve, which the dialog tests check when an app is opened.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		spm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		spm.addIntentFilterForActivity(main, filter);
	}

	/** Starts the service with the message and taps the update notification's button. */
	protected static GetuiExtDialogActivity openDialog(Intent message) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		start(message);
		// notifications() first waits for the service's message thread to handle the message;
		// sending the first notification's contentIntent then records the activity it starts,
		// which setup() builds and brings to the resumed state.
		notifications().get(0).contentIntent.send();
		Intent started = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(GetuiExtDialogActivity.class, started).setup().get();
	}

	/** The notifications posted, once the service's message thread has handled what it was sent. */
	protected static List<Notification> notifications() throws InterruptedException {
		// Running the main looper first lets anything posted there reach the message thread.
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch handled = new CountDownLatch(1);
		// The handler runs messages in order, so the latch falls only after everything queued
		// before it has been handled; the assertion fails after 15 s.
		GetuiExtService.msgLooperHandler.post(handled::countDown);
		assertTrue(handled.await(15, TimeUnit.SECONDS));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	/** Starts the service with the intent, as the host does. */
	protected static void start(Intent intent) {
		// Flags 0 and start id 1.
		Robolectric.buildService(GetuiExtService.class, intent).startCommand(0, 1);
	}

	/** Runs the main looper until the condition holds, for at most 15 s. */
	protected static void loopUntil(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each round; after 15 s the assertion fails with "timed
		// out", and the 20 ms sleep gives background threads time to progress.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** An update message as the push client sends it. */
	protected static Intent message(String pkg, String name, String updateType, String logo) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GetuiExtService.class);
		// Sizes are longs: 3145728 is 3 × 1048576 and 1048576 is 1 × 1048576, which the tests
		// expect as "3.00M" and "1.00M"; the description's <br> is expected to split into two
		// lines, and "null" as a logo means no logo URL.
		i.putExtra("action", "send").putExtra("name", name).putExtra("logo", logo)
				.putExtra("pkgName", pkg).putExtra("versionName", "2.1").putExtra("versionCode", "21")
				.putExtra("fullSize", 3145728L).putExtra("diffSize", 1048576L)
				.putExtra("updateType", updateType).putExtra("fullFileurl", "http://localhost/files/full.apk")
				.putExtra("diffFileurl", "http://localhost/files/diff.apk").putExtra("description", "a<br>b")
				.putExtra("fullChecksum", "f").putExtra("diffChecksum", "d").putExtra("taskid", "t1")
				.putExtra("sendId", "s1");
		return i;
	}

	protected static String text(Notification n, int id) {
		// Inflates the notification's RemoteViews into a throwaway FrameLayout to read one
		// TextView; String.valueOf gives "null" for a null text.
		View v = n.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
		return String.valueOf(((TextView) v.findViewById(id)).getText());
	}
}
