/*
 * Lets the user submit an access code and offers a way back to re-enter the phone number. onCreate
 * loads the last reported phone number and country code from the state manager, wires a WebAPI
 * client with a response listener, and sets up Submit and Back. Submitting hides the status
 * message and Back while the request is out. A failed request shows them again, as does onResume
 * once enough time has passed since the number was reported. Back opens EnterPhoneNumberActivity
 * and finishes this one.
 */
package com.garvovel.crowdcall.app.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garvovel.crowdcall.app.MainApplication;
import com.garvovel.crowdcall.app.R;
import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.util.IdFactory;
import com.garvovel.crowdcall.app.util.TimeUtil;
import com.garvovel.crowdcall.app.webapi.IWebAPIResponseListener;
import com.garvovel.crowdcall.app.webapi.WebAPI;
import com.garvovel.crowdcall.app.webapi.WebAPIResponseHandler;

import java.util.HashMap;

public class EnterAccessCodeActivity extends Activity {
	
	private EditText accessCodeField;
	private TextView textResponseMessage;
	private Button btnSubmit;
	private Button btnBack;
	
	protected WebAPI mWebApiRequest = null;
	private String mCountryCode;
	private String mPhoneNumber;
	private MainApplication application;
	private WebAPIResponseHandler mHandler = null;	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        application = (MainApplication) getApplication();
        // Read once here; onResume uses these cached values, so a number reported later is not
        // picked up until the activity is created again.
        mPhoneNumber = application.getStateManager().getLastReportedPhoneNumber();
        mCountryCode = application.getStateManager().getLastReportedPhoneCountryCode();
        
        setContentView(R.layout.helper_activity_enter_access_code);      
        accessCodeField = (EditText)findViewById(R.id.accessCodeInputBox);
        // API Request instance
		mHandler = new WebAPIResponseHandler();
		mHandler.addResponseListener(new MyWebAPIResponseListener(this));
		mWebApiRequest = new WebAPI(this, mHandler, Constant.CROWDCALL_BASE_URL);
		
		textResponseMessage = (TextView) findViewById(R.id.textResponseMessage);
		// Starts with the waiting message in black; onResume or a failed request replaces it.
		textResponseMessage.setText(R.string.facilitate_note_enter_access_code_response_wait);
		textResponseMessage.setTextColor(Color.BLACK);

		// Final so that the Submit click listener below can capture it.
		final String deviceId = IdFactory.getDeviceUuid(this);

	    btnSubmit = (Button) findViewById(R.id.btnSubmit);
	    btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// An empty field sends nothing and leaves the screen unchanged.
				if (accessCodeField.getText().toString().length() > 0) {
					String accessCode = accessCodeField.getText().toString();
					// update access code
					mWebApiRequest.updateAccessCode(deviceId, accessCode);
					
					// Hides the message and Back while the code is submitted. btnBack is assigned
					// later in onCreate, but a click can only happen after onCreate has finished.
					// A failed request or a later onResume shows them again.
					textResponseMessage.setVisibility(View.GONE);
					btnBack.setVisibility(View.GONE);
					btnSubmit.requestFocus();
				}
			}
        });
	    
	    btnBack = (Button) findViewById(R.id.btnBack);
	    btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startPhoneRegisterActivity();
				finish();
			}
        });
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("CrowdCall", this.getClass().getSimpleName() + " onResume()");
		
		// The elapsed time must exceed 120 in the units getNowEpochTime returns. With a report
		// time of 1000, a current time of 1121 passes and 1120 does not. Until it passes, a resume
		// leaves the message and Back as they were.
		if (TimeUtil.getNowEpochTime() - application.getStateManager().getLastPhoneNumberReportTime() > 120L) {
			// Country code "1" shows the bare number, while others are prefixed, e.g. code 44
			// gives "(+44) 2079460000".
			String fullNumber = mCountryCode.equals("1") 
					? mPhoneNumber
					: "(+" + mCountryCode + ") " + mPhoneNumber;
			
			textResponseMessage.setText("The access code has been sent to your phone number " 
						+ fullNumber  
						+ ". If you don't receive it, you can click 'Back' to request a new access code.");
			textResponseMessage.setTextColor(Color.BLACK);
			textResponseMessage.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Only starts the activity; the Back handler calls finish itself.
	 */
	private void startPhoneRegisterActivity() {
		Intent i = new Intent(this, EnterPhoneNumberActivity.class);
		startActivity(i);
	}
	
	//=============================
	// WebAPI Response Listener
	//=============================
	private class MyWebAPIResponseListener implements IWebAPIResponseListener {
		Activity context;
		
		public MyWebAPIResponseListener(Activity context) {
			this.context = context;
		}
		
		@Override
		public void processWebApiResponse(int requestType, HashMap<String, String> requestArgs, String responseBody) throws Exception {
		}

		@Override
		public void processWebApiErrorResponse(int requestType, HashMap<String, String> requestArgs) {

			// Any failed request lands here, whatever its requestType.
			Log.e("CrowdCall", 
					this.getClass().getSimpleName() + " Error registering the access code");
			// Shows the failure and Back again, so the user can retry or request a new code.
			textResponseMessage.setText(R.string.expt_dialog_unknown_error);
			textResponseMessage.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.VISIBLE);
		}
	}
	
}
