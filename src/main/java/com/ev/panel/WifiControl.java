/*
 * Lists nearby Wi-Fi networks as JSON and switches the device to a chosen network on a background
 * thread, rolling back to the previous network if the new one fails. The static job fields are the
 * only shared state: connect sets them to "connecting", finish sets the outcome, and job and list
 * report them to a polling caller. doConnect first reuses or builds a network configuration, then
 * enables it, polls for a matching network id, a non-zero IP and an outbound TCP connection, and
 * on failure removes any configuration it added, puts back one it updated and re-enables the prior one.
 */
package com.ev.panel;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiControl {

    /**
     * Test window for the new network; with 2 s polls this allows roughly 22 checks before giving
     * up.
     */
    static final long TRY_MS = 45000L;
    /**
     * Volatile because these are written on the "wifi-switch" thread and read by callers of job or
     * list on other threads.
     */
    public static volatile String jobState = "idle"; // idle | connecting | ok | failed
    public static volatile String jobSsid = "";
    public static volatile String jobMsg = "";
    public static volatile long jobAt = 0;

    static String quote(String s) { return "\"" + s + "\""; }
    /**
     * Strips one pair of surrounding double quotes, so "\"Home\"" becomes "Home"; a lone quote
     * character is returned unchanged because the length must be at least 2, and null becomes "".
     */
    static String unquote(String s) {
        if (s == null) return "";
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) return s.substring(1, s.length() - 1);
        return s;
    }

    static WifiManager wifiManager(Context c) {
        return (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    static String ipToString(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    // --- Mevcut WiFi listesi + bağlı ağ ---
    public static JSONObject list(Context ctx) throws Exception {
        WifiManager wm = wifiManager(ctx);
        // The scan is only requested, not awaited, so the results read below may be from an
        // earlier scan; any exception from the request is ignored.
        try { wm.startScan(); } catch (Exception ignore) {}
        WifiInfo info = wm.getConnectionInfo();
        String currentSsid = info != null ? unquote(info.getSSID()) : "";

        // Kayıtlı ağlar
        HashMap<String, WifiConfiguration> saved = new HashMap<>();
        List<WifiConfiguration> cfgs = wm.getConfiguredNetworks();
        // Keyed by unquoted SSID so it matches the raw SSIDs in scan results; if two
        // configurations share an SSID, the later one wins.
        if (cfgs != null) for (WifiConfiguration c : cfgs) saved.put(unquote(c.SSID), c);

        // Görünür ağlar (SSID başına en güçlüsü)
        HashMap<String, ScanResult> best = new HashMap<>();
        List<ScanResult> results = wm.getScanResults();
        if (results != null) {
            for (ScanResult r : results) {
                if (r.SSID == null || r.SSID.length() == 0) continue;
                ScanResult prev = best.get(r.SSID);
                // Signal levels are negative dBm, so a larger value is stronger, e.g. -50 replaces
                // -70 for the same SSID.
                if (prev == null || r.level > prev.level) best.put(r.SSID, r);
            }
        }

        JSONArray arr = new JSONArray();
        for (ScanResult r : best.values()) {
            JSONObject o = new JSONObject();
            o.put("ssid", r.SSID);
            o.put("rssi", r.level);
            String caps = r.capabilities == null ? "" : r.capabilities;
            // Security is inferred only from the capabilities text; anything without "WPA" or
            // "WEP" is reported as open.
            o.put("secure", caps.contains("WPA") || caps.contains("WEP"));
            o.put("saved", saved.containsKey(r.SSID));
            o.put("current", r.SSID.equals(currentSsid));
            arr.put(o);
        }
        JSONObject res = new JSONObject();
        JSONObject cur = new JSONObject();
        cur.put("ssid", currentSsid);
        // Signal and IP are added only when connection info exists; otherwise "current" carries
        // just the SSID.
        if (info != null) {
            cur.put("rssi", info.getRssi());
            cur.put("ip", ipToString(info.getIpAddress()));
        }
        res.put("current", cur);
        res.put("networks", arr);
        res.put("job", job());
        return res;
    }

    public static JSONObject job() throws Exception {
        JSONObject o = new JSONObject();
        o.put("state", jobState);
        o.put("ssid", jobSsid);
        o.put("msg", jobMsg);
        o.put("t", jobAt);
        return o;
    }

    // --- Bağlanma: önce test, başarısızsa geri dön ---
    public static synchronized boolean connect(final Context ctx, final String ssid, final String password) {
        // Synchronized so two callers cannot both pass this check; it returns false while a job is
        // running, and only finish on the worker thread clears the "connecting" state.
        if ("connecting".equals(jobState)) return false;
        jobState = "connecting";
        jobSsid = ssid;
        jobMsg = "Bağlanılıyor…";
        jobAt = System.currentTimeMillis();
        // Runs on its own thread because doConnect can sleep for up to about 75 s across both wait
        // loops.
        new Thread(new Runnable() {
            @Override
            public void run() { doConnect(ctx, ssid, password); }
        }, "wifi-switch").start();
        return true;
    }

    static void doConnect(Context ctx, String ssid, String password) {
        WifiManager wm = wifiManager(ctx);
        WifiInfo before = wm.getConnectionInfo();
        // -1 marks "no previous network" and disables every restore step below.
        int prevNetId = before != null ? before.getNetworkId() : -1;
        String prevSsid = before != null ? unquote(before.getSSID()) : "";
        boolean addedNew = false;
        int netId = -1;
        WifiConfiguration existing = null;
        try {
            // Kayıtlı ağı bul ya da yeni ayar oluştur
            List<WifiConfiguration> cfgs = wm.getConfiguredNetworks();
            if (cfgs != null) for (WifiConfiguration c : cfgs) if (unquote(c.SSID).equals(ssid)) existing = c;

            // güvenlik türünü scan sonuçlarından bul
            String caps = "";
            List<ScanResult> results = wm.getScanResults();
            if (results != null) for (ScanResult r : results) if (ssid.equals(r.SSID)) caps = r.capabilities == null ? "" : r.capabilities;
            boolean hasPass = password != null && password.length() > 0;

            // A saved network is reused as-is only when no password is given; any password
            // rebuilds the configuration so the new key replaces the stored one.
            if (existing != null && !hasPass) {
                netId = existing.networkId;
            } else {
                WifiConfiguration conf = new WifiConfiguration();
                conf.SSID = quote(ssid);
                // WPA from the scan takes priority, then WEP; if the network was not in the scan
                // but a password was given, WPA-PSK is assumed, otherwise the network is
                // configured as open.
                if (caps.contains("WPA")) {
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    conf.preSharedKey = quote(password);
                } else if (caps.contains("WEP")) {
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                    conf.wepKeys[0] = quote(password);
                    conf.wepTxKeyIndex = 0;
                } else if (hasPass) {
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    conf.preSharedKey = quote(password);
                } else {
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }
                // Updating keeps the saved network id, so a freshly added configuration is
                // removed on rollback and an updated one gets its saved settings back.
                if (existing != null) {
                    conf.networkId = existing.networkId;
                    netId = wm.updateNetwork(conf);
                } else {
                    netId = wm.addNetwork(conf);
                    addedNew = true;
                }
            }
            // addNetwork and updateNetwork return a negative id when they fail.
            if (netId < 0) throw new Exception("Ağ ayarı oluşturulamadı");
            if (netId == prevNetId) { finish(wm, "ok", "Zaten bu ağa bağlı"); return; }

            // Passing true disables the other configured networks, which is why finish re-enables
            // them all afterwards.
            wm.enableNetwork(netId, true);
            wm.reconnect();

            // Testi bekle (her 2 s, ~45 s): bağlantı + IP + internet
            boolean ok = false;
            long deadline = System.currentTimeMillis() + TRY_MS;
            // Each pass sleeps first, then requires the target network id, a non-zero IP and a
            // successful outbound connection before it counts as success.
            while (System.currentTimeMillis() < deadline) {
                sleep(2000);
                WifiInfo info = wm.getConnectionInfo();
                if (info != null && info.getNetworkId() == netId && info.getIpAddress() != 0) {
                    if (internet()) { ok = true; break; }
                }
            }

            if (ok) {
                finish(wm, "ok", ssid + " ağına bağlandı");
                return;
            }

            // --- BAŞARISIZ: önceki ağa dön ---
            if (addedNew) wm.removeNetwork(netId);
            else if (existing != null) wm.updateNetwork(existing);
            if (prevNetId >= 0) { wm.enableNetwork(prevNetId, true); wm.reconnect(); }
            // önceki ağa geri bağlanmayı bekle
            boolean restored = false;
            // Waits up to 30 s for the previous network to come back with an IP, which only
            // changes the wording of the failure message.
            long restoreDeadline = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < restoreDeadline) {
                sleep(2000);
                WifiInfo info = wm.getConnectionInfo();
                if (info != null && info.getNetworkId() == prevNetId && info.getIpAddress() != 0) { restored = true; break; }
            }
            finish(wm, "failed", ssid + " ağına bağlanılamadı (şifre yanlış olabilir). " +
                   (restored ? "Önceki ağa (" + prevSsid + ") geri dönüldü." : "Önceki ağa dönülüyor…"));
        } catch (Exception e) {
            // The exception path performs the same rollback as a timeout but does not wait to see
            // whether the previous network comes back.
            try {
                if (addedNew && netId >= 0) wm.removeNetwork(netId);
                else if (existing != null) wm.updateNetwork(existing);
                if (prevNetId >= 0) { wm.enableNetwork(prevNetId, true); wm.reconnect(); }
            } catch (Exception ig) {}
            finish(wm, "failed", "Hata: " + e.getMessage());
        }
    }

    static void finish(WifiManager wm, String state, String msg) {
        try {
            // tüm kayıtlı ağları yeniden etkinleştir ve kaydet
            List<WifiConfiguration> cfgs = wm.getConfiguredNetworks();
            // Passing false re-enables each network without disabling the others, undoing the
            // exclusive enable from doConnect.
            if (cfgs != null) for (WifiConfiguration c : cfgs) wm.enableNetwork(c.networkId, false);
            wm.saveConfiguration();
        } catch (Exception ignore) {}
        // Set after the cleanup, so a poller that sees "ok" or "failed" sees it only once the
        // network list has been restored.
        jobState = state; jobMsg = msg; jobAt = System.currentTimeMillis();
    }

    static boolean internet() {
        Socket s = new Socket();
        try {
            // Counts as internet access if a TCP connection to port 443 completes within 3 s; any
            // failure or timeout returns false, and the socket is closed in both cases.
            s.connect(new InetSocketAddress(PanelApiService.readCfg("net_check_ip.txt", "1.1.1.1"), 443), 3000);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try { s.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Interruption is swallowed, so a wait loop continues until its deadline even if the thread is
     * interrupted.
     */
    static void sleep(long ms) { try { Thread.sleep(ms); } catch (Exception ignore) {} }
}
