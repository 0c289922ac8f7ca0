/*
 * Tests the security engine in AlarmService, both through its static methods (setEnabled, arm,
 * step, checkPin) and through the Security, PIN and arm-prompt pages. Zone inputs are GPIO files,
 * and step() reads them on demand, so tests set an input and call step() instead of waiting. The
 * STATE values seen are 0 with the engine off, 1 disarmed, 2 armed and 4 in alarm. PIN 123456 is
 * accepted wherever a correct PIN is used.
 */
package com.ev.panel;

import static com.ev.panel.Panel.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    Application app;

    @Before public void setUp() throws Exception {
        reset();
        app = RuntimeEnvironment.getApplication();
        // These static fields outlive a test within the run, so each is set back here; LAST gets
        // -1 in each of its four slots.
        AlarmService.STATE = 0;
        AlarmService.lockUntil = 0;
        for (int i = 0; i < 4; i++) AlarmService.LAST[i] = -1;
    }

    /** Types the PIN on the PIN page that the last tap opened. */
    PinActivity pin(String op, String digits) {
        // Takes the PIN page the last action started, checks its op extra, builds it from that
        // intent, and taps each digit button by its text and then Tamam.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(op, i.getStringExtra("op"));
        PinActivity p = Robolectric.buildActivity(PinActivity.class, i).setup().get();
        for (char c : digits.toCharArray()) tap(p, "" + c);
        tap(p, "Tamam");
        return p;
    }

    @Test public void engineArmTripEntryAlarmAndDisarmWithThePin() throws Exception {
        SecurityActivity s = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        // Confirming the engine switch turns it on, and the status shows ready and disarmed.
        s.engineBtn.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(600);
        assertEquals("HAZIR (çözülü)", s.status.getText().toString());
        shadowOf(app).clearNextStartedActivities();
        s.armBtn.performClick();
        // A correct PIN for "arm" closes the PIN page and arms the engine.
        assertTrue(pin("arm", "123456").isFinishing());
        assertEquals(2, AlarmService.STATE);

        AlarmService.armedAt -= AlarmService.EXIT_DELAY;     // the exit delay is over
        // Once the exit delay is over, the entry door starts a countdown instead of an alarm.
        gpio('i', 11, 1);                                     // the entry door opens
        AlarmService.step(app);
        idle(600);
        assertTrue(s.status.getText().toString().startsWith("GİRİŞ — "));
        // A countdown end already in the past makes the next step raise the alarm, named after the
        // entry door zone.
        AlarmService.countdownUntil = System.currentTimeMillis() - 1;
        AlarmService.step(app);
        idle(1000);
        assertEquals("⚠ ALARM — Giriş kapısı", s.status.getText().toString());
        // Splitting on the alarm text plus '|' gives 3 pieces when it appears twice with text
        // after it: "a|X|b|X|c" gives "a|", "b|" and "c".
        assertEquals(3, texts(s.getWindow().getDecorView()).split("⚠ ALARM — Giriş kapısı\\|").length);   // status and badge

        s.armBtn.performClick();
        PinActivity wrong = pin("disarm", "999");
        // A wrong PIN shows a message and keeps the page open; the correct one disarms to 1 and
        // logs the last event.
        assertEquals("Parola yanlış", wrong.msg.getText().toString());
        assertFalse(wrong.isFinishing());
        s.armBtn.performClick();
        assertTrue(pin("disarm", "123456").isFinishing());
        assertEquals(1, AlarmService.STATE);
        assertEquals("Alarm çözüldü", AlarmService.EVENTS.get(AlarmService.EVENTS.size() - 1)[2]);
    }

    @Test public void zoneRules() throws Exception {
        AlarmService.setEnabled(app, true);
        // The smoke input i14 raises the alarm (4) without arming; turning the engine off then
        // returns STATE to 0.
        gpio('i', 14, 1);                                     // smoke trips even when disarmed
        AlarmService.step(app);
        assertEquals(4, AlarmService.STATE);
        AlarmService.setEnabled(app, false);
        AlarmService.step(app);
        assertEquals(0, AlarmService.STATE);                  // engine off watches nothing

        gpio('i', 14, 0);
        AlarmService.setEnabled(app, true);
        AlarmService.arm(app);
        // Motion on i12 during the exit delay is ignored.
        gpio('i', 12, 1);                                     // motion during the exit delay
        AlarmService.step(app);
        assertEquals(2, AlarmService.STATE);
        AlarmService.armedAt -= AlarmService.EXIT_DELAY;
        // bypass_1 is the key that skips the motion zone on input 12; once it is cleared, the same
        // input raises the alarm at once.
        app.getSharedPreferences("evsec", 0).edit().putBoolean("bypass_1", true).commit();
        AlarmService.step(app);
        assertEquals(2, AlarmService.STATE);                  // bypassed zone skipped
        app.getSharedPreferences("evsec", 0).edit().putBoolean("bypass_1", false).commit();
        AlarmService.step(app);
        assertEquals(4, AlarmService.STATE);                  // instant zone: no countdown
        assertEquals("Salon hareket", AlarmService.alarmZoneName);

        // This zone counts as tripped on reading 0 but not on 1, and a reading of -1 never trips
        // it.
        AlarmZone nc = new AlarmZone("Kapak", 1, false, true, false, false, false);
        assertTrue(nc.isTripped(0));
        assertFalse(nc.isTripped(1));
        assertFalse(nc.isTripped(-1));
    }

    @Test public void bypassRowShowsAndToggles() {
        SecurityActivity s = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        // Clicking the third zone row sets bypass_2 and the row shows BYPASS, even with the engine
        // off.
        s.zonesBox.getChildAt(2).performClick();
        idle(600);
        assertTrue(app.getSharedPreferences("evsec", 0).getBoolean("bypass_2", false));
        assertTrue(texts(s.zonesBox.getChildAt(2)).contains("BYPASS"));
        s.armBtn.performClick();                              // engine off: no PIN page
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void doorOpeningWhileDisarmedAsksToArm() throws Exception {
        AlarmService.setEnabled(app, true);
        AlarmService.step(app);                               // door closed is known
        gpio('i', 11, 1);
        AlarmService.step(app);
        // Opening the door while disarmed starts the arm prompt rather than any alarm.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ArmPromptActivity.class.getName(), i.getComponent().getClassName());
        ArmPromptActivity a = Robolectric.buildActivity(ArmPromptActivity.class, i).setup().get();
        assertTrue(texts(a.getWindow().getDecorView()).contains("Evden mi çıkıyorsunuz?"));
        // The prompt's button leads to the PIN page with op "arm"; after arming, 1100 ms of looper
        // time lets the prompt see STATE 2 and finish.
        tap(a, "GÜVENLİĞİ KUR");
        pin("arm", "123456");
        assertEquals(2, AlarmService.STATE);
        idle(1100);
        assertTrue(a.isFinishing());                          // armed: the prompt closes
    }

    @Test public void fiveWrongPinsLockEvenTheRightOne() {
        // checkPin returns 1 for each of the first MAX_WRONG-1 wrong PINs and 2 from the
        // MAX_WRONG-th on. Once 2 is returned, even the correct PIN gets 2.
        for (int k = 1; k < AlarmService.MAX_WRONG; k++) assertEquals(1, AlarmService.checkPin(app, "0", "panel"));
        assertEquals(2, AlarmService.checkPin(app, "0", "panel"));
        assertEquals(2, AlarmService.checkPin(app, "123456", "panel"));
        Intent i = new Intent(app, PinActivity.class).putExtra("op", "disarm");
        shadowOf(app).clearNextStartedActivities();
        // The page is started through the application with NEW_TASK, so pin() finds it as the next
        // started activity and shows the lockout message even for the right PIN.
        app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals("Çok fazla yanlış parola — 5 dk bekleyin", pin("disarm", "123456").msg.getText().toString());
    }
}
