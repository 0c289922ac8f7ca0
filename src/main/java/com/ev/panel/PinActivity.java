/*
 * The PIN page that arms or disarms the alarm ("op" extra: "arm" or "disarm"), built in code like
 * ArmPromptActivity. The keypad fills a masked entry; OK checks it through
 * AlarmService.checkPin(..., "panel"), then arms or disarms and closes. A wrong PIN or the lock
 * after too many wrong ones is shown on the page, and the page stays open.
 */
package com.ev.panel;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PinActivity extends Activity {
    /**
     * Set once in onCreate to "arm" or "disarm"; it picks the title in build() and the call made
     * by submit() after a right PIN.
     */
    String op;
    /**
     * Holds the typed digits, at most eight; submit() empties it after every check, right or
     * wrong.
     */
    final StringBuilder entered = new StringBuilder();
    TextView dots, msg;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Any extra other than "disarm", a missing one included, means arm; for example "ARM", "x"
        // or no extra all give "arm".
        op = "disarm".equals(getIntent().getStringExtra("op")) ? "disarm" : "arm";
        setContentView(build());
    }

    /**
     * "Sil" drops the last digit and does nothing when the entry is empty; "Tamam" returns early
     * because submit() redraws the dots itself; any other key is added only while fewer than eight
     * are typed, so a ninth key is ignored.
     */
    void key(String k) {
        if (k.equals("Sil")) { if (entered.length() > 0) entered.setLength(entered.length() - 1); }
        else if (k.equals("Tamam")) { submit(); return; }
        else if (entered.length() < 8) entered.append(k);
        showDots();
    }

    void submit() {
        // checkPin answers 0 for right, 1 for wrong and 2 for locked; its wrong-count and lock are
        // static in AlarmService, so tries made elsewhere count here too.
        int r = AlarmService.checkPin(this, entered.toString(), "panel");
        // Cleared before the result is handled, so the next try starts from an empty entry and the
        // dots are redrawn at once.
        entered.setLength(0);
        showDots();
        if (r == 0) {
            if (op.equals("arm")) AlarmService.arm(this); else AlarmService.disarm(this);
            finish();
        } else if (r == 2) {
            // Remaining minutes are rounded up by adding one: just after a lock, 299990 ms left
            // gives 299990 / 60000 = 4, plus 1 = 5.
            msg.setText("Çok fazla yanlış parola — "
                + ((AlarmService.lockUntil - System.currentTimeMillis()) / 60000 + 1) + " dk bekleyin");
        } else {
            msg.setText("Parola yanlış");
        }
    }

    void showDots() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < entered.length(); i++) s.append('●');
        dots.setText(s.toString());
    }

    View build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF071114);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = text(op.equals("arm") ? "Güvenliği kurmak için parola" : "Alarmı çözmek için parola", 22, 0xFFEAF6F6);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(title);
        dots = text("", 28, 0xFF1BE3C8);
        dots.setMinHeight(dp(44));
        card.addView(dots);
        msg = text("", 16, 0xFFFF4D4D);
        card.addView(msg);

        // Read row by row as a 4 × 3 grid at index r * 3 + c; r = 3, c = 2 gives index 11,
        // "Tamam".
        String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "Sil", "0", "Tamam" };
        for (int r = 0; r < 4; r++) {
            LinearLayout row = new LinearLayout(this);
            for (int c = 0; c < 3; c++) {
                // Must be final so the click listener below can capture the key it belongs to.
                final String k = keys[r * 3 + c];
                TextView b = text(k, 24, 0xFFEAF6F6);
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(k.equals("Tamam") ? 0xFF0F5A4A : 0xFF13262B);
                gd.setCornerRadius(dp(12));
                gd.setStroke(dp(1), 0xFF2A5560);
                b.setBackgroundDrawable(gd);
                b.setClickable(true);
                b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { key(k); } });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(110), dp(64));
                lp.setMargins(dp(6), dp(6), dp(6), dp(6));
                row.addView(b, lp);
            }
            card.addView(row);
        }
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        clp.gravity = Gravity.CENTER;
        root.addView(card, clp);
        return root;
    }

    TextView text(String s, int size, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /**
     * Rounds to the nearest pixel; at density 1.5, dp(110) is 110 × 1.5 + 0.5 = 165.5, cast down
     * to 165.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
}
