package com.dratavel.lib.diag;

import android.util.Log;

import com.dratavel.lib.utils.DU;

/**
 * Logs through android.util.Log: the tag is the class name, and each message starts with the
 * method name given at construction.
 */
public class Logger {
    private final String mClass;
    private final String mMethod;

    public Logger(String cls, String method) {
        mClass = cls;
        mMethod = method;
    }

    public void info(String msg) {
        Log.i(mClass, mMethod + ": " + msg);
    }

    public void warn(String msg) {
        Log.w(mClass, mMethod + ": " + msg);
    }

    public void error(String msg) {
        Log.e(mClass, mMethod + ": " + msg);
    }

    // Logs the exception with at most depth stack frames
    public void logExc(String where, Exception e, int depth) {
        DU.logExc(mClass + "." + mMethod + "." + where, e, depth);
    }
}
