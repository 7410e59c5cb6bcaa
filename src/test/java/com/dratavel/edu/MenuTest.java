/*
 * Runs the app from the launcher against AppDriver's server and checks the menu: which button
 * captions the served defaults make visible, which screen each button opens, and how the contact
 * and search dialogs behave. start saves a profile, cold-starts, records every activity created
 * through lifecycle callbacks, and waits for seven visible buttons. tap and shown find a button by
 * its caption, press it and follow or collect the screens it opens. One test serves an edited copy
 * of the data to change three button types and hide the toolbar's contact button.
 */
package com.dratavel.edu;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.Persist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu's buttons from the served defaults and what each opens, run from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The nine button views in order; captions() reads them in this order and tap maps a caption's
     * place in that list back to this array.
     */
    static final int[] SLOTS = {R.id.menu_button0, R.id.menu_button1, R.id.menu_button2, R.id.menu_button3,
            R.id.menu_button4, R.id.menu_button5, R.id.menu_button6, R.id.menu_button7, R.id.menu_button8};
    /**
     * The menu that start launches, read by every helper.
     */
    MenuViewActivity menu;
    /**
     * Activities created since start registered the callback, in creation order; shown clears it
     * before each tap.
     */
    final List<Activity> opened = new ArrayList<>();

    /** The menu from the launcher with a saved profile; a button shows once Glide has its icon. */
    void start() {
        // The profile's tags are saved before the cold start so the launcher goes on to the menu.
        Persist.saveSelected("s-armagh-royal", "tags.ser", Arrays.asList("1", "5_Year7"), "test");
        AppDriver.coldStart();
        // Registered before launch, so the menu and every screen opened later are recorded.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { opened.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        menu = AppDriver.launch(MenuViewActivity.class);
        // Seven of the nine slots become visible once the defaults and icons load, and the tests
        // rely on that full set.
        AppDriver.waitFor(() -> captions().size() == 7);
    }

    /**
     * Content descriptions of the visible slots only, so hidden slots shift later captions down.
     */
    List<String> captions() {
        List<String> out = new ArrayList<>();
        for (int id : SLOTS) {
            View b = menu.findViewById(id);
            if (b.getVisibility() == View.VISIBLE) out.add(String.valueOf(b.getContentDescription()));
        }
        return out;
    }

    /** Taps the button and follows the screens it opens; returns the last one. */
    Activity tap(String pCaption) {
        // Pending intents are cleared so follow sees only what this tap starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        menu.findViewById(SLOTS[captions().indexOf(pCaption)]).performClick();
        // With no expected class, follow goes through whatever screens are started and returns the
        // last one.
        return AppDriver.follow(menu, null);
    }

    /** The texts of every screen that the tap opened (types 20 and 21 open two). */
    List<String> shown(String pCaption) {
        opened.clear();
        tap(pCaption);
        List<String> out = new ArrayList<>();
        for (Activity a : opened) out.addAll(texts(a));
        return out;
    }

    static List<String> texts(Activity a) {
        return AppDriver.texts(a.getWindow().getDecorView());
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        // startServer returns the base URL, which is used to build the expected web address.
        String base = AppDriver.startServer();
        start();
        assertEquals(Arrays.asList("About Us", "Newsletters", "Calendar", "Website", "Family Documents", "Contact Us", "Search"), captions());

        Activity a = tap("About Us");        // 10: model 0 by request 15
        assertTrue(a + "", a instanceof ChoicesActivity && texts(a).containsAll(Arrays.asList("About Us", "Prospectus", "Our School")));
        a = tap("Newsletters");              // 12: model 2
        assertTrue(a + "", a instanceof ChoicesActivity && texts(a).containsAll(Arrays.asList("Newsletters", "Autumn 2024")));
        a = tap("Calendar");                 // 23: request 13
        assertTrue(texts(a).containsAll(Arrays.asList("School Calendar", "Thu 6 Mar", "Open Evening")));
        a = tap("Website");                  // 30
        // The served welcome page is loaded under the base URL, and the caption is passed in the
        // "name" extra.
        assertEquals(base + "files/s-armagh-royal/web/welcome.html", shadowOf((WebView) a.findViewById(R.id.wv_web)).getLastLoadedUrl());
        assertEquals("Website", a.getIntent().getStringExtra("name"));
        assertTrue(tap("Family Documents") instanceof DocsLoginActivity);      // 40
    }

    /**
     * Served from a copy of the data: types 19, 20 and 21 open models 10, 11 and 12 (json/model10.json ..);
     * with no phone button in the toolbar, the menu's Contact item opens the contact dialog.
     */
    @Test
    public void contentTypesOpenTheirModels() throws Exception {
        // The edits go to a copy, so the served data other tests use stays as it is.
        Path data = AppDriver.copyOfData();
        Path json = data.resolve("s-armagh-royal/json");
        // Each replace must match the file's exact spacing, because a pattern that does not match
        // leaves the file unchanged without any error.
        Files.writeString(json.resolve("defaults.json"), Files.readString(json.resolve("defaults.json"))
                .replace("\"key1Type\": \"10\"", "\"key1Type\": \"19\"").replace("\"key2Type\": \"12\"", "\"key2Type\": \"20\"")
                .replace("\"key3Type\": \"23\"", "\"key3Type\": \"21\"").replace("\"ShowContactUsInNavBar\": \"true\"", "\"ShowContactUsInNavBar\": \"false\""));
        // Minimal models 10, 11 and 12, each with one entry named "Model n" so the opened screen
        // can be identified.
        for (String n : new String[]{"10", "11", "12"}) {
            Files.writeString(json.resolve("model" + n + ".json"), "{\"Version\":\"1\",\"level1\":[{\"name\":\"Model " + n + "\",\"text\":\"t\"}]}");
        }
        AppDriver.startServer(data.toString());
        start();
        // shown gathers every opened screen, because types 20 and 21 each open two.
        assertTrue(shown("About Us").contains("Model 10"));
        assertTrue(shown("Newsletters").contains("Model 11"));
        assertTrue(shown("Calendar").contains("Model 12"));
        // performIdentifierAction returns true when the menu handled the item.
        assertTrue(((Toolbar) menu.findViewById(R.id.pv_toolbar)).getMenu().performIdentifierAction(R.id.menucontact, 0));
        assertEquals("The Royal School Armagh", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Contact from the button, the menu item and the toolbar's phone button; search answers by toast. */
    @Test
    public void contactAndSearch() throws Exception {
        AppDriver.startServer();
        start();
        // The Contact Us button in slot 5 and the toolbar's phone button must both open the same
        // dialog.
        List<Runnable> ways = Arrays.asList(() -> menu.findViewById(SLOTS[5]).performClick(),
                () -> menu.findViewById(R.id.pv_toolbar_but).performClick());
        for (Runnable way : ways) {
            way.run();
            AppDriver.idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue("way " + ways.indexOf(way), d.isShowing());
            assertEquals("The Royal School Armagh", shadowOf(d).getTitle().toString());
            assertEquals("1 School Lane\nArmagh\nPhone: 028 9649 6000", shadowOf(d).getMessage().toString());
            d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppDriver.idle();
            assertFalse(d.isShowing());
        }
        ways.get(0).run();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();     // e-mail
        AppDriver.idle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The e-mail button starts a chooser, and the mail intent with its address and rfc822 type
        // is wrapped in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("office@armagh-royal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("message/rfc822", mail.getType());

        ways.get(0).run();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();      // call
        AppDriver.idle();
        // Calling first asks for CALL_PHONE; the test grants it and delivers the result with
        // request code 50, and only then does the call intent start.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        menu.onRequestPermissionsResult(50, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:028 9649 6000", call.getData().toString());

        // A blank search and a term with no results, each answered only by a toast.
        String[][] searches = {{"  ", "Please enter the text that you would like to search for."},
                {"exams", "No content found for search of text: exams"}};
        for (String[] search : searches) {
            // Slot 6 is the Search button, and each press opens a new dialog.
            menu.findViewById(SLOTS[6]).performClick();
            Dialog sd = ShadowDialog.getLatestDialog();
            ((EditText) sd.findViewById(R.id.txtSearch)).setText(search[0]);
            sd.findViewById(R.id.btnSearch).performClick();
            assertEquals(search[1], ShadowToast.getTextOfLatestToast());
        }
    }
}
