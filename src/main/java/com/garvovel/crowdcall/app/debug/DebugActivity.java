/*
 * Shows a list of debug actions and runs the one the user taps. onCreate wires a response handler
 * and listener into a WebAPI client, builds the action list and binds it to the ListView through
 * DebugListViewAdapter. Taps are dispatched by action id: copying the database, opening other
 * activities, registering the device and phone number with the server, or toggling the debug
 * call-connect mode. Server replies come back through the inner listener, which shows a toast and,
 * on a successful registration, sets the live connect mode to call-back.
 */
package com.garvovel.crowdcall.app.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.garvovel.crowdcall.app.MainApplication;
import com.garvovel.crowdcall.app.R;
import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.helper.EnterPhoneNumberActivity;
import com.garvovel.crowdcall.app.helper.IntroActivity;
import com.garvovel.crowdcall.app.util.DeviceUtil;
import com.garvovel.crowdcall.app.util.FileUtil;
import com.garvovel.crowdcall.app.util.IdFactory;
import com.garvovel.crowdcall.app.webapi.IWebAPIResponseListener;
import com.garvovel.crowdcall.app.webapi.WebAPI;
import com.garvovel.crowdcall.app.webapi.WebAPIResponseHandler;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class DebugActivity extends Activity implements AdapterView.OnItemClickListener {
	ListView mListView;
	DebugListViewAdapter mListAdapter;
	private ArrayList<DebugActionItem> mDebugActionItems;
	protected WebAPI mWebApiRequest = null;
	private WebAPIResponseHandler mHandler = null;
	MainApplication application;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_debug);
		setTitle(getResources().getText(R.string.debug));
		
		application = (MainApplication) getApplication();
		
		// API Request instance
		mHandler = new WebAPIResponseHandler();
		// The handler given to WebAPI carries MyWebAPIResponseListener, which is how registration
		// results get back to this screen.
		mHandler.addResponseListener(new MyWebAPIResponseListener(this));
		mWebApiRequest = new WebAPI(this, mHandler, Constant.CROWDCALL_BASE_URL);
		
		// The list must exist before the adapter is built over mDebugActionItems. It also needs
		// application, set above, for the call-mode title.
		prepareArrayList();
		mListView = (ListView) findViewById(R.id.listView1);
		
		mListAdapter = new DebugListViewAdapter(this, mDebugActionItems);
		mListView.setAdapter(mListAdapter);
		
		mListView.setOnItemClickListener(this);
	}

	/**
	 * Builds a fresh list, appending items in call order. Descriptions are computed once here, so
	 * the UUID and phone number shown are the values read during onCreate.
	 */
	public void prepareArrayList(){
		mDebugActionItems = new ArrayList<DebugActionItem>();
		
		String androidId = IdFactory.getDeviceUuid(this);
		AddDebugActionItem(DebugActionItem.VIEW_DEVICE_UUID, "Device unique ID", androidId);
		AddDebugActionItem(DebugActionItem.GET_DATABASE, "Get database snapshot", "Copy database to /sdcard/GarvoVel/crowdcall.db");
		AddDebugActionItem(DebugActionItem.PROTOTYPE_UI, "Prototype UI", "Display new activity in progress");
		AddDebugActionItem(DebugActionItem.VERIFY_PHONE_NUMBER, "Verify Phone Number", "Verify my phone number with CrowdCall");
		
		String myPhoneNumber = DeviceUtil.getMyPhoneNumber(this);
		// A null or empty number is shown as N/A; with country code 1 the description becomes
		// "Register my device and phone number +1-N/A".
		if (myPhoneNumber == null || myPhoneNumber.length() == 0) {
			myPhoneNumber = "N/A";
		}
		String cntryId = DeviceUtil.getPhoneNumberCountryCode(this);
		AddDebugActionItem(DebugActionItem.REGISTER_PHONE_NUMBER, "Register Device and Phone Number", "Register my device and phone number +" + cntryId + "-" + myPhoneNumber);
		
		// Call-in mode is labelled Call-in, and any other value Call-back. The click handler keeps
		// this title in step.
		AddDebugActionItem(DebugActionItem.CALL_CREATE_MODE, "Call Create Mode: " + (application.getStateManager().getGroupCallCallerConnectModeDebug() == Constant.Preference.GroupCall.CALLER_CONNECT_MODE_CALL_IN ? "Call-in" : "Call-back"), "Click to change between Call-in and Call-back.");
	}
	
	/**
	 * Overload that gives the item the default icon.
	 */
	private void AddDebugActionItem(int itemId, String title, String comment) {
		AddDebugActionItem(itemId, title, comment, R.drawable.ic_default);
	}

	private void AddDebugActionItem(int itemId, String title, String comment,
			int defaultResId) {
		DebugActionItem item = new DebugActionItem(itemId, title, comment, defaultResId);
		mDebugActionItems.add(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The item is looked up by list position. VIEW_DEVICE_UUID has no case, so tapping it
		// reaches default and does nothing.
		DebugActionItem action = mListAdapter.getItem(position);
		switch (action.getActionId()) {
		case DebugActionItem.GET_DATABASE:
			FileUtil.copyDatabaseToSDcard();
			showToast("Success! Database file is copied to /sdcard/GarvoVel/crowdcall.db");
			break;
		case DebugActionItem.PROTOTYPE_UI:
			Intent intentCrowdcall = new Intent(this, IntroActivity.class);
			startActivity(intentCrowdcall);
			break;
		case DebugActionItem.VERIFY_PHONE_NUMBER:{
			Intent intentNumber = new Intent(this, EnterPhoneNumberActivity.class);
			startActivity(intentNumber);
			break; }
		case DebugActionItem.REGISTER_PHONE_NUMBER:{
			Log.d("CrowdCall", "Push notification environment debug mode: " + application.isDebugMode());
			String deviceId = IdFactory.getDeviceUuid(this);
			String deviceName = IdFactory.getDeviceName(this);
			
			PushPreferences uaPrefs =  PushManager.shared().getPreferences();
			String pushId = uaPrefs.getPushId();
			// A missing push id is sent as an empty string rather than null.
			if (pushId == null) pushId = "";
			
			String phoneNumberE164 = application.getStateManager().getLastReportedPhoneNumber();
			// The last reported number is expanded to E.164 with its country code, then every
			// non-digit is stripped; e.g. "+1 (555) 010-0000" becomes "15550100000".
			String newPhoneNumberE164 = DeviceUtil.getFullPhoneNumberWithCountryCode(this, phoneNumberE164, Constant.PhoneNumber.Format.E164);
			newPhoneNumberE164 = newPhoneNumberE164.replaceAll("\\D", "");
			
			// Success or failure is handled in MyWebAPIResponseListener under
			// REGISTER_DEVICE_NUMER.
			mWebApiRequest.registerCrowdCallDeviceWithNumber(deviceId, deviceName, pushId, newPhoneNumberE164, application.isDebugMode());
			break; }
		case DebugActionItem.CALL_CREATE_MODE:
			String strMode;
			// Toggles between call-in and call-back. Any value other than call-in becomes call-in.
			if (application.getStateManager().getGroupCallCallerConnectModeDebug() == Constant.Preference.GroupCall.CALLER_CONNECT_MODE_CALL_IN) {
				application.getStateManager().setGroupCallCallerConnectModeDebug(Constant.Preference.GroupCall.CALLER_CONNECT_MODE_CALL_BACK);
				strMode = "Call-back";
			} else {
				application.getStateManager().setGroupCallCallerConnectModeDebug(Constant.Preference.GroupCall.CALLER_CONNECT_MODE_CALL_IN);
				strMode = "Call-in";
			}
			// The existing item is edited in place and the adapter is notified so the row redraws
			// with the new title. prepareArrayList always adds a CALL_CREATE_MODE item, so the
			// lookup finds it.
			DebugActionItem item = getDebugActionItem(DebugActionItem.CALL_CREATE_MODE);
			item.setTitle("Call Create Mode: " + strMode);
			mListAdapter.notifyDataSetChanged();
		// The CALL_CREATE_MODE case falls through to here, which only breaks.
		default:
			break;
		}
	}
	
	//=============================
	// Helper Methods
	//=============================	
	private void showToast(String str){
		// Uses the application context, so the toast is not tied to this activity's window.
		Toast.makeText(getApplicationContext(),
			     str ,
			     Toast.LENGTH_LONG)
			     .show();
	}
	
	/**
	 * Linear search by action id that returns the first match, or null when no item has that id.
	 */
	private DebugActionItem getDebugActionItem(int actionId) {
		for (DebugActionItem actionItem : this.mDebugActionItems) {
			if (actionItem.getActionId() == actionId) {
				return actionItem;
			}
		}
		return null;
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
			switch (requestType) {
			case WebAPI.REGISTER_DEVICE_NUMER:
				showToast("Successfully registered device and phone number!");
				// On success the live mode is set to call-back.
				application.getStateManager().setGroupCallCallerConnectModeLive(Constant.Preference.GroupCall.CALLER_CONNECT_MODE_CALL_BACK);
				break;
				
			default:
				break;
			}
		}

		@Override
		public void processWebApiErrorResponse(int requestType, HashMap<String, String> requestArgs) {

			Log.e("CrowdCall", 
					this.getClass().getSimpleName() + " Error registering the access code");
			showToast("An error has occurred.");
		}
	}	
}
