/*
 * Drives SetupActivity under Robolectric through its three launches and follows each result into
 * MainActivity. Addresses and the pin come from the TV_IP, TV_PIN and PHONE_LINK environment
 * variables. scanned() gives the shadow ConnectivityManager a link address so the real socket scan
 * runs, then waits for it to finish. box() and tap() reach views by their child index, and main()
 * launches MainActivity with the terms already marked. Each test checks the path from a tap or a
 * share text to what MainActivity loads or saves.
 */
package com.ralvolix.rattib.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvolix.tvremote.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Pick, add and share, under stubs/lan: the scan runs only on PHONE_LINK and finds the stand-in TV. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    static final String TV = System.getenv("TV_IP"), PIN = System.getenv("TV_PIN");
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("tv", Context.MODE_PRIVATE);

    /** The phone's Wi-Fi is the test link; SetupActivity is built with the intent and has scanned it. */
    Activity scanned(Intent intent) throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        // PHONE_LINK is in address/prefix form. It becomes the only address of the active network,
        // which is what scan() reads.
        lp.addLinkAddress(new LinkAddress(System.getenv("PHONE_LINK")));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        Activity made = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
        ViewGroup box = box(made);
        // Polls up to 200 times at 20 ms, about four seconds in all. Each round idles the main
        // looper so the posted add() and done() calls run.
        for (int i = 0; i < 200 && !((TextView) box.getChildAt(3)).getText().toString().startsWith("لقينا"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one host in that subnet must answer on port 8090, or the status text differs and
        // this fails.
        assertEquals("لقينا 1 شاشة. اكتب الرمز واضغط على شاشتك.", ((TextView) box.getChildAt(3)).getText().toString());
        return made;
    }

    /** The screen's column: title, code, hint, status, list of TVs. */
    static ViewGroup box(Activity a) {
        // Goes from the content view to the ScrollView, then to its LinearLayout column.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Types the code and taps the TV found. */
    static void tap(ViewGroup box, String code) {
        ((EditText) box.getChildAt(1)).setText(code);
        // Takes the first button in the list, which must show the TV address.
        Button tv = (Button) ((ViewGroup) box.getChildAt(4)).getChildAt(0);
        assertEquals(TV, tv.getText().toString());
        tv.performClick();
    }

    ActivityController<MainActivity> main(Intent intent) {
        // Marks terms version 2 as accepted in the prefs file that MainActivity reads.
        prefs.edit().putInt("termsV", 2).apply();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test public void pickFindsTheTvAndReturnsItsCodeToMain() throws Exception {
        MainActivity m = main(null).get();
        // With nothing saved, MainActivity starts a pick. That same intent launches SetupActivity,
        // so its action is "pick".
        Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
        Activity setup = scanned(pick);
        ViewGroup box = box(setup);
        // An empty code is refused with the toast and leaves the screen open.
        tap(box, "");
        assertEquals("اكتب الرمز اللي يطلع في الشاشة أول", ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());
        tap(box, PIN);
        assertTrue(setup.isFinishing());
        // The result is handed to MainActivity by hand through its shadow.
        shadowOf(m).receiveResult(pick, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        WebView web = (WebView) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://" + TV + ":8090/?k=" + PIN, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void noWifiAddressSaysSoAndSearchesNothing() {
        Activity a = Robolectric.buildActivity(SetupActivity.class, new Intent("pick")).setup().get();
        // No link address is set here, so scan() sees no IPv4 address and stops at the no-Wi-Fi
        // status.
        assertTrue(((TextView) box(a).getChildAt(3)).getText().toString().startsWith("الجوال مو على واي فاي"));
    }

    @Test public void newScreenOpensTheTvInMainThroughItsLink() throws Exception {
        Activity setup = scanned(new Intent());
        tap(box(setup), PIN);
        // A launch with no action starts a view intent held to this package.
        Intent open = shadowOf(setup).getNextStartedActivity();
        assertEquals(app.getPackageName(), open.getPackage());
        main(null).newIntent(open);
        // Accepting the dialog that MainActivity shows for the link saves both the address and the
        // pin.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TV, prefs.getString("ip", ""));
        assertEquals(PIN, prefs.getString("pin", ""));
    }

    @Test public void shareSendsALinkThatMainAccepts() {
        Activity s = Robolectric.buildActivity(SetupActivity.class, new Intent("share")
            .putExtra("ip", TV).putExtra("name", "الصالة").putExtra("pin", PIN)).setup().get();
        assertTrue(s.isFinishing());
        // The started chooser wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("الصالة"));
        main(new Intent(Intent.ACTION_VIEW, Uri.parse(text.substring(text.indexOf("rattib://")))));
        assertEquals("نفتح الشاشة اللي على " + TV + "؟", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }
}
