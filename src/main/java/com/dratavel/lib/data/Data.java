package com.dratavel.lib.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratavel.lib.diag.Logger;

/**
 * The app's key/value store, one per flavour, kept as SharedPreferences named after the db.
 */
public class Data {
    private static final String mClass = "Data";
    private static Context mContext;
    private static SharedPreferences mPrefs;

    public static void open(Context ctx, String db) {
        new Logger(mClass, "open").info("db >" + db + "<");
        mContext = ctx;
        mPrefs = ctx.getSharedPreferences(db, Context.MODE_PRIVATE);
    }

    // Null when absent
    public static String getString(String key) {
        return mPrefs.getString(key, null);
    }

    public static boolean writeString(String key, String value) {
        return mPrefs.edit().putString(key, value).commit();
    }

    // 0 when absent
    public static int getInt(String key) {
        return mPrefs.getInt(key, 0);
    }

    public static void writeInt(String key, int value) {
        mPrefs.edit().putInt(key, value).commit();
    }

    // Removes every key; the store stays open for later writes
    public static void deleteDB(String db) {
        new Logger(mClass, "deleteDB").warn("db >" + db + "<");
        mContext.getSharedPreferences(db, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
