package com.dratavel.lib.utils;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.dratavel.lib.diag.Logger;

/**
 * Colour helpers and a small persistent string store (the app's default preferences).
 */
public class Common {
    private static final String mClass = "Common";

    // "#rrggbb" (or "#aarrggbb") to a colour; a bad value is logged with its setting name and gives black
    public static int toRGB(String value, String name) {
        try {
            return Color.parseColor(value.trim());
        } catch (Exception e) {
            new Logger(mClass, "toRGB").error("Bad colour >" + value + "< for " + name);
            return Color.BLACK;
        }
    }

    // Moves each channel the fraction f of the way towards white, keeping alpha
    public static int lighten(int colour, double f) {
        int r = (int) (Color.red(colour) + (255 - Color.red(colour)) * f);
        int g = (int) (Color.green(colour) + (255 - Color.green(colour)) * f);
        int b = (int) (Color.blue(colour) + (255 - Color.blue(colour)) * f);
        return Color.argb(Color.alpha(colour), r, g, b);
    }

    // Null when the key was never saved
    public static String loadStringUsingKey(String key) {
        return getPrefs().getString(key, null);
    }

    public static void saveStringUsingKey(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(Utils.getContext());
    }
}
