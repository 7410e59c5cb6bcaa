/*
 * An AsyncTask whose initialize must run before execute, so the app code, the callback and the
 * fallback size are set. doInBackground streams the body into the temp file, publishing whole
 * percentages, then renames the temp file onto the cache path. It also stores mCachePath and
 * mTitle, which onProgressUpdate, onPostExecute and onCancelled later pass to the callback on the
 * UI thread. The finally block always disconnects and deletes any temp file still present.
 */
package com.dratavel.lib.cache;

import android.os.AsyncTask;

import com.dratavel.edu.Callback;
import com.dratavel.lib.diag.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP into the cache. Params are (source, cachePath, tmpPath, title) or
 * (qualifiedKey, cachePath). The body goes to the tmp file, which is renamed to cachePath when
 * complete. The callback gets (0..99, cachePath, title) as progress, then (100, cachePath, title),
 * or (-1, cachePath, title) on failure or cancel.
 */
public class FileDownload extends AsyncTask<String, Integer, Boolean> {
    private static final String mClass = "FileDownload";
    private String mAppCode;
    private Callback mCallback;
    private long mExpectedSize;
    private String mCachePath;
    private String mTitle;

    public void initialize(String appCode, Callback callback, long expectedSize) {
        mAppCode = appCode;
        mCallback = callback;
        mExpectedSize = expectedSize;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Logger logger = new Logger(mClass, "download");
        String url = CacheUtils.getFullyQualifiedKey(mAppCode, params[0]);
        mCachePath = params[1];
        // With only two params, the temp path comes from CacheUtils for the resolved url.
        String tmpPath = (params.length > 2) ? params[2] : CacheUtils.getCachePathname(mAppCode, url, "dratavel", "tmp-");
        mTitle = (params.length > 3) ? params[3] : null;
        File tmp = new File(tmpPath);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 fails the download, and the callback then gets -1.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.error("HTTP " + conn.getResponseCode() + " for >" + url + "<");
                return false;
            }
            // The expected size stands in when the server sends no length
            long total = conn.getContentLengthLong();
            // With no length from the server and an expected size of 0, total stays 0 and every
            // progress report is 0.
            if (total <= 0)
                total = mExpectedSize;
            long done = 0;
            int last = -1;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // The check runs once per chunk. Returning after a cancel makes AsyncTask call
                    // onCancelled instead of onPostExecute.
                    if (isCancelled())
                        return false;
                    out.write(buf, 0, n);
                    done += n;
                    // With total 1000 and 500 bytes done this gives 50. A full 1000 gives 100,
                    // which is capped to 99, so 100 comes only from onPostExecute after the
                    // rename.
                    int pct = (total > 0) ? (int) Math.min(99, done * 100 / total) : 0;
                    // Progress is published only when the percentage changes, so the callback gets
                    // at most 100 progress events.
                    if (pct != last) {
                        last = pct;
                        publishProgress(pct);
                    }
                }
            }
            // The rename runs after try-with-resources has closed the output stream, so the cache
            // path only ever receives a fully written file.
            if (!tmp.renameTo(new File(mCachePath))) {
                logger.error("Rename failed >" + tmpPath + "< to >" + mCachePath + "<");
                return false;
            }
            logger.info(">" + url + "< saved as >" + mCachePath + "< " + done + " bytes");
            return true;
        } catch (Exception e) {
            logger.error("Exc: " + e + " for >" + url + "<");
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
            // After a successful rename the temp file no longer exists, so this deletes only the
            // partial files left by failure paths.
            if (tmp.exists())
                tmp.delete();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mCallback.eventReceived(values[0], mCachePath, mTitle);
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        mCallback.eventReceived(ok ? 100 : -1, mCachePath, mTitle);
    }

    @Override
    protected void onCancelled(Boolean ok) {
        mCallback.eventReceived(-1, mCachePath, mTitle);
    }
}
