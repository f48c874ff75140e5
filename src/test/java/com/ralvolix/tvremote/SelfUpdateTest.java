package com.ralvolix.tvremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The phone app's update from the stand-in TV at TV_IP, which serves TV_DIR/phone-2.apk. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {

    @Test public void resumeFetchesAndSchedulesStopInstallsUnlessPicking() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File served = new File(System.getenv("TV_DIR"), "phone-2.apk"), waiting = new File(app.getFilesDir(), "update.apk");
        byte[] apk = "a newer phone app".getBytes();
        Files.write(served.toPath(), apk);
        try {
            // Seeded before the activity is built, so its first resume already sees the TV address
            // and pin taken from the environment.
            app.getSharedPreferences("tv", Context.MODE_PRIVATE).edit().putInt("termsV", MainActivity.TERMS_V)
                .putString("ip", System.getenv("TV_IP")).putString("pin", System.getenv("TV_PIN")).apply();
            PackageInstaller pi = app.getPackageManager().getPackageInstaller();
            // This is a one-element array so the anonymous callback can set the flag from inside.
            boolean[] installed = {false};
            // Callbacks go through a main-looper Handler, so onFinished only arrives when that
            // looper is idled.
            pi.registerSessionCallback(new PackageInstaller.SessionCallback() {
                public void onCreated(int id) {}
                public void onBadgingChanged(int id) {}
                public void onActiveChanged(int id, boolean active) {}
                public void onProgressChanged(int id, float progress) {}
                public void onFinished(int id, boolean ok) { installed[0] = ok; }
            }, new Handler(Looper.getMainLooper()));

            ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
            List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
            assertEquals(SelfUpdate.class.getName(), jobs.get(0).getService().getClassName());
            // The download runs off this thread, so this polls for at most 200 × 20 ms = 4 s; if
            // the file never appears, readAllBytes below throws.
            for (int i = 0; i < 200 && !waiting.exists(); i++) Thread.sleep(20);
            assertArrayEquals(apk, Files.readAllBytes(waiting.toPath()));
            // Fetching alone must not open an install session.
            assertTrue(pi.getAllSessions().isEmpty());

            ctl.pause();
            MainActivity.picking = true;
            SelfUpdate.check(app, false, true);
            assertTrue(waiting.exists() && pi.getAllSessions().isEmpty());
            MainActivity.picking = false;
            ctl.stop();
            // This waits up to another 4 s for the install step to consume update.apk.
            for (int i = 0; i < 200 && waiting.exists(); i++) Thread.sleep(20);
            // Idling delivers the queued onFinished; without it installed[0] would stay false even
            // after a finished install.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(installed[0] && !waiting.exists());
        } finally {
            // The served apk is removed even when an assertion fails.
            served.delete();
        }
    }
}
