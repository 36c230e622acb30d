/*
 * Checks under Robolectric that the manifest wires up the app's entry points. The launcher intent
 * must resolve to PandoraEntryActivity, and WXEntryActivity must be exported. Both activities must
 * also get through setup() without finishing.
 */
package com.ixmelia.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixmelia.blue.wxapi.WXEntryActivity;

import io.dcloud.PandoraEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void manifestActivitiesStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // getLaunchIntentForPackage gives null when no activity carries the launcher filter, so a
        // missing entry fails here with NullPointerException rather than an assertion message.
        Intent launcher = pm.getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PandoraEntryActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(pm.getActivityInfo(new ComponentName(app, WXEntryActivity.class), 0).exported);

        // setup() runs create, start, resume and visible in order; a finish() call in any of them
        // makes isFinishing true and fails the check.
        assertFalse(Robolectric.buildActivity(PandoraEntryActivity.class, launcher).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
