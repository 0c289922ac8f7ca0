/*
 * start is synchronized and sets started, so only the first call creates the daemon "fork-guard"
 * thread. The first-seen map is rebuilt on every scan from the children still matching and under
 * the limit, so exited or killed pids drop out of it.
 */
package com.ev.panel;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

/**
 * Kills forked children of this process that never exec'd.
 *
 * Every 2 seconds /proc is scanned for processes whose parent is our pid and
 * whose cmdline still starts with our package name (i.e. a fork that still runs
 * our own image). Such a child that is still there after more than 4 seconds
 * is hard-killed (SIGKILL).
 */
public final class ForkGuard {
    private static boolean started;

    public static synchronized void start() {
        if (started) return;
        started = true;
        Thread t = new Thread(new Runnable() { @Override public void run() { loop(); } }, "fork-guard");
        t.setDaemon(true);
        t.start();
    }

    private static void loop() {
        int me = android.os.Process.myPid();
        // pid -> first time seen as a stuck child
        HashMap<Integer, Long> seen = new HashMap<Integer, Long>();
        while (true) {
            try {
                long now = System.currentTimeMillis();
                HashMap<Integer, Long> nextSeen = new HashMap<Integer, Long>();
                String[] pids = new File("/proc").list();
                if (pids != null)
                    for (String name : pids) {
                        // Only numeric /proc entries name processes; all other entries are
                        // skipped.
                        if (name.length() == 0 || name.charAt(0) < '0' || name.charAt(0) > '9') continue;
                        int pid;
                        try { pid = Integer.parseInt(name); } catch (Exception e) { continue; }
                        if (pid == me) continue;
                        // /proc/<pid>/stat field 4 (ppid) is the 2nd field after the ")"
                        // that closes the comm field
                        String stat = read("/proc/" + name + "/stat");
                        if (stat == null) continue;
                        // lastIndexOf is used because the comm name can itself contain ')'.
                        // Example: "812 (a) b) S 640 ..." leaves "S", "640" after ") ", so f[1] is
                        // parent pid 640.
                        int rp = stat.lastIndexOf(')');
                        if (rp < 0) continue;
                        String[] f = stat.substring(rp + 2).split(" ");
                        if (f.length < 2) continue;
                        int ppid;
                        try { ppid = Integer.parseInt(f[1]); } catch (Exception e) { continue; }
                        if (ppid != me) continue;
                        String cmd = read("/proc/" + name + "/cmdline");
                        // cmdline is NUL-separated, so startsWith compares only the start of the
                        // first argument. A child that exec'd another program stops matching.
                        if (cmd == null || !cmd.startsWith("com.ev.panel")) continue;
                        Long first = seen.get(pid);
                        if (first == null) first = now;
                        // Each scan is 2 s of sleep plus scan time apart. A child first seen at
                        // t=0 is kept on the next scan and is usually just over 4000 ms old on the
                        // one after.
                        if (now - first > 4000L) {
                            Log.w("ForkGuard", "takılı fork çocuğu öldürülüyor: " + pid);
                            android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL);
                        } else {
                            nextSeen.put(pid, first);
                        }
                    }
                // Killed children are not carried over; only children still under the limit stay
                // in the map.
                seen = nextSeen;
            } catch (Throwable t) { /* never let the guard die */ }
            try { Thread.sleep(2000); } catch (Exception ignored) {}
        }
    }

    private static String read(String path) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            // A single read of up to 512 bytes; anything longer is cut off, which still covers the
            // fields used here.
            byte[] b = new byte[512];
            int n = in.read(b);
            if (n <= 0) return null;
            // ISO-8859-1 maps each byte to one char, so any bytes decode without failing.
            return new String(b, 0, n, "ISO-8859-1");
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }
}
