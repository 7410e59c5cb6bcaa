/*
 * Covers the profile screen, where a family ticks the categories and groups it wants messages for,
 * and the tag rules behind it. The end-to-end tests start the local server, cold-start the app and
 * launch ProfileViewActivity. They tick boxes found by their text with find(). Protected items
 * open a code dialog, which code() and groupCode() answer, and snack() reads the Snackbar message
 * that follows. firstRunWith() edits a copy of the server data first, so a test can turn on a case
 * the shared data lacks. tagRules() builds categories and tags in memory and checks Tag,
 * ExpGridViewAdapter and the code prompt directly.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.app.Dialog;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen from a first run against the stand-in server, and the tag rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void firstRunProfileChecksCodesSavesTagsAndNextStartOpensTheMenu() throws Exception {
        AppDriver.startServer();
        AppDriver.coldStart();
        ProfileViewActivity p = AppDriver.launch(ProfileViewActivity.class);
        ExpandableListView lv = p.findViewById(R.id.pfv_list);
        // Group 3 is Sport. Expanding it brings Rugby and Hockey into the list the assertion
        // reads.
        lv.expandGroup(3);
        AppDriver.idle();
        List<String> shown = AppDriver.texts(lv);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Whole School", "Family Correspondence",
                "Year Groups", "Sport", "Rugby", "Hockey", "Staff")));

        find(lv, "Whole School").performClick();
        find(lv, "Rugby").performClick();

        // Staff (code 9) is protected: empty, wrong, then the right code (the stand-in's data decides)
        MaterialCheckBox staff = find(lv, "Staff");
        // An empty code gives the prompt to enter one, and "1111" is rejected. Only "4321" ticks
        // the box.
        assertEquals("Please enter the code for Staff", code(p, staff, ""));
        assertEquals("The code is not valid, please try again", code(p, staff, "1111"));
        assertFalse(staff.isChecked());
        code(p, staff, "4321");
        assertTrue(staff.isChecked());

        OneSignal.sendTag("5_Year9", "1");      // an older choice, to be replaced
        shadowOf(p).clickMenuItem(R.id.pfv_save);
        // Whole School is plain category 1, Rugby is group Rugby of category 7, and Staff is
        // category 9. These are the forms Tag.normalise builds in tagRules.
        Set<String> chosen = new HashSet<>(Arrays.asList("1", "7_Rugby", "9"));
        // Compared as sets, so the order in which tags are saved does not matter.
        assertEquals(chosen, new HashSet<>(Persist.loadSelected("s-armagh-royal", "tags.ser")));
        // The reset date is today's date in the dd-MM-yyyy pattern.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), Data.getString("LastProfileResetDate"));
        Set<String> held = new HashSet<>();
        // The names held by OneSignal, with "ara" removed, must equal the saved tags exactly. This
        // shows the older "5_Year9" was dropped.
        OneSignal.getTags(t -> held.addAll(names(t.names())));
        held.remove("ara");     // the app's prefix channel
        assertEquals(chosen, held);
        // Saving moves on to the menu. The second launch below must also reach the menu, now that
        // a profile exists.
        AppDriver.follow(p, MenuViewActivity.class);

        AppDriver.launch(MenuViewActivity.class);
    }

    @Test
    public void aCategoryCodeLeavesAnEarlierTagLoginAlone() throws Exception {
        // The copy's app.properties gets "7777" after the first "Rowing||". The test then uses
        // that value as Sport's right code.
        ProfileViewActivity p = firstRunWith("app.properties", "Rowing\\|\\|", "Rowing||7777");
        ExpandableListView lv = p.findViewById(R.id.pfv_list);
        ExpGridViewAdapter adapter = (ExpGridViewAdapter) lv.getExpandableListAdapter();
        // A one-element array lets the anonymous observer count every change the adapter reports.
        int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() { changes[0]++; }
        });

        // Staff by its code, then unticked: Sport's right code does not tick it again
        MaterialCheckBox staff = find(lv, "Staff");
        code(p, staff, "4321");
        // A second click unticks Staff, so tag 9 leaves the selection.
        staff.performClick();
        assertFalse(adapter.getSelectedTags().contains("9"));
        int before = changes[0];
        groupCode(lv, 3, "7777");
        // Waits until the adapter reports a change after the right code, so the check runs after
        // the code has been handled.
        AppDriver.waitFor(() -> changes[0] > before);
        assertFalse(adapter.getSelectedTags().contains("9"));

        // Staff by its code again: a wrong code for Sport does not untick it
        code(p, find(lv, "Staff"), "4321");
        // Collapsed first, so expanding group 3 asks for its code again.
        lv.collapseGroup(3);
        groupCode(lv, 3, "1");
        // A wrong code leaves the group collapsed. After that, Staff's tag 9 must still be
        // selected.
        AppDriver.waitFor(() -> !lv.isGroupExpanded(3));
        assertTrue(adapter.getSelectedTags().contains("9"));
    }

    @Test
    public void theFamilyBoxIsTickedByTheStoredDocumentsLogin() throws Exception {
        // Inserts "UseIM": "true" after the first "{" of defaults.json. The brace is escaped
        // because replaceFirst takes a regular expression.
        ProfileViewActivity p = firstRunWith("json/defaults.json", "\\{", "{\"UseIM\": \"true\",");
        // a family that logged in to its documents before, with auto login on
        Data.writeString("docslogin", "10234");
        StartActivity.setDataForAC("s-armagh-royal", "9001", "FID", "test");
        StartActivity.setDataForAC("s-armagh-royal", "true", "autologin", "test");

        // Ticking the family box starts DocsLoginActivity for a result, and the login screen
        // starts another activity for a result in turn.
        find(p.findViewById(R.id.pfv_list), "Family Correspondence").performClick();
        ShadowActivity.IntentForResult toLogin = shadowOf(p).getNextStartedActivityForResult();
        DocsLoginActivity login = (DocsLoginActivity) AppDriver.open(toLogin.intent);
        ShadowActivity.IntentForResult toAuto = shadowOf(login).getNextStartedActivityForResult();
        Activity auto = AppDriver.open(toAuto.intent);
        AppDriver.waitFor(auto::isFinishing);
        // Robolectric does not pass results between activities on its own, so each result is
        // handed back by hand. The inner result goes first, so the login screen has its result
        // before it reports to the profile.
        shadowOf(login).receiveResult(toAuto.intent, shadowOf(auto).getResultCode(), null);
        shadowOf(p).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), null);
        assertTrue(((ExpGridViewAdapter) ((ExpandableListView) p.findViewById(R.id.pfv_list)).getExpandableListAdapter())
                .getSelectedTags().contains("2"));
    }

    /** A first run against a copy of the server's data whose file pFile has pFrom (a pattern) replaced by pTo. */
    private static ProfileViewActivity firstRunWith(String pFile, String pFrom, String pTo) throws Exception {
        // Only the copy is edited, and the server is started on that copy.
        Path data = AppDriver.copyOfData(), file = data.resolve("s-armagh-royal/" + pFile);
        // Only the first match of the pattern is replaced, so callers escape regex characters such
        // as "|" and "{".
        Files.writeString(file, Files.readString(file).replaceFirst(pFrom, pTo));
        AppDriver.startServer(data.toString());
        AppDriver.coldStart();
        return AppDriver.launch(ProfileViewActivity.class);
    }

    /** Opens the protected group at pPosition and answers its code dialog with pCode. */
    private static void groupCode(ExpandableListView pList, int pPosition, String pCode) {
        // Expanding a protected group that has nothing chosen opens the code dialog, and the
        // newest dialog is taken as that one.
        pList.expandGroup(pPosition);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.t2txtcode)).setText(pCode);
        d.findViewById(R.id.t2btnconfirm).performClick();
    }

    @Test
    public void tagRules() {
        // normalise: "<code>" for a category, "<code>_<group>" without spaces; code 0 goes by the category id
        assertEquals("5", Tag.normalise(5, null));
        assertEquals("5_Year7", Tag.normalise(5, " Year 7 "));
        assertEquals("12_Hockey", new Tag("Hockey", 0, false, false, null, null, 12, 0).getPushTag());

        // Gson reads the single-quoted, unquoted-key JSON leniently. Sport is the only category
        // with a confirm code, so it is the protected one.
        StartActivity.gT2Categories = new Gson().fromJson("[{categoryName:'Whole School',categoryCode:1},"
                + "{categoryName:'Family',categoryCode:2,categoryGroups:'A'},{categoryName:'Sport',categoryCode:7,"
                + "categoryGroups:'Rugby,Hockey',categoryConfirmCode:'required'}]", new TypeToken<List<T2Category>>() {}.getType());
        // tag() uses the category code as both code and category id, and its last argument is the
        // position in the list.
        Tag whole = tag("Whole School", 1, true, null, 0), family = tag("Family", 2, true, "A", 1),
                sport = tag("Sport", 7, true, "Rugby,Hockey", 2), rugby = tag("Rugby", 7, false, null, 3);
        StartActivity.gFilteredTags = new ArrayList<>(Arrays.asList(whole, family, sport, rugby, tag("Hockey", 7, false, null, 4)));

        // getSelectedTags: chosen groups and categories without groups; a category with groups only when private
        ExpGridViewAdapter rules = new ExpGridViewAdapter(Robolectric.setupActivity(Activity.class), false, null,
                new ExpandableListView(Robolectric.setupActivity(Activity.class)));
        // With nothing chosen, the result is an empty list, not null.
        assertEquals(new ArrayList<String>(), rules.getSelectedTags());
        // Everything is chosen except Hockey, at index 4. Family and Sport have groups, so only
        // "1" and "7_Rugby" are returned.
        for (Tag t : StartActivity.gFilteredTags) t.setChosen(t != StartActivity.gFilteredTags.get(4));
        assertEquals(Arrays.asList("1", "7_Rugby"), rules.getSelectedTags());
        // With private messages on, Family's "2" is added in list order. Sport's "7" still is not.
        StartActivity.gUsePrivateMsgs = true;
        assertEquals(Arrays.asList("1", "2", "7_Rugby"), rules.getSelectedTags());
        StartActivity.gUsePrivateMsgs = false;

        // hasGroupSelected: opening a protected category asks for its code only while none of its tags is chosen
        ProfileViewActivity p = Robolectric.setupActivity(ProfileViewActivity.class);
        ExpandableListView lv = p.findViewById(R.id.pfv_list);
        AppDriver.idle();
        // Group 2 is Sport. Its chosen Rugby lets it open without a code, so no dialog is shown.
        assertTrue(lv.isGroupExpanded(2));      // opened by its chosen group, without a code
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        sport.setChosen(false);
        rugby.setChosen(false);
        // Collapsed first, so expanding is a real change. With Sport and Rugby unchosen, it now
        // asks for the code once.
        lv.collapseGroup(2);
        lv.expandGroup(2);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        StartActivity.gFilteredTags = null;
        // With no filtered tags, the adapter returns null rather than an empty list.
        assertNull(rules.getSelectedTags());
    }

    private static Tag tag(String pLabel, long pCode, boolean pCategory, String pGroups, int pRef) {
        Tag t = new Tag(pLabel, pCode, pCategory, false, null, null, pCode, pRef);
        t.setGroups(pGroups);
        return t;
    }

    /** Ticks the box and answers the code dialog with pCode; returns the message shown last. */
    private static String code(ProfileViewActivity pActivity, MaterialCheckBox pBox, String pCode) {
        // Records the current message, so the wait ends on either a tick or a new message.
        String before = snack(pActivity);
        pBox.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.t2txtcode)).setText(pCode);
        d.findViewById(R.id.t2btnconfirm).performClick();
        // A correct code ticks the box. A rejected or empty code changes the message instead.
        AppDriver.waitFor(() -> pBox.isChecked() || !snack(pActivity).equals(before));
        return snack(pActivity);
    }

    /** The text of the newest Snackbar over the profile, or "". */
    private static String snack(ProfileViewActivity pActivity) {
        AppDriver.idle();
        ViewGroup coord = pActivity.findViewById(R.id.pel_coord_ly);
        // The coordinator's first child is the screen itself. Any later child is a Snackbar, and
        // the last one is the newest.
        int n = coord.getChildCount();
        return n > 1 ? AppDriver.texts(coord.getChildAt(n - 1)).get(0) : "";
    }

    private static MaterialCheckBox find(View pView, String pText) {
        // Depth-first search that returns the first MaterialCheckBox whose text matches exactly,
        // or null if none does.
        if (pView instanceof MaterialCheckBox && pText.equals(((TextView) pView).getText().toString())) {
            return (MaterialCheckBox) pView;
        }
        if (pView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
                MaterialCheckBox cb = find(((ViewGroup) pView).getChildAt(i), pText);
                if (cb != null) return cb;
            }
        }
        return null;
    }

    private static List<String> names(JSONArray pNames) {
        List<String> l = new ArrayList<>();
        // names() on an empty JSON object gives null, so a null array yields an empty list.
        for (int i = 0; pNames != null && i < pNames.length(); i++) l.add(pNames.optString(i));
        return l;
    }
}
