package com.dratavel.edu;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.Persist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start from the launcher through Dratavel, StartActivity and Splash, offline and against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String AC = "s-armagh-royal";
    static final List<String> SERVED = Arrays.asList("About Us", "Newsletters", "Calendar", "Website",
            "Family Documents", "Contact Us", "Search");

    /** The captions of the menu's buttons that are up (a button shows once its icon has loaded). */
    static List<String> buttons(Activity pMenu) {
        List<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.menu_button0, R.id.menu_button1, R.id.menu_button2, R.id.menu_button3,
                R.id.menu_button4, R.id.menu_button5, R.id.menu_button6, R.id.menu_button7, R.id.menu_button8}) {
            View b = pMenu.findViewById(id);
            if (b.getVisibility() == View.VISIBLE) out.add(String.valueOf(b.getContentDescription()));
        }
        return out;
    }

    static MenuViewActivity menu(int pButtons) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MenuViewActivity menu = AppDriver.launch(MenuViewActivity.class);
        AppDriver.waitFor(() -> buttons(menu).size() == pButtons);
        return menu;
    }

    @Test
    public void offlineThenFirstRunThenSavedProfile() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();

        // Offline on a new device: the menu from the bundled assets/json/defaults.json
        AppDriver.offline();
        AppDriver.coldStart();
        assertEquals(Arrays.asList("About Us", "Newsletters", "Family Documents", "Contact Us"), buttons(menu(4)));

        // Online, no profile yet: the profile screen with the categories that the server sent
        shadowOf(cm).setActiveNetworkInfo(online);
        AppDriver.startServer();
        ProfileViewActivity profile = AppDriver.launch(ProfileViewActivity.class);
        List<String> shown = AppDriver.texts(profile.findViewById(R.id.pfv_list));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Whole School", "Year Groups", "Sport", "Staff")));

        // A saved profile: the menu with the buttons of the served defaults
        Persist.saveSelected(AC, "tags.ser", Arrays.asList("1", "5_Year8"), "test");
        assertEquals(SERVED, buttons(menu(7)));

        // The server out of reach after that run: the menu from the cached defaults, as a new process reads them
        AppDriver.offline();
        Model.getInstance().loadAppDefaults("test");
        assertEquals(SERVED, buttons(menu(7)));

        // Also when defaults cached without an app code are taken over first
        Files.copy(Path.of(CacheUtils.getCachePathname(AC, "json/defaults.json", "dratavel", null)),
                Path.of(CacheUtils.getCachePathname(null, "json/defaults.json", "dratavel", null)));
        assertEquals(SERVED, buttons(menu(7)));
    }

    @Test
    public void servedDefaultsWithoutASchoolCodeLeadToTheLicenceScreen() throws Exception {
        Path data = AppDriver.copyOfData(), defaults = data.resolve(AC + "/json/defaults.json");
        Files.writeString(defaults, Files.readString(defaults).replace("\"schoolcode\"", "\"school\""));
        AppDriver.startServer(data.toString());
        AppDriver.coldStart();
        AppDriver.launch(LicenseActivity.class);
    }
}
