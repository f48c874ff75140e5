/*
 * Downloads a newer APK of this app from the saved TV on port 8090 and installs it through
 * PackageInstaller, but only while MainActivity is neither visible nor picking. schedule()
 * registers a daily periodic job, and onStartJob runs check() with both steps on a worker thread.
 * check() can also be called with only fetch or only install. The file update.apk in the app's
 * files dir carries a finished download from one step to the other, and it stays there through
 * postponed or failed installs.
 */
package com.ralvolix.tvremote;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps this phone app current. The app talks to nothing but the LAN, so the newer APK comes
 * from the saved TV; it is installed only while the page is neither showing nor behind our picker.
 */
public class SelfUpdate extends JobService {

    private static final int JOB = 1;

    /** About once a day, with a network, this service fetches and installs. */
    static void schedule(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        // An already pending job is left alone, so calling this on every launch does not restart
        // the daily period.
        if (js.getPendingJob(JOB) != null) return;
        js.schedule(new JobInfo.Builder(JOB, new ComponentName(c, SelfUpdate.class))
            .setPeriodic(24 * 60 * 60 * 1000L)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build());
    }

    @Override public boolean onStartJob(final JobParameters p) {
        // The job callback runs on the main thread, so the network and install work goes to its
        // own thread. Returning true keeps the job open until jobFinished, which asks for no extra
        // reschedule.
        new Thread(() -> { check(getApplicationContext(), true, true); jobFinished(p, false); }, "self-update").start();
        return true;
    }

    /**
     * Returning true asks the scheduler to run the job again when it is stopped early.
     */
    @Override public boolean onStopJob(JobParameters p) { return true; }

    /** Errors are quiet: the next check tries again. */
    static synchronized void check(Context c, boolean fetch, boolean install) {
        // The class-wide lock keeps the job thread and any other caller from writing or installing
        // update.apk at the same time.
        File apk = new File(c.getFilesDir(), "update.apk");
        try {
            SharedPreferences prefs = c.getSharedPreferences("tv", Context.MODE_PRIVATE);
            if (fetch && prefs.contains("ip")) {
                int v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
                // The request carries the saved address, the URL-encoded pin and the installed
                // versionCode. Only a 200 reply is saved.
                HttpURLConnection h = (HttpURLConnection) new URL("http://" + prefs.getString("ip", "")
                    + ":8090/app.apk?k=" + Uri.encode(prefs.getString("pin", "")) + "&v=" + v).openConnection();
                h.setConnectTimeout(4000);
                h.setReadTimeout(60000);
                try {
                    if (h.getResponseCode() == 200) {
                        // Only a finished download takes the place of the waiting APK.
                        File part = new File(c.getFilesDir(), "update.part");
                        try (InputStream in = h.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                            out.write(MainActivity.readAll(in));
                        }
                        // If the rename fails, the partial file is removed and any earlier
                        // update.apk stays for the next try.
                        if (!part.renameTo(apk)) part.delete();
                    }
                } finally { h.disconnect(); }
            }
            // While the page is shown or a picker is open, the file is kept so a later check can
            // install it.
            if (install && apk.exists() && !MainActivity.visible && !MainActivity.picking) {
                PackageInstaller pi = c.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams sp =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // From API 31 on, the session asks to proceed without prompting the user.
                if (android.os.Build.VERSION.SDK_INT >= 31)
                    sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                int id = pi.createSession(sp);
                try (PackageInstaller.Session s = pi.openSession(id)) {
                    try (InputStream in = new FileInputStream(apk); OutputStream out = s.openWrite("app.apk", 0, apk.length())) {
                        out.write(MainActivity.readAll(in));
                        s.fsync(out);
                    }
                    // The result broadcast is limited to this package. The session id doubles as
                    // the request code, so each session gets its own PendingIntent.
                    s.commit(PendingIntent.getBroadcast(c, id, new Intent("com.ralvolix.tvremote.UPDATED")
                        .setPackage(c.getPackageName()), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
                }
                // The file is removed only after commit. An exception before this point leaves it
                // in place for the next check.
                apk.delete();
            }
        } catch (Exception ignored) {}
    }
}
