/*
 * Defines the callbacks through which WebAPIResponseHandler passes each finished web request,
 * success or error, along with its request id and optional user data.
 */
package com.garvovel.crowdcall.app.webapi;

import java.util.HashMap;

public interface IWebAPIResponseListener {
	/** Receives a response message which is sent from WebAPIHanlder */
	public void processWebApiResponse(int requestId, HashMap<String, String> userData, String responseString) throws Exception;
	/** When receives an error response message which is sent from WebAPIHandler */
	public void processWebApiErrorResponse(int requestId, HashMap<String, String> userData);
	
}
