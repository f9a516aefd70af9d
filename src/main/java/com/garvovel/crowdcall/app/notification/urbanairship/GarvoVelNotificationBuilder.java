/*
 * Builds the notification shown for each push and attaches a broadcast intent that carries the
 * alert and all of the push's extras to NotificationReceiver.
 */
package com.garvovel.crowdcall.app.notification.urbanairship;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garvovel.crowdcall.app.R;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushNotificationBuilder;

import java.util.Map;

/**
 * The status-bar notification of a push: the app's icon and the alert text. Tapping it hands the
 * push to NotificationReceiver as opened, which opens the app on its message.
 */
public class GarvoVelNotificationBuilder implements PushNotificationBuilder {

	/**
	 * Each notification gets its own request code, so with FLAG_UPDATE_CURRENT a new push does not
	 * overwrite the extras of an older notification's pending intent; the count restarts at 0 with
	 * the process.
	 */
	private static int sRequestCode = 0;

	@Override
	public Notification buildNotification(String alert, Map<String, String> extras) {
		Context context = UAirship.shared().getApplicationContext();

		Intent opened = new Intent(context, NotificationReceiver.class);
		opened.setAction(PushManager.ACTION_NOTIFICATION_OPENED);
		opened.putExtra(PushManager.EXTRA_ALERT, alert);
		// Copied so NotificationReceiver can read the event type and message keys from the opened
		// intent.
		for (Map.Entry<String, String> extra : extras.entrySet()) {
			opened.putExtra(extra.getKey(), extra.getValue());
		}

		return new Notification.Builder(context)
				.setSmallIcon(R.drawable.appicon_small)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(alert)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getBroadcast(context, sRequestCode++, opened,
						PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
	}
}
