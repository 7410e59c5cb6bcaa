/*
 * Shows a privacy screen whose background, toolbar and three outlined buttons take their colours
 * from StartActivity's statically imported globals, read when onCreate runs. The click handlers
 * open the policy document, list the kinds of data the app holds, or wipe the current app
 * connection. Deletion goes through a confirmation dialog. Its positive button asks the server to
 * clear its data, then clears local files, stored strings, caches and globals. When the REST
 * result arrives, onRestapiResult finishes the activity. clickShowData passes parallel key and
 * value lists to InfoActivity.
 */
package com.dratavel.edu;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Common;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

import static com.dratavel.edu.StartActivity.*;

/**
 * Implements the dialog cancel listener and the REST callback; both of those handlers end by
 * finishing the screen.
 */
public class PrivacyPolicyViewActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, com.dratavel.lib.restapi.Callback {

    private final static String mClass = "PMV";
    private static int mRowBackground;
    private static int mBackground;
    String mTitle;

    private static final int REQ_CALL_PERMS = 50;
    static ArrayList<String> mAboutKeys;  // filled by add
    /**
     * Runs parallel to mAboutKeys: index i of each list describes the same entry, and add keeps
     * them aligned by appending to both.
     */
    static ArrayList<String> mAboutValues;

    public PrivacyPolicyViewActivity() {
    }

    /**
     * The value comes first in the parameters, but the key is appended first. Each call grows both
     * lists by exactly one.
     */
    private void add(String value, String key) {
        mAboutKeys.add(key);
        mAboutValues.add(value);
    }

    /**
     * Both lists are rebuilt on every click, so repeated clicks never duplicate entries. G1 to G8
     * are always added, and four more are added for matching app codes. A blank separator keyed
     * "----" comes last. An app code starting "l-" therefore yields 13 entries, and other codes
     * usually yield 9.
     */
    public void clickShowData(View v) {
        Logger log = new Logger(mClass, "clickShowData");
        log.info("Called");
        mAboutKeys = new ArrayList<String>();  // initialise
        mAboutValues = new ArrayList<String>();
        String desc = getString(R.string.usagedesc);
        add(getString(R.string.usagecategories), "G1");
        add(getString(R.string.usagedevice), "G2");
        add(getString(R.string.usagenotifications), "G3");
        add(getString(R.string.usageprofiledate), "G4");
        add(getString(R.string.usagelanguage), "G5");
        add(getString(R.string.usagecountry), "G6");
        add(getString(R.string.usagemetrics), "G7");
        add(getString(R.string.usageemail), "G8");
        // Only one exact app code, or any code beginning "l-", also lists the stored email, first
        // name, last name and phone number.
        if (gAppCode.equals("b-dublin-ocpm") || gAppCode.startsWith("l-")) {
            add(getString(R.string.usageocpmemail), "G20");
            add(getString(R.string.usagefirstname), "G21");
            add(getString(R.string.usagelastname), "G22");
            add(getString(R.string.usagephoneno), "G23");
        }
        add(" ", "----");
        Intent intent = new Intent();
        intent.setClass(this, InfoActivity.class);
        intent.putExtra("title", getString(R.string.Showyourdata));
        intent.putStringArrayListExtra("keys", mAboutKeys);
        intent.putStringArrayListExtra("values", mAboutValues);
        intent.putExtra("desc", desc);
        startActivity(intent);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        Logger log = new Logger(mClass, "onCreateOptionsMenu");
        // An alpha of 204 out of 255 draws the menu icons at about 80 percent opacity.
        MenuTint.on(menu).setMenuItemIconColor(gNavBarTextColour).setMenuItemIconAlpha(204).apply(this);
        try {
            // toHexString of an opaque ARGB int gives eight digits, and substring(2) drops the
            // alpha byte. For example, 0xFFFFFFFF becomes "#ffffff". Any failure here, including a
            // missing drawable or action bar, is only logged, and the menu is still shown.
            String hexColour = "#" + Integer.toHexString(gNavBarTextColour).substring(2);
            Drawable upicon = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            upicon.setColorFilter(Color.parseColor(hexColour), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upicon);
        } catch (Exception e) {
            log.error("Exc; " + e.getMessage());
        }
        // Returning true makes the menu display.
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        Logger log = new Logger(mClass, "onCr");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacymenuview);

        // A non-null gDefaultBgColour overrides the menu screen colour as the page background.
        int background = gMenuScreenBGColour;
        if (gDefaultBgColour != null) {
            background = gDefaultBgColour;
        }
        RelativeLayout rl = findViewById(R.id.privacymenuview);
        if (rl != null) {
            rl.setBackgroundColor(background);
        }

        int textColour, buttonColour;
        // Button text falls back to the nav bar text colour. The button outline below falls back
        // to the nav bar colour.
        if (gPrivacyTextColour != null) {
            textColour = gPrivacyTextColour;
        } else {
            log.info("Default privacy text color to nav text colour");
            textColour = gNavBarTextColour;
        }

        if (gPrivacyButtonColour != null) {
            buttonColour = gPrivacyButtonColour;
        } else {
            buttonColour = gNavBarColour;
        }

        mRowBackground = gMenuButtonBGColour;
        mBackground = Color.TRANSPARENT;

        Toolbar toolbar = findViewById(R.id.pmv_toolbar);
        if (toolbar != null) {
            // The status bar colour is set from Lollipop on; on older versions the window flags
            // are left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(gNavBarColour);
                }
            }
            StartActivity.applyFontForToolbarTitle(toolbar, gLato);
            toolbar.setTitleTextColor(gNavBarTextColour);
            toolbar.setBackgroundColor(gNavBarColour);
            toolbar.setTitle(getString(R.string.privacy) + " - " + gApp.getAppName());
            StartActivity.applyFontForToolbarTitle(toolbar, gLato);
            // setSupportActionBar must run before getSupportActionBar, which returns null until a
            // toolbar is installed. onCreateOptionsMenu also relies on it for the up indicator.
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // The up arrow goes through onBackPressed, so it simply finishes this activity.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        } else {
            log.error("Unable to retrieve toolbar");
        }

        Button bn = findViewById(R.id.pmv_privacypolicy);
        if (bn != null) {
            bn.setTextColor(textColour);
            // The cast requires each button's layout background to be a GradientDrawable; any
            // other drawable type throws ClassCastException. The fill, 5-pixel corners and 1-pixel
            // outline are repeated for all three buttons.
            GradientDrawable shape = (GradientDrawable) bn.getBackground();
            shape.setColor(Color.WHITE);
            shape.setCornerRadius(5);
            shape.setStroke(1, buttonColour);
        } else {
            log.info("policyButton - not found");
        }
        bn = findViewById(R.id.pmv_showdata);
        if (bn != null) {
            bn.setTextColor(textColour);
            GradientDrawable shape = (GradientDrawable) bn.getBackground();
            shape.setColor(Color.WHITE);
            shape.setCornerRadius(5);
            shape.setStroke(1, buttonColour);
        } else {
            log.info("showButton - not found");
        }
        bn = findViewById(R.id.pmv_cleardata);
        if (bn != null) {
            bn.setTextColor(textColour);
            GradientDrawable shape = (GradientDrawable) bn.getBackground();
            shape.setColor(Color.WHITE);
            shape.setCornerRadius(5);
            shape.setStroke(1, buttonColour);
        } else {
            log.info("ClearButton - not found");
        }

        // When gAttendanceDirections is null, the text from the layout is kept.
        TextView tv = findViewById(R.id.pmv_desc);
        if ((tv != null) && (gAttendanceDirections != null)) {
            tv.setText(gAttendanceDirections);
        }
        tv = findViewById(R.id.pmv_lbl_disclaimer);
        if (tv != null) {
            if (Dratavel.isFlavor("s_donaghmore_st_josephs")) {
                tv.setText(R.string.copyright);
            } else {
                tv.setText(gDisclaimer);
            }
        }
    }

    public void clickPrivacyPolicy(View v) {
        Logger log = new Logger(mClass, "clickPrivacyPolicy");

        String pp = gPrivacyPolicy;
        // A null, empty or whitespace-only policy falls back to a fixed default document. For
        // example, "  " trims to length 0 and takes the default.
        if ((gPrivacyPolicy != null) && (gPrivacyPolicy.trim().length() > 0)) {
            pp = gPrivacyPolicy;
        } else {
            pp = "https://www.apphost.example/privacypolicy.pdf"; // default

        }
        log.info("Using privacy policy >" + pp + "<");
        Intent intent = new Intent();
        intent.putExtra("title", getString(R.string.privacypolicy));
        intent.putExtra("filename", pp);
        // ChoicesActivity receives the document location in the "filename" extra, along with a
        // title.
        intent.setClass(this, ChoicesActivity.class);
        startActivity(intent);
    }

    private void clearServerData() {
        Logger log = new Logger(mClass, "clearServerData");
        log.info("called")      ;
        // Passing this activity as the callback means onRestapiResult will finish the screen once
        // the request completes.
        gRestapi.reqClearData(gAppCode, "LV.clearServerData", this);
    }

    public void clickDeleteData(View view) {
        Logger log = new Logger(mClass, "clickDeleteData");
        final String summstr = getString(R.string.deletedatasummary);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // If no prefix is found, the method returns before any dialog is built, so nothing is
        // deleted. The prefix is also needed later to name the host whose cached content is
        // cleared.
        String appPrefix = getAppPrefix("PV.clickDeleteData", true);
        if (appPrefix == null) {
            log.error("No prefix");
            return;
        }

        builder.setTitle(gApp.getAppName() + " - " + getString(R.string.Deletedata));
        builder.setMessage(summstr);
        builder.setPositiveButton(R.string.Deletedata, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The server clear request is sent first, and the local cleanup then runs straight
                // on without waiting for its result. Per-app files are deleted using gAppCode,
                // which must still hold the current code until these calls are done.
                Dratavel.cleanOldTags(false, "PrivacyPolicyViewActivity.clickClear");
                clearServerData();
                CacheUtils.deleteNotifications(gAppCode, "privacy.deleteData");
                Persist.delete(gAppCode, "results.dat");
                Persist.delete(gAppCode, "tags.ser");
                Persist.delete(gAppCode, "groups.ser");
                Persist.delete(gAppCode, "users.ser");

                // A failure to remove the app from gSendEnabled is logged, and the deletion
                // continues.
                try {
                    gSendEnabled.remove(gAppCode);
                } catch (Exception e) {
                    log.error("SE Exc: >" + gAppCode + "< " + e.getMessage());
                }

                removeAppIcon(Utils.getContext(), gAppCode);
                deleteApp(gAppCode);
                gUserTypes = -1;

                // Stored values are overwritten with a single space instead of removed;
                // dratavel_apiid alone is set to an empty string.
                StartActivity.setPhoneId(gAppCode, " ", "PrivPolDeleteData");
                Data.writeString("registerid", " ");
                Data.writeString("LastProfileResetDate", " ");
                Data.writeString("regemail", " ");
                Data.writeString("regfirstname", " ");
                Data.writeString("regsurname", " ");
                Data.writeString("regcontactno", " ");
                Data.writeString("registrationcode", " ");
                Data.writeString("desc", " ");
                Data.writeString("usercode", " ");
                Data.writeString("username", " ");
                log.info("Clear License");
                Data.writeString("license", " ");
                Data.writeString("dratavel_apiid", "");
                Data.writeString("docslogin", " ");
                Data.writeString("docsotk", " ");

                // These per-app-code entries are overwritten with a single space, like the global
                // strings above.
                setDataForAC(gAppCode, " ", "PRIVATEGRPS", "PRV.delete");
                setDataForAC(gAppCode, " ", "FID", "PRV.delete");
                setDataForAC(gAppCode, " ", "YEARTAGS", "PRV.delete");
                setDataForAC(gAppCode, " ", "autologin", "PRV.delete");

                Data.writeString("LastProfileResetDate", " ");
                Data.writeString("locale", " ");
                // The prefix becomes the leading label of the host name handed to clearByContent.
                // For example, prefix "abc" yields "abc" followed by the app host domain.
                String appHost = appPrefix + ".apphost.example";
                log.info("Clearing for >" + appHost + "<");
                MoCache.getInstance().clearByContent(appHost);
                MoCache.getInstance().deleteCachedFile(gAppCode, "json/defaults.json");
                StartActivity.deleteApp(gAppCode);

                // Clearing these globals keeps later screens from reusing this connection's API
                // base, theme or selections.
                gApiBase = null;
                gUserTypes = 0;
                gTheme = null;
                gPushTintColour = Color.BLACK;
                gT2SelectedTags = null;
                gSelectedUsers = null;
                gSelectedGroupNames = null;

                gNavBarColour = Common.toRGB("#2c94c5", "navBarColour");  // Default lightblue
                gNavBarTextColour = Common.toRGB("#ffffff", "navBarTextColour");  // Default white

                // The icon is switched back to its default form before the hide flag is stored and
                // further icon changes are blocked.
                changeAppIcon(Utils.getContext(), false, gAppCode, "Priv.clickDelete");
                Data.writeString("currTheme", " ");
                Data.writeInt("dratavel_hideIcon", 1);
                gAllowIconChange = false;

                Data.writeString("dratavel_appcode", " "); // Not null
                // Unlike the per-app files above, the app list file is deleted with a null app
                // code.
                Persist.delete(null, "apps.ser");

                log.info("Deleting DB >" + Dratavel.getFlavor() + "<");
                // The database is named by the build flavor, not by the app code.
                Data.deleteDB(Dratavel.getFlavor());

                // The message is built before resetData, so it still uses this connection's
                // gAppFullName.
                String msg = getString(R.string.datadeleted) + " " +
                        StrUtils.convertUTF8ToString(gAppFullName + ". Note that it may take up to 45 seconds for the App to be fully reset. \n\n" +
                                "If you have more than one app connections, you will be connected to the first of these other connections.\n\n" +
                                "To also remove the privacy data for these additional, select Privacy -> delete for each of the connections in turn.");

                // The toast shows after the reset and reload. The activity itself stays open until
                // the REST callback finishes it.
                StartActivity.resetData(false);
                reloadApps();
                Toast.makeText(PrivacyPolicyViewActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only logs the click; no data is touched.
                log.info("Cancel clicked");
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        Logger log = new Logger(mClass, "onBackPressed");
        log.info("finish activity");
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        workFinished();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        workFinished();
        finish();
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    public void onMenuClick(View v) {
        Logger log = new Logger(mClass, "onMenuClick");
    }

    @Override
    public void onRestapiResult(int requestCode, int resultCode, JSONObject jsonobj) {
        Logger log = new Logger(mClass, "onRestapiResult");
        log.info("RequestCode  resultCode " + resultCode);
        finish();
    }

    @Override
    public void onTrimMemory(int current_level) {
        super.onTrimMemory(current_level);
        // Exceptions from the runtime queries are printed, not rethrown.
        try {
            Runtime runtime = Runtime.getRuntime();
            runtime.freeMemory();
            runtime.totalMemory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Spaces and typographic apostrophes (U+2019) are stripped to form a resource name. For
     * example, "Don’t Know" becomes "DontKnow". When no string resource has that name, or the
     * lookup throws, the original text is returned unchanged.
     */
    private String getStringResourceByName(String aString) {
        Logger log = new Logger(mClass, "getStringResourceByName");
        String packageName = getPackageName();
        String cleanString = StrUtils.stripChar(StrUtils.stripChar(aString, ' '), '\u2019');
        int resId = getResources().getIdentifier(cleanString, "string", packageName);
        if (resId == 0) {
            log.error("No translation for >" + aString + "< normalised as >" + cleanString + "<");
            return aString;
        }
        try {
            return getString(resId);
        } catch (Exception e) {
            log.error("Exc: " + e.getMessage() + " resId " + resId + " return >" + aString + "<");
            return aString;
        }
    }
}
