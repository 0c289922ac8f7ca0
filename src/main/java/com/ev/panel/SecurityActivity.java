/*
 * Shows the security panel: engine on/off, arm/disarm, and one row per alarm zone, refreshed twice
 * a second. It starts AlarmService, then reads that service's static STATE, ZONES, LAST,
 * countdownUntil and alarmZoneName, plus the "evsec" shared preferences for the enabled, armed and
 * per-zone bypass flags. Arming and disarming are not done here; they open PinActivity with an
 * "op" extra. Zone rows are built in onCreate and rebuilt by refresh when the zone count changes,
 * and refresh finds each row's status label by its "st"+index tag.
 */
package com.ev.panel;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

// ════════════════════════════════════════════════════════════════════
//  Güvenlik — güvenlik motoru, kurma/çözme ve bölge durumları.
//  Bölgeye dokunmak bypass durumunu değiştirir. Durum her zaman görünür.
// ════════════════════════════════════════════════════════════════════
public class SecurityActivity extends BaseActivity {

    /**
     * The texts of these three views are rewritten by refresh on every tick.
     */
    TextView status, engineBtn, armBtn;
    LinearLayout zonesBox;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_security);
        setupFrame();
        setupSidebar(0);
        findViewById(R.id.m_home).setOnClickListener(new View.OnClickListener(){public void onClick(View v){goHome();}});
        findViewById(R.id.m_apps).setOnClickListener(new View.OnClickListener(){public void onClick(View v){openApps();}});
        findViewById(R.id.m_settings).setOnClickListener(new View.OnClickListener(){public void onClick(View v){openSettings();}});
        findViewById(R.id.m_power).setOnClickListener(new View.OnClickListener(){public void onClick(View v){confirmReboot();}});

        status = (TextView) findViewById(R.id.status);
        engineBtn = (TextView) findViewById(R.id.engineBtn);
        armBtn = (TextView) findViewById(R.id.armBtn);
        zonesBox = (LinearLayout) findViewById(R.id.zones);

        startService(new Intent(this, AlarmService.class)); // servis çalışsın (durumu göstermek için)
        engineBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){toggleEngine();}});
        armBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){toggleArm();}});
        // Both buildZoneRows and refresh accept a null AlarmService.ZONES, so the rows can appear
        // on a later tick.
        buildZoneRows();
        tick();
    }

    /**
     * Both read the preferences on every call without caching, so values written elsewhere show up
     * on the next refresh.
     */
    boolean enabled() { return getSharedPreferences("evsec", MODE_PRIVATE).getBoolean("enabled", false); }
    boolean armed()   { return getSharedPreferences("evsec", MODE_PRIVATE).getBoolean("armed", false); }

    void toggleEngine() {
        // The value of on is captured when the dialog opens, and confirming writes its inverse
        // even if the state changed while the dialog was up.
        final boolean on = enabled();
        new AlertDialog.Builder(ui()).setTitle("Güvenlik Motoru")
         .setMessage(on ? "Güvenlik motoru kapatılsın mı? (bölge izleme ve alarm durur)"
                        : "Güvenlik motoru açılsın mı? Bölgeler izlenmeye başlar.")
         .setPositiveButton(on?"Kapat":"Aç", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){
             AlarmService.setEnabled(SecurityActivity.this, !on);
         }}).setNegativeButton("Vazgeç", null).show();
    }

    // 4 = alarm, 3 = giriş geri sayımı
    void toggleArm() {
        // The checks run in order. An active alarm, an entry countdown or an armed system leads to
        // the disarm PIN. The engine must be on only when arming from a disarmed state.
        if (AlarmService.STATE == 4) { pin("disarm"); return; }
        if (armed() || AlarmService.STATE == 3) { pin("disarm"); return; }
        if (!enabled()) { toast("Önce güvenlik motorunu açın"); return; }
        pin("arm");
    }

    /**
     * The PIN screen receives "arm" or "disarm" in the "op" extra.
     */
    void pin(String op){ Intent it=new Intent(this, PinActivity.class); it.putExtra("op",op); startActivity(it); }

    void buildZoneRows() {
        // Clearing first keeps each child index equal to its zone index, which refresh relies on
        // when it reads row i for zone i.
        zonesBox.removeAllViews();
        AlarmZone[] zones = AlarmService.ZONES;
        if (zones == null) return;
        for (int i = 0; i < zones.length; i++) {
            final int idx = i; final AlarmZone z = zones[i];
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.cam_frame);
            row.setPadding(dp(14), dp(12), dp(14), dp(12));
            // Each row is full width with a bottom gap between rows.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.bottomMargin = dp(8); row.setLayoutParams(lp);

            LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
            left.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView name = new TextView(this); name.setText(z.name); name.setTextColor(0xFFEAF6F6); name.setTextSize(16);
            TextView type = new TextView(this); type.setText(z.typeLabel()); type.setTextColor(0xFF6FA3A3); type.setTextSize(11);
            left.addView(name); left.addView(type);
            row.addView(left);

            TextView v = new TextView(this); v.setTextSize(14); v.setTextColor(0xFF9FD0D0); v.setGravity(Gravity.CENTER);
            // The tag lets refresh find this label without the activity keeping a reference to it.
            v.setMinWidth(dp(90)); v.setTag("st" + i);
            row.addView(v);

            row.setOnClickListener(new View.OnClickListener(){public void onClick(View c){
                // bypass toggle
                boolean b = getSharedPreferences("evsec",MODE_PRIVATE).getBoolean("bypass_"+idx, false);
                getSharedPreferences("evsec",MODE_PRIVATE).edit().putBoolean("bypass_"+idx, !b).commit();
                toast(z.name + (!b ? " devre dışı (bypass)" : " aktif"));
            }});
            zonesBox.addView(row);
        }
    }

    void tick() {
        // The runnable re-posts itself every 500 ms, so refresh keeps running at that rate from
        // onCreate until the page is destroyed.
        handler.post(new Runnable(){ public void run(){ refresh(); handler.postDelayed(this, 500); }});
    }

    void refresh() {
        AlarmZone[] zones = AlarmService.ZONES;
        // This handles ZONES being null at onCreate or changing size later. While the counts
        // match, the existing rows are kept.
        if (zones != null && zonesBox.getChildCount() != zones.length) buildZoneRows();

        int st = AlarmService.STATE;
        String tx; int col;
        switch (st) {
            case 1: tx="HAZIR (çözülü)"; col=0xFF5AF2F2; break;
            case 2: tx="KURULU";          col=0xFF22C55E; break;
            // Remaining seconds come from integer division and are clamped at zero. For example,
            // 12,800 ms left shows 12 sn, and a deadline already passed shows 0.
            case 3: long r=(AlarmService.countdownUntil-System.currentTimeMillis())/1000; tx="GİRİŞ — "+(r<0?0:r)+" sn"; col=0xFFF2B33D; break;
            case 4: tx="⚠ ALARM — "+AlarmService.alarmZoneName; col=0xFFFF4D4D; break;
            default: tx="DEVRE DIŞI"; col=0xFF8FB3B3; break;
        }
        status.setText(tx); status.setTextColor(col);
        engineBtn.setText(enabled() ? "Motoru Kapat" : "Motoru Aç");
        // During an alarm the button stops it. Otherwise its label follows the armed preference.
        if (st == 4) armBtn.setText("DURDUR");
        else armBtn.setText(armed() ? "ÇÖZ" : "KUR");

        // The loop is bounded by both the zone count and the row count, so a size mismatch cannot
        // read a row that does not exist.
        if (zones != null) for (int i = 0; i < zones.length && i < zonesBox.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) zonesBox.getChildAt(i);
            TextView v = (TextView) row.findViewWithTag("st" + i);
            if (v == null) continue;
            AlarmZone z = zones[i];
            // A zone counts as bypassed if either its own flag or its stored preference is set,
            // and a bypass overrides any reading.
            boolean bypassed = z.isBypassed || getSharedPreferences("evsec",MODE_PRIVATE).getBoolean("bypass_"+i,false);
            // Zones beyond the length of AlarmService.LAST get -1 and show a dash, as does any
            // negative reading.
            int val = i < AlarmService.LAST.length ? AlarmService.LAST[i] : -1;
            if (bypassed) { v.setText("BYPASS"); v.setTextColor(0xFF6E7E7E); }
            else if (val < 0) { v.setText("—"); v.setTextColor(0xFF6E7E7E); }
            else if (z.isTripped(val)) { v.setText("İHLAL"); v.setTextColor(0xFFFF4D4D); }
            else { v.setText("Normal"); v.setTextColor(0xFF22C55E); }
        }
    }

    void toast(String s){ Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
