/*
 * Runs a small HTTP server on the loopback interface that answers every request with JSON
 * describing or controlling the home alarm panel. onCreate starts the watcher helpers and a
 * "panel-api" thread running serve, which accepts connections and hands each socket to handle on a
 * new thread. handle parses the request line, headers and body, stores the query string in a
 * per-thread slot, and calls route. It then maps a null result to 404, an exception to 400 and a
 * "!"-prefixed result to 409. Alarm operations are gated by the lockout time and the PIN check,
 * and status builds its snapshot from the "evsec" preferences and AlarmService's static fields.
 */
package com.ev.panel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local JSON API on port 8090, bound to the loopback interface.
 * Each connection is answered on its own thread and then closed.
 */
public class PanelApiService extends Service {
    public static final int PORT = 8090;
    /**
     * A ThreadLocal is used because each connection runs on its own thread; handle sets it before
     * calling route, so param always sees the query of the request being answered on that thread.
     */
    private final ThreadLocal<String> query = new ThreadLocal<>(); // raw query string of the current request
    /**
     * Scans the "&"-separated pairs in order and returns the raw text after the first "=" of the
     * first pair whose key matches, with no URL decoding; pairs without "=" or with an empty key
     * are skipped. Example: query "after=5&timeout=30" and param("timeout", "25") gives "30"; an
     * absent key gives the fallback.
     */
    String param(String key, String fallback) {
        String q = query.get();
        if (q == null) return fallback;
        for (String p : q.split("&")) {
            int i = p.indexOf('=');
            if (i > 0 && p.substring(0, i).equals(key)) return p.substring(i + 1);
        }
        return fallback;
    }

    private ServerSocket ss;
    /**
     * volatile so that the flag cleared by onDestroy on the main thread is seen by the serve
     * thread's loops.
     */
    private volatile boolean alive = true;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        ForkGuard.start();
        IntercomWatch.start(this);
        BellKeeper.start(this);
        // The server runs on its own thread because accept blocks.
        new Thread(new Runnable() { public void run() { serve(); } }, "panel-api").start();
    }

    @Override public int onStartCommand(Intent i, int f, int s) { return START_STICKY; }

    @Override public void onDestroy() {
        // Clearing the flag before closing the socket matters: the close makes the blocked accept
        // throw, and the outer loop in serve then sees alive false and ends instead of rebinding.
        alive = false;
        try { if (ss != null) ss.close(); } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * Binds and accepts until stopped; any failure, such as the port still being held, closes the
     * socket, waits 3 s and binds again. Each accepted connection gets a fresh thread.
     */
    void serve() {
        while (alive) try {
            ss = new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"));
            ss.setReuseAddress(true);
            while (alive) {
                final Socket cs = ss.accept();
                new Thread(new Runnable() { public void run() { handle(cs); } }).start();
            }
        } catch (Exception e) {
            try { if (ss != null) ss.close(); } catch (Exception x) {}
            try { Thread.sleep(3000); } catch (Exception x) {}
        }
    }

    /**
     * Reads one byte at a time up to LF, dropping CR, and stops early once more than 8192 bytes
     * are collected. It returns null only at end of stream with nothing read, so an empty string
     * marks the blank line that ends the headers.
     */
    static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
            if (b.size() > 8192) break;
        }
        return c == -1 && b.size() == 0 ? null : new String(b.toByteArray(), "UTF-8");
    }

    void handle(Socket s) {
        try {
            // The 8 s read timeout bounds every blocking read below; a timeout falls into the
            // outer catch, and the socket is closed without a reply.
            s.setSoTimeout(8000);
            InputStream in = s.getInputStream();
            String first = readLine(in);
            int len = 0;
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                // Header names are matched case-insensitively, and 15 is the length of
                // "content-length:". An unparsable value leaves len at 0.
                if (line.toLowerCase().startsWith("content-length:")) {
                    try { len = Integer.parseInt(line.substring(15).trim()); } catch (Exception x) {}
                }
            }
            String body = "";
            // Lengths outside 1..65535 leave body empty; POST routes then fail in new
            // JSONObject("") and the request gets a 400.
            if (len > 0 && len < 65536) {
                byte[] b = new byte[len];
                int got = 0;
                // read may return fewer bytes than asked, so it loops; on early end of stream,
                // only the bytes received become the body.
                while (got < len) {
                    int n = in.read(b, got, len - got);
                    if (n < 0) break;
                    got += n;
                }
                body = new String(b, 0, got, "UTF-8");
            }
            String method = "GET", path = "/";
            if (first != null) {
                // Example: "GET /status?x=1 HTTP/1.1" gives method "GET" and path "/status?x=1",
                // which is then split at '?'. A missing or one-word request line keeps GET and
                // "/".
                String[] parts = first.split(" ");
                if (parts.length > 1) { method = parts[0]; path = parts[1]; }
            }
            String q = "";
            int qi = path.indexOf('?');
            if (qi >= 0) { q = path.substring(qi + 1); path = path.substring(0, qi); }
            // Must be set before route, because waitEvents reads its parameters through param.
            query.set(q);

            String out;
            int code = 200;
            try {
                out = route(method, path, body);
            } catch (Exception e) {
                code = 400;
                out = new JSONObject().put("error", String.valueOf(e.getMessage())).toString();
            }
            // The null check runs before the "!" check, so an unknown path is always 404.
            if (out == null) { code = 404; out = "{\"error\":\"not found\"}"; }
            // "!"-prefix means business-rule refusal -> HTTP 409
            if (out.startsWith("!")) { code = 409; out = out.substring(1); }

            byte[] reply = out.getBytes("UTF-8");
            OutputStream o = s.getOutputStream();
            StringBuilder h = new StringBuilder();
            h.append("HTTP/1.1 ").append(code).append(" X\r\n");
            h.append("Content-Type: application/json; charset=utf-8\r\n");
            h.append("Cache-Control: no-store\r\n");
            // The length is the UTF-8 byte count of the reply, not its character count, because
            // the Turkish messages contain multi-byte characters.
            h.append("Content-Length: ").append(reply.length).append("\r\n");
            h.append("Connection: close\r\n\r\n");
            o.write(h.toString().getBytes("UTF-8"));
            o.write(reply);
            o.flush();
        } catch (Exception e) {
        } finally {
            // Every connection is closed after one response, matching the Connection: close
            // header.
            try { s.close(); } catch (Exception x) {}
        }
    }

    /** Returns JSON body, null for unknown path, "!"+json for business refusal. */
    String route(String method, String path, String body) throws Exception {
        // Routes match the exact method and path, and the first match wins; a query string has
        // already been removed from path.
        if (method.equals("GET") && path.equals("/status"))
            return status(this).toString();

        if (method.equals("GET") && path.equals("/events/wait"))
            return waitEvents();

        if (method.equals("GET") && path.equals("/push/tokens"))
            return PushTokens.list(this).toString();

        if (method.equals("POST") && path.equals("/push/register")) {
            JSONObject o = new JSONObject(body);
            PushTokens.add(this, o.getString("token"), o.optString("name", ""));
            return new JSONObject().put("ok", true).toString();
        }
        if (method.equals("POST") && path.equals("/push/unregister")) {
            PushTokens.remove(this, new JSONObject(body).getString("token"));
            return new JSONObject().put("ok", true).toString();
        }

        // The text after "/alarm/" is the operation name, e.g. "/alarm/arm" gives "arm".
        if (method.equals("POST") && path.startsWith("/alarm/"))
            return alarm(path.substring(7), new JSONObject(body));

        if (method.equals("GET") && path.equals("/intercom/reg"))
            return IntercomWatch.reg().toString();

        // Bell status: GPIO-i15 state, listener service, last press and last start
        if (method.equals("GET") && path.equals("/bell")) {
            int g = GpioHelper.read(BellKeeper.PORT, BellKeeper.PIN);
            return new JSONObject()
                .put("serviceRunning", BellKeeper.running(this))
                .put("gpio", g)
                .put("lastPress", BellKeeper.lastPress)
                .put("lastStart", BellKeeper.lastStart)
                .toString();
        }

        if (method.equals("GET") && path.equals("/intercom"))
            return IntercomWatch.json().toString();

        // A null result from hangup means nothing was ringing; the refusal still carries the
        // current intercom state.
        if (method.equals("POST") && path.equals("/intercom/hangup"))
            return IntercomWatch.hangup() != null
                ? new JSONObject().put("ok", true).put("intercom", IntercomWatch.json()).toString()
                : "!" + new JSONObject().put("error", "Çalan bir kapı zili yok").put("intercom", IntercomWatch.json()).toString();

        if (method.equals("GET") && path.equals("/wifi"))
            return WifiControl.list(this).toString();

        if (method.equals("POST") && path.equals("/wifi/connect")) {
            JSONObject o = new JSONObject(body);
            // A false result from connect is answered with 409; on success, the current job is
            // returned.
            if (!WifiControl.connect(this, o.getString("ssid"), o.optString("password", "")))
                return "!" + new JSONObject().put("error", "Zaten bir bağlantı denemesi sürüyor").toString();
            return new JSONObject().put("started", true).put("job", WifiControl.job()).toString();
        }

        if (method.equals("GET") && path.equals("/adb"))
            return adb().toString();

        if (method.equals("POST") && path.equals("/adb")) {
            JSONObject o = new JSONObject(body);
            // Toggling network ADB requires the same PIN check as the alarm operations.
            if (!pinOk(o.optString("pin", "")))
                return "!" + new JSONObject().put("error", "Parola yanlış").toString();
            // Enabling writes the /data/adbtcp marker, sets port 5555 and restarts adbd; disabling
            // removes the marker and sets the port to -1.
            CloudflaredService.su(o.getBoolean("enabled")
                ? "echo 1 > /data/adbtcp; setprop service.adb.tcp.port 5555; stop adbd; start adbd"
                : "busybox rm -f /data/adbtcp; setprop service.adb.tcp.port -1; stop adbd; start adbd");
            // The pause gives adbd time to restart before adb() reads its state back.
            try { Thread.sleep(1500); } catch (Exception e) {}
            return adb().toString();
        }

        return null;
    }

    /**
     * Long-poll: block up to `timeout` seconds (1..60) until AlarmService has
     * events newer than `after` ms, then return all of them together with the
     * current time and the intercom state. The caller re-polls from `now`.
     */
    String waitEvents() throws Exception {
        // A non-numeric value throws NumberFormatException, which handle turns into a 400.
        long after = Long.parseLong(param("after", "0"));
        long sec = Long.parseLong(param("timeout", "25"));
        // Clamped to 1..60 s; e.g. timeout=0 becomes 1 and timeout=120 becomes 60.
        sec = Math.min(60, Math.max(1, sec));
        long deadline = System.currentTimeMillis() + sec * 1000;

        JSONArray evs = new JSONArray();
        // The list is scanned while holding its monitor; wait releases that monitor so other
        // threads can append and notify.
        synchronized (AlarmService.EVENTS) {
            while (true) {
                // Each pass rescans the whole list, but the loop breaks as soon as any match is
                // found, so no event is added twice.
                for (String[] e : AlarmService.EVENTS) {
                    long t = Long.parseLong(e[0]);
                    if (t > after)
                        evs.put(new JSONObject().put("t", t).put("kind", e[1]).put("text", e[2]));
                }
                long left = deadline - System.currentTimeMillis();
                // Breaking when left is 0 or less comes before wait, because wait(0) would block
                // with no time limit.
                if (evs.length() > 0 || left <= 0) break;
                AlarmService.EVENTS.wait(left);
            }
        }
        // "now" is read after the scan, so a caller that passes it back as "after" gets only
        // events recorded later.
        return new JSONObject().put("now", System.currentTimeMillis()).put("events", evs)
            .put("intercom", IntercomWatch.json()).toString();
    }

    boolean pinOk(String pin) {
        // A result of 0 counts as a correct PIN; "telefon" is passed through as the channel name.
        return AlarmService.checkPin(this, pin, "telefon") == 0;
    }

    /** Returns a business refusal via "!" prefix, null for an unknown op. */
    String alarm(String op, JSONObject b) throws Exception {
        // The lockout is checked before the PIN, so no PIN is checked during a lockout. Example:
        // 90,000 ms remaining gives 90000/60000 + 1 = 2 minutes.
        if (System.currentTimeMillis() < AlarmService.lockUntil)
            return "!" + new JSONObject().put("error",
                "Çok fazla yanlış parola — " + ((AlarmService.lockUntil - System.currentTimeMillis()) / 60000 + 1) + " dk bekleyin").toString();

        if (!pinOk(b.optString("pin", ""))) {
            return "!" + new JSONObject().put("error", "Parola yanlış").toString();
        }

        SharedPreferences p = getSharedPreferences("evsec", MODE_PRIVATE);
        if (op.equals("engine")) {
            boolean on = b.getBoolean("on");
            AlarmService.setEnabled(this, on);
            AlarmService.event(on ? "arm" : "disarm",
                on ? "Güvenlik motoru açıldı (telefon)" : "Güvenlik motoru kapatıldı (telefon)");
        } else if (op.equals("arm")) {
            // Arming is refused while the engine switch stored under "enabled" is off.
            if (!p.getBoolean("enabled", false))
                return "!" + new JSONObject().put("error", "Önce güvenlik motorunu açın").toString();
            AlarmService.arm(this);
        } else if (op.equals("disarm")) {
            AlarmService.disarm(this);
        } else if (op.equals("bypass")) {
            int z = b.getInt("zone");
            // Only zones 0..3 exist, matching the four zones that status reports; the thrown
            // message becomes a 400 body.
            if (z < 0 || z > 3) throw new Exception("bölge yok");
            p.edit().putBoolean("bypass_" + z, b.getBoolean("on")).commit();
        } else if (op.equals("pin")) {
            String np = b.optString("newPin", "");
            // The new PIN must be 4 to 8 digits.
            if (!np.matches("[0-9]{4,8}"))
                return "!" + new JSONObject().put("error", "Yeni parola 4-8 rakam olmalı").toString();
            p.edit().putString("pass", np).commit();
            AlarmService.event("pin", "Alarm parolası değiştirildi (telefon)");
        } else if (op.equals("check")) {
            // just validated above
        } else {
            // An unknown operation gives 404, but only after the lockout and PIN checks have
            // passed.
            return null;
        }
        // Successful operations, including "check", answer with the full status plus ok.
        return status(this).put("ok", true).toString();
    }

    JSONObject adb() throws Exception {
        // Each su result may be null; it is trimmed before comparison.
        String port = CloudflaredService.su("getprop service.adb.tcp.port");
        String boot = CloudflaredService.su("busybox test -f /data/adbtcp && echo 1");
        // Enabled means the port prop is 5555 AND adbd is running.
        String svc = CloudflaredService.su("getprop init.svc.adbd");
        String p = port == null ? "" : port.trim();
        JSONObject r = new JSONObject()
            .put("enabled", p.equals("5555") && svc != null && svc.trim().equals("running"))
            .put("persistent", boot != null && boot.trim().equals("1"));
        try {
            WifiInfo wi = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo();
            // If WiFi info cannot be read, "address" is left out.
            r.put("address", WifiControl.ipToString(wi.getIpAddress()) + ":5555");
        } catch (Exception e) {}
        return r;
    }

    /**
     * Codes 1–4 map to names; any other value is reported as "disabled".
     */
    static String stateName(int s) {
        switch (s) {
            case 2: return "armed";
            case 1: return "disarmed";
            case 3: return "entry";
            case 4: return "alarm";
            default: return "disabled";
        }
    }

    static JSONObject status(Context c) throws Exception {
        SharedPreferences p = c.getSharedPreferences("evsec", MODE_PRIVATE);
        JSONObject o = new JSONObject();
        o.put("time", System.currentTimeMillis());
        o.put("uptimeSec", uptimeSec());
        o.put("city", readCfg("weather_city.txt", "Istanbul"));

        JSONObject alarm = new JSONObject();
        alarm.put("state", stateName(AlarmService.STATE));
        alarm.put("enabled", p.getBoolean("enabled", false));      // engine switch
        alarm.put("armed", p.getBoolean("armed", false));
        alarm.put("exitDelaySec", 20L);
        // True while the stored PIN is absent or still equals "123456".
        alarm.put("defaultPin", p.getString("pass", "123456").equals("123456"));
        alarm.put("zone", AlarmService.alarmZoneName);
        // Remaining countdown, only while in the entry state.
        long left = AlarmService.countdownUntil - System.currentTimeMillis();
        // Example: in state 3 with countdownUntil 12,500 ms ahead, this gives 12; in other states
        // it gives 0.
        alarm.put("countdownSec", (AlarmService.STATE == 3 && left > 0) ? left / 1000 : 0);
        o.put("alarm", alarm);

        JSONArray zones = new JSONArray();
        AlarmZone[] zs = AlarmService.ZONES;
        // At most four zones are reported. A negative LAST entry means no reading yet, so "known"
        // and "tripped" are false.
        if (zs != null) for (int i = 0; i < zs.length && i < 4; i++) {
            AlarmZone z = zs[i];
            int last = AlarmService.LAST[i];
            // A zone counts as bypassed if either its own flag or the stored "bypass_i" preference
            // is set.
            boolean bypassed = z.isBypassed || p.getBoolean("bypass_" + i, false);
            JSONObject zo = new JSONObject()
                .put("name", z.name)
                .put("type", z.is24Hours ? "24h" : (z.isDelayed ? "delayed" : "instant"))
                .put("bypassed", bypassed)
                .put("known", last >= 0)
                .put("tripped", last >= 0 && z.isTripped(last));
            zones.put(zo);
        }
        o.put("zones", zones);

        JSONArray pw = new JSONArray();
        for (int pin : GpioHelper.POWER_PINS)
            pw.put(GpioHelper.read(GpioHelper.PORT, pin));
        o.put("power", pw);

        // Event log from AlarmService's in-memory list.
        JSONArray ev = new JSONArray();
        // This uses the same monitor as waitEvents, so the copy cannot interleave with appends
        // made under that lock.
        synchronized (AlarmService.EVENTS) {
            for (String[] e : AlarmService.EVENTS)
                ev.put(new JSONObject()
                    .put("t", Long.parseLong(e[0]))
                    .put("kind", e[1])
                    .put("text", e[2]));
        }
        o.put("events", ev);

        // If the intercom state fails, the key is left out instead of failing the whole status.
        try { o.put("intercom", IntercomWatch.json()); } catch (Exception e) {}

        JSONObject net = new JSONObject();
        try {
            WifiInfo wi = ((WifiManager) c.getSystemService(WIFI_SERVICE)).getConnectionInfo();
            net.put("wifiRssi", wi.getRssi());
            net.put("wifiSsid", wi.getSSID());
        } catch (Exception e) {}
        net.put("tunnel", CloudflaredService.RUNNING);
        o.put("net", net);
        return o;
    }

    /**
     * Returns the trimmed first line of the file in CFG_DIR, or def when the file is missing, its
     * first line is blank, or reading fails.
     */
    static String readCfg(String name, String def) {
        try {
            File f = new File(HomeActivity.CFG_DIR, name);
            if (!f.exists()) return def;
            BufferedReader r = new BufferedReader(new FileReader(f));
            String s = r.readLine();
            r.close();
            return s == null || s.trim().length() == 0 ? def : s.trim();
        } catch (Exception e) { return def; }
    }

    static long uptimeSec() {
        try {
            BufferedReader r = new BufferedReader(new FileReader("/proc/uptime"));
            // The first field of /proc/uptime is seconds with a fraction, truncated here; -1
            // signals failure.
            long s = (long) Double.parseDouble(r.readLine().split(" ")[0]);
            r.close();
            return s;
        } catch (Exception e) { return -1; }
    }
}
