/*
 * Tracks intercom calls by sending raw Binder transactions to an external SIP service, and can
 * reject an incoming ring. start binds once, listens for a call-changed broadcast and runs a
 * polling loop; the broadcast, the service connection and the loop all call refresh, which is
 * synchronized. refresh decodes the call list by hand and updates static volatile fields that
 * describe the current call, logging doorbell and call events through AlarmService. hangup, reg
 * and json read or act on that shared state for other callers.
 */
package com.ev.panel;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Diyafon çağrı izleme + zil susturma, doğrudan CSipSimple ISipService IPC üzerinden.
 * Servise bağlanır, "com.csipsimple.service.CALL_CHANGED" broadcast'ini dinler ve
 * çağrı listesini periyodik olarak yoklar.
 */
public class IntercomWatch {

    /**
     * Interface token written first in each transaction; the service checks it before reading
     * arguments.
     */
    static final String DESC =
        "com.csipsimple.api.ISipService";

    /**
     * Transaction codes must match the service's method numbering; a wrong code calls a different
     * method or fails.
     */
    static final int TX_GETCALLS   = 23;   // getCalls()
    static final int TX_HANGUP     = 16;   // çağrıyı kapat (callId, kod)

    // Aktif sayılan çağrı durumları
    static final int ST_CALLING    = 1;    // giden cagri kuruluyor
    /**
     * refresh treats any state from ST_CALLING to ST_CONFIRMED as an active call.
     */
    static final int ST_INCOMING   = 2;    // gelen zil, beklemede
    static final int ST_EARLY      = 3;
    static final int ST_CONNECTING = 4;
    static final int ST_CONFIRMED  = 5;    // konusuluyor

    /**
     * Written only by refresh, under the class lock, and read without a lock by the polling loop
     * and json, hence volatile.
     */
    static volatile String state = "idle"; // idle | ringing | talking | calling | unknown
    static volatile String from  = "";
    static volatile long   since = 0;
    /**
     * A change of this id is how refresh tells a new call from the same call seen again.
     */
    static volatile int    callId = -1;    // aktif cagrinin ID'si; yoksa -1
    static volatile boolean incoming = false;
    /**
     * Set only when a new incoming call appears and not cleared when it ends, so json can report
     * the last ring after the call.
     */
    static volatile long   lastRingAt = 0;
    static volatile String lastRingFrom = "";
    /**
     * Set by hangup so that when the call ends refresh does not log it as missed.
     */
    static volatile boolean silencedByPhone = false;

    /**
     * Null while unbound; a null binder makes getCalls and hangup return null.
     */
    static volatile IBinder sip;
    private static Context app;
    private static boolean started = false;

    /**
     * A new connection stores the binder and starts a refresh at once, instead of waiting for the
     * next poll.
     */
    static final ServiceConnection CONN = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder b) { sip = b; kick(); }
        @Override public void onServiceDisconnected(ComponentName n) { sip = null; }
    };

    /** Bir kez baslat: servise bagla + broadcast'i dinle + aktif cagrida 1 sn, bostayken 5 sn'de bir yokla. */
    public static synchronized void start(Context c) {
        // The started flag and the method lock make repeated calls do nothing, so only one
        // receiver and one loop exist.
        if (started) return;
        started = true;
        // The application context is kept, not the caller's, so the stored context outlives the
        // activity or service that called start.
        app = c.getApplicationContext();
        bind();
        IntentFilter f = new IntentFilter("com.csipsimple.service.CALL_CHANGED");
        // Each call-changed broadcast starts an immediate refresh, so changes are seen without
        // waiting for the poll.
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent i) { kick(); }
        }, f);
        new Thread(new Runnable() { public void run() {
            while (true) {
                // The loop waits 5 seconds while idle or unknown and 1 second during a call, then
                // refreshes.
                try { Thread.sleep(state.equals("idle") || state.equals("unknown") ? 5000 : 1000); }
                catch (Exception e) {}
                refresh();
            }
        }}, "intercom-watch").start();
    }

    static void kick() {
        // Runs refresh on a new thread so the binder call stays off the calling thread; the class
        // lock makes overlapping refreshes run one after another.
        new Thread(new Runnable() { public void run() { refresh(); } }).start();
    }

    static void bind() {
        try {
            Intent i = new Intent("com.csipsimple.service.SipService");
            i.setPackage(HomeActivity.PKG_INTERCOM);
            // Flag 0 does not create the service, so the connection arrives only while the service
            // is running.
            app.bindService(i, CONN, 0);
        } catch (Exception e) {}
    }

    // --- Cagri listesi (getCalls) ---
    static class Call {
        int id, st; String remote; boolean in;
    }

    /**
     * Gives null when no service is connected, so callers can tell "not linked" apart from "no
     * calls".
     */
    static Call[] getCalls() throws Exception {
        IBinder b = sip;
        if (b == null) return null;
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        try {
            d.writeInterfaceToken(DESC);
            b.transact(TX_GETCALLS, d, r, 0);
            // Throws again any exception the service wrote back, before the reply is decoded.
            r.readException();
            return parseCalls(r);
        } finally { r.recycle(); d.recycle(); }
    }

    /** Cagri listesini Parcel'dan elle okur; yalnizca id, durum, uzak taraf ve yon
     *  tutulur, diger alanlar atlanir. */
    static Call[] parseCalls(Parcel r) {
        // A negative count means a null list and gives an empty array.
        int n = r.readInt();
        if (n < 0) return new Call[0];
        // Slots left null are those whose entry was marked null; refresh skips them.
        Call[] arr = new Call[n];
        for (int i = 0; i < n; i++) {
            // Each entry starts with a flag; zero marks a null entry with no fields after it.
            if (r.readInt() == 0) continue;
            Call c = new Call();
            // Every field must be read in the exact order the service writes it; one read too many
            // or too few misreads every later field and entry.
            r.readInt();                                        // kullanilmiyor
            c.id = r.readInt();
            c.st = r.readInt();
            r.readInt();                                        // kullanilmiyor
            c.remote = r.readString();                          // uzak taraf
            // The direction flag decides between "ringing" and "calling", and whether an ended
            // call counts as a missed ring.
            c.in = r.readInt() == 1;                            // 1 == gelen
            r.readInt();
            r.readInt();
            r.readInt();
            r.readString();
            r.readLong();
            r.readInt();  r.readString();
            // The remaining fields are read only to move past them to the next entry.
            for (int k = 0; k < 7; k++) r.readInt();
            arr[i] = c;
        }
        return arr;
    }

    // --- Polling ---
    static synchronized void refresh() {
        Call[] all = null;
        try { all = getCalls(); } catch (Exception e) {}
        // A failed or unlinked query leaves the state as it was, unless the binder is gone, which
        // sets "unknown".
        if (all == null) { if (sip == null) state = "unknown"; return; }
        // Gelen zil onceliklidir; yoksa son taranan aktif cagri.
        Call on = null;
        for (Call c : all) {
            if (c == null) continue;
            // The last active call found wins, but the first incoming one stops the scan; with an
            // outgoing call in talk and then an incoming ring, the ring is chosen.
            if (c.st >= ST_CALLING && c.st <= ST_CONFIRMED) {
                on = c;
                if (c.in) break;
            }
        }
        String prev = state;
        if (on == null) {
            // Cagri sona erdi: hem konusma HEM zil senaryosu icin.
            if (!prev.equals("idle") && !prev.equals("unknown")) {
                if (prev.equals("talking")) AlarmService.event("intercom", "Diyafon görüşmesi bitti");
                else if (incoming && !silencedByPhone) AlarmService.event("intercom", "Zil sustu (cevapsız / panelden kapatıldı)");
            }
            // All fields of the call are reset together so that json does not show details of a
            // call that has ended.
            state = "idle"; callId = -1; from = ""; since = 0; incoming = false;
            silencedByPhone = false;
            return;
        }
        String s;
        // A confirmed call is "talking" in either direction; otherwise the direction picks
        // "ringing" or "calling".
        if (on.st == ST_CONFIRMED) s = "talking";
        else if (on.in) s = "ringing";
        else s = "calling";
        // A different id means a new call, even if the old one was never seen ending.
        if (on.id != callId) {
            // YENİ CAGRI
            callId = on.id; since = System.currentTimeMillis();
            incoming = on.in; from = name(on.remote);
            silencedByPhone = false;
            if (on.in) {
                // Every new incoming call records the last ring and logs a doorbell event once,
                // not once per poll.
                lastRingAt = since; lastRingFrom = from;
                AlarmService.event("doorbell", "Kapı zili: " + from);
            }
        } else if (s.equals("talking") && !prev.equals("talking") && on.in) {
            // Logged once, on the change from ringing to talking on the same incoming call.
            AlarmService.event("intercom", "Diyafon panelden cevaplandı");
        }
        state = s;
    }

    /** "Display Name" <sip:user@host> → Display Name; yoksa sip: kullanici adi. */
    static String name(String remote) {
        if (remote == null) return "Bilinmeyen";
        // q2 is looked for only after an opening quote, and q2 > q1 + 1 skips empty quotes;
        // "\"Door\" <sip:101@host>" gives Door.
        int q1 = remote.indexOf('"'), q2 = q1 >= 0 ? remote.indexOf('"', q1 + 1) : -1;
        if (q1 >= 0 && q2 > q1 + 1) return remote.substring(q1 + 1, q2).trim();
        int lt = remote.indexOf("sip:");
        // Without quotes the user part after "sip:" is taken; "<sip:101@host>" gives 101, and with
        // no '@' everything after "sip:" is kept.
        if (lt >= 0) { int at = remote.indexOf('@', lt); return remote.substring(lt + 4, at > lt ? at : remote.length()); }
        return remote.trim();
    }

    /** Calan gelen zili 486 koduyla kapatir. Yalnizca "ringing" durumunda gelen
     *  cagrida calisir; servisin donusunu, aksi halde null doner. */
    static synchronized String hangup() throws Exception {
        // Refreshes first so the decision uses the current call and not a state that may be a
        // second old.
        refresh();
        // Only an incoming call that is still ringing can be rejected; other states give null and
        // nothing is sent.
        if (!state.equals("ringing") || !incoming || callId < 0) return null;
        IBinder b = sip;
        if (b == null) return null;
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        try {
            d.writeInterfaceToken(DESC);
            d.writeInt(callId);
            // The arguments must follow the service's order, call id first and then the status
            // code.
            d.writeInt(486);   // Busy Here
            b.transact(TX_HANGUP, d, r, 0);
            r.readException();
            // The service's integer reply is returned as text; the phone-silenced flag is set only
            // when the transaction did not throw.
            int ret = r.readInt();
            silencedByPhone = true;
            AlarmService.event("intercom", "Zil telefondan susturuldu (" + from + ")");
            return String.valueOf(ret);
        } finally { r.recycle(); d.recycle(); }
    }

    /** Kayit statüsü — CSipSimple'ın kendi content provider'i. */
    static JSONArray reg() throws Exception {
        JSONArray out = new JSONArray();
        // Each status row becomes one JSON object keyed by column names, with every value read as
        // a string.
        Cursor c = app.getContentResolver().query(Uri.parse("content://com.csipsimple.db/accounts_status"), null, null, null, null);
        // A null cursor, for example when the provider is not installed, gives an empty array.
        if (c == null) return out;
        try {
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++)
                    o.put(c.getColumnName(i), c.getString(i));
                out.put(o);
            }
        } finally { c.close(); }
        return out;
    }

    /**
     * Each field is read on its own, so a refresh running at the same time can mix values from two
     * updates.
     */
    static JSONObject json() throws Exception {
        JSONObject o = new JSONObject();
        o.put("state", state);
        o.put("from", from);
        o.put("since", since);
        // Reports whether a binder is held, not whether the service still answers.
        o.put("linked", sip != null);
        o.put("lastRingAt", lastRingAt);
        o.put("lastRingFrom", lastRingFrom);
        return o;
    }
}
