package com.dratavel.lib.utils;

import android.graphics.Bitmap;

/**
 * A scaled icon and the extension of its original image type (".png", ".jpg", ... or null).
 */
public class ScaledIconInfo {
    public final Bitmap mIcon;
    public final String mType;

    public ScaledIconInfo(Bitmap icon, String type) {
        mIcon = icon;
        mType = type;
    }
}
