/*
 * Tests the extension's reporting: BI records queued in the "biinfo" table until they can be sent,
 * the report of installed apps when the user is present, and the filtering of recommended apps.
 * Results are read from the "biinfo" table and from bi.log, reported-apps.log and apps.jsonl in
 * the folder that ServerTestBase shares with the server process.
 */
package com.igexin.getuiext.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.igexin.getuiext.data.BasicDataHelper;
import com.igexin.getuiext.data.NotificationInfo;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ReportTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	private static int queuedBI() {
		// Counts the rows still queued; try-with-resources closes the cursor on every poll.
		try (Cursor cs = GetuiExtService.basicDataHelper.query("biinfo", null, null, null, null, null, null)) {
			return cs.getCount();
		}
	}

	@Test
	public void biRecordsGoEncryptedAndStayUntilTheServerAnswersOk() throws Exception {
		start(new Intent(app, GetuiExtService.class));
		// Stopping the server makes the sends fail; startServer later launches a new process with
		// a new temp folder, so bi.log below is read from that new folder.
		stopServer();
		for (int i = 0; i < 21; i++)
			GetuiExtService.sendBIData("kept-" + i, "2");
		// The table is expected to keep at most 20 records: 21 sends leave kept-1 to kept-20.
		assertEquals(20, queuedBI());
		startServer();
		// This send makes 21 again, so kept-1 is dropped too, leaving kept-2 to kept-20 plus
		// "sent": 20 lines, with "sent" last.
		GetuiExtService.sendBIMessage("sent", "2");
		// Rows are expected to leave the table only after the server has answered.
		loopUntil(() -> queuedBI() == 0);
		List<String> lines = Files.readAllLines(folder.resolve("bi.log"));
		assertEquals(20, lines.size());
		assertEquals("kept-2", lines.get(0));
		assertEquals("sent", lines.get(19));
	}

	@Test
	public void userPresentReportsInstalledAppsOnceADay() throws Exception {
		// The installed package's sourceDir is the served file, so its checksum should equal this
		// MD5; com.example.b points at /none and gets an empty checksum.
		String md5 = serve("installed.apk", 500);
		install("com.example.installed", folder.resolve("files/installed.apk").toString());
		install("com.example.b", "/none");
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		loopUntil(() -> BasicDataHelper.lastAppsReportTime > 0);
		String report = Files.readAllLines(folder.resolve("reported-apps.log")).get(0);
		assertTrue(report, report.contains("[{\"pkgname\":\"com.example.b\",\"versionCode\":\"7\",\"checksum\":\"\"},"
				+ "{\"pkgname\":\"com.example.installed\",\"versionCode\":\"7\",\"checksum\":\"" + md5 + "\"}"));
		// A second user-present broadcast within the day must add no line; the sleep gives
		// background work time to show up if it ran.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		assertEquals(1, Files.readAllLines(folder.resolve("reported-apps.log")).size());
	}

	@Test
	public void recommendationsLeaveOutTheAskingAndInstalledApps() throws Exception {
		// Three apps on offer: the asking app and the installed one are expected to be left out,
		// leaving only com.example.other.
		Files.write(folder.resolve("apps.jsonl"), Arrays.asList(
				"{\"pkgname\":\"com.example.asking\",\"name\":\"Asking\",\"logo_url\":\"l\",\"url\":\"u\",\"size\":1}",
				"{\"pkgname\":\"com.example.installed\",\"name\":\"Installed\",\"logo_url\":\"l\",\"url\":\"u\",\"size\":2}",
				"{\"pkgname\":\"com.example.other\",\"name\":\"Other\",\"logo_url\":\"http://x/l.png\",\"url\":\"http://x/o.apk\",\"size\":3}"));
		install("com.example.installed", "/none");
		List apps = GetuiExtService.getRecommendAppList("com.example.asking", "t", "s");
		assertEquals(1, apps.size());
		NotificationInfo other = (NotificationInfo) apps.get(0);
		assertEquals("com.example.other", other.getPackageName());
		assertEquals("Other", other.getName());
		assertEquals("http://x/o.apk", other.getDownloadUrl());
		assertEquals(3, other.getFullSize());
	}
}
