/*
 * The settings page in the frame of the other pages: apartment setup (the setup wizard), the
 * device's Wi-Fi settings and its system settings.
 */
package com.ev.panel;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

public class SettingsActivity extends BaseActivity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The layout must be set before setupFrame and the findViewById calls below, which look up
        // views inside it.
        setContentView(R.layout.activity_settings);
        setupFrame();
        setupSidebar(2);
        // The four sidebar entries call navigation helpers inherited from BaseActivity, so every
        // page built on it can wire them the same way.
        findViewById(R.id.m_home).setOnClickListener(new View.OnClickListener(){public void onClick(View v){goHome();}});
        findViewById(R.id.m_apps).setOnClickListener(new View.OnClickListener(){public void onClick(View v){openApps();}});
        findViewById(R.id.m_settings).setOnClickListener(new View.OnClickListener(){public void onClick(View v){openSettings();}});
        findViewById(R.id.m_power).setOnClickListener(new View.OnClickListener(){public void onClick(View v){confirmReboot();}});
        // Names the wizard's class directly, so this page always stays within the panel's own app.
        findViewById(R.id.set_setup).setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            startActivity(new Intent(SettingsActivity.this, SetupWizardActivity.class));}});
        findViewById(R.id.set_wifi).setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // The Wi-Fi and system entries use implicit Settings actions with no component; under
            // PanelStart's android() such starts are only printed as another app's activity, not
            // built.
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));}});
        findViewById(R.id.set_system).setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            startActivity(new Intent(Settings.ACTION_SETTINGS));}});
    }
}
