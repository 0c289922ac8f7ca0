/*
 * Shows two live MJPEG camera feeds, lets the user enlarge one of them, opens the matching door,
 * or launches the intercom app. Camera addresses start from built-in defaults and are replaced by
 * the first line of a config file when there is one. Both streams start in onResume and stop in
 * onPause, and the screen is kept on only while the page is in front. Opening a door sends an HTTP
 * GET on a worker thread and reports the result in a toast on the UI thread.
 */
package com.ev.panel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Kamera canlı izleme: A Blok ve B Blok (IP'ler CFG_DIR'deki dosyalardan okunabilir).
 * Her kaynak http://<ip>:8080/video üzerinden MJPEG olarak çekilir.
 * İkisini de gösterir; görüntüye dokunulunca o taraf büyür (diğeri gizlenir), tekrar → ikisi.
 * Her taraf için "Kapıyı Aç" (/opendoor) ve "Diyafon" (diyafon uygulaması).
 */
public class CameraActivity extends BaseActivity {

    static final String CFG_DIR = "/mnt/sdcard/Videocom/Launcher";

    /**
     * Defaults kept when a config file is missing, blank or unreadable.
     */
    String ipA = "172.16.131.100", ipB = "172.16.132.100";

    View boxA, boxB;
    ImageView imgA, imgB;
    MjpegReader readerA, readerB;

    // 0 = ikisi, 1 = yalnız A büyük, 2 = yalnız B büyük
    int mode = 0;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_camera);
        setupFrame();
        // Index 0 highlights the first sidebar row.
        setupSidebar(0);

        // Config files are read once per onCreate, so a later edit to them takes effect only when
        // the page is created again.
        ipA = cfg("cam_a_ip.txt", ipA);
        ipB = cfg("cam_b_ip.txt", ipB);

        boxA = findViewById(R.id.boxA);
        boxB = findViewById(R.id.boxB);
        imgA = (ImageView) findViewById(R.id.imgA);
        imgB = (ImageView) findViewById(R.id.imgB);

        imgA.setOnClickListener(new View.OnClickListener() {
            // Tapping A toggles between both feeds and A alone, mode 0 to 1 and 1 back to 0; B
            // does the same with mode 2.
            public void onClick(View v) { mode = (mode == 1) ? 0 : 1; applyMode(); }
        });
        imgB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { mode = (mode == 2) ? 0 : 2; applyMode(); }
        });

        findViewById(R.id.m_home).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { goHome(); }
        });
        findViewById(R.id.m_apps).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openApps(); }
        });
        findViewById(R.id.m_settings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openSettings(); }
        });
        findViewById(R.id.m_power).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { confirmReboot(); }
        });

        findViewById(R.id.openA).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { confirmOpen("A Blok", ipA); }
        });
        findViewById(R.id.openB).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { confirmOpen("B Blok", ipB); }
        });
        findViewById(R.id.talkA).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { talk(); }
        });
        findViewById(R.id.talkB).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { talk(); }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        win().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // New readers are built on every resume, so coming back to the page starts both streams
        // from scratch.
        readerA = new MjpegReader("http://" + ipA + ":8080/video", imgA,
                findViewById(R.id.hintA), this);
        readerB = new MjpegReader("http://" + ipB + ":8080/video", imgB,
                findViewById(R.id.hintB), this);
        readerA.start();
        readerB.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        win().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Clearing the fields after stopping lets the next onResume create fresh readers and makes
        // a second pause do nothing.
        if (readerA != null) { readerA.stopReading(); readerA = null; }
        if (readerB != null) { readerB.stopReading(); readerB = null; }
    }

    void applyMode() {
        // Mode 1 hides B, mode 2 hides A, and mode 0 shows both.
        boxA.setVisibility(mode == 2 ? View.GONE : View.VISIBLE);
        boxB.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);
    }

    void confirmOpen(final String name, final String ip) {
        new AlertDialog.Builder(ui())
                .setTitle("Kapıyı Aç")
                .setMessage(name + " kapısı açılsın mı?")
                .setPositiveButton("Evet, Aç", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { openDoor(name, ip); }
                })
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    void openDoor(final String name, final String ip) {
        new Thread(new Runnable() {
            public void run() {
                // The network call runs on a worker thread; the toast is posted back with
                // runOnUiThread because toasts must be shown from the UI thread.
                final boolean ok = httpGet("http://" + ip + ":8080/opendoor");
                final String msg = name + (ok ? " kapısı açıldı" : " kapısı açılamadı");
                runOnUiThread(new Runnable() { public void run() { toast(msg); } });
            }
        }).start();
    }

    void talk() {
        // The launch intent comes from another package, so startActivity does not add the
        // no-animation flag to it; if the app is not installed this returns null and a toast is
        // shown instead.
        Intent it = getPackageManager().getLaunchIntentForPackage(HomeActivity.PKG_INTERCOM);
        if (it != null) startActivity(it);
        else toast("Diyafon uygulaması bulunamadı");
    }

    /** Basit HTTP GET; 2xx/3xx yanıtta true döner. */
    boolean httpGet(String u) {
        // Uses 4 s connect and read timeouts; a timeout or any other exception gives false.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            int code = c.getResponseCode();
            c.getInputStream();
            // Codes 200 to 399 count as success, so a redirect such as 302 also reports the door
            // as opened.
            return code >= 200 && code < 400;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Returns the trimmed first line of a file in CFG_DIR, or def when the file is absent, has no
     * first line, that line is only whitespace, or reading throws.
     */
    String cfg(String file, String def) {
        try {
            File f = new File(CFG_DIR, file);
            if (!f.exists()) return def;
            BufferedReader r = new BufferedReader(new FileReader(f));
            String l = r.readLine();
            r.close();
            if (l == null) return def;
            l = l.trim();
            return l.length() == 0 ? def : l;
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Uses this activity as the context, unlike the dialogs, which are built on ui().
     */
    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
