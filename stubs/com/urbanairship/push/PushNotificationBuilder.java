package com.urbanairship.push;

import android.app.Notification;

import java.util.Map;

/**
 * STAND-IN for the old Urban Airship notification builder type (see UAirship): builds the status-bar
 * notification of a push from its alert text and extras.
 */
public interface PushNotificationBuilder {
	public Notification buildNotification(String alert, Map<String, String> extras);
}
