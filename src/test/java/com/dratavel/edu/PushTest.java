package com.dratavel.edu;

import com.dratavel.lib.cache.Persist;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Pushes reach the app through Dratavel's handlers and show in the menu's panel. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void tappedPushOpensTheMenuOnItAndForegroundPushAppears() throws Exception {
        AppDriver.startServer();
        Persist.saveSelected("s-armagh-royal", "tags.ser", Arrays.asList("1", "5_Year8"), "test");
        AppDriver.coldStart();
        JSONObject data = new JSONObject().put("appCode", "s-armagh-royal");

        // The school posts a message and its push is tapped while the app is not running
        boolean[] sent = {false};
        StartActivity.gRestapi.reqSendNotification("s-armagh-royal", "Snow day", "<p>The school is closed today.</p>",
                Arrays.asList("1"), "test", (code, result, json) -> sent[0] = result == 1);
        AppDriver.waitFor(() -> sent[0]);
        assertTrue(OneSignal.deliver("Snow day", "<p>The school is closed today.</p>", data, true));
        MenuViewActivity menu = AppDriver.follow(null, MenuViewActivity.class);
        AppDriver.waitFor(() -> NotificationsTest.title(menu).equals("Snow day"));
        AppDriver.follow(menu, null);
        assertEquals("Snow day", NotificationsTest.title(menu));

        // A push that arrives while the menu is in front is in the panel at once
        assertTrue(OneSignal.deliver("Bus late", "<p>The 8am bus is 20 minutes late.</p>", data, false));
        AppDriver.idle();
        assertEquals("Bus late", NotificationsTest.title(menu));
    }
}
