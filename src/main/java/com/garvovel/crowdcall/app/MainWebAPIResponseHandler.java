/*
 * Routes each WebAPI response to the main tab activity by request id, parsing the JSON body and
 * then closing progress dialogs, showing result or failure dialogs, or updating lists. Most cases
 * compare the body's integer "status" field with WebAPI constants. A missing or unknown status, or
 * any parse exception, leads to a failure dialog whose Bundle carries hasServerMessage, which says
 * whether alertTitle and alertMessage were supplied. The handler works only through the activity's
 * fields (mHandler, mRemoveCallCreateProgressBarRunable, mStateManager, mlocManager), and error
 * responses are only logged.
 */
package com.garvovel.crowdcall.app;

import android.os.Bundle;
import android.util.Log;

import com.garvovel.crowdcall.app.core.Constant;
import com.garvovel.crowdcall.app.core.vo.CrowdCallReservation;
import com.garvovel.crowdcall.app.core.vo.SimpleNameNumberPair;
import com.garvovel.crowdcall.app.util.TimeUtil;
import com.garvovel.crowdcall.app.webapi.IWebAPIResponseListener;
import com.garvovel.crowdcall.app.webapi.WebAPI;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainWebAPIResponseHandler implements IWebAPIResponseListener {

	/**
	 * The activity whose dialogs, handler and managers every case updates; it is set once in the
	 * constructor.
	 */
	MainTabActivity activity;
	
	public MainWebAPIResponseHandler(MainTabActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void processWebApiResponse(int requestId,
			HashMap<String, String> args, String response) throws Exception {
		
		Log.d("CrowdCall", this.getClass().getSimpleName() + " Process WebAPI response for request id " + requestId);
		
		JSONObject jresponse;
		
		// A request id with no matching case is logged above and otherwise ignored.
		switch(requestId) {
		case WebAPI.CROWDCALL_CREATE: // join call
			// The progress dialog is removed before parsing, so it closes on success, on a server
			// alert, on a bad status and on a parse failure alike.
			activity.removeDialog(MainTabActivity.DIALOG_ID_PROGRESS_CREATE_CALL);
			
			try {
				jresponse = new JSONObject(response);
				// has("status") comes first because getInt throws on a missing key; a body without
				// status falls to the final else and shows the generic failure dialog.
				if( jresponse.has("status") && WebAPI.ACTION_SUCCEED == jresponse.getInt("status") ) {
					
					// If "number" is absent, getString throws and the catch shows the failure
					// dialog without server text.
					String callnumber = jresponse.getString("number");
					activity.showCallInConfirmDialog(callnumber);
				}
				else if( jresponse.has("status") && WebAPI.ACTION_FAIL == jresponse.getInt("status") ) {
					// If either alert field is missing, the throw skips this dialog and the catch
					// shows the plain failure dialog instead.
					String alertTitle = jresponse.getString("alerttitle");
					String alertMessage = jresponse.getString("alertmessage");
					
					Bundle b = new Bundle();
					b.putBoolean("hasServerMessage", true);
					b.putString("alertTitle", alertTitle);
					b.putString("alertMessage", alertMessage);
					// hasServerMessage true tells the dialog to use the title and message carried
					// in this bundle.
					activity.showDialog(MainTabActivity.DIALOG_ID_CALL_FAILED, b);
				}
				else{
					Bundle b = new Bundle();
					b.putBoolean("hasServerMessage", false);
					activity.showDialog(MainTabActivity.DIALOG_ID_CALL_FAILED, b);
				}
			} 
			catch (Exception e) {
				Bundle b = new Bundle();
				b.putBoolean("hasServerMessage", false);
				activity.showDialog(MainTabActivity.DIALOG_ID_CALL_FAILED, b);
			}
			
			break;
			
		case WebAPI.CROWDCALL_CREATE_CALLBACK: // create call
			try {
				jresponse = new JSONObject(response);
				// Status 200 or 100 does nothing here, so the progress dialog and any pending
				// mRemoveCallCreateProgressBarRunable stay in place.
				if( jresponse.has("status") && ( WebAPI.ACTION_SUCCEED == jresponse.getInt("status") || WebAPI.ACTION_SUCCEED_100 == jresponse.getInt("status") )) {
				}
				else if( jresponse.has("status") && 50 == jresponse.getInt("status") ) {
					activity.removeDialog(MainTabActivity.DIALOG_ID_PROGRESS_CREATE_CALL_BACK);
					// Cancelling the pending runnable keeps it from acting after this branch has
					// already removed the progress dialog.
					if(activity.mRemoveCallCreateProgressBarRunable != null) {
						activity.mHandler.removeCallbacks(activity.mRemoveCallCreateProgressBarRunable);
					}	
					
					String alertTitle = jresponse.getString("alerttitle");
					String alertMessage = jresponse.getString("alertmessage");
					// If "key" is absent, the throw comes after the dialog removal and runnable
					// cancel, so setPurchaseKey is skipped and the catch shows the plain failure
					// dialog.
					String key = jresponse.getString("key");
					
					activity.mStateManager.setPurchaseKey(key);
					
					Bundle b = new Bundle();
					b.putBoolean("hasServerMessage", true);
					b.putString("alertTitle", alertTitle);
					b.putString("alertMessage", alertMessage);
					b.putString("key", key);
					
					activity.showDialog(13, b);
				}
				else if( jresponse.has("status") && WebAPI.ACTION_FAIL == jresponse.getInt("status") ) {
					activity.removeDialog(MainTabActivity.DIALOG_ID_PROGRESS_CREATE_CALL_BACK);
					if(activity.mRemoveCallCreateProgressBarRunable != null) {
						activity.mHandler.removeCallbacks(activity.mRemoveCallCreateProgressBarRunable);
					}	
					
					String alertTitle = jresponse.getString("alerttitle");
					String alertMessage = jresponse.getString("alertmessage");
					
					Bundle b = new Bundle();
					b.putBoolean("hasServerMessage", true);
					b.putString("alertTitle", alertTitle);
					b.putString("alertMessage", alertMessage);
					activity.showDialog(MainTabActivity.DIALOG_ID_CALL_FAILED, b);
				}
				else{
					activity.removeDialog(MainTabActivity.DIALOG_ID_PROGRESS_CREATE_CALL_BACK);
					if(activity.mRemoveCallCreateProgressBarRunable != null) {
						activity.mHandler.removeCallbacks(activity.mRemoveCallCreateProgressBarRunable);
					}	
					
					Bundle b = new Bundle();
					b.putBoolean("hasServerMessage", false);
					activity.showDialog(MainTabActivity.DIALOG_ID_CALL_FAILED, b);
				}
			} 
			catch (Exception e) {
				activity.removeDialog(MainTabActivity.DIALOG_ID_PROGRESS_CREATE_CALL_BACK);
				
				Bundle b = new Bundle();
				b.putBoolean("hasServerMessage", false);
				activity.showDialog(MainTabActivity.DIALOG_ID_CALL_FAILED, b);
			}
			
			break;
		
		case WebAPI.GET_SCHEDULE: // show scheduled calls
			try {
				jresponse = new JSONObject(response);
				if( jresponse.has("status") && ( WebAPI.ACTION_SUCCEED == jresponse.getInt("status") || WebAPI.ACTION_SUCCEED_100 == jresponse.getInt("status") )) {
					// "results" is read as a string and parsed again as an array; text that is not
					// an array throws to the outer catch, which shows the
					// GET_SCHEDULED_CALL_FAILED dialog.
					JSONArray ja = new JSONArray(jresponse.getString("results"));
					ArrayList<CrowdCallReservation> reservations = new ArrayList<CrowdCallReservation>();
					// Each entry has its own try, so a bad entry is logged and skipped while the
					// rest are kept; three entries with the second lacking "notify" yield two
					// reservations.
					for( int i = 0; i < ja.length(); i++ ) {
						try {
							JSONObject jo = (JSONObject)ja.get(i);
							String callId = jo.getString("callid");
							String topic = jo.getString("name");
							// The numeric fields arrive as strings; non-numeric text throws
							// NumberFormatException and only this entry is dropped.
							int repeat = Integer.parseInt(jo.getString("repeat"));
							int notify = Integer.parseInt(jo.getString("notify"));
							long scheduleTime = Long.parseLong(jo.getString("scheduleTime"));
							ArrayList<SimpleNameNumberPair> callees = new ArrayList<SimpleNameNumberPair>();
							parseCalleesInScheduledCalls(jo.getString("callees"), callees);
							
							reservations.add(new CrowdCallReservation(callId, scheduleTime, topic, repeat, notify, callees));
						} 
						catch (Exception e) {
							Log.e("CrowdCall", this.getClass().getSimpleName() + " Error to parse json scheduled call list " + e.toString());
						}
					}
					
					// Called even when nothing parsed, so an empty "results" array passes an empty
					// list.
					activity.updateScheduledCallList(reservations);
				}
				else{
					Bundle b = new Bundle();
					b.putInt("errorCode", Constant.ErrorCode.ScheduledCall.GET_SCHEDULED_CALL_FAILED);
					activity.showDialog(MainTabActivity.DIALOG_ID_CROWDCALL_EXCEPTION, b);
				}
			} 
			catch (Exception e) {
				Bundle b = new Bundle();
				b.putInt("errorCode", Constant.ErrorCode.ScheduledCall.GET_SCHEDULED_CALL_FAILED);
				activity.showDialog(MainTabActivity.DIALOG_ID_CROWDCALL_EXCEPTION, b);
			}		
			
			break;
			
		case WebAPI.DELETE_SCHEDULE: // delete scheduled call
			try {
				jresponse = new JSONObject(response);
				if( jresponse.has("status") && ( WebAPI.ACTION_SUCCEED == jresponse.getInt("status") || WebAPI.ACTION_SUCCEED_100 == jresponse.getInt("status") )) {
					// The activity learns the outcome through the boolean in both branches, before
					// any error dialog is shown.
					activity.onScheduledCallDeleted(true);
				}
				else{
					activity.onScheduledCallDeleted(false);
					Bundle b = new Bundle();
					// A delete failure reuses the GET_SCHEDULED_CALL_FAILED error code.
					b.putInt("errorCode", Constant.ErrorCode.ScheduledCall.GET_SCHEDULED_CALL_FAILED);
					activity.showDialog(MainTabActivity.DIALOG_ID_CROWDCALL_EXCEPTION, b);
				}
			} 
			catch (Exception e) {
				activity.onScheduledCallDeleted(false);
				Bundle b = new Bundle();
				b.putInt("errorCode", Constant.ErrorCode.ScheduledCall.GET_SCHEDULED_CALL_FAILED);
				activity.showDialog(MainTabActivity.DIALOG_ID_CROWDCALL_EXCEPTION, b);
			}		
			
			break;
		case WebAPI.LOCATION: // report user location
			// The body is not parsed, so any response stops location updates and records the
			// current epoch time as the last report time.
			activity.mlocManager.unregisterLocationUpdates();
			activity.mStateManager.setLastLocationReportTime(TimeUtil.getNowEpochTime());
			break;
		}
	}
	
	/**
	 * Only logs; no progress dialog is removed and no runnable is cancelled here.
	 */
	@Override
	public void processWebApiErrorResponse(int requestId,
			HashMap<String, String> args) {
		
		Log.e("CrowdCall", this.getClass().getSimpleName() + " Error occurs for WebAPI request id " + requestId);
	}

	/**
	 * Splits the raw text on the literal "Xbleg_pstn" and keeps each piece longer than four
	 * characters, dropping its first four characters to form the number with a null name; a piece
	 * "abcd5551234" gives "5551234", while a piece of four characters or fewer is skipped.
	 */
	private void parseCalleesInScheduledCalls( String rawCalleeStr, ArrayList<SimpleNameNumberPair>callees ) {
		String[] words = rawCalleeStr.split("Xbleg_pstn");
		if( words.length > 0 ) {
			for(String word : words) {
				if( word.length() > 4 ) {
					String number = word.substring(4); 
					callees.add(new SimpleNameNumberPair(null, number));
				}
			}
		}
	}
}
