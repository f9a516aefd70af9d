/*
 * Robolectric tests of push handling: the intents the push library would send are built by hand
 * and broadcast to NotificationReceiver, then the main looper is idled so the receiver and the UI
 * react. The tests cover registration finishing and re-registering the device with the push id,
 * and server messages, URLs and rating requests acted on only while the main screen is in front.
 * They also cover a sender without the app's permission being ignored and a tapped notification
 * reopening the app on its message.
 */
package com.garvovel.crowdcall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.notification.urbanairship.GarvoVelNotificationBuilder;
import com.garvovel.crowdcall.app.notification.urbanairship.NotificationReceiver;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * Job 16, push messages: the push host's part is played by sending its intents to the app's receiver.
 */
public class PushTest extends AppTestBase {

	/**
	 * Builds an intent addressed explicitly to the receiver; notificationEventType picks the
	 * handling (the tests use 10 for a message, 11 for a URL, 12 with subType for a rating
	 * request), and key/value carries that event's payload.
	 */
	Intent push(String action, String eventType, String key, String value) {
		Intent intent = new Intent(action).setClass(app, NotificationReceiver.class);
		intent.putExtra("notificationEventType", eventType);
		intent.putExtra(key, value);
		return intent;
	}

	/**
	 * Sends, then idles, so the receiver and anything it posts have run before the caller asserts.
	 */
	void deliver(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	@Test
	public void registrationFinishedRegistersTheDeviceWithThePushId() {
		registered();
		launchMain();
		// Waits for the first registration so the later one can be told apart by its pushtoken.
		waitForRequest("/sd/device/registercc2");
		deliver(new Intent(PushManager.ACTION_REGISTRATION_FINISHED).setClass(app, NotificationReceiver.class)
				.putExtra(PushManager.EXTRA_REGISTRATION_VALID, true).putExtra(PushManager.EXTRA_APID, "apid-42"));
		waitFor("the new registration", () -> lastRequest("/sd/device/registercc2").contains("pushtoken=apid-42"));
	}

	@Test
	public void serverMessagesInFrontShowDialogOpenUrlAndRate() {
		registered();
		MainTabActivity main = launchMain();
		deliver(push(PushManager.ACTION_PUSH_RECEIVED, "10", "serverMessage", "Maintenance tonight"));
		assertEquals("CrowdCall | Maintenance tonight", alertText());
		press(AlertDialog.BUTTON_POSITIVE);

		deliver(push(PushManager.ACTION_PUSH_RECEIVED, "11", "url", "http://voiceapp.example/news"));
		Intent view = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://voiceapp.example/news", view.getDataString());
		// the same broadcast from a sender that lacks the app's permission, as any other app does, opens nothing
		PackageInfo sender = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Empties the app's requested permissions so the broadcast looks as if it came from a
		// package holding none; they are put back right after delivery so the later steps run with
		// them.
		String[] held = sender.requestedPermissions;
		sender.requestedPermissions = new String[0];
		// Unlike the push intents, this one names no class and is matched only by action and
		// category, as another app would send it.
		deliver(new Intent(Constant.Notification.Event.AndroidBroadcast.Action.SERVER_INFO_OPEN_URL)
				.addCategory(Constant.Notification.Event.AndroidBroadcast.Category.CROWDCALL).putExtra("url", "http://other.example/"));
		sender.requestedPermissions = held;
		assertEquals(null, nextStartedActivity());

		deliver(push(PushManager.ACTION_PUSH_RECEIVED, "12", "subType", "1"));
		assertEquals("Rate CrowdCall | Enjoying CrowdCall? Please rate it in the store.", alertText());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.garvovel.crowdcall.app", nextStartedActivity().getDataString());

		// Once the main screen is paused, a server message neither starts an activity nor shows a
		// dialog.
		mainController.pause();
		deliver(push(PushManager.ACTION_PUSH_RECEIVED, "10", "serverMessage", "Not in front"));
		assertTrue(shadowOf(main).getNextStartedActivity() == null && !latestDialog().isShowing());
	}

	@Test
	public void tappedNotificationOpensTheAppOnItsMessage() {
		registered();
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("notificationEventType", "10");
		extras.put("serverMessage", "Your call starts soon");
		// Builds the notification as the push library would for an arriving push; its content
		// intent is what a tap fires.
		Notification notification = new GarvoVelNotificationBuilder().buildNotification("CrowdCall news", extras);
		assertEquals("CrowdCall news", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.appicon_small, notification.getSmallIcon().getResId());

		deliver(shadowOf(notification.contentIntent).getSavedIntent()); // tapped
		// The tap goes through the receiver, which starts the main screen with reason 1; building
		// that screen from the intent shows the message it carries.
		Intent launch = nextStartedActivity();
		assertEquals(1, launch.getIntExtra("reason", 0));
		Robolectric.buildActivity(MainTabActivity.class, launch).setup();
		idle();
		assertEquals("CrowdCall | Your call starts soon", alertText());
	}
}
