/*
 * Runs the panel's home screen: it wires the side menu and widget tiles to one action dispatcher,
 * places two proportionally sized labels over the layout, and starts background services and a
 * hidden weather page. Tabs open inside this activity: showPage starts the tab as an embedded
 * activity and moves its window's view into pageHost, and closePage removes and destroys it.
 * curPage is the state that onNewIntent, the back key and child finish() calls all share. The
 * layout must be set before any lookup or wiring, and pageHost is added to the root last, so when
 * it is shown it is drawn above the labels.
 */
package com.ev.panel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Ev paneli ana ekranı.
 * - Hava durumu assets/weather.html içinde çalışır; sonuç sayfa başlığıyla geri döner.
 * - Sekmeler LocalActivityManager ile satır içi açılır.
 */
public class HomeActivity extends BaseActivity {

    /**
     * Folder whose text files readCfg reads; each setting is the first line of its own file.
     */
    static final String CFG_DIR = "/mnt/sdcard/Videocom/Launcher";
    static final String PKG_ALARM = "com.videocom.alarmgpio";
    static final String PKG_HOME = "com.videocom.smarthome";
    static final String PKG_INTERCOM = "com.videocom.videointercom";

    // --- Eski arayüz tuşu ---
    static final String OLD_PKG = "com.videocom.gui";
    static final String OLD_ACT = "com.videocom.gui.LauncherActivity";

    // --- Durum ---
    /** Satır içi açık sekmenin adı; null = ana ekran. */
    String curPage;
    /**
     * Holds the view of the open inline tab; it fills the root and starts hidden, and is shown
     * only while curPage is non-null.
     */
    FrameLayout pageHost;

    /**
     * Replaced in onCreate by weather_city.txt when that file has a non-empty first line, and
     * before startWeather copies it.
     */
    String city = "Istanbul"; // varsayılan şehir
    /**
     * Filled from the weather page's title; it stays empty until the first result arrives.
     */
    String tempDesc = "";

    WebView weatherWeb;

    TextView aptLabel;

    TextView siteLabel;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        ForkGuard.start();
        // The layout must be in place before setupFrame, the wire calls and the findViewById
        // lookups below, or those lookups find nothing.
        setContentView(R.layout.activity_home);
        setupFrame();
        setupSidebar(0);

        syncTimeOnce();


        // Hava sehri cihaz dosyasindan (yoksa varsayilan)
        String cfg = readCfg("weather_city.txt", null);
        // readCfg gives back null for a missing, empty or unreadable file, so the default city
        // stays.
        if (cfg != null) city = cfg;

        // Navigasyon (sol menü)
        wire(R.id.m_home, "home");
        wire(R.id.m_apps, "apps");
        wire(R.id.m_settings, "settings");
        wire(R.id.gear, "settings");
        wire(R.id.m_power, "power");
        // Widget ızgarası
        wire(R.id.c_auto, "auto");
        wire(R.id.c_guard, "guard");
        wire(R.id.c_weather, "weather");
        wire(R.id.c_cam, "cam");
        wire(R.id.c_intercom, "intercom");
        wire(R.id.c_elec, "elec");
        // Gizli yönetici paneli: uzun bas
        View adminTap = findViewById(R.id.admin);
        // The admin panel opens only on a long press; the layout may lack this view, so it is
        // checked for null.
        if (adminTap != null) adminTap.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { showAdmin(); return true; }
        });

        setupAptLabel();
        setupSiteLabel();
        // The city must already be settled here, because startWeather copies it into a final local
        // when the page loads.
        startWeather();
        // Arka plan servisleri
        startService(new Intent(this, AlarmService.class));
        startService(new Intent(this, CloudflaredService.class));
        startService(new Intent(this, PanelApiService.class));
        SetHome.ensure(this);
        // İlk kurulum sihirbazı: daire/site daha önce seçilmediyse aç
        if (!Apt.configured(this)) {
            // The wizard is posted 600 ms later instead of being started inside onCreate; any
            // failure to start it is ignored and the home screen stays.
            handler.postDelayed(new Runnable() { public void run() {
                try { startActivity(new Intent(HomeActivity.this, SetupWizardActivity.class)); }
                catch (Exception e) { /* sihirbaz yoksa atla */ }
            }}, 600);
        }

        // Satırda açılan sekmelerin konulduğu konteyner (başta gizli)
        ViewGroup content = (ViewGroup)
                ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // Added after both labels, so the FrameLayout draws it over them whenever a tab is shown.
        pageHost = new FrameLayout(this);
        pageHost.setVisibility(View.GONE);
        // The host covers the whole root.
        content.addView(pageHost, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Ana ekrandaki daire adı etiketi.
     * Tıklanınca kurulum sihirbazı açılır.
     * Konum ve yazı boyutu ekran boyutuna oranla hesaplanır.
     */
    void setupAptLabel() {
        View content = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // The label is placed with FrameLayout margins, so on any other root type it is never
        // created and aptLabel stays null.
        if (!(content instanceof FrameLayout)) return;
        final FrameLayout root = (FrameLayout) content;

        aptLabel = new TextView(this);
        aptLabel.setSingleLine(true);
        aptLabel.setTextColor(0xFF03EFE7);
        aptLabel.setShadowLayer(6f, 0, 0, 0xA000E6E6);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        aptLabel.setLayoutParams(lp);
        aptLabel.setPadding(0, dp(6), dp(12), dp(10));
        aptLabel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, SetupWizardActivity.class));
            }
        });
        root.addView(aptLabel);
        // Sets the text and colour at once; position and size come later, from the posted
        // runnable.
        refreshAptLabel();

        // The root has no size until layout runs, so this posted runnable uses the measured width
        // and height to place the label.
        root.post(new Runnable() { @Override public void run() {
            int W = root.getWidth(), H = root.getHeight();
            // If layout has still not given a size, the label keeps its default size at the
            // top-left corner and is not placed again.
            if (W == 0 || H == 0) {
                // Layout henüz ölçülmedi
                return;
            }
            FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) aptLabel.getLayoutParams();
            lp2.leftMargin = Math.round(W * 0.11425781f);
            // Position and size scale with the root height; with H = 720 the top margin is 54 px
            // and the text 15 px, with H = 1080 they are 81 px and 22.5 px.
            lp2.topMargin = Math.round(H * (54f / 720f));
            aptLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, H * (15f / 720f));
            aptLabel.setLayoutParams(lp2);
        }});
    }

    /** Etiketi o anki daire adıyla güncelle; seçilmemişse uyarı göster. */
    void refreshAptLabel() {
        // Does nothing when setupAptLabel returned early, so onResume can call it without a check.
        if (aptLabel == null) return;
        if (Apt.configured(this)) {
            aptLabel.setText(Apt.label(this));
            aptLabel.setTextColor(0xFF03EFE7);
        } else {
            aptLabel.setText("Daire seçilmedi — dokunun");
            aptLabel.setTextColor(0xFFB0C4C4);
        }
    }

    /**
     * Ortadaki site adı etiketi; harfler aralıklı yazılır.
     * Konum ekran boyutuna oranla hesaplanır.
     */
    void setupSiteLabel() {
        View content = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (!(content instanceof FrameLayout)) return;
        final FrameLayout root = (FrameLayout) content;

        siteLabel = new TextView(this);
        siteLabel.setSingleLine(true);
        siteLabel.setGravity(Gravity.CENTER);
        // Harf aralığı en-space karakterleriyle sağlanıyor (spaced()).
        siteLabel.setTextColor(0xFF2CE8E2);
        siteLabel.setShadowLayer(9f, 0, 0, 0xC000E6E6);
        // Yazı boyutu ekran yüksekliğine oranla (23/720)
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The size comes from the display height, not the root height; a display 720 px high gives
        // 23 px text.
        siteLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Math.round(dm.heightPixels * 23f / 720f));
        FrameLayout.LayoutParams lpaSi = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpaSi.gravity = Gravity.TOP | Gravity.LEFT;
        siteLabel.setLayoutParams(lpaSi);
        root.addView(siteLabel);
        refreshSiteLabel();

        // Yerleşim: merkezi hesapla, genişliği ölç, ortala (root.post için layout bitmeli)
        root.post(new Runnable() { public void run() {
            int W = root.getWidth(), H = root.getHeight();
            // As with the flat label, a root with no size leaves the label unplaced.
            if (W == 0 || H == 0) return;
            // Measuring with UNSPECIFIED gives the text's natural width and height, which are
            // needed to centre it.
            siteLabel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int wSi = siteLabel.getMeasuredWidth(), hSi = siteLabel.getMeasuredHeight();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) siteLabel.getLayoutParams();
            // Subtracting half the measured size centres the label on the chosen point; with H =
            // 720 and hSi = 30 the top margin is 340 - 15 = 325.
            lp.leftMargin = Math.round(W * 0.56933594f) - wSi / 2;
            lp.topMargin = Math.round(H * (340f / 720f)) - hSi / 2;
            siteLabel.setLayoutParams(lp);
        }});
    }

    /** Site adını güncelle. */
    void refreshSiteLabel() {
        if (siteLabel == null) return;
        siteLabel.setText(spaced(Apt.site(this)));
    }

    /** Her harf arasına U+2002 (en space) koyar, BÜYÜK YAPMAZ — site adlari icin. */
    static String spaced(String s) {
        // A null name gives an empty label rather than an exception.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // The separator goes only between characters, so "Ada" becomes A, en space, d, en
            // space, a, with no space at either end.
            if (i > 0) sb.append('\u2002');
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    /** Sol menü veya widget'ten bir sekmeyi satır içi aç. */
    public void showPage(Class<?> cls) {
        // Ana ekran = sekme yok.
        if (cls == HomeActivity.class) { closePage(); return; }
        // The class name is the id under which the LocalActivityManager keeps the embedded
        // activity, so opening the tab that is already open does nothing.
        final String tag = cls.getName();
        if (tag.equals(curPage)) return;
        LocalActivityManager lam = getLocalActivityManager();
        String prev = curPage;
        // The new tab is started before the old one is destroyed, so the host is never left empty
        // between the two steps.
        Window w = lam.startActivity(tag, new Intent(this, cls));
        View v = w.getDecorView();
        pageHost.removeAllViews();
        // A view that still has a parent cannot be added again without an IllegalStateException,
        // so the decor view is detached first.
        if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        pageHost.addView(v, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pageHost.setVisibility(View.VISIBLE);
        curPage = tag;
        // Tuş odağını açılan sekmeye ver
        v.requestFocus();
        // The previous tab is destroyed only after the switch; errors are ignored so a failed
        // teardown cannot undo the new tab.
        if (prev != null) try { lam.destroyActivity(prev, true); } catch (Exception ignored) {}
    }

    /** Satır içi sekmeyi kapat (ana ekrana dön). */
    public void closePage() {
        // Calling it with no open tab does nothing, so the back key, the home action and failed
        // page lookups can all call it freely.
        if (curPage == null) return;
        pageHost.removeAllViews();
        pageHost.setVisibility(View.GONE);
        // Destroys the embedded activity under its id so it does not keep running hidden; errors
        // are ignored.
        try { getLocalActivityManager().destroyActivity(curPage, true); } catch (Exception ignored) {}
        curPage = null;
    }

    /**
     * A tab that calls finish() closes only its inline view; without this override the home
     * activity would be asked to finish.
     */
    @Override // alt aktivite finish() çağırınca sekmeyi kapat
    public void finishFromChild(Activity child) { closePage(); }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The "page" extra names a tab by its short name; for example "Camera" resolves to
        // com.ev.panel.CameraActivity.
        String p = intent == null ? null : intent.getStringExtra("page");
        if (p == null) { closePage(); return; }          // ev tuşu/başka => ana ekran
        // An unknown name throws ClassNotFoundException and the catch falls back to the home
        // screen.
        try { showPage(Class.forName("com.ev.panel." + p + "Activity")); }
        catch (Exception e) { closePage(); }
    }

    /**
     * A missing view id is skipped quietly, so a layout without one of the buttons still works.
     */
    void wire(int id, final String action) {
        View v = findViewById(id);
        if (v == null) return;
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) { doAction(action); }
        });
    }

    /**
     * Maps action strings to handlers; a string with no branch does nothing.
     */
    void doAction(String action) {
        if (action.equals("apps")) openApps();
        else if (action.equals("settings")) openSettings();
        else if (action.equals("power")) confirmReboot();
        else if (action.equals("auto")) launchPkg(PKG_HOME);
        else if (action.equals("guard")) showPage(SecurityActivity.class);
        else if (action.equals("cam")) showPage(CameraActivity.class);
        else if (action.equals("intercom")) showPage(ApartmentsActivity.class);
        else if (action.equals("elec")) togglePower();   // tüm elektrik
        else if (action.equals("weather")) toast("Dış hava: " + (tempC != null ? tempC + "°  " + tempDesc : "güncelleniyor"));
        else if (action.equals("home")) { /* zaten ana ekran */ }
        else if (action.equals("dev")) showAdmin();
        else if (action.equals("old")) openOldLauncher();
    }

    /** Eski arayüze geç. Eski arayüz normal yığında kalır;
     *  kullanıcı alttaki "Ana Ekran" tuşuyla buraya döner. */
    void openOldLauncher() {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClassName(OLD_PKG, OLD_ACT);
            // NEW_TASK puts the other launcher in its own task, so this screen stays in its own
            // stack to be returned to.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            toast("Ev Paneli'ne dönmek için alttaki Ana Ekran tuşuna basın");
        } catch (Exception e) { toast("Eski arayüz bulunamadı"); }
    }

    /** Hava durumunu assets/weather.html içinde çalıştır; sonuç sayfa başlığıyla ("W|sıcaklık|açıklama") döner. */
    void startWeather() {
        weatherWeb = (WebView) findViewById(R.id.weather_web);
        WebSettings st = weatherWeb.getSettings();
        // JavaScript is needed because the page does its work in go() and passes the result back
        // through its title.
        st.setJavaScriptEnabled(true);
        final String cityName = this.city; // anon. sınıf için
        weatherWeb.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // Single quotes are stripped so the city cannot end the JavaScript string early;
                // for example "D'Ankara" is injected as DAnkara.
                v.loadUrl("javascript:window.CITY='" + cityName.replace("'", "") + "';go();");
            }
        });
        weatherWeb.setWebChromeClient(new WebChromeClient() {
            @Override public void onReceivedTitle(WebView v, String title) {
                // Only titles that start with "W|" count as results, so the page's own title
                // before a result is ignored.
                if (title != null && title.startsWith("W|")) {
                    String[] p = title.split("\\|");
                    // For a title like W|21|Clear, p is [W, 21, Clear], giving 21 and Clear; a
                    // title with fewer than three parts changes nothing.
                    if (p.length >= 3) { tempC = p[1]; tempDesc = p[2]; }
                }
            }
        });
        weatherWeb.loadUrl("file:///android_asset/weather.html");
    }

    void launchPkg(String pkg) {
        // Gives null when the package is not installed or has no launchable activity, so a toast
        // replaces the start.
        Intent i = getPackageManager().getLaunchIntentForPackage(pkg);
        if (i != null) startActivity(i); else toast("Uygulama bulunamadı: " + pkg);
    }

    /** Ev elektriğini hepsi birden aç/kapat (GPIO). */
    void togglePower() {
        // When no GPIO control is present, the dialog is never shown and nothing is sent.
        if (!GpioHelper.available()) { toast("Elektrik kontrolü bu panelde kullanılamıyor"); return; }
        // Kapatma ayrı bir onay dialogunun arkasında.
        new AlertDialog.Builder(this)
                .setTitle("Tüm Elektrik")
                .setMessage("Evin tüm elektrik çıkışlarını aç veya kapat.")
                .setPositiveButton("Hepsini Aç", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { applyPower(1); }
                })
                .setNegativeButton("Hepsini Kapat", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Turning everything off needs this second confirmation, and only its
                        // positive button calls applyPower(0); cancelling either dialog sends
                        // nothing.
                        new AlertDialog.Builder(ui())
                                .setTitle("Emin misiniz?")
                                .setMessage("Evin TÜM elektriği kesilecek. Devam edilsin mi?")
                                .setPositiveButton("Evet, Kapat", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d2, int w2) { applyPower(0); }
                                })
                                .setNegativeButton("Vazgeç", null)
                                .show();
                    }
                })
                .setNeutralButton("Vazgeç", null)
                .show();
    }

    void applyPower(final int val) {
            // The GPIO call runs off the UI thread, so a slow write cannot block the screen.
            new Thread(new Runnable() { public void run() {
                final int ok = GpioHelper.setAllPower(val);
                // The toast must be shown on the UI thread, so the result is posted back.
                runOnUiThread(new Runnable() { public void run() {
                    // ok counts how many outputs took the command; for example 3 shows as (3/4),
                    // and 0 or less shows the failure message.
                    toast(ok > 0 ? "Tüm elektrik " + (val == 1 ? "açıldı" : "kapatıldı") + " (" + ok + "/4)"
                                               : "Komut gönderilemedi");
                }});
            }}).start();
    }

    // --- Yardımcılar ---
    /** Yapılandırma dosyasının ilk satırını güvenli okur; yoksa/boşsa varsayılanı döner. */
    String readCfg(String name, String def) {
        try {
            File f = new File(CFG_DIR, name);
            // A missing file gives the default without opening a reader.
            if (!f.exists()) return def;
            BufferedReader br = new BufferedReader(new FileReader(f));
            String ln = br.readLine(); br.close();
            // Only the first line is read and trimmed; a first line of "  Ankara  " gives Ankara,
            // while an empty or blank line gives the default.
            ln = ln == null ? null : ln.trim();
            return (ln == null || ln.length() == 0) ? def : ln;
        } catch (Exception e) { return def; }
    }

    /** Çok basit HTTP GET; hatada null döner. */
    String httpGet(String urlStr, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.getInputStream();
            return "ok";
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }


    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * The back key only closes an open tab; on the home screen itself it does nothing and the
     * activity is not finished.
     */
    @Override public void onBackPressed() { closePage(); }   // aktif sekmeyi kapat
    /**
     * The labels are refreshed on every return to the foreground, so they show the current
     * apartment and site after another screen, such as the setup wizard, closes.
     */
    @Override protected void onResume() {
        super.onResume();
        // Ön plana gelince etiketleri güncelle
        refreshAptLabel();
        refreshSiteLabel();
    }

}
