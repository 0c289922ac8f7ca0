/*
 * Static helpers shared by the panel tests. STATE is a folder that the code under test reads and
 * writes (gpio inputs and outputs, reboot, sip_calls); reset() empties it and points the config
 * addresses at 127.0.0.1. idle() only moves the Robolectric main looper's clock, so await() also
 * sleeps in real time for work done on other threads. find(), tap() and texts() walk only visible
 * views. call() and ok() send requests to the local API on port 8090.
 */
package com.ev.panel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the panel's tests: a clean state folder, GPIO inputs, the main looper, screen text. */
final class Panel {
    /**
     * If PANEL_STATE is unset, getenv returns null and the File constructor throws
     * NullPointerException when this class loads.
     */
    static final File STATE = new File(System.getenv("PANEL_STATE"));

    /** Empties the stand-ins' state and points the config folder's addresses at this machine. */
    static void reset() throws Exception {
        del(STATE);
        // The gpio subfolder is recreated at once, so gpio() and the code under test find it.
        new File(STATE, "gpio").mkdirs();
        File cfg = new File(HomeActivity.CFG_DIR);
        cfg.mkdirs();
        // The camera feeds and the network check then all address this machine.
        for (String f : new String[] {"cam_a_ip.txt", "cam_b_ip.txt", "net_check_ip.txt"}) write(new File(cfg, f), "127.0.0.1");
    }

    static void del(File f) {
        // listFiles gives null for a plain or missing file, so recursion stops there; delete
        // failures are ignored.
        File[] in = f.listFiles();
        if (in != null) for (File c : in) del(c);
        f.delete();
    }

    static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        // Overwrites the file and adds a newline, so readers may need trim().
        Files.write(f.toPath(), (s + "\n").getBytes("UTF-8"));
    }

    static String read(String name) throws Exception {
        File f = new File(STATE, name);
        // A missing file reads as "", so tests can poll for a file before it exists.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /**
     * gpio('i', 15, 1) writes "1\n" to STATE/gpio/i15.
     */
    static void gpio(char port, int pin, int v) throws Exception { write(new File(STATE, "gpio/" + port + pin), "" + v); }

    /**
     * Runs the tasks due within the window at once, without real waiting.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper in real time until the condition holds or the time is up. */
    static boolean await(BooleanSupplier ok, long ms) throws Exception {
        // Each round gives 50 ms of looper time and 50 ms of real sleep, so both main-thread tasks
        // and background threads advance. The last check after the deadline catches a condition
        // that became true during the final sleep.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle(50);
            if (ok.getAsBoolean()) return true;
        }
        return ok.getAsBoolean();
    }

    /** The shown view whose text is exactly this one, as a user finds a button. */
    static View find(View v, String text) {
        // A hidden view hides its whole subtree; the first match in depth-first order wins.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static void tap(android.app.Activity a, String... texts) {
        // A text that is not shown makes find return null and the click throw, which fails the
        // test.
        for (String t : texts) find(a.getWindow().getDecorView(), t).performClick();
        idle(10);
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        // Each TextView's text is followed by '|', so a screen with a clock and a badge reads like
        // "12:30|Güvenlik kapalı|".
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** "code body" of one request to the local API on 127.0.0.1:8090. */
    static String call(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8090" + path).openConnection();
            c.setRequestMethod(method);
            // A 20 s read timeout covers slow replies.
            c.setReadTimeout(20000);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
            }
            int code = c.getResponseCode();
            // Below 400 the body comes from the input stream, otherwise from the error stream,
            // giving for example "409 {...}".
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                return code + " " + new String(in.readAllBytes(), "UTF-8");
            }
        } catch (Exception e) { return "-1 " + e; }
    }

    static JSONObject ok(String method, String path, String body) throws Exception {
        String r = call(method, path, body);
        // The full reply is the failure message; the body starts after the 4 characters of "200 ".
        assertTrue(r, r.startsWith("200 "));
        return new JSONObject(r.substring(4));
    }
}
