/*
 * Starts whatever activity the manifest marks for the launcher and prints what appears to standard
 * output: a showing dialog's title, message and visible buttons, then the page reported by
 * MainActivityTest.url.
 */
package com.ralvolix.tvremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start (not part of the test run): launches the app as the launcher does and prints what the
 *  phone shows. stubs/lan mvn -B -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // The class is loaded by name and cast to Activity, so the launcher entry is started
        // without naming it here; setup() runs it through resume.
        Activity a = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        AlertDialog d = MainActivityTest.dialog();
        if (d != null && d.isShowing()) {
            System.out.println("dialog: " + shadowOf(d).getTitle());
            System.out.println(shadowOf(d).getMessage());
            // Only visible buttons are printed, in positive, negative, neutral order, each in
            // brackets.
            for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
                if (d.getButton(b).getVisibility() == View.VISIBLE) System.out.println("[" + d.getButton(b).getText() + "]");
        }
        System.out.println("page: " + MainActivityTest.url(a));
    }
}
