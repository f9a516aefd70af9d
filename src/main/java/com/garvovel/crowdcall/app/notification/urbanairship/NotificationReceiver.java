/*
 * Sorts incoming intents by action. A registration result is sent on as an app broadcast with the
 * validity flag and APID. A received push is sent on under the action its event type maps to. An
 * opened notification launches MainTabActivity with the message extras copied over. All app
 * broadcasts are built by newBroadcast and require the shared permission.
 */
package com.garvovel.crowdcall.app.notification.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvovel.crowdcall.app.MainTabActivity;
import com.garvovel.crowdcall.app.core.Constant;
import com.urbanairship.push.PushManager;

/**
 * Receives what the push service sends and passes it to MainTabActivity: the registration result
 * and, while MainTabActivity is in front, each server message as the broadcast of its event type; a
 * tapped notification starts MainTabActivity for its message. A push's extras carry the event type,
 * serverMessage, url and subType under the names MainTabActivity reads.
 */
public class NotificationReceiver extends BroadcastReceiver {

	public static final String EXTRA_VALID = "com.bababoo.garvovel.urbanairship.NotificationReceiver.EXTRA_VALID";
	public static final String EXTRA_APID = "com.bababoo.garvovel.urbanairship.NotificationReceiver.EXTRA_APID";

	private static final String KEY_EVENT_TYPE = "notificationEventType";
	private static final String[] KEYS_SERVER_MESSAGE = { "serverMessage", "url", "subType" };

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PushManager.ACTION_REGISTRATION_FINISHED.equals(action)) {
			Intent broadcast = newBroadcast(context,
					Constant.Notification.Event.AndroidBroadcast.Action.URBANAIRSHIP_REGISTRATION_FINISHED);
			// A missing validity extra reads as false.
			broadcast.putExtra(EXTRA_VALID, intent.getBooleanExtra(PushManager.EXTRA_REGISTRATION_VALID, false));
			broadcast.putExtra(EXTRA_APID, intent.getStringExtra(PushManager.EXTRA_APID));
			context.sendBroadcast(broadcast, Constant.Notification.Event.AndroidBroadcast.PERMISSION);
		} else if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
			String broadcastAction = getBroadcastAction(getEventType(intent));
			// A push that arrives while MainTabActivity is not in front, or whose type has no
			// broadcast action, is not forwarded here.
			if (MainTabActivity.isOnForeground() && broadcastAction != null) {
				context.sendBroadcast(copyServerMessage(intent, newBroadcast(context, broadcastAction)),
						Constant.Notification.Event.AndroidBroadcast.PERMISSION);
			}
		} else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Intent launch = copyServerMessage(intent, new Intent(context, MainTabActivity.class));
			launch.putExtra("reason", 1);
			launch.putExtra(KEY_EVENT_TYPE, getEventType(intent));
			// NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP lets a
			// MainTabActivity already on top take the intent instead of a new instance being made.
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(launch);
		}
	}

	private static Intent newBroadcast(Context context, String action) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Constant.Notification.Event.AndroidBroadcast.Category.CROWDCALL);
		// setPackage keeps the broadcast inside this app, and the permission given to
		// sendBroadcast further limits receivers to holders of it.
		broadcast.setPackage(context.getPackageName());
		return broadcast;
	}

	private static Intent copyServerMessage(Intent from, Intent to) {
		for (String key : KEYS_SERVER_MESSAGE) {
			// Keys absent from the push are put as null extras, so the receiving side always finds
			// each key present.
			to.putExtra(key, from.getStringExtra(key));
		}
		return to;
	}

	private static int getEventType(Intent push) {
		try {
			// parseInt throws NumberFormatException for a missing extra as well as for non-numeric
			// text, so both give UNDEFINED.
			return Integer.parseInt(push.getStringExtra(KEY_EVENT_TYPE));
		} catch (NumberFormatException e) {
			return Constant.Notification.Event.Type.UNDEFINED;
		}
	}

	private static String getBroadcastAction(int eventType) {
		switch (eventType) {
		case Constant.Notification.Event.Type.SERVER_MESSAGE_INFO_DIALOG:
			return Constant.Notification.Event.AndroidBroadcast.Action.SERVER_INFO_DIALOG;
		case Constant.Notification.Event.Type.SERVER_MESSAGE_INFO_OPEN_URL:
			return Constant.Notification.Event.AndroidBroadcast.Action.SERVER_INFO_OPEN_URL;
		case Constant.Notification.Event.Type.SERVER_COMMAND:
			return Constant.Notification.Event.AndroidBroadcast.Action.SERVER_COMMAND;
		// UNDEFINED and every other unlisted type have no broadcast action, and onReceive then
		// forwards nothing.
		default:
			return null;
		}
	}
}
