/*
 * Application subclass that holds state shared between screens: the configuration of a test run
 * and its detection result, each stored by one activity for another to read, plus a check for an
 * active network.
 */
package com.upyun.networktesttool;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.upyun.detection.ArgsConfing;
import com.upyun.info.Result;

public class AppContent extends Application {
	private Result detectResult;
	private ArgsConfing argsConfig;

	public Result getDetectResult() {
		return detectResult;
	}

	public void setDetectResult(Result detectResult) {
		this.detectResult = detectResult;
	}
	
	public ArgsConfing getArgsConfig() {
		return argsConfig;
	}

	public void setArgsConfig(ArgsConfing argsConfig) {
		this.argsConfig = argsConfig;
	}
	
	/**
	 * Returns false when there is no active network; otherwise returns whether that network
	 * reports itself as available.
	 */
	public boolean isNetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null) {
			return netInfo.isAvailable();
		}
		return false;
	}

}
