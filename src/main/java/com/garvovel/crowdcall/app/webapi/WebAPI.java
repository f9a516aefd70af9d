/*
 * Builds GET URLs for the server's device, call, schedule and credit endpoints by appending query
 * parameters to the gateway address. Each request goes to a new HttpConnection along with a
 * numeric request code. Results are not returned from these methods. They reach the Handler given
 * at construction, and WebAPIResponseHandler passes message.arg1 on to listeners as the request
 * id. Most methods wrap their work in try and only log an exception, so a caller gets no sign that
 * a request was never sent.
 */
package com.garvovel.crowdcall.app.webapi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.garvovel.crowdcall.app.http.HttpConnection;
import com.garvovel.crowdcall.app.util.DeviceUtil;

import java.net.URLEncoder;

public class WebAPI {

	/**
	 * Constructor for {@link WebAPI} instance
	 * @param context Application's {@link Context} object
	 * @param httpHandler {@link Handler} object which will receives WebAPI request's response 
	 * @param gateway API gateway address
	 */
	public WebAPI(Context context, Handler httpHandler, String gateway){
		// The context is kept for the object's whole life, because DeviceUtil.getVersionCode and
		// every HttpConnection built later need it.
		this.context = context;
		this.mHandler = httpHandler;
		// The gateway is prefixed unchanged to every path, so a gateway G yields G +
		// "/sd/device/location?authToken=..." and should not end with a slash.
		mGateway = gateway;
	}

	/**
	 * Request codes passed to HttpConnection.get. Listeners receive them back as the request id,
	 * so each must differ from any other code a listener compares against.
	 */
	public static final int NONE = 1000;
	public static final int REGISTER_DEVICE = 1001;
	public static final int REGISTER_DEVICE_NUMER = 1002;
	public static final int UPDATE_PHONE_NUMBER = 1003;
	public static final int UPDATE_ACCESS_CODE = 1004;
	public static final int LOCATION = 1009;
	
	/**
	 * Call-related request codes, numbered apart from the device codes above.
	 */
	public static final int CROWDCALL_CREATE = 111;
	public static final int CROWDCALL_CREATE_CALLBACK = 112;
	public static final int CROWDCALL_SCHEDULE = 121;
	public static final int GET_SCHEDULE = 122;
	public static final int DELETE_SCHEDULE = 123;
	public static final int ADD_CREDIT = 131;
	
	public static final int ACTION_SUCCEED = 200;
	public static final int ACTION_SUCCEED_100 = 100;
	public static final int ACTION_INFO_LOW_BALANCE = 50;
	public static final int ACTION_FAIL = 300;
	
	private String mGateway;
	
	private Handler mHandler;
	private WebAPIResponseHandler mResponseHandler;
	private Context context;
	
	/** PUSH service registration API */
	public void registerCrowdCallDevice(String deviceUid, String deviceName, String pushToken, boolean isDebug){
		
		try {
			// Only the device name is URL-encoded, so "My Phone" becomes "My+Phone". The other
			// values are appended unchanged and must already be URL-safe.
			String encodedName = URLEncoder.encode(deviceName, "utf-8");
			// devicetype is always 2 here, and buildNumber is read from the installed app through
			// DeviceUtil on every call.
			String strAPI = mGateway + "/sd/device/registercc"
					+ "?deviceid="
					+ deviceUid
					+ "&name=" + encodedName
					+ "&pushtoken=" + pushToken
					+ "&devicetype=2"
					+ "&buildNumber="  + DeviceUtil.getVersionCode(context);
					// isDebug alone decides the push environment: true sends "pushenv=dev" and
					// false sends "pushenv=live".
					if( isDebug){
						strAPI += "&pushenv=dev";
					}else{
						strAPI += "&pushenv=live";
					}
			
			
			
			Log.d("CrowdCall", "Register device: " + strAPI);
			
			// A fresh HttpConnection is built per request, and nothing is reused between calls.
			HttpConnection http = new HttpConnection(context, mHandler);
			http.get(WebAPI.REGISTER_DEVICE, strAPI);			
		} catch (Exception e) {
			// A failure such as a null deviceName making URLEncoder throw is only logged. No
			// request is sent and no listener is told.
			Log.e("CrowdCall", e.toString());
		}
	}

	/** PUSH service registration API*/
	public void registerCrowdCallDeviceWithNumber(String deviceUid, String deviceName, String pushToken, String numeber, boolean isDebug){
		
		try {
			String encodedName = URLEncoder.encode(deviceName, "utf-8");
			// Same query as registercc plus a number parameter, which is appended as given,
			// without the digit stripping applied to callees.
			String strAPI = mGateway + "/sd/device/registercc2"
					+ "?deviceid=" + deviceUid
					+ "&name=" + encodedName
					+ "&pushtoken=" + pushToken
					+ "&devicetype=2"
					+ "&buildNumber="  + DeviceUtil.getVersionCode(context)
					+ "&number=" + numeber;
					if( isDebug){
						strAPI += "&pushenv=dev";
					}else{
						strAPI += "&pushenv=live";
					}
			Log.d("CrowdCall", "Register device: " + strAPI);
			
			HttpConnection http = new HttpConnection(context, mHandler);
			// Uses REGISTER_DEVICE_NUMER rather than REGISTER_DEVICE, so a listener can tell which
			// registration answered.
			http.get(WebAPI.REGISTER_DEVICE_NUMER, strAPI);	
			
		} catch (Exception e) {
			Log.e("CrowdCall", e.toString());
		}
	}
		
	/**
	 * There is no try block here, so an exception from building or starting the HttpConnection
	 * reaches the caller. The same holds for the other methods without try.
	 */
	public void updateLocation(String authToken, String lat, String lng)	{
		String strAPI = mGateway + "/sd/device/location"
				+ "?authToken=" + authToken
				+ "&lat=" + lat
				+ "&long=" + lng;
		
		HttpConnection http = new HttpConnection(context, mHandler);
		http.get(WebAPI.LOCATION, strAPI);			
	}
	
	public void updatePhoneNumber(String authToken, String phoneNumber)	{
		String strAPI = mGateway + "/sd/device/update_phonenumber"
				+ "?authToken=" + authToken
				+ "&phoneNumber=" + phoneNumber;

		HttpConnection http = new HttpConnection(context, mHandler);
		http.get(WebAPI.UPDATE_PHONE_NUMBER, strAPI);
	}

	public void updateAccessCode(String authToken, String accessCode)	{
		String strAPI = mGateway + "/sd/device/update_accesscode"
				+ "?authToken=" + authToken
				+ "&accessCode=" + accessCode;

		HttpConnection http = new HttpConnection(context, mHandler);
		http.get(WebAPI.UPDATE_ACCESS_CODE, strAPI);
	}

	
	/** 동시통화 - 이용자 계정으로 수신자 번호 호출하는 API */
	public void createCrowdCall(String authToken, String[] arrReceiver, String lat, String lng){
		try {
			String strAPI = mGateway + "/sd/call/crowdCall"
					+ "?authToken=" + authToken
					+ "&lat=" + lat
					+ "&long=" + lng;
			
			// Callees always come last. A null or empty array makes the encoder return "", which
			// leaves "&callees=" with no value.
			strAPI += "&callees=" + encodeNumberToRecipientStringParameter(arrReceiver);

			HttpConnection http = new HttpConnection(this.context, mHandler);
			http.get(WebAPI.CROWDCALL_CREATE, strAPI);			
		} catch (Exception e) {
			Log.e("CrowdCall", getClass().getSimpleName() + " CrowdCall: " + e.toString());
		}
	}
	
	/** 콜백 서비스 - 국가 코드와 함께 동시통화를 호출하는 API */
	public void createCrowdCallCallback(String authToken, String[] arrReceiver, String lat, String lng, String countryCode){
		try {
			// Same as crowdCall, but it targets crowdCall1 and adds the country code as given.
			String strAPI = mGateway + "/sd/call/crowdCall1"
					+ "?authToken=" + authToken
					+ "&lat=" + lat
					+ "&long=" + lng
					+ "&countrycode=" + countryCode;
			
			strAPI += "&callees=" + encodeNumberToRecipientStringParameter(arrReceiver);

			HttpConnection http = new HttpConnection(this.context, mHandler);
			http.get(WebAPI.CROWDCALL_CREATE_CALLBACK, strAPI);			
		} catch (Exception e) {
			Log.e("CrowdCall", getClass().getSimpleName() + " CrowdCall: " + e.toString());
		}
	}
	

    /** 콜백 서비스 - 인사말 언어와 함께 동시통화를 호출하는 API */
    public void createCrowdCallCallback7(String authToken, String[] arrReceiver, String lat, String lng, String greetingLang){
        try {
            String strAPI = mGateway + "/sd/call/crowdCall7"
                    + "?authToken=" + authToken
                    + "&lat=" + lat
                    + "&long=" + lng
                    + "&greetinglang=" + greetingLang;
            
            strAPI += "&callees=" + encodeNumberToRecipientStringParameter(arrReceiver);

            HttpConnection http = new HttpConnection(this.context, mHandler);
            // Shares CROWDCALL_CREATE_CALLBACK with crowdCall1, so a listener cannot tell from the
            // id which of the two endpoints answered.
            http.get(WebAPI.CROWDCALL_CREATE_CALLBACK, strAPI);         
        } catch (Exception e) {
            Log.e("CrowdCall", getClass().getSimpleName() + " CrowdCall: " + e.toString());
        }
    }
		
	/** 동시통화-간이검증 - 이용자 계정으로 수신자 번호 호출하는 API */
	public void createDirectCrowdCall(String authToken, String[] arrReceiver, String lat, String lng){
		try {
			// This uses the /temp path prefix instead of /sd, yet reports CROWDCALL_CREATE like
			// createCrowdCall, so the two responses share one id.
			String strAPI = mGateway + "/temp/call/crowdCallDirect"
					+ "?authToken=" + authToken
					+ "&lat=" + lat
					+ "&long=" + lng;
			
			strAPI += "&callees=" + encodeNumberToRecipientStringParameter(arrReceiver);

			HttpConnection http = new HttpConnection(this.context, mHandler);
			http.get(WebAPI.CROWDCALL_CREATE, strAPI);			
		} catch (Exception e) {
			Log.e("CrowdCall", getClass().getSimpleName() + " CrowdCall: " + e.toString());
		}
	}
		
	/** 일정예약 API */
	public void scheduleCrowdCall(String authToken, String[] arrReceiver, String lat, String lng, String greetingLang, long scheduleTime,
			int repeat, int voiceNotify, String topic, String greetingFilePath){
		try {
			// Only the topic is encoded. A null topic throws here, and the exception is caught
			// below, so nothing is sent.
			String encodedTopic = URLEncoder.encode(topic, "utf-8");
			String strAPI = mGateway + "/sd/call/scheduleCall"
					+ "?authToken=" + authToken
					+ "&lat=" + lat
					+ "&long=" + lng
					+ "&greetinglang=" + greetingLang
					+ "&scheduleTime=" + scheduleTime
					+ "&repeat=" + repeat
					+ "&notify=" + voiceNotify
					+ "&name=" + encodedTopic;

			// The greeting parameter is added only for a non-empty path. Both null and "" leave it
			// out.
			if( greetingFilePath != null && greetingFilePath.length() > 0)
				strAPI += "&greeting=" + greetingFilePath;
			
			strAPI += "&callees=" + encodeNumberToRecipientStringParameter(arrReceiver);

			HttpConnection http = new HttpConnection(this.context, mHandler);
			http.get(WebAPI.CROWDCALL_SCHEDULE, strAPI);			
		} catch (Exception e) {
			Log.e("CrowdCall", getClass().getSimpleName() + " CrowdCall: " + e.toString());
		}
	}
	
	/** 예약정보 조회 API */
	public void getScheduledCalls(String authToken) {
		String strAPI = mGateway + "/sd/call/getSchedule"
				+ "?authToken=" + authToken;
		
		HttpConnection http = new HttpConnection(this.context, mHandler);
		http.get(WebAPI.GET_SCHEDULE, strAPI);			
	}
	
	/** 예약끊기 API */
	public void deleteScheduledCall(String authToken, String scheduledCallId) {
		// The schedule id goes into the query unchanged.
		String strAPI = mGateway + "/sd/call/deleteSchedule"
				+ "?authToken=" + authToken
				+ "&id=" + scheduledCallId;
		
		HttpConnection http = new HttpConnection(this.context, mHandler);
		http.get(WebAPI.DELETE_SCHEDULE, strAPI);			
	}
	
	/** 이용권 추가 API*/
	public void addCredit(String authToken, String code, int credit){
		try {
			// The code is sent as "key" and the credit count as "amount", and the credit is
			// written as a decimal int.
			String strAPI = mGateway + "/sd/call/updateBalance"
					+ "?authToken=" + authToken
					+ "&key=" + code
					+ "&amount=" + credit;
			
			HttpConnection http = new HttpConnection(this.context, mHandler);
			http.get(WebAPI.ADD_CREDIT, strAPI);			
		} catch (Exception e) {
			Log.e("CrowdCall", getClass().getSimpleName() + " CrowdCall: " + e.toString());
		}
	}

	private String encodeToJunkArrayStringParameter(String[] arrayValues) throws Exception{
		
		String junkArrayKeyName = "&callees";
		junkArrayKeyName += URLEncoder.encode("[]", "utf-8") + "=";
		String arrayParamString = "";
		if (arrayValues != null) {
			int arrayValuesCount = arrayValues.length;
			if (arrayValuesCount != 0){
				for (int index = 0; index < arrayValuesCount; index++) {
					arrayParamString += arrayParamString + junkArrayKeyName + arrayValues[index];
				}
			}else{
				arrayParamString = "";
			}
		}
		return arrayParamString;
	}
	
	/**
	 * For each receiver it appends the key, the index and an encoded closing bracket, then the
	 * receiver's digits. For example, {"010-12", "+82 5"} gives
	 * "Xbleg_pstn%5B0%5D=01012Xbleg_pstn%5B1%5D=825". A null element throws NullPointerException
	 * up to the caller's catch.
	 */
	private String encodeNumberToRecipientStringParameter(String[] arrayValues) throws Exception{
		
		String junkArrayKeyName = "Xbleg_pstn";
		junkArrayKeyName += URLEncoder.encode("[", "utf-8");
		String arrayParamString = "";
		if (arrayValues != null) {
			int arrayValuesCount = arrayValues.length;
			if (arrayValuesCount != 0){
				for (int index = 0; index < arrayValuesCount; index++) {
					// replaceAll("\\D", "") keeps only the digits 0-9, so a receiver with no
					// digits contributes an empty value.
					arrayParamString += junkArrayKeyName + index + URLEncoder.encode("]", "utf-8") + "=" +
							arrayValues[index].replaceAll("\\D", "");
				}
			}else{
				arrayParamString = "";
			}
		}
		return arrayParamString;
	}

}
