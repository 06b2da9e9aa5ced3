package com.upyun.detection;

import java.io.File;

/**
 * 下载的回调
 */
public interface DownLoadCallable {

	/**
	 * Receives the measured speed, the downloaded file and the URL it came from.
	 */
	public void fresh(double speed, File file, String targetDownloadUrl);

}
