/*
 * Downloads one URL with OkHttp, writes the body to a new temp file that stops growing near 10
 * MiB, and times the request from just before the call to the last write. It collects the status
 * code and response headers into a text report. It then hands the speed, the file and the report
 * to the DownLoadCallable and returns true.
 */
package com.upyun.networktesttool;

import com.upyun.detection.DownLoadCallable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownLoadTask implements Callable{
    private static String TAG = "DownLoad";
    private DownLoadCallable call;
    private String strUrl;
    private OkHttpClient client;
    private int mConnTimeOut;
    private long timeStart;
    private long timeEnd;
    private long timeConsuming;
    private long fileLen;
    private double speed;
    private File temp ;
    private boolean isSucceed = false;

    public DownLoadTask(String strUrl, int mConnTimeOut, DownLoadCallable call) {
        this.mConnTimeOut = mConnTimeOut;
        this.strUrl = strUrl;
        this.call = call;
        // Only the connect phase is limited by mConnTimeOut, and redirects are followed, so the
        // headers recorded belong to the final response.
        client = new OkHttpClient.Builder().connectTimeout(mConnTimeOut, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .build();
    }


    @Override
    public Object call() throws Exception {
        StringBuffer sb = new StringBuffer();

        sb.append("下载请求头：\n").append("url:" + strUrl + "\n").append("下载响应头:\n");
        Request request = new Request.Builder().url(strUrl).build();
        // Timing starts before execute, so connecting, headers and body all count toward
        // timeConsuming.
        timeStart = System.currentTimeMillis();
        Response response = client.newCall(request).execute();
        sb.append(response.code()).append("\r\n");
        Headers headers = response.headers();
        for (int i = 0; i < headers.size(); i++) {
            sb.append(headers.name(i) + ":" + headers.value(i) + "\r\n");
        }

        InputStream in = response.body().byteStream();
        temp = File.createTempFile("tempfile", ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        byte[] buf = new byte[1024];

        try {
            while (true) {
                int tmp = in.read(buf);

                if (tmp == -1) {
                    break;
                }
                out.write(buf, 0, tmp);
                out.flush();
                // The size is checked after each write, so the file stops at 10485760 bytes or up
                // to 1023 bytes past it; with full 1024-byte reads it stops after exactly 10240
                // writes.
                if (temp.length() >= 1024 * 1024 * 10) {
                    break;
                }
            }
        } finally {
            out.close();
            response.body().close();
        }
        timeEnd = System.currentTimeMillis();
        fileLen = temp.length();

        timeConsuming = timeEnd - timeStart;
        // Both operands are long, so the division truncates before widening to double: 10485760
        // bytes in 3000 ms gives 3495.0 bytes per millisecond.
        speed = fileLen / timeConsuming;
        call.fresh(speed,temp,sb.toString());
        return true;
    }
}
