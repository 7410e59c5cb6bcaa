/*
 * Drives the family-documents screens through Robolectric. Each flow test starts AppDriver's
 * server, opens the menu from the launcher and taps Family Documents, then follows the login,
 * password, one-time-key, reset and document screens, checking the texts they show and what a
 * login stores: tags, household id and autologin flag. Two further tests build screens directly to
 * check input rules, and feed hand-made replies through NetworkRequest's parse to see how each
 * request code's reply becomes JSON and global state. That state lives in StartActivity statics
 * and Persist files, so each test rebuilds it through fromMenu or sets it itself before use.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.restapi.NetworkRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Family documents, from the menu's Family Documents button (type 40) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DocsTest {
    /**
     * App code under which the server data, the persisted tag file and the per-app stored values
     * are kept.
     */
    private static final String AC = "s-armagh-royal";

    @Test
    public void unknownLoginSaysSo() throws Exception {
        DocsLoginActivity login = fromMenu();
        // A login of two spaces counts as empty, so the empty-login prompt must show rather than
        // the unrecognised-login message.
        enter(login, R.id.di_login, "  ");
        click(login, "Continue");
        waitShows(login, "Please enter your login");
        enter(login, R.id.di_login, "99999");
        click(login, "Continue");
        waitShows(login, "Unrecognised Login, please correct and try again");
        // A refused login must leave the stored autologin value as the string "false".
        assertEquals("false", StartActivity.getDataForAC(AC, "autologin"));
    }

    @Test
    public void wrongThenRightPasswordListsDocumentsAndAddsTheHouseholdTags() throws Exception {
        DocsPasswordActivity pwd = password(fromMenu(), "10234");
        // The password screen names the login it was reached with.
        waitShows(pwd, "Please enter your password for login: 10234");
        enter(pwd, R.id.dp_pwd1, "Armagh2023");
        click(pwd, "Log in");
        waitShows(pwd, "The password is incorrect. Please re-enter.");
        // The rejection must also close the latest dialog; the assertion's message calls it busy.
        assertFalse("still busy", ShadowDialog.getLatestDialog().isShowing());
        enter(pwd, R.id.dp_pwd1, "Armagh2024");
        click(pwd, "Log in");
        DocsViewActivity docs = AppDriver.follow(pwd, DocsViewActivity.class);
        List<String> seen = AppDriver.texts(docs.getWindow().getDecorView());
        // The header counts 3 items, and the other four strings are the titles and detail line of
        // those rows.
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("3 secure items are available at this time:",
                "Summer Report 2024", "Parents' Evening", "14-10-24 - Conor Murphy", "Timetable")));
        // The login appends to the saved "1", in this order: "2", each year tag with the app
        // prefix ("ara_Y8", "ara_Y10"), then the family tag "ara_2_fd_" followed by household id
        // 9001.
        assertEquals(Arrays.asList("1", "2", "ara_Y8", "ara_Y10", "ara_2_fd_9001"), Persist.loadSelected(AC, "tags.ser"));
        // The in-memory tag list must equal the saved file, so the login updates both.
        assertEquals(Persist.loadSelected(AC, "tags.ser"), StartActivity.gT2SelectedTags);
        // The household id is also stored for the app as "FID".
        assertEquals("9001", StartActivity.getDataForAC(AC, "FID"));
    }

    @Test
    public void eachKindOfDocumentOpens() throws Exception {
        DocsViewActivity docs = signIn(password(fromMenu(), "10234"), "Armagh2024");
        ListView lv = docs.findViewById(R.id.docs_lv_results);
        // The view is null, and the row index is passed as both position and id.
        lv.performItemClick(null, 0, 0);
        // The description must show the downloaded file name, then a non-zero byte count on the
        // next line, so the viewer is handed a file that has content.
        assertTrue(AppDriver.describe(AppDriver.follow(docs, MuPDFActivity.class)).matches("(?s).*report-3001.pdf\\n[1-9][0-9]* bytes.*"));
        lv.performItemClick(null, 1, 1);
        NoteviewActivity note = AppDriver.follow(docs, NoteviewActivity.class);
        // The note screen gets its content through the "uri" extra, which carries the row's title.
        assertTrue(note.getIntent().getStringExtra("uri").contains("Parents' Evening"));
        lv.performItemClick(null, 2, 2);
        // An image document opens in the same viewer as the PDF.
        assertTrue(AppDriver.describe(AppDriver.follow(docs, MuPDFActivity.class)).matches("(?s).*timetable-3003.png\\n[1-9][0-9]* bytes.*"));
    }

    @Test
    public void anAccountWithNoEmailIsAskedForOneAndItIsSaved() throws Exception {
        DocsLoginActivity login = fromMenu();
        DocsPasswordActivity pwd = password(login, "10235");
        enter(pwd, R.id.dp_pwd1, "Lisanally7");
        click(pwd, "Log in");
        // The e-mail request arrives only after the server answers, so the test waits for the
        // alert dialog.
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.ded_email)).setText("kelly.home@example.org");
        // Confirming sends the address, and the password screen then goes on to the documents.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.follow(pwd, DocsViewActivity.class);
        // No dialog that is still showing may hold the e-mail field, so the prompt is not raised a
        // second time.
        assertTrue("asked again", ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.findViewById(R.id.ded_email) != null));
        // the server now knows the e-mail: the same login is answered 200 with it
        click(login, "Continue");
        AppDriver.follow(login, DocsPasswordActivity.class);
        // The reset e-mail global now carries the address that came back in the server's reply.
        assertEquals("kelly.home@example.org", StartActivity.gResetEmail);
    }

    @Test
    public void forgotPasswordSetsANewOneWithTheKeyFromTheOutbox() throws Exception {
        // The server appends each mail it sends to this file, and its length before the request
        // lets the test wait for a new line.
        File outbox = new File("stubs/schoolserver/outbox.txt");
        long before = outbox.length();
        DocsPasswordActivity pwd = password(fromMenu(), "10234");
        click(pwd, "Forgot password");
        DocsResetActivity reset = AppDriver.follow(pwd, DocsResetActivity.class);
        click(reset, "Send me a one-time key");
        DocsOTKActivity otk = AppDriver.follow(reset, DocsOTKActivity.class);
        AppDriver.waitFor(() -> outbox.length() > before);
        List<String> mails = Files.readAllLines(outbox.toPath());
        // The last line is the newest mail.
        String mail = mails.get(mails.size() - 1);
        // The mail must name the account's address, the app code and the login.
        assertTrue(mail, mail.contains("to parent.murphy@example.org (" + AC + " login 10234)"));
        // The key is the last space-separated word of the mail line.
        enter(otk, R.id.do_otk, mail.substring(mail.lastIndexOf(' ') + 1));
        // The key screen submits from its menu item, not from a button.
        shadowOf(otk).clickMenuItem(R.id.savepassword);
        DocsResetPasswordActivity set = AppDriver.follow(otk, DocsResetPasswordActivity.class);
        // Three rejected pairs, each breaking one rule: seven characters, two different entries,
        // and a common word.
        newPassword(set, "Short12", "Short12", "Passwords must have at least eight characters");
        newPassword(set, "Armagh2025", "Armagh2052", "Passwords do not match, please try again");
        newPassword(set, "armaghroyal", "armaghroyal", "The password is too weak. We recommend that you avoid common words,"
                + " names and addresses. Long passwords of more than nine characters are best");
        // A null message means the pair is accepted and the helper does not wait for any text.
        newPassword(set, "Armagh2025", "Armagh2025", null);
        DocsViewActivity docs = AppDriver.follow(set, DocsViewActivity.class);
        // Setting a new password opens the documents without a further login.
        waitShows(docs, "3 secure items are available at this time:");
    }

    @Test
    public void aLoginThatNeedsAKeyGoesThroughTheKeyScreen() throws Exception {
        DocsLoginActivity login = fromMenu();
        enter(login, R.id.di_login, "10236");
        click(login, "Continue");
        // This login goes straight to the key screen and skips the password screen.
        DocsOTKActivity otk = AppDriver.follow(login, DocsOTKActivity.class);
        waitShows(otk, "Login: 10236");
        enter(otk, R.id.do_otk, "K7Q2M8");
        shadowOf(otk).clickMenuItem(R.id.savepassword);
        // A wrong key keeps the screen open and shows the error, so the next key can be typed in
        // the same field.
        waitShows(otk, "The One-Time-Key is incorrect. Please re-enter.");
        enter(otk, R.id.do_otk, "K7Q2M9");
        shadowOf(otk).clickMenuItem(R.id.savepassword);
        DocsResetPasswordActivity set = AppDriver.follow(otk, DocsResetPasswordActivity.class);
        newPassword(set, "Quinn2025x", "Quinn2025x", null);
        DocsViewActivity docs = AppDriver.follow(set, DocsViewActivity.class);
        waitShows(docs, "Welcome Letter");
    }

    @Test
    public void theDocumentsOpenAgainWithoutAPasswordUntilLogout() throws Exception {
        DocsViewActivity docs = signIn(password(fromMenu(), "10234"), "Armagh2024");
        // Back from the documents returns to the menu.
        docs.onBackPressed();
        MenuViewActivity menu = AppDriver.follow(docs, MenuViewActivity.class);
        waitShows(menu, "Reports available");   // sent to tag "2", which the login added
        // While still logged in, the button reopens the documents with no login screen.
        docs = AppDriver.follow(openDocs(menu), DocsViewActivity.class);
        waitShows(docs, "3 secure items are available at this time:");
        // Logout asks for confirmation in an AppCompat dialog, and the positive button confirms
        // it.
        shadowOf(docs).clickMenuItem(R.id.logout);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        menu = AppDriver.follow(docs, MenuViewActivity.class);
        // After logout the same button leads to the login screen again.
        DocsLoginActivity login = AppDriver.follow(openDocs(menu), DocsLoginActivity.class);
        AppDriver.idle();
        // Once idle, the login screen must not have moved on to any other screen by itself.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The last login is filled in for the user.
        assertEquals("10234", ((EditText) login.findViewById(R.id.di_login)).getText().toString());
    }

    // ---- the rules the screens rest on

    @Test
    public void passwordAndKeyChecks() {
        // The screens are built with no server; the password screen reads the login from this
        // global.
        StartActivity.gDocLogin = "10234";
        DocsPasswordActivity pwd = screen(DocsPasswordActivity.class);
        click(pwd, "Log in");
        waitShows(pwd, "Please enter your password");
        // Trimmed, the input is "Armagh1", seven characters, so the length rule fires instead of a
        // server check.
        enter(pwd, R.id.dp_pwd1, "  Armagh1  ");
        click(pwd, "Log in");
        waitShows(pwd, "Passwords must have at least eight characters");

        // The key screen takes its login from data stored under "docslogin", not from the global
        // above.
        Data.writeString("docslogin", "10236");
        DocsOTKActivity otk = screen(DocsOTKActivity.class);
        waitShows(otk, "Login: 10236");
        shadowOf(otk).clickMenuItem(R.id.savepassword);
        waitShows(otk, "Please enter your one-time-key");

        // The reset screen checks the first field, then the second, then the e-mail, one message
        // per press.
        DocsResetPasswordActivity set = screen(DocsResetPasswordActivity.class);
        click(set, "Continue");
        waitShows(set, "Please enter your password");
        enter(set, R.id.drp_pwd1, "Armagh2025");
        click(set, "Continue");
        waitShows(set, "Please re-enter your password");
        // Surrounding spaces still pass the match check, so the entries are trimmed before
        // comparing and the e-mail prompt comes next.
        enter(set, R.id.drp_pwd2, " Armagh2025 ");
        click(set, "Continue");
        waitShows(set, "Please provide an email that can be used to send you a new one-time-key, should you need to reset your password");
        // No failed check may start another screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void docsRepliesAreParsed() throws Exception {
        // Parsing reads the app code and prefix from these globals, and the prefix "ara" becomes
        // "ara_" on the tags it adds.
        StartActivity.gAppCode = AC;
        StartActivity.gApp = new AppSummary();
        StartActivity.gApp.setAppCode(AC);
        StartActivity.gApp.setPrefix("ara");
        // Starting from just "1" shows exactly which tags the parse adds.
        Persist.saveSelected(AC, "tags.ser", new ArrayList<>(Arrays.asList("1")), "DocsTest");
        String details = "{\"email\":null,\"householdId\":9002,\"studentId\":503,\"yearTags\":[\"Y11\",\"Y12\"],\"docs\":"
                + "[{\"docId\":3004,\"familyId\":9002,\"studentId\":503,\"docType\":2,\"docTitle\":\"Permission Form\","
                + "\"docPath\":\"form-3004.pdf\",\"docDate\":\"05-11-24\",\"studentName\":\"Niamh Kelly\"}]}";
        // The code 3 reply reports its document count as "noofdocs" and fills the globals checked
        // below.
        assertEquals(1, parse(3, 200, details, null).getInt("noofdocs"));
        assertEquals(null, StartActivity.gDocsEmail);
        assertEquals("Permission Form", StartActivity.gDocs.get(0).getDocTitle());
        assertEquals(9002, StartActivity.gHouseholdId);
        assertEquals(503, StartActivity.gStudentId);
        // The household id is stored as the string "FID", and the year tags are joined with commas
        // under "YEARTAGS".
        assertEquals("9002", StartActivity.getDataForAC(AC, "FID"));
        assertEquals("Y11,Y12", StartActivity.getDataForAC(AC, "YEARTAGS"));
        // the reply's year tags come with "2"; a tag already there is not added again
        assertEquals(Arrays.asList("1", "2", "ara_Y11", "ara_Y12", "ara_2_fd_9002"), Persist.loadSelected(AC, "tags.ser"));
        // Codes 21 and 2 with the same body must leave the tag list unchanged, with no duplicates.
        parse(21, 200, details, null);
        parse(2, 200, details, null);
        assertEquals(Arrays.asList("1", "2", "ara_Y11", "ara_Y12", "ara_2_fd_9002"), Persist.loadSelected(AC, "tags.ser"));
        assertEquals(Persist.loadSelected(AC, "tags.ser"), StartActivity.gT2SelectedTags);

        // 9: "<app>/<student>/<household>/<login>" sets both ids; another form leaves them
        parse(9, 200, AC + "/504/9003/10236", null);
        // A body without slashes leaves the ids from the call above.
        parse(9, 200, "refused", null);
        assertEquals(504, StartActivity.gStudentId);
        assertEquals(9003, StartActivity.gHouseholdId);

        // 19 and 22: the body with the status
        assertEquals("parent@example.org", parse(19, 200, "{\"email\":\"parent@example.org\"}", null).getString("email"));
        // An empty body still reports its status under "httpcode".
        assertEquals(202, parse(19, 202, "", null).getInt("httpcode"));

        // 4: a PDF by its first bytes, else HTML, cached under the bare Content-Disposition name
        assertEquals("report.pdf", parse(4, 200, "%PDF-1.4 report", "report.pdf").getString("pdf"));
        assertEquals("letter.html", parse(4, 200, "<p>Dear parent</p>", "letter.html").getString("html"));
        // The key keeps the whole header value, quotes included.
        assertEquals("attachment; filename=\"form.pdf\"", parse(4, 200, "%PDF-1.4 form", "attachment; filename=\"form.pdf\"").getString("pdf"));
        // The PDF body was saved in MoCache under the same name.
        assertTrue(MoCache.getInstance().docExists(AC, "report.pdf"));
        // The HTML body can be read back from the cache; trim drops any whitespace around it.
        assertEquals("<p>Dear parent</p>", MoCache.getInstance().getFileAsString(AC, "letter.html", SearchOrder.CHECKCACHEFIRST).trim());
    }

    // ---- helpers

    /** The app from its launcher with a saved profile, then the menu's Family Documents button. */
    private static DocsLoginActivity fromMenu() throws Exception {
        // The tag file is saved before the cold start so the start finds a profile.
        AppDriver.startServer();
        Persist.saveSelected(AC, "tags.ser", new ArrayList<>(Arrays.asList("1")), "DocsTest");
        AppDriver.coldStart();
        // Launches the menu, taps Family Documents and expects the login screen.
        return AppDriver.follow(openDocs(AppDriver.launch(MenuViewActivity.class)), DocsLoginActivity.class);
    }

    /**
     * Waits until the button exists and has a click listener, which it gets after the defaults
     * load, because an earlier click would do nothing; the menu is returned so callers can follow
     * what it starts.
     */
    private static Activity openDocs(MenuViewActivity menu) {
        AppDriver.waitFor(() -> find(menu.getWindow().getDecorView(), "Family Documents") != null
                && find(menu.getWindow().getDecorView(), "Family Documents").hasOnClickListeners());
        find(menu.getWindow().getDecorView(), "Family Documents").performClick();
        return menu;
    }

    /**
     * Types the login, presses Continue and returns the password screen it opens.
     */
    private static DocsPasswordActivity password(DocsLoginActivity login, String id) {
        enter(login, R.id.di_login, id);
        click(login, "Continue");
        return AppDriver.follow(login, DocsPasswordActivity.class);
    }

    private static DocsViewActivity signIn(DocsPasswordActivity pwd, String password) {
        enter(pwd, R.id.dp_pwd1, password);
        click(pwd, "Log in");
        return AppDriver.follow(pwd, DocsViewActivity.class);
    }

    /**
     * Each call fills the same e-mail as well, so only the password rules can fail; with says null
     * no message is awaited.
     */
    private static void newPassword(DocsResetPasswordActivity set, String p1, String p2, String says) {
        enter(set, R.id.drp_pwd1, p1);
        enter(set, R.id.drp_pwd2, p2);
        enter(set, R.id.drp_email, "parent@example.org");
        click(set, "Continue");
        if (says != null) waitShows(set, says);
    }

    /**
     * setup runs create, start and resume on a plain intent, skipping the screens that normally
     * lead here.
     */
    private static <T extends Activity> T screen(Class<T> c) {
        return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    /** NetworkRequest's parse of a reply to request code, as Volley hands it over. */
    private static JSONObject parse(int code, int status, String body, String disposition) {
        // The Content-Type header gives the body's charset; Content-Disposition is added only when
        // a name is given.
        List<Header> h = new ArrayList<>(Arrays.asList(new Header("Content-Type", "text/plain; charset=utf-8")));
        if (disposition != null) h.add(new Header("Content-Disposition", disposition));
        // The anonymous subclass exposes the protected parseNetworkResponse; the request code
        // selects the parse branch.
        var nr = new NetworkRequest(RuntimeEnvironment.getApplication(), "http://x/", Request.Method.GET, new HashMap<>(), null, code, null, null) {
            Response<JSONObject> parse(NetworkResponse r) {
                return parseNetworkResponse(r);
            }
        };
        // The reply carries the status, the UTF-8 body, not-modified false and time 0, and only
        // the result JSON is returned.
        return nr.parse(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0, h)).result;
    }

    private static void enter(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click lets posted work run before the next check.
     */
    private static void click(Activity a, String text) {
        find(a.getWindow().getDecorView(), text).performClick();
        System.gc();   // as a device may run one: a message waiting behind another that is leaving must survive it
        AppDriver.idle();
    }

    /**
     * Polls until the text appears anywhere in the window's view tree.
     */
    private static void waitShows(Activity a, String text) {
        AppDriver.waitFor(() -> AppDriver.texts(a.getWindow().getDecorView()).contains(text));
    }

    /**
     * Depth-first search that matches a TextView's text, or any other view's content description,
     * exactly; it returns the first match in child order, or null if there is none.
     */
    private static View find(View v, String text) {
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (t != null && text.equals(t.toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
