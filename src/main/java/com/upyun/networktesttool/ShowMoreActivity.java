/*
 * Shows text passed in the launching intent: the CONTENT extra if it is non-empty, otherwise the
 * contents of the file at the FILE extra's path, read on a background thread. With neither extra
 * set, the text view keeps its layout content.
 */
package com.upyun.networktesttool;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.upyun.utils.Md5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ShowMoreActivity extends Activity {

    public static final String FILE = "SHOW-FILE";
    public static final String CONTENT = "SHOW-CONTENT";
    private TextView textView;
    private String filename;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_showmore);
        textView = (TextView) findViewById(R.id.tv_content);
        String content = getIntent().getStringExtra(CONTENT);
        filename = getIntent().getStringExtra(FILE);
        if (content != null && !content.isEmpty()) {
            textView.setText(content);
        } else if (filename != null && !filename.isEmpty()) {
            // An AsyncTask keeps the file read off the main thread; onPreExecute and onPostExecute
            // run on the main thread, so they may touch textView.
            new AsyncTask<String,String,String>(){

                @Override
                protected void onPreExecute() {
                    textView.setText("loading...");
                }

                @Override
                protected String doInBackground(String... strings) {
                    String str = "";
                    try {
                        // filename is used as a path exactly as given, not looked up in the app's
                        // files directory.
                        InputStream inputStream = new FileInputStream(new File(filename));
                        str =   Md5Util.readStream(inputStream);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // A missing file shows the exception text in place of the contents.
                        str = e.toString();
                    }

                    return str;
                }

                @Override
                protected void onPostExecute(String s) {
                    textView.setText(s);
                }
            }
            .execute();
        }
    }
}
