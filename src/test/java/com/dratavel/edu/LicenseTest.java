package com.dratavel.edu;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.Persist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The licence screen from the menu's License item and from a start whose defaults request fails. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    static List<String> apps(LicenseActivity pLicense) {
        ListAdapter a = ((ListView) pLicense.findViewById(R.id.lic_apps)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) out.add(String.valueOf(a.getItem(i)));
        return out;
    }

    /** Whether Restapi logged sending (or reporting) that: "[who] code >url" or "[who] code result n". */
    static boolean logged(String pText) {
        return ShadowLog.getLogsForTag("Restapi").stream().anyMatch(l -> l.msg.contains(pText));
    }

    static String submit(LicenseActivity pLicense, String pCode) {
        ((EditText) pLicense.findViewById(R.id.lic_code)).setText(pCode);
        ViewGroup form = (ViewGroup) pLicense.findViewById(R.id.lic_code).getParent();
        for (int i = 0; i < form.getChildCount(); i++) {
            View v = form.getChildAt(i);
            if (v instanceof Button) v.performClick();
        }
        AppDriver.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void licenceItemListsAppsRefusesCodesAndFailingDefaultsLandThere() throws Exception {
        Path data = AppDriver.copyOfData();
        AppDriver.startServer(data.toString());
        Persist.saveSelected("s-armagh-royal", "tags.ser", Arrays.asList("1"), "test");
        AppDriver.coldStart();
        MenuViewActivity menu = AppDriver.launch(MenuViewActivity.class);

        // The server reports licenseEnabled with the messages: the License item shows and opens the screen
        Menu items = ((Toolbar) menu.findViewById(R.id.pv_toolbar)).getMenu();
        AppDriver.waitFor(() -> StartActivity.gLicenseEnabled && items.findItem(R.id.menulicense).isVisible());
        items.performIdentifierAction(R.id.menulicense, 0);
        LicenseActivity license = AppDriver.follow(menu, LicenseActivity.class);
        AppDriver.waitFor(() -> !apps(license).isEmpty());
        assertEquals(Arrays.asList("Example Grammar School"), apps(license));   // the held app is left out

        // An empty code is refused before any request; a code is sent and the server's refusal told
        HashSet<String> held = new HashSet<>(StartActivity.gApps.keySet());
        assertEquals(license.getString(R.string.lic_entercode), submit(license, "  "));
        assertFalse(logged("[LA.submit] 14"));
        submit(license, "RA-LICENCE-1");
        AppDriver.waitFor(() -> logged("[LA.submit] 14 result 0"));
        assertEquals(license.getString(R.string.lic_refused), ShadowToast.getTextOfLatestToast());
        assertEquals(held, StartActivity.gApps.keySet());

        // A server that fails the defaults request: the start lands on the licence screen
        Files.delete(data.resolve("s-armagh-royal/json/defaults.json"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        LicenseActivity landed = AppDriver.launch(LicenseActivity.class);
        assertTrue(logged("[SA.useApp] 15 result 0"));
        AppDriver.waitFor(() -> apps(landed).contains("Example Grammar School"));
    }
}
