package com.urbanairship.push;

import android.content.BroadcastReceiver;

/**
 * STAND-IN for the old Urban Airship push manager (see UAirship). No push server: nothing arrives by
 * itself; the push host's part is played by sending the intents named here to the app's receiver.
 */
public class PushManager {

	public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	public static final String EXTRA_APID = "com.urbanairship.push.APID";
	public static final String EXTRA_REGISTRATION_VALID = "com.urbanairship.push.REGISTRATION_VALID";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

	private static PushManager sShared;

	private PushPreferences preferences = new PushPreferences();
	private PushNotificationBuilder notificationBuilder;
	private Class<? extends BroadcastReceiver> intentReceiver;

	public static void enablePush() {
		shared();
	}

	public static PushManager shared() {
		if (sShared == null) {
			sShared = new PushManager();
		}
		return sShared;
	}

	public void setNotificationBuilder(PushNotificationBuilder builder) {
		notificationBuilder = builder;
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}

	public PushPreferences getPreferences() {
		return preferences;
	}
}
