package com.urbanairship.push;

/**
 * STAND-IN for the old Urban Airship push preferences (see UAirship). With no push server no id is
 * ever issued, so getPushId() answers null.
 */
public class PushPreferences {

	private boolean soundEnabled;
	private boolean vibrateEnabled;
	private String pushId;

	public void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	public void setVibrateEnabled(boolean enabled) {
		vibrateEnabled = enabled;
	}

	public String getPushId() {
		return pushId;
	}
}
