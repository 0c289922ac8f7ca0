package com.ev.panel;

import static com.ev.panel.Panel.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DoorStation;

/** The camera, apartments, apps and settings pages. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    Application app;

    @Before public void setUp() throws Exception {
        reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Presses the positive button of the newest dialog, then gives the looper 10 ms so work posted
     * by the click runs.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    @Test public void cameraShowsBothFeedsEnlargesAndOpensTheDoor() throws Exception {
        DoorStation door = new DoorStation(8080);
        try {
            CameraActivity c = Robolectric.buildActivity(CameraActivity.class).setup().get();
            // Images load off the main thread, so the test polls for up to 10 s until both views
            // have a drawable.
            assertTrue(await(() -> c.imgA.getDrawable() != null && c.imgB.getDrawable() != null, 10000));
            // The hint is hidden once feed A shows an image.
            assertEquals(View.GONE, c.findViewById(R.id.hintA).getVisibility());
            // A click on feed A enlarges it by hiding box B; a second click brings box B back.
            c.imgA.performClick();
            assertEquals(View.GONE, c.boxB.getVisibility());
            c.imgA.performClick();
            assertEquals(View.VISIBLE, c.boxB.getVisibility());
            c.findViewById(R.id.openA).performClick();
            confirm();
            // After confirming, the door request runs in the background and the toast reports
            // success; the server must have counted exactly one open.
            assertTrue(await(() -> "A Blok kapısı açıldı".equals(ShadowToast.getTextOfLatestToast()), 6000));
            assertEquals(1, door.opened.get());
            // With the server stopped, opening door B must fail and say so.
            door.stop();
            c.findViewById(R.id.openB).performClick();
            confirm();
            assertTrue(await(() -> "B Blok kapısı açılamadı".equals(ShadowToast.getTextOfLatestToast()), 6000));
            // The talk button needs the intercom app, which is not installed here.
            c.findViewById(R.id.talkA).performClick();
            assertEquals("Diyafon uygulaması bulunamadı", ShadowToast.getTextOfLatestToast());
        } finally { door.stop(); }
    }

    @Test public void apartmentsTabsAndCall() {
        ApartmentsActivity a = Robolectric.buildActivity(ApartmentsActivity.class).setup().get();
        GridView g = a.grid;
        assertTrue(a.blockATab.isSelected());
        // Block A's tab is selected first, and each block shows 20 apartments.
        assertEquals(20, g.getAdapter().getCount());
        a.blockBTab.performClick();
        assertTrue(a.blockBTab.isSelected() && !a.blockATab.isSelected());
        assertEquals(20, g.getAdapter().getCount());
        // Position 2 in block B is apartment B-3, since positions count from 0. After confirming,
        // B-3 is dialled as csip:2003 by an ACTION_CALL intent sent to the intercom package.
        g.performItemClick(null, 2, 2);
        confirm();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("csip:2003", call.getDataString());
        assertEquals("com.videocom.videointercom", call.getPackage());
        assertEquals("B-3 aranıyor…", ShadowToast.getTextOfLatestToast());
    }

    @Test public void appsListsOtherAppsAndStartsOne() {
        ComponentName cam = new ComponentName("com.example.kamera", "com.example.kamera.Main");
        // Adds one launcher activity, so the grid has exactly one entry to show.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cam);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cam, f);
        AppsActivity a = Robolectric.buildActivity(AppsActivity.class).setup().get();
        GridView g = a.findViewById(R.id.grid);
        assertEquals(1, g.getAdapter().getCount());            // not the panel itself
        // Clicking position 0 starts the registered component itself.
        g.performItemClick(null, 0, 0);
        assertEquals(cam, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test public void settingsRowsOpenWizardWifiAndSystem() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The setup row opens the wizard, and the Wi-Fi and system rows open the platform's
        // settings screens.
        s.findViewById(R.id.set_setup).performClick();
        assertEquals(SetupWizardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.set_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        s.findViewById(R.id.set_system).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        s.findViewById(R.id.m_home).performClick();            // standalone: back to home
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
