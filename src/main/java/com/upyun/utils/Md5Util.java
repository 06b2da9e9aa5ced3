package com.upyun.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Md5Util {

    /**
     * Reads the stream to its end and returns its text; a read error returns what was read so far.
     */
    public static String readStream(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
        } catch (IOException e) {
            Log.e("Md5Util", "read stream fail " + e.getMessage());
        }
        return out.toString();
    }
}
