/*
 * Runs a hop-by-hop trace by calling the system ping once per TTL and sorting each output into one
 * of three cases. A reply ends the trace at the target, and a time-exceeded line reports an
 * intermediate hop. Any other output reports an unnamed "*" hop. Each hop goes to the
 * TraceListener as soon as it is found, on the thread that called executeTraceroute.
 */
package com.upyun.networktesttool;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用系统ping逐个增加TTL来做路由跟踪
 */
public class TracerouteWithPing {
    private static final String TAG = "TracerouteWithPing";
    // "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.040 ms": the host answered
    private static final Pattern REPLY = Pattern.compile("bytes from ([^ :]+).*time=([0-9.]+)");
    // "From 10.0.0.1 icmp_seq=1 Time to live exceeded": an intermediate hop
    private static final Pattern HOP = Pattern.compile("From ([^ :]+).*Time to live exceeded");

    private TraceListener listener;

    public interface TraceListener {
        void onTraceError(Exception ex);

        void onTraceFresh(TracerouteContainer trace);

        void onTraceFinish();
    }

    public TracerouteWithPing(TraceListener listener) {
        this.listener = listener;
    }

    /**
     * One probe per TTL from 1 to maxTtl; stops at the host, at maxTtl or when the thread is
     * interrupted. onTraceFinish ends every run, after onTraceError too.
     */
    public void executeTraceroute(String host, int maxTtl) {
        try {
            // Resolving once up front means an unknown host throws here, before any ping runs, and
            // goes to onTraceError.
            String ip = InetAddress.getByName(host).getHostAddress();
            for (int ttl = 1; ttl <= maxTtl && !Thread.currentThread().isInterrupted(); ttl++) {
                long start = System.currentTimeMillis();
                String out = ping(ip, ttl);
                // Wall-clock time of the whole ping process; it is used for hops whose output
                // carries no time, while a reply uses the time that ping printed.
                float elapsed = System.currentTimeMillis() - start;
                Matcher reply = REPLY.matcher(out);
                if (reply.find()) {
                    // The hostname is the one the caller passed; the IP is the one ping printed.
                    listener.onTraceFresh(new TracerouteContainer(host, reply.group(1), Float.parseFloat(reply.group(2)), true));
                    break;
                }
                Matcher hop = HOP.matcher(out);
                if (hop.find()) {
                    // A time-exceeded line gives only an address, so that address fills both the
                    // name and the IP.
                    listener.onTraceFresh(new TracerouteContainer(hop.group(1), hop.group(1), elapsed, false));
                } else {
                    listener.onTraceFresh(new TracerouteContainer("*", "*", elapsed, false));
                }
            }
        } catch (InterruptedException e) {
            // Only waitFor in ping throws this, when the thread is interrupted during a probe; the
            // run then ends without onTraceError.
            Log.w(TAG, "traceroute stopped");
        } catch (Exception e) {
            Log.e(TAG, "traceroute fail " + e.getMessage());
            listener.onTraceError(e);
        } finally {
            listener.onTraceFinish();
        }
    }

    private String ping(String ip, int ttl) throws Exception {
        // -c 1 sends a single probe, -W 1 waits at most one second for its reply, and -t sets the
        // TTL for this hop.
        Process proc = Runtime.getRuntime().exec("ping -c 1 -W 1 -t " + ttl + " " + ip);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                out.append(line).append("\n");
            }
            // The output is read to its end before waitFor, so the process can't stall on a full
            // output pipe.
            proc.waitFor();
            return out.toString();
        } finally {
            // destroy runs even when reading or waiting throws, so a failed probe doesn't leave
            // its process running.
            proc.destroy();
        }
    }
}
