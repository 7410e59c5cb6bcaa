package com.dratavel.lib.utils;

import java.io.InputStream;

/**
 * An open stream on a file together with the file's length. The holder must close the stream.
 */
public class LargeFileStreamWrapper {
    public final InputStream mStream;
    public final int mLength;

    public LargeFileStreamWrapper(InputStream stream, int length) {
        mStream = stream;
        mLength = length;
    }
}
