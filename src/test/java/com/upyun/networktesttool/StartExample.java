package com.upyun.networktesttool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's example (stubs/start-app), not part of the test run: does the host's part -
 * starts the launcher, taps start, runs the detection until it opens the result screen, and prints
 * that screen's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity start = Robolectric.buildActivity(launcher, launch).setup().get();
        start.findViewById(R.id.button3).performClick();

        Intent detect = shadowOf(start).getNextStartedActivity();
        DetectionProcessActivity detection = Robolectric.buildActivity(DetectionProcessActivity.class, detect).setup().get();
        Intent result = DetectionTest.runUntilResult(detection);

        Activity screen = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        ListAdapter rows = ((ListView) screen.findViewById(R.id.listView)).getAdapter();
        System.out.println("==== " + screen.getClass().getSimpleName());
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println(rows.getItem(i));
        }
        System.out.println("==== end");
    }
}
