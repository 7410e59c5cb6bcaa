package com.dratavel.edu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.LruCache;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.CheckNetworkState;
import com.dratavel.lib.restapi.Doc;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.Restapi;
import com.dratavel.lib.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The launcher (reached through the activity-alias named after the flavour): it opens the splash
 * screen and finishes. It also holds the app's globals and the helpers that act on them.
 */
public class StartActivity extends AppCompatActivity {
    private static final String mClass = "StartActivity";
    private static final String APPS = "apps.ser";
    private static final String KEY_PHONEID = "phoneid";
    private static final String KEY_ICONSHOWN = "iconshown";

    // Set up by Dratavel
    public static Restapi gRestapi;
    public static NetworkController gNetController;
    public static String gUDID, gAppVersion, gAppPackagename, gPushToken, gPushAppId;
    public static int gBuildNo = -1, gAppBuild, gHttpCode;

    // The current app and the apps known to the phone
    public static String gAppCode, gPushAC;
    public static AppSummary gApp;
    public static Map<String, AppSummary> gApps;
    public static List<AppSummary> gAvailableApps;
    public static Latest gOtherAppsWithNewMsgs;
    public static boolean gAppsHaveChanged, gLicenseEnabled, gIsActive;
    public static Set<String> gSendEnabled = new HashSet<>();

    // Model and content
    public static Model gModel;
    public static MoCache gCache;
    public static String[] gModelJson = new String[Model.TOTALMODELS];
    public static Vector<MoMenuItem> gMoMenuItems;
    public static Vector<Link> gModel1AboutUs, gModel2StudentChoices, gModel3Newsletter, gModel4Publications,
            gModel5Buses, gModel6Supportlinks, gModel7Reflections, gModel8, gModel9, gModel10, gModel11, gModel12,
            gDynamicModel, gCurrentChoicesList;
    public static String gCalDesc;
    public static int gFirstMenuItem = -1;
    public static LruCache<String, Bitmap> gMemoryCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;    // in kB, as the size above
        }
    };

    // Profile, tags and messages
    public static List<String> gT2SelectedTags, gSelectedUsers, gSelectedGroupNames;
    public static List<T2Category> gT2Categories;
    public static List<Tag> gAllTags, gFilteredTags;
    public static Type5Site gT5Site;
    public static int gUserTypes, gImResetLevel, gProfileResetUserTypes;
    public static String gDescription, gUserCode, gHandsetId, gProfileResetDate, gProfileResetMessage;
    public static boolean gRefreshMsgs, gReqMsgsInProgress;

    // Family documents
    public static String gDocLogin, gResetEmail, gDocsEmail, gDocQuestion;
    public static boolean gHasResetEmail, gSuccessfulLogin;
    public static List<Doc> gDocs;
    public static long gHouseholdId;
    public static int gStudentId;
    public static byte[] gDocPdfData, gDocHtmlData;

    // Settings from defaults.json (see setDefaults for their values before it is read)
    public static Typeface gLato = Typeface.SANS_SERIF;
    public static String gServerRoot, gServerName, gModelApiBase, gApiBase, gTheme, gUpdateBuild,
            gAppFullName, gAppFullName2, gAppShortName, gAppAddress1, gAppAddress2, gAppLatitude, gAppLongitude,
            gAppContactPhoneNo, gAppContactEmail, gSchooldomain, gSearchHintText, gDisclaimer, gPrivacyPolicy,
            gAttendanceDirections, gAboutUsTitle, gAboutUsText, gProfilePrompt1,
            gLockedTitle, gLockedPrompt, gLockedProfile, gLockedMessage,
            gAppWelcome, gAppWelcome2, gAppWelcome3, gAppWelcome4,
            gFrontImage1, gFrontImage2, gFrontImage3, gFrontImage4, gFrontImage5;
    public static int gNavBarColour, gNavBarTextColour, gNavBarButtonColour, gMenuScreenBGColour,
            gMenuButtonBGColour, gMenuButtonTextColour, gMenuButtonBorderColour, gPushTintColour, gPushTitleColour,
            gPdfViewBackgroundColour, gPdfViewTitleTextColour, gSearchBgColour, gSearchTextColour, gSearchHintColour,
            gChoiceStyle2Bg1, gChoiceStyle2Bg2, gChoiceViewBackgroundColour, gChoiceViewSummaryBackgroundColour,
            gChoiceViewTextColour, gLoadingScreenBackgroundColour, gFrontBackgroundColour, gFrontViewTextColour,
            gFrontContinueTextColour, gFrontContinueBackgroundColour,
            gFrontWelcome1TextColour, gFrontWelcome2TextColour, gFrontWelcome3TextColour, gFrontWelcome4TextColour;
    public static Integer gDefaultBgColour, gPrivacyTextColour, gPrivacyButtonColour;   // null: not set
    public static int gAppStyle, gShowChoiceStyle, gNoOfMenuItems, gMenuBorderWidth, gMenuBorderVertMargin,
            gFamilyButNoOfCols, gFrontScreenType, gSplashTime, gServerPortNo, gPdfViewRowFontSize,
            gFrontWelcome1FontSize, gFrontWelcome2FontSize, gFrontWelcome3FontSize, gFrontWelcome4FontSize;
    public static boolean gShowContactUsInNavBar, gShowChoiceSeparatorLine, gShowLogoOnLeft, gShowPushPanelFirstRow,
            gShowPushPanelTBLine, gEnableChoiceTinting, gEnablePushTinting, gAllowIconChange, gAllowMenuReorg,
            gUseT2Categories, gUsePreRegistration, gUseSearchBar, gUseModel8Contacts, gUsePushStyle2,
            gUsePrivateMsgs, gUsePicker;

    private static ProgressDialog mProgress;

    static {
        setDefaults();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Logger(mClass, "onCreate").info("=== LAUNCHED ===");
        startActivity(new Intent(this, SplashViewActivity.class));
        finish();
    }

    /** The colours and styles in use until defaults.json sets them. */
    private static void setDefaults() {
        gNavBarColour = Color.rgb(0x2c, 0x94, 0xc5);
        gNavBarTextColour = Color.WHITE;
        gNavBarButtonColour = Color.WHITE;
        gMenuScreenBGColour = Color.WHITE;
        gMenuButtonBGColour = gNavBarColour;
        gMenuButtonTextColour = Color.WHITE;
        gMenuButtonBorderColour = Color.WHITE;
        gPushTintColour = -1;   // -1: not set
        gPushTitleColour = -1;
        gChoiceViewBackgroundColour = Color.WHITE;
        gChoiceViewSummaryBackgroundColour = Color.WHITE;
        gChoiceViewTextColour = Color.BLACK;
        gFrontBackgroundColour = Color.WHITE;
        gFrontViewTextColour = Color.BLACK;
        gFrontWelcome1TextColour = gFrontWelcome2TextColour = gFrontWelcome3TextColour =
                gFrontWelcome4TextColour = Color.BLACK;
        gFrontContinueTextColour = Color.WHITE;
        gFrontContinueBackgroundColour = gNavBarColour;
        gDefaultBgColour = gPrivacyTextColour = gPrivacyButtonColour = null;
        gLoadingScreenBackgroundColour = 0;     // 0: white
    }

    /**
     * Drops what belongs to the current app (its settings, menu, content, tags and documents) so
     * another app's defaults can be loaded. The app code and gApp are kept only when pKeepAC.
     */
    public static void resetData(boolean pKeepAC) {
        new Logger(mClass, "resetData").info("[" + gAppCode + "] keepAC " + pKeepAC);
        if (!pKeepAC) {
            gAppCode = null;
            gApp = null;
        }
        setDefaults();
        gMoMenuItems = null;
        gNoOfMenuItems = 0;
        gModel1AboutUs = gModel2StudentChoices = gModel3Newsletter = gModel4Publications = gModel5Buses =
                gModel6Supportlinks = gModel7Reflections = gModel8 = gModel9 = gModel10 = gModel11 = gModel12 =
                gDynamicModel = gCurrentChoicesList = null;
        gServerRoot = gModelApiBase = gProfileResetDate = gPrivacyPolicy = gDisclaimer = null;
        gT2SelectedTags = null;
        gT2Categories = null;
        gAllTags = gFilteredTags = null;
        gT5Site = null;
        gOtherAppsWithNewMsgs = null;
        gUserTypes = 0;
        gDocs = null;
        gDocLogin = gDocsEmail = null;
        gHouseholdId = 0;
        gStudentId = 0;
        gMemoryCache.evictAll();
    }

    /** Makes sure gApp is set, for the current app code. */
    public static void initApp() {
        if (gApp == null) {
            loadWhiteLabelApp(gAppCode);
        }
    }

    /********************************************************
     * Apps: kept in gApps (ordered) and in apps.ser.
     ******************************************************/

    /** The app code chosen last in a picker build, or null. */
    public static String getAC(String pCaller) {
        String ac = Data.getString(Model.KEY_AC);
        new Logger(mClass, "getAC").info("by >" + pCaller + "< AC >" + ac + "<");
        return (ac == null || ac.trim().isEmpty()) ? null : ac.trim();
    }

    public static void prepareApps(String pCaller) {
        new Logger(mClass, "prepareApps").info("by >" + pCaller + "<");
        reloadApps();
        gApp = getApp(gAppCode, pCaller);
    }

    /** The white label app: gApps must hold it, and it becomes gApp. */
    public static void loadWhiteLabelApp(String pAC) {
        Logger logger = new Logger(mClass, "loadWLApp");
        AppSummary app = getApp(pAC, "loadWLApp");
        if (app == null) {
            app = new AppSummary();
            app.setAppCode(pAC);
            Context ctx = Utils.getContext();
            app.setAppName(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString());
            app.setWebServer(NetworkController.DEFAULT_SERVER);
            logger.info("New app >" + pAC + "< name >" + app.getAppName() + "<");
            setApp(app, "loadWLApp");
        }
        gApp = app;
    }

    /** Adds or replaces the app, and keeps apps.ser in step. */
    public static void setApp(AppSummary pApp, String pCaller) {
        new Logger(mClass, "setApp").info("by >" + pCaller + "< AC >" + pApp.getAppCode() + "<");
        apps().put(pApp.getAppCode(), pApp);
        Persist.saveApps(APPS, gApps);
        gAppsHaveChanged = true;
        if (pApp.getAppCode() != null && pApp.getAppCode().equals(gAppCode)) {
            gApp = pApp;
        }
    }

    public static AppSummary getApp(String pAC, String pCaller) {
        AppSummary app = apps().get(pAC);
        if (app == null) {
            new Logger(mClass, "getApp").warn("by >" + pCaller + "< no app >" + pAC + "<");
        }
        return app;
    }

    /** The app at that position, or null. */
    public static AppSummary getApp(int pIndex) {
        List<AppSummary> apps = new ArrayList<>(apps().values());
        return (pIndex >= 0 && pIndex < apps.size()) ? apps.get(pIndex) : null;
    }

    /** The app shown under that name by getAppNames (with the same pWithCode). */
    public static AppSummary getAppByName(String pName, boolean pWithCode) {
        for (AppSummary app : apps().values()) {
            if (getDisplayName(app, pWithCode).equals(pName)) {
                return app;
            }
        }
        return null;
    }

    /** The names of the known apps, the current one first. */
    public static List<String> getAppNames(String pCurrentAC, boolean pWithCode) {
        List<String> names = new ArrayList<>();
        for (AppSummary app : apps().values()) {
            if (app.getAppCode() != null && app.getAppCode().equals(pCurrentAC)) {
                names.add(0, getDisplayName(app, pWithCode));
            } else {
                names.add(getDisplayName(app, pWithCode));
            }
        }
        return names;
    }

    private static String getDisplayName(AppSummary pApp, boolean pWithCode) {
        String name = (pApp.getAppName() != null) ? pApp.getAppName() : pApp.getAppCode();
        return pWithCode ? name + " (" + pApp.getAppCode() + ")" : name;
    }

    public static void deleteApp(String pAC) {
        new Logger(mClass, "deleteApp").warn("AC >" + pAC + "<");
        if (apps().remove(pAC) != null) {
            Persist.saveApps(APPS, gApps);
            gAppsHaveChanged = true;
        }
        if (gApp != null && pAC != null && pAC.equals(gApp.getAppCode())) {
            gApp = null;
        }
    }

    /** gApps, read from apps.ser on first use. */
    private static Map<String, AppSummary> apps() {
        if (gApps == null) {
            reloadApps();
        }
        return gApps;
    }

    /** Reads apps.ser again; without the file the apps in memory stay. */
    public static void reloadApps() {
        Map<String, AppSummary> apps = Persist.loadApps(APPS);
        if (apps != null) {
            gApps = apps;
        } else if (gApps == null) {
            gApps = new LinkedHashMap<>();
        }
        new Logger(mClass, "reloadApps").info(gApps.size() + " apps " + gApps.keySet());
    }

    /** The current app's prefix (the push channel and content host name), or null. */
    public static String getAppPrefix(String pCaller, boolean pWarnIfNone) {
        AppSummary app = (gApp != null) ? gApp : getApp(gAppCode, pCaller);
        String prefix = (app != null) ? app.getPrefix() : null;
        if (prefix == null && pWarnIfNone) {
            new Logger(mClass, "getAppPrefix").warn("by >" + pCaller + "< no prefix for >" + gAppCode + "<");
        }
        return prefix;
    }

    public static boolean currAppSendEnabled() {
        return gSendEnabled.contains(gAppCode);
    }

    /********************************************************
     * Values kept per app code in Data.
     ******************************************************/

    public static String getDataForAC(String pAC, String pKey) {
        return Data.getString(pAC + "." + pKey);
    }

    public static void setDataForAC(String pAC, String pValue, String pKey, String pCaller) {
        new Logger(mClass, "setDataForAC").info("[" + pAC + "] by >" + pCaller + "< " + pKey + " >" + pValue + "<");
        Data.writeString(pAC + "." + pKey, pValue);
    }

    /** The id the server gave this phone for the app, or null (blank when cleared). */
    public static String getPhoneId(String pAC, String pCaller) {
        String id = getDataForAC(pAC, KEY_PHONEID);
        return (id == null || id.trim().isEmpty()) ? null : id.trim();
    }

    public static void setPhoneId(String pAC, String pId, String pCaller) {
        setDataForAC(pAC, pId, KEY_PHONEID, pCaller);
    }

    /********************************************************
     * Profile: the selected tags ("<code>" or "<code>_<group>").
     ******************************************************/

    public static void loadProfileSettings(String pCaller) {
        gT2SelectedTags = Persist.loadSelected(gAppCode, "tags.ser");
        gUserTypes = (gT2SelectedTags == null || gT2SelectedTags.isEmpty()) ? 0 : getT2UserTypes();
        gDescription = Data.getString(Model.KEY_DESC);
        new Logger(mClass, "loadProfileSettings").info("[" + gAppCode + "] by >" + pCaller + "< tags "
                + gT2SelectedTags + " UT " + gUserTypes);
    }

    /** One bit per selected category: category code n gives bit n-1 (codes 1 to 31). */
    public static int getT2UserTypes() {
        int types = 0;
        if (gT2SelectedTags != null) {
            for (String tag : gT2SelectedTags) {
                int sep = tag.indexOf('_');
                try {
                    int code = Integer.parseInt(sep < 0 ? tag.trim() : tag.substring(0, sep));
                    if (code >= 1 && code <= 31) {
                        types |= 1 << (code - 1);
                    }
                } catch (NumberFormatException e) {
                    // not a category tag (e.g. "<prefix>_2_fd_<id>")
                }
            }
        }
        return types;
    }

    public static void showChosen() {
        new Logger(mClass, "showChosen").info("[" + gAppCode + "] selected " + gT2SelectedTags);
    }

    /********************************************************
     * Launcher icon: the activity-alias "com.dratavel.edu.<app code with _>".
     ******************************************************/

    private static ComponentName getIconAlias(Context pCtx, String pAC) {
        return new ComponentName(pCtx.getPackageName(), "com.dratavel.edu." + pAC.replace('-', '_'));
    }

    public static void changeAppIcon(Context pCtx, boolean pShow, String pAC, String pCaller) {
        Logger logger = new Logger(mClass, "changeAppIcon");
        if (pAC == null) {
            logger.error("by >" + pCaller + "< null AC");
            return;
        }
        try {
            pCtx.getPackageManager().setComponentEnabledSetting(getIconAlias(pCtx, pAC),
                    pShow ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            logger.info("[" + pAC + "] by >" + pCaller + "< show " + pShow);
        } catch (Exception e) {
            logger.error("[" + pAC + "] by >" + pCaller + "< no icon: " + e.getMessage());
        }
    }

    public static void removeAppIcon(Context pCtx, String pAC) {
        changeAppIcon(pCtx, false, pAC, "removeAppIcon");
    }

    /** Shows the app's icon once, on its first menu; club365 builds share one icon. */
    public static void firstTimeShowAppIcon(Context pCtx, boolean pIsClub365, String pAC) {
        if (pIsClub365 || pAC == null || "true".equals(getDataForAC(pAC, KEY_ICONSHOWN))) {
            return;
        }
        changeAppIcon(pCtx, true, pAC, "firstTime");
        setDataForAC(pAC, "true", KEY_ICONSHOWN, "firstTime");
    }

    /** True when the current app has a launcher alias of its own. */
    public static boolean hasIconTheme() {
        Context ctx = Utils.getContext();
        try {
            ctx.getPackageManager().getActivityInfo(getIconAlias(ctx, gAppCode), PackageManager.MATCH_DISABLED_COMPONENTS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean appIconHidden() {
        Context ctx = Utils.getContext();
        return gAppCode != null && ctx.getPackageManager().getComponentEnabledSetting(getIconAlias(ctx, gAppCode))
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /********************************************************
     * Busy dialog, fonts and icons.
     ******************************************************/

    /** Shows the shared busy dialog; cancelling it calls pListener. */
    public static void working(Activity pActivity, String pCaller, DialogInterface.OnCancelListener pListener) {
        new Logger(mClass, "working").info("by >" + pCaller + "<");
        workFinished();
        mProgress = ProgressDialog.show(pActivity, null, "Please wait...", true, true, pListener);
    }

    public static void workFinished() {
        if (mProgress != null) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                new Logger(mClass, "workFinished").warn("Exc: " + e.getMessage());
            }
            mProgress = null;
        }
    }

    public static void setDefaultFont(TextView pTV) {
        pTV.setTypeface(gLato);
    }

    public static void setDefaultBoldFont(TextView pTV) {
        pTV.setTypeface(gLato, Typeface.BOLD);
    }

    /** Sets the typeface of the toolbar's title view. */
    public static void applyFontForToolbarTitle(Toolbar pToolbar, Typeface pFont) {
        for (int i = 0; i < pToolbar.getChildCount(); i++) {
            View v = pToolbar.getChildAt(i);
            if (v instanceof TextView && pToolbar.getTitle() != null
                    && ((TextView) v).getText().toString().equals(pToolbar.getTitle().toString())) {
                ((TextView) v).setTypeface(pFont);
            }
        }
    }

    /**
     * An icon name from the defaults as Glide loads it: the cached file, else (offline) the icon
     * bundled in assets under the same path, else its URL on the server.
     */
    public static String prepIconName(String pIcon) {
        if (pIcon == null || pIcon.trim().isEmpty()) {
            return null;
        }
        MoCache cache = MoCache.getInstance();
        if (cache.inCache(gAppCode, pIcon)) {
            return cache.getFQCachePath(gAppCode, pIcon);
        }
        if (!CheckNetworkState.isOnline(Utils.getContext())) {
            try {
                Utils.getContext().getAssets().open(pIcon).close();
                return "file:///android_asset/" + pIcon;
            } catch (Exception e) {
                // not bundled
            }
        }
        return CacheUtils.getFullyQualifiedKey(gAppCode, pIcon);
    }
}
