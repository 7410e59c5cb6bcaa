package com.dratavel.lib.utils;

import android.util.Log;

/**
 * Diagnostic helpers.
 */
public class DU {

    // Logs the exception as an error tagged where, with at most depth stack frames
    public static void logExc(String where, Exception e, int depth) {
        StringBuilder sb = new StringBuilder("Exc: " + e);
        StackTraceElement[] trace = e.getStackTrace();
        for (int i = 0; i < trace.length && i < depth; i++) {
            sb.append("\n  at ").append(trace[i]);
        }
        Log.e(where, sb.toString());
    }
}
