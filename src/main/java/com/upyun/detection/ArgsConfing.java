/*
 * Gathers the settings of a network test run: static values shared by all runs, such as target
 * download URLs, timeouts, and upload file sizes and names, plus per-instance options read through
 * getters and setters. Result.formatResult2 reads an instance to choose its extra entries, using
 * the download URL, the traceroute switch, the extension field, the callback URL and the user
 * email. Most instance fields have a public string constant beside them, such as DO_UPLOAD next to
 * isDoUpLoad.
 */
package com.upyun.detection;

/**
 * 开发中一些配置化的参数
 *
 */
public class ArgsConfing {

	/**
	 * These fields are static and not final, so any code can reassign them. The field DOWNLOAD
	 * shares the nested class's name and gives each new instance its starting downLoadURl.
	 */
	public static class DOWNLOAD {
		public static String BAIDU = "http://7.su.bdimg.com/skin/21.jpg";
		public static String TAOBAO = "http://img04.taobaocdn.com/imgextra/i4/19242040256480487/T2O6NIXXVdXXXXXXXX_!!1763599242-0-aitao.jpg";
		public static String TENCENT = "http://img1.gtimg.com/news/pics/hv1/111/189/1772/115272606.jpg";
		public static String DOWNLOAD = "formtest.storage.example/sample.jpeg";
	}

	/**
	 * 域名下载
	 */
	private String downLoadURl = DOWNLOAD.DOWNLOAD;
	public static final String URL = "URL";

	/**
	 * 默认URL
	 */
	public static final String DEFAULT_URL = "formtest.storage.example/sample.jpeg";

	/**
	 * 是否需要上传
	 */
	private boolean isDoUpLoad;
	public static final String DO_UPLOAD = "UpLoad";

	/**
	 * 是否路由跟踪
	 */
	private boolean isDoTraceroute = true;

	/**
	 * 下载主机
	 */
	public static final String HOST = "host";

	/**
	 * 回调URL
	 */
	private String callBackUrl;
	public static final String CALLBACK_URL = "CallBackUrl";

	/**
	 * Static and never assigned here, so it reads null until some code writes it, and all
	 * instances share it.
	 */
	public static String TESTIP;
	public static final String IP = "ip";

	/**
	 * 用户反馈邮箱
	 */
	private String userEmail;
	public static final String FEEDBACK = "FeedbackMail";

	private String extensionField;
	public static final String EXTENSION_FIELD = "ExtensionField";

	/**
	 * 结束状态
	 */
	public static final int TASK_FINSH = 1;
	/**
	 * 运行状态
	 */
	public static final int TASK_RUNNING = 0;

	/**
	 * url下载的超时时间
	 */
	public static final int TIME_OUT_DOWNLOAD = 10000;

	/**
	 * 测速服务器下载超时时间
	 */
	public static final int TIME_OUT_DOWNLOAD_UPYUN = 30000;

	/**
	 * 读取数据的超时时间
	 */
	public static final int TIME_OUT_READ_DATA = 10 * 1000;
	/**
	 * 上传超时时间
	 */
	public static final int TIME_OUT_UPLOAD = 30 * 1000;

	/**
	 * 大文件大小
	 */
	public static long FILE_SIZE_BIG = 200 * 1024;
	/**
	 * Static and not final. 200 * 1024 gives 204800 and 40 * 1024 gives 40960, and callers may
	 * change either.
	 */
	public static long FILE_SIZE_SMALL = 40 * 1024;
	/**
	 * 大文件的文件名
	 */
	public static String FILE_UPLOAD_BIG = "big.tmp";
	/**
	 * 小文件的文件名
	 */
	public static String FILE_UPLOAD_SMALL = "small.tmp";
	public static boolean USE_SD = false;

	public boolean isAdvance() {
		return isAdvance;
	}

	public void setAdvance(boolean advance) {
		isAdvance = advance;
	}

	/**
	 * 高级选项
	 */
	private boolean isAdvance;

	public String getUserEmail() {

		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public boolean isDoUpLoad() {
		return isDoUpLoad;
	}

	public void setDoUpLoad(boolean isDoUpLoad) {
		this.isDoUpLoad = isDoUpLoad;
	}

	public boolean isDoTraceroute() {
		return isDoTraceroute;
	}

	public void setDoTraceroute(boolean isDoTraceroute) {
		this.isDoTraceroute = isDoTraceroute;
	}

	public String getDownLoadURl() {
		return downLoadURl;
	}

	public void setDownLoadURl(String downLoadURl) {
		this.downLoadURl = downLoadURl;
	}

	public String getCallBackUrl() {
		return callBackUrl;
	}

	public void setCallBackUrl(String callBackUrl) {
		this.callBackUrl = callBackUrl;
	}

	public String getExtensionField() {
		return extensionField;
	}

	public void setExtensionField(String extensionField) {
		this.extensionField = extensionField;
	}

}
