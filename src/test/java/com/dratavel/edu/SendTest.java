/*
 * Drives the send screen for notifications in two ways. The first test goes through the app: a
 * message is sent to one year group, and the menu is then refreshed as a device with that group
 * and as one without it. The second test builds the send list directly and checks its tick rows
 * against the tags they yield. pick taps a toolbar menu item after asserting that it is shown, and
 * row finds a list row by the end of its label. The first test uses the server that AppDriver
 * starts and changes StartActivity's static state in place.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.Persist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sending a notification from the menu's notify item, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
    /** Taps a shown item of the screen's toolbar menu. */
    private static void pick(Activity pScreen, int pToolbar, int pItem) {
        android.view.Menu m = ((Toolbar) pScreen.findViewById(pToolbar)).getMenu();
        // Checked first, so that a tap on an item the user could not see fails the test.
        assertTrue(m.findItem(pItem).isVisible());
        m.performIdentifierAction(pItem, 0);
        AppDriver.idle();
    }

    /** The row of the adapter's list (a group header or a check box) whose text ends with pLabel. */
    private static View row(ListView pList, String pLabel) {
        for (int i = 0; i < pList.getAdapter().getCount(); i++) {
            // Each position's view is built afresh with nothing to reuse, and its first child is
            // taken as the labelled row, so the cast to TextView below fails on any other layout.
            View r = ((ViewGroup) pList.getAdapter().getView(i, null, pList)).getChildAt(0);
            // Labels are trimmed and matched by their end, and the first match in adapter order
            // wins.
            if (((TextView) r).getText().toString().trim().endsWith(pLabel)) return r;
        }
        throw new AssertionError("no row " + pLabel);
    }

    @Test
    public void messageSentToAGroupReachesOnlyItsDevices() throws Exception {
        AppDriver.startServer();
        Persist.saveSelected("s-armagh-royal", "tags.ser", Arrays.asList("1", "5_Year8"), "test");
        AppDriver.coldStart();
        MenuViewActivity menu = AppDriver.launch(MenuViewActivity.class);
        // Waiting for this served title before anything is sent gives a known newest message, so
        // the later title changes show the new message arriving and then being withheld.
        AppDriver.waitFor(() -> NotificationsTest.title(menu).equals("Junior trip"));

        pick(menu, R.id.pv_toolbar, R.id.menunotify);
        NotificationActivity send = AppDriver.follow(menu, NotificationActivity.class);
        ListView groups = send.findViewById(R.id.nv_list);
        // The category is opened first, because its group rows are only listed once it is open.
        row(groups, "Year Groups").performClick();
        row(groups, "Year 8").performClick();
        ((EditText) send.findViewById(R.id.nv_msgtitle)).setText("Year 8 trip");
        // Sent with a title but an empty body: the screen must warn and stay open.
        pick(send, R.id.nv_toolbar, R.id.nv_send);
        assertEquals(send.getString(R.string.nv_nomessage), ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());

        ((EditText) send.findViewById(R.id.nv_message)).setText("<p>Bring a packed lunch.</p>");
        pick(send, R.id.nv_toolbar, R.id.nv_send);
        // The screen finishing is what marks the send as done, so the toast is only checked after
        // it.
        AppDriver.waitFor(send::isFinishing);
        assertEquals(send.getString(R.string.nv_sent), ShadowToast.getTextOfLatestToast());

        pick(menu, R.id.pv_toolbar, R.id.menurefresh);
        // A refresh is needed before the menu fetches the new message.
        AppDriver.waitFor(() -> NotificationsTest.title(menu).equals("Year 8 trip"));

        // the device as one that does not follow Year 8 (the server knows a device by the tags it sends)
        StartActivity.gT2SelectedTags = new ArrayList<>(List.of("1"));
        pick(menu, R.id.pv_toolbar, R.id.menurefresh);
        // With only tag 1, the newest message is the older Open Evening, so the Year 8 message did
        // not reach this device.
        AppDriver.waitFor(() -> NotificationsTest.title(menu).equals("Open Evening"));
    }

    @Test
    public void selectedTagsAreTheTickedCategoriesAndGroups() {
        Tag years = new Tag("Year Groups", 5, true, false, null, null, 5, 1);
        years.setGroups("Year 8,Year 9");
        StartActivity.gAllTags = new ArrayList<>(List.of(new Tag("Whole School", 1, true, false, null, null, 1, 0), years,
                new Tag("Year 8", 5, false, false, null, null, 5, 2), new Tag("Year 9", 5, false, false, null, null, 5, 3)));
        NotificationActivity send = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView groups = send.findViewById(R.id.nv_list);
        assertEquals(2, groups.getAdapter().getCount());        // groups show once their category is opened

        row(groups, "Year Groups").performClick();
        assertEquals(4, groups.getAdapter().getCount());
        row(groups, "Whole School").performClick();
        row(groups, "Year 9").performClick();
        row(groups, "Year 8").performClick();
        row(groups, "Year 8").performClick();                   // ticked again: off
        row(groups, "Year Groups").performClick();              // closing keeps the ticks
        // A ticked category yields its code alone, and a group yields the code, an underscore and
        // the group name with its space removed, so Year 9 in category 5 gives 5_Year9. The opened
        // category adds no tag of its own, and Year 8, ticked twice, is absent.
        assertEquals(Arrays.asList("1", "5_Year9"), ((SendGridViewAdapterT2) groups.getAdapter()).getSelectedTags());

        // with private messages the family category (code 2) is a box of its own, though it has groups
        StartActivity.gUsePrivateMsgs = true;
        Tag family = new Tag("Family", 2, true, false, null, null, 2, 0);
        family.setGroups("A,B");
        StartActivity.gAllTags = new ArrayList<>(List.of(family));
        groups = Robolectric.buildActivity(NotificationActivity.class).setup().get().findViewById(R.id.nv_list);
        row(groups, "Family").performClick();
        // Here the click ticks the category as a whole, giving its code 2 with no group part.
        assertEquals(List.of("2"), ((SendGridViewAdapterT2) groups.getAdapter()).getSelectedTags());
        // The static flag is set back to false, so later tests build the list in the ordinary way.
        StartActivity.gUsePrivateMsgs = false;
    }
}
