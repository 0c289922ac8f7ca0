/*
 * Shows the apartments as a grid filtered by block and starts an intercom call to the one chosen.
 * onCreate reads the PBX host and the apartment list from assets into all, wires the sidebar and
 * the block tabs, and then refresh copies the matching entries into shown. Both the adapter and
 * the click handler index into shown. A tap asks for confirmation, and dial tries a short csip:
 * URI before falling back to a full sip: URI that includes the PBX host.
 */
package com.ev.panel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Daire listesi — apartments.txt (blok,daireno,dahili) dosyasından yüklenir.
 * Blok sekmeleri ve daire ızgarası; tıklanınca onay sorulur ve intercom uygulamasıyla aranır.
 */
public class ApartmentsActivity extends BaseActivity {

    /**
     * Both dial attempts limit their intent to this package through setPackage.
     */
    static final String PKG_INTERCOM = "com.videocom.videointercom";

    static class Apt { String block; int num; String ext; }

    final List<Apt> all = new ArrayList<Apt>();   // tüm daireler
    final List<Apt> shown = new ArrayList<Apt>(); // aktif bloğa göre gösterilen

    /**
     * Used only by the fallback sip: URI in dial.
     */
    String pbx = "172.16.135.250";   // assets/pbx.txt ile değişebilir
    /**
     * Block whose apartments are shown; only A and B have tabs, so entries with any other block
     * value are loaded but never displayed.
     */
    String block = "A";
    TextView blockATab, blockBTab;
    GridView grid;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_apartments);
        setupFrame();
        setupSidebar(0);
        findViewById(R.id.m_home).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { goHome(); } });
        findViewById(R.id.m_apps).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openApps(); } });
        findViewById(R.id.m_settings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openSettings(); } });
        findViewById(R.id.m_power).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { confirmReboot(); } });

        // A missing, unreadable or blank file keeps the default host.
        pbx = asset("pbx.txt", pbx);

        loadApartments();

        blockATab = (TextView) findViewById(R.id.blockA);
        blockBTab = (TextView) findViewById(R.id.blockB);
        blockATab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { block = "A"; refresh(); } });
        blockBTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { block = "B"; refresh(); } });

        grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(new Adapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                confirmCall(shown.get(pos));
            }
        });
        // Runs after the tabs and the grid exist, since refresh touches both; this first pass
        // shows block A.
        refresh();
    }

    void refresh() {
        shown.clear();
        // Matching is exact and case-sensitive, so a block written as "a" in the file never
        // matches the A tab.
        for (Apt p : all) if (p.block.equals(block)) shown.add(p);
        blockATab.setSelected("A".equals(block));
        blockBTab.setSelected("B".equals(block));
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
    }

    /* ---------------- ARAMA ---------------- */

    void confirmCall(final Apt p) {
        // The label, such as "B-15", is built once and reused for the dialog text and for the
        // toast in dial.
        final String label = p.block + "-" + p.num;
        new AlertDialog.Builder(ui())
            .setTitle("Daire Ara")
            .setMessage(label + " dairesi aransın mı?")
            .setPositiveButton("Ara", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { dial(p, label); }
            })
            .setNegativeButton("Vazgeç", null)
            .show();
    }

    void dial(Apt p, String label) {
        try {   // doğrudan dahili numara araması
            // For extension "1015" this is "csip:1015"; if no activity in the intercom package
            // accepts it, startActivity throws and control drops to the fallback.
            Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("csip:" + p.ext));
            i.setPackage(PKG_INTERCOM); i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            toast(label + " aranıyor…");
            // Reached only when startActivity did not throw, so the fallback is skipped after a
            // successful start.
            return;
        } catch (Exception e1) { }
        try {   // yedek: PBX adresiyle tam SIP URI
            // For example "sip:1015@" followed by the pbx host; if this also throws, only a
            // failure toast is shown.
            Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("sip:" + p.ext + "@" + pbx));
            i.setPackage(PKG_INTERCOM); i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            toast(label + " aranıyor…");
        } catch (Exception e2) { toast("Arama başlatılamadı"); }
    }

    /* ---------------- VERİ ---------------- */

    void loadApartments() {
        BufferedReader r = null;
        // Any I/O error, including a missing file, stops reading but keeps the apartments already
        // added; if nothing was read, the grid stays empty.
        try {
            r = new BufferedReader(new InputStreamReader(getAssets().open("apartments.txt")));
            String ln;
            while ((ln = r.readLine()) != null) {
                // Only the whole line is trimmed, not each field, so "A, 5,1005" yields " 5",
                // parseInt throws and the line is dropped; fields past the third are ignored.
                String[] f = ln.trim().split(",");
                if (f.length < 3) continue;
                Apt p = new Apt();
                p.block = f[0];
                try { p.num = Integer.parseInt(f[1]); } catch (Exception e) { continue; }
                p.ext = f[2];
                all.add(p);
            }
        } catch (Exception ignored) {
        } finally { if (r != null) try { r.close(); } catch (Exception ig) {} }
    }

    /**
     * Returns the trimmed first line of the asset, or d when the file is missing, unreadable or
     * has a blank first line.
     */
    String asset(String f, String d) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(getAssets().open(f)));
            String s = r.readLine(); r.close();
            return (s == null || s.trim().length() == 0) ? d : s.trim();
        } catch (Exception e) { return d; }
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /* ---------------- GRID ---------------- */

    class Adapter extends BaseAdapter {
        /**
         * Count and items come from shown, so refresh must rebuild it before it notifies the grid.
         */
        public int getCount() { return shown.size(); }
        public Object getItem(int i) { return shown.get(i); }
        public long getItemId(int i) { return i; }
        public View getView(int i, View conv, ViewGroup parent) {
            // A recycled cell already carries its styling; only its text is rebound below.
            TextView tv = (TextView) conv;
            if (tv == null) {
                tv = new TextView(ApartmentsActivity.this);
                tv.setGravity(Gravity.CENTER);
                tv.setBackgroundResource(R.drawable.cam_frame);
                tv.setTextColor(Color.parseColor("#D7F2F2"));
                tv.setTextSize(17f);
                tv.setHeight(dp(56));   // sabit hücre yüksekliği
            }
            Apt p = shown.get(i);
            tv.setText(p.block + "-" + p.num);
            return tv;
        }
    }
}
