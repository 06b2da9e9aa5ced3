/*
 * Holds one traceroute hop, set once by the constructor and read back only through toString as a
 * single line.
 */
package com.upyun.networktesttool;

/**
 * 路由跟踪的一跳：主机名、IP、耗时(ms)、是否到达目标
 */
public class TracerouteContainer {
    private String hostname;
    private String ip;
    private float ms;
    private boolean isSuccessful;

    public TracerouteContainer(String hostname, String ip, float ms, boolean isSuccessful) {
        this.hostname = hostname;
        this.ip = ip;
        this.ms = ms;
        this.isSuccessful = isSuccessful;
    }

    @Override
    public String toString() {
        // With 12.5 ms and reached true this gives "host ip 12.5ms reached"; otherwise there is no
        // suffix.
        return hostname + " " + ip + " " + ms + "ms" + (isSuccessful ? " reached" : "");
    }
}
