/*
 * Runs a one-shot network diagnosis and reports each finished stage to a caller's Handler.
 * detectNET starts this HandlerThread, records device facts, then queues a public-IP lookup, three
 * downloads, optionally three uploads and host-IP lookups on one single-thread executor, and
 * starts a name lookup. Callbacks from those tasks post result codes to taskHandler, so
 * handleMessage processes every completion on this thread. The name-lookup message starts pings
 * and an optional traceroute on a cached pool. Each stage parks a code in ORDER, and sendNotify
 * forwards those codes to uiNotifyHandler strictly in stage order; stopTask cancels everything.
 */
package com.upyun.detection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.upyun.info.Ping;
import com.upyun.info.Result;
import com.upyun.info.ResultType;
import com.upyun.info.TraceRoute;
import com.upyun.networktesttool.DownLoadTask;
import com.upyun.networktesttool.GetIPByName;
import com.upyun.networktesttool.InstallerCommand;
import com.upyun.networktesttool.JavaLookup;
import com.upyun.networktesttool.SaveResult;
import com.upyun.networktesttool.TracerouteContainer;
import com.upyun.networktesttool.TracerouteWithPing;
import com.upyun.upload.UpYun;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Completion counters and ORDER are changed from handleMessage, which runs on this thread's looper
 * once detectNET has attached taskHandler to it. A Thread can be started only once, and the
 * executors are shut down for good by stopTask, so each instance supports a single detectNET run.
 */
public class DetectManger extends HandlerThread implements Handler.Callback {
    // HandlerThread-------
    private Handler taskHandler;

    /**
     * Receives the stage codes released by sendNotify, each delayed by its slot index in seconds,
     * plus the DNS messages posted directly by getPrimaryDNS and getReserveDNS.
     */
    private Handler uiNotifyHandler;
    /**
     * Filled from executor threads by task callbacks and read on the handler thread when averages
     * are computed, so its lists and maps are shared across threads.
     */
    private Result detectResult;
    /**
     * The ping, traceroute and nslookup files it writes are deleted at the start of detectNET, so
     * saved text comes from the current run.
     */
    private SaveResult save;
    private Context context;

    private static final String TAG = "DetectManger";
    // end--------------------
    // 任务完成时把对应位置改成要发送的消息码，sendNotify按顺序发出后再置为-1，避免并发带来的问题
    private final int[] ORDER = {0, 0, 0, 0, 0, -1};// 标志六项任务是否完成了

    // 六项任务所对应的值
    private final int INDEX_BASE_TEST = 0;// 基本信息
    private final int INDEX_DOWNLOAD_TEST = 1;// 下载
    private final int INDEX_UPLOAD_TEST = 2;// 上传
    private final int INDEX_NSLOOKUP_TEST = 3;// 解析
    private final int INDEX_PING_TEST = 4;// ping
    private final int INDEX_TRACEROUTE_TEST = 5;// 路由

    /**
     * Only detectNslookup sets this from the DNS count; detectNslookup2 leaves it at 0, so its
     * single NSLOOKUP message takes it to -1, which the <= 0 test in handleMessage still accepts.
     */
    private int nslookupCount;// 尚未完成的nslookup任务数

    /**
     * Set by detectPing to the number of targets (at least 1); each PING message takes one off,
     * and the ping slot completes when it reaches 0.
     */
    private int pingCount;

    /**
     * Once set by stopTask, sendNotify releases no further codes, even if late callbacks still
     * mark slots finished.
     */
    private boolean isCancel = false;// 用来表示是否取消任务了

    private List<Future<Object>> waitDownLoad = new ArrayList<Future<Object>>();
    private List<Future<Object>> waitUpLoad = new ArrayList<Future<Object>>();
    private List<Future<Object>> waitPing = new ArrayList<Future<Object>>();
    private List<Future<Object>> waitTraceroute = new ArrayList<Future<Object>>();

    // 测试超时时间（毫秒）
    private static final int TIME_OUT_FIND_IP = 10000;
    /**
     * Limits in milliseconds for the CheckTimeOut watchers: a traceroute gets 60000, each ping
     * 5000 and the name lookup 5000; TIME_OUT_FIND_IP (10000) covers the public-IP lookup and the
     * blocking wait on the download-IP lookup.
     */
    private static int TRACEROUTE_TIMEOUT = 60000;
    private static int PING_TIMEOUT = 5000;
    private static int TIME_OUT_NSLOOKUP = 5000;
    /**
     * Built with the no-argument constructor, so only its add method is used here; add starts one
     * waiting task per future in the watcher's own pool and never blocks the caller.
     */
    CheckTimeOut check = new CheckTimeOut();
    /**
     * One worker thread, so public-IP lookup, downloads, uploads and host-IP lookups run strictly
     * in submission order; a callback posted by one task therefore reaches taskHandler before
     * anything posted by a later task.
     */
    public ExecutorService singleThreadExecutor;
    /**
     * Runs the name-lookup tasks, each separately from the queued download and upload work.
     */
    public ExecutorService nslookupExecutor;
    /**
     * Cached pool, so every ping and the traceroute run concurrently instead of queuing behind
     * each other.
     */
    public ExecutorService pingTracerouteExecutor;
    public ExecutorService checkTimeExecutor;

    /**
     * Supplies the download URL and the upload and traceroute switches; its static members
     * (TESTIP, USE_SD, file names, sizes, timeouts) are read and, for USE_SD, written here.
     */
    private ArgsConfing argsConfing;

    /**
     * All four executors are created here rather than in detectNET, so a stopped instance cannot
     * be restarted: every submit path checks isShutdown and skips its work.
     */
    public DetectManger(Handler h, Result testResult, ArgsConfing args, Context context) {
        super("DetectManger");
        uiNotifyHandler = h;
        detectResult = testResult;
        this.context = context;
        argsConfing = args;
        // The application context is passed so the saver does not hold on to the caller's context.
        save = new SaveResult(this.context.getApplicationContext());
        singleThreadExecutor = Executors.newSingleThreadExecutor();
        nslookupExecutor = Executors.newCachedThreadPool();
        pingTracerouteExecutor = Executors.newCachedThreadPool();
        checkTimeExecutor = Executors.newCachedThreadPool();
    }

    /**
     * 启动检测网络的任务
     */
    public void detectNET() {
        // start() launches the looper thread; getLooper on the next line waits until that looper
        // exists, so taskHandler is usable as soon as it is assigned.
        start();
        // Passing this as the callback routes every task message to handleMessage on the
        // HandlerThread, not on the caller's thread.
        taskHandler = new Handler(getLooper(), this);
        save.deleteFile("ping");
        save.deleteFile("traceroute");
        save.deleteFile("nslookup");
        // Must run before any task can finish, because completions write into ORDER and sendNotify
        // reads the slot states set here.
        setOrder();
        // Runs first because it records the network type that detectUpload later uses to choose
        // between the big and small test file.
        baseInfo();
        // Blocks the calling thread: each download is awaited through checkTimeOut, so this
        // returns only after the three runs finish or time out.
        detectDownLoad();
        if (argsConfing.isDoUpLoad()) {
            detectUpload();
        }
        // Its completion message is what starts ping and traceroute, so those stages never begin
        // before the name lookup reports.
        detectNslookup2();
    }

    /**
     * Slot states: 0 means pending and stops sendNotify, -1 means already sent or skipped, a
     * positive value is a finished code waiting to be sent.
     */
    private void setOrder() {
        if (argsConfing.isDoTraceroute()) {
            // Traceroute starts as -1 in ORDER, so without this the walk in sendNotify passes over
            // slot 5 and never waits for it.
            ORDER[INDEX_TRACEROUTE_TEST] = 0;
        }
        if (!argsConfing.isDoUpLoad()) {
            // Marking the skipped upload as -1 lets sendNotify pass over slot 2; left at 0 it
            // would hold back nslookup, ping and traceroute codes forever.
            ORDER[INDEX_UPLOAD_TEST] = -1;
        }
    }

    /**
     * 格式化速度保留两位小数
     *
     * @param number
     * @return
     */
    private double FormatSpeed(double number) {
        Formatter formatter = new Formatter(Locale.US);
        // "%.2f" rounds half up, so 2.3456 becomes "2.35" and then 2.35. Locale.US keeps the
        // decimal point that Double.valueOf reads.
        String values = formatter.format("%.2f", number).toString();
        return Double.valueOf(values);
    }

    /**
     * 获取测试ID，本机ip，网络状况和启动UI的通知
     */
    public void baseInfo() {
        Log.i(TAG, "测试基本信息");
        // Computed from the clock and a random suffix on each call, so calling baseInfo again
        // gives a new ID.
        String testID = getTestID();
        // Returns the first non-loopback IPv4 address found, or "*" when none is found.
        String IP = getLocalHostIp();
        String netInfo = getMobileStatus();
        // Runs getprop synchronously on this thread, so baseInfo waits for both child processes
        // before continuing.
        findDNS();
        // Only queues the lookup; the base slot completes later when the PUBLIC_IP message reaches
        // handleMessage.
        findPublicIP();

        // These setters run after findPublicIP has only been queued, so the public IP may arrive
        // after the test ID, local IP and network type are stored.
        detectResult.setTestID(testID);
        detectResult.setClientIP(IP);
        detectResult.setNetType(netInfo);
    }

    /**
     * 生成测试ID
     */
    public String getTestID() {
        // Locale.CHINA fixes the digit and calendar conventions of the timestamp regardless of
        // device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA);
        Date curDate = new Date(System.currentTimeMillis());
        // nextInt(100) gives 0–99, % 90 gives 0–89 and + 10 gives 10–99, so the suffix is always
        // two digits; for example 95 becomes 5 and then 15, while 0–9 and 90–99 both land on
        // 10–19.
        int test = new Random().nextInt(100) % 90 + 10;
        // The timestamp pattern is yyyyMMdd-HHmmss followed directly by the two-digit suffix, with
        // no separator between them.
        String testID = format.format(curDate) + test;
        Log.d(TAG, "TestID=" + testID);
        return testID;
    }

    /**
     * 获取本机IP地址
     *
     * @return
     */
    public String getLocalHostIp() {
        // Returned unchanged when no interface holds a matching address or when enumeration throws
        // SocketException.
        String ipaddress = "*";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            // 遍历所用的网络接口
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();// 得到每一个网络接口绑定的所有ip
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                // 遍历每一个接口绑定的所有ip
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    // IPv6 and loopback addresses are skipped; the first remaining address in
                    // enumeration order wins, even if several interfaces are up.
                    if (!ip.isLoopbackAddress()
                            && InetAddressUtils.isIPv4Address(ip
                            .getHostAddress())) {
                        ipaddress = ip.getHostAddress();
                        return ipaddress;
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "get host Ip fail:" + e.getMessage());
        }
        return ipaddress;
    }

    /**
     * 获取公网IP
     *
     * @return
     */
    private String getPublicIP() {
        try {
            final String url = "http://ifconfig.me/ip";
            // Applied only as the connect timeout; reading the response is not bounded by this
            // value.
            final int timeout = 20000;
            URL address = new URL(url);
            HttpURLConnection httpConn = (HttpURLConnection) address.openConnection();
            httpConn.setConnectTimeout(timeout);
            int responseCode = httpConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        httpConn.getInputStream()));
                // Only the first line of the response body is read and checked.
                String inputLine = in.readLine();

                IPAddressValidator validate = new IPAddressValidator();
                // A non-address reply, a non-200 status or any I/O failure all end in the null
                // return below.
                if (validate.validate(inputLine)) {
                    return inputLine;
                }
            }
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
    }

    /**
     * 获取手机网络信息
     *
     * @return
     */
    public String getMobileStatus() {
        // Stays null when the active network is neither Wi-Fi nor mobile, so callers comparing
        // with "WIFI" then take the mobile path.
        String networkType = null;
        ConnectivityManager link = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = link.getActiveNetworkInfo();
        // No active network at all is reported as "--".
        if (mobileInfo == null) {
            networkType = "--";
        } else {
            Log.i("网络格式", mobileInfo.getType() + "");
            if (mobileInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = "WIFI";
                Log.d("网络格式", "WIFI" + mobileInfo.getType());
            } else if (mobileInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // 子网类型
                Log.i("子网络格式", mobileInfo.getType() + "");
                // Mobile subtypes are grouped into 2G, 3G and 4G buckets; an unlisted subtype
                // falls to the default branch and is reported as "--".
                switch (mobileInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        Log.d("网络格式", "2G "
                                + mobileInfo.getSubtypeName());
                        networkType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        Log.d("网络格式", "3G "
                                + mobileInfo.getSubtypeName());
                        networkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = "4G";
                        Log.d("网络格式", "4G "
                                + mobileInfo.getSubtypeName());
                        break;
                    default:
                        networkType = "--";
                }
            }
            Log.i("手机格式", mobileInfo.getType() + " "
                    + mobileInfo.getTypeName() + " " + mobileInfo.getState()
                    + " " + mobileInfo.getSubtype());
        }
        return networkType;
    }

    /**
     * 找到dns
     */
    public void findDNS() {
        // Cleared first so repeated calls do not accumulate servers; after this the list holds
        // zero, one or two entries.
        detectResult.getDNS().clear();
        // Reads the system property through a child process; getDNS returns null unless the output
        // is a valid IPv4 address.
        String dns1 = getDNS("getprop net.dns1");
        String dns2 = getDNS("getprop net.dns2");
        if (dns1 != null) {
            detectResult.getDNS().add(dns1);
        } else {
            dns1 = "0.0.0.0";
        }
        if (dns2 != null) {
            detectResult.getDNS().add(dns2);
        } else {
            dns2 = "0.0.0.0";
        }
        detectResult.setPrimaryDNS(dns1);
        detectResult.setReserveDNS(dns2);
        Log.d(TAG, "DNS size:" + detectResult.getDNS().size());
    }

    /**
     * 验证dns的格式是否正确
     *
     * @param command
     * @return 返回null是失败
     */
    private String getDNS(String command) {
        Process process = null;
        try {
            Runtime runtime = Runtime.getRuntime();
            Log.d(TAG, command);
            // Runs the command string directly without a shell, so it must be a plain program with
            // arguments.
            process = runtime.exec(command);
            // The process is awaited before its output is read, so the read below sees complete
            // output.
            process.waitFor();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer strBuffer = new StringBuffer();
            String line;
            // Lines are joined with no separator, so output spanning several lines never passes
            // the single-address check.
            while ((line = bufferedReader.readLine()) != null) {
                strBuffer.append(line);
            }
            String result = strBuffer.toString();
            IPAddressValidator ipval = new IPAddressValidator();
            // Empty output, for instance when the property is unset, fails validation and gives
            // null.
            if (ipval.validate(result)) {
                return result;
            } else {
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Run " + command + " error");
            return null;
        } catch (InterruptedException e) {
            Log.e(TAG, "Run " + command + " error");
            return null;
        } finally {
            // Destroying the process in finally releases it on both the success and the error
            // paths.
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * 下载测试
     */
    public void detectDownLoad() {
        // Three identical downloads give three speed samples; handleMessage averages whatever
        // samples were added.
        DownLoadTask upyunDownLoad = new DownLoadTask(
                argsConfing.getDownLoadURl(), ArgsConfing.TIME_OUT_DOWNLOAD_UPYUN, new DownLoadCallable() {
            @Override
            public void fresh(double speed, File file, String header) {
                Log.d(TAG, "DownLoadTask  one="
                        + String.valueOf(speed));
                // The cast truncates toward zero, so a speed of -0.5 becomes 0 and is kept while
                // -1.0 is dropped.
                if ((int) speed >= 0) {
                    detectResult.getListDownLoadSpeed().add(speed);
                }
            }
        });
        // If stopTask has already shut the executor down, the remaining downloads and the IP
        // lookup are skipped and no download codes are posted.
        if (!singleThreadExecutor.isShutdown()) {
            Future future = singleThreadExecutor.submit(upyunDownLoad);
            // Blocks until this download finishes or its timeout passes; on timeout the task is
            // interrupted through cancel(true).
            checkTimeOut(future, ArgsConfing.TIME_OUT_DOWNLOAD_UPYUN);
        } else {
            Log.w(TAG, "ExecutorService(singleThreadExecutor) is shutdown");
            return;
        }
        DownLoadTask upyunDownLoad1 = new DownLoadTask(
                argsConfing.getDownLoadURl(), ArgsConfing.TIME_OUT_DOWNLOAD_UPYUN, new DownLoadCallable() {
            @Override
            public void fresh(double speed, File file, String header) {
                Log.d(TAG, "DownLoadTask two="
                        + String.valueOf(speed));
                if ((int) speed >= 0) {
                    detectResult.getListDownLoadSpeed().add(speed);
                }
            }
        });
        if (!singleThreadExecutor.isShutdown()) {
            Future future = singleThreadExecutor.submit(upyunDownLoad1);
            checkTimeOut(future, ArgsConfing.TIME_OUT_DOWNLOAD_UPYUN);
        } else {
            Log.w(TAG, "ExecutorService(singleThreadExecutor) is shutdown");
            return;
        }
        // Only this third run posts UPYUN_DOWNLOAD, so the average is computed once, after all
        // three runs have had their turn.
        DownLoadTask upyunDownLoad2 = new DownLoadTask(
                argsConfing.getDownLoadURl(), ArgsConfing.TIME_OUT_DOWNLOAD_UPYUN, new DownLoadCallable() {
            @Override
            public void fresh(double speed, File file, String header) {
                Log.d(TAG, "DownLoadTask three="
                        + String.valueOf(speed));
                // The header and file of the third run are the ones stored on the result, and only
                // if its speed passes the filter.
                if ((int) speed >= 0) {
                    detectResult.getListDownLoadSpeed().add(speed);
                    detectResult.setHeader(header);
                    detectResult.setFile(file);
                }
                // Posted whether or not the speed passed the filter, so the average is still
                // computed from the earlier samples.
                Message msg = taskHandler.obtainMessage();
                msg.what = ResultType.UPYUN_DOWNLOAD;
                msg.arg2 = 1;
                msg.obj = speed;
                msg.sendToTarget();
            }
        });
        if (!singleThreadExecutor.isShutdown()) {
            Future future = singleThreadExecutor.submit(upyunDownLoad2);
            checkTimeOut(future, ArgsConfing.TIME_OUT_DOWNLOAD_UPYUN);
        } else {
            Log.w(TAG, "ExecutorService(singleThreadExecutor) is shutdown");
            return;
        }

        // With no fixed test IP the download host is resolved; its message marks the download slot
        // finished, so it must come after the three downloads.
        if (ArgsConfing.TESTIP == null || ArgsConfing.TESTIP.isEmpty()){
            // 获取下载ＩＰ
            GetIPByName getDownLoadIP = new GetIPByName(argsConfing.getDownLoadURl(), new CommandCallable() {
                @Override
                public void result(String ip) {
                    // A failed lookup is recorded as ERROR_IP so the slot still completes with a
                    // value.
                    if (ip == null) {
                        ip = ERROR_IP;
                    }
                    Log.i(TAG, "====下载IP：" + ip);
                    detectResult.setUpYunDownloadIP(ip);
                    Message msg = taskHandler.obtainMessage();
                    msg.what = ResultType.GET_IP_DOWN;
                    msg.obj = ip;
                    msg.sendToTarget();
                }
            });
            if (!singleThreadExecutor.isShutdown()) {
                Future future = singleThreadExecutor.submit(getDownLoadIP);
                // Blocks the caller again for up to TIME_OUT_FIND_IP while the host name resolves.
                checkTimeOut(future, TIME_OUT_FIND_IP);
            } else {
                Log.w(TAG, "ExecutorService(singleThreadExecutor) is shutdown");
            }
        } else {
            // The fixed IP is posted straight away; by now every download has already been awaited
            // by checkTimeOut, so the average arrives first.
            detectResult.setUpYunDownloadIP(ArgsConfing.TESTIP);
            Message msg = taskHandler.obtainMessage();
            msg.what = ResultType.GET_IP_DOWN;
            msg.obj = ArgsConfing.TESTIP;
            msg.sendToTarget();
        }
    }

    /**
     * 检测线程是否超时
     * @param future
     * @param timeout
     */
    private void checkTimeOut(Future future, int timeout) {
        // Blocking variant of CheckTimeOut.add: the calling thread waits on the future itself, and
        // any failure or timeout cancels it with interruption.
        try {
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.w(TAG, e.getMessage());
            // Interrupting the waiting thread also cancels the watched task, so a stopped caller
            // does not leave the task running.
            future.cancel(true);
            e.printStackTrace();
        } catch (ExecutionException e) {
            Log.w(TAG, e.getMessage());
            future.cancel(true);
            e.printStackTrace();
        } catch (TimeoutException e) {
            Log.w(TAG, "job time out ");
            future.cancel(true);
            e.printStackTrace();
        }
    }

    /**
     * 上传测试
     */
    public void detectUpload() {
        // Depends on the network type stored by baseInfo: Wi-Fi selects the big file name, every
        // other type the small one.
        File fileUpLoad = getUpLoadFile();
        if (fileUpLoad == null) {
            Log.w(TAG, "测试文件不存在");
            // Falls back to creating the file; generateFile can still return null, which the size
            // log below reports as 0.
            fileUpLoad = generateFile();
        }
        Log.i(TAG, "上传文件大小:" + (fileUpLoad != null ? fileUpLoad.length() : 0));

        // Three uploads of the same file give three speed samples for handleMessage to average.
        UpYun upyunUpLoad = new UpYun(fileUpLoad, ArgsConfing.TIME_OUT_UPLOAD,
                new DownLoadCallable() {
                    @Override
                    public void fresh(double speed, File file, String header) {
                        Log.d(TAG, "UpLoadTask one:"
                                + String.valueOf(speed));
                        // Stricter than the download filter: the cast truncates, so 0.7 becomes 0
                        // and is dropped, and only speeds of at least 1.0 are kept.
                        if ((int) speed > 0) {
                            detectResult.getListUpLoadSpeed().add(speed);
                        }
                    }
                });
        if (!singleThreadExecutor.isShutdown()) {
            // Not awaited, unlike the downloads, so detectUpload returns at once and the uploads
            // run in order on the single worker after the queued downloads.
            singleThreadExecutor.submit(upyunUpLoad);
        } else {
            Log.w(TAG, "ExecutorService(singleThreadExecutor) is shutdown");
            return;
        }

        UpYun upyunUpLoad1 = new UpYun(fileUpLoad, ArgsConfing.TIME_OUT_UPLOAD,
                new DownLoadCallable() {
                    @Override
                    public void fresh(double speed, File file, String header) {
                        Log.d(TAG, "UpLoadTask two:"
                                + String.valueOf(speed));
                        if ((int) speed > 0) {
                            detectResult.getListUpLoadSpeed().add(speed);
                        }
                    }
                });
        if (!singleThreadExecutor.isShutdown()) {
            singleThreadExecutor.submit(upyunUpLoad1);
        } else {
            Log.w(TAG, "ExecutorService(singleThreadExecutor) is shutdown");
            return;
        }

        // Only this third run posts UPYUN_UPLOAD, so the upload average is computed once after all
        // three runs.
        UpYun upyunUpLoad2 = new UpYun(fileUpLoad, ArgsConfing.TIME_OUT_UPLOAD,
                new DownLoadCallable() {
                    @Override
                    public void fresh(double speed, File file, String header) {
                        Log.d(TAG, "UpLoadTask three:"
                                + String.valueOf(speed));
                        if ((int) speed > 0) {
                            detectResult.getListUpLoadSpeed().add(speed);
                            detectResult.setHeader(header);
                        }
                        // Posted even when the third speed is filtered out, so the average still
                        // uses the earlier samples.
                        Message msg = taskHandler.obtainMessage();
                        msg.what = ResultType.UPYUN_UPLOAD;
                        msg.arg2 = 1;
                        msg.obj = speed;
                        msg.sendToTarget();
                    }
                });
        if (!singleThreadExecutor.isShutdown()) {
            singleThreadExecutor.submit(upyunUpLoad2);
        } else {
            Log.w(TAG, "ExecutorService(singleThreadExecutor) is shutdown");
            return;
        }
        // The upload slot is marked finished by GET_IP_UP, which is why the lookup is queued
        // behind the three uploads on the same worker.
        if (ArgsConfing.TESTIP == null || ArgsConfing.TESTIP.isEmpty()){
            // 获取上传URL的IP
            GetIPByName upLoadIP = new GetIPByName("http://v0.api.upyun.com",
                    new CommandCallable() {
                        @Override
                        public void result(String ip) {
                            // A failed lookup is recorded as ERROR_IP so the upload slot can still
                            // complete.
                            if (ip == null) {
                                ip = ERROR_IP;
                            }
                            Log.i(TAG, "上传URL的IP:" + ip);
                            detectResult.setUpYunUploadIP(ip);
                            Message msg = taskHandler.obtainMessage();
                            msg.what = ResultType.GET_IP_UP;
                            msg.obj = ip;
                            msg.sendToTarget();
                        }
                    });
            if (!singleThreadExecutor.isShutdown()) {
                // Submitted without a watcher, so this lookup has no time limit of its own.
                singleThreadExecutor.submit(upLoadIP);
            } else {
                Log.w(TAG, "ExecutorService(singleThreadExecutor) is shutdown");
                return;
            }
        } else {
            // With a fixed test IP, no lookup runs; code 13 is still queued behind the three
            // uploads, so the upload slot waits for their speeds.
            detectResult.setUpYunUploadIP(ArgsConfing.TESTIP);
            Message msg = taskHandler.obtainMessage();
            msg.what = ResultType.GET_IP_UP;
            msg.obj = ArgsConfing.TESTIP;
            if (!singleThreadExecutor.isShutdown()) {
                singleThreadExecutor.submit(msg::sendToTarget);
            }
        }
    }

    /**
     * 获取测试文件
     *
     * @return
     */
    private File getUpLoadFile() {
        // Returns only a file that already exists; null tells detectUpload to create one.
        File fileUpLoad = null;
        // The chosen name depends on network type: Wi-Fi uses the big file, any other type the
        // small file.
        if ("WIFI".equals(detectResult.getNetType())) { // wifi
            // 读取文件
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) { // 优先使用SD卡
                Log.d(TAG, "使用SD卡");
                // Sets a static flag shared across instances; nothing here resets it when internal
                // storage is used later.
                ArgsConfing.USE_SD = true;
                fileUpLoad = new File(Environment.getExternalStorageDirectory(),
                        ArgsConfing.FILE_UPLOAD_BIG);
            } else { // 使用软件内置文件
                Log.d(TAG, "使用内部存储");
                fileUpLoad = new File(context.getFilesDir()
                        .getAbsolutePath(), ArgsConfing.FILE_UPLOAD_BIG);
            }
            // A missing file at the chosen location returns null without trying the other storage
            // area.
            if (fileUpLoad.exists()) {
                return fileUpLoad;
            }
        } else { // gprs
            // 读取文件
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) { // 优先使用SD卡
                Log.d(TAG, "使用SD卡");
                ArgsConfing.USE_SD = true;
                fileUpLoad = new File(Environment.getExternalStorageDirectory(),
                        ArgsConfing.FILE_UPLOAD_SMALL);
            } else { // 使用软件内置文件
                Log.d(TAG, "使用内部存储");
                fileUpLoad = new File(context.getFilesDir()
                        .getAbsolutePath(), ArgsConfing.FILE_UPLOAD_SMALL);
            }
            if (fileUpLoad.exists()) {
                return fileUpLoad;
            }
        }

        return null;
    }

    /**
     * 生成测试文件
     *
     * @return
     */
    private File generateFile() {
        // Chooses location and size by the same rules as getUpLoadFile, so the file created is the
        // one that lookup would find next time.
        File file = null;
        long fileSize = 0L;
        if ("WIFI".equals(detectResult.getNetType())) { // wifi
            // Wi-Fi gets FILE_SIZE_BIG bytes; every other network type gets FILE_SIZE_SMALL.
            fileSize = ArgsConfing.FILE_SIZE_BIG;
            // 生成文件
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) { // 优先使用SD卡
                Log.d(TAG, "使用SD卡");
                ArgsConfing.USE_SD = true;
                file = new File(Environment.getExternalStorageDirectory(),
                        ArgsConfing.FILE_UPLOAD_BIG);
            } else { // 使用软件内置文件
                Log.d(TAG, "使用内部存储");
                file = new File(
                        context.getFilesDir().getAbsolutePath(),
                        ArgsConfing.FILE_UPLOAD_BIG);
            }
        } else { // gprs
            fileSize = ArgsConfing.FILE_SIZE_SMALL;
            // 生成文件
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) { // 优先使用SD卡
                Log.d(TAG, "使用SD卡");
                ArgsConfing.USE_SD = true;
                file = new File(Environment.getExternalStorageDirectory(),
                        ArgsConfing.FILE_UPLOAD_SMALL);
            } else { // 使用软件内置文件
                Log.d(TAG, "使用内部存储");
                file = new File(
                        context.getFilesDir().getAbsolutePath(),
                        ArgsConfing.FILE_UPLOAD_SMALL);
            }
        }
        RandomAccessFile rf = null;
        try {
            // Mode "rw" creates the file if it does not exist.
            rf = new RandomAccessFile(file, "rw");
            // setLength extends or truncates the file to exactly fileSize bytes without writing
            // data, so creation is quick even for a large size.
            rf.setLength(fileSize);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            // Any failure to create or size the file yields null rather than a partly built file.
            return null;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } finally {
            if (rf != null) {
                try {
                    rf.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        // Returned only after the file has been closed in finally, so its new length is set.
        return file;
    }

    /**
     * nslookup测试
     */
    public void detectNslookup() {
        // Lookup against every DNS server found by findDNS; each server's result later posts one
        // NSLOOKUP message, counted down through nslookupCount.
        Log.i(TAG, "nslookup测试");
        // With an empty server list the count is 0 and nothing is submitted, so no NSLOOKUP
        // message follows from this method.
        nslookupCount = detectResult.getDNS().size();
        // Cleared so the ping and traceroute targets come only from this run's lookups.
        detectResult.getAllIP().clear();
        List<String> allDNS = detectResult.getDNS();
        Log.d(TAG, "ALLDNS size:" + allDNS.size());
        for (String dns : allDNS) {
            Future future = DNSNslookup(dns);
            // Null means the executor is shut down, so the remaining servers would be refused as
            // well.
            if (future == null) {
                break;
            }
            // The watcher cancels a lookup still running after TIME_OUT_NSLOOKUP.
            check.add("Nslookup", future, TIME_OUT_NSLOOKUP);
        }
    }

    /**
     * Single lookup of the download host; its one NSLOOKUP message takes nslookupCount from 0 to
     * -1, which completes the nslookup slot and starts ping and traceroute.
     */
    private void detectNslookup2() {

        Callable nslookupTask = new Callable() {

            @Override
            public Object call() throws Exception {

                // Only the host part of the download URL is looked up; getDomain gives null for a
                // malformed URL.
                String domain = getDomain(argsConfing.getDownLoadURl());
                String result = JavaLookup.lookup(domain);
                // Stores the lookup text as returned; nothing here adds addresses to the set that
                // detectPing reads.
                detectResult.setNsLookup(result);
                // Reached only when lookup returns; if the call throws or is cancelled first, no
                // NSLOOKUP arrives and ping and traceroute do not start.
                Message msg = taskHandler.obtainMessage();
                msg.what = ResultType.NSLOOKUP;
                msg.sendToTarget();
                return null;
            }
        };
        if (!nslookupExecutor.isShutdown()) {
            Future future = nslookupExecutor.submit(nslookupTask);
            // Cancels the lookup with interruption if it runs past TIME_OUT_NSLOOKUP.
            check.add("Nslookup", future, TIME_OUT_NSLOOKUP);
        }

    }

    // 提交对指定DNS的nslookup任务，执行器已关闭时返回null
    private Future DNSNslookup(String dns) {
        Log.d(TAG, "nslookup 任务添加");
        // The same host is queried against every server passed in, so results differ only by
        // resolver.
        final String domain = getDomain(argsConfing.getDownLoadURl());
        // 一个域名解析多少个IP
        String nslookup = InstallerCommand.getBusybox() + " nslookup";
        ExecCommand nslookupTask = new ExecCommand(new CommandCallable() {
            @Override
            public void result(String result) {
                Log.i(TAG, "nslookupTask--<<<");
                // A null result skips parsing and saves ERROR instead, yet the NSLOOKUP message is
                // still sent so the countdown advances.
                if (result != null) {
                    List<String> iplist = new ArrayList<String>();
                    String[] ipAll = result.split("\n");
                    // The first four lines are never scanned; output of four lines or fewer stores
                    // no entry for this server.
                    if (ipAll.length > 4) {
                        Pattern findIP = Pattern.compile("([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");
                        for (int i = 4; i < ipAll.length; i++) {
                            String containIP = ipAll[i];
                            Matcher patternIP = findIP.matcher(containIP);
                            if (patternIP.find()) {
                                String ip = patternIP.group();
                                Log.i(TAG, "nslookip发现IP：" + ip);
                                iplist.add(ip);
                                // Addresses go into a shared set, so the same address returned by
                                // two servers is pinged once.
                                detectResult.getAllIP().add(ip);
                            }
                        }
                        // Stored per server, so the same address can appear under several servers
                        // here while appearing once in getAllIP.
                        detectResult.getNslookupData().put(dns, iplist);
                    }
                } else {
                    result = ERROR;
                }
                // The raw output, or ERROR, is written to the nslookup file for each server.
                save.saveInfo("nslookup", result.getBytes());
                Log.i(TAG, "nslookupTask -->> handler");
                // Every completed lookup sends exactly one message, which keeps nslookupCount in
                // step with the number of servers.
                Message msg = taskHandler.obtainMessage();
                msg.what = ResultType.NSLOOKUP;
                msg.sendToTarget();
            }
        }, nslookup, " " + domain, " " + dns);
        // Null return tells detectNslookup to stop submitting further servers.
        if (!nslookupExecutor.isShutdown()) {
            return nslookupExecutor.submit(nslookupTask);
        }
        return null;
    }

    /**
     * ping测试
     */
    public void detectPing() {
        // Pings every address in the result's IP set at once; the ping slot completes only when
        // each target has reported.
        Log.d(TAG, "开始ping测试");
        Set<String> ipAll = detectResult.getAllIP();
        Log.i(TAG, "ping测试有效IP个数：" + ipAll.size());
        // Set before any ping is submitted, so no PING message can arrive while the counter is
        // still 0.
        pingCount = ipAll.size();
        if (pingCount == 0) {
            pingCount = 1;// 没有解析出IP时只ping域名
            // getDomain returns null for a malformed URL, in which case the ping target is null.
            String domain = getDomain(argsConfing.getDownLoadURl());
            ping(domain);
        } else {
            // Each call submits one ping to the cached pool, so all targets run concurrently.
            for (String ip : ipAll) {
                this.ping(ip);
            }
        }
    }

    /**
     * Traceroute测试
     */
    public void detectTraceroute() {
        // Traces a single target only, the first address of the IP set or, if the set is empty,
        // the download host.
        Log.d(TAG, "开始Traceroute测试");
        Set<String> ipAll = detectResult.getAllIP();
        Log.i(TAG, "Traceroute需要测试有效IP个数：" + ipAll.size());
        if (!ipAll.isEmpty()) {
            // The set's iteration order decides which address is traced.
            String ip = (String) ipAll.toArray()[0];
            // The int literal selects the TracerouteWithPing overload, with 40 as the hop limit.
            this.traceroute(ip, 40);
        } else {
            String domain = getDomain(argsConfing.getDownLoadURl());
            this.traceroute(domain, 40);
        }
    }

    /**
     * ping 命令
     *
     * @param ip
     */
    private void ping(String ip) {
        // -c4 sends four echo requests, so the output includes the summary lines that
        // getPingAvgTime parses.
        String strPing = "ping -c4 ";
        ExecCommand pingComm = new ExecCommand(new CommandCallable() {
            @Override
            public void result(String result) {
                try {
                    if (result != null && !result.isEmpty()) {
                        // The trailing marker is appended before formatting, so both the saved
                        // text and Ping.infoFormat see it.
                        result += "\r\n###";
                        // Each finished ping overwrites the stored average, so the value kept
                        // comes from whichever ping finishes last.
                        String avg = getPingAvgTime(result);
                        detectResult.setPingAvgTime(avg);
                        // Keyed by target address, so each target keeps its own formatted lines.
                        JSONArray info = Ping.infoFormat(result);
                        detectResult.getPingJsonMap().put(ip, info);
                    } else {
                        JSONArray info = new JSONArray();
                        String single = "Request timeout for icmp_seq 0";
                        info.put(single);
                        detectResult.setPingAvgTime("*");
                        detectResult.getPingJsonMap().put("0.0.0.0", info);
                        result = ERROR;
                    }
                } catch (Exception e) {
                    JSONArray info = new JSONArray();
                    String single = "Request timeout for icmp_seq 0";
                    info.put(single);
                    detectResult.getPingJsonMap().put("0.0.0.0", info);
                    Log.e("ping command", e.getLocalizedMessage());
                    e.printStackTrace();
                } finally {
                    // Runs in finally so every ping, failed or not, saves text and sends one PING
                    // message, keeping pingCount exact.
                    save.saveInfo("ping", result.getBytes());
                    Message msg = taskHandler.obtainMessage();
                    msg.what = ResultType.PING;
                    msg.sendToTarget();
                }


            }
        }, strPing, ip);

        if (!pingTracerouteExecutor.isShutdown()) {
            Future future = pingTracerouteExecutor.submit(pingComm);
            check.add("ping", future, PING_TIMEOUT);
        } else {
            Log.w(TAG, "ExecutorService(pingTracerouteExecutor) is shut down");
        }
    }

    /**
     * Returns the average round-trip time, null when the output has no "rtt" summary, or "***"
     * when parsing throws.
     */
    private String getPingAvgTime(String rs) {
        String time = null;
        try {
            if (rs != null) {
                // Takes the text after the first "PING"; output without "PING" throws
                // ArrayIndexOutOfBoundsException and ends in "***".
                time = rs.split("PING")[1];
                if (time.contains("rtt")) {
                    // Split on "/" index 4 is the average when the only slashes are in the
                    // summary: "rtt min/avg/max/mdev = 10.1/12.3/15.0/2.0 ms" gives "rtt min",
                    // "avg", "max", "mdev = 10.1", "12.3", so 12.3.
                    time = time.split("/")[4];
                } else {
                    time = null;
                }
            }
        } catch (Exception e) {
            time = "***";
        }
        return time;
    }

    /**
     * Variant that passes the server argument to the traceroute command; its result is stored per
     * address in getTracerouteJsonMap.
     */
    private void traceroute(String ip, final String dns) {

        String strroute = InstallerCommand.getTraceroute();
        ExecCommand route = new ExecCommand(new CommandCallable() {
            @Override
            public void result(String rs) {
                // Saves the raw output before formatting, so text is kept even if
                // TraceRoute.infoFormat throws JSONException.
                save.saveInfo("traceroute", rs.getBytes());
                try {
                    JSONArray info = TraceRoute
                            .infoFormat(rs);
                    detectResult.getTracerouteJsonMap().put(ip,
                            info);
                } catch (JSONException e) {
                    Log.e("Traceroute",
                            e.getLocalizedMessage());
                    e.printStackTrace();
                }
                Message msg = taskHandler.obtainMessage();
                msg.what = ResultType.TRACEROUTE;
                msg.sendToTarget();
            }
        }, strroute, " " + ip, " " + dns);
        // Submitted without a watcher, so this variant has no timeout and does not check whether
        // the pool is shut down.
        pingTracerouteExecutor.submit(route);
    }

    /**
     * Variant that stores a single formatted traceroute result and falls back to a placeholder on
     * empty output or error.
     */
    private void traceroute(String ip) {
        String strroute = InstallerCommand.getTraceroute();
        ExecCommand pingComm = new ExecCommand(new CommandCallable() {
            @Override
            public void result(String rs) {
                try {
                    // infoFormatT output replaces the whole traceroute value rather than adding to
                    // a map.
                    if (rs != null && !rs.isEmpty()) {
                        JSONArray info = TraceRoute
                                .infoFormatT(rs);
                        detectResult.setTraceroute(info);
                    } else {
                        JSONArray resultArrAll = new JSONArray();
                        JSONObject result = new JSONObject();
                        JSONArray resultArr = new JSONArray();
                        JSONArray jsonObj = new JSONArray();
                        jsonObj.put("*");
                        jsonObj.put("*");
                        jsonObj.put("*");
                        resultArr.put(jsonObj);
                        try {
                            result.put("traceroute", resultArr);
                            result.put("ip", "0.0.0.0");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        resultArrAll.put(result);
                        detectResult.setTraceroute(resultArrAll);
                        rs = ERROR;
                    }
                } catch (Exception e) {
                    JSONArray resultArrAll = new JSONArray();
                    JSONObject result = new JSONObject();
                    JSONArray resultArr = new JSONArray();
                    JSONArray jsonObj = new JSONArray();
                    jsonObj.put("*");
                    jsonObj.put("*");
                    jsonObj.put("*");
                    resultArr.put(jsonObj);
                    try {
                        result.put("traceroute", resultArr);
                        result.put("ip", "0.0.0.0");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    resultArrAll.put(result);
                    detectResult.setTraceroute(resultArrAll);

                    Log.e("Traceroute",
                            e.getLocalizedMessage());
                }
                // Saved for every run, with ERROR replacing empty output; the TRACEROUTE message
                // follows in all cases.
                save.saveInfo("traceroute", rs.getBytes());
                Log.i(TAG, "Traceroute 结果：" + detectResult.getTraceroute().toString());
                Message msg = taskHandler.obtainMessage();
                msg.what = ResultType.TRACEROUTE;
                msg.sendToTarget();
            }
        }, strroute, " " + ip);

        if (!pingTracerouteExecutor.isShutdown()) {
            Future future = pingTracerouteExecutor.submit(pingComm);
            check.add("traceroute", future, TRACEROUTE_TIMEOUT);
        } else {
            Log.w(TAG, "ExecutorService(pingTracerouteExecutor) is shut down");
        }

    }

    /**
     * Hop-by-hop trace built with TracerouteWithPing; each hop is appended to the result as it
     * arrives and the slot completes on the finish callback.
     */
    private void traceroute(final String host, final int maxTtl) {


        final TracerouteWithPing tracerouteWithPing = new TracerouteWithPing(
                new TracerouteWithPing.TraceListener() {

                    // Errors post nothing, so the traceroute slot completes only through
                    // onTraceFinish.
                    @Override
                    public void onTraceError(Exception ex) {
                    }

                    @Override
                    public void onTraceFresh(TracerouteContainer trace) {
                        Log.e(TAG, "trace:" + trace.toString());
                        detectResult.getTraces().add(trace);
                    }

                    @Override
                    public void onTraceFinish() {
                        Log.e(TAG, "onTraceFinish");
                        Message msg = taskHandler.obtainMessage();
                        msg.what = ResultType.TRACEROUTE;
                        msg.sendToTarget();
                    }
                }
        );

        Callable tracerouteTask = new Callable() {
            @Override
            public Object call() throws Exception {
                // Runs on the ping-traceroute pool so the trace does not hold up ping callbacks or
                // the handler thread.
                tracerouteWithPing.executeTraceroute(host, maxTtl);
                return null;

            }
        };

        if (!pingTracerouteExecutor.isShutdown()) {

            Future future = pingTracerouteExecutor.submit(tracerouteTask);
            // Cancels the trace with interruption after TRACEROUTE_TIMEOUT; whether onTraceFinish
            // then runs depends on TracerouteWithPing.
            check.add("traceroute", future, TRACEROUTE_TIMEOUT);
        } else {
            Log.w(TAG, "ExecutorService(pingTracerouteExecutor) is shut down");
        }

    }

    /**
     * Placeholder used wherever a lookup yields no address, so slots still complete with a value.
     */
    private final static String ERROR_IP = "0.0.0.0";// 找不到ip用的默认值
    /**
     * Text saved in place of missing command output, ending with CRLF so following saved entries
     * start on a new line.
     */
    private final static String ERROR = "ERROR \r\n";

    /**
     * Reads the primary DNS through a child command and posts it straight to uiNotifyHandler,
     * bypassing ORDER and sendNotify.
     */
    private Future getPrimaryDNS() {
        String grepDNS1 = "getprop net.dns1";
        ExecCommand getDNS1 = new ExecCommand(new CommandCallable() {
            @Override
            public void result(String str) {
                if (str != null) {
                    detectResult.setPrimaryDNS(str);
                } else {
                    // Only the value sent to the UI becomes "--"; the stored primary DNS is left
                    // as it was.
                    str = "--";
                }
                Log.i(TAG, "主DNS：" + str);
                Message msg = uiNotifyHandler.obtainMessage();
                msg.what = ResultType.DNS;
                msg.obj = str;
                msg.sendToTarget();
            }
        }, grepDNS1);
        return singleThreadExecutor.submit(getDNS1);
    }

    /**
     * Same as getPrimaryDNS for the second server; both run in turn on the single-thread executor.
     */
    private Future getReserveDNS() {
        String grepDNS2 = "getprop net.dns2";
        ExecCommand getDNS2 = new ExecCommand(new CommandCallable() {
            @Override
            public void result(String str) {
                if (str != null) {
                    detectResult.setReserveDNS(str);
                } else {
                    str = "--";
                }
                Log.i(TAG, "备DNS：" + str);
                Message msg = uiNotifyHandler.obtainMessage();
                msg.what = ResultType.DNS;
                msg.obj = str;
                msg.sendToTarget();
            }
        }, grepDNS2);
        return singleThreadExecutor.submit(getDNS2);
    }

    /**
     * 获取公网IP
     */
    public void findPublicIP() {
        // Queued first on the single worker, so the downloads wait until the public IP is found or
        // its task ends.
        FindPublicIP find = new FindPublicIP(
                TIME_OUT_FIND_IP, new TaskCallable() {
            @Override
            public void result(Object o) {
                // The public IP is stored only when found; the message carries ERROR_IP otherwise.
                if (o != null) {
                    detectResult.setPublicIP(String.valueOf(o));
                } else {
                    o = ERROR_IP;
                }
                Log.i(TAG, "公网IP：" + o);
                // This message is what marks the base slot finished and can release the first UI
                // code.
                Message msg = taskHandler.obtainMessage();
                msg.what = ResultType.PUBLIC_IP;
                msg.obj = o;
                msg.sendToTarget();
            }
        });
        if (!singleThreadExecutor.isShutdown()) {
            Future future = singleThreadExecutor.submit(find);
            // The watcher cancels the lookup after TIME_OUT_FIND_IP.
            check.add("findIP", future, TIME_OUT_FIND_IP);
        } else {
            Log.w(TAG, "ExecutorService(findPublicIP) is shut down");
        }

    }

    /**
     * 获取url的HOST
     *
     * @param rs
     * @return
     */
    public static String getDomain(String rs) {
        // Returns just the host of a URL, without scheme, port or path, or null when the string is
        // not a valid URL.
        String host = null;
        URL url;
        try {
            url = new URL(rs);
            host = url.getHost();
            Log.d(TAG, "HOST:" + host);
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
        }
        return host;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs only on the HandlerThread, so each case updates counters and ORDER one message at a
        // time.
        switch (msg.what) {
            case ResultType.UPYUN_DOWNLOAD:// 下载测试结果
                // Averages all collected download samples; with none the stored speed is 0, as is
                // for upload below.
                double speedDown = 0;
                int sizeDown = detectResult.getListDownLoadSpeed().size();
                if (sizeDown > 0) {
                    for (double d : detectResult.getListDownLoadSpeed()) {
                        speedDown = speedDown + d;
                    }
                    speedDown = speedDown / sizeDown;
                    // Samples 1.234, 2.0 and 3.0 sum to 6.234, average 2.078, and are stored as
                    // 2.08.
                    speedDown = FormatSpeed(speedDown);
                }
                detectResult.setUpYunDownloadSpeed(speedDown);
                break;
            case ResultType.UPYUN_UPLOAD:// 上传测试结果
                double speedUp = 0;

                int sizeUp = detectResult.getListUpLoadSpeed().size();
                if (sizeUp > 0) {
                    for (double d : detectResult.getListUpLoadSpeed()) {
                        speedUp = speedUp + d;
                    }
                    speedUp = speedUp / sizeUp;
                    speedUp = FormatSpeed(speedUp);
                }

                detectResult.setUpYunUploadSpeed(speedUp);
                break;
            case ResultType.PING:
                synchronized (this) {
                    pingCount--;
                }
                // Only the last outstanding ping marks the slot, so earlier ones just count down.
                if (pingCount == 0) {
                    ORDER[INDEX_PING_TEST] = ResultType.PING_FINSH;
                    sendNotify();
                }
                break;
            case ResultType.TRACEROUTE:
                // One message finishes the slot; a second TRACEROUTE would overwrite the value
                // already set to -1 and send the code again.
                ORDER[INDEX_TRACEROUTE_TEST] = ResultType.TRACEROUTE_FINSH;
                sendNotify();
                break;
            case ResultType.GET_IP_DOWN:
                Log.i(TAG, "下载测试完毕");
                ORDER[INDEX_DOWNLOAD_TEST] = ResultType.DOWNLOAD_FINSH;
                sendNotify();
                break;
            case ResultType.GET_IP_UP:
                Log.i(TAG, "上传测试完毕");
                ORDER[INDEX_UPLOAD_TEST] = ResultType.UPLOAD_FINSH;
                sendNotify();
                break;
            case ResultType.PUBLIC_IP:
                Log.i(TAG, "基本信息测试完毕");
                ORDER[INDEX_BASE_TEST] = ResultType.BASE_FINSH;
                sendNotify();
                break;

            case ResultType.NSLOOKUP:
                Log.i(TAG, "nnsLookup 测试完成一个");
                synchronized (this) {
                    nslookupCount--;
                }
                Log.i(TAG, "nnsLookup :" + nslookupCount);

                // Reaching zero or below starts the next stages, so ping and traceroute read the
                // IP set as it stands at this moment.
                if (nslookupCount <= 0) {
                    ORDER[INDEX_NSLOOKUP_TEST] = ResultType.NSLOOPUP_FINSH;
                    sendNotify();
                    // Ping is started before traceroute, but both run concurrently on the cached
                    // pool.
                    detectPing();
                    if (argsConfing.isDoTraceroute()) {
                        Log.d(TAG, "开始测试Traceroute");
                        detectTraceroute();
                    }
                }

                break;
            default:
                break;
        }
        // Returning false lets Handler.handleMessage run as well; the base Handler used here does
        // nothing with it.
        return false;
    }

    // 按顺序把已完成任务的消息发给启动的地方更新界面，遇到未完成的任务就停止
    private synchronized void sendNotify() {
        // Example: with ORDER {-1, code, 0, code, 0, 0} the download code is sent and the walk
        // stops at upload, so nslookup waits until upload finishes.
        Message baseInfoMsg;
        for (int i = 0; i < ORDER.length; i++) {
            // Checked on every slot, so a cancel during the walk stops further sends.
            if (isCancel) {
                break;
            }
            if (ORDER[i] > 0) {
                baseInfoMsg = uiNotifyHandler.obtainMessage();
                baseInfoMsg.what = ORDER[i];
                Log.w(TAG, "Message ：" + baseInfoMsg.what);

                // Delay is slot index times one second, so codes released together arrive in slot
                // order, base at once and traceroute five seconds later.
                uiNotifyHandler.sendMessageDelayed(baseInfoMsg, i * 1000);
                // Marking the slot -1 makes the code go out only once, however often sendNotify is
                // called.
                ORDER[i] = -1;
            } else if (ORDER[i] == 0) {
                break;
            }
        }
    }

    public void stopTask() {
        Log.d(TAG, "取消任务");
        // Set before any shutdown, so callbacks that still run see the flag and release nothing to
        // the UI.
        isCancel = true;
        // Drops pending messages on both handlers, including delayed UI codes from sendNotify.
        // taskHandler is still null when this comes before detectNET has started.
        if (taskHandler != null) {
            taskHandler.removeCallbacksAndMessages(null);
        }
        uiNotifyHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts running tasks and discards queued ones, and later submit paths
        // see isShutdown and skip their work.
        singleThreadExecutor.shutdownNow();
        pingTracerouteExecutor.shutdownNow();
        checkTimeExecutor.shutdownNow();
        nslookupExecutor.shutdownNow();
        waitPing.clear();
        waitTraceroute.clear();
    }

    /**
     * 检查任务是否超时
     */
    class CheckTimeOut implements Runnable {
        /**
         * Own thread pool, separate from checkTimeExecutor, so each watched future gets a thread
         * that waits on it.
         */
        ExecutorService check = Executors.newCachedThreadPool();
        /**
         * Both fields are used only by run and stay unset under the no-argument constructor.
         */
        private long timeOut;
        private List<Future<Object>> futureTasks;

        public CheckTimeOut() {
        }

        /**
         * Setup for run: the list is waited on in order, each future with this same limit.
         */
        public CheckTimeOut(List<Future<Object>> futureTasks, long timeOut) {
            this.futureTasks = futureTasks;
            this.timeOut = timeOut;
        }

        /**
         * Watches one future without blocking the caller; the tag only labels the timeout log
         * line.
         */
        public void add(final String tag, final Future future, final long timeOut) {
            Runnable item = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits up to timeOut from the moment this watcher starts, which in a
                        // cached pool is normally right after submission.
                        future.get(timeOut, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        future.cancel(true);
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        future.cancel(true);
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        // cancel(true) interrupts the worker running the task; a task that ignores
                        // interruption may keep running.
                        future.cancel(true);
                        Log.d(TAG, tag + "超时");
                        e.printStackTrace();
                    }
                }
            };
            // Each call submits its own watcher, so many futures can be timed at once.
            check.submit(item);
        }

        /**
         * Waits on each future in turn with the full limit, so three futures at 5000 ms can take
         * up to 15000 ms in total.
         */
        @Override
        public void run() {
            for (Future item : futureTasks) {
                try {
                    item.get(timeOut, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    item.cancel(true);
                    Log.w(TAG, e.getMessage());
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    item.cancel(true);
                    Log.w(TAG, e.getMessage());
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    Log.w(TAG, e.getMessage());
                    e.printStackTrace();
                    item.cancel(true);
                }
            }
        }
    }
}
