/*
 * Keeps files and bitmaps for an app code on local storage, falls back to bundled assets, and
 * fetches missing files with FileDownload tasks, reporting through the Callback interface. One
 * shared instance comes from getInstance. Requests from loadToCache and loadBmpToCache wait in a
 * static queue that downloadPoll drains, while a counter caps how many queued downloads run at
 * once. Each FileDownload is handed this object as its Callback, and eventReceived frees a slot on
 * a final step and polls the next request. Bitmap lookups go from the memory cache to the file
 * cache to assets, decoding with a sample size and storing hits back in memory. The listener and
 * app code fields are overwritten by every request, so the latest caller receives the final
 * events.
 */
package com.dratavel.lib.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.dratavel.edu.Callback;
import com.dratavel.edu.Dratavel;
import com.dratavel.edu.SearchOrder;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.CheckNetworkState;
import com.dratavel.lib.utils.Filename;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Besides the static queue and counter, the instance holds per-request state (mListener, mAppCode,
 * mDownload) that each requestFile, loadToCache or loadBmpToCache call replaces.
 */
public class MoCache implements Callback {
    /**
     * Taken from the application context in the constructor and used for every asset probe, decode
     * and copy.
     */
    AssetManager mAssetManager;
    private static String mClass = "Cache";
    /**
     * Path a waiter is waiting for; notifyReplyReceived sets it to null under mWaitLock when that
     * path's final event arrives, and does nothing while mWaitLock is null.
     */
    private String mWaitRef;
    private long mWaitTime;
    private Object mWaitLock;
    /**
     * Lazily created in getInstance and then reused for every later call.
     */
    private static MoCache cache;
    /**
     * Static, so it is shared by all instances; requests leave in FIFO order, one per downloadPoll
     * call.
     */
    private static Queue<DownloadReq> mDownloadQueue = new ArrayDeque<>();
    /**
     * Counts downloads that downloadPoll has started and that have not yet reported a final step;
     * downloadPoll compares it with its limit before starting another.
     */
    private static AtomicInteger mDownloadsInProcess = new AtomicInteger(0);
    /**
     * Holds the cache paths queued by loadToCache/loadBmpToCache. A path leaves the set when its
     * download ends, so one path is queued at most once at a time.
     */
    HashSet mRequestedSet = new HashSet<String>();
    /**
     * Only the download started by requestFile is stored here, so cancelDownload reaches that task
     * and no queued one.
     */
    FileDownload mDownload;
    /**
     * Receives only final events (negative or above 99). Each request call replaces it, so an
     * earlier caller loses its listener.
     */
    Callback mListener;
    /**
     * App code of the last requestFile call; eventReceived passes it to downloadPoll when it
     * starts the next queued request.
     */
    private String mAppCode;

    public static MoCache getInstance() {
        if (cache == null)
            cache = new MoCache();
        return cache;
    }

    /**
     * Needs Utils.getContext() to return a context; otherwise getAssets() fails here.
     */
    public MoCache() {
        Context context = Utils.getContext();
        mAssetManager = context.getAssets();
    }

    /**
     * Every step updates the progress activity, but only final steps reach mListener. For example,
     * step 40 only moves the progress display; step 100 or -1 goes to the listener, frees a
     * download slot, removes the path from mRequestedSet, starts the next queued request and wakes
     * any waiter. A step above 100 reaches the listener but frees no slot.
     */
    @Override
    public void eventReceived(int step, String path, String name) {
        if (Dratavel.gProgressActivity != null)
            Dratavel.gProgressActivity.updateActivity(step, path);
        if (mListener != null) {
           if ((step < 0) || (step > 99) ) {
               mListener.eventReceived(step, path, name);
               // Cleared after the final event, so later progress steps from other downloads no
               // longer update that activity.
               Dratavel.gProgressActivity = null;
           }
        }
        if ((step < 0) || (step == 100)) {

            // The check keeps the counter at zero or above when a final event arrives for a
            // download that downloadPoll did not count, such as one started by requestFile.
            if (mDownloadsInProcess.get() > 0)
                mDownloadsInProcess.decrementAndGet();
            // The path may be requested again, e.g. after a failure or for an overwrite.
            mRequestedSet.remove(path);

            // Runs before the waiter is notified, so the freed slot is refilled from the queue at
            // once.
            downloadPoll(mAppCode);

            notifyReplyReceived(path);

        }
    }

    /**
     * Uses the "dratavel" prefix and no temp prefix, giving the same path requestFile, saveToCache
     * and docExists use for a file.
     */
    public String getFQCachePath(String appCode, String filename) {
        return getFQCachePath(appCode, filename, "dratavel", null);
    }

    public String getFQCachePath(String appCode, String filename, String cachePrefix, String tmpPrefix) {

        // The file name is first qualified with the app code; that key is then mapped to a full
        // path under the cache.
        String key = CacheUtils.getFullyQualifiedKey(appCode, filename);
        return CacheUtils.getCachePathname(appCode, key, cachePrefix, tmpPrefix);
    }

    boolean existInCache(String cfn) {


        // Only an existing regular file counts; a directory at the path gives false.
        File f = new File(cfn);
        if (f.exists() && f.isFile())
            return true;
        return false;
    }

    public boolean inCache(String appCode, String filename) {
        Logger ll = new Logger(mClass, "inCache");
        if (filename == null) {
            ll.error("Null filename");
            return false;
        }

        // Names already inside the cache root are used as they are
        String cfn;
        // A name that already starts with the cache root is taken as a full path, so callers such
        // as deleteCachedFile and getFileAsString can pass a path from getFQCachePath without it
        // being qualified twice. While the root is null, every name is resolved.
        if ((CacheUtils.getCacheRoot() == null) || (filename.startsWith(CacheUtils.getCacheRoot()) == false))
            cfn = getFQCachePath(appCode, filename);
        else
            cfn = filename;

        return existInCache(cfn);
    }

    /**
     * Returns false only when the device is offline and the file's bare name is not in assets. In
     * every other case the callback gets step 100 with a path, immediately or when the download
     * ends, or a negative step when the download or the copy from assets failed. A cached file
     * never triggers a download.
     */
    public boolean requestFile(String appCode, String path, Callback callback, long size, String name) {

        Logger ll = new Logger(mClass, "requestFile");

        // Both fields are replaced on every call, even when the file is already cached.
        mAppCode = appCode;
        ll.info("Filename >" + path + "< expectedSize " + size + " Title >" + name + "<");

        // Get Qualified file name
        String key = CacheUtils.getFullyQualifiedKey(appCode, path);

        // Cache file name and temporary download file name
        String cfn = CacheUtils.getCachePathname(appCode, key, "dratavel", null);
        // The temporary name with the "tmp-" prefix is handed to the download alongside the final
        // cache path.
        String tfn = CacheUtils.getCachePathname(appCode, key, "dratavel", "tmp-");

        mListener = callback;

        // Check if in file cache
        File cachefile = new File(cfn);
        // A cached hit is reported synchronously on the caller's thread, before requestFile
        // returns.
        if (cachefile.exists() && cachefile.isFile()) {
            if (callback != null)
                callback.eventReceived(100, cfn, name);
        } else {

            if (CheckNetworkState.isOnline(Utils.getContext()) == false) {
                // Get filename
                Filename pathName = new Filename(path, '/', '.');
                // Rebuilt from the filename and extension parts, so asset lookup uses the bare
                // name without the directories in path.
                String removeDirFN = pathName.filename() + "." + pathName.extension();

                ll.warn("No network coverage to retrieve, try assets for >" + path + "< last >" + removeDirFN);

                if (existInAssets(removeDirFN) == true) {
                    ll.info("Try for version in assets >" + removeDirFN + "<");

                    // The asset is copied under the "assets" prefix, not "dratavel", so the callback
                    // gets a path that differs from cfn. A failed copy is reported as a failure.
                    String copyPath = copyFileFromAssetsToCache(appCode, removeDirFN);

                    if (callback != null)
                        callback.eventReceived((copyPath != null) ? 100 : -1, copyPath, name);
                } else
                    return false;
            } else {
                // This download is started directly and does not take one of the queue's download
                // slots.
                mDownload = new FileDownload();
                mDownload.initialize(appCode, this, size);
                if (mDownload != null) {
                    // From API 11 on, plain execute() runs tasks one after another on one
                    // background thread; the thread pool lets this download run beside others.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        mDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, cfn, tfn, name);
                    else
                        mDownload.execute(path, cfn, tfn, name);
                } else
                    ll.error("mDownLoad is null");

            }
        }
        return true;
    }

    /**
     * Unlike inCache, a directory at the path also counts as existing, and the path is always
     * resolved through the app code. The logged length is -1 when nothing is there.
     */
    public boolean docExists(String appCode, String path) {
        Logger ll = new Logger(mClass, "docExists");

        boolean exists = false;
        long flen = -1;
        // Get Qualified file name
        String key = CacheUtils.getFullyQualifiedKey(appCode, path);

        // Cache file name
        String cfn = CacheUtils.getCachePathname(appCode, key, "dratavel", null);

        File cachefile = new File(cfn);
        if (cachefile.exists()) {
            exists = true;
            flen = cachefile.length();

        }

        ll.info("FN >" + path + "< cfn >" + cfn + "< Exists: " + exists + " len " + flen);

        return exists;
    }

    public String saveToCache(String appCode, byte[]data, String fName) {
        Logger ll = new Logger(mClass, "saveFile");

        // A null array throws a NullPointerException here, before any check.
        ll.info("Filename >" + fName + "< expectedSize " + data.length);

        String cfn = null;

        // An empty array writes nothing and returns null.
        if (data.length > 0) {
            // Get Qualified file name
            String key = CacheUtils.getFullyQualifiedKey(appCode, fName);

            // Cache file name
            cfn = CacheUtils.getCachePathname(appCode, key, "dratavel", null);

            ll.info("cfn >" + cfn + "<");

            // FileOutputStream replaces any existing file at cfn; the try-with-resources closes
            // the stream. A failed write is only logged, and cfn is still returned.
            try (OutputStream output = new FileOutputStream(cfn)) {
                output.write(data, 0, data.length);
                output.flush();
            } catch (Exception e) {
                ll.error("Failed to save to >" + cfn + "< exc: " + e.getMessage());
            }
        }

        return cfn;

    }

    public String saveToCache(String appCode, String data, String fName) {
        Logger ll = new Logger(mClass, "saveToCache");

        String cfn = null;

        // Null or empty text writes nothing and returns null; otherwise the text is written as
        // UTF-8, replacing any earlier file.
        if (data != null) {
            if (data.length() > 0) {
                // Get Qualified file name
                String key = CacheUtils.getFullyQualifiedKey(appCode, fName);

                // Cache file name
                cfn = CacheUtils.getCachePathname(appCode, key, "dratavel", null);

                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cfn), "UTF8"))) {
                    writer.write(data);
                } catch (Exception e) {
                    ll.error("Failed to save to >" + cfn + "< exc: " + e.getMessage());
                }
            }
        }

        return cfn;

    }

    public void cancelDownload() {
        Logger ll = new Logger(mClass, "cancelDownload");

        ll.warn("called");

        if (mDownload != null) {
            // cancel(true) may interrupt the running task. Setting the field to null makes a
            // second call do nothing.
            mDownload.cancel(true);
            mDownload = null;
        }
    }


    /*****************************************************************************************************************
     *
     * Memory cache handling
     *
     *****************************************************************************************************************/

    private static void addBitmapToMemoryCache(String appCode, String key, Bitmap bitmap) {

        // The bitmap is stored only when the lookup misses, so an existing entry is never
        // replaced. Null keys, null bitmaps and a missing memory cache are logged and skipped.
        Logger ll = new Logger(mClass, "addBitmapToMemoryCache");

        if (key == null) {
            ll.error("NULL key");
            return;
        }
        if (bitmap == null) {
            ll.error("NULL bitmap ");
            return;
        }

        String qualifiedKey = CacheUtils.getFullyQualifiedKey(appCode, key);

        if (qualifiedKey != null && getBitmapFromMemCache(appCode, qualifiedKey) == null) {
            if (StartActivity.gMemoryCache == null) {
                ll.error("MemoryCache is null");
                return;
            }
            StartActivity.gMemoryCache.put(qualifiedKey, bitmap);
        }
    }

    public static Bitmap getBitmapFromMemCache(String appCode, String key) {
        Logger ll = new Logger(mClass, "getBitmapFromMemoryCache");

        // Keys are qualified with the app code here, so callers pass the same unqualified name
        // they used when storing.
        if (StrUtils.isEmpty(key)) {
            ll.warn("empty key");
            return null;
        }
        String qualifiedKey = CacheUtils.getFullyQualifiedKey(appCode, key);

        if (StartActivity.gMemoryCache != null)
            return StartActivity.gMemoryCache.get(qualifiedKey);

        ll.error("MemoryCache is null");
        return null;

    }

    public void clearCache(String appCode) {
        Logger ll = new Logger(mClass, "clearCache");

        ll.warn("called");
        Context context = Utils.getContext();

        if (context == null) {
            ll.error("Context not set");
            return;
        }
        // Lists the names in the app's private files directory.
        String[] files = context.fileList();

        if ((files == null) || (files.length <= 0)) {
            ll.info("no files to clear");
            return;
        }

        for (int i = 0; i < files.length; i++) {
            ll.info(i + " >" + files[i] + "<");

            // Keep json and ser files
            if (files[i].endsWith(".json"))
                continue;
            if (files[i].endsWith(".ser"))
                continue;

            String cfn = getFQCachePath(appCode, files[i]);
            File myFile = new File(cfn);
            ll.info(i + " >" + cfn + "< deleting ... of file size " + myFile.length());
            if (myFile.delete())
                ll.info(i + " >" + cfn + "< deleted");
            else
                ll.error("Failed to delete >" + cfn + "<");
        }

    }

    /**
     * Deletes only files whose names contain "dratavel", resolved with a null app code. All other
     * files are left alone.
     */
    public void clearCacheFully(String appCode) {
        Logger ll = new Logger(mClass, "clearCacheFully");

        ll.warn("[" + appCode + "]");

        Context context = Utils.getContext();

        if (context == null) {
            ll.error("Context not set");
            return;
        }
        String[] files = context.fileList();

        if ((files == null) || (files.length <= 0)) {
            ll.info("no files to clear");
            return;
        }

        for (int i = 0; i < files.length; i++) {

            // Filter all none-dratavel related files
            if ((files[i] == null) || (files[i].contains("dratavel") == false)) {
                ll.info(i + " >" + files[i] + "< ignore");
                continue;
            }

            ll.info(i + " Try to delete >" + files[i] + "<");

            // The null app code resolves each name without an app qualifier.
            String cfn = getFQCachePath(null, files[i]);
            if (cfn != null) {
                File myFile = new File(cfn);
                if (myFile.delete())
                    ll.info(i + " >" + cfn + "< deleted");
                else
                    ll.error(i + " Failed to delete >" + cfn + "<");
            } else {
                ll.info(i + " cfn null for >" + files[i] + "<");
            }
        }

    }

    /**
     * Deletes files whose names contain match, resolved as in clearCacheFully. A null match throws
     * from contains.
     */
    public void clearByContent(String match) {
        Logger ll = new Logger(mClass, "clearByContent");

        ll.warn("[" + match + "]");

        Context context = Utils.getContext();

        if (context == null) {
            ll.error("Context not set");
            return;
        }
        String[] files = context.fileList();

        if ((files == null) || (files.length <= 0)) {
            ll.info("no files to clear");
            return;
        }

        for (int i = 0; i < files.length; i++) {

            // Skip files whose name does not contain the match
            if ((files[i] == null) || (files[i].contains(match) == false)) {
                continue;
            }

            String cfn = getFQCachePath(null, files[i]);
            if (cfn != null) {
                File myFile = new File(cfn);
                if (myFile.delete())
                    ll.info(i + " >" + cfn + "< deleted");
                else
                    ll.error(i + " Failed to delete >" + cfn + "<");
            } else {
                ll.info(i + " cfn null for >" + files[i] + "<");
            }
        }

    }

    public static void clearMemoryCache() {
        Logger ll = new Logger(mClass, "clearMemoryCache");
        ll.info("Called");

        // Drops every bitmap of every app code; the file cache is untouched.
        if (StartActivity.gMemoryCache != null)
            StartActivity.gMemoryCache.evictAll();
    }

    public void clearMemoryCacheOf(String appCode, String filename) {
        Logger ll = new Logger(mClass, "clearMemoryCacheOf");

        if (filename == null)
            return;

        // The key is qualified the same way getBitmapFromMemCache qualifies it, so the same
        // unqualified filename finds the entry.
        String key = CacheUtils.getFullyQualifiedKey(appCode, filename);
        ll.info("Remove >" + filename + "< Key >" + key + "< from MemCache");

        if (StartActivity.gMemoryCache != null)
            StartActivity.gMemoryCache.remove(key);
    }

    /**
     * Divides the shorter raw side by the matching requested side. For example, a 2000 by 1000
     * image asked for 500 by 300 takes the width > height branch: round(1000 / 300f) = 3. When
     * neither side exceeds the request, the result stays 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes: a bounds-only pass fills outWidth and outHeight, then a real decode
     * applies the sample size.
     */
    private Bitmap loadBitmapFromAssets(String filename, int height, int width, int scale) {
        Logger ll = new Logger(mClass, "loadBitmapFromAssets");

        if (filename == null) {
            ll.error("Null filename");
            return null;
        }

        Bitmap bm;
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        try {
            // The first pass consumes the stream, so the asset is opened again for the real
            // decode.
            InputStream asset = mAssetManager.open(filename);
            BitmapFactory.decodeStream(asset, null, options);
            asset.close();
        } catch (Exception e) {
            ll.error("Failed to probe Asset " + filename + " Exc: " + e.getMessage());
            return null;
        }

        // A given scale is used as it is. With -1 the computed size is raised by one, so a
        // computed 3 becomes 4 and the bitmap comes out smaller than the fit.
        if (scale != -1) {
            options.inSampleSize = scale;
        } else {

            /*  Reduce to quality that best fits into the requested size */
            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inSampleSize += 1;
        }

        options.inJustDecodeBounds = false;

        try {
            InputStream stream = mAssetManager.open(filename);
            bm = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        } catch (Exception e) {
            ll.error("Failed to open Asset " + filename);
            return null;
        }
        return bm;
    }

    /**
     * Same two-pass decode as loadBitmapFromAssets, but the sample size is always the scale
     * argument.
     */
    private Bitmap loadBitmapFromCache(String cpn, int height, int width, int scale) {
        Logger ll = new Logger(mClass, "loadBitmapFromCache");
        if (cpn == null) {
            ll.error("Null filename");
            return null;
        }
        File f = new File(cpn);
        // A missing file is only skipped in the log; the FileInputStream below then throws, and
        // null is returned.
        if (f.exists()) {
            ll.info(">" + cpn + "< " + f.length() + " bytes ");
        }

        Bitmap bm;
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        try {
            FileInputStream stream = new FileInputStream(f);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        } catch (Exception e) {
            ll.error("Failed to probe Cache " + cpn + " Exc: " + e.getMessage());
            return null;
        }

        // Use the passed sample size

        options.inSampleSize = scale;

        options.inJustDecodeBounds = false;

        try {
            FileInputStream stream = new FileInputStream(f);
            bm = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        } catch (Exception e) {
            ll.error("Failed to open cache " + cpn);
            return null;
        }
        return bm;
    }


    /**
     * Loads one named bitmap off the main thread, trying the file cache first and then the asset
     * of the same name, then stores it in the memory cache and shows it in the view.
     */
    class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        private String name;
        private int height = 0;
        private int width = 0;
        private int scale;
        private String appcode;
        private Bitmap mBitmap;
        /**
         * Weak, so a pending task does not keep a discarded view alive; a view that was collected
         * is just skipped.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapLoadTask(String appcode, ImageView imageView, int height, int width, int scale) {
            if (imageView == null) {
                imageViewReference = null;
            } else {
                // Use a WeakReference to ensure the ImageView can be garbage collected
                imageViewReference = new WeakReference<ImageView>(imageView);
            }
            this.height = height;
            this.width = width;
            this.scale = scale;
            this.appcode = appcode;
            mBitmap = null;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            Logger ll = new Logger("BM_Load", "doInBG");

            Bitmap bitmap = null;
            // Only the first parameter is read; it is the unqualified name used for both the cache
            // path and the asset lookup.
            name = params[0];

            // Check in cache
            String path = getFQCachePath(appcode, name);
            if (existInCache(path)) {
                bitmap = loadBitmapFromCache(path, height, width, scale);
            } else {
                if (existInAssets(name)) {
                    bitmap = loadBitmapFromAssets(name, height, width, scale);
                }
            }
            if (bitmap == null) {
                ll.warn("Failed to find "+name+" in cache or assets");
            }
            return bitmap;

        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Logger ll = new Logger("BitmapLoadTask", "onPostExecute");

            if (bitmap != null) {
                // onPostExecute runs on the main thread, so the memory cache and the view are only
                // touched there.
                addBitmapToMemoryCache(appcode, name, bitmap);
                if (imageViewReference != null) {
                    final ImageView imageView = imageViewReference.get();
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            } else {
                ll.warn(name + " not found");
            }
            // getBitmap returns null until onPostExecute has run.
            mBitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    /**
     * A queued download: mFQFN is the qualified key handed to the download as its source, and mCFN
     * is the cache path it writes.
     */
    class DownloadReq {
        String mFQFN;
        String mCFN;
        int mScale;

        public DownloadReq(String fQFN, String cfn) {
            mFQFN = fQFN;
            mCFN = cfn;
            // The two-argument form records a scale of 0.
            mScale = 0;
        }

        public DownloadReq(String fQFN, String cfn, int scale) {
            mFQFN = fQFN;
            mCFN = cfn;
            mScale = scale;
        }
    }

    /**
     * A memory hit sets the view synchronously. Otherwise a BitmapLoadTask sets it later; that
     * execute() call has to come from the main thread, as AsyncTask needs.
     */
    public void asyncGetBitmap(String appCode, ImageView image, String path, int height, int width, int scale) {
        Logger ll = new Logger(mClass, "asyncGetBitMap");


        // First try cache
        Bitmap ret = null;
        ret = getBitmapFromMemCache(appCode, path);
        // If in memory cache, use it directly
        if (ret != null) {
            ll.info(">" + path + "< BS " + ret.getByteCount() + " BH" + ret.getHeight() + " BW " + ret.getWidth());
            if (image != null)
                image.setImageBitmap(ret);
            else
                ll.error(path + " in Cache - no imageview");
        } else {
            try {
                BitmapLoadTask task = new BitmapLoadTask(appCode, image, height, width, scale);
                task.execute(path);
            } catch (Exception e) {
                ll.error("Exc: " + e.getMessage());
            }
        }

    }

    // Key is unqualified
    public Bitmap syncGetBitmapByName(String appCode, ImageView image, String key, int height, int width, int scale) {
        Logger ll = new Logger(mClass, "syncGetBitmapByName");

        // First try cache
        Bitmap ret = null;
        // On a miss, the task also sets image in its onPostExecute when a view is given.
        ret = getBitmapFromMemCache(appCode, key);
        // If not in cache
        if (ret == null) {
            BitmapLoadTask task = new BitmapLoadTask(appCode, image, height, width, scale);
            try {
                // Waits for the background decode, so the result is there before it is read.
                ret = task.execute(key).get();
            } catch (Exception e) {
                ll.error("Exc: " + e.getMessage());
            }
            if (ret != null) {
                // onPostExecute may already have stored the same bitmap; addBitmapToMemoryCache
                // skips keys that are present.
                addBitmapToMemoryCache(appCode, key, ret);
            } else
                ll.warn("bitmap for " + key + " is null");
        }

        return ret;
    }

    /**
     * Runs wholly on the calling thread: memory cache, then the file cache with the passed
     * sampling, then the asset named by path. Each hit from disk or assets is added to memory.
     */
    public Bitmap syncGetBitmap(String appCode, String path, int height, int width, int scale) {
        Logger ll = new Logger(mClass, "syncGetBitMap");

        // First try cache
        Bitmap ret = null;
        ret = getBitmapFromMemCache(appCode, path);
        // If not in memory cache, try to locate it in the file cache
        if (ret == null) {
            ll.info("Not in memcache, look for >" + path + " from filecache");
            if (inCache(appCode, path)) {
                // Try to find the file in cache
                ret = loadBitmapFromCache(getFQCachePath(appCode, path), height, width, scale);
                if (ret != null) {
                    addBitmapToMemoryCache(appCode, path, ret);
                    ll.info("Found in filecache >" + path + " - ADD to MEMCACHE");
                }
            }
        }
        // If not found in cache, try in assets
        if (ret == null) {
            ll.info("Not in memcache, look for >" + path + " from assets");
            ret = loadBitmapFromAssets(path, height, width, scale);
            if (ret != null) {
                addBitmapToMemoryCache(appCode, path, ret);
            } else {
                ll.error(path + " is not in assets");
            }
        } else
            ll.info(">" + path + "< BS " + ret.getByteCount() + " BH" + ret.getHeight() + " BW " + ret.getWidth());

        return ret;
    }

    /**
     * Decodes the cached file at full size with no sampling and never looks in assets; a miss in
     * both caches gives null.
     */
    public Bitmap getBitmapFromCache(String appCode, String path) {
        Logger ll = new Logger(mClass, " getBitmapFromCache");

        // First try cache
        Bitmap ret = null;
        ret = getBitmapFromMemCache(appCode, path);
        // If not in cache
        if (ret == null) { // try to load from internal storage
            if (inCache(appCode, path)) {
                // Try to find the file in cache
                String fileName = this.getFQCachePath(appCode, path);

                // try to load via bitmapfactory
                try {
                    ret = BitmapFactory.decodeFile(fileName);
                } catch (Exception e) {
                    ll.error("Failed to decode Cachefile " + path + " Exc: " + e.getMessage());
                    return null;
                }
                if (ret != null)
                    addBitmapToMemoryCache(appCode, path, ret);
            }

        }
        return ret;
    }

    /**
     * Same lookup as the two-argument form, but the file is decoded with the given scale through
     * loadBitmapFromCache.
     */
    public Bitmap getBitmapFromCache(String appCode, String path, int height, int width, int scale) {

        // First try cache
        Bitmap ret = null;
        ret = getBitmapFromMemCache(appCode, path);
        // If not in cache
        if (ret == null) { // try to load from internal storage
            if (inCache(appCode, path)) {
                // Try to find the file in cache
                String fileName = this.getFQCachePath(appCode, path);

                ret = loadBitmapFromCache(fileName, height, width, scale);
                if (ret != null)
                    addBitmapToMemoryCache(appCode, path, ret);
            }

        }
        return ret;
    }

    public void notifyReplyReceived(String source) {

        if (mWaitLock != null) {
            synchronized (mWaitLock) {
                // Only a reply for the awaited path clears the wait reference; replies for other
                // paths leave it set.
                if ((mWaitRef != null) && mWaitRef.equals(source)) {
                    mWaitRef = null;
                }
            }
        }
    }

    /**
     * Unless overwrite is set, returns early when the file is already cached or when the asset
     * called name exists. A path whose download has not ended yet is not queued again.
     */
    public void loadToCache(String appCode, String filename, boolean overwrite, long size, String name, Callback callback) {
        Logger ll = new Logger(mClass, "loadToCache");

        // Set before the early returns, so even a request that ends up skipped replaces the
        // listener.
        mListener = callback;

        String localFQ = getFQCachePath(appCode, filename);

        // Check whether already in local storage
        if (overwrite == false) {
            if (existInCache(localFQ)) {
                return;
            }

            // The asset is looked up by name, not by filename, so a caller may name a differently
            // called bundled copy.
            if ((name != null) && existInAssets(name)) {
                return;
            }

        }

        if (mRequestedSet.contains(localFQ)) {
            ll.info(localFQ + " DL already requested");
            return;
        }

        // Marked before queuing; eventReceived removes it when the download reports a final step.
        mRequestedSet.add(localFQ);

        // Get FQ path to be stored in cache
        String fileNameKey = CacheUtils.getFullyQualifiedKey(appCode, filename);

        DownloadReq req = this.new DownloadReq(fileNameKey, localFQ);
        mDownloadQueue.add(req);

        // Starts the request at once if a slot is free; otherwise it waits until eventReceived
        // polls again.
        downloadPoll(appCode);

    }

    /**
     * Same steps as loadToCache, but the request also records the scale and the queue size is
     * logged.
     */
    public void loadBmpToCache(String appCode, String filename, boolean overwrite, long size, String name, Callback callback, int scale) {
        Logger ll = new Logger(mClass, "loadBmpToCache");

        mListener = callback;

        String localFQ = getFQCachePath(appCode, filename);
        // Check whether already in local storage
        if (overwrite == true) {
            ll.warn("Overwrite cached >"+filename+"<, if any");
        } else {
            if (existInCache(localFQ)) {
                return;
            }

            if ((name != null) && existInAssets(name)) {
                ll.info("File >"+name+"< in assets");
                return;
            }

        }

        if (mRequestedSet.contains(localFQ)) {
            ll.info(localFQ + " DL already requested");
            return;
        }

        mRequestedSet.add(localFQ);

        // Get FQ path to be stored in cache
        String fileNameKey = CacheUtils.getFullyQualifiedKey(appCode, filename);

        DownloadReq req = this.new DownloadReq(fileNameKey, localFQ, scale);
        mDownloadQueue.add(req);

        ll.info("Add " + fileNameKey + "> to queue at " + mDownloadQueue.size() + ", inProcess " + mDownloadsInProcess.get());

        downloadPoll(appCode);

    }

    /**
     * Starts at most one queued request per call. With two downloads running on API 11 or later,
     * it returns and the queue waits; each final event then frees a slot and calls this again.
     */
    private void downloadPoll(String appCode) {
        Logger ll = new Logger(mClass, "downloadPoll");

        int maxDLInProcess = 1;

        // Allow two concurrent downloads where the thread pool executor is available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            maxDLInProcess = 2;



        if (mDownloadsInProcess.get() >= maxDLInProcess)
            return;

        DownloadReq req = mDownloadQueue.poll();
        if (req != null) {

            // Cleared so progress events from queued downloads do not update a progress activity
            // set by an earlier request.
            Dratavel.gProgressActivity = null;

            FileDownload downloadTask = new FileDownload();
            // Every queued download gets the same fixed expected size and only the key and cache
            // path, with no temp name or title.
            downloadTask.initialize(appCode, this, 10000000L);

            // The slot is taken here and freed in eventReceived when the download ends.
            mDownloadsInProcess.incrementAndGet();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                try {
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req.mFQFN, req.mCFN);
                } catch (Exception e) {
                    // If the executor throws, the slot taken just before is given back so the
                    // counter matches the running downloads.
                    mDownloadsInProcess.decrementAndGet();
                    ll.error("Exc : " + e.getMessage() + " >" + req.mFQFN + "<, >" + req.mCFN + "<");
                }
            else
                downloadTask.execute(req.mFQFN, req.mCFN);
        }

    }

    /**
     * Reads the file as UTF-8 line by line and appends '\n' after each line, so CRLF endings
     * become '\n' and a final newline is added. A missing file gives null, an empty file gives "",
     * and a read error after opening returns the text read so far.
     */
    public String loadFile(String fileName) {
        Logger ll = new Logger(mClass, "loadFile");
        File f = new File(fileName);
        StringBuilder builder = null;
        try (FileInputStream stream = new FileInputStream(f)) {
            builder = new StringBuilder();
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            String nextLine = buffreader.readLine();
            while (nextLine != null) {
                builder.append(nextLine).append('\n');
                nextLine = buffreader.readLine();
            }
        } catch (Exception e) {
            ll.error("Exc: " + e.getMessage());
        }

        if (builder != null)
            return builder.toString();
        else {
            ll.warn("Null String");
            return null;
        }
    }


    /**
     * Probes by opening the asset. An IOException means the asset is absent; any other exception
     * is logged and also gives false.
     */
    boolean existInAssets(String filename) {
        Logger ll = new Logger(mClass, "existsInAssets");
        boolean ret = false;
        try {
            InputStream asset = mAssetManager.open(filename);
            ret = true;
            asset.close();
        } catch (IOException exception) {
            ret = false;
        } catch (Exception e) {
            ll.error("Exc: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Same line handling as loadFile, but reading from assets; an asset that cannot be opened
     * gives null.
     */
    String loadFileFromAssets(String filename) {
        Logger ll = new Logger(mClass, "loadFileFromAssets");
        StringBuilder builder = null;
        try (InputStream asset = mAssetManager.open(filename)) {
            builder = new StringBuilder();
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(asset, "UTF-8"));

            String nextLine = buffreader.readLine();
            while (nextLine != null) {
                builder.append(nextLine).append('\n');
                nextLine = buffreader.readLine();
            }
        } catch (Exception e) {
            ll.warn("LoadAssets Exc : " + e.getMessage());
        }

        if (builder != null)
            return builder.toString();
        return null;
    }

    /**
     * The copy is stored under StartActivity.gAppCode and the "assets" prefix; the appCode
     * argument is not used. Null is returned when the copy failed.
     */
    String copyFileFromAssetsToCache(String appCode, String filename) {
        Logger ll = new Logger(mClass, "copyFileFromAssetsToCache");

        String cfn = CacheUtils.getCachePathname(StartActivity.gAppCode, filename, "assets", null);
        File cfnF = new File(cfn);

        // Copies in 1024-byte chunks until read returns -1; both streams are closed by the
        // try-with-resources.
        try (InputStream is = mAssetManager.open(filename); OutputStream out = new FileOutputStream(cfnF)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            ll.warn("CopyAssets Exc : " + e.getMessage());
            cfn = null;
        }

        return cfn;
    }

    public void deleteCachedFile(String appCode, String path) {
        Logger ll = new Logger(mClass, "deleteCachedFile");

        // The full path is passed to inCache, which uses it unchanged because it already starts
        // with the cache root.
        String cfn = getFQCachePath(appCode, path);

        if (inCache(appCode, cfn)) {
            File cachefile = new File(cfn);
            if (cachefile.exists() == true)
                ll.info("Filename >" + path + "<  in cache >" + cfn + "< DELETED: "+cachefile.delete());
        } else
            ll.info("Filename >" + path + "<  is not in cache ");
    }

    public String getFileAsString(String appCode, String filename, SearchOrder order) {
        Logger ll = new Logger(mClass, "getFileAsStr");

        // LOADCACHEONLY reads only from the disk cache and gives null on a miss. CHECKCACHEFIRST
        // tries the cache and falls through to assets on a miss. Any other order reads assets
        // only.
        if (order == SearchOrder.LOADCACHEONLY) {

            String localPath = getFQCachePath(appCode, filename);

            // Check disk cache
            if (inCache(appCode, localPath))
                return loadFile(localPath);
            else
                return null;
        } else if (order == SearchOrder.CHECKCACHEFIRST) {

            String localPath = getFQCachePath(appCode, filename);

            // Check disk cache
            if (inCache(appCode, localPath))
                return loadFile(localPath);
        }
        // Else check if in Assets



        String ret = loadFileFromAssets(filename);

        if ((ret == null)) {
            ll.warn(filename + " not in cache or assets");
        }
        return ret;

    }


}
