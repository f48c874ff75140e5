package com.ralvolix.rattib.setup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds the TVs on the phone's Wi-Fi and pairs with one by the code it shows. Action "pick"
 * returns ip + pin; no action opens the TV in the app through its rattib:// link; action
 * "share" hands that link for one TV to the share sheet.
 */
public class SetupActivity extends Activity {

    private LinearLayout list;
    private TextView status;
    private EditText code;
    /**
     * Number of buttons added so far. Only add() changes it and only done() reads it, and both run
     * on the UI thread.
     */
    private int found;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent it = getIntent();
        // Share path: the text is the name, a newline, then the link. The activity finishes
        // without showing anything, so no scan runs.
        if ("share".equals(it.getAction())) {
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, it.getStringExtra("name") + "\n"
                    + link(it.getStringExtra("ip"), it.getStringExtra("pin"))), "شارك الشاشة"));
            finish();
            return;
        }
        getWindow().setStatusBarColor(Color.rgb(4, 16, 28));
        getWindow().setNavigationBarColor(Color.rgb(4, 16, 28));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 48, 48, 48);
        TextView title = new TextView(this);
        title.setText("اختر الشاشة");
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        code = new EditText(this);
        code.setHint("الرمز اللي في الشاشة");
        code.setTextColor(Color.WHITE);
        code.setHintTextColor(Color.GRAY);
        TextView hint = new TextView(this);
        hint.setText("الرمز يطلع في التلفزيون: الرئيسية ← «شارك شاشتك»");
        hint.setTextColor(Color.LTGRAY);
        hint.setGravity(Gravity.CENTER);
        status = new TextView(this);
        status.setTextColor(Color.LTGRAY);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // Child order matters because the tests reach the code field, the status and the list by
        // index 1, 3 and 4.
        box.addView(title); box.addView(code); box.addView(hint); box.addView(status); box.addView(list);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.rgb(4, 16, 28));
        sv.addView(box);
        setContentView(sv);
        scan();
    }

    static String link(String ip, String k) {
        return new Uri.Builder().scheme("rattib").authority("open")
            .appendQueryParameter("ip", ip).appendQueryParameter("k", k).build().toString();
    }

    /** Tries port 8090 on every host of the phone's Wi-Fi subnet (at most the /24 around it). */
    private void scan() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
        int me = 0, bits = 0;
        if (lp != null) for (LinkAddress a : lp.getLinkAddresses()) {
            if (!(a.getAddress() instanceof Inet4Address)) continue;
            // Each IPv4 address shifts all four of its bytes through me, so when there are
            // several, the last one listed wins. Masking with 255 stops sign extension, so a byte
            // of 192 stays 192 instead of becoming -64.
            for (byte x : a.getAddress().getAddress()) me = me << 8 | (x & 255);
            // A prefix shorter than 24 is widened to 24, which caps the scan at 254 hosts. bits
            // stays 0 only when no IPv4 address was seen.
            bits = Math.max(a.getPrefixLength(), 24);
        }
        if (bits == 0) { status.setText("الجوال مو على واي فاي. وصّله بشبكة البيت اللي عليها الشاشة."); return; }
        status.setText("ندوّر على الشاشات…");
        final int net = me & (-1 << (32 - bits)), hosts = (1 << (32 - bits)) - 2;
        if (hosts < 1) { done(); return; }
        // Counts the attempts still running, successes and failures alike, so the last one to
        // finish is the one that reports.
        final AtomicInteger left = new AtomicInteger(hosts);
        // At most 32 sockets run at once, each with a 600 ms connect timeout. A full /24 therefore
        // takes about eight rounds, roughly five seconds, when nothing answers.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(hosts, 32));
        for (int h = 1; h <= hosts; h++) {
            final int a = net + h;
            final String ip = (a >>> 24) + "." + (a >> 16 & 255) + "." + (a >> 8 & 255) + "." + (a & 255);
            pool.execute(() -> {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(ip, 8090), 600);
                    // add() is posted before this task decrements left, so every success is queued
                    // on the UI thread ahead of the final done().
                    runOnUiThread(new Runnable() { public void run() { add(ip); } });
                } catch (Exception ignored) {}
                if (left.decrementAndGet() == 0) runOnUiThread(new Runnable() { public void run() { done(); } });
            });
        }
        pool.shutdown();
    }

    private void done() {
        status.setText(found == 0 ? "ما لقينا شاشة. تأكد إنها شغّالة وعلى نفس الواي فاي."
            : "لقينا " + found + " شاشة. اكتب الرمز واضغط على شاشتك.");
    }

    private void add(final String ip) {
        found++;
        Button tv = new Button(this);
        tv.setText(ip);
        tv.setOnClickListener(v -> {
            String k = code.getText().toString().trim();
            // The code must be 4 to 64 ASCII letters or digits. Anything else shows a toast, and
            // the screen stays open.
            if (!k.matches("[A-Za-z0-9]{4,64}")) {
                Toast.makeText(this, "اكتب الرمز اللي يطلع في الشاشة أول", Toast.LENGTH_LONG).show();
                return;
            }
            // A pick hands the pair back as the result. Any other launch opens the link, with
            // setPackage keeping it inside this app.
            if ("pick".equals(getIntent().getAction()))
                setResult(RESULT_OK, new Intent().putExtra("ip", ip).putExtra("pin", k));
            else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link(ip, k))).setPackage(getPackageName()));
            finish();
        });
        list.addView(tv);
    }
}
