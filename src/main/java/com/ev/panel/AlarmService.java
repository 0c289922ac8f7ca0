/*
 * Watches the four alarm zones on the board's GPIO inputs and keeps the security state that the
 * pages, the badge and the local API read from its static fields. The engine switch, the armed
 * flag, the PIN and the per-zone bypass flags live in the "evsec" preferences. A worker thread
 * samples the zones twice a second: while the engine is on a tripped 24-hour zone raises the
 * alarm; while armed, after the exit delay, a delayed zone starts the entry countdown and an
 * instant zone raises the alarm at once. While the engine is on and disarmed, the entry door
 * opening asks whether to arm (ArmPromptActivity). Every change is logged in EVENTS.
 */
package com.ev.panel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class AlarmService extends Service {
    /** 0 devre dışı, 1 çözülü, 2 kurulu, 3 giriş geri sayımı, 4 alarm */
    public static volatile int STATE = 0;
    public static volatile long countdownUntil = 0;
    public static volatile String alarmZoneName = "";
    public static volatile long lockUntil = 0;
    static final char PORT = 'i';
    static final long EXIT_DELAY = 20000, ENTRY_DELAY = 30000, LOCK_TIME = 5 * 60000;
    static final int MAX_WRONG = 5;
    public static final AlarmZone[] ZONES = {
        new AlarmZone("Giriş kapısı", 11, true, false, false, true, false),
        new AlarmZone("Salon hareket", 12, true, false, false, false, false),
        new AlarmZone("Pencereler", 13, true, false, false, false, false),
        new AlarmZone("Duman / gaz", 14, true, false, true, false, false),
    };
    public static final int[] LAST = {-1, -1, -1, -1};
    /** {zaman ms, tür, metin}; event() ekler ve bekleyenleri uyandırır. */
    public static final List<String[]> EVENTS = new ArrayList<String[]>();
    static volatile long armedAt = 0;
    static int wrong = 0;
    private volatile boolean alive = true;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        final Context app = getApplicationContext();
        new Thread(new Runnable() { public void run() {
            while (alive) {
                try { step(app); } catch (Exception e) {}
                CloudflaredService.sleep(500);
            }
        }}, "alarm-watch").start();
    }

    @Override public int onStartCommand(Intent i, int f, int s) { return START_STICKY; }
    @Override public void onDestroy() { alive = false; super.onDestroy(); }

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("evsec", MODE_PRIVATE); }

    public static void event(String kind, String text) {
        synchronized (EVENTS) {
            EVENTS.add(new String[] { String.valueOf(System.currentTimeMillis()), kind, text });
            if (EVENTS.size() > 200) EVENTS.remove(0);
            EVENTS.notifyAll();
        }
    }

    public static synchronized void setEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("enabled", on).putBoolean("armed", false).commit();
        countdownUntil = 0; alarmZoneName = "";
        STATE = on ? 1 : 0;
    }

    public static synchronized void arm(Context c) {
        prefs(c).edit().putBoolean("armed", true).commit();
        armedAt = System.currentTimeMillis();
        STATE = 2;
        event("arm", "Alarm kuruldu (" + EXIT_DELAY / 1000 + " sn çıkış süresi)");
    }

    public static synchronized void disarm(Context c) {
        prefs(c).edit().putBoolean("armed", false).commit();
        countdownUntil = 0; alarmZoneName = "";
        STATE = prefs(c).getBoolean("enabled", false) ? 1 : 0;
        event("disarm", "Alarm çözüldü");
    }

    /** 0 doğru, 1 yanlış, 2 kilitli. Üst üste MAX_WRONG yanlış parola girişi LOCK_TIME kilitler. */
    public static synchronized int checkPin(Context c, String pin, String source) {
        if (System.currentTimeMillis() < lockUntil) return 2;
        if (prefs(c).getString("pass", "123456").equals(pin)) { wrong = 0; return 0; }
        if (++wrong >= MAX_WRONG) {
            wrong = 0;
            lockUntil = System.currentTimeMillis() + LOCK_TIME;
            event("pin", "Çok fazla yanlış parola (" + source + ") — giriş kilitlendi");
            return 2;
        }
        event("pin", "Yanlış parola (" + source + ")");
        return 1;
    }

    static synchronized void step(Context c) {
        SharedPreferences p = prefs(c);
        boolean enabled = p.getBoolean("enabled", false), armed = p.getBoolean("armed", false);
        long now = System.currentTimeMillis();
        for (int i = 0; i < ZONES.length; i++) {
            AlarmZone z = ZONES[i];
            int was = LAST[i], v = GpioHelper.read(PORT, z.pin);
            LAST[i] = v;
            if (!enabled || z.isBypassed || p.getBoolean("bypass_" + i, false) || !z.isTripped(v)) continue;
            if (STATE == 4) continue;
            if (z.is24Hours) raise(z.name);
            else if (armed && now >= armedAt + EXIT_DELAY) {
                if (!z.isDelayed) raise(z.name);
                else if (STATE != 3) {
                    STATE = 3; alarmZoneName = z.name; countdownUntil = now + ENTRY_DELAY;
                    event("entry", "Giriş: " + z.name + " — " + ENTRY_DELAY / 1000 + " sn içinde çözün");
                }
            } else if (!armed && z.isDelayed && was >= 0 && !z.isTripped(was)) {
                c.startActivity(new Intent(c, ArmPromptActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        if (STATE == 3 && now >= countdownUntil) raise(alarmZoneName);
        if (STATE != 3 && STATE != 4) STATE = !enabled ? 0 : armed ? 2 : 1;
        if (!enabled) { STATE = 0; countdownUntil = 0; }
    }

    static void raise(String zone) {
        STATE = 4; alarmZoneName = zone; countdownUntil = 0;
        event("alarm", "ALARM: " + zone);
    }
}
