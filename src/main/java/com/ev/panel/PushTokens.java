/*
 * The phones registered for push notices: each token with the name the phone gave, kept in the
 * "evpush" preferences (key token, value name). The local API lists, adds and removes them.
 */
package com.ev.panel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushTokens {
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("evpush", Context.MODE_PRIVATE); }

    public static JSONArray list(Context c) throws Exception {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, ?> e : prefs(c).getAll().entrySet())
            a.put(new JSONObject().put("token", e.getKey()).put("name", String.valueOf(e.getValue())));
        return a;
    }

    public static void add(Context c, String token, String name) {
        if (token.trim().length() == 0) throw new IllegalArgumentException("token boş");
        prefs(c).edit().putString(token, name).commit();
    }

    public static void remove(Context c, String token) {
        prefs(c).edit().remove(token).commit();
    }
}
