/*
 * Builds the shared frame for the panel's pages: a clock and date line, a Wi-Fi strength
 * indicator, an alarm status badge floating over the content, drawn-in sidebar rows, and helpers
 * for moving between pages. A page sets its layout, calls setupFrame, which finds the clock, date
 * and Wi-Fi views by id and starts their repeating tasks on one Handler, and then calls
 * setupSidebar with its row index. A page can run on its own or embedded in a HomeActivity parent;
 * shell, ui and win pick the host, context or window to match, and switchTo and goHome route
 * through the host when there is one. Root commands run through su and come back as trimmed text.
 */
package com.ev.panel;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

/** Ortak çerçeve: sol sidebar, saat/tarih/wifi ve sayfalar arası gezinme. */
public class BaseActivity extends ActivityGroup {

    /** Saat süreç başına yalnızca bir kere eşitlenir. */
    private static boolean timeSynced = false;

    /**
     * Created on the thread that builds the activity, so the clock, Wi-Fi and badge tasks posted
     * to it run there and may update views directly.
     */
    protected final Handler handler = new Handler();
    /**
     * Turkish locale for both date formats, so month and weekday names in the date line come out
     * in Turkish.
     */
    protected final Locale tr = new Locale("tr", "TR");
    /**
     * Either view is null when a page's layout has no such id; startClock, setupAlarmBadge and the
     * date update check for that before use.
     */
    protected TextView clock, date;
    /**
     * Null when the layout has no wifi view, in which case startWifi does nothing.
     */
    protected WifiBars wifi;
    /** Doluysa tarih satırına sıcaklık olarak eklenir. */
    protected String tempC = null;

    // ── Alarm rozeti ──
    private LinearLayout alarmBadge;
    private ImageView alarmBadgeIcon;
    private TextView alarmBadgeText;
    /**
     * Kept in a field because the task reposts itself every second and onDestroy must remove it by
     * reference.
     */
    private Runnable badgeTick;
    /**
     * Flips on every update in the alarm state, so the badge alternates between full and 0.45
     * opacity once per second.
     */
    private boolean badgeBlinkOn = false;
    /**
     * Set in onDestroy and checked at the start of each tick, so a tick that still runs afterwards
     * ends the loop instead of rescheduling.
     */
    private boolean destroyed = false;

    /** Saat, tarih, wifi göstergesi ve alarm rozetini kurar; saate uzun basış Geliştirici sayfasını açar. */
    protected void setupFrame() {
        // Önbellekteki varsayılan saat dilimini sıfırla; sistem ayarından yeniden okunsun.
        TimeZone.setDefault(null);
        // A missing id gives null here, and the clock, Wi-Fi and badge steps below then skip
        // themselves.
        clock = (TextView) findViewById(R.id.clock);
        date = (TextView) findViewById(R.id.date);
        wifi = (WifiBars) findViewById(R.id.wifi);
        if (clock != null) {
            clock.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) { showAdmin(); return true; }
            });
        }
        // setupAlarmBadge runs last because it returns early unless clock was found above.
        startClock();
        startWifi();
        setupAlarmBadge();
    }

    /**
     * Alarm rozetini içerik çerçevesinin üstüne ekler:
     * ana ekranda üst ortada, diğer sayfalarda sol-üstte durur.
     */
    protected void setupAlarmBadge() {
        if (clock == null) return; // saat olmayan sayfalarda rozet yok
        // Stops a second call from adding a second badge and starting a second one-second loop.
        if (alarmBadge != null) return;
        // The badge goes into the first child of the content root; only a FrameLayout lets it
        // float over the page, so any other root layout gets no badge.
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        View content = root.getChildAt(0);
        if (!(content instanceof FrameLayout)) return;
        FrameLayout fl = (FrameLayout) content;

        alarmBadge = new LinearLayout(this);
        alarmBadge.setOrientation(LinearLayout.HORIZONTAL);
        alarmBadge.setGravity(Gravity.CENTER_VERTICAL);
        alarmBadge.setPadding(dp(14), dp(7), dp(16), dp(7));

        alarmBadgeIcon = new ImageView(this);
        alarmBadgeIcon.setImageResource(R.drawable.ic_shield);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(20), dp(20));
        ip.rightMargin = dp(8);
        alarmBadge.addView(alarmBadgeIcon, ip);

        alarmBadgeText = new TextView(this);
        alarmBadgeText.setTextSize(14);
        alarmBadgeText.setSingleLine(true);
        alarmBadgeText.setEllipsize(TextUtils.TruncateAt.END);
        // Caps the label at 230 dp so a long zone name ends in an ellipsis instead of widening the
        // badge.
        alarmBadgeText.setMaxWidth(dp(230));
        alarmBadge.addView(alarmBadgeText);

        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (this instanceof HomeActivity) {
            fp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            fp.topMargin = dp(18);
        } else {
            fp.gravity = Gravity.TOP | Gravity.LEFT;
            fp.leftMargin = dp(16);
            fp.topMargin = dp(16);
        }
        fl.addView(alarmBadge, fp);

        // post gives a first update at once; each run then reposts itself 1000 ms later until
        // destroyed is set.
        badgeTick = new Runnable() {
            public void run() {
                if (destroyed) return;
                updateAlarmBadge();
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(badgeTick);
    }

    /** Rozeti AlarmService durumuna göre günceller (~1 sn'de bir çağrılır). */
    private void updateAlarmBadge() {
        if (alarmBadge == null) return;
        // Reads AlarmService's shared state field directly on each tick; states 1 to 4 have their
        // own style, and 0 or any other value falls to the default off style.
        int st = AlarmService.STATE;
        String label;
        // çizim değerleri (zemin + çerçeve + metin rengi + opaklık)
        int bg, stroke, textColor;
        float alpha;
        switch (st) {
            case 1:
                bg = 0x33123236;
                stroke = 0x554FE9E9;
                textColor = 0xFF7FB0B0;
                label = "Güvenlik: çözülü";
                alpha = 0.75f;
                break;
            case 2:
                bg = 0xE6166534;
                stroke = 0xFF22C55E;
                textColor = 0xFFEAFBEA;
                label = "ALARM KURULU";
                alpha = 1f;
                break;
            case 3:
                bg = 0xE67A4A10;
                stroke = 0xFFF2B33D;
                textColor = 0xFFFFF0D6;
                // Whole seconds left until the countdown deadline, clamped at zero; 7400 ms left
                // gives 7 through integer division, and a deadline already passed shows 0.
                long s = (AlarmService.countdownUntil - System.currentTimeMillis()) / 1000L;
                if (s < 0) s = 0;
                label = "GİRİŞ — " + s + " sn";
                alpha = 1f;
                break;
            case 4:
                bg = 0xE6B91C1C;
                stroke = 0xFFFF6B6B;
                textColor = 0xFFFFFFFF;
                label = "⚠ ALARM — " + AlarmService.alarmZoneName;
                badgeBlinkOn = !badgeBlinkOn; // her güncellemede yanıp-söner
                alpha = badgeBlinkOn ? 1f : 0.45f;
                break;
            default: // kapalı
                bg = 0x2A101616;
                stroke = 0x33456060;
                textColor = 0xFF5E7676;
                label = "Güvenlik kapalı";
                alpha = 0.55f;
                break;
        }

        // A new drawable is built on every tick because the fill and border colors depend on the
        // state chosen above.
        GradientDrawable bgd = new GradientDrawable();
        bgd.setShape(GradientDrawable.RECTANGLE);
        bgd.setCornerRadius(dp(16));
        bgd.setColor(bg);
        // Keeps the border at least one pixel wide; at density 0.4, dp(1) is (int)(0.4 + 0.5) = 0,
        // so 1 is used instead.
        int sw = dp(1) >= 1 ? dp(1) : 1;
        bgd.setStroke(sw, stroke);
        alarmBadge.setBackgroundDrawable(bgd);

        alarmBadgeText.setText(label);
        alarmBadgeText.setTextColor(textColor);
        // SRC_IN tints the shield icon with the text color, so icon and label share the color of
        // each state.
        alarmBadgeIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        // Opacity applies to the whole badge, background, icon and text together.
        alarmBadge.setAlpha(alpha);
    }

    /**
     * Starts a loop that rewrites time and date every second; because tempC is read on each tick,
     * setting it later shows up on the next update without another call.
     */
    protected void startClock() {
        if (clock == null) return;
        // The formatters are made once and reused only on the handler's thread; with tempC set to
        // 21 the date line ends in "   ·   21°" after the day, month and weekday.
        final SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss", tr);
        final SimpleDateFormat df = new SimpleDateFormat("d MMMM EEEE", tr);
        handler.post(new Runnable() {
            public void run() {
                clock.setText(tf.format(new Date()));
                if (date != null) date.setText(df.format(new Date()) + (tempC != null ? "   ·   " + tempC + "°" : ""));
                handler.postDelayed(this, 1000);
            }
        });
    }

    /** activeIndex: vurgulanacak sidebar satırı (0..5); aralık dışıysa vurgu yok. */
    protected void setupSidebar(int activeIndex) {
        // Rows and the highlight are added to the page's first content child with
        // FrameLayout.LayoutParams at fixed dp offsets from its top-left corner.
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        ViewGroup content = (ViewGroup) root.getChildAt(0); // FrameLayout
        // seçili satırın vurgu kutusu — satır merkezlerinin dp konumları
        int[] ys = {209, 280, 352, 420, 491, 562};
        if (activeIndex >= 0 && activeIndex < ys.length) {
            View active = new View(this);
            active.setBackgroundResource(R.drawable.nav_active);
            FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(dp(146), dp(56));
            alp.leftMargin = dp(12);
            // Centers the 56 dp box on its row by subtracting half its height; index 2 gives a top
            // margin of 352 - 28 = 324 dp.
            alp.topMargin = dp(ys[activeIndex] - 28);
            content.addView(active, alp);
        }
        // Three rows are added here, with tops at 180, 462 and 533 dp; -1 means no separator above
        // the first row.
        sideItem(content, -1, 180, R.drawable.ic_home, "Ana Ekran", new Runnable() {
            // The home and developer rows check the current class, so tapping the row of the page
            // already shown does nothing.
            public void run() { if (!(BaseActivity.this instanceof HomeActivity)) goHome(); }
        });
        sideItem(content, 455, 462, R.drawable.ic_dev, "Geliştirici", new Runnable() {
            public void run() { if (!(BaseActivity.this instanceof DeveloperActivity)) showAdmin(); }
        });
        sideItem(content, 526, 533, R.drawable.ic_swap, "Eski Arayüz", new Runnable() {
            public void run() {
                try {
                    // Launches another package's launcher activity in a new task; if that fails,
                    // for example because the package is not installed, the exception is swallowed
                    // and no toast appears.
                    Intent it = new Intent(Intent.ACTION_MAIN);
                    it.setClassName(HomeActivity.OLD_PKG, HomeActivity.OLD_ACT);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                    Toast.makeText(BaseActivity.this, "Ev Paneli'ne dönmek için alttaki Ana Ekran tuşuna basın", Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Builds one tappable row, 150 by 58 dp at itemTop, holding a tinted 34 dp icon and a label; a
     * 120 dp separator line goes at sepTop only when sepTop is zero or more.
     */
    private void sideItem(ViewGroup content, int sepTop, int itemTop, int iconRes, String label, final Runnable action) {
        if (sepTop >= 0) {
            View sep = new View(this);
            sep.setBackgroundColor(0xFF0A4A4C);
            FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(dp(120), dp(1));
            slp.leftMargin = dp(30);
            slp.topMargin = dp(sepTop);
            content.addView(sep, slp);
        }
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(16), 0, 0, 0);
        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setColorFilter(0xFFF2F4F5, PorterDuff.Mode.SRC_IN);
        item.addView(icon, new LinearLayout.LayoutParams(dp(34), dp(34)));
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextColor(0xFFF2F4F5);
        t.setTextSize(14);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.leftMargin = dp(14);
        item.addView(t, tlp);
        item.setClickable(true);
        item.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { action.run(); }
        });
        FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(dp(150), dp(58));
        ilp.leftMargin = dp(14);
        ilp.topMargin = dp(itemTop);
        content.addView(item, ilp);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 1.5, dp(7) is (int)(10.5 +
     * 0.5) = 11.
     */
    protected int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override
    protected void onDestroy() {
        // Ends the badge, clock, Wi-Fi and page loops before the activity is torn down.
        destroyed = true;
        if (badgeTick != null) handler.removeCallbacks(badgeTick);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Quantized Wi-Fi RSSI — polled from WifiManager every 8 seconds. */
    protected void startWifi() {
        if (wifi == null) return;
        handler.post(new Runnable() {
            public void run() {
                try {
                    WifiManager wm =
                            (WifiManager) getApplicationContext()
                                    .getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wm.getConnectionInfo();
                    int rssi = info.getRssi();
                    // calculateSignalLevel maps the RSSI onto five levels, 0 to 4, for the bars
                    // view.
                    wifi.setLevel(WifiManager.calculateSignalLevel(rssi, 5));
                } catch (Exception ignored) {}
                // Outside the try, so a failed read, such as a missing Wi-Fi service, still
                // schedules the next poll.
                handler.postDelayed(this, 8000);
            }
        });
    }

    /*
     * Ekranlar arası geçiş animasyonsuz: uygulama içi intent'lere
     * FLAG_ACTIVITY_NO_ANIMATION eklenir; gömülü değilsek pencere geçişi de kapatılır.
     */
    @Override
    public void startActivity(Intent intent) {
        // Only explicit intents aimed at this app's own package get the no-animation flag; intents
        // for other apps keep their own flags.
        if (intent.getComponent() != null
                && getPackageName().equals(intent.getComponent().getPackageName())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        super.startActivity(intent);
        if (getParent() == null) overridePendingTransition(0, 0);
    }

    @Override
    public void finish() {
        // Matches startActivity, so closing a standalone page also skips the exit animation.
        super.finish();
        if (getParent() == null) overridePendingTransition(0, 0);
    }

    /** Bu sayfayı barındıran HomeActivity'yi (ya da kendisini) döndürür; yoksa null. */
    protected HomeActivity shell() {
        if (this instanceof HomeActivity) return (HomeActivity) this;
        Activity p = getParent();
        return (p instanceof HomeActivity) ? (HomeActivity) p : null;
    }

    /** Diyalog/toast için doğru context: gömülüyse ebeveyn, değilse kendisi. */
    protected Context ui() { return getParent() != null ? getParent() : this; }

    /** Pencere (tam ekran/flag/parlaklık için) — içerideyse ebeveynin penceresi. */
    protected Window win() { return getParent() != null ? getParent().getWindow() : getWindow(); }

    /** Başka bir sayfaya geç: HomeActivity kabuğu varsa onun içinde göster,
     * yoksa yeni Activity başlat. */
    protected void switchTo(Class<?> activityClass) {
        if (activityClass.isInstance(this)) return; // zaten bu sayfa
        HomeActivity host = shell();
        // Inside the host the page is swapped in place and nothing is finished here; standalone
        // pages start the target and finish themselves, so old pages do not pile up behind it.
        if (host != null) { host.showPage(activityClass); return; }
        startActivity(new Intent(this, activityClass));
        finish(); // eski sayfayı kapat
    }

    /** Ana ekrana dön: kabuk varsa açık sayfayı kapat, yoksa HomeActivity'yi başlat. */
    protected void goHome() {
        HomeActivity host = shell();
        // On HomeActivity itself this also goes through closePage, because shell returns the
        // activity itself.
        if (host != null) host.closePage();
        else {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    /**
     * Both go through switchTo, so calling one from its own target page does nothing.
     */
    protected void openApps() { switchTo(AppsActivity.class); }
    protected void openSettings() { switchTo(SettingsActivity.class); }

    // ── güç: onaylı yeniden başlat ──
    protected void confirmReboot() {
        // Only the positive button runs the root reboot command, and its output is discarded; the
        // negative button has no listener and just dismisses the dialog.
        new AlertDialog.Builder(ui())
                .setTitle("Yeniden başlat")
                .setMessage("Panel yeniden başlatılsın mı?")
                .setPositiveButton("Evet", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        runSu("reboot");
                    }
                })
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    /**
     * Also reached by a long press on the clock; through switchTo a call from the developer page
     * itself does nothing.
     */
    protected void showAdmin() { switchTo(DeveloperActivity.class); }

    /* ---------------- Developer mode helpers (shared across pages) ---------------- */

    protected boolean adbOn() {
        // True only when the trimmed property value is exactly 5555; a failed su call returns an
        // empty string and so gives false.
        return "5555".equals(runSu("getprop service.adb.tcp.port"));
    }

    /**
     * Runs one command as root with su -c, collects standard output line by line, waits for exit
     * and returns the trimmed text; standard error is not read, and any exception returns an empty
     * string, so failure and empty output look the same to callers.
     */
    protected String runSu(String cmd) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[] { "su", "-c", cmd });
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append("\n");
            // Standard output is read to its end before waitFor, so the command cannot stall on a
            // full output pipe while this thread waits.
            p.waitFor();
            return sb.toString().trim();
        } catch (Exception e) {
            return "";
        } finally {
            if (p != null) p.destroy();   // closes its streams
        }
    }

    /**
     * Returns the first non-loopback IPv4 address on an interface whose name contains wlan;
     * otherwise the last such address seen on other interfaces, or null if none was found before
     * the loop ended or threw.
     */
    protected String getIp() {
        String fallback = null;
        try {
            Enumeration<NetworkInterface> en =
                    NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                Enumeration<InetAddress> as = ni.getInetAddresses();
                while (as.hasMoreElements()) {
                    InetAddress a = as.nextElement();
                    if (a.isLoopbackAddress()) continue;
                    String h = a.getHostAddress();
                    // A colon marks an IPv6 address, so only IPv4 addresses are considered.
                    if (h.indexOf(':') >= 0) continue;
                    // tercihen wlan (Wi-Fi) arayüzünü döndür
                    if (ni.getName().contains("wlan")) return h;
                    fallback = h;
                }
            }
        } catch (Exception e) {}
        return fallback;
    }

    /** İlk çağrıda saati arka planda bir kere eşitler. */
    protected void syncTimeOnce() {
        // The flag is static, so all pages in the process share it; it is set before the thread
        // starts, so only the first call in a process ever runs the sync, whatever its result.
        if (timeSynced) return;
        timeSynced = true;
        new Thread(new Runnable() {
            public void run() {
                TimeSync.sync();
            }
        }).start();
    }
}
