/*
 * Lets every Activity under Robolectric run the real framework code for showDialog, dismissDialog
 * and removeDialog instead of ShadowActivity's versions, so the app's onCreateDialog(int, Bundle)
 * is reached. Each overriding method forwards through the ActivityDialogs reflector to the same
 * method on the shadowed activity.
 */
package com.garvovel.crowdcall.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity builds managed dialogs with onCreateDialog(int) only, so the app's
 * onCreateDialog(int, Bundle) would never run: this shadow lets Android's own managed dialogs work.
 * Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

	/**
	 * The activity this shadow stands behind; Robolectric injects it, and every forwarding call
	 * goes to it.
	 */
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDialogs.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void showDialog(int id) {
		reflector(ActivityDialogs.class, activity).showDialog(id);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityDialogs.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ActivityDialogs.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void showDialog(int id);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
