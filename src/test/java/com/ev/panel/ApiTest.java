package com.ev.panel;

import static com.ev.panel.Panel.*;
import static org.junit.Assert.*;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The local JSON API on 127.0.0.1:8090, over HTTP as the phone app calls it. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    Application app;
    ServiceController<PanelApiService> api;

    @Before public void setUp() throws Exception {
        reset();
        app = RuntimeEnvironment.getApplication();
        // STATE and lockUntil are static and outlive each test in the same JVM; without this, a
        // lock left by an earlier test would turn each PIN route into a 409.
        AlarmService.STATE = 0;
        AlarmService.lockUntil = 0;
        api = Robolectric.buildService(PanelApiService.class).create();
        // No test starts until /status has answered 200, waiting at most 5 s.
        assertTrue(await(() -> call("GET", "/status", null).startsWith("200"), 5000));
    }

    @After public void tearDown() { api.destroy(); }

    @Test public void alarmRoutesWithThePin() throws Exception {
        // Arming is refused while the engine is off; once the engine is on the state is disarmed,
        // and arming reports exitDelaySec 20, which is EXIT_DELAY of 20000 ms divided by 1000.
        assertEquals("409 {\"error\":\"Önce güvenlik motorunu açın\"}", call("POST", "/alarm/arm", "{\"pin\":\"123456\"}"));
        assertEquals("disarmed", ok("POST", "/alarm/engine", "{\"pin\":\"123456\",\"on\":true}").getJSONObject("alarm").getString("state"));
        JSONObject armed = ok("POST", "/alarm/arm", "{\"pin\":\"123456\"}").getJSONObject("alarm");
        assertEquals("armed", armed.getString("state"));
        assertEquals(20, armed.getInt("exitDelaySec"));
        // There are four zones, indexes 0 to 3, so zone 3 can be bypassed and zone 4 gives 400.
        assertTrue(ok("POST", "/alarm/bypass", "{\"pin\":\"123456\",\"zone\":3,\"on\":true}").getJSONArray("zones").getJSONObject(3).getBoolean("bypassed"));
        assertEquals("400 {\"error\":\"bölge yok\"}", call("POST", "/alarm/bypass", "{\"pin\":\"123456\",\"zone\":4,\"on\":true}"));
        // "12a4" has four characters but one is not a digit, so the new PIN is refused.
        assertEquals("409 {\"error\":\"Yeni parola 4-8 rakam olmalı\"}", call("POST", "/alarm/pin", "{\"pin\":\"123456\",\"newPin\":\"12a4\"}"));
        assertFalse(ok("POST", "/alarm/pin", "{\"pin\":\"123456\",\"newPin\":\"4321\"}").getJSONObject("alarm").getBoolean("defaultPin"));
        // Once the PIN is 4321, the default 123456 no longer passes.
        assertEquals("409 {\"error\":\"Parola yanlış\"}", call("POST", "/alarm/check", "{\"pin\":\"123456\"}"));
        assertEquals("disarmed", ok("POST", "/alarm/disarm", "{\"pin\":\"4321\"}").getJSONObject("alarm").getString("state"));
        assertTrue(call("POST", "/alarm/nope", "{\"pin\":\"4321\"}").startsWith("404"));
        // MAX_WRONG checks with no PIN follow, after which even the right PIN 4321 is refused with
        // the lock message; the 5 minutes follow from LOCK_TIME.
        for (int i = 0; i < AlarmService.MAX_WRONG; i++) call("POST", "/alarm/check", "{}");
        assertEquals("409 {\"error\":\"Çok fazla yanlış parola — 5 dk bekleyin\"}", call("POST", "/alarm/disarm", "{\"pin\":\"4321\"}"));
    }

    @Test public void eventsWaitWakesOnAnEvent() throws Exception {
        long after = System.currentTimeMillis();
        // The event arrives 700 ms into a poll allowed 15 s; an answer in under 10 s shows that
        // event() woke the waiting request rather than the request running out its timeout.
        new Thread(() -> { try { Thread.sleep(700); } catch (Exception e) { } AlarmService.event("test", "uyandır"); }).start();
        long t = System.currentTimeMillis();
        JSONObject r = ok("GET", "/events/wait?after=" + after + "&timeout=15", null);
        assertTrue(System.currentTimeMillis() - t < 10000);
        assertEquals("uyandır", r.getJSONArray("events").getJSONObject(0).getString("text"));
        assertTrue(r.has("intercom"));
    }

    @Test public void pushTokensAndErrors() throws Exception {
        ok("POST", "/push/register", "{\"token\":\"abc\",\"name\":\"Ayşe\"}");
        assertEquals("200 [{\"token\":\"abc\",\"name\":\"Ayşe\"}]", call("GET", "/push/tokens", null));
        ok("POST", "/push/unregister", "{\"token\":\"abc\"}");
        assertEquals("200 []", call("GET", "/push/tokens", null));
        // Registering without a token is refused with 400, and a GET on the register route gives
        // the same 404 as an unknown path.
        assertTrue(call("POST", "/push/register", "{\"name\":\"x\"}").startsWith("400 "));
        assertEquals("404 {\"error\":\"not found\"}", call("GET", "/yok", null));
        assertTrue(call("GET", "/push/register", null).startsWith("404"));
    }

    @Test public void adbThroughTheRootShell() throws Exception {
        assertFalse(ok("GET", "/adb", null).getBoolean("enabled"));
        // Without a PIN the request fails, and su.log shows that no adb port was set through the
        // root shell.
        assertEquals("409 {\"error\":\"Parola yanlış\"}", call("POST", "/adb", "{\"enabled\":true}"));
        assertFalse(read("su.log").contains("setprop service.adb.tcp.port 5555"));
        JSONObject on = ok("POST", "/adb", "{\"pin\":\"123456\",\"enabled\":true}");
        assertTrue(on.getBoolean("enabled") && on.getBoolean("persistent"));
        assertTrue(read("su.log").contains("setprop service.adb.tcp.port 5555"));
        assertFalse(ok("POST", "/adb", "{\"pin\":\"123456\",\"enabled\":false}").getBoolean("persistent"));
    }

    @Test public void wifiListsAndSwitchesNetworks() throws Exception {
        // Puts EvAgi and Misafir in range and joins EvAgi, so /wifi reports EvAgi as current among
        // two networks.
        PanelStart.air(app);
        JSONObject w = ok("GET", "/wifi", null);
        assertEquals("EvAgi", w.getJSONObject("current").getString("ssid"));
        assertEquals(2, w.getJSONArray("networks").length());
        // Asking for the network already joined finishes the job at once with the "already
        // connected" message.
        assertEquals("Zaten bu ağa bağlı", waitJob(ok("POST", "/wifi/connect", "{\"ssid\":\"EvAgi\"}"), 20000).getString("msg"));
        ok("POST", "/wifi/connect", "{\"ssid\":\"Misafir\"}");
        // While the Misafir attempt is still connecting, a second connect request is refused with
        // 409.
        assertEquals("409 {\"error\":\"Zaten bir bağlantı denemesi sürüyor\"}", call("POST", "/wifi/connect", "{\"ssid\":\"EvAgi\"}"));
        JSONObject job = waitJob(null, 20000);
        assertEquals("ok", job.getString("state"));
        assertEquals("Misafir ağına bağlandı", job.getString("msg"));
        assertEquals("Misafir", ok("GET", "/wifi", null).getJSONObject("current").getString("ssid"));
        // a wrong key for the saved EvAgi fails and rolls back; EvAgi keeps its working key
        ok("POST", "/wifi/connect", "{\"ssid\":\"EvAgi\",\"password\":\"yanlis\"}");
        // PanelStart.wifi joins with an empty SSID when the key does not match the network's key,
        // so this attempt ends failed; it is given up to 60 s.
        assertEquals("failed", waitJob(null, 60000).getString("state"));
        assertEquals("EvAgi ağına bağlandı", waitJob(ok("POST", "/wifi/connect", "{\"ssid\":\"EvAgi\"}"), 20000).getString("msg"));
    }

    /**
     * Polls until the Wi-Fi job leaves "connecting". Each round first runs PanelStart.wifi, which
     * plays the device's part by joining the network the panel enabled, then reads
     * WifiControl.job(). An exception counts as not done yet, and the test fails if the time runs
     * out.
     */
    JSONObject waitJob(JSONObject started, long ms) throws Exception {
        final JSONObject[] job = new JSONObject[1];
        assertTrue(await(() -> {
            try { PanelStart.wifi(app); job[0] = WifiControl.job(); return !"connecting".equals(job[0].getString("state")); }
            catch (Exception e) { return false; }
        }, ms));
        return job[0];
    }
}
