/*
 * Holds int tags in hex that tell apart the steps of a test run and their completion signals, such
 * as PING = 0x0A and PING_FINSH = 0x18. The values are distinct but not contiguous: 0x04 and 0x10
 * to 0x13 are not assigned. The completion tags run from 0x14 to 0x19. Besides the static tags,
 * the class declares four private instance strings.
 */
package com.upyun.info;

/**
 * 用来区别各个模块的标示
 * 
 */
public class ResultType {

	/**
	 * 每次测速的testID
	 */
	public static final int TEST_ID = 0x01;
	/**
	 * 本地IP
	 */
	public static final int CLIENT_IP = 0x02;
	/**
	 * DNS解析标示
	 */
	public static final int DNS = 0x03;
	/**
	 * 百度下载
	 */
	public static final int BAIDU_SPEED = 0x05;
	/**
	 * 淘宝下载
	 */
	public static final int TAOBAO_SPEED = 0x06;
	/**
	 * 腾讯下载
	 */
	public static final int TENCENT_SPEED = 0x07;
	/**
	 * 下载测速文件
	 */
	public static final int UPYUN_DOWNLOAD = 0x08;
	/**
	 * 上传测速文件
	 */
	public static final int UPYUN_UPLOAD = 0x09;
	/**
	 * PING
	 */
	public static final int PING = 0x0A;
	/**
	 * 路由跟踪
	 */
	public static final int TRACEROUTE = 0x0b;
	/**
	 * 得到下载记录的所有IP
	 */
	public static final int GET_IP_DOWN = 0x0c;
	/**
	 * 得到上传记录的所有IP
	 */
	public static final int GET_IP_UP = 0x0d;
	/**
	 * DNS解析
	 */
	public static final int NSLOOKUP = 0x0f;
	/**
	 * 外网IP
	 */
	public static final int PUBLIC_IP = 0x0e;
	/**
	 * PING IP 地址集合点完成
	 */
	public static final int PING_FINSH = 0x18;
	/**
	 * 路由跟踪完结
	 */
	public static final int TRACEROUTE_FINSH = 0x19;
	/**
	 * 基本数据收集完毕
	 */
	public static final int BASE_FINSH = 0x14;
	/**
	 * 下载跳转完结
	 */
	public static final int DOWNLOAD_FINSH = 0x15;
	/**
	 * 上传跳转完结
	 */
	public static final int UPLOAD_FINSH = 0x16;
	/**
	 * DNS解析跳转完结
	 */
	public static final int NSLOOPUP_FINSH = 0x17;

	private String primaryDNS;
	private String remoteIP;
	private String reserveDNS;
	private String testID;
}
