/*
 * Stores and formats the home's identity (building, block, apartment number and site) in the
 * private "panel" preferences file, each value read with its own fallback. configured decides
 * whether a usable code exists, and code and label build display strings on top of it.
 */
package com.ev.panel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Evin kimliği (bina, blok, daire no, site) — SharedPreferences'ta tutulur.
 */
public class Apt {

    public static final String PREFS = "panel";

    static SharedPreferences p(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Blok ve daire no girilmiş mi? */
    public static boolean configured(Context c) {
        SharedPreferences p = p(c);
        // Needs a non-empty block and a number above zero, so a saved 0 counts as unset.
        return p.getString("block", "").length() > 0 && p.getInt("no", 0) > 0;
    }

    public static String building(Context c) { return p(c).getString("building", "Çınar Sokak 7"); }
    public static String block(Context c)    { return p(c).getString("block", ""); }
    public static int    no(Context c)       { return p(c).getInt("no", 0); }
    public static String site(Context c)     { return p(c).getString("site", "YILDIZ"); }

    /** "B-15" */
    public static String code(Context c) {
        if (!configured(c)) return "—";
        return block(c) + "-" + no(c);
    }

    /** "Çınar Sokak 7  ·  B-15" */
    public static String label(Context c) {
        String b = building(c);
        // An empty saved building drops the separator, leaving just "B-15" or "—".
        return (b.length() > 0 ? b + "  ·  " : "") + code(c);
    }

    public static void save(Context c, String building, String block, int no, String site) {
        p(c).edit()
            .putString("building", building == null ? "Çınar Sokak 7" : building.trim())
            .putString("block", block == null ? "" : block.trim().toUpperCase())
            .putInt("no", no)
            .putString("site", site == null || site.trim().length() == 0 ? "YILDIZ" : site.trim())
            .commit();
    }
}
