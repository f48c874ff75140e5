/*
 * Shows a TV's local web page in a WebView and adds the phone features the page can't do itself.
 * The TV is reached on port 8090 at a private-LAN address, and that address and key are saved in
 * the "tv" preferences. onCreate sets up the WebView, then shows a versioned terms dialog before
 * it opens a link, the saved TV or the setup pick screen. Page script calls the Bridge object for
 * member tags, speech input, push-to-talk (a Talker thread streaming to port 8093) and sending the
 * bundled APK to a TV. When a keyed TV page finishes loading, autoUpdate is scheduled; it clicks
 * the page's update button, and onJsConfirm answers the prompt that click opens.
 */
package com.ralvolix.tvremote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvolix.rattib.setup.SetupActivity;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * A single WebView pointed at the TV's local server. This shell adds native file picking,
 * LAN-scoped navigation, the pairing flow, speech input, push-to-talk and TV updates.
 */
public class MainActivity extends Activity {

    private static final String LAN =
        "(10\\.\\d{1,3}|172\\.(1[6-9]|2[0-9]|3[01])|192\\.168)\\.\\d{1,3}\\.\\d{1,3}";
    /**
     * Request codes tell results apart in onActivityResult (file chooser, setup pick, speech) and
     * onRequestPermissionsResult (microphone), so they must stay distinct.
     */
    private static final int REQ_FILE = 1;
    private static final int REQ_PICK = 3;
    private static final int REQ_MIC = 2;
    private static final int REQ_LISTEN = 4;
    /** The page is showing (not backgrounded). */
    static volatile boolean visible;
    /** Our own file picker is open. */
    static volatile boolean picking;

    private WebView web;
    private SharedPreferences prefs;
    /**
     * Pending WebView file-chooser callback; it is answered once, with URIs or null, and then
     * cleared.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * Set by showError and cleared by load; onResume reloads while it is set.
     */
    private boolean offline;
    /**
     * Counts autoUpdate attempts since the last keyed TV page finished; it is reset there and
     * capped at ten.
     */
    private int autoTries;
    private String askedHost;          // host we last showed the open-here dialog for
    /**
     * Armed by autoUpdate and used up by the first matching confirm in onJsConfirm.
     */
    private boolean autoConfirm;
    private volatile boolean updating; // an update upload to a TV is running
    private volatile boolean lanPage;  // the page came from a TV, not the internet
    /**
     * At most one Talker at a time; it is set on the UI thread in talkStart and cleared by
     * talkStop, onPause or the thread itself when it ends.
     */
    private volatile Talker talker;
    /**
     * uptimeMillis of the last finger-down on the WebView; talkStart compares it with the current
     * time.
     */
    private volatile long touchedAt;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Status and navigation bars match the page background.
        Window w = getWindow();
        w.setStatusBarColor(Color.rgb(4, 16, 28));
        w.setNavigationBarColor(Color.rgb(4, 16, 28));

        // One preferences file holds ip, pin, termsV and termsAt; termsOk reads the same file by
        // name.
        prefs = getSharedPreferences("tv", MODE_PRIVATE);

        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(4, 16, 28));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only a failed main document swaps in the error page; a failed image or script
                // leaves the page as it is.
                if (req.isForMainFrame()) showError();
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Keep the TV's pages in-app; hand real external links to the browser.
                Uri u = req.getUrl();
                // Returning false loads the URL in place for any private host, whatever the port.
                // A URL with no host goes to the external intent instead.
                if (u.getHost() != null && u.getHost().matches(LAN)) return false;
                try {
                    // Every other URL goes to an ACTION_VIEW intent. If no app can open it, the
                    // exception is swallowed, and returning true still keeps the WebView from
                    // loading it.
                    startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignored) {}
                return true;
            }
            // A TV page carrying a valid key: refresh the key for the saved TV, or offer to
            // make this TV the one the app opens from now on.
            @Override public void onPageFinished(final WebView v, String url) {
                Uri u = Uri.parse(url);
                // Opaque URLs such as about: or data: pages clear lanPage, so the member-tag
                // bridge calls refuse them.
                if (!u.isHierarchical()) { lanPage = false; return; }
                lanPage = u.getHost() != null && u.getHost().matches(LAN)
                        && u.getPort() == 8090;
                final String k = u.getQueryParameter("k");
                // The key must be 4–64 ASCII letters or digits. Any page failing these checks gets
                // no key refresh, no dialog and no autoUpdate.
                if (u.getHost() == null || !u.getHost().matches(LAN)
                        || u.getPort() != 8090
                        || k == null || !k.matches("[A-Za-z0-9]{4,64}")) return;
                final String ip = u.getHost();
                String saved = prefs.getString("ip", "");
                // Same host as the saved TV: the page's key silently replaces the stored pin, so
                // the next load uses the current key.
                if (ip.equals(saved)) {
                    prefs.edit().putString("pin", k).apply();
                } else if (!ip.equals(askedHost)) {
                    askedHost = ip;
                    new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("التطبيق يفتح على هالشاشة كل مرة؟")
                        .setMessage(ip)
                        .setPositiveButton("أيوه", (d, w) -> prefs
                            .edit().putString("ip", ip).putString("pin", k).apply())
                        .setNegativeButton("هالمرة بس", null)
                        .show();
                }
                // Then try to start a pending TV update offered on the page.
                autoTries = 0;
                // The first attempt runs 1.5 s after the page finishes, and retries keep the same
                // spacing.
                v.postDelayed(new Runnable() { public void run() { autoUpdate(); } }, 1500);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Answers the update confirmation that autoUpdate's click brings up.
            @Override public boolean onJsConfirm(WebView v, String url, String msg, JsResult r) {
                // Only an armed flag plus a message starting with that prefix is accepted;
                // clearing the flag means one click answers one prompt. Returning false leaves
                // every other confirm to the WebView's default handling.
                if (autoConfirm && msg != null && msg.startsWith("نحدّث")) {
                    autoConfirm = false;
                    r.confirm();
                    return true;
                }
                return false;
            }
            // <input type=file> → the system picker.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // An earlier chooser still waiting is cancelled with null before the new callback
                // is stored, so no callback is left unanswered.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                Intent i = p.createIntent();
                // In multi-select mode the picker may return ClipData, which onActivityResult
                // unpacks.
                if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                // picking is set only after the launch succeeds. On failure the callback is
                // dropped, and false tells the WebView no chooser was shown.
                try { startActivityForResult(i, REQ_FILE); picking = true; return true; }
                catch (Exception e) { fileCb = null; return false; }
            }
        });
        // Page script calls Bridge methods under this name. They run on a WebView background
        // thread, so methods that touch views or start activities hop to the UI thread.
        web.addJavascriptInterface(new Bridge(), "RattibApp");
        // Remember the last touch: a "talk" press only counts shortly after one.
        web.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
                    touchedAt = android.os.SystemClock.uptimeMillis();
                // Returning false lets the WebView handle the touch as usual; the listener only
                // records the time.
                return false;
            }
        });

        setContentView(web);
        // The terms are accepted before anything else happens.
        afterTerms(new Runnable() {
            public void run() {
                // Launch order: a valid link wins, then the saved TV, then the pick screen, whose
                // result comes back as REQ_PICK.
                if (!link(getIntent())) {
                    if (prefs.contains("ip")) load();
                    else startActivityForResult(
                        new Intent(MainActivity.this, SetupActivity.class).setAction("pick"), REQ_PICK);
                }
            }
        });
    }

    /** The one acceptance, versioned: raising this number is a new agreement and asks again. */
    static final int TERMS_V = 2;
    /**
     * Static so any component with a Context can check it; a missing termsV reads as 0, so a fresh
     * install is always asked.
     */
    static boolean termsOk(Context c) {
        return c.getSharedPreferences("tv", MODE_PRIVATE).getInt("termsV", 0) >= TERMS_V;
    }
    private void afterTerms(final Runnable then) {
        // Already accepted at this version: the continuation runs at once, still inside onCreate.
        if (termsOk(this)) { then.run(); return; }
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("قبل ما نبدأ")
            .setMessage("عشان تستخدم «رتّب شاشتك» لازم توافق على شروط الاستخدام وسياسة الخصوصية.\n\n"
                + "• ما نطّلع على اللي تشاهده، ولا صورك، ولا صوتك، ولا نبيع بياناتك.\n"
                + "• تجرّب ٧ أيام ببلاش.\n"
                + "• البرنامج يطفي برامج في شاشتك بطلبك، وترجّعها بضغطة.")
            .setPositiveButton("موافق، ابدأ", (d, w) -> {
                // Record the accepted version and when it was accepted.
                prefs.edit().putInt("termsV", TERMS_V)
                    .putLong("termsAt", System.currentTimeMillis()).apply();
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so termsOk already sees the new version.
                then.run();
            })
            .setNegativeButton("ما أوافق", (d, w) -> finish())
            .setNeutralButton("اقرأ النص كامل", (d, w) -> showLegal(new Runnable() {
                // After the full text, the same terms dialog comes back with the same
                // continuation, so reading alone never counts as accepting.
                public void run() { afterTerms(then); }
            }))
            .setCancelable(false)
            .show();
    }

    /**
     * Shows the bundled legal page in a throwaway WebView inside a dialog; its only button runs
     * back.
     */
    private void showLegal(final Runnable back) {
        WebView lw = new WebView(this);
        lw.setBackgroundColor(Color.rgb(4, 16, 28));
        lw.getSettings().setJavaScriptEnabled(true);
        lw.loadUrl("file:///android_asset/legal.html");
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setView(lw)
            .setPositiveButton("رجوع", (d, w) -> back.run())
            .setCancelable(false)
            .show();
    }

    /** A rattib:// link can open a TV while the app is running. */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); link(intent); }

    private boolean link(Intent it) {
        Uri u = it == null ? null : it.getData();
        // Only hierarchical rattib: URIs count; anything else returns false so onCreate takes its
        // normal path.
        if (u == null || !"rattib".equals(u.getScheme()) || !u.isHierarchical()) return false;
        final String ip = u.getQueryParameter("ip");
        final String k = u.getQueryParameter("k");
        if (ip == null || !ip.matches(LAN) || k == null || !k.matches("[A-Za-z0-9]{4,64}")) return false;
        // A link that matches both the saved ip and the saved pin loads without asking.
        if (ip.equals(prefs.getString("ip", "")) && k.equals(prefs.getString("pin", ""))) {
            load(); return true;                      // own screen: go quietly
        }
        // Another screen: ask before anything is saved.
        final boolean had = prefs.contains("ip");
        // With a TV already saved, it loads underneath, so "no" leaves the current TV showing.
        // With none saved, "no" opens the pick screen.
        if (had) load();                              // keep the current screen underneath
        new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("نفتح الشاشة اللي على " + ip + "؟")
            .setMessage("رابط من المتصفح يبي يوصلك بشاشة في البيت. لو ما ضغطته أنت، اختر «لا».")
            .setPositiveButton("افتحها", (d, w) -> {
                prefs.edit().putString("ip", ip).putString("pin", k).apply();
                load();
            })
            .setNegativeButton("لا", (d, w) -> {
                if (!had) startActivityForResult(
                    new Intent(MainActivity.this, SetupActivity.class).setAction("pick"), REQ_PICK);
            })
            .setCancelable(false)
            .show();
        // Returns true while the dialog is still open, so onCreate doesn't start its own fallback;
        // onNewIntent ignores the result.
        return true;
    }

    private void load() {
        // Cleared before loading; if this load fails, onReceivedError calls showError, which sets
        // it again.
        offline = false;
        String ip = prefs.getString("ip", "");
        String k = prefs.getString("pin", "");
        // The PIN rides along so the page opens already signed in.
        web.loadUrl("http://" + ip + ":8090/?k=" + Uri.encode(k));
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Takes the first candidate, or "" on cancel or no match. JSONObject.quote makes it a
        // valid JS string literal, so a quote inside the text is escaped.
        if (req == REQ_LISTEN) {
            java.util.ArrayList<String> m = res == RESULT_OK && data != null
                ? data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS) : null;
            String said = m != null && !m.isEmpty() ? m.get(0) : "";
            web.evaluateJavascript("window.onHeard && window.onHeard(" + JSONObject.quote(said) + ")", null);
            return;
        }
        if (req == REQ_PICK) {
            // A successful pick stores the returned ip and pin and loads. A cancel with no saved
            // TV shows the error page, which then opens the settings dialog.
            if (res == RESULT_OK && data != null) {
                prefs.edit().putString("ip", data.getStringExtra("ip"))
                     .putString("pin", data.getStringExtra("pin")).apply();
                load();
            } else if (!prefs.contains("ip")) showError();
            return;
        }
        // picking is cleared on every chooser result, cancel included, before the callback check.
        if (req == REQ_FILE) picking = false;
        if (req != REQ_FILE || fileCb == null) return;
        Uri[] out = null;
        if (res == RESULT_OK && data != null) {
            // Several files arrive as ClipData and one file as getData; a cancel leaves out as
            // null, which the WebView treats as a cancelled chooser.
            if (data.getClipData() != null) {
                int n = data.getClipData().getItemCount();
                out = new Uri[n];
                for (int i = 0; i < n; i++) out[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data.getData() != null) out = new Uri[]{ data.getData() };
        }
        fileCb.onReceiveValue(out);
        // Cleared so the next onShowFileChooser doesn't cancel an answered callback.
        fileCb = null;
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // A TV page that failed is retried each time the activity comes back to the front.
        if (offline && prefs.contains("ip")) load();   // user came back: try again
        SelfUpdate.schedule(this);
        final Context app = getApplicationContext();
        // The check runs on its own thread with the application context, so the thread holds no
        // reference to this activity.
        new Thread(() -> SelfUpdate.check(app, true, false), "self-update").start();
    }

    @Override protected void onStop() {
        super.onStop();
        final Context app = getApplicationContext();
        // The same check runs on stop with the flags reversed, again off the UI thread.
        new Thread(() -> SelfUpdate.check(app, false, true), "self-update").start();
    }

    // Clicks the page's update button when it is showing, retrying up to ten times.
    private void autoUpdate() {
        // This early return doesn't count as a try and schedules no retry, so hiding the page ends
        // the retry chain.
        if (!visible || updating) return;              // an update is already running
        autoConfirm = true;                            // answer the confirm the click brings up
        // The script returns 1 only when #updCard and #updGo exist, are displayed and the button
        // is enabled; the click then raises the page's confirm.
        String js = "(function(){var c=document.getElementById('updCard'),b=document.getElementById('updGo');"
            + "if(!c||!b||c.style.display==='none'||b.disabled||b.style.display==='none')return 0;"
            + "b.click();return 1})()";
        web.evaluateJavascript(js, new ValueCallback<String>() {
            @Override public void onReceiveValue(String v) {
                // evaluateJavascript hands back JSON text, so the number 1 arrives as "1". Ten
                // tries 1.5 s apart give the offer about 15 s to appear.
                if ("1".equals(v)) return;             // offer tapped, prompt auto-answered
                if (++autoTries < 10) web.postDelayed(new Runnable() { public void run() { autoUpdate(); } }, 1500);
                else autoConfirm = false;              // it never came: drop the armed answer
            }
        });
    }

    @Override protected void onPause() {
        super.onPause();
        // Cleared here so any pending autoUpdate retry stops at its next run.
        visible = false;
        // Leaving the app must never leave the microphone open.
        Talker t = this.talker;
        // release only schedules the stop; clearing the field lets a new talk start right away.
        if (t != null) { t.release(); this.talker = null; }
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        if (req != REQ_MIC) return;
        // An empty result array, as from an interrupted request, counts as denied. Talking never
        // starts by itself here; the page is told "ready" or "err".
        boolean yes = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        tell("onAppTalk", yes ? "ready" : "err",
            yes ? "تمام، اضغط مطوّل مرة ثانية وتكلّم" : "لازم تسمح بالمايك عشان صوتك يطلع من الشاشة");
    }

    /** Calls back into the page's own handler, if it has one. */
    private void tell(final String fn, final String tag, final String detail) {
        // For example tell("onAppTalk", "err", "x") runs window.onAppTalk&&onAppTalk("err","x"); a
        // null detail becomes "". It is posted to the UI thread, so worker threads can call it.
        final String js = "window." + fn + "&&" + fn + "(" + JSONObject.quote(tag) + ","
            + JSONObject.quote(detail == null ? "" : detail) + ")";
        runOnUiThread(new Runnable() {
            @Override public void run() { web.evaluateJavascript(js, null); }
        });
    }

    /** Streams this phone's bundled Rattib APK to the TV over the LAN, reporting progress
     *  to the page. */
    private void sendUpdate(String json) {
        // Runs on the "update" thread started by updateTv. A non-private ip returns without
        // telling the page.
        java.net.HttpURLConnection c = null;
        try {
            JSONObject req = new JSONObject(json);
            String ip = req.optString("ip");
            if (!ip.matches(LAN)) return;
            long len;
            // openFd gives the byte length up front, but it only works for an asset stored
            // uncompressed; otherwise the exception is reported as a broken send.
            try (android.content.res.AssetFileDescriptor fd = getAssets().openFd("rattib.apk")) {
                len = fd.getLength();
            }
            // Query carries the key k, the member tag m and an optional later=1, each URI-encoded.
            c = (java.net.HttpURLConnection) new java.net.URL(
                "http://" + ip + ":8090/api/update?k="
                + Uri.encode(req.optString("k")) + "&m=" + Uri.encode(req.optString("m"))
                + (req.optBoolean("later") ? "&later=1" : "")).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            // Content-Length up front instead of a chunked stream.
            c.setFixedLengthStreamingMode(len);
            c.setConnectTimeout(4000);
            // The two-minute read timeout covers waiting for the TV's response after the last byte
            // is sent.
            c.setReadTimeout(120000);
            byte[] buf = new byte[65536];
            long done = 0;
            int lastPct = -1;
            try (InputStream in = getAssets().open("rattib.apk");
                 java.io.OutputStream out = c.getOutputStream()) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // For example, with len 10,000,000 and 64 KiB chunks, the eighth chunk brings
                    // done to 524,288, which is 5%. A multiple of 5 that one chunk jumps over is
                    // not reported.
                    int pct = (int) (done * 100 / len);
                    if (pct != lastPct && pct % 5 == 0) {      // report in 5% steps
                        lastPct = pct;
                        tell("onAppUpdate", "p", String.valueOf(pct));
                    }
                }
            }
            // Error statuses are read from the error stream, and a missing stream becomes "{}". A
            // body that isn't JSON throws and reaches the generic error. Only 200 counts as
            // success.
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String body = in == null ? "{}" : new String(readAll(in), UTF8);
            JSONObject r = new JSONObject(body);
            if (code == 200) tell("onAppUpdate", "ok", "");
            else tell("onAppUpdate", "err", r.optString("error", "ما زبط التحديث"));
        } catch (Exception e) {
            tell("onAppUpdate", "err", "انقطع الإرسال للشاشة");
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Buffers the whole stream in memory until read returns end of stream.
     */
    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n);
        return o.toByteArray();
    }

    /**
     * Reads one byte at a time, so nothing past the newline is consumed. It stops at newline, end
     * of stream or 60 bytes, and the newline is not included.
     */
    private static String readLine(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        int c; int n = 0;
        while ((c = in.read()) >= 0 && c != '\n' && n < 60) { o.write(c); n++; }
        return new String(o.toByteArray(), UTF8);
    }

    /** This phone's end of push-to-talk: record mic chunks, frame them (int32 len + pcm16),
     *  fan them out to every picked TV until release() sets the stop time. */
    private final class Talker extends Thread {
        private final String json;
        /**
         * Long.MAX_VALUE means run until release; release moves it to now plus 250 ms, so a short
         * tail of audio is still sent.
         */
        private volatile long stopAt = Long.MAX_VALUE;
        /**
         * Synchronized because the watchdog in release closes these sockets while run may be
         * removing from the list.
         */
        private final java.util.List<Socket> socks =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        Talker(String json) { super("talk"); this.json = json; }
        void release() {
            // Uses elapsedRealtime because the send loop compares against that clock.
            stopAt = android.os.SystemClock.elapsedRealtime() + 250;
            // If the loop is still running two seconds later, closing the sockets breaks a
            // blocked write so the loop can end and free the mic.
            new Thread(() -> {
                try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
                // Iterating a synchronizedList needs its lock held; isAlive refers to this Talker
                // thread.
                if (isAlive()) synchronized (socks) {
                    for (Socket s : socks) try { s.close(); } catch (Exception ignored) {}
                }
            }, "talk-stop").start();
        }

        @Override public void run() {
            java.util.List<DataOutputStream> outs = new java.util.ArrayList<>();
            android.media.AudioRecord rec = null;
            String err = null;
            try {
                JSONObject r = new JSONObject(json);
                // The hello is one newline-terminated line, so a newline in the name becomes a
                // space: "A\nB" becomes "A B".
                String name = r.optString("name").replace('\n', ' ').trim();
                org.json.JSONArray targets = r.optJSONArray("targets");
                // At most the first eight entries are tried; missing or badly formed ones are
                // skipped.
                for (int i = 0; targets != null && i < targets.length() && i < 8; i++) {
                    JSONObject t = targets.optJSONObject(i);
                    if (t == null) continue;
                    String ip = t.optString("ip"), k = t.optString("k"), m = t.optString("m");
                    if (!ip.matches(LAN) || !k.matches("[A-Za-z0-9]{4,64}")) continue;
                    Socket s = new Socket();
                    try {
                        // 2 s to connect; the 3 s socket timeout bounds the wait for the verdict
                        // line.
                        s.connect(new java.net.InetSocketAddress(ip, 8093), 2000);
                        s.setSoTimeout(3000);
                        s.setTcpNoDelay(true);
                        DataOutputStream out = new DataOutputStream(
                            new java.io.BufferedOutputStream(s.getOutputStream(), 8192));
                        // Version 2 of the hello also carries the member tag.
                        boolean v2 = m.matches("[A-Za-z0-9]{8,32}\\.[A-Za-z0-9]{8,40}");
                        String hello = (v2 ? "RATTIB-TALK 2 " + k + " " + m + " " + name
                                           : "RATTIB-TALK 1 " + k + " " + name) + "\n";
                        out.write(hello.getBytes(UTF8));
                        out.flush();
                        String verdict = readLine(s.getInputStream());
                        // An OK keeps the socket and its stream at matching indexes. Otherwise
                        // only the first failure sets err, mapped from busy, perm, pin or locked,
                        // or a generic no-answer, and the socket is closed.
                        if (verdict.startsWith("OK")) { socks.add(s); outs.add(out); continue; }
                        if (err == null) err = verdict.contains("busy") ? "فيه أحد يتكلم في الشاشة الحين"
                            : verdict.contains("perm") ? "ما عندك صلاحية الصوت. اطلبها من المسؤول"
                            : verdict.contains("pin") || verdict.contains("locked") ? "رمز الشاشة تغيّر"
                            : "ما ردت الشاشة";
                    } catch (Exception ignored) {
                        if (err == null) err = "ما قدرنا نوصل للشاشة";
                    }
                    try { s.close(); } catch (Exception ignored) {}
                }
                // If no TV accepted, the first error is reported and run returns; finally still
                // closes sockets and clears talker.
                if (outs.isEmpty()) { tell("onAppTalk", "err", err == null ? "ما فيه شاشة" : err); return; }

                // 16 kHz mono 16-bit is 32,000 bytes a second, so the 6400-byte minimum holds 200
                // ms; the 1280-byte read is 640 samples, or 40 ms.
                int minBuf = android.media.AudioRecord.getMinBufferSize(16000,
                    android.media.AudioFormat.CHANNEL_IN_MONO,
                    android.media.AudioFormat.ENCODING_PCM_16BIT);
                rec = new android.media.AudioRecord(
                    android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    16000, android.media.AudioFormat.CHANNEL_IN_MONO,
                    android.media.AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, 6400));
                rec.startRecording();
                // "on" carries err, so the page can mention TVs that refused while others are
                // connected.
                tell("onAppTalk", "on", err);
                byte[] buf = new byte[1280];          // 40 ms of audio
                // Ends when the stop time passes, every TV has dropped or a mic read returns
                // nothing.
                while (android.os.SystemClock.elapsedRealtime() < stopAt && !outs.isEmpty()) {
                    int n = rec.read(buf, 0, buf.length);
                    if (n <= 0) break;
                    // Each frame is a 4-byte big-endian length and then n PCM bytes, flushed at
                    // once. The loop runs backwards so a removal doesn't shift entries not yet
                    // visited, and outs and socks share indexes.
                    for (int i = outs.size() - 1; i >= 0; i--) {
                        try { outs.get(i).writeInt(n); outs.get(i).write(buf, 0, n); outs.get(i).flush(); }
                        catch (Exception dead) { outs.remove(i); try { socks.remove(i).close(); } catch (Exception ignored) {} }
                    }
                }
                // A zero-length frame tells each remaining TV the stream has ended.
                for (DataOutputStream o : outs) try { o.writeInt(0); o.flush(); } catch (Exception ignored) {}
                tell("onAppTalk", "off", null);
            } catch (Exception e) {
                tell("onAppTalk", "err", "انقطع الاتصال بالشاشة");
            } finally {
                // The mic is stopped and released on every path, errors included.
                if (rec != null) { try { rec.stop(); rec.release(); } catch (Exception ignored) {} }
                synchronized (socks) {
                    for (Socket s : socks) try { s.close(); } catch (Exception ignored) {}
                }
                // Clears the field only if it still points here, so a newer talker is left alone.
                if (talker == this) talker = null;
            }
        }
    }

    /** The page can ask this phone to do things a web page isn't allowed to do itself. */
    private final class Bridge {
        /** Per-member tags stored on this phone, only for pages served by a TV. */
        @JavascriptInterface
        public String memGet(String mid) {
            // Only on a TV page, and only for a 16-character lowercase-hex id; anything else
            // returns "".
            if (lanPage && mid != null && mid.matches("[0-9a-f]{16}"))
                return getSharedPreferences("members", MODE_PRIVATE).getString(mid, "");
            return "";
        }
        @JavascriptInterface
        public void memSet(String mid, String tag) {
            // The tag must be 8–32 lowercase letters or digits, optionally followed by a dot and
            // 8–40 letters or digits; any other input is ignored.
            if (lanPage && mid != null && mid.matches("[0-9a-f]{16}")
                && tag != null && tag.matches("[a-z0-9]{8,32}(\\.[A-Za-z0-9]{8,40})?"))
                getSharedPreferences("members", MODE_PRIVATE).edit().putString(mid, tag).apply();
        }

        @JavascriptInterface
        public void talkStart(String json) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Checked on the UI thread, which getUrl requires, and an existing talker
                    // makes the call a no-op.
                    if (talker != null) return;                          // one talk at a time
                    // Only the TV's page, within three seconds of a touch, may switch the mic on.
                    Uri here = Uri.parse(String.valueOf(web.getUrl()));
                    if (here.getHost() == null || !here.getHost().matches(LAN)
                        || here.getPort() != 8090
                        || android.os.SystemClock.uptimeMillis() - touchedAt > 3000) return;
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // After granting, the user presses again to start talking.
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
                        return;
                    }
                    talker = new Talker(json);
                    talker.start();
                }
            });
        }
        @JavascriptInterface
        public void talkStop() {
            runOnUiThread(new Runnable() { @Override public void run() {
                // Does nothing when no talk is running.
                if (talker != null) { talker.release(); talker = null; }
            }});
        }

        // Version of the bridge reported to the page.
        @JavascriptInterface public int version() { return 4; }

        /** Speech to text through the phone's own recogniser, in Arabic. */
        @JavascriptInterface
        public void listen() {
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    // The result comes back through onActivityResult as REQ_LISTEN.
                    startActivityForResult(new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "ar-SA")
                        .putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "قل للشاشة…"), REQ_LISTEN);
                } catch (Exception e) {
                    // No recogniser on this phone: report an empty result.
                    web.evaluateJavascript("window.onHeard && window.onHeard('')", null);
                }
            }});
        }

        /** Phone model, Android release and app version for the page. */
        @JavascriptInterface
        public String info() {
            // Any failure, such as a missing package entry, returns "{}".
            try {
                return new JSONObject()
                    .put("phone", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
                    .put("android", android.os.Build.VERSION.RELEASE)
                    .put("app", getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
                    .toString();
            } catch (Exception e) { return "{}"; }
        }

        /** The bundled TV app's version code, read from assets/rattib.code. */
        @JavascriptInterface
        public long tvApk() {
            // The asset holds the number as text; it is trimmed and parsed, and a missing or
            // unreadable file gives 0.
            try (InputStream in = getAssets().open("rattib.code")) {
                return Long.parseLong(new String(readAll(in), UTF8).trim());
            } catch (Exception e) { return 0; }
        }

        @JavascriptInterface
        public void updateTv(final String json) {
            // The flag is checked and set before the thread starts. The finally clears it even
            // when sendUpdate throws, which also lets autoUpdate run again.
            if (updating) return;
            updating = true;
            new Thread(new Runnable() {
                public void run() {
                    try { sendUpdate(json); } finally { updating = false; }
                }
            }, "update").start();
        }

        /** Opens the share screen for the given TV. */
        @JavascriptInterface
        public void share(String json) {
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    // Bad JSON is silently ignored; missing fields are passed as "".
                    JSONObject t = new JSONObject(json);
                    startActivity(new Intent(MainActivity.this, SetupActivity.class)
                        .setAction("share")
                        .putExtra("ip", t.optString("ip"))
                        .putExtra("name", t.optString("name"))
                        .putExtra("pin", t.optString("k")));
                } catch (Exception ignored) {}
            }});
        }

        @JavascriptInterface
        public void retry() {
            runOnUiThread(new Runnable() { public void run() {
                // Called from the error page: reload when a TV is saved, otherwise open the
                // settings dialog.
                if (prefs.contains("ip")) load();
                else settings(true);
            }});
        }

        @JavascriptInterface
        public void addTv() {
            runOnUiThread(new Runnable() { public void run() {
                // Opens the setup screen with no action, the same as the settings dialog's
                // new-screen button.
                startActivity(new Intent(MainActivity.this, SetupActivity.class));
            }});
        }

        @JavascriptInterface
        public void change() {
            // Called from the error page's second button; it opens settings with the not-found
            // title.
            runOnUiThread(new Runnable() { public void run() { settings(true); } });
        }
    }

    private void showError() {
        // The saved address is HTML-escaped before it goes into the page, and it is left out when
        // empty.
        String ip = prefs.getString("ip", "");
        String html = "<!doctype html><html dir='rtl'><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
            + "<style>body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;"
            + "font-family:sans-serif;color:#fff;background:radial-gradient(120% 80% at 80% 0%,#1E7891 0%,#0B3F58 38%,#04101C 100%)}"
            + ".g{margin:24px;padding:26px 22px;border-radius:26px;background:rgba(255,255,255,.10);"
            + "border:1px solid rgba(255,255,255,.18);max-width:420px;text-align:center}"
            + "h1{font-size:22px;margin:4px 0 10px}p{color:rgba(233,246,243,.8);font-size:16px;line-height:1.7;margin:0 0 18px}"
            + "button{display:block;width:100%;min-height:52px;margin-top:12px;border-radius:18px;"
            + "font:bold 17px sans-serif;border:1px solid rgba(255,255,255,.28);background:rgba(255,255,255,.14);color:#fff}"
            + "button.p{background:#E9F6F3;color:#062230;border:0}button:active{background:#6FE7D0;color:#062230}"
            + ".d{width:12px;height:12px;border-radius:50%;background:#6FE7D0;display:inline-block}</style></head><body>"
            + "<div class='g'><span class='d'></span><h1>ما قدرنا نوصل للشاشة</h1>"
            + "<p>تأكد إن الشاشة شغّالة، وإن الجوال على نفس الواي فاي. لو فيه VPN في الجوال، طفّه."
            + (ip.isEmpty() ? "" : "<br><span dir='ltr'>" + TextUtils.htmlEncode(ip) + "</span>")
            + "</p><button class='p' onclick='RattibApp.retry()'>جرب مرة ثانية</button>"
            + "<button onclick='RattibApp.change()'>اختر شاشة ثانية</button></div></body></html>";
        // A null base URL makes this an opaque page, so onPageFinished clears lanPage; its buttons
        // call retry and change on the bridge.
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        web.clearHistory();
        // offline lets onResume retry. With no saved TV, the settings dialog opens straight over
        // the error page.
        offline = true;
        if (!prefs.contains("ip")) settings(true);
    }

    private void settings(final boolean fromError) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Padding is in raw pixels.
        box.setPadding(48, 24, 48, 0);
        final EditText ip = new EditText(this), pin = new EditText(this);
        ip.setHint("عنوان التلفزيون");
        ip.setText(prefs.getString("ip", ""));
        ip.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        pin.setHint("الرمز");
        pin.setText(prefs.getString("pin", ""));
        pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        TextView hint = new TextView(this);
        hint.setText("الرمز يطلع في التلفزيون: الرئيسية ← «شارك شاشتك»");
        hint.setGravity(Gravity.CENTER);
        box.addView(ip); box.addView(pin); box.addView(hint);

        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(fromError ? "ما لقيت التلفزيون" : "الإعدادات")
            .setView(box)
            .setPositiveButton("اتصال", (d, w) -> {
                String host = ip.getText().toString().trim();
                // A non-private address shows a hint and reopens the dialog in the same mode;
                // fields refill from preferences, so the rejected text is lost.
                if (!host.matches(LAN)) {
                    Toast.makeText(this, "اكتب عنوان التلفزيون في البيت، مثل 192.168.1.20", Toast.LENGTH_LONG).show();
                    settings(fromError);
                    return;
                }
                // The pin goes through digits, so Arabic-Indic input is stored as ASCII.
                prefs.edit().putString("ip", host).putString("pin", digits(pin.getText().toString())).apply();
                load();
            })
            .setNeutralButton("ابحث عنه", (d, w) -> startActivityForResult(
                new Intent(this, SetupActivity.class).setAction("pick"), REQ_PICK))
            .setNegativeButton("شاشة جديدة", (d, w) ->
                startActivity(new Intent(this, SetupActivity.class)))
            .setCancelable(true)
            .show();
    }

    /** Normalises Arabic-Indic digits to ASCII, so a pasted ٤٨٢٧ is not "wrong pin". */
    private static String digits(String s) {
        // Arabic-Indic digits U+0660–U+0669 shift by offset: ٤ (U+0664) − U+0660 + '0' gives '4'.
        // Every other character is kept, after trimming.
        StringBuilder o = new StringBuilder();
        for (char c : s.trim().toCharArray()) {
            if (c >= '٠' && c <= '٩') c = (char) (c - '٠' + '0');
            o.append(c);
        }
        return o.toString();
    }

    @Override public void onBackPressed() {
        // Back walks the WebView's history first. With none left, it opens settings instead of
        // closing the activity.
        if (web.canGoBack()) web.goBack(); else settings(false);
    }
}
