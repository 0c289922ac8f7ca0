/*
 * A custom view that draws four bars of rising height, filling the first level bars with the
 * bright paint and the rest with the dim one.
 */
package com.ev.panel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// Wi-Fi sinyal duzeyini gosteren 4 cubuklu olcek.
// Cubuklar alttan yukseliyor; dolu seviye renkli, geri kalani soluk.
public class WifiBars extends View {

    private final Paint on = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint off = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts full. setLevel clamps its input to 0..4 and redraws only when the value changes.
     */
    private int level = 4;          // 0..4 (dolu cubuk sayisi)

    public WifiBars(Context c) { super(c); init(); }
    public WifiBars(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        on.setColor(0xFF3DE6E6);
        off.setColor(0xFF203438);
    }

    public void setLevel(int l) {
        if (l < 0) l = 0; if (l > 4) l = 4;
        if (l != level) { level = l; invalidate(); }
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        int bars = 4;
        // Each of the three gaps is 3% of the width. For example, width 100 gives gap 3 and bar
        // width (100 - 9) / 4 = 22.75.
        float gap = w * 0.12f / bars;          // cubuk arasi bosluk
        float barW = (w - gap * (bars - 1)) / bars;
        // cubuk boylari yuksekligin %55'inden %100'une buyuyor
        float min = 0.40f, max = 1.0f;
        for (int i = 0; i < bars; i++) {
            // i=0 gives 0.40 + 0.60 * 1/4 = 0.55, and i=3 gives 1.0.
            float frac = min + (max - min) * (i + 1) / bars;   // growing heights
            float bh = h * frac;
            float x = i * (barW + gap);
            float top = h - bh;
            // At level 2, bars 0 and 1 use on and bars 2 and 3 use off.
            c.drawRect(x, top, x + barW, h, i < level ? on : off);
        }
    }
}
