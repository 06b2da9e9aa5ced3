/*
 * Holds static, reassignable download URL strings; the first three have the same text as the
 * matching fields of ArgsConfing.DOWNLOAD.
 */
package com.upyun.detection;

public class DownLoadUrl {
	public static String BAIDU_URL = "http://7.su.bdimg.com/skin/21.jpg";
	public static String TAOBAO_URL = "http://img04.taobaocdn.com/imgextra/i4/19242040256480487/T2O6NIXXVdXXXXXXXX_!!1763599242-0-aitao.jpg";
	public static String TENCENT_URL = "http://img1.gtimg.com/news/pics/hv1/111/189/1772/115272606.jpg";
	public static String UPYUN_DOWNLOAD_URL = "http://img.cdn.example/b3eb384bd13b72d475adbc459716b3ae2333fe2e7ab6d-rjTRnm_fw658";

	public static String TRANSFER_URL = "";
	
}
