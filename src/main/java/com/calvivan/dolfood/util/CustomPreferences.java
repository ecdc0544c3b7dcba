/*
 * Static helpers that keep app strings in one private SharedPreferences file; putString writes
 * with apply, so the change is queued for disk, but a getString right after already sees the new
 * value.
 */
package com.calvivan.dolfood.util;

import android.content.Context;
import android.content.SharedPreferences;

public class CustomPreferences {
    private static final String PREFS_NAME = "calvivan_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
