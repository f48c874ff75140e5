package com.ralvolix.tvremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** One test a job of MainActivity, through the activity as Robolectric builds it; talk and update
 *  go to the TV stand-in that stubs/lan starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String TV = System.getenv("TV_IP"), PIN = System.getenv("TV_PIN");
    /**
     * String.valueOf turns a missing variable into the path "null" instead of throwing when the
     * class loads.
     */
    static final File TV_DIR = new File(String.valueOf(System.getenv("TV_DIR")));
    /** Another LAN screen: this machine's end of the test link, where no TV listens. */
    static final String OTHER = String.valueOf(System.getenv("PHONE_LINK")).split("/")[0];

    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("tv", Context.MODE_PRIVATE);
    /**
     * Set by start(). Tests use it to deliver new intents to the same activity and to pause and
     * resume it.
     */
    ActivityController<MainActivity> ctl;

    /** Launches with the terms accepted and, when ip is given, that TV saved. */
    MainActivity start(String ip, Intent intent) {
        // Storing the current TERMS_V makes the terms step count as done, so no terms dialog
        // appears.
        prefs.edit().putInt("termsV", MainActivity.TERMS_V).apply();
        // The saved pin is always PIN. Tests that need another one change prefs afterwards.
        if (ip != null) prefs.edit().putString("ip", ip).putString("pin", PIN).apply();
        ctl = Robolectric.buildActivity(MainActivity.class, intent);
        return ctl.setup().get();
    }

    static WebView web(Activity a) { return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }
    static String url(Activity a) { return shadowOf(web(a)).getLastLoadedUrl(); }
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    static String title() { return String.valueOf(shadowOf(dialog()).getTitle()); }
    /**
     * Idling after the click runs whatever the button posted, such as a page load or a follow-up
     * dialog.
     */
    static void click(int button) { dialog().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Built by plain concatenation without encoding, so tests can feed in values the app must
     * reject.
     */
    static Intent rattib(String ip, String k) { return new Intent(Intent.ACTION_VIEW, Uri.parse("rattib://open?ip=" + ip + "&k=" + k)); }

    static Object bridge(Activity a, String name, Object... args) throws Exception {
        Object b = shadowOf(web(a)).getJavascriptInterface("RattibApp");
        // Invokes the first public method with that name. setAccessible lets the call through even
        // when the interface class itself is not public.
        for (Method m : b.getClass().getMethods())
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(b, args); }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper until the page is told something new containing marker; returns all it was told. */
    static String told(Activity a, String marker) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The script already evaluated at the start is remembered so it is not counted as new.
        String first = shadowOf(web(a)).getLastEvaluatedJavascript(), all = "";
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // Runs one main-looper task at a time, or sleeps 10 ms when none is queued, so
            // background threads can post their replies within the 20 s limit.
            if (main.isIdle()) Thread.sleep(10); else main.runOneTask();
            String js = shadowOf(web(a)).getLastEvaluatedJavascript();
            // The reference comparison skips the unchanged starting string. A call equal to the
            // last one recorded is not added twice.
            if (js == null || js == first || all.endsWith(js + "\n")) continue;
            all += js + "\n";
            if (js.contains(marker)) return all;
        }
        throw new AssertionError("the page was never told " + marker + ": " + all);
    }

    static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture and no headers, which is all the WebViewClient
        // callbacks here need.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Reads the TV server's log as UTF-8 so the Arabic sender names compare correctly.
     */
    static String tvLog() throws Exception { return new String(Files.readAllBytes(new File(TV_DIR, "tv.log").toPath()), "UTF-8"); }

    @Test public void termsAcceptedAreRecordedThenPick() {
        // A plain build with no terms stored, so the terms dialog comes first.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("قبل ما نبدأ", title());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.TERMS_V, prefs.getInt("termsV", 0));
        // Accepting stores the terms version and a nonzero time, then starts the pick.
        assertTrue(prefs.getLong("termsAt", 0) > 0);
        assertEquals("pick", shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test public void termsFullTextGoesBackAndDeclineCloses() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button loads the bundled legal page into the dialog's own WebView.
        assertEquals("file:///android_asset/legal.html", shadowOf((WebView) shadowOf(dialog()).getView()).getLastLoadedUrl());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("قبل ما نبدأ", title());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        // Declining finishes the activity and leaves termsV unset.
        assertFalse(prefs.contains("termsV"));
    }

    @Test public void startOpensTheSavedTv() {
        assertEquals("http://" + TV + ":8090/?k=" + PIN, url(start(TV, null)));
    }

    @Test public void pickResultIsSavedAndOpened_cancelWithNoneShowsErrorAndSettings() {
        MainActivity a = start(null, null);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // An OK result saves the pin and loads the TV page with that pin as k.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("ip", TV).putExtra("pin", "abcd1234"));
        assertEquals("abcd1234", prefs.getString("pin", ""));
        assertEquals("http://" + TV + ":8090/?k=abcd1234", url(a));

        prefs.edit().remove("ip").remove("pin").apply();
        a = start(null, null);
        // Cancelling with no TV saved loads an offline page with a retry hook and opens a dialog.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(web(a)).getLastLoadDataWithBaseURL().data.contains("RattibApp.retry()"));
        assertEquals("ما لقيت التلفزيون", title());
    }

    @Test public void linksOpenOwnTvQuietlyAskForAnotherAndIgnoreMalformed() {
        MainActivity a = start(TV, null);
        AlertDialog none = dialog();
        ctl.newIntent(rattib(TV, PIN));
        // A link with the same address and pin as saved loads without a new dialog, so the earlier
        // dialog is still the latest.
        assertSame(none, dialog());
        assertEquals("http://" + TV + ":8090/?k=" + PIN, url(a));
        // A three-character pin and a non-LAN host are both dropped without any dialog.
        ctl.newIntent(rattib(OTHER, "zz9"));
        ctl.newIntent(rattib("example.com", PIN));
        assertSame(none, dialog());
        ctl.newIntent(rattib(OTHER, "abcd1234"));
        // A valid link to another LAN address asks before switching, and accepting saves that
        // address.
        assertEquals("نفتح الشاشة اللي على " + OTHER + "؟", title());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(OTHER, prefs.getString("ip", ""));
    }

    @Test public void linkAtStartWithNoneSavedAsksAndNoPicks() {
        MainActivity a = start(null, rattib(TV, PIN));
        click(AlertDialog.BUTTON_NEGATIVE);
        // Declining the link leaves nothing saved, so the pick still starts.
        assertFalse(prefs.contains("ip"));
        assertEquals("pick", shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test public void lanPagesStayOtherLinksGoToTheBrowser() {
        MainActivity a = start(TV, null);
        WebView w = web(a);
        // false keeps the TV's own pages in the WebView, while true hands other URLs to an outside
        // activity.
        assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, request("http://" + TV + ":8090/x")));
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, request("https://example.com/a")));
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test public void tvPageRefreshesPinOffersAnotherThenTapsTheUpdateOffer() {
        MainActivity a = start(TV, null);
        WebView w = web(a);
        // A finished TV page carrying a new k makes that pin the saved one.
        shadowOf(w).getWebViewClient().onPageFinished(w, "http://" + TV + ":8090/?k=new12345");
        assertEquals("new12345", prefs.getString("pin", ""));
        // After 1.5 s, the page has been sent script that mentions updGo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("updGo"));
        boolean[] confirmed = {false};
        JsResult r = new JsResult(res -> confirmed[0] = res.getResult());
        // The page's confirm is answered yes on its behalf, and the callback sees true.
        assertTrue(shadowOf(w).getWebChromeClient().onJsConfirm(w, TV, "نحدّث الشاشة؟", r));
        assertTrue(confirmed[0]);

        // A finished page on another LAN address raises the switch dialog.
        shadowOf(w).getWebViewClient().onPageFinished(w, "http://" + OTHER + ":8090/?k=abcd1234");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(OTHER, prefs.getString("ip", ""));
    }

    @Test public void loadErrorShowsOfflinePageAndResumeRetries() {
        MainActivity a = start(TV, null);
        WebView w = web(a);
        // A load error replaces the page with an offline one that offers to change the TV.
        shadowOf(w).getWebViewClient().onReceivedError(w, request("http://" + TV + ":8090/"), null);
        assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains("RattibApp.change()"));
        prefs.edit().putString("pin", "back1234").apply();
        // Resuming reloads the TV with the pin now in prefs, not the one it was opened with.
        ctl.pause().resume();
        assertEquals("http://" + TV + ":8090/?k=back1234", url(a));
    }

    @Test public void settingsWantALanAddressAndAsciiDigits() {
        MainActivity a = start(TV, null);
        a.onBackPressed();
        assertEquals("الإعدادات", title());
        AlertDialog first = dialog();
        ViewGroup box = (ViewGroup) shadowOf(first).getView();
        ((EditText) box.getChildAt(0)).setText("example.com");
        // A host name is refused with a toast, and the settings dialog comes back as a new dialog.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("اكتب عنوان التلفزيون في البيت، مثل 192.168.1.20", ShadowToast.getTextOfLatestToast());
        assertNotSame(first, dialog());
        box = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) box.getChildAt(1)).setText("٤٨٢٧");
        // A pin typed in Arabic-Indic digits is stored and loaded as ASCII 4827.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("4827", prefs.getString("pin", ""));
        assertEquals("http://" + TV + ":8090/?k=4827", url(a));

        a.onBackPressed();
        // In settings, the neutral button starts a pick and the negative button starts
        // SetupActivity directly.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("pick", shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        a.onBackPressed();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("com.ralvolix.rattib.setup.SetupActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void fileUploadTakesOneOrManyOrNone() {
        MainActivity a = start(TV, null);
        WebView w = web(a);
        // Starts as a marker value so a null delivered by a cancel can be told apart from no call
        // at all.
        Object[] got = {"unset"};
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        WebChromeClient.FileChooserParams many = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        assertTrue(shadowOf(w).getWebChromeClient().onShowFileChooser(w, cb, many));
        // picking is true while the chooser is open and false once its result is handled.
        assertTrue(MainActivity.picking);
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        // Multiple mode asks the chooser to allow several files.
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData two = ClipData.newRawUri("", Uri.parse("content://f/1"));
        two.addItem(new ClipData.Item(Uri.parse("content://f/2")));
        Intent picked = new Intent();
        picked.setClipData(two);
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, picked);
        // Each ClipData item reaches the page's callback, in order.
        assertArrayEquals(new Uri[]{Uri.parse("content://f/1"), Uri.parse("content://f/2")}, (Uri[]) got[0]);
        assertFalse(MainActivity.picking);

        shadowOf(w).getWebChromeClient().onShowFileChooser(w, cb, many);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancel still answers the callback, with null.
        assertEquals(null, got[0]);
    }

    @Test public void memberTagsOnlyOnATvPageAndWellFormed() throws Exception {
        MainActivity a = start(TV, null);
        WebView w = web(a);
        bridge(a, "memSet", "0123456789abcdef", "abcd1234");
        // Before any TV page has finished loading, memSet is ignored and memGet returns an empty
        // string.
        assertEquals("", bridge(a, "memGet", "0123456789abcdef"));
        shadowOf(w).getWebViewClient().onPageFinished(w, "http://" + TV + ":8090/?k=" + PIN);
        bridge(a, "memSet", "0123456789abcdef", "abcd1234.ABCDefgh12");
        // A value not in the accepted form and a key that is not hex are both dropped, so the
        // earlier value stays.
        bridge(a, "memSet", "0123456789abcdef", "Bad");
        bridge(a, "memSet", "nothex", "abcd1234");
        assertEquals("abcd1234.ABCDefgh12", bridge(a, "memGet", "0123456789abcdef"));
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://example.com/");
        // Once an outside page has finished loading, reads return an empty string.
        assertEquals("", bridge(a, "memGet", "0123456789abcdef"));
    }

    void touch(Activity a) {
        long t = SystemClock.uptimeMillis();
        // Sends a single ACTION_DOWN at (1, 1) to the WebView; each talkStart here follows one.
        web(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * A talk request with one named sender and one target: the TV at TV_IP with key k.
     */
    static String talkTo(String k) { return "{\"name\":\"أبو سعد\",\"targets\":[{\"ip\":\"" + TV + "\",\"k\":\"" + k + "\"}]}"; }

    @Test public void talkAsksForTheMicThenStreamsToTheTvUntilStopOrLeave() throws Exception {
        MainActivity a = start(TV, null);
        touch(a);
        bridge(a, "talkStart", talkTo(PIN));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 2 answers the mic request, and a denial puts a message in the page.
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("لازم تسمح بالمايك"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Each read waits 40 ms and reports a full buffer, which gives a steady audio stream.
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                try { Thread.sleep(40); } catch (InterruptedException e) { return 0; }
                return n;
            }
        });
        touch(a);
        bridge(a, "talkStart", talkTo(PIN));
        // The page is told "on" when streaming starts and "off" after talkStop.
        told(a, "\"on\"");
        bridge(a, "talkStop");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        told(a, "\"off\"");
        // Waits up to five seconds for the TV log to record the talk.
        for (int i = 0; i < 100 && !tvLog().contains("talk أبو سعد"); i++) Thread.sleep(50);
        assertTrue(tvLog().contains("talk أبو سعد frames="));
        long bytes = new File(TV_DIR, "talk.pcm").length();
        // The received audio must be nonzero and a whole multiple of 1280 bytes.
        assertTrue(bytes > 0 && bytes % 1280 == 0);

        touch(a);
        bridge(a, "talkStart", talkTo(PIN));
        told(a, "\"on\"");
        // Pausing the activity ends an active talk in the same way.
        ctl.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        told(a, "\"off\"");
    }

    @Test public void talkWithAWrongPinSaysTheCodeChanged() throws Exception {
        MainActivity a = start(TV, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(a);
        bridge(a, "talkStart", talkTo("wrong123"));
        // A wrong key sends the page an error saying the TV code changed.
        assertTrue(told(a, "\"err\"").contains("رمز الشاشة تغيّر"));
    }

    @Test public void listenHandsTheTextOrNothingToThePage() throws Exception {
        MainActivity a = start(TV, null);
        bridge(a, "listen");
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent()
            .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("افتح يوتيوب"))));
        // The first recognized phrase reaches window.onHeard as a double-quoted string.
        assertEquals("window.onHeard && window.onHeard(\"افتح يوتيوب\")", shadowOf(web(a)).getLastEvaluatedJavascript());
        // With checkActivities on, starting an activity that nothing handles fails, and listen
        // then passes an empty string.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge(a, "listen");
        assertEquals("window.onHeard && window.onHeard('')", shadowOf(web(a)).getLastEvaluatedJavascript());
    }

    @Test public void infoVersionAndBundledTvApk() throws Exception {
        MainActivity a = start(TV, null);
        assertTrue(((String) bridge(a, "info")).contains("\"app\":\"1.0\""));
        assertEquals(4, bridge(a, "version"));
        // Expected values: app 1.0 inside info, 4 from version and 1 from tvApk.
        assertEquals(1L, bridge(a, "tvApk"));
    }

    @Test public void updateSendsTheBundledApkToTheTv() throws Exception {
        MainActivity a = start(TV, null);
        bridge(a, "updateTv", "{\"ip\":\"" + TV + "\",\"k\":\"" + PIN + "\",\"m\":\"abcdefgh.ijklmnop\",\"later\":true}");
        // By the time ok arrives, the collected page messages include progress 100.
        assertTrue(told(a, "\"ok\"").contains("onAppUpdate(\"p\",\"100\")"));
        try (InputStream in = app.getAssets().open("rattib.apk")) {
            // The TV received the bundled rattib.apk asset byte for byte.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(TV_DIR, "update.apk").toPath()));
        }
        // The later flag and the m value from the request both appear in the TV log.
        assertTrue(tvLog().contains("later=true m=abcdefgh.ijklmnop"));
    }

    @Test public void updateWithAWrongKeyBringsTheTvsError() throws Exception {
        MainActivity a = start(TV, null);
        bridge(a, "updateTv", "{\"ip\":\"" + TV + "\",\"k\":\"wrong123\"}");
        // A wrong key returns the TV's own error text to the page.
        assertTrue(told(a, "\"err\"").contains("رمز الشاشة غلط"));
    }
}
