package com.dratavel.lib.utils;

/**
 * Splits a path into directory, base name and extension. The extension is the text after the last
 * extension character that follows the last separator; without one it is "".
 */
public class Filename {
    private final String mPath;
    private final int mSep;
    private final int mDot;

    public Filename(String path, char sep, char ext) {
        mPath = path;
        mSep = path.lastIndexOf(sep);
        int dot = path.lastIndexOf(ext);
        mDot = (dot > mSep) ? dot : -1;
    }

    public String extension() {
        return (mDot < 0) ? "" : mPath.substring(mDot + 1);
    }

    // The whole path, directories included, without ".ext"
    public String withoutExtension() {
        return (mDot < 0) ? mPath : mPath.substring(0, mDot);
    }

    // The base name, without directories or extension
    public String filename() {
        return mPath.substring(mSep + 1, (mDot < 0) ? mPath.length() : mDot);
    }
}
