/*
 * Sets up the Android application process. At start it opens the data layer for a fixed flavor,
 * configures OneSignal push with foreground and opened handlers, then builds the shared Restapi
 * client from the device id and package version. It also receives that client's results for
 * request code 15 and stores and reloads validated defaults. Nearly all state it reads and fills
 * is static on StartActivity, such as the app code, apps map, selected tags, build info and model
 * JSON. Push channels are expressed as OneSignal tags: cleanOldTags resends every current tag and
 * can then call preparePushChannels, which gathers phone, prefix and selected-tag channels and
 * sends up to ten of them in one batch.
 */
package com.dratavel.edu;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.provider.Settings;

import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.Callback;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.Restapi;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.dratavel.edu.StartActivity.gAppBuild;
import static com.dratavel.edu.StartActivity.gAppCode;
import static com.dratavel.edu.StartActivity.gAppPackagename;
import static com.dratavel.edu.StartActivity.gAppVersion;
import static com.dratavel.edu.StartActivity.gApps;
import static com.dratavel.edu.StartActivity.gBuildNo;
import static com.dratavel.edu.StartActivity.gHttpCode;
import static com.dratavel.edu.StartActivity.gModel;
import static com.dratavel.edu.StartActivity.gModelJson;
import static com.dratavel.edu.StartActivity.gNetController;
import static com.dratavel.edu.StartActivity.gPushToken;
import static com.dratavel.edu.StartActivity.gRestapi;
import static com.dratavel.edu.StartActivity.gT2SelectedTags;
import static com.dratavel.edu.StartActivity.gUDID;
import static com.dratavel.edu.StartActivity.getPhoneId;

/**
 * Passed as the Callback to Restapi in initRestApi, so server responses for that client arrive in
 * onRestapiResult.
 */
public class Dratavel extends Application implements Callback {
    /**
     * Used as the Logger tag in most methods here; onRestapiResult passes the same text as a
     * literal instead.
     */
    public static String mAppName = "Dratavel";
    public static String KEY_COLOUR_SETTINGS = "colour_settings";
    public static UpdatableActivity gProgressActivity;
    /**
     * Rebuilt from scratch by each preparePushChannels call; insertion order decides which
     * channels fall within the ten-tag cap.
     */
    private static Collection<String> mChannelList;
    /**
     * Replaced with a new list of tag names each time the cleanOldTags handler gets a non-null
     * name array; left unchanged when no tags arrive.
     */
    static Collection<String> mTagsToDelete;

    public Dratavel() {
    }

    /**
     * Returns a fixed value, so isLivedIn and isOCPM both return false here, and initApp opens
     * Data and logs with this value.
     */
    public static String getFlavor() {
        return "s_armagh_royal";
    }

    /**
     * Exact, case-sensitive match; a null argument returns false because equals is called on the
     * flavor string.
     */
    public static boolean isFlavor(String pTheFlavor) {
        if (getFlavor().equals(pTheFlavor)) {
            return true;
        }

        return false;
    }

    public static boolean isLivedIn() {
        return isFlavor("b_dublin_livedin");
    }

    public static boolean isOCPM() {
        return isFlavor("b_dublin_ocpm");
    }

    /**
     * Asynchronous: getTags returns at once and the handler runs later, so tags are not yet resent
     * when this method returns. With pCallPrepareTagsWhenFinished true, preparePushChannels runs
     * inside the handler, only after every existing tag has been resent.
     */
    public static void cleanOldTags(boolean pCallPrepareTagsWhenFinished, String pCaller) {
        Logger tLogger = new Logger(mAppName, "cleanTags");
        tLogger.info("Caller >" + pCaller + "< callPrepare " + pCallPrepareTagsWhenFinished);

        OneSignal.getTags(new OneSignal.OSGetTagsHandler() {

            @Override
            public void tagsAvailable(JSONObject tags) {
                int tCtObs = 0;

                // A null tags object skips the resending but still reaches the preparePushChannels
                // step below.
                if (tags != null) {
                    tLogger.info("Curr Tags >" + tags.toString() + "<");
                    JSONArray tNames = tags.names();
                    if (tNames != null) {
                        mTagsToDelete = new ArrayList<String>();
                        String tName = null;
                        for (tCtObs = 0; tCtObs < tNames.length(); tCtObs++) {
                            tName = tNames.optString(tCtObs);
                            mTagsToDelete.add(tName);

                            // Each tag is sent twice, first with "2" and then with an empty value.
                            // The two tries are caught separately, so a failure in one neither
                            // blocks the other nor stops the loop.
                            try {
                                OneSignal.sendTag(tName, "2");
                            } catch (Exception e) {
                                tLogger.error(tName + " Exc: " + e.getMessage());
                            }
                            try {
                                OneSignal.sendTag(tName, "");
                            } catch (Exception e) {
                                tLogger.error(tName + " Exc: " + e.getMessage());
                            }
                        }
                    }
                }

                if (pCallPrepareTagsWhenFinished) {
                    preparePushChannels(pCaller);
                }
            }
        });
    }

    /**
     * Requires gAppCode, otherwise nothing is sent. Channels are gathered in order: a phone
     * channel and a prefix channel per app, then the selected tags. Only the first ten non-empty
     * ones are sent.
     */
    public static void preparePushChannels(String pCaller) {
        Logger tLogger = new Logger(mAppName, "preparePushChannels");

        if (gAppCode == null) {
            tLogger.error("Null AC");
            return;
        }

        // A channel that several apps share is listed once, so it counts once toward the limit.
        mChannelList = new LinkedHashSet<String>();

        String tPhoneId = null;
        String tPrefix = null;

        if (gApps == null) {
            // Loaded from storage only when no apps map is in memory; the loaded map stays in
            // gApps for later calls.
            gApps = Persist.loadApps("apps.ser");
        }
        long tPhone = 0;
        // Records phone ids already turned into channels, so apps sharing one phone id yield a
        // single ED_ entry.
        Set<String> tSet = new HashSet<String>();
        if (gApps != null) {
            Iterator<Map.Entry<String, AppSummary>> tIter = gApps.entrySet().iterator();
            while (tIter.hasNext()) {
                Map.Entry<String, AppSummary> tApp = tIter.next();

                AppSummary tSumm = tApp.getValue();

                tPhone = 0;
                tPhoneId = getPhoneId(tSumm.getAppCode(), "Dratavel.Prep");
                if (tPhoneId != null) {
                    // Only a positive parsed value adds a channel; if getLong returns 4711, the
                    // channel is ED_4711.
                    tPhone = StrUtils.getLong(tPhoneId, "Dratavel.prep");
                }

                if (tPhone > 0 && !tSet.contains(tPhoneId)) {
                    String tFullPhone = "ED_" + tPhone;
                    mChannelList.add(tFullPhone);
                    tSet.add(tPhoneId);
                }

                // Two apps with the same prefix add it once, as the channel list is a set.
                if (tSumm != null) {
                    tPrefix = tSumm.getPrefix();
                    if (tPrefix != null) {
                        mChannelList.add(tPrefix);
                    } else {
                        // Falls back to the current app's own prefix when this summary has none.
                        // The fallback may repeat across apps, but the set keeps one copy.
                        String tAppPrefix = StartActivity.getAppPrefix("EI.prepare", true);
                        if (tAppPrefix != null) {
                            mChannelList.add(tAppPrefix);
                        }
                    }
                }
            }
        } else {
            tLogger.warn("[" + gAppCode + "] no apps loaded");
        }


        // gT2SelectedTags is loaded lazily here; the chosen tags are sent as channels too.
        if (gT2SelectedTags == null) {
            gT2SelectedTags = Persist.loadSelected(gAppCode, "tags.ser");
        }
        if (gT2SelectedTags != null) mChannelList.addAll(gT2SelectedTags);

        if (mChannelList == null || mChannelList.size()<=0) {
            tLogger.warn("[" + gAppCode + "] No channels to register");
        } else {
            // Counts only non-empty entries, so skipped null or blank strings do not use up any of
            // the ten slots.
            int tCtObs = 0;
            JSONObject tJObj = new JSONObject();
            try {
                for (String str : mChannelList) {
                    if (str == null || str.trim().length()==0) {
                        tLogger.error("[" + gAppCode + "] Null/empty Tag >" + str + "<");
                    } else if (tJObj != null) {
                        tCtObs++;
                        // Example: with twelve valid channels, the eleventh raises the count to
                        // 11, is logged and ends the loop, so entries eleven and twelve are
                        // dropped.
                        if (tCtObs > 10) {
                            tLogger.warn("[" + gAppCode + "] ignoring tag " + tCtObs + " >" + str + "< - too many");
                            break;
                        }
                        tJObj.put(str, "1");// in sendTag.. this sets the channel
                    }
                }

                if (tJObj != null) {
                    tLogger.info("[" + gAppCode + "] sendTags >" + tJObj.toString() + "<");
                    // All accepted channels go out in one sendTags call; an exception from put or
                    // sendTags is logged and not retried.
                    OneSignal.sendTags(tJObj);
                }
            } catch (Exception e) {
                tLogger.error("[" + gAppCode + "] Tag setup Exc: " + e.getMessage());
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger tLogger = new Logger(mAppName, "onCreate");
        tLogger.info("=== STARTED ===");

        // initApp runs before initRestApi, so push setup and Data.open are done before the Restapi
        // client exists.
        initApp(true);
        initRestApi();
    }

    public void initRestApi() {
        Logger tLogger = new Logger(mAppName, "inRestApi");
        gNetController = NetworkController.getInstance();

        // Assigned before getBuildNo runs, so that method's log line includes the device id.
        gUDID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Calling getBuildNo first also fills gAppVersion on its first successful run, before that
        // value is passed to the Restapi constructor.
        int tBn = getBuildNo();
        tLogger.info("=== Initialise RestAPI ===");
        gRestapi = new Restapi(tBn, gUDID, gAppVersion, this);
    }

    public int getBuildNo() {
        Logger tLogger = new Logger(mAppName, "getBuildNo");

        // -1 marks "not yet read". After a successful read, later calls return the cached value
        // without asking PackageManager; a failed read leaves -1, so the next call tries again.
        if (gBuildNo == -1) {
            try {

                PackageInfo tPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                gBuildNo = tPackageInfo.versionCode;
                gAppBuild = tPackageInfo.versionCode;
                gAppVersion = tPackageInfo.versionName;
                gAppPackagename = tPackageInfo.packageName;

                tLogger.info("Build " + gBuildNo + " Version " + gAppVersion + " Package " + gAppPackagename + " UDID " + gUDID);

            } catch (Exception e) {
                tLogger.error("Exc: " + e.getMessage());
            }
        }
        return gBuildNo;
    }

    @Override
    public void onConfigurationChanged(Configuration pConfig) {
        super.onConfigurationChanged(pConfig);

        Logger tLogger = new Logger(mAppName, "onConfigurationChanged");
        tLogger.info("=== called ===");

        // A configuration change reruns the non-cold initialisation, repeating Data.open and the
        // OneSignal setup but not rebuilding the Restapi client.
        initApp(false);
    }

    /********************************************************
     * Parse the restapi response.
     ******************************************************/
    @Override
    public void onRestapiResult(int pRequestCode, int pResultCode, JSONObject pResultData) {
        Logger tLogger = new Logger("Dratavel", "onRestapiRes");

        tLogger.info("RequestCode " + pRequestCode + " resultCode " + pResultCode);

        // Only request code 15 is handled; any other code is just logged as unexpected.
        switch(pRequestCode) {
            case 15:

                int tModelIdx = -1;
                if (pResultData!=null) {
                    // optInt yields 0 when the key is absent, so -1 remains only when no result
                    // data arrived at all.
                    tModelIdx = pResultData.optInt("modelIdx");
                }

                tLogger.info("GetModel modIdx " + tModelIdx);

                tLogger.info("[" + gAppCode + "] HTTP " + gHttpCode + " >" + tModelIdx + "<");

                // Processed only for a successful result (code 1) on the defaults model; any other
                // index or result code logs that no content is available.
                if (tModelIdx == Model.MODELDEFAULTS && pResultCode == 1) {
                    // The response body is read from the shared gModelJson array at the model
                    // index, not from pResultData.
                    String tContent = gModelJson[tModelIdx];
                    String tModelName = Model.getModelName(tModelIdx);

                    tLogger.info("modIdx " + tModelIdx);

                    if (!Model.isValidDefaults(tContent, "ED.onRest")) {
                        if (tContent != null) {
                            int tLen = tContent.length();
                            // Invalid content is cut to at most 100 characters for the log. A
                            // 250-character string logs characters 0 to 99; a 40-character one
                            // logs in full.
                            if (tLen > 100) {
                                tLen = 100;
                            }
                            tContent = tContent.substring(0, tLen);
                        } else {
                            tContent = "EMPTY JSON";
                        }
                        tLogger.warn("Invalid Model content >" + tModelIdx + "< name >" + tModelName + "< json >" + tContent + "<");
                    } else {
                        // Valid content is cached under the model's name before the defaults
                        // version is reset and Model reloads its defaults.
                        MoCache.getInstance().saveToCache(gAppCode, tContent, tModelName);
                        gModel.resetDefaultsVersion();
                        Model.getInstance().loadAppDefaults("MVA.getModel");
                    }
                } else {
                    tLogger.error(" No Content is available at this time");
                }
            break;

            default:
                tLogger.warn("Unexpected request " + pRequestCode);
                break;
        }
    }

    private void initApp(boolean pColdStart) {
        final Logger tLogger = new Logger(mAppName, "initApp");

        if (pColdStart) {
            tLogger.info("=== COLDSTART === ActivityAlias>" + getFlavor() + "<");
        } else {
            tLogger.info("=== RESTART === ActivityAlias>" + getFlavor() + "<");
        }
        Utils.setContext(getApplicationContext());

        tLogger.info("=== Init for PUSH Notifications === ");
        final Dratavel app = this;
        Data.open(this, getFlavor());

        // Without a push API id, no OneSignal handlers are installed and gPushToken is not
        // updated.
        String tApiId = Restapi.determinePushApiId();
        if (tApiId != null) {
            // INIT
            OneSignal.initWithContext(this);
            OneSignal.setAppId(tApiId);

            OneSignal.setRequiresUserPrivacyConsent(false);

            OneSignal.setNotificationWillShowInForegroundHandler(new OneSignal.OSNotificationWillShowInForegroundHandler() {
                @Override
                public void notificationWillShowInForeground(OSNotificationReceivedEvent notificationReceivedEvent) {
                    tLogger.info("notificationWillShowInForeground called");
                    new NotificationReceiver(app, notificationReceivedEvent.getNotification());
                    // Completing with null tells OneSignal not to display this foreground
                    // notification itself; NotificationReceiver has already been given the
                    // notification.
                    notificationReceivedEvent.complete(null);
                }
            });

            // Called when a notification is opened by the user or the app is opened by tapping the launcher icon.
            OneSignal.setNotificationOpenedHandler(new OneSignal.OSNotificationOpenedHandler() {
                @Override
                public void notificationOpened(OSNotificationOpenedResult pResult) {
                    String tActionId = pResult.getAction().getActionId();
                    OSNotificationAction.ActionType tActType = pResult.getAction().getType();
                    String tTitle = pResult.getNotification().getTitle();
                    tLogger.info("ActionId >" + tActionId + "< AT " + tActType.toString() + "< >" + tTitle + "<");
                    // Each open creates a NotificationOpener from the application and the tapped
                    // notification; the object is not kept.
                    new NotificationOpener(app, pResult.getNotification());
                }
            });

            // The token is read once, right after setup, and stored in gPushToken for use
            // elsewhere.
            gPushToken = OneSignal.getDeviceState().getPushToken();

            tLogger.info("=== OneSignal Token >" + gPushToken + "< NotificationsEnabled " + OneSignal.getDeviceState().areNotificationsEnabled());

        } else {
            tLogger.error("No pushApiID for Flavor");
        }

        tLogger.info("=== ended ===");
    }

}
