/*
 * Checks under Robolectric that the package's launch intent opens BaseActivity, that the second
 * child of the start button's parent is a visible TextView that hides and then reappears as two
 * tabs are clicked, and that clicking the start button requests DetectionProcessActivity.
 */
package com.upyun.networktesttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void launcherOpensWithPanelTabsToggleItAndStartRunsDetection() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(BaseActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through creation and resume, so its layout is inflated before
        // any lookup.
        Activity activity = Robolectric.buildActivity(BaseActivity.class, launch).setup().get();
        // the stub inflated its panel in its place, between the tabs and the start button
        View panel = ((ViewGroup) activity.findViewById(R.id.button3).getParent()).getChildAt(1);
        assertTrue(panel instanceof TextView);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Order matters: the panel must already be visible so this click can be seen to hide it.
        activity.findViewById(R.id.tv_setting).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        activity.findViewById(R.id.textView28).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        activity.findViewById(R.id.button3).performClick();
        // Robolectric only records the started intent and does not launch the detection screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetectionProcessActivity.class.getName(), started.getComponent().getClassName());
    }
}
