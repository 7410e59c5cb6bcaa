/*
 * Reaches the privacy screen from the menu's Privacy item and checks its three buttons: the
 * policy, the usage list and the wipe of this device's data. @Before clears the app list in
 * memory, starts the local server and saves tags for OptionsTest.AC. privacy() reuses
 * OptionsTest's menu() and pick() to open PrivacyPolicyViewActivity. selections() queries the
 * server directly for what it holds for AppDriver.DEVICE, so the wipe is checked on the server as
 * well as on the device.
 */
package com.dratavel.edu;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The privacy screen from the menu's Privacy item, and its three buttons. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    /**
     * Base URL of the server, used to build the web policy link and the selections request.
     */
    String mServer;

    @Before
    public void start() throws Exception {
        StartActivity.gApps = null;     // a new process: no apps in memory
        mServer = AppDriver.startServer();
        Persist.saveSelected(OptionsTest.AC, "tags.ser", Arrays.asList("1", "5_Year8"), "test");
    }

    static PrivacyPolicyViewActivity privacy() {
        MenuViewActivity menu = OptionsTest.menu();
        OptionsTest.pick(menu, R.id.menuprivacy);
        return AppDriver.follow(menu, PrivacyPolicyViewActivity.class);
    }

    /**
     * With the default setting, the policy button opens privacy.pdf in MuPDFActivity, titled with
     * the privacypolicy string. Once gPrivacyPolicy holds a web address, the same button opens
     * WebViewActivity, passing that address as its "uri" extra.
     */
    @Test
    public void privacyPolicyIsThePdfElseAWebPage() {
        PrivacyPolicyViewActivity privacy = privacy();
        privacy.findViewById(R.id.pmv_privacypolicy).performClick();
        MuPDFActivity pdf = AppDriver.follow(privacy, MuPDFActivity.class);
        assertEquals(privacy.getString(R.string.privacypolicy), pdf.getTitle().toString());
        assertTrue(AppDriver.texts(pdf.getWindow().getDecorView()).toString().contains("privacy.pdf\n"));

        // Set after the first tap, so the next tap takes the web branch.
        StartActivity.gPrivacyPolicy = mServer + "files/s-armagh-royal/web/welcome.html";
        privacy.findViewById(R.id.pmv_privacypolicy).performClick();
        WebViewActivity web = AppDriver.follow(privacy, WebViewActivity.class);
        assertEquals(StartActivity.gPrivacyPolicy, web.getIntent().getStringExtra("uri"));
    }

    @Test
    public void showMyDataListsTheUsage() {
        PrivacyPolicyViewActivity privacy = privacy();
        privacy.findViewById(R.id.pmv_showdata).performClick();
        InfoActivity info = AppDriver.follow(privacy, InfoActivity.class);
        assertEquals(privacy.getString(R.string.Showyourdata), info.getSupportActionBar().getTitle().toString());
        assertEquals(privacy.getString(R.string.usagedesc), ((TextView) info.findViewById(R.id.info_desc)).getText().toString());
        // The rows are joined into one string, so each check matches text anywhere in any row.
        String rows = OptionsTest.rows(info.findViewById(R.id.info_list)).toString();
        for (int s : new int[]{R.string.usagecategories, R.string.usagedevice, R.string.usagenotifications,
                R.string.usageprofiledate, R.string.usagelanguage, R.string.usagecountry, R.string.usagemetrics, R.string.usageemail}) {
            assertTrue(rows.contains(privacy.getString(s)));
        }
        // The usageocpmemail row must not be listed among the usage rows.
        assertFalse(rows.contains(privacy.getString(R.string.usageocpmemail)));
    }

    /**
     * Confirms through the positive button of the latest dialog, then waits for the privacy screen
     * to finish. The server, the saved tags, the cache and the data store are each checked
     * afterwards.
     */
    @Test
    public void deleteMyDataWipesServerAndDevice() throws Exception {
        PrivacyPolicyViewActivity privacy = privacy();
        // The server must mark a category as selected before the wipe, so its absence afterwards
        // is meaningful.
        assertTrue(selections().contains("\"selected\":1"));
        privacy.findViewById(R.id.pmv_cleardata).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(privacy::isFinishing);

        // Only the start of the toast is fixed, so more text may follow the datadeleted string.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(privacy.getString(R.string.datadeleted)));
        assertFalse(selections().contains("\"selected\":1"));
        assertNull(Persist.loadSelected(OptionsTest.AC, "tags.ser"));
        assertFalse(MoCache.getInstance().inCache(OptionsTest.AC, "json/defaults.json"));
        assertNull(Data.getString("dratavel_appcode"));

        // A cold start after the wipe must still be able to launch the profile screen without
        // error.
        AppDriver.coldStart();
        AppDriver.launch(ProfileViewActivity.class);
    }

    /** The store is empty after deleteDB and takes the writes that follow. */
    @Test
    public void dataStoreAfterDeleteDB() {
        Data.writeString("desc", "Year 8");
        Data.writeInt("imresetlevel", 2);
        Data.deleteDB(Dratavel.getFlavor());
        assertNull(Data.getString("desc"));
        assertEquals(0, Data.getInt("imresetlevel"));
        assertTrue(Data.writeString("desc", " "));
        assertEquals(" ", Data.getString("desc"));
    }

    /** What the server holds for this device: the categories marked with its tags. */
    String selections() throws Exception {
        // The appcode and udid headers pick the school and the device whose selections come back.
        HttpURLConnection c = (HttpURLConnection) new URL(mServer + "api7/selections").openConnection();
        c.setRequestProperty("appcode", OptionsTest.AC);
        c.setRequestProperty("udid", AppDriver.DEVICE);
        return new String(c.getInputStream().readAllBytes());
    }
}
