package com.upyun.detection;

import java.io.File;

/**
 * 下载的回调
 */
public interface DownLoadCallable {

	/**
	 * Receives the measured speed, the file and the request URL with the response headers.
	 */
	public void fresh(double speed, File file, String header);

}
