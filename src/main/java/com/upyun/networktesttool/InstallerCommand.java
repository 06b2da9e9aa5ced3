/*
 * Copies the traceroute and busybox binaries from the app's assets to fixed paths in the app's
 * data directory, marks them executable with chmod 755, and checks them by launching each one. IO
 * and interrupt errors are logged and reported as false rather than thrown. installExecutable
 * installs traceroute first and skips busybox if that fails; isInstalled checks both in the same
 * order.
 */
package com.upyun.networktesttool;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Installer
 */
public class InstallerCommand {
    private static String TAG = "InstallerCommand";
    /**
     * Fixed absolute paths inside this package's data directory; the getters hand them out so
     * callers can run the installed binaries.
     */
    private static String TRACEROUTE = "/data/data/com.upyun.networktesttool/traceroute";
    private static String BUSYBOX = "/data/data/com.upyun.networktesttool/busybox";

    public static String getTraceroute() {
        return TRACEROUTE;
    }

    public static String getBusybox() {
        return BUSYBOX;
    }

    public static boolean installExecutable(Context context) {
        return installTraceroute(context) && installBusybox(context);
    }

    public static boolean installTraceroute(Context context) {
        boolean ok = false;
        try {
            InputStream inputStream = context.getAssets().open("traceroute");
            int size = inputStream.available();
            byte[] byteBuf = new byte[size];
            inputStream.read(byteBuf);
            // Opening the output stream replaces any earlier copy at this path.
            FileOutputStream outputStream = new FileOutputStream(new File(TRACEROUTE));
            outputStream.write(byteBuf, 0, size);
            inputStream.close();
            outputStream.close();
            // waitFor holds the method until chmod has finished; chmod's exit status is not read,
            // so ok becomes true whenever the command could be started.
            Process process = Runtime.getRuntime().exec("chmod 755 " + TRACEROUTE);
            process.waitFor();
            process.destroy();
            Log.d(TAG, "installed traceroute successfully");
            ok = true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
        }
        return ok;
    }

    private static boolean installBusybox(Context context) {
        boolean ok = false;
        try {
            InputStream inputStream = context.getAssets().open("busybox");
            int size = inputStream.available();
            byte[] byteBuf = new byte[size];
            inputStream.read(byteBuf);
            FileOutputStream outputStream = new FileOutputStream(new File(BUSYBOX));
            outputStream.write(byteBuf, 0, size);
            inputStream.close();
            outputStream.close();
            Process process = Runtime.getRuntime().exec("chmod 755 " + BUSYBOX);
            process.waitFor();
            process.destroy();
            Log.d(TAG, "installed  busybox successfully");
            ok = true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
        }
        return ok;
    }

    public static boolean isInstalled() {
        return  isTracerouteInstalled() && isBusyboxInstalled();
    }

    private static boolean isTracerouteInstalled() {
        boolean ok;
        try {
            // Success only means the binary could be started and waited on: it runs without
            // arguments and its exit code is ignored, while a missing or non-executable file makes
            // exec throw and gives false.
            Process process = Runtime.getRuntime().exec(TRACEROUTE);
            process.waitFor();
            process.destroy();
            ok = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            ok = false;
        }
        return ok;
    }

    private static boolean isBusyboxInstalled() {
        boolean ok;
        try {
            Process process = Runtime.getRuntime().exec(BUSYBOX);
            process.waitFor();
            process.destroy();
            ok = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            ok = false;
        }
        return ok;
    }

}
