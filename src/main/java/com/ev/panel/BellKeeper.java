/*
 * Keeps an external bell service running and turns doorbell presses into alarm events, using two
 * background threads that start together. The guard thread waits 20 s, then every 60 s checks
 * whether the service is in ActivityManager's running list and, if not, starts it with am through
 * root, storing the time and output in lastStart. The watcher thread samples one GPIO pin through
 * GpioHelper every 100 ms and reports falling edges to AlarmService.event. lastPress and lastStart
 * are volatile, so their latest values are visible to code reading them from other threads.
 */
package com.ev.panel;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Doorbell supervisor.
 *   - every 60s, if the vendor BellService is NOT in the running list, start it via su
 *   - poll the bell GPIO (port 'i', pin 15) every 100ms; a 1 -> 0 transition is a press,
 *     reported to AlarmService at most once per 15s burst.
 */
public class BellKeeper {

    static final char PORT = 'i';
    static final int PIN = 15;
    static final String PKG = "com.videocom.gui";
    static final String SVC = "com.videocom.bell.BellService";

    static volatile long lastPress = 0;
    static volatile String lastStart = ""; // diagnostics: "<ts> <am output>"

    /**
     * Guarded by the synchronized start method, so repeated or concurrent calls start the two
     * threads only once per process.
     */
    private static boolean started = false;

    public static synchronized void start(Context ctx) {
        if (started) return;
        started = true;
        // The application context is kept because both loops run for the life of the process.
        final Context app = ctx.getApplicationContext();

        // 1) bell-service guard loop
        new Thread(new Runnable() {
            public void run() {
                // give the boot its own breathing room before first start attempt
                CloudflaredService.sleep(20000);
                while (true) {
                    // Throwable is caught so a failing check never ends the guard loop.
                    try { ensure(app); } catch (Throwable ignored) {}
                    CloudflaredService.sleep(60000);
                }
            }
        }, "bell-keeper").start();

        // 2) press watcher
        new Thread(new Runnable() {
            public void run() { watch(); }
        }, "bell-watch").start();
    }

    static boolean running(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks through up to 200 running services; a match needs both the package and the class
        // name.
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(200);
        if (list != null) for (ActivityManager.RunningServiceInfo s : list)
            if (s.service != null && PKG.equals(s.service.getPackageName())
                    && SVC.equals(s.service.getClassName())) return true;
        return false;
    }

    static void ensure(Context ctx) {
        if (running(ctx)) return;
        // start the vendor service explicitly through su
        String r = CloudflaredService.su(
                "export LD_LIBRARY_PATH=/vendor/lib:/system/lib;"
                + " am startservice -n " + PKG + "/" + SVC);
        // Records the attempt time in milliseconds and the trimmed output, or the text null when
        // su returned null.
        lastStart = System.currentTimeMillis() + " " + (r == null ? "null" : r.trim());
    }

    // Falling-edge detector (1 -> 0 = press). Presses within 15s of the previous
    // one are treated as the same burst; negative reads (errors) are ignored.
    static void watch() {
        // The first read seeds last, so a pin already at 0 at startup does not count as a press.
        int last = GpioHelper.read(PORT, PIN);
        while (true) {
            int now = GpioHelper.read(PORT, PIN);
            if (now == 0 && last == 1) {
                long ts = System.currentTimeMillis();
                // lastPress moves on every edge, so presses at 0 s, 10 s and 20 s raise only one
                // event, since each falls within 15 s of the one before it.
                if (ts - lastPress > 15000) { // burst: tek zil, tek bildirim
                    AlarmService.event("doorbell", "Kapı zili: Daire kapısı");
                }
                lastPress = ts;
            }
            // An error read keeps the previous level, so the reads 1, -1, 0 still count as a
            // press.
            if (now >= 0) last = now;
            CloudflaredService.sleep(100);
        }
    }
}
