/*
 * Robolectric tests of the home screen. Each test starts from an emptied state folder, saves an
 * apartment or not, and launches the screen through home(). home() runs the activity's lifecycle
 * and then a second of main-looper time. The tests check the labels and the services started. They
 * walk tile, sidebar, intent and long-press navigation through curPage, feed a weather title, and
 * confirm the power dialogs. Those dialogs write GPIO and reboot files that await() polls. The
 * last test checks that a page shown on its own leaves no scheduled task behind.
 */
package com.ev.panel;

import static com.ev.panel.Panel.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    Application app;

    /**
     * Panel.reset empties the state folder and rewrites the config addresses, so GPIO and reboot
     * files from one test never reach the next.
     */
    @Before public void setUp() throws Exception {
        reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs create, start and resume; the 1000 ms of looper time then runs the work these
     * post, such as the clock tick, before any assertion reads the screen.
     */
    HomeActivity home() {
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(1000);
        return h;
    }

    @Test public void homeScreenShowsClockBadgeLabelsAndStartsServices() {
        Apt.save(app, "Çınar Sokak 7", "B", 15, "RÜYA");
        HomeActivity h = home();
        // Accepts both "12:34" and "12:34:56".
        assertTrue(h.clock.getText().toString().matches("\\d\\d:\\d\\d(:\\d\\d)?"));
        // texts() joins every visible TextView with '|', so the badge is found anywhere in the
        // window.
        assertTrue(texts(h.getWindow().getDecorView()).contains("Güvenlik kapalı"));
        assertEquals("Çınar Sokak 7  ·  B-15", h.aptLabel.getText().toString());
        // The site label may hold U+2002 en spaces; removing them lets the check match the bare
        // name.
        assertTrue(texts(h.siteLabel).replace("\u2002", "").contains("RÜYA"));
        // getNextStartedService removes entries in start order, so the three services must start
        // in exactly this order.
        for (Class<?> s : new Class<?>[] {AlarmService.class, CloudflaredService.class, PanelApiService.class})
            assertEquals(s.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());   // set up: no wizard
    }

    /**
     * No Apt.save here, so home finds no apartment and starts the wizard.
     */
    @Test public void wizardOpensWhenNotSetAndSavesOnlyWithBlockAndNumber() {
        home();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), i.getComponent().getClassName());
        SetupWizardActivity w = Robolectric.buildActivity(SetupWizardActivity.class, i).setup().get();
        // Saving with nothing chosen gives the block toast; choosing C but leaving the number
        // empty gives the number toast.
        tap(w, "KAYDET");
        assertEquals("Blok seçin", ShadowToast.getTextOfLatestToast());
        tap(w, "C", "KAYDET");
        assertEquals("Daire no girin", ShadowToast.getTextOfLatestToast());
        w.noE.setText("7");
        tap(w, "KAYDET");
        // Block C and number 7 are stored and read back as "C-7".
        assertEquals("C-7", Apt.code(app));
        assertTrue(w.isFinishing());
    }

    /**
     * curPage holds the class name of the page hosted inside home; null means the home screen
     * itself is showing.
     */
    @Test public void tilesOpenPagesInsideHomeAndBackClosesThem() {
        Apt.save(app, null, "A", 1, null);
        HomeActivity h = home();
        h.findViewById(R.id.c_guard).performClick();
        assertEquals(SecurityActivity.class.getName(), h.curPage);
        // The hosted page needs looper time before its status text is drawn.
        idle(600);
        assertTrue(texts(h.pageHost).contains("DEVRE DIŞI"));
        // A button inside the hosted page swaps in Settings in the same host.
        h.getLocalActivityManager().getCurrentActivity().findViewById(R.id.m_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), h.curPage);
        // Back closes the hosted page outright instead of returning to the Security page.
        h.onBackPressed();
        assertNull(h.curPage);
        h.findViewById(R.id.gear).performClick();
        assertEquals(SettingsActivity.class.getName(), h.curPage);
        // The "page" extra names the page to open; an intent without it returns to home.
        h.onNewIntent(new Intent().putExtra("page", "Apartments"));
        assertEquals(ApartmentsActivity.class.getName(), h.curPage);
        h.onNewIntent(new Intent());
        assertNull(h.curPage);
        // A long press on the clock opens the developer page.
        h.clock.performLongClick();
        assertEquals(DeveloperActivity.class.getName(), h.curPage);
        h.findViewById(R.id.m_apps).performClick();
        assertEquals(AppsActivity.class.getName(), h.curPage);
        // Clears the queue, so the next assertion sees only what the sidebar row starts.
        shadowOf(app).clearNextStartedActivities();
        ((View) find(h.getWindow().getDecorView(), "Eski Arayüz").getParent()).performClick();   // the sidebar row
        // The row starts another app's launcher by explicit component, and the start is recorded
        // even though that app is not installed.
        assertEquals("com.videocom.gui.LauncherActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void weatherTitleEndsTheDateLine() {
        Apt.save(app, null, "A", 1, null);
        HomeActivity h = home();
        WebView web = h.findViewById(R.id.weather_web);
        // The title is split on '|': the second field becomes the temperature ("12°" ends the date
        // line) and the third is the condition shown in the tile's toast.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "W|12|Parçalı bulutlu");
        idle(1000);
        assertTrue(h.date.getText().toString().endsWith("12°"));
        h.findViewById(R.id.c_weather).performClick();
        assertEquals("Dış hava: 12°  Parçalı bulutlu", ShadowToast.getTextOfLatestToast());
    }

    @Test public void powerRebootsAndElecSwitchesAllOutputs() throws Exception {
        Apt.save(app, null, "A", 1, null);
        HomeActivity h = home();
        // The electricity tile asks for confirmation, then switches the outputs off the main
        // thread; await polls for the "4/4" toast, after which each power pin's file "gpio/h<pin>"
        // must read 1.
        h.findViewById(R.id.c_elec).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> "Tüm elektrik açıldı (4/4)".equals(ShadowToast.getTextOfLatestToast()), 3000));
        for (int pin : GpioHelper.POWER_PINS) assertEquals("1", read("gpio/h" + pin).trim());
        h.findViewById(R.id.m_power).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reboot request is checked through a "reboot" file in the state folder, written
        // asynchronously, so any read failure while waiting counts as not yet.
        assertTrue(await(() -> { try { return read("reboot").length() > 0; } catch (Exception e) { return false; } }, 3000));
        // The automation tile tries to open an app that is not installed, and the toast names its
        // package.
        h.findViewById(R.id.c_auto).performClick();
        assertEquals("Uygulama bulunamadı: com.videocom.smarthome", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A page started on its own, not hosted in home, gets a home row that starts HomeActivity and
     * finishes the page.
     */
    @Test public void aStandalonePageLeftForHomeStopsItsRepeatingTasks() {
        ActivityController<SecurityActivity> c = Robolectric.buildActivity(SecurityActivity.class).setup();
        idle(1000);
        ((View) find(c.get().getWindow().getDecorView(), "Ana Ekran").getParent()).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(c.get().isFinishing());
        // After destroy, 10 s of looper time must leave nothing queued; a timer that outlives the
        // page would show up as a non-zero next task time.
        c.pause().stop().destroy();
        idle(10000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());   // no clock, Wi-Fi or page loop left
    }
}
