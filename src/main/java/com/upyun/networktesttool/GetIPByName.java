/*
 * Resolves the host part of a URL to an IP address string and reports it through
 * CommandCallable.result. run reports without returning anything, while call also lowercases the
 * URL and returns whether resolution succeeded. Both write the shared IP field, which is never
 * reset, so a failed lookup reports whatever IP held before, null on a fresh instance.
 */
package com.upyun.networktesttool;

import android.util.Log;

import com.upyun.detection.CommandCallable;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

public class GetIPByName implements Callable {
    private static final String TAG = "GetIPByName";
    private String url = null;
    private String IP =null;
    private CommandCallable call;

    public GetIPByName(String url, CommandCallable call) {
        this.url = url;
        this.call = call;
    }

    public void run() {
            try {
                IP = InetAddress.getByName(new URL(url).getHost()).getHostAddress();
                Log.d(TAG,"IP:"+IP);
            } catch (UnknownHostException e) {
                Log.e(TAG,e.getMessage());
            } catch (MalformedURLException e) {
                Log.e(TAG,e.getMessage());
            }
            finally {
                call.result(IP);
            }
    }

    @Override
    public Object call() throws Exception {
        boolean flag = false;
        // An empty URL returns false without invoking the callback.
        if(!url.isEmpty()){
            url = url.toLowerCase();
            try {
                // URL needs a scheme, so a bare host such as example.com throws
                // MalformedURLException and flag stays false.
                IP = InetAddress.getByName(new URL(url).getHost()).getHostAddress();
                Log.d(TAG,"IP:"+IP);
                flag = true;
            } catch (UnknownHostException e) {
                Log.e(TAG,e.getMessage());
                e.printStackTrace();
            } catch (MalformedURLException e) {
                Log.e(TAG,e.getMessage());
                e.printStackTrace();
            }
            finally {
                // always report the result; any other error ends as false
                call.result(IP);
                return flag;
            }
        }
        return false;
    }
}
