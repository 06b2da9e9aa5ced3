/*
 * String keys naming the fields of a diagnostic report: report id, client network and addresses,
 * feedback and state, upload and download speeds, and dig, nslookup, ping and traceroute results.
 * The class holds no behavior.
 */
package com.upyun.upload;

/**
 * Every member is a public static final String, so each is a compile-time constant that callers
 * read without creating an instance.
 */
public class Parameters {
    /**
     * 报告ID
     */
    public static final String ID = "id";

    /**
     * 客户网络情况
     */
    public static final String NETWORK = "network";

    /**
     * 客户本地地址
     */
    public static final String CLIENT_IP = "client_local_ip";

    /**
     * 客户公网地址
     */
    public static final String PUBLIC_IP = "client_public_ip";

    /**
     * callback
     */
    public static final String CALLBACK = "callback";

    /**
     * 反馈处理结果
     */
    public static final String FEEDVACK = "feedback";

    /**
     * 反馈状态
     */
    public static final String STATE = "state";

    /**
     * 任务上传测速结果
     */
    public static final String SPEED_BAIDU = "speed_baidu";
    /**
     * Further upload speed keys, covered by the comment above SPEED_BAIDU, one for each named
     * target plus UPLOAD_SPEED.
     */
    public static final String SPEED_TAOBAO = "speed_taobao";
    public static final String SPEED_TECENT = "speed_tencent";
    public static final String UPLOAD_SPEED = "upload_speed";

    /**
     * 下载测速结果
     */
    public static final String DOWNLOAD_SPEED = "download_speed";

    /**
     * 诊断时dig 地址
     */
    public static final String DNS = "dns";

    /**
     * 诊断时dig 上传IP
     */
    public static final String UPLOAD_IP = "upload_ip";

    /**
     * 诊断时dig 下载IP
     */
    public static final String DOWNLOAD_IP = "download_ip";

    /**
     * nslookup结果
     */
    public static final String NSLOOKUP = "nslookup";

    /**
     * ping结果
     */
    public static final String PING = "ping";

    /**
     * 路由结果
     */
    public static final String TRACEROUTE = "traceroute";
}
