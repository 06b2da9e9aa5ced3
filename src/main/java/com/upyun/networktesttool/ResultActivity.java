/*
 * Shows every field of the detection result held by AppContent as a "key: value" row, then opens
 * ShowMoreActivity when a row is tapped. onCreate builds the entries list once, and onItemClick
 * reads from that same list. A tap on the ping row hands over the path of the saved ping output
 * file; a tap on any other row hands over that row's value text.
 */
package com.upyun.networktesttool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.upyun.upload.Parameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 结果页面：列出检测结果的每一项，点击查看完整内容
 */
public class ResultActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Holds the entries in the same order as the adapter rows, so a click position indexes
     * straight into this list; onCreate fills it before any click can arrive.
     */
    private List<Map.Entry<String, String>> entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // The result and its arguments come from AppContent, where they are set before this screen
        // starts.
        AppContent app = (AppContent) getApplication();
        // Sorted by key, so the rows keep a stable order.
        entries = new ArrayList<>(new TreeMap<>(app.getDetectResult().formatResult2(app.getArgsConfig())).entrySet());
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, String> entry : entries) {
            rows.add(entry.getKey() + ": " + entry.getValue());
        }
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map.Entry<String, String> entry = entries.get(position);
        Intent intent = new Intent(this, ShowMoreActivity.class);
        // The ping row passes the path of the ping file in this app's files directory instead of
        // its value, so ShowMoreActivity reads the full saved output rather than the short JSON
        // shown in the row.
        if (Parameters.PING.equals(entry.getKey())) {
            // the raw ping output that DetectManger saved
            intent.putExtra(ShowMoreActivity.FILE, getFilesDir().getAbsolutePath() + "/" + SaveResult.PING);
        } else {
            intent.putExtra(ShowMoreActivity.CONTENT, entry.getValue());
        }
        startActivity(intent);
    }
}
