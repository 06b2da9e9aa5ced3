/*
 * Robolectric tests for small app pieces. They cover RetryTask's attempt count and stop behaviour,
 * and TraceRoute turning traceroute output into JSON in its full and first-probe forms. They also
 * cover SaveResult appending to, reading and deleting a file, and AppContent.isNetAvailable
 * following the active network.
 */
package com.upyun.networktesttool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.upyun.info.TraceRoute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppCallsTest {

    @Test
    public void retryTaskRetriesUntilTrueAtMostRetryPlusOneTimesAndStops() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The callable returns true on its third call, so with five retries allowed exactly three
        // attempts run.
        new RetryTask(5).execute(() -> calls.incrementAndGet() == 3);
        assertEquals(3, calls.get());

        calls.set(0);
        // The callable is never true here, so every attempt runs: a retry count of 2 gives 2 + 1 =
        // 3 calls.
        RetryTask task = new RetryTask(2, 1000);
        task.execute(() -> calls.incrementAndGet() < 0);
        assertEquals(3, calls.get());

        // stopped while an attempt runs: no retry is submitted
        RetryTask running = new RetryTask(2);
        CountDownLatch started = new CountDownLatch(1);
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // execute runs on its own thread, so this thread can call stop while the attempt sleeps.
        Thread caller = new Thread(() -> {
            try {
                running.execute(() -> {
                    started.countDown();
                    Thread.sleep(10000);
                    return true;
                });
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        caller.start();
        // Waits until the attempt is really running before stopping it.
        started.await();
        running.stop();
        // The caller must return within 5 s, well before the 10 s sleep ends, and without
        // throwing.
        caller.join(5000);
        assertFalse(caller.isAlive());
        assertNull(thrown.get());

        // After stop, execute must throw RejectedExecutionException rather than run the work.
        task.stop();
        try {
            task.execute(() -> true);
            throw new AssertionError("a stopped task took more work");
        } catch (RejectedExecutionException expected) {
        }
    }

    /**
     * Hop 2 never answers, and hop 3 loses its second probe, so the sample covers both kinds of
     * "*" entry.
     */
    private static final String TRACE = "traceroute to host.example (203.0.113.5), 30 hops max, 60 byte packets\n"
            + " 1  192.0.2.1 (192.0.2.1)  1.123 ms  1.050 ms  0.998 ms\n"
            + " 2  * * *\n"
            + " 3  198.51.100.7 (198.51.100.7)  5.500 ms *  6.250 ms\n"
            + " 4  203.0.113.5 (203.0.113.5)  9.100 ms  9.200 ms  9.300 ms\n";

    @Test
    public void traceRouteParsesRealTracerouteOutput() throws Exception {
        // infoFormatT keeps every probe of each hop, and a lost probe becomes a ["*","*","*"]
        // group. max_ttl and packet_size come from the header line, and ip comes from the target
        // in parentheses.
        assertEquals("[{\"ip\":\"203.0.113.5\",\"max_ttl\":\"30\",\"packet_size\":\"60\",\"traceroute\":["
                        + "[{\"ip\":\"192.0.2.1\",\"time\":1.123},{\"ip\":\"192.0.2.1\",\"time\":1.05},{\"ip\":\"192.0.2.1\",\"time\":0.998}],"
                        + "[\"*\",\"*\",\"*\"],"
                        + "[{\"ip\":\"198.51.100.7\",\"time\":5.5},[\"*\",\"*\",\"*\"],{\"ip\":\"198.51.100.7\",\"time\":6.25}],"
                        + "[{\"ip\":\"203.0.113.5\",\"time\":9.1},{\"ip\":\"203.0.113.5\",\"time\":9.2},{\"ip\":\"203.0.113.5\",\"time\":9.3}]]}]",
                TraceRoute.infoFormatT(TRACE).toString());
        // infoFormat keeps only the first probe of each hop; a silent hop becomes ip "*" with time
        // "*".
        assertEquals("[{\"ip\":\"192.0.2.1\",\"time\":1.123},{\"ip\":\"*\",\"time\":\"*\"},"
                        + "{\"ip\":\"198.51.100.7\",\"time\":5.5},{\"ip\":\"203.0.113.5\",\"time\":9.1}]",
                TraceRoute.infoFormat(TRACE).toString());
        // three lines or fewer: no hop was traced
        assertEquals("[{\"traceroute\":[[\"*\",\"*\",\"*\"]],\"ip\":\"0.0.0.0\"}]", TraceRoute.infoFormatT("traceroute to x\n").toString());
        assertEquals("[]", TraceRoute.infoFormat("traceroute to x\n").toString());
    }

    @Test
    public void saveResultAppendsReadsAndDeletes() {
        SaveResult save = new SaveResult(RuntimeEnvironment.getApplication());
        // saveInfo appends, so two writes read back as their concatenation.
        save.saveInfo(SaveResult.PING, "one\n".getBytes());
        save.saveInfo(SaveResult.PING, "two\n".getBytes());
        assertArrayEquals("one\ntwo\n".getBytes(), save.readInfo(SaveResult.PING));
        save.deleteFile(SaveResult.PING);
        // Once the file is deleted, readInfo returns null.
        assertNull(save.readInfo(SaveResult.PING));
    }

    @Test
    public void isNetAvailableFollowsTheActiveNetwork() {
        AppContent app = (AppContent) RuntimeEnvironment.getApplication();
        assertTrue(app.isNetAvailable());
        // With the active network set to null, the app reports no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(app.isNetAvailable());
    }
}
