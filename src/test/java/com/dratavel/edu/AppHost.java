package com.dratavel.edu;

import com.dratavel.lib.cache.Persist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start command's host (README): the stand-in server, unless -Dserver=off (then the device is offline),
 * then the app from its launcher under Robolectric, printing each screen it reaches. -Dtags=1,5_Year7 starts
 * with those profile tags saved, as after an earlier run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        if ("off".equals(System.getProperty("server"))) AppDriver.offline();
        else System.out.println("School server on " + AppDriver.startServer());
        String tags = System.getProperty("tags", "");
        if (!tags.isEmpty()) Persist.saveSelected("s-armagh-royal", "tags.ser", Arrays.asList(tags.split(",")), "host");
        AppDriver.sPrint = true;
        AppDriver.coldStart();
        AppDriver.launch(null);
    }
}
