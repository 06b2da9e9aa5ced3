package com.upyun.networktesttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.upyun.detection.ArgsConfing;
import com.upyun.detection.DetectManger;
import com.upyun.detection.FindPublicIP;
import com.upyun.info.Ping;
import com.upyun.info.Result;
import com.upyun.upload.UpYun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled by the callbacks under test; JUnit creates a new instance for each test, so it starts
     * empty every time.
     */
    private final List<Object> calls = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // The proxy properties apply to the whole JVM, so every test clears them, even tests that
        // never set them.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /** The app's fixed http:// hosts go to the loopback server. */
    private void proxyToServer() throws Exception {
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @Test
    public void pingOutputGivesOneEntryPerProbeAndATimeoutForAMissingReply() throws Exception {
        // Probe 3 got no reply, yet the timeout comes last numbered icmp_seq 4. The three replies
        // fill the first three slots in order, and the missing probe is counted after them.
        String ping = "PING 192.0.2.9 (192.0.2.9) 56(84) bytes of data.\n"
                + "64 bytes from 192.0.2.9: icmp_seq=1 ttl=57 time=10.2 ms\n"
                + "64 bytes from 192.0.2.9: icmp_seq=2 ttl=57 time=11.4 ms\n"
                + "64 bytes from 192.0.2.9: icmp_seq=4 ttl=57 time=9.87 ms\n"
                + "\n--- 192.0.2.9 ping statistics ---\n"
                + "4 packets transmitted, 3 received, 25% packet loss, time 3004ms\n"
                + "rtt min/avg/max/mdev = 9.870/10.490/11.400/0.660 ms\n";
        assertEquals("[{\"byte\":64,\"time\":10.2,\"TTL\":57},{\"byte\":64,\"time\":11.4,\"TTL\":57},"
                + "{\"byte\":64,\"time\":9.87,\"TTL\":57},\"Request timeout for icmp_seq 4\"]", Ping.infoFormat(ping).toString());
        // no reply at all, as the ping step passes it: fewer lines than probes
        assertEquals("[\"Request timeout for icmp_seq 1\",\"Request timeout for icmp_seq 2\",\"Request timeout for icmp_seq 3\","
                + "\"Request timeout for icmp_seq 4\"]", Ping.infoFormat("PING 192.0.2.9 (192.0.2.9) 56(84) bytes of data.\n\r\n###").toString());
    }

    @Test
    public void aFinishedStageWaitsForEveryEarlierStage() {
        List<Integer> shown = new ArrayList<>();
        Handler ui = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                shown.add(msg.what);
            }
        };
        // The manager is fed messages by hand instead of running real stages.
        DetectManger manager = new DetectManger(ui, new Result(), new ArgsConfing(), RuntimeEnvironment.getApplication());
        manager.handleMessage(Message.obtain(null, 12)); // download done before base info
        manager.handleMessage(Message.obtain(null, 11)); // traceroute done before upload and lookup
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        // Nothing reaches the UI handler while earlier stages are still outstanding.
        assertEquals("[]", shown.toString());
        manager.handleMessage(Message.obtain(null, 14));
        manager.handleMessage(Message.obtain(null, 13));
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        // Once 14 and 13 arrive, the held-back results are posted as 20, 21 and 22, in that order.
        assertEquals("[20, 21, 22]", shown.toString());
    }

    @Test
    public void findPublicIpTakesOnlyAValidOrigin() throws Exception {
        proxyToServer();
        server.enqueue(new MockResponse().setBody("{\"origin\":\"127.0.0.1\"}"));
        // An origin with two comma-separated addresses returns false, but the callback still
        // receives the whole origin string.
        server.enqueue(new MockResponse().setBody("{\"origin\":\"127.0.0.1, 10.1.2.3\"}"));
        assertEquals(true, new FindPublicIP(5000, calls::add).call());
        assertEquals(false, new FindPublicIP(5000, calls::add).call());
        assertEquals("[127.0.0.1, 127.0.0.1, 10.1.2.3]", calls.toString());
        // The request reached the fixed host through the proxy, so its request line holds the
        // absolute URL.
        assertEquals("GET http://httpbin.org/ip HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    public void javaLookupListsCnameThenAddressesOrTheError() throws Exception {
        LoopbackDns dns = new LoopbackDns();
        try {
            Lookup.setDefaultResolver(dns.resolver());
            // An alias with a CNAME pointing to a name that has an A record.
            Name alias = Name.fromString("alias.lookup.test."), real = Name.fromString("real.lookup.test.");
            dns.records.add(new CNAMERecord(alias, DClass.IN, 60, real));
            dns.records.add(new ARecord(real, DClass.IN, 60, InetAddress.getByAddress(new byte[]{(byte) 198, 51, 100, 20})));
            // Each record is one line in dnsjava's text form ending in \r\n, with the CNAME listed
            // before the address.
            assertEquals("alias.lookup.test.\t60\tIN\tCNAME\treal.lookup.test.\r\n"
                    + "real.lookup.test.\t60\tIN\tA\t198.51.100.20\r\n", JavaLookup.lookup("alias.lookup.test"));
            // No record has that name, so LoopbackDns answers NXDOMAIN, which comes back as "host
            // not found".
            assertEquals("host not found", JavaLookup.lookup("none.lookup.test"));
            // no CNAME record: the addresses still follow
            dns.records.add(new ARecord(Name.fromString("plain.lookup.test."), DClass.IN, 60, InetAddress.getByAddress(new byte[]{(byte) 198, 51, 100, 21})));
            assertEquals("plain.lookup.test.\t60\tIN\tA\t198.51.100.21\r\n", JavaLookup.lookup("plain.lookup.test"));
            // a name that can't be parsed gives the parse error
            assertEquals("'a..lookup.test': invalid empty label", JavaLookup.lookup("a..lookup.test"));
        } finally {
            dns.close();
        }
    }

    @Test
    public void uploadStepSurvivesATestFileThatCannotBeWritten() {
        // External storage is reported mounted at a path that doesn't exist, so the upload test
        // file can't be written, and detectUpload must still return without throwing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/nonexistent-storage"));
        Result result = new Result();
        result.setNetType("WIFI");
        DetectManger manager = new DetectManger(new Handler(Looper.getMainLooper()), result, new ArgsConfing(), RuntimeEnvironment.getApplication());
        // nothing gets queued, so no upload or lookup leaves this machine
        manager.singleThreadExecutor.shutdown();
        manager.detectUpload();
    }

    @Test
    public void getIpByNameWithAnEmptyUrlFailsWithoutCallback() throws Exception {
        // An empty URL returns false and never calls back.
        assertEquals(false, new GetIPByName("", calls::add).call());
        assertEquals(0, calls.size());
    }

    @Test
    public void tracerouteWithPingReachesLoopbackOrReportsAnUnknownHost() {
        TracerouteWithPing trace = new TracerouteWithPing(new TracerouteWithPing.TraceListener() {
            @Override
            public void onTraceError(Exception ex) {
                calls.add("error");
            }

            @Override
            public void onTraceFresh(TracerouteContainer hop) {
                calls.add(hop.toString());
            }

            @Override
            public void onTraceFinish() {
                calls.add("finish");
            }
        });
        // Loopback answers the first probe, so one reached hop and the finish call are the only
        // two calls.
        trace.executeTraceroute("127.0.0.1", 5);
        assertEquals(calls.toString(), 2, calls.size());
        assertTrue(calls.toString(), calls.get(0).toString().matches("127\\.0\\.0\\.1 127\\.0\\.0\\.1 [0-9.]+ms reached"));
        assertEquals("finish", calls.get(1));
        calls.clear();
        // A .invalid name never resolves, so the run reports an error and still finishes.
        trace.executeTraceroute("no-such-host.invalid", 5);
        assertEquals("[error, finish]", calls.toString());
    }

    @Test
    public void upYunPutsTheFileToTheStorageApiAndReportsItsSpeed() throws Exception {
        proxyToServer();
        server.enqueue(new MockResponse().addHeader("X-Upyun-Width", "0"));
        File file = File.createTempFile("upload", ".tmp");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // A 40 KiB file to upload.
            out.setLength(40 * 1024);
        }
        assertEquals(true, new UpYun(file, 5000, (speed, f, dump) -> {
            calls.add(speed);
            calls.add(dump);
        }).call());
        RecordedRequest put = server.takeRequest();
        assertEquals("PUT http://v0.api.upyun.com/" + file.getName() + " HTTP/1.1", put.getRequestLine());
        assertEquals(40 * 1024, put.getBodySize());
        double speed = (Double) calls.get(0);
        // Speed is bytes per millisecond with a floor of 1 ms, so 40 KiB can give at most 40 *
        // 1024.
        assertTrue("speed " + speed, speed > 0 && speed <= 40 * 1024);
        String dump = (String) calls.get(1);
        assertTrue(dump, dump.contains("url:http://v0.api.upyun.com/" + file.getName() + "\n") && dump.contains("200\r\n")
                && dump.contains("X-Upyun-Width:0\r\n"));
    }

    @Test
    public void downLoadTaskStopsNearTenMegabytes() throws Exception {
        // 11 MiB is offered, so DownLoadTask has to stop on its own.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[11 * 1024 * 1024])));
        server.start();
        String url = "http://127.0.0.1:" + server.getPort() + "/big";
        new DownLoadTask(url, 5000, (speed, file, dump) -> calls.add(file)).call();
        long length = ((File) calls.get(0)).length();
        // The saved file must reach 10 MiB and go past it by less than 1 KiB.
        assertTrue("length " + length, length >= 10 * 1024 * 1024 && length < 10 * 1024 * 1024 + 1024);
    }
}
