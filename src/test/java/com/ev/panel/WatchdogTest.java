/*
 * Robolectric tests of three behaviours. CloudflaredService must set the clock from the stub NTP
 * server before it launches the tunnel script. A later TimeSync.sync with a small drift must leave
 * the clock alone. BootReceiver must start three services at boot, and a fourth only once bridge
 * preferences are saved. setUp calls Panel's reset before each test, and the tests read results
 * from files through Panel's read helper.
 */
package com.ev.panel;

import static com.ev.panel.Panel.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import stubs.NtpServer;

/** Tunnel watchdog, time sync and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
    Application app;

    @Before public void setUp() throws Exception {
        reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test public void tunnelIsRelaunchedAfterTheClockIsCorrected() throws Exception {
        // The stub answers with its own time plus 300000 ms, so the correct time it reports is 5
        // minutes ahead of this machine.
        NtpServer ntp = new NtpServer(123, 5 * 60000);            // the panel's clock is 5 minutes behind
        try {
            write(new File(STATE, "cfd_token"), "t");
            write(new File(STATE, "cloudflared"), "");
            Robolectric.buildService(CloudflaredService.class).create();
            assertTrue(await(() -> CloudflaredService.RUNNING, 40000));
            String log = read("su.log");
            // The date command must appear in su.log before the launch command, so the clock is
            // set before the tunnel starts.
            assertTrue(log.indexOf("busybox date -u -s") < log.indexOf("busybox setsid /system/bin/sh /data/local/tmp/cfd_run.sh"));
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            long set = f.parse(read("date").trim()).getTime();
            // Example: if the date file holds now plus 300000 ms, the difference is about 0, which
            // is under the 60000 ms allowed for rounding to seconds and test run time.
            assertTrue(Math.abs(set - System.currentTimeMillis() - 5 * 60000) < 60000);

            ntp.offsetMs = 300;                                    // within 2 s: the clock is left alone
            long drift = TimeSync.sync();
            // With the offset at 300 ms, the drift should be about 300, inside the range checked.
            assertTrue(drift >= 0 && drift < 2000);
            // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
            // number of date commands; one means the second sync did not set the clock.
            assertEquals(1, read("su.log").split("date -u -s", -1).length - 1);
        } finally { ntp.close(); }
    }

    List<String> started() {
        List<String> out = new ArrayList<>();
        // This drains Robolectric's queue of started services, so each call returns only the
        // services started since the previous call.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) out.add(i.getComponent().getShortClassName());
        return out;
    }

    @Test public void bootStartsTheServicesAndTheBridgeOnlyWhenConfigured() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        List<ResolveInfo> rs = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(BootReceiver.class.getName(), rs.get(0).activityInfo.name);
        new BootReceiver().onReceive(app, boot);
        assertEquals(List.of(".CloudflaredService", ".AlarmService", ".PanelApiService"), started());
        // commit writes the preferences synchronously, before the second boot broadcast reads
        // them.
        app.getSharedPreferences(PanelBridgeService.PREFS, 0).edit().putString("host", "127.0.0.1").putString("secret", "s").commit();
        new BootReceiver().onReceive(app, boot);
        // The queue was drained at the first check, so index 3 is the fourth service started by
        // the second boot, after the same three.
        assertEquals(".PanelBridgeService", started().get(3));
    }
}
