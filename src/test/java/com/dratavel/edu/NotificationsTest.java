package com.dratavel.edu;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.Persist;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu's notifications panel, from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    static String title(MenuViewActivity pMenu) {
        return ((TextView) pMenu.findViewById(R.id.pv_notificationtitle)).getText().toString();
    }

    /** The panel's title, then each older message's title as the right arrow pages to it. */
    private static List<String> pageToOldest(MenuViewActivity pMenu) {
        List<String> seen = new ArrayList<>(List.of(title(pMenu)));
        while (pMenu.findViewById(R.id.pv_rightArrow).isShown()) {
            pMenu.findViewById(R.id.pv_rightArrow).performClick();
            seen.add(title(pMenu));
        }
        return seen;
    }

    @Test
    public void panelShowsPagesExpandsAndKeepsDeletions() throws Exception {
        AppDriver.startServer();
        Persist.saveSelected("s-armagh-royal", "tags.ser", Arrays.asList("1", "5_Year8"), "test");
        StartActivity.setPhoneId("s-armagh-royal", "7000", "test");     // the id the server gave before,
        OneSignal.sendTag("ED_7000", "1");                              // and its push channel
        AppDriver.coldStart();
        MenuViewActivity menu = AppDriver.launch(MenuViewActivity.class);
        // newest first; the expired "Exam timetable" (tag 1) and others' groups' messages are not there
        AppDriver.waitFor(() -> title(menu).equals("Junior trip"));
        OneSignal.getTags(t -> assertFalse(t.has("ED_7000")));          // the reply's new id drops the old channel
        AppDriver.follow(menu, null);       // the menu's second msgs reply redraws the panel
        assertEquals("<p>Permission slips for the junior trip are due by Friday.</p>",
                shadowOf((WebView) menu.findViewById(R.id.pv_notificationtextwv)).getLastLoadDataWithBaseURL().data);
        assertEquals(Arrays.asList("Junior trip", "Open Evening", "Welcome back"), pageToOldest(menu));
        menu.findViewById(R.id.pv_leftArrow).performClick();
        assertEquals("Open Evening", title(menu));

        ArrayList<View> expand = new ArrayList<>();
        menu.getWindow().getDecorView().findViewsWithText(expand, menu.getString(R.string.menu_expand), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        expand.get(0).performClick();
        PushViewActivity full = AppDriver.follow(menu, PushViewActivity.class);
        assertEquals("Open Evening", ((TextView) full.findViewById(R.id.psv_title)).getText().toString());
        assertTrue(shadowOf((WebView) full.findViewById(R.id.psv_text)).getLastLoadDataWithBaseURL().data.contains("Great Hall"));
        full.finish();

        menu.findViewById(R.id.pv_deletenotification).performClick();
        assertEquals("Welcome back", title(menu));

        // a restart: the store in memory is gone, the menu comes from the launcher and fetches the messages again
        menu.finish();
        CacheUtils.initNotifications();
        MenuViewActivity again = AppDriver.launch(MenuViewActivity.class);
        AppDriver.waitFor(() -> title(again).equals("Junior trip"));
        AppDriver.follow(again, null);
        assertEquals(Arrays.asList("Junior trip", "Welcome back"), pageToOldest(again));
    }
}
