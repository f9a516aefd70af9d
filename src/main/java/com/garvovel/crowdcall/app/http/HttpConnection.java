/*
 * Each get call starts a new thread. That thread may point the URL at the server named by a system
 * property, reads the whole body and posts one Message to the handler, so the result is handled on
 * the handler's thread. Calls share nothing but the handler, so several requests can be in flight
 * at once and their messages may arrive in any order; arg1 tells them apart.
 */
package com.garvovel.crowdcall.app.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an HTTP GET on a thread of its own and hands the answer to the handler as
 * WebAPIResponseHandler reads it: what DID_SUCCEED with the body in obj, or DID_ERROR on any failure
 * or non-2xx status; arg1 is the request type.
 */
public class HttpConnection {

	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;

	/**
	 * System property naming a server, such as "http://127.0.0.1:8080", that gets every request in
	 * place of the host the URL names.
	 */
	public static final String PROPERTY_API_URL = "crowdcall.api.url";

	private static final int TIMEOUT_MILLIS = 30 * 1000;

	private Context context;
	private Handler handler;

	public HttpConnection(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void get(final int requestType, final String url) {
		new Thread(new Runnable() {
			public void run() {
				Message message;
				try {
					// obtainMessage takes what, arg1, arg2 and obj in that order; arg2 is always 0
					// here.
					message = handler.obtainMessage(DID_SUCCEED, requestType, 0, read(redirect(url)));
				} catch (IOException e) {
					Log.e("CrowdCall", "HttpConnection: request " + requestType + " failed: " + e);
					message = handler.obtainMessage(DID_ERROR, requestType, 0);
				}
				handler.sendMessage(message);
			}
		}).start();
	}

	private static String read(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			int status = connection.getResponseCode();
			// The status is checked first because getInputStream throws for error statuses; a 3xx
			// that HttpURLConnection did not follow also counts as a failure here.
			if (status < 200 || status > 299) {
				throw new IOException("HTTP status " + status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the response declares.
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private static String redirect(String url) {
		String server = System.getProperty(PROPERTY_API_URL);
		// An empty property counts as unset, so the URL is used unchanged.
		if (server == null || server.length() == 0) {
			return url;
		}
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return server + (path < 0 ? "" : url.substring(path));
	}
}
