/*
 * Robolectric tests for the two result screens. ResultActivity lists a Result stored on
 * AppContent, and tapping a row opens ShowMoreActivity with either the row text or the ping file
 * path. ShowMoreActivity shows either the text it was given or a file's contents, and shows the
 * exception text when the file is missing.
 */
package com.upyun.networktesttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.upyun.detection.ArgsConfing;
import com.upyun.info.Result;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {

    @Test
    public void listsTheHeldResultAndOpensEntriesInShowMore() {
        Result result = new Result();
        result.setTestID("20261216-12000042");
        result.setPublicIP("203.0.113.7");
        // A single ping address, so the ping row holds one JSON object.
        result.getPingJsonMap().put("192.0.2.9", new JSONArray().put("Request timeout for icmp_seq 1"));
        result.getTraces().add(new TracerouteContainer("gw", "192.0.2.1", 1.5f, false));
        AppContent app = (AppContent) RuntimeEnvironment.getApplication();
        app.setDetectResult(result);
        // formatResult2 also takes the arguments, so a configuration is set as well.
        app.setArgsConfig(new ArgsConfing());

        Activity activity = Robolectric.buildActivity(ResultActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        ListAdapter rows = list.getAdapter();
        assertEquals("client_local_ip: 0.0.0.0", rows.getItem(0));
        assertEquals("client_public_ip: 203.0.113.7", rows.getItem(1));
        // The id row shows the test ID with its dash removed.
        assertEquals("id: 2026121612000042", rows.getItem(5));
        // Row 11 is traceroute, and its value is the hop list's toString.
        assertEquals("traceroute: " + result.getTraces(), rows.getItem(11));

        // Any row other than ping passes its value text as CONTENT.
        shadowOf(list).performItemClick(11);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowMoreActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(result.getTraces().toString(), shown.getStringExtra(ShowMoreActivity.CONTENT));
        assertEquals("ping: [{\"ip\":\"192.0.2.9\",\"ping\":[\"Request timeout for icmp_seq 1\"]}]", rows.getItem(7));
        shadowOf(list).performItemClick(7);
        shown = shadowOf(activity).getNextStartedActivity();
        // The ping row instead passes the path of the ping file in the app's files directory.
        assertEquals(new File(activity.getFilesDir(), SaveResult.PING).getPath(), shown.getStringExtra(ShowMoreActivity.FILE));
    }

    private static String show(String extra, String value) throws InterruptedException {
        Intent intent = new Intent().putExtra(extra, value);
        TextView text = (TextView) Robolectric.buildActivity(ShowMoreActivity.class, intent).setup().get().findViewById(R.id.tv_content);
        // ShowMoreActivity first shows "loading..." and fills in the text later, so the looper is
        // idled with real pauses for up to 200 rounds.
        for (int i = 0; i < 200 && text.getText().toString().equals("loading..."); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return text.getText().toString();
    }

    @Test
    public void showMoreShowsContentOrFileOrTheMissingFileError() throws Exception {
        assertEquals("full entry text", show(ShowMoreActivity.CONTENT, "full entry text"));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ping");
        try (FileWriter out = new FileWriter(file)) {
            out.write("PING 127.0.0.1\nline two\n");
        }
        assertEquals("PING 127.0.0.1\nline two\n", show(ShowMoreActivity.FILE, file.getPath()));
        String missing = show(ShowMoreActivity.FILE, file.getPath() + ".missing");
        // A missing file doesn't crash the screen; the exception's text is shown instead.
        assertTrue(missing, missing.startsWith("java.io.FileNotFoundException"));
        // started with no extras: the layout's text stays
        assertEquals("", ((TextView) Robolectric.buildActivity(ShowMoreActivity.class, new Intent()).setup().get().findViewById(R.id.tv_content)).getText().toString());
    }
}
