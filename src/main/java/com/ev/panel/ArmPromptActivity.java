/*
 * Shows a dimmed prompt that can appear over the lock screen, asking whether to arm the alarm,
 * with a countdown that dismisses it. onCreate builds the card in code and schedules tick on a
 * Handler. tick re-posts itself every second, updates the not-now button text, and closes the
 * window when time runs out or AlarmService.STATE reaches 2, 3 or 4. The arm button hands off to
 * PinActivity with op set to "arm", and onDestroy removes any pending tick.
 */
package com.ev.panel;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * "Evden mi çıkıyorsunuz?" istemi — 30 sn içinde cevap gelmezse pencere kapanır;
 * "Güvenliği kur" PIN ekranını açar.
 */
public class ArmPromptActivity extends Activity {

    /**
     * The not-now button doubles as the countdown display, so tick writes into it.
     */
    TextView    count;
    final Handler h = new Handler();
    int left = 30;

    final Runnable tick = new Runnable() {
        public void run() {
            if (AlarmService.STATE == 2
                || AlarmService.STATE == 3
                || AlarmService.STATE == 4) {
                finish();           // alarm durumu değişti → pencereyi kapat
                return;
            }
            // Trace: onCreate shows 30, and the first tick one second later shows 30 again, then
            // 29 down to 1; the tick that finds left at 0 closes the window, about 31 seconds
            // after opening.
            if (left <= 0) { finish(); return; }   // süre doldu → kapat
            count.setText("Şimdi değil (" + left + ")");
            left--;
            h.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // These flags let the prompt appear over the lock screen, turn the display on and keep it
        // on while waiting, with the content behind it dimmed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A transparent window background leaves only the centered card drawn over the dimmed
        // screen.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().getAttributes().dimAmount = 0.75f;
        setContentView(build());
        // The first tick is delayed, so the label is set here directly; count exists only after
        // build has run.
        h.postDelayed(tick, 1000);
        count.setText("Şimdi değil (" + left + ")");
    }

    @Override
    protected void onNewIntent(Intent intent) {   // yeniden açıldı → süreyi sıfırla
        super.onNewIntent(intent);
        // Only the counter is reset; the tick already scheduled keeps running, so no second
        // callback is posted.
        left = 30;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        h.removeCallbacks(tick);
    }

    @Override
    public void onBackPressed() { finish(); }   // geri = "şimdi değil"

    /* ---------------- UI ---------------- */

    View build() {
        FrameLayout root = new FrameLayout(this);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFF0B1A1E);
        gd.setCornerRadius(dp(22));
        gd.setStroke(dp(2), 0xFF1BE3C8);
        card.setBackgroundDrawable(gd);
        card.setPadding(dp(40), dp(34), dp(40), dp(30));

        ImageView ic = new ImageView(this);
        ic.setImageResource(R.drawable.ic_shield);
        ic.setColorFilter(0xFF1BE3C8, PorterDuff.Mode.SRC_IN);
        card.addView(ic, new LinearLayout.LayoutParams(dp(60), dp(60)));

        TextView title = new TextView(this);
        title.setText("Evden mi çıkıyorsunuz?");
        title.setTextColor(0xFFEAF6F6);
        title.setTextSize(26);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tlp.topMargin = dp(12);
        card.addView(title, tlp);

        TextView sub = new TextView(this);
        sub.setText("Güvenlik alarmını kurmak ister misiniz?");
        sub.setTextColor(0xFF9FD0D0);
        sub.setTextSize(16);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        slp.topMargin = dp(8);
        card.addView(sub, slp);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBaselineAligned(false);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        rlp.topMargin = dp(26);
        card.addView(row, rlp);

        // "Şimdi değil": kurmadan kapatır
        count = button("Şimdi değil (30)", 0xFF13262B, 0xFF2A5560, 0xFFCFEAEA);
        count.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        LinearLayout.LayoutParams lpN = new LinearLayout.LayoutParams(dp(220), dp(72));
        lpN.rightMargin = dp(10);
        row.addView(count, lpN);

        TextView arm = button("GÜVENLİĞİ KUR", 0xFF0F5A4A, 0xFF22C55E, 0xFFDFFBE8);
        arm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Arming itself is left to PinActivity with op "arm"; this prompt finishes right
                // after starting it.
                Intent i = new Intent(ArmPromptActivity.this, PinActivity.class);
                i.putExtra("op", "arm");
                startActivity(i);
                finish();
            }
        });
        LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(dp(240), dp(72));
        lpA.leftMargin = dp(10);
        row.addView(arm, lpA);

        // The card is 560 dp wide, as tall as its content, and centered in the full-window frame.
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(dp(560), WRAP_CONTENT);
        clp.gravity = Gravity.CENTER;
        root.addView(card, clp);
        return root;
    }

    TextView button(String text, int fill, int press, int fg) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextColor(fg);
        b.setTextSize(18);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        StateListDrawable sl = new StateListDrawable();
        // The pressed state must be added before the empty state set, because the first matching
        // entry wins and the empty set matches every state.
        sl.addState(new int[] { android.R.attr.state_pressed }, shape(press, press));
        // When not pressed, the button uses the fill color with the press color as a 1 dp outline.
        sl.addState(new int[] { }, shape(fill, press));
        b.setBackgroundDrawable(sl);
        return b;
    }

    GradientDrawable shape(int fill, int stroke) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fill);
        gd.setCornerRadius(dp(14));
        gd.setStroke(dp(1), stroke);
        return gd;
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, dp(13) = (int)(19.5 + 0.5) = 20.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
}
