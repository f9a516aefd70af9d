/*
 * Receives messages on this Handler's looper and fans each one out to every registered listener. A
 * success message carries the response text in obj. Both success and error messages carry the
 * request id in arg1 and an optional string map in the bundle under "args".
 */
package com.garvovel.crowdcall.app.webapi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garvovel.crowdcall.app.http.HttpConnection;

import java.util.ArrayList;
import java.util.HashMap;

public class WebAPIResponseHandler extends Handler {
	
	/**
	 * Nothing synchronizes this list, and a listener added twice is called twice per message.
	 */
	private ArrayList<IWebAPIResponseListener> responseListeners = new ArrayList<IWebAPIResponseListener>(); 
	
	
	@Override
	public void handleMessage(Message message){
		receiveWebAPIResponse(message);
	}
	
	public void addResponseListener(IWebAPIResponseListener responseListener){
		responseListeners.add(responseListener);
	}

	public void removeResponseListener(IWebAPIResponseListener responseListener){
		responseListeners.remove(responseListener);
	}
	
	/** WebAPI 호출 결과 배분 */
	private void receiveWebAPIResponse(Message message) {
		switch(message.what){
			case HttpConnection.DID_SUCCEED:{
				String responseString = (String)message.obj;
				int requestType = message.arg1;
				
				HashMap<String, String> userData = null;
				Bundle bundle = message.getData();
	    		// userData stays null when there is no bundle or no "args" key, so listeners must
	    		// accept null.
	    		if( bundle != null && bundle.containsKey("args")){
	    			userData = (HashMap<String, String>)bundle.getSerializable("args");
	    		}
				
				Log.d("CrowdCall", "WebAPI Response (req type :"+ requestType + "): " + responseString);
				
				// One try surrounds the whole loop, so if a listener throws, the listeners after
				// it never see this response.
				try {
					for(IWebAPIResponseListener listener : responseListeners){
						listener.processWebApiResponse(requestType, userData, responseString);
					}
				} catch (Exception e) {
					Log.d("CrowdCall", 
						getClass().getSimpleName()
						+ " handleMessage() error process response. " 
						+ " request id is " + requestType 
						+ e.toString());
				}
				
				break;
			}

			case HttpConnection.DID_ERROR:{
				int requestType = message.arg1;
				Log.e("CrowdCall", getClass().getSimpleName() + " ContactHandler: Get http response error. RequestId is " + requestType);
				
				HashMap<String, String> userData = null;
				Bundle bundle = message.getData();
	    		if( bundle != null && bundle.containsKey("args")){
	    			userData = (HashMap<String, String>)bundle.getSerializable("args");
	    		}
				
				// This loop has no try, so a runtime exception from a listener propagates out of
				// handleMessage.
				for(IWebAPIResponseListener listener : responseListeners){
					listener.processWebApiErrorResponse(requestType, userData);
				}
				break;
			}
			
			// For this what value the request id is only logged, and no listener is notified.
			case 3:{
				int requestType = message.arg1;
				Log.d("CrowdCall", getClass().getSimpleName() + " - " + "WebAPI Response (req type :"+ requestType + "): The type of WebApi response is not supported yet.");
				break;
			}
			
			default:
				break;
		}	
	}
}
