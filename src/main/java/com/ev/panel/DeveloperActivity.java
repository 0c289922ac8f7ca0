/*
 * Runs the developer screen. Its buttons restart the tunnel agent, switch network ADB on or off,
 * reboot, rerun the setup wizard and set Launcher as the default home again, and the sidebar
 * entries open other screens. Most actions that change state end with refresh. refresh gathers
 * ADB, IP, version, GPIO and tunnel state on a worker thread, then writes the three status views
 * on the UI thread. onResume also calls refresh, so the text is current whenever the screen comes
 * back. bridgeDialog edits the "evbridge" preferences and passes them to PanelBridgeService.
 */
package com.ev.panel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Developer panel: network ADB toggle, tunnel restart, device info and
 *  control-bridge configuration. */
public class DeveloperActivity extends BaseActivity {
    TextView adbStatus, info, bridgeStatus;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_developer);
        setupFrame();
        setupSidebar(4);

        adbStatus = (TextView) findViewById(R.id.adb_status);
        info = (TextView) findViewById(R.id.info);
        bridgeStatus = (TextView) findViewById(R.id.bridge_status);
        bridgeStatus.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { bridgeDialog(); } });
        ((TextView) findViewById(R.id.bridge_cfg)).setText("Tüneli Yeniden Başlat");
        findViewById(R.id.bridge_cfg).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The su call blocks, so the restart runs off the UI thread. Calling refresh from
                // here is fine because it starts its own thread.
                new Thread(new Runnable() { public void run() {
                    // killall and the relaunch run in one shell command, so the old agent is
                    // stopped before a new detached copy of RUN starts, logging to LOG.
                    CloudflaredService.su("busybox killall cloudflared; busybox setsid /system/bin/sh "
                            + CloudflaredService.RUN + " > " + CloudflaredService.LOG + " 2>&1 &");
                    // Waits 8 s so that refresh shows the new process rather than the moment of
                    // the kill.
                    CloudflaredService.sleep(8000);
                    refresh();
                }}).start();
                // The toast appears at once, before the background restart finishes.
                Toast.makeText(DeveloperActivity.this, "Tünel yeniden başlatılıyor…", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.m_home).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { goHome(); } });
        findViewById(R.id.m_apps).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openApps(); } });
        findViewById(R.id.m_settings).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openSettings(); } });
        findViewById(R.id.m_power).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { confirmReboot(); } });

        findViewById(R.id.adb_on).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Writes the /data/adbtcp marker, sets the TCP port to 5555 and restarts adbd so
                // the port takes effect.
                runSu("echo 1 > /data/adbtcp; setprop service.adb.tcp.port 5555; stop adbd; start adbd");
                Toast.makeText(DeveloperActivity.this, "Ağ ADB açıldı", Toast.LENGTH_SHORT).show();
                refresh();
            }
        });
        findViewById(R.id.adb_off).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Undoes the on button: removes the marker, sets port -1 and restarts adbd.
                runSu("busybox rm -f /data/adbtcp; setprop service.adb.tcp.port -1; stop adbd; start adbd");
                Toast.makeText(DeveloperActivity.this, "Ağ ADB kapatıldı", Toast.LENGTH_SHORT).show();
                refresh();
            }
        });
        findViewById(R.id.reboot).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { confirmReboot(); }
        });
        // guided setup/wizard re-run
        findViewById(R.id.dev_setup).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                startActivity(new Intent(DeveloperActivity.this, SetupWizardActivity.class));
            }
        });
        // re-assert Launcher as default home
        findViewById(R.id.dev_sethome).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                SetHome.ensure(DeveloperActivity.this);
                Toast.makeText(DeveloperActivity.this,
                        "Varsayılan ana ekran ayarlanıyor…",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Telefon Köprüsü: edits the "evbridge" settings and hands them to PanelBridgeService. */
    void bridgeDialog(){
        // Every field starts from the stored preferences; port defaults to 7443 and the agent name
        // to panel-home.
        final SharedPreferences sp = getSharedPreferences("evbridge", MODE_PRIVATE);
        LinearLayout ll = new LinearLayout(this); ll.setOrientation(LinearLayout.VERTICAL);
        int p=dp(16); ll.setPadding(p,dp(8),p,0);
        final EditText host = new EditText(this);
        host.setHint("Köprü adresi (ör. ev.ornek.example)");
        host.setText(sp.getString("host",""));
        host.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        final EditText port = new EditText(this);
        port.setHint("Port (ör. 7443)");
        port.setText(String.valueOf(sp.getInt("port",7443))); port.setInputType(InputType.TYPE_CLASS_NUMBER);
        final EditText secret = new EditText(this);
        secret.setHint("Ortak sır (PANEL_SECRET)");
        secret.setText(sp.getString("secret",""));
        final EditText agent = new EditText(this);
        agent.setHint("Panel adı (ör. panel-home)");
        agent.setText(sp.getString("agent","panel-home"));
        ll.addView(host); ll.addView(port); ll.addView(secret); ll.addView(agent);
        new AlertDialog.Builder(ui()).setTitle("Telefon Köprüsü").setView(ll)
                .setPositiveButton("Kaydet & Bağlan", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface d,int w){
                        // An empty or non-numeric port falls back to 7443. All text fields are
                        // trimmed before they are passed on.
                        int pp=7443; try{ pp=Integer.parseInt(port.getText().toString().trim()); }catch(Exception e){}
                        PanelBridgeService.configure(DeveloperActivity.this,
                                host.getText().toString().trim(), pp,
                                secret.getText().toString().trim(),
                                agent.getText().toString().trim());
                        Toast.makeText(DeveloperActivity.this,"Köprü yapılandırıldı",Toast.LENGTH_SHORT).show();
                        refresh();
                    }})
                .setNeutralButton("Durdur", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface d,int w){
                        // commit writes the empty secret synchronously, so it is stored before
                        // stopAgent is called.
                        getSharedPreferences("evbridge",MODE_PRIVATE).edit().putString("secret","").commit();
                        PanelBridgeService.stopAgent();
                        Toast.makeText(DeveloperActivity.this,"Köprü durduruldu",Toast.LENGTH_SHORT).show();
                        refresh();
                    }})
                .setNegativeButton("Vazgeç",null).show();
    }

    @Override protected void onResume() { super.onResume(); refresh(); }

    void refresh(){
        // adbOn, getIp and the su calls inside configured and isRunning can block, so every read
        // happens on this worker thread.
        new Thread(new Runnable(){ public void run(){
            boolean adbOn = adbOn();
            String ip = getIp();
            boolean gpio = false;
            String ver = "?";
            // If the package lookup throws, the version shows as "?".
            try{ ver = getPackageManager().getPackageInfo(getPackageName(),0).versionName; }
            catch(Exception e){}
            // Throwable is caught so a failing GPIO probe leaves the text at "yok" instead of
            // ending the thread.
            try{ gpio = GpioHelper.available(); }catch(Throwable th){}
            final String st = "Durum: "+(adbOn? "AÇIK  ("+ip+":5555)" : "KAPALI")
                    +"   ·   Müşteri/demo için KAPALI tutun";
            final String inf = "IP: "+ip
                    +"\nUygulama: Ev Paneli v"+ver
                    +"\nGPIO (android.os.Gpio): "+(gpio?"var":"yok")
                    +"\nAndroid: "+Build.VERSION.RELEASE+" (API "+Build.VERSION.SDK_INT+")"
                    +"\nCihaz: "+Build.MODEL;
            final String tunnel;
            // Three states: the script's files are missing; an agent process was found; or it is
            // configured but not running, in which case the text relies on the watch loop to
            // relaunch it.
            if(!CloudflaredService.configured()) tunnel="Cloudflare tüneli: kurulu değil";
            else if(CloudflaredService.isRunning()) tunnel="Cloudflare tüneli: ÇALIŞIYOR ✓  (ev-a / ev-b.ornek.example)";
            else tunnel="Cloudflare tüneli: durdu — yeniden başlatılıyor";
            // Views may only be touched on the UI thread, so the strings are posted back there.
            runOnUiThread(new Runnable(){ public void run(){
                adbStatus.setText(st); info.setText(inf); bridgeStatus.setText(tunnel);
            }});
        }}).start();
    }
}
