/*
 * Opens a chooser for sending a support e-mail whose subject names the device model and the error
 * code.
 */
package com.garvovel.crowdcall.app.util;

import android.app.Activity;
import android.content.Intent;

import com.garvovel.crowdcall.app.R;
import com.garvovel.crowdcall.app.core.Constant;

public class AppUtil {

	/**
	 * Opens an e-mail to support that reports the error code and the device.
	 */
	public static void sendSupportEmail(Activity activity, int errorCode) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type makes the chooser offer e-mail apps; with error code 42, the
		// subject ends in the model followed by " (error 42)".
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { Constant.EMAIL_ADDRESS_SUPPORT_MASS_ERROR_REPORT });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject_contact_us)
				+ IdFactory.getDeviceShortName(activity) + " (error " + errorCode + ")");
		emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.email_body_contact_us));
		activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_us_an_email)));
	}
}
