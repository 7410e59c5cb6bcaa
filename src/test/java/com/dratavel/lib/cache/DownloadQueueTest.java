package com.dratavel.lib.cache;

import com.dratavel.edu.AppDriver;
import com.dratavel.edu.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** MoCache's queue and bitmaps, in a class of their own: the cache root is kept from the first test that names it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {
    /** The menu's icons: queued downloads run two at a time, and a file deleted from the cache is fetched again. */
    @Test
    public void queuedDownloadsRunTwoAtATimeAndComeAgain() throws Exception {
        StartActivity.gServerRoot = AppDriver.startServer() + "files/s-armagh-royal";
        MoCache c = MoCache.getInstance();
        List<File> got = new ArrayList<>();
        for (String icon : Arrays.asList("call.png", "calendar.png", "docs.png")) {
            c.loadToCache("s-armagh-royal", "content/icons/" + icon, false, 0L, null, null);
            got.add(new File(c.getFQCachePath("s-armagh-royal", "content/icons/" + icon)));
        }
        for (long end = System.currentTimeMillis() + 10000; got.stream().filter(File::exists).count() < 2 && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        Thread.sleep(300);      // the main thread has not yet heard of an end, so the third waits
        assertEquals(2, got.stream().filter(File::exists).count());
        AppDriver.waitFor(() -> got.get(2).exists());

        c.deleteCachedFile("s-armagh-royal", "content/icons/call.png");
        c.loadToCache("s-armagh-royal", "content/icons/call.png", false, 0L, null, null);
        AppDriver.waitFor(() -> got.get(0).exists());

        assertNotNull(c.syncGetBitmapByName("s-armagh-royal", null, "content/icons/aboutus.png", 50, 50, 1));
    }
}
