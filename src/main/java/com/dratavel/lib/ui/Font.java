package com.dratavel.lib.ui;

import android.graphics.Typeface;

/**
 * A typeface with a text height (before density scaling), used to measure text.
 */
public class Font {
    private final Typeface mTypeface;
    private final int mHeight;

    public Font(Typeface typeface, int height) {
        mTypeface = typeface;
        mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }
}
