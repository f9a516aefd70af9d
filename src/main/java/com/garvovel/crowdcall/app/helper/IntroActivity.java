/*
 * The intro's single button records that the intro was seen, then replaces this screen with
 * EnterPhoneNumberActivity.
 */
package com.garvovel.crowdcall.app.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvovel.crowdcall.app.MainApplication;
import com.garvovel.crowdcall.app.R;

/**
 * Shown on first run. Going on marks it displayed and moves to number entry.
 */
public class IntroActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helper_activity_intro);

		findViewById(R.id.btn_get_started).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainApplication) getApplication()).getStateManager().setIntroDisplayed(true);
				startActivity(new Intent(IntroActivity.this, EnterPhoneNumberActivity.class));
				// finish takes the intro off the back stack, so Back from number entry does not
				// return to it.
				finish();
			}
		});
	}
}
