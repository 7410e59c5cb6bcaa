/*
 * Drives the menu's toolbar options end to end under Robolectric. Each test starts the local
 * server, and @Before saves a tag selection for AC. menu() cold-starts the app and launches
 * MenuViewActivity. pick() fires a toolbar item the way a tap does, and shown() reads whether an
 * item is visible. rows() flattens a ListView into "key value" strings. An option can recreate the
 * menu, so a lifecycle listener keeps the screen last resumed in sResumed, and later checks read
 * their views from it. PrivacyTest reuses AC, menu(), pick() and rows().
 */
package com.dratavel.edu;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.Persist;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The menu's items Refresh, About, show/hide icon, and the toolbar's app switch, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * App code of the school whose profile, data and launcher alias the tests use. PrivacyTest
     * reads it too.
     */
    static final String AC = "s-armagh-royal";

    /**
     * Runs before each test, so every launch finds a saved selection of tags for AC.
     */
    @Before
    public void profileSaved() {
        StartActivity.gApps = null;     // a new process: no apps in memory
        Persist.saveSelected(AC, "tags.ser", Arrays.asList("1", "5_Year8"), "test");
    }

    /** The screen that is up now (recreate() replaces the menu's instance). */
    static Activity sResumed;

    /**
     * Registers the listener before the launch, so sResumed already holds the first menu instance.
     * Each call adds one more listener to the shared application, and all of them write the same
     * static field.
     */
    static MenuViewActivity menu() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) { sResumed = a; }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        AppDriver.coldStart();
        return AppDriver.launch(MenuViewActivity.class);
    }

    /** Picks a visible item of the toolbar's options menu, as a tap does. */
    static void pick(Activity pMenu, int pId) {
        // The options live on the pv_toolbar Toolbar's own menu, not on the activity's options
        // menu.
        Menu m = ((Toolbar) pMenu.findViewById(R.id.pv_toolbar)).getMenu();
        // Fails with "item not shown" when the item is hidden, so a test cannot pick an option a
        // user could not reach.
        assertTrue("item not shown", m.findItem(pId).isVisible());
        // Flag 0 runs the item's action as a plain menu click would.
        m.performIdentifierAction(pId, 0);
        // Lets the work posted by the item run before the caller asserts.
        AppDriver.idle();
    }

    static boolean shown(Activity pMenu, int pId) {
        return ((Toolbar) pMenu.findViewById(R.id.pv_toolbar)).getMenu().findItem(pId).isVisible();
    }

    /**
     * Edits a copy of the server data so the label "Newsletters" in defaults.json becomes "School
     * News". An online refresh must show the new label. An offline refresh must keep the cached
     * "School News", even though the file now says "Bulletins".
     */
    @Test
    public void refreshShowsTheChangedDefaults() throws Exception {
        Path data = AppDriver.copyOfData();
        AppDriver.startServer(data.toString());
        MenuViewActivity menu = menu();
        // Checked before the edit, so the later check shows the refresh fetched the new label.
        assertFalse(AppDriver.texts(menu.getWindow().getDecorView()).contains("School News"));

        Path defaults = data.resolve(AC + "/json/defaults.json");
        // The quotes are part of the match, so only the whole JSON string "Newsletters" is
        // replaced.
        Files.writeString(defaults, Files.readString(defaults).replace("\"Newsletters\"", "\"School News\""));
        pick(menu, R.id.menurefresh);
        AppDriver.follow(menu, null);
        // Read from sResumed, because the refresh can leave a new menu instance in front.
        assertTrue(AppDriver.texts(sResumed.getWindow().getDecorView()).contains("School News"));

        AppDriver.offline();    // offline: the cached defaults
        Files.writeString(defaults, Files.readString(defaults).replace("\"School News\"", "\"Bulletins\""));
        // Cleared so the assertion below sees only the items built by the offline refresh.
        StartActivity.gMoMenuItems = null;
        pick(sResumed, R.id.menurefresh);
        assertEquals("School News", StartActivity.gMoMenuItems.get(1).getTitle());
    }

    @Test
    public void aboutListsTheRows() throws Exception {
        AppDriver.startServer();
        MenuViewActivity menu = menu();
        // About must show a row for each listed value. Only the start of the Diag1 row is fixed by
        // this test, so it is matched by prefix.
        pick(menu, R.id.menuabout);
        InfoActivity about = AppDriver.follow(menu, InfoActivity.class);
        assertEquals(menu.getString(R.string.AboutApp), about.getSupportActionBar().getTitle().toString());
        List<String> rows = rows(about.findViewById(R.id.info_list));
        for (String row : new String[]{"App Version: 1.0", "App: St Armagh Royal,9922-7001-102710 [2] (Curr)",
                "Model: " + Build.MODEL, "OS SDK: " + Build.VERSION.SDK_INT, "UT: 17", "Notifications enabled"}) {
            assertTrue(row + " in " + rows, rows.contains(row));
        }
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("Diag1 D 3 ")));
    }

    /** The rows that a list shows, "key value" each. */
    static List<String> rows(ListView pList) {
        // Each row's view is built fresh from the adapter (no recycled view), and all texts inside
        // it are joined with spaces. An empty adapter gives an empty list.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < pList.getAdapter().getCount(); i++) {
            out.add(String.join(" ", AppDriver.texts(pList.getAdapter().getView(i, null, pList))));
        }
        return out;
    }

    @Test
    public void hideAndShowTheLauncherIcon() throws Exception {
        AppDriver.startServer();
        MenuViewActivity menu = menu();
        PackageManager pm = menu.getPackageManager();
        // The alias class name is the app code with each hyphen turned into an underscore.
        ComponentName alias = new ComponentName(menu, "com.dratavel.edu.s_armagh_royal");
        // Hiding disables the alias, shows the hidingIcon toast and swaps which of the two items
        // is visible. Showing reverses all three.
        pick(menu, R.id.menuhideicon);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
        assertEquals(menu.getString(R.string.hidingIcon), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(menu, R.id.menushowicon));
        assertFalse(shown(menu, R.id.menuhideicon));
        pick(menu, R.id.menushowicon);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
        assertEquals(menu.getString(R.string.showingIcon), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(menu, R.id.menuhideicon));
    }

    @Test
    public void spinnerSwitchesToTheOtherApp() throws Exception {
        // Keeps the server's base URL to call api7/apps directly below.
        String base = AppDriver.startServer();
        MenuViewActivity menu = menu();
        Spinner spinner = menu.findViewById(R.id.pv_toolbar_spinner);
        assertEquals(1, spinner.getAdapter().getCount());

        // another app is added while the menu is away; back on the menu, the spinner lists it
        HttpURLConnection c = (HttpURLConnection) new URL(base + "api7/apps").openConnection();
        // The appcode header selects which school's app list the server returns.
        c.setRequestProperty("appcode", AC);
        for (AppSummary a : new Gson().fromJson(new String(c.getInputStream().readAllBytes()), AppSummary[].class)) {
            if (a.getAppCode().equals("s-example-grammar")) StartActivity.setApp(a, "test");
        }
        // Runs the restart callbacks without finishing the menu, as coming back to it would.
        new Instrumentation().callActivityOnRestart(menu);
        AppDriver.follow(menu, null);       // the restart's own replies come in first
        assertEquals(2, spinner.getAdapter().getCount());
        // The running app comes first and the one added second.
        assertEquals(Arrays.asList("St Armagh Royal", "Example Grammar School"), Arrays.asList(
                spinner.getAdapter().getItem(0), spinner.getAdapter().getItem(1)));
        // Choosing the second entry must make s-example-grammar the current app. The screen in
        // front must then show that app's items and no longer "Newsletters".
        spinner.setSelection(1);
        AppDriver.follow(menu, null);
        assertEquals("s-example-grammar", StartActivity.gAppCode);
        List<String> shown = AppDriver.texts(sResumed.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Grammar Contacts", "Grammar Search")));
        assertFalse(shown.contains("Newsletters"));
    }

    @Test
    public void appNamesAndApps() {
        // b gets a code but no name.
        AppSummary a = new AppSummary(), b = new AppSummary();
        a.setAppCode("s-a");
        a.setAppName("School A");
        b.setAppCode("s-b");
        StartActivity.setApp(a, "test");
        StartActivity.setApp(b, "test");
        // With "s-b" given first, that app leads the list and shows its code, since it has no
        // name. "School A" follows.
        assertEquals(Arrays.asList("s-b", "School A"), StartActivity.getAppNames("s-b", false));
        // "s-x" matches no app, so the saved order a, b is kept. With the flag true, each entry
        // has its code in brackets.
        assertEquals(Arrays.asList("School A (s-a)", "s-b (s-b)"), StartActivity.getAppNames("s-x", true));
        assertEquals(b, StartActivity.getApp("s-b", "test"));
        assertNull(StartActivity.getApp("s-x", "test"));
        // Index lookup follows the saving order. Index 2 is past the two saved apps and gives
        // null.
        assertEquals(a, StartActivity.getApp(0));
        assertNull(StartActivity.getApp(2));
        StartActivity.gApps = null;     // a new process reads apps.ser
        // The name comes back from storage, not from the list in memory.
        assertEquals("School A", StartActivity.getApp(0).getAppName());
    }
}
