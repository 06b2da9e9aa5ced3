/*
 * End-to-end Robolectric tests of DetectionProcessActivity against a MockWebServer and
 * LoopbackDns. Plain http requests to fixed hosts are routed through the mock server as a proxy,
 * and every dnsjava Lookup goes to the loopback responder. Each test starts the activity from an
 * Intent and idles the main looper in real time until ResultActivity is started. It then checks
 * the progress rows, the Result the activity filled in and the requests the server saw. The last
 * test leaves early through the back image and checks that DetectManger's three executors are shut
 * down.
 */
package com.upyun.networktesttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.upyun.detection.DetectManger;
import com.upyun.info.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xbill.DNS.Lookup;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Request lines of everything the server received; they are appended from the server's
     * threads, which is why the list is thread-safe.
     */
    private final CopyOnWriteArrayList<String> requests = new CopyOnWriteArrayList<>();
    private LoopbackDns dns;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // a proxy-form request keeps its whole URL only in the request line
                requests.add(request.getRequestLine());
                if (request.getRequestLine().startsWith("GET http://httpbin.org/ip ")) {
                    return new MockResponse().setBody("{\"origin\":\"127.0.0.1\"}");
                }
                // Uploads get an empty 200 reply.
                if (request.getMethod().equals("PUT")) {
                    return new MockResponse();
                }
                // Any other request, such as a sample download, gets 1024 * 1024 zero bytes.
                return new MockResponse().setBody(new Buffer().write(new byte[1024 * 1024]));
            }
        });
        server.start();
        // the app's fixed http:// hosts go to the loopback server
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        dns = new LoopbackDns();
        // Every dnsjava Lookup now asks the loopback responder. It holds no records in these
        // tests, so each name gets NXDOMAIN.
        Lookup.setDefaultResolver(dns.resolver());
    }

    @After
    public void tearDown() throws Exception {
        // The proxy properties apply to the whole JVM, so they are cleared before the next test
        // runs.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        dns.close();
        server.shutdown();
    }

    /** Idles the main looper while real time passes, until the detection starts the result screen. */
    static Intent runUntilResult(DetectionProcessActivity activity) throws InterruptedException {
        // Runs up to 1200 rounds; each round sleeps 50 ms of real time, then advances the looper
        // by 500 ms. The real sleep lets background threads make progress between idles.
        for (int i = 0; i < 1200; i++) {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        throw new AssertionError("the detection did not finish");
    }

    private static Map<String, Object> row(DetectionProcessActivity activity, int i) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView2)).getAdapter();
        // Each row is a map read by the keys content, statue and subtitle.
        return (Map<String, Object>) adapter.getItem(i);
    }

    @Test
    public void basicDetectionFinishesEveryRowThenOpensResult() throws Exception {
        // speeds are averaged on a device whose locale writes a decimal comma
        Locale.setDefault(Locale.GERMANY);
        Intent intent = new Intent().putExtra("URL", "http://127.0.0.1:" + server.getPort() + "/sample.jpeg");
        // setup runs the activity through create, start, resume and visible, with the URL extra
        // pointing at the mock server.
        ActivityController<DetectionProcessActivity> controller = Robolectric.buildActivity(DetectionProcessActivity.class, intent).setup();
        DetectionProcessActivity activity = controller.get();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView2)).getAdapter();
        // Without an upload there are four rows: base net, download, ping and traceroute, in that
        // order.
        assertEquals(4, adapter.getCount());

        Intent next = runUntilResult(activity);
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        int[] done = {R.string.post_base_net, R.string.post_download, R.string.post_ping, R.string.post_traceroute};
        for (int i = 0; i < done.length; i++) {
            assertEquals(done[i], row(activity, i).get("content"));
            assertEquals(true, row(activity, i).get("statue"));
        }
        Result result = activity.detectResult;
        // The sample is downloaded three times, so three speeds are stored.
        assertEquals(3, result.getListDownLoadSpeed().size());
        double sum = 0;
        for (double speed : result.getListDownLoadSpeed()) {
            sum += speed;
        }
        // The expected mean is formatted to two decimals with Locale.US and then passed through
        // Double, so a value such as 1234.50 appears as 1234.5. Under the German default, a plain
        // format would have written a comma.
        String average = String.valueOf(Double.valueOf(String.format(Locale.US, "%.2f", sum / 3)));
        assertEquals("平均下载速度" + average + "KB/s", row(activity, 1).get("subtitle"));
        assertEquals("127.0.0.1", result.getPublicIP());
        // stubs/getprop answers net.dns1 with the machine's first nameserver
        Matcher nameserver = Pattern.compile("(?m)^nameserver\\s+(\\S+)").matcher(new String(Files.readAllBytes(Paths.get("/etc/resolv.conf"))));
        assertTrue(nameserver.find());
        String dns = result.formatResult2(((AppContent) activity.getApplication()).getArgsConfig()).get("dns");
        assertTrue(dns, dns.startsWith(nameserver.group(1) + ","));
        // The loopback ping result holds four entries, one per probe.
        assertEquals(4, result.getPingJsonMap().get("127.0.0.1").length());
        // the ping row shows the average from the rtt line of the saved ping output
        String ping = new String(new SaveResult(activity).readInfo(SaveResult.PING));
        Matcher rtt = Pattern.compile("rtt min/avg/max/mdev = [^/]+/([^/]+)/").matcher(ping);
        assertTrue(ping, rtt.find());
        assertEquals("平均网络响应时间为" + rtt.group(1) + "ms", row(activity, 2).get("subtitle"));
        assertTrue(result.getTraces().toString(), result.getTraces().toString().contains("127.0.0.1"));
        // An equal Result is also published on AppContent, where ResultActivity reads it.
        assertEquals(result, ((AppContent) activity.getApplication()).getDetectResult());
        controller.destroy();
    }

    @Test
    public void callerSetsTestIpUrlUploadAndCallbackFields() throws Exception {
        // ip points the test address at this server, URL is only a file name, and UpLoad adds the
        // upload row. The remaining extras are echoed back in the result.
        Intent intent = new Intent()
                .putExtra("ip", "127.0.0.1:" + server.getPort())
                .putExtra("URL", "Sample.jpeg")
                .putExtra("UpLoad", true)
                .putExtra("FeedbackMail", "user@mail.example")
                .putExtra("CallBackUrl", "http://callback.example/done")
                .putExtra("ExtensionField", "case-7");
        // an ethernet connection is neither wifi nor mobile
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        ActivityController<DetectionProcessActivity> controller = Robolectric.buildActivity(DetectionProcessActivity.class, intent).setup();
        DetectionProcessActivity activity = controller.get();
        // Asking for an upload gives five rows, with the upload row third.
        assertEquals(5, ((ListView) activity.findViewById(R.id.listView2)).getAdapter().getCount());

        runUntilResult(activity);
        assertEquals(R.string.post_upload, row(activity, 2).get("content"));
        assertEquals(true, row(activity, 2).get("statue"));
        int gets = 0, puts = 0;
        for (String request : requests) {
            gets += request.startsWith("GET /Sample.jpeg ") ? 1 : 0;
            // The bare file name is fetched from the ip host in origin form. Uploads still go to
            // the fixed storage API host, so they reach the server through the proxy with the
            // absolute URL in the request line.
            puts += request.startsWith("PUT http://v0.api.upyun.com/") ? 1 : 0;
        }
        assertEquals(3, gets);
        assertEquals(3, puts);
        // The caller's extras come back under the keys callback, feedback and state, and the ip
        // extra comes back as upload_ip.
        Map<String, String> data = activity.detectResult.formatResult2(((AppContent) activity.getApplication()).getArgsConfig());
        assertTrue(data.get("upload_speed"), Double.parseDouble(data.get("upload_speed")) > 0);
        assertEquals("127.0.0.1:" + server.getPort(), data.get("upload_ip"));
        assertEquals("http://callback.example/done", data.get("callback"));
        assertEquals("user@mail.example", data.get("feedback"));
        assertEquals("case-7", data.get("state"));
        controller.destroy();
    }

    @Test
    public void backImageStopsTheTasksAndReturnsToStart() throws Exception {
        // back before the detection has started
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        Robolectric.buildActivity(DetectionProcessActivity.class, new Intent()).setup().destroy();
        ShadowPausedAsyncTask.reset();

        Intent intent = new Intent().putExtra("URL", "https://127.0.0.1:1/Sample.jpeg");
        ActivityController<DetectionProcessActivity> controller = Robolectric.buildActivity(DetectionProcessActivity.class, intent).setup();
        DetectionProcessActivity activity = controller.get();
        // a caller's secure URL is downloaded as given
        assertEquals("https://127.0.0.1:1/Sample.jpeg", ((AppContent) activity.getApplication()).getArgsConfig().getDownLoadURl());
        // wait until the detection is under way, then go back
        for (int i = 0; i < 600 && !Boolean.TRUE.equals(row(activity, 0).get("statue")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        activity.findViewById(R.id.imageView10).performClick();
        assertEquals(BaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.destroy();
        // detectMag is private, so reflection is used to reach the manager and check all three
        // executors after destroy.
        Field field = DetectionProcessActivity.class.getDeclaredField("detectMag");
        field.setAccessible(true);
        DetectManger manager = (DetectManger) field.get(activity);
        assertTrue(manager.singleThreadExecutor.isShutdown());
        assertTrue(manager.pingTracerouteExecutor.isShutdown());
        assertTrue(manager.nslookupExecutor.isShutdown());
    }
}
