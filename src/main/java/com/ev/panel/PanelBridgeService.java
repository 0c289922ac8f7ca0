/*
 * Keeps at most one PanelAgent reference running on a daemon thread, configured from the
 * "evbridge" preferences. Both service creation and configure go through startAgent, which always
 * calls stopAgent first. Both methods are synchronized on the class, so the static fields end up
 * pointing at the most recently started agent.
 */
package com.ev.panel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Runs the bridge agent (PanelAgent) on a daemon thread, using the host,
 * port, secret and agent id stored in the "evbridge" preferences.
 */
public class PanelBridgeService extends Service {
    public static final String PREFS = "evbridge";
    static PanelAgent agent;
    static Thread thread;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        startAgent(this);
    }

    @Override public int onStartCommand(Intent i, int f, int s) { return START_STICKY; }

    @Override public void onDestroy() {
        super.onDestroy();
        stopAgent();
    }

    /**
     * Without a host or secret, it records an error in LASTERR and starts nothing. The port
     * defaults to 7443, and a missing or blank id becomes "panel-home".
     */
    static synchronized void startAgent(Context c) {
        stopAgent();
        SharedPreferences p = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        String host = p.getString("host", "").trim();
        int port = p.getInt("port", 7443);
        String secret = p.getString("secret", "").trim();
        String id = p.getString("agent", "panel-home").trim();
        if (host.length() == 0 || secret.length() == 0) {
            PanelAgent.LASTERR = "yapılandırılmadı";
            return;
        }
        agent = new PanelAgent(host, port, secret, id.length() == 0 ? "panel-home" : id);
        thread = new Thread(agent, "panel-agent");
        // As a daemon thread, it does not keep the process alive by itself.
        thread.setDaemon(true);
        thread.start();
    }

    static synchronized void stopAgent() {
        try { if (agent != null) agent.stop(); } catch (Exception e) {}
        agent = null;
        thread = null;
        // Cleared here so the flag never reports a connection for an agent that has been dropped.
        PanelAgent.CONNECTED = false;
    }

    /** Persist config and (re)start. */
    public static void configure(Context c, String host, int port, String secret, String agentId) {
        // commit writes synchronously, so startAgent below reads the new values. If startService
        // creates the service, its onCreate also calls startAgent, but the stop-first rule leaves
        // only the latest agent referenced.
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString("host", host).putInt("port", port)
            .putString("secret", secret).putString("agent", agentId).commit();
        // Start the service (which starts the agent); restart the agent now so
        // new settings take effect immediately.
        c.startService(new Intent(c, PanelBridgeService.class));
        startAgent(c);
    }

    public static boolean configured(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        // Uses the same host-and-secret test as startAgent.
        return p.getString("host", "").trim().length() > 0
            && p.getString("secret", "").trim().length() > 0;
    }
}
