/*
 * Builds notifications with chosen ids, statuses and end dates, and saves them through CacheUtils.
 * It then starts an empty store and loads them back. The checks cover which entries survive the
 * load, the visible count, id order, neighbour and position lookups, the current entry, and
 * hasCurrentDate. initNotifications runs before the first update and again before the load, so the
 * later checks see only what was saved.
 */
package com.dratavel.lib.cache;

import com.dratavel.edu.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The notification store's rules (CacheUtils): hidden and expired entries, order, position, current entry. */
@RunWith(RobolectricTestRunner.class)
public class NotificationStoreTest {
    private static String day(int pFromToday) {
        // pFromToday days are added as milliseconds, with 86400000 being 24 x 60 x 60 x 1000. The
        // long literal keeps the product from overflowing an int.
        return new SimpleDateFormat("dd-MM-yy").format(new Date(System.currentTimeMillis() + pFromToday * 86400000L));
    }

    private static Notification msg(long pId, int pStatus, String pEndDate) {
        Notification n = new Notification();
        n.setMsgId(pId);
        n.setStatus(pStatus);
        n.setEndDate(pEndDate);
        return n;
    }

    private static long key(java.util.Map.Entry<Long, Notification> pEntry) {
        return pEntry.getKey();
    }

    @Test
    public void savedStoreLoadsWithoutExpiredAndCountsOnlyVisibleInIdOrder() {
        CacheUtils.initNotifications();
        // Ends today, so it must still be kept.
        CacheUtils.updateOrCreateNotification(msg(30, 0, day(0)));
        CacheUtils.updateOrCreateNotification(msg(10, 0, "31-12-35"));
        CacheUtils.updateOrCreateNotification(msg(20, 2, "31-12-35"));     // deleted by the user
        CacheUtils.updateOrCreateNotification(msg(40, 0, day(-1)));        // ended yesterday
        CacheUtils.saveNotifications("s-armagh-royal", "test");
        CacheUtils.initNotifications();
        CacheUtils.loadNotifications("s-armagh-royal", "test");

        assertNull(CacheUtils.getNotification(40));
        assertEquals(2, CacheUtils.getNotification(20).getStatus());        // kept, so a later save keeps the deletion
        assertEquals(2, CacheUtils.getNotificationCount());
        assertEquals(30, key(CacheUtils.getNotificationCurrentEntry()));    // a load makes the newest current
        assertEquals(10, key(CacheUtils.getNotificationFirstEntry()));
        // The lower neighbour of 30 is the deleted 20. Neighbour lookups therefore go by id over
        // all kept entries, while the count and positions skip hidden ones.
        assertEquals(20, key(CacheUtils.getNotificationLowerEntry(30L)));
        assertNull(CacheUtils.getNotificationHigherEntry(30L));
        assertEquals(1, CacheUtils.getNotificationPosition(CacheUtils.getNotificationLastEntry()));
        assertEquals(0, CacheUtils.getNotificationPosition(CacheUtils.getNotificationFirstEntry()));
        CacheUtils.setNotificationCurrentEntry(CacheUtils.getNotificationFirstEntry(), "test");
        assertEquals(10, key(CacheUtils.getNotificationCurrentEntry()));

        assertTrue(CacheUtils.hasCurrentDate(day(1)));
        assertFalse(CacheUtils.hasCurrentDate(null));
        // A date written with slashes is not read as a date.
        assertFalse(CacheUtils.hasCurrentDate("31/12/35"));
    }
}
