/*
 * Drives the library end to end under Robolectric. Each top-level key of a JSON message file
 * becomes an extra of the intent that starts GetuiExtService; the test then waits for a
 * notification, prints its texts, fires its content intent and prints the dialog activity that
 * opens. Numbers become long extras and all other values their String form, so nested objects
 * arrive as JSON text.
 */
package com.igexin.getuiext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.igexin.getuiext.service.GetuiExtService;
import com.igexin.getuiext.view.GetuiExtDialogActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, under Robolectric: starts GetuiExtService with the update message of
 * stubs/update-message.json (or -Dmessage=file), prints the update notification, then taps its
 * update button and prints the dialog that opens. Run the server stand-in first (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject message = new JSONObject(new String(Files.readAllBytes(
				Paths.get(System.getProperty("message", "stubs/update-message.json"))), "UTF-8"));
		Intent intent = new Intent(app, GetuiExtService.class);
		for (Iterator<String> keys = message.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = message.get(key);
			// E.g. {"fullSize": 1024} gives the long extra 1024, while true becomes the String
			// "true".
			if (value instanceof Number)
				intent.putExtra(key, ((Number) value).longValue());
			else
				intent.putExtra(key, String.valueOf(value));
		}
		// startCommand hands the intent to the service, which shows the message.
		Robolectric.buildService(GetuiExtService.class, intent).create().startCommand(0, 1);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Up to 500 rounds with 20 ms sleeps, about 10 seconds, idling the main looper so posted
		// work runs.
		for (int i = 0; i < 500 && shadowOf(nm).size() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		if (shadowOf(nm).size() == 0) {
			System.out.println("No notification was posted (one in 24 h at most).");
			return;
		}
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		System.out.println("== Notification: " + n.tickerText);
		// The RemoteViews are inflated into a throwaway FrameLayout so their texts can be read.
		print(n.contentView.apply(app, new FrameLayout(app)));

		// Sending the PendingIntent records the activity it starts in the shadow application, read
		// on the next line.
		n.contentIntent.send();
		Intent started = shadowOf(app).getNextStartedActivity();
		GetuiExtDialogActivity dialog = Robolectric.buildActivity(GetuiExtDialogActivity.class, started)
				.setup().get();
		// Lets main-looper work queued during creation, such as logo messages, run before
		// printing.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== Dialog");
		print(dialog.getWindow().getDecorView());
	}

	private static void print(View v) {
		// Hidden views are skipped together with all their children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
