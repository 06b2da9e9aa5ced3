/*
 * Looks up the device's public IP with an HTTP GET to a JSON echo service and reads the "origin"
 * field of the reply. call runs getPublicIP and yields true only when a validated address comes
 * back. getPublicIP reports through the TaskCallable in a finally block, so the callback fires on
 * every exit. It gets null when the request fails, the response code is not 200, the JSON does not
 * parse, or the thread was interrupted before the request.
 */
package com.upyun.detection;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取公网IP
 *
 */
public class FindPublicIP implements Callable {

	private static String TAG = "FindPublicIP";

	private int mConnTimeOut;
	private TaskCallable callable;

	private static final String query = "http://httpbin.org/ip";

	public FindPublicIP(int connTimeOut, TaskCallable callable) {
		this.mConnTimeOut = connTimeOut;
		this.callable = callable;
	}

	private String getPublicIP() {
		String publicIP = null;
		try {
			URL url = new URL(query);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			// One value serves as both the connect timeout and the read timeout.
			httpConn.setConnectTimeout(mConnTimeOut);
			httpConn.setReadTimeout(mConnTimeOut);

			if (Thread.currentThread().isInterrupted()) {
				Log.d(TAG, "thread interrupted");
				return publicIP;
			}

			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// The body is decoded as GB2312, and its lines are joined with no separator before
				// JSON parsing.
				BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "GB2312"));
				StringBuffer buf = new StringBuffer();
				String line;
				while ((line = in.readLine()) != null) {
					buf.append(line);
				}
				in.close();

				try {
					JSONObject obj = new JSONObject(buf.toString());
					publicIP = obj.getString("origin");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (Thread.currentThread().isInterrupted()) {
					Log.d(TAG, "thread interrupted");
					return publicIP;
				}

				IPAddressValidator ipValidator = new IPAddressValidator();
				// Only an address that the validator accepts is returned; any other value falls
				// through to the final null.
				if (ipValidator.validate(publicIP)) {
					return publicIP;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		} finally {
			callable.result(publicIP);
		}
		return null;
	}

	@Override
	public Object call() throws Exception {
		return getPublicIP() != null;
	}
}
