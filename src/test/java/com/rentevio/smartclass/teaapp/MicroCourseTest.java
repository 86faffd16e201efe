package com.rentevio.smartclass.teaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.rentevio.host.Host;
import com.rentevio.smartclass.controller.YKController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The micro-course entry on the home page: with its flag on and the micro-course app on the
 * phone, it shows and opens that app with the working directory.
 */
@RunWith(RobolectricTestRunner.class)
public class MicroCourseTest {
    @Test
    public void theEntryOpensTheInstalledMicroCourseApp() throws Exception {
        Host.prepare(RuntimeEnvironment.getApplication());
        // The flag is set before the activity is built, because the entry is checked right after
        // setup.
        YKController.MicroCourseRecorderEnabled = true;
        MainControl activity = Robolectric.buildActivity(MainControl.class).setup().get();
        Host.idleFor(700);
        View entry = activity.findViewById(R.id.microCourse);
        assertFalse("hidden while the app is not on the phone", entry.isShown());

        // The package manager change shows only in an activity built afterwards, so a second one
        // is built rather than reusing the first.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.rentevio.microcoursefactory";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        MainControl again = Robolectric.buildActivity(MainControl.class).setup().get();
        Host.idleFor(700);
        View shown = again.findViewById(R.id.microCourse);
        assertTrue(shown.isShown());
        shown.performClick();
        Intent opened = shadowOf(again).getNextStartedActivity();
        assertEquals("com.rentevio.microcoursefactory", opened.getComponent().getPackageName());
        // The opened app is told where it was opened from through the "come_from" extra, which
        // holds this app's package name.
        assertEquals(again.getPackageName(), opened.getStringExtra("come_from"));
    }
}
