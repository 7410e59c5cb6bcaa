/*
 * Drives the content list the way a device would. Before each test, the local SchoolServer is
 * started, profile tags are saved for AC, the process is cold-started and the app is launched up
 * to the menu. list opens one menu slot's ChoicesActivity. tap clicks a row and reads back only
 * the screen that click started. opens checks that screen's class before building it. The tests
 * cover each row type's target screen and data, a folder and its return, the calendar replacing
 * the list, phone and mail rows, and a PDF first downloaded, then served from the cache with the
 * server stopped and then offline.
 */
package com.dratavel.edu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import schoolserver.SchoolServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The content list that the menu's content buttons open, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChoicesTest {
    /**
     * The app code whose tags are saved and whose cache paths are checked; the expected server
     * URLs use the same name.
     */
    static final String AC = "s-armagh-royal";
    String base;
    MenuViewActivity menu;

    @Before
    public void menuFromTheStart() throws Exception {
        // The server's root URL; expected web page and PDF URLs are built from it, e.g. base +
        // "files/s-armagh-royal/...".
        base = AppDriver.startServer();
        // Saved before coldStart, so the app starts with these profile tags already chosen, as
        // AppHost does with -Dtags.
        Persist.saveSelected(AC, "tags.ser", Arrays.asList("1", "5_Year7"), "test");
        AppDriver.coldStart();
        menu = AppDriver.launch(MenuViewActivity.class);
        // launch returns as soon as MenuViewActivity is up, but its buttons appear later; waiting
        // for the first one keeps list from clicking a hidden slot.
        AppDriver.waitFor(() -> menu.findViewById(R.id.menu_button1).getVisibility() == View.VISIBLE);
    }

    /**
     * pSlot indexes MenuTest.SLOTS; follow throws an AssertionError if no ChoicesActivity comes
     * up.
     */
    ChoicesActivity list(int pSlot) {
        menu.findViewById(MenuTest.SLOTS[pSlot]).performClick();
        return AppDriver.follow(menu, ChoicesActivity.class);
    }

    /**
     * Visible row texts in view order; AppDriver.texts skips hidden views and blank texts.
     */
    static List<String> rows(ChoicesActivity c) {
        return AppDriver.texts(c.findViewById(R.id.servicesList));
    }

    /** Taps row pPos; returns the screen it started, if any, not yet opened. */
    static Intent tap(ChoicesActivity c, int pPos) {
        // Clearing first ties the intent read back to this click; null means the tap started no
        // screen, as for a folder or the calendar.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ((ListView) c.findViewById(R.id.servicesList)).performItemClick(null, pPos, pPos);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Checking the class name first makes a wrong target fail with both names instead of failing
     * in cast.
     */
    static <T extends Activity> T opens(ChoicesActivity c, int pPos, Class<T> pScreen) {
        Intent i = tap(c, pPos);
        assertEquals(pScreen.getName(), i.getComponent().getClassName());
        return pScreen.cast(AppDriver.open(i));
    }

    @Test
    public void itemsOpenTheirScreens() {
        // Slot 0 is the list whose seven top rows are asserted next.
        ChoicesActivity c = list(0);
        List<String> top = Arrays.asList("Prospectus", "Our School", "Call the Office", "E-mail the Office", "Find Us", "Events", "Family Documents");
        assertEquals(top, rows(c));

        // A folder redraws the same list with its children; idling lets that happen before the
        // rows are read.
        tap(c, 1);                                          // a folder, then back
        AppDriver.idle();
        assertEquals(Arrays.asList("History", "School Website", "Where We Are"), rows(c));
        NoteviewActivity note = opens(c, 0, NoteviewActivity.class);
        // A note row hands its text to NoteviewActivity in the "uri" extra.
        assertEquals("A school with a long history, now a co-educational grammar school.", note.getIntent().getStringExtra("uri"));
        assertEquals("History", note.getSupportActionBar().getTitle());
        WebViewActivity web = opens(c, 1, WebViewActivity.class);
        // The web row's relative page is loaded from base + "files/" + AC.
        assertEquals(base + "files/s-armagh-royal/web/welcome.html", shadowOf((WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl());
        assertEquals("School Website", web.getSupportActionBar().getTitle());
        String place = "The Royal School\n1 School Lane, Armagh\n54.3490, -6.6520";
        assertTrue(AppDriver.texts(opens(c, 2, ResultMapViewActivity.class).findViewById(R.id.rm_list)).contains(place));
        c.onBackPressed();
        AppDriver.idle();
        assertEquals(top, rows(c));

        // Find Us shows the same place as Our School > Where We Are.
        assertTrue(AppDriver.texts(opens(c, 4, ResultMapViewActivity.class).findViewById(R.id.rm_list)).contains(place));
        assertTrue(opens(c, 6, DocsLoginActivity.class) != null);

        // The calendar starts no screen; its rows come from the reply to request 13 on another
        // thread, hence waitFor.
        assertNull(tap(c, 5));                              // the calendar (13) replaces the list, with its description
        AppDriver.waitFor(() -> rows(c).contains("Open Evening"));
        assertEquals(Arrays.asList("Thu 6 Mar", "Open Evening", "Fri 14 Mar", "Sports Day", "Mon 7 Apr", "Easter holidays begin"), rows(c));
        assertTrue(shadowOf((WebView) c.findViewById(R.id.servicesDesc)).getLastLoadDataWithBaseURL().data.contains("School Calendar"));
        c.onBackPressed();
        AppDriver.idle();
        assertEquals(top, rows(c));

        // The first tap only asks for CALL_PHONE; the call starts once the grant is fed back to
        // onRequestPermissionsResult.
        tap(c, 2);                                          // call: asks for CALL_PHONE, then calls
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(c).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        c.onRequestPermissionsResult(50, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02896496000", call.getData().toString());
        // The mail row starts a chooser; the address is in the intent it wraps.
        Intent mail = tap(c, 3).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("office@armagh-royal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** A PDF: downloaded once with progress, then from the cache (server down, then offline); failures say so. */
    @Test
    public void pdfDownloadedOnceThenFromTheCache() throws Exception {
        ChoicesActivity c = list(1);
        assertEquals(Arrays.asList("2024-25", "Autumn 2024", "Spring 2025"), rows(c));
        // The download shows ProgressActivity, which finishes when the PDF viewer opens.
        ProgressActivity progress = opens(c, 1, ProgressActivity.class);
        MuPDFActivity pdf = AppDriver.follow(c, MuPDFActivity.class);
        assertTrue(progress.isFinishing());
        assertEquals("Autumn 2024", pdf.getIntent().getStringExtra("title"));
        String url = base + "files/s-armagh-royal/content/newsletters/autumn-2024.pdf";
        String path = pdf.getIntent().getData().getPath();
        assertEquals(CacheUtils.getCachePathname(AC, url, "dratavel", null), path);
        // Cache file name: AC + "-" + the URL with every '/' and ':' made '-'.
        assertEquals(CacheUtils.getCacheRoot() + "/s-armagh-royal-" + url.replaceAll("[/:]", "-"), path);
        assertTrue(MoCache.getInstance().inCache(AC, "content/newsletters/autumn-2024.pdf"));
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/schoolserver/data/s-armagh-royal/files/content/newsletters/autumn-2024.pdf")),
                Files.readAllBytes(Path.of(path)));

        SchoolServer.stop();
        // The file is cached, so the row opens the viewer directly even with the server stopped,
        // and no further screen follows.
        assertEquals(MuPDFActivity.class.getName(), tap(c, 1).getComponent().getClassName());     // from the cache, no progress
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Not cached and the server is down: the progress screen finishes and the notavailable
        // toast shows.
        ProgressActivity failing = opens(c, 2, ProgressActivity.class);                    // not cached, server down
        AppDriver.waitFor(failing::isFinishing);
        assertEquals(c.getString(R.string.notavailable), ShadowToast.getTextOfLatestToast());

        AppDriver.offline();
        // Offline, the cached file still opens by its path, while the uncached row starts nothing
        // and toasts nonetwork.
        assertEquals(path, tap(c, 1).getData().getPath());
        assertNull(tap(c, 2));
        assertEquals(c.getString(R.string.nonetwork), ShadowToast.getTextOfLatestToast());
    }
}
