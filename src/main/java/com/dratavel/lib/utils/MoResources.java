package com.dratavel.lib.utils;

import android.content.Context;

/**
 * String resources of the app, through Utils.getContext().
 */
public class MoResources {

    // The string resource called name, or name itself when there is none
    public static String getStringResourceByName(String name) {
        Context ctx = Utils.getContext();
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        return (id == 0) ? name : ctx.getString(id);
    }

    public static String getString(int resId) {
        return Utils.getContext().getString(resId);
    }
}
