/*
 * Starts the panel in Robolectric, its host here: writes the config folder's addresses (this
 * machine), starts the door station and NTP stand-ins, hands in the intercom's SIP service and
 * provider, builds HomeActivity, creates each service and activity that the panel starts as
 * Android would, prints what the screens show, and keeps running (API on 127.0.0.1:8090) for
 * -Dpanel.seconds. The device's Wi-Fi is Robolectric's: two networks are in range ("EvAgi",
 * password evagi123, and "Misafir", open), and a network the panel enables joins when its key fits.
 *   mvn test -Dtest=PanelStart -Dsurefire.failIfNoSpecifiedTests=false -Dpanel.seconds=300
 */
package com.ev.panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.DoorStation;
import stubs.NtpServer;
import stubs.SipAccounts;
import stubs.SipService;

@RunWith(RobolectricTestRunner.class)
public class PanelStart {
    static final Map<String, String> AIR = new HashMap<>();   // networks in range: ssid -> key ("" open)
    static ServerSocket internet;
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        prepare(app);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String shown = "";
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("panel.seconds", 60);
        for (long t = System.currentTimeMillis(), n; (n = System.currentTimeMillis()) < end; t = n) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n - t));   // the main thread keeps real time
            android(app);
            String now = texts(home.getWindow().getDecorView(), new StringBuilder()).toString();
            if (!now.substring(now.indexOf('|')).equals(shown)) {   // printed when more than the clock changes
                System.out.println("[home] " + now);
                shown = now.substring(now.indexOf('|'));
            }
            Thread.sleep(50);
        }
    }

    /** The config folder, stand-ins and intercom app the panel finds on the device. */
    static void prepare(Application app) throws Exception {
        File cfg = new File(HomeActivity.CFG_DIR);
        cfg.mkdirs();
        for (String f : new String[] {"cam_a_ip.txt", "cam_b_ip.txt", "net_check_ip.txt"})
            if (!new File(cfg, f).exists()) Files.write(new File(cfg, f).toPath(), "127.0.0.1\n".getBytes());
        if (!SipAccounts.file().exists()) {
            SipAccounts.file().getParentFile().mkdirs();
            Files.write(SipAccounts.file().toPath(), "1|Diyafon|200|OK\n".getBytes());
        }
        try { new DoorStation(8080); } catch (Exception e) { System.out.println("[start] door station: " + e); }
        try { new NtpServer(123, Long.getLong("panel.clockOff", 0)); } catch (Exception e) { System.out.println("[start] ntp: " + e); }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(HomeActivity.PKG_INTERCOM, "com.csipsimple.service.SipService"), new SipService());
        Robolectric.setupContentProvider(SipAccounts.class, "com.csipsimple.db");
        air(app);
    }

    /** The device's Wi-Fi: the networks in range, joined to EvAgi, and the Internet on 127.0.0.1:443. */
    static void air(Application app) throws Exception {
        if (internet == null) try {   // what WifiControl.internet() reaches through net_check_ip.txt
            internet = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
            new Thread(() -> { while (true) try { internet.accept().close(); } catch (Exception e) { return; } }).start();
        } catch (Exception e) { System.out.println("[start] port 443: " + e); }
        AIR.put("EvAgi", "evagi123");
        AIR.put("Misafir", "");
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scan = new ArrayList<>();
        for (String ssid : AIR.keySet()) {
            ScanResult r = new ScanResult();
            r.SSID = ssid; r.level = -55; r.capabilities = AIR.get(ssid).isEmpty() ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
            scan.add(r);
        }
        shadowOf(wm).setScanResults(scan);
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"EvAgi\""; c.preSharedKey = "\"evagi123\"";
        join(wm, wm.addNetwork(c), "EvAgi");
    }

    static void join(WifiManager wm, int netId, String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(netId);
        shadowOf(info).setRssi(-55);
        if (!ssid.isEmpty()) shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, (byte) (10 + netId)}));
        shadowOf(wm).setConnectionInfo(info);
    }

    /** What Android does between the panel's calls: create started services and activities, join Wi-Fi. */
    void android(Application app) throws Exception {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            ComponentName cn = i.getComponent();
            if (cn == null || !cn.getPackageName().equals(app.getPackageName())) { System.out.println("[start] other app's service: " + i); continue; }
            ServiceController<? extends Service> s = services.get(cn.getClassName());
            if (s == null) services.put(cn.getClassName(), s = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), i).create());
            s.withIntent(i).startCommand(0, 1);
        }
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName cn = i.getComponent();
            if (cn == null || !cn.getPackageName().equals(app.getPackageName())) { System.out.println("[start] other app's activity: " + i); continue; }
            Activity a = Robolectric.buildActivity(Class.forName(cn.getClassName()).asSubclass(Activity.class), i).setup().get();
            System.out.println("[start] " + cn.getShortClassName() + ": " + texts(a.getWindow().getDecorView(), new StringBuilder()));
        }
        wifi(app);
    }

    static Pair<Integer, Boolean> lastEnabled;

    /** The device joins the network the panel enabled when its key fits, else it is left without one. */
    static void wifi(Application app) throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Pair<Integer, Boolean> e = shadowOf(wm).getLastEnabledNetwork();
        if (e != null && !e.equals(lastEnabled) && e.second) {
            for (WifiConfiguration c : wm.getConfiguredNetworks()) {
                String ssid = WifiControl.unquote(c.SSID), key = c.preSharedKey == null ? "" : WifiControl.unquote(c.preSharedKey);
                if (c.networkId == e.first && AIR.containsKey(ssid))
                    join(wm, c.networkId, AIR.get(ssid).equals(key) ? ssid : "");
            }
        }
        lastEnabled = e;
    }

    static StringBuilder texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return sb;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) texts(((ViewGroup) v).getChildAt(k), sb);
        return sb;
    }
}
