/*
 * Tests the update notification that the service posts for an update message, whether it comes as
 * a start intent, as a "com.igexin.increment" broadcast, or as an update-check response. Each test
 * reads the notification's RemoteViews through text(), after notifications() has waited for the
 * service's message thread.
 */
package com.igexin.getuiext.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.igexin.getuiext.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UpdateNotificationTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Fails unless exactly one notification is showing.
	 */
	private static Notification only() throws Exception {
		List<Notification> posted = notifications();
		assertEquals(1, posted.size());
		return posted.get(0);
	}

	@Test
	public void updateMessageShowsNotificationAndQueuesBI() throws Exception {
		start(message("com.example.app", "Example", "diff", "null"));
		Notification n = only();
		assertEquals("Example", text(n, R.id.notification_name));
		assertEquals("V2.1", text(n, R.id.notification_version));
		// 3145728 bytes show as 3.00M and the 1048576-byte diff as 1.00M behind its prefix.
		assertEquals("3.00M", text(n, R.id.notification_fullsize));
		assertEquals("只需:1.00M", text(n, R.id.notification_diffsize));
		loopUntil(() -> Files.exists(folder.resolve("bi.log")));
		// Everything up to "|t1|s1", the taskid and sendId of message(), is cut off, leaving the
		// type 1, the package, -1, versionCode 21 and the update type.
		assertEquals("|1|com.example.app|-1|21|diff",
				Files.readAllLines(folder.resolve("bi.log")).get(0).replaceAll("^.*\\|t1\\|s1", ""));
	}

	@Test
	public void fullUpdateWithLogoShowsNoDiffSizeAndOnlyOnceIn24Hours() throws Exception {
		// The logo file is copied into the served folder so that the logo URL can be fetched.
		Files.copy(Paths.get("stubs/server/files/logo.png"), folder.resolve("files/logo.png"));
		start(message("com.example.app", "Example", "full", "http://localhost/files/logo.png"));
		// A full update leaves the diff-size text empty.
		assertEquals("", text(only(), R.id.notification_diffsize));
		// A second full-update message, even for another package, is expected to post nothing new,
		// so the only notification stays the first one.
		start(message("com.example.other", "Other", "full", "null"));
		assertEquals("Example", text(only(), R.id.notification_name));
	}

	@Test
	public void updateBroadcastTakesTheSamePath() throws Exception {
		// The service is started without a message first; the message then arrives as a broadcast
		// instead of a start intent.
		start(new Intent(app, GetuiExtService.class));
		app.sendBroadcast(new Intent("com.igexin.increment").putExtras(message("com.example.app", "Broadcast", "diff", "null")));
		assertEquals("Broadcast", text(only(), R.id.notification_name));
	}

	@Test
	public void updateCheckResponse() throws Exception {
		start(new Intent(app, GetuiExtService.class));
		// A result of 0 is expected to answer with one broadcast carrying action 10003 and result
		// 0, and to post no notification.
		GetuiExtService.handleUpdateResponse("{\"result\":0}", "com.example.app", "t", "s", true);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent checked = sent.get(sent.size() - 1);
		assertEquals("com.igexin.sdk.action.getuiext-app", checked.getAction());
		assertEquals(10003, checked.getIntExtra("action", 0));
		assertEquals(0, checked.getIntExtra("result", -1));
		assertEquals(0, notifications().size());

		// A result of 1 carries the update's details; fullsize 2097152 is 2 × 1048576, shown as
		// 2.00M.
		GetuiExtService.handleUpdateResponse("{\"result\":1,\"name\":\"Checked\",\"logo\":\"null\",\"versionCode\":\"5\","
				+ "\"versionName\":\"5.0\",\"fullsize\":2097152,\"diffsize\":0,\"updateType\":\"full\",\"diffFileurl\":\"\","
				+ "\"fullFileurl\":\"u\",\"originalUrl\":\"\",\"diffChecksum\":\"\",\"fullChecksum\":\"\",\"description\":\"d\"}",
				"com.example.app", "t", "s", false);
		Notification n = only();
		assertEquals("Checked", text(n, R.id.notification_name));
		assertEquals("V5.0", text(n, R.id.notification_version));
		assertEquals("2.00M", text(n, R.id.notification_fullsize));
	}
}
