// Stand-in for the TV app's LAN server (the TV app is another program and is not part of this
// project): only what the phone calls, for tests and the start. Run by stubs/lan as
//   java stubs/TvServer.java <address> <pin> <folder>
// HTTP on 8090: the TV page, the TV app update upload, the newer phone app; TCP on 8093: push-to-talk.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class TvServer {
    static String pin;
    static File dir;
    static final AtomicBoolean talking = new AtomicBoolean();

    public static void main(String[] a) throws Exception {
        InetAddress at = InetAddress.getByName(a[0]);
        pin = a[1];
        dir = new File(a[2]);
        HttpServer http = HttpServer.create(new InetSocketAddress(at, 8090), 16);
        http.createContext("/", TvServer::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        ServerSocket talk = new ServerSocket(8093, 16, at);
        System.out.println("tv at " + a[0]);
        while (true) {
            Socket s = talk.accept();
            new Thread(() -> talk(s)).start();
        }
    }

    static void serve(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        boolean key = pin.equals(q.get("k"));
        String path = x.getRequestURI().getPath();
        try {
            if (path.equals("/api/update") && x.getRequestMethod().equals("POST")) {
                byte[] body = x.getRequestBody().readAllBytes();
                if (!key) { send(x, 403, "{\"error\":\"رمز الشاشة غلط\"}".getBytes(StandardCharsets.UTF_8)); return; }
                Files.write(new File(dir, "update.apk").toPath(), body);
                System.out.println("update " + body.length + " bytes later=" + q.containsKey("later") + " m=" + q.get("m"));
                send(x, 200, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/app.apk")) {
                if (!key) { send(x, 403, new byte[0]); return; }
                // The newest phone-<N>.apk in the folder with N above the phone's version code.
                long v = Long.parseLong(q.getOrDefault("v", "0")), best = v;
                File[] all = dir.listFiles();
                for (File f : all == null ? new File[0] : all) {
                    String n = f.getName();
                    if (n.matches("phone-\\d{1,18}\\.apk")) best = Math.max(best, Long.parseLong(n.replaceAll("\\D", "")));
                }
                if (best == v) { x.sendResponseHeaders(204, -1); return; }
                send(x, 200, Files.readAllBytes(new File(dir, "phone-" + best + ".apk").toPath()));
            } else if (path.equals("/")) {
                if (!key) { send(x, 403, new byte[0]); return; }
                send(x, 200, "<!doctype html><html dir='rtl'><body>الشاشة</body></html>".getBytes(StandardCharsets.UTF_8));
            } else send(x, 404, new byte[0]);
        } finally {
            x.close();
        }
    }

    static void send(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    // "RATTIB-TALK 1 <k> <name>" or "RATTIB-TALK 2 <k> <m> <name>", then frames: int32 length + PCM, 0 ends.
    static void talk(Socket s) {
        try (s) {
            s.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) >= 0 && c != '\n'; ) line.append((char) c);
            String hello = new String(line.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String[] h = hello.split(" ", hello.startsWith("RATTIB-TALK 2 ") ? 5 : 4);
            OutputStream out = s.getOutputStream();
            if (h.length < 4 || !h[0].equals("RATTIB-TALK") || !pin.equals(h[2])) { out.write("ERR pin\n".getBytes()); return; }
            if (!talking.compareAndSet(false, true)) { out.write("ERR busy\n".getBytes()); return; }
            int frames = 0;
            long bytes = 0;
            try (FileOutputStream pcm = new FileOutputStream(new File(dir, "talk.pcm"), true)) {
                out.write("OK\n".getBytes());
                while (true) {
                    int n;
                    try { n = in.readInt(); } catch (EOFException end) { break; }
                    if (n <= 0) break;
                    pcm.write(in.readNBytes(n));
                    frames++;
                    bytes += n;
                }
            } finally {
                talking.set(false);
            }
            System.out.println("talk " + h[h.length - 1] + " frames=" + frames + " bytes=" + bytes);
        } catch (IOException e) {
            System.out.println("talk error " + e);
        }
    }
}
