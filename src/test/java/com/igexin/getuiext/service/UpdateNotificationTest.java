package com.igexin.getuiext.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.igexin.getuiext.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UpdateNotificationTest extends ServerTestBase {

	@Test
	public void updateMessageShowsNotification() throws Exception {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		start(message("com.example.app", "Example", "diff", "null"));
		loopUntil(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Example", text(n, R.id.notification_name));
		assertEquals("V2.1", text(n, R.id.notification_version));
		assertEquals("3.00M", text(n, R.id.notification_fullsize));
		assertEquals("只需:1.00M", text(n, R.id.notification_diffsize));
	}
}
