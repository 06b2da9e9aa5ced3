package com.upyun.upload;

import com.upyun.detection.DownLoadCallable;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads one file to the storage API with a PUT, then reports the speed, the file and a dump of
 * the response headers through the callback.
 */
public class UpYun implements Callable {
    private static final String API = "http://v0.api.upyun.com";
    private DownLoadCallable call;
    private File file;
    private OkHttpClient client;

    public UpYun(File file, int timeout, DownLoadCallable call) {
        this.file = file;
        this.call = call;
        client = new OkHttpClient.Builder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public Object call() throws Exception {
        String url = API + "/" + file.getName();
        StringBuffer sb = new StringBuffer();
        sb.append("上传请求头：\n").append("url:" + url + "\n").append("上传响应头:\n");
        Request request = new Request.Builder().url(url)
                .put(RequestBody.create(MediaType.parse("application/octet-stream"), file)).build();
        long timeStart = System.currentTimeMillis();
        Response response = client.newCall(request).execute();
        // At least 1 ms, so a fast upload can't divide by zero.
        long timeConsuming = Math.max(1, System.currentTimeMillis() - timeStart);
        sb.append(response.code()).append("\r\n");
        Headers headers = response.headers();
        for (int i = 0; i < headers.size(); i++) {
            sb.append(headers.name(i) + ":" + headers.value(i) + "\r\n");
        }
        response.close();
        // bytes per millisecond, shown as KB/s like the download speed
        double speed = (double) file.length() / timeConsuming;
        call.fresh(speed, file, sb.toString());
        return true;
    }
}
