/*
 * Lists every launchable activity on the device except this app's own as an icon grid, and starts
 * the one that is tapped. onCreate wires the sidebar and fills apps once through loadApps. The
 * adapter and the click handler both read that list by position, so the grid reflects only what
 * was installed when the activity was created.
 */
package com.ev.panel;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Yüklü uygulamaların ikon ızgarası.
 * Panelin kendi uygulaması listeye konmaz.
 */
public class AppsActivity extends BaseActivity {

    /**
     * One entry per launcher activity; pkg and cls together name the component to start.
     */
    static class App { String label, pkg, cls; Drawable icon; }

    final List<App> apps = new ArrayList<App>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_apps);
        setupFrame();
        setupSidebar(1);
        findViewById(R.id.m_home).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { goHome(); } });
        findViewById(R.id.m_apps).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { /* zaten buradayız */ } });
        findViewById(R.id.m_settings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openSettings(); } });
        findViewById(R.id.m_power).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { confirmReboot(); } });

        loadApps();

        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(new Adapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                App a = apps.get(pos);
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                // The explicit component avoids intent resolution; NEW_TASK starts the app in its
                // own task, and RESET_TASK_IF_NEEDED lets an existing task be reset when it is
                // brought forward.
                i.setComponent(new ComponentName(a.pkg, a.cls));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // A failed start, for example for an app removed since loading, is swallowed and
                // the tap does nothing.
                try { startActivity(i); } catch (Exception e) { }
            }
        });
    }

    void loadApps() {
        Intent q = new Intent(Intent.ACTION_MAIN, null);
        q.addCategory(Intent.CATEGORY_LAUNCHER);
        // Flags of 0 return every matching activity, so a package with several launcher activities
        // adds several cells.
        List<ResolveInfo> res = getPackageManager().queryIntentActivities(q, 0);
        for (ResolveInfo ri : res) {
            String pkg = ri.activityInfo.packageName;
            if (pkg.equals(getPackageName())) continue;   // panel listede olmasın
            App a = new App();
            a.label = ri.loadLabel(getPackageManager()).toString();
            a.pkg = pkg;
            // The activity class name is kept for the ComponentName built on click.
            a.cls = ri.activityInfo.name;
            // If the icon fails to load it stays null, and the cell then shows no image.
            try { a.icon = ri.loadIcon(getPackageManager()); } catch (Exception e) { }
            apps.add(a);
        }
    }

    class Adapter extends BaseAdapter {
        public int getCount() { return apps.size(); }
        public Object getItem(int i) { return apps.get(i); }
        public long getItemId(int i) { return i; }
        public View getView(int i, View conv, ViewGroup parent) {
            LinearLayout cell = (LinearLayout) conv;
            if (cell == null) {
                cell = new LinearLayout(AppsActivity.this);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                // This padding is in raw pixels, unlike the dp-based sizes around it.
                cell.setPadding(8, 14, 8, 14);
                cell.setBackgroundResource(R.drawable.cam_frame);
                ImageView iv = new ImageView(AppsActivity.this);
                iv.setLayoutParams(new LinearLayout.LayoutParams(dp(56), dp(56)));
                cell.addView(iv);
                TextView tv = new TextView(AppsActivity.this);
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(Color.parseColor("#D7F2F2"));
                tv.setTextSize(12f);
                tv.setSingleLine(true);
                // The label spans the full cell width with a height that fits one line.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = dp(8);
                tv.setLayoutParams(lp);
                // Child order matters: index 0 must be the icon and index 1 the label, because
                // both are read back by index below.
                cell.addView(tv);
            }
            App a = apps.get(i);
            ((ImageView) cell.getChildAt(0)).setImageDrawable(a.icon);
            ((TextView) cell.getChildAt(1)).setText(a.label);
            return cell;
        }
    }
}
