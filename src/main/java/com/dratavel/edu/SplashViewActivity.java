/*
 * Decides at launch which screen comes first and prepares the app data it needs. onCreate settles
 * StartActivity.gAppCode through the picker or white-label path, loads profile settings, and then
 * takes the licence route through getLicense, copies a cached defaults.json and asks for
 * selections when online, or requests the defaults model from the server. Server replies come back
 * to onRestapiResult, which chains defaults model, updates model and selections, and the
 * selections reply runs chooseFirstScreen. chooseFirstScreen and nextScreen pick pre-registration,
 * licence, profile set-up or the menu from StartActivity globals, stored Data values and the saved
 * tags, and showLicenseView, showProfileView and showMenuView each start their screen and finish
 * this activity.
 */
package com.dratavel.edu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.CheckNetworkState;
import com.dratavel.lib.restapi.Restapi;
import com.dratavel.lib.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Splash Screen - decides which screen to show first
 */
public class SplashViewActivity extends AppCompatActivity implements com.dratavel.lib.restapi.Callback
{
    /**
     * Short class name handed to each Logger created here.
     */
    private static final String mClass = "SplashView";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger logger = new Logger(mClass, "onCreate");
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(com.dratavel.dratavel.R.layout.splashview);

        // Picker builds take the stored app code and prepare the app list; other builds work out
        // their own app code and load that app before anything else runs.
        if (Restapi.isPicker())
        {
            StartActivity.gAppCode = StartActivity.getAC("Splash.onCreate");
            logger.info("AC >" + StartActivity.gAppCode + "<");
            StartActivity.prepareApps("SS.onCreate");
        }
        else
        {
            StartActivity.gAppCode = Restapi.determineAppCode();
            logger.warn(" WL determined AC >" + StartActivity.gAppCode + "<");
            StartActivity.loadWhiteLabelApp(StartActivity.gAppCode);
        }

        // Load profile settings
        StartActivity.gModel = Model.getInstance();
        // gModel is set before the profile settings load, and both happen before any branch below
        // can reach the screen choice.
        StartActivity.loadProfileSettings("SS.onCreate");

        MoCache cache = MoCache.getInstance();

        if (StartActivity.gAppCode == null)
        {
            // A null code is worked out again, and the licence route is taken whatever the new
            // value is.
            StartActivity.gAppCode = Restapi.determineAppCode();
            logger.error("Unexpected Null AC at this point >" + StartActivity.gAppCode + "<");
            getLicense(cache);
        }
        else if (Restapi.isPickerAC(StartActivity.gAppCode))
        {
            logger.warn("Picker >" + StartActivity.gAppCode + "< get license");

            // A picker app code goes to the licence route without asking the server.
            getLicense(cache);
        }
        else
        {
            logger.info("[" + StartActivity.gAppCode + "] WL or Picker-selected");
            // WL or Picker-selected
            {
                // Check for a cached defaults.json without app code
                String jsonString = cache.getFileAsString(null, "json/defaults.json", SearchOrder.LOADCACHEONLY);

                // If found then ensure it is appropriate and then write to the app's cache
                if (jsonString != null && jsonString.trim().length() > 0 && Model.isCorrectForAC(StartActivity.gAppCode, jsonString))
                {
                    logger.info("Migrate Json");
                    // The copy saved without an app code is stored under this code only when
                    // Model.isCorrectForAC accepts it for this code; otherwise the defaults are
                    // fetched from the server.
                    MoCache.getInstance().saveToCache(StartActivity.gAppCode, jsonString, "json/defaults.json");

                    // Get Selections
                    if (StartActivity.gRestapi != null && CheckNetworkState.isOnline(this))
                    {
                        // This activity is the callback, so the selections reply reaches
                        // onRestapiResult and from there chooseFirstScreen.
                        StartActivity.gRestapi.reqSelections(StartActivity.gAppCode, "Splash.onC", this);
                    }
                    else
                    {
                        // No selections reply will come to move the flow on: the menu, as below.
                        logger.info("[" + StartActivity.gAppCode + "] reqSel - No Network or RestApi not initialised");
                        showMenuView("SV.onCreate");
                    }
                }
                else
                {
                    logger.info("[" + StartActivity.gAppCode + "] request defaults");

                    // Get defaults model from server
                    if (StartActivity.gRestapi != null && CheckNetworkState.isOnline(this))
                    {
                        // The reply comes back through onRestapiResult, where the model chain
                        // continues.
                        StartActivity.gRestapi.reqModel(StartActivity.gAppCode, "json/defaults.json", "SA.useApp", this);
                    }
                    else
                    {
                        logger.info("[" + StartActivity.gAppCode + "] req-defModel No Network or RestApi not initialised");
                        // Same fallback as for selections above: straight to the menu.
                        showMenuView("SV.onCreate");
                    }
                }
            }
        }
    }

    /**
     * Looks for defaults.json for this app code in the cache first and then in the app's assets;
     * content in either loads the defaults and opens the licence screen, while empty or missing
     * content in both returns without starting any screen.
     */
    private void getLicense(MoCache cache)
    {
        Logger logger = new Logger(mClass, "getLicense");
        {
            logger.info("[" + StartActivity.gAppCode + "] load from cache");
            String jsonString = cache.getFileAsString(StartActivity.gAppCode, "json/defaults.json", SearchOrder.CHECKCACHEFIRST);
            if (jsonString == null || jsonString.trim().length() < 1)
            {
                logger.info("[" + StartActivity.gAppCode + "] load from assets");
                jsonString = cache.getFileAsString(StartActivity.gAppCode, "json/defaults.json", SearchOrder.LOADFROMASSETS);
            }

            if (jsonString != null && jsonString.trim().length() > 0)
            {
                // The found text is only checked for content; loadAppDefaults does its own
                // loading.
                StartActivity.gModel.loadAppDefaults("getLicense");
                showLicenseView();
                finish();
                return;
            }
        }
    }

    private void show()
    {
        final Logger logger = new Logger(mClass, "show");
        String iconName = "";

        // The two flavours checked here skip the badge image but still go on to nextScreen below.
        if (Dratavel.isFlavor("b-dublin-ocpm") || Dratavel.isFlavor("b-dublin-livedin"))
        {
            logger.info("OCPM");
        }
        else
        {
            ImageView badge = findViewById(com.dratavel.dratavel.R.id.splashscreen_badge);
            iconName = StartActivity.prepIconName("commonfiles/loading.png");
            // The downloading drawable shows until the bitmap is ready, and onResourceReady then
            // applies the background and the badge.
            Glide.with(this).asBitmap().load(iconName).placeholder(com.dratavel.dratavel.R.drawable.downloading).into(new CustomTarget<Bitmap>()
            {
                @Override
                public void onLoadCleared(Drawable placeholder)
                {
                }

                @SuppressWarnings("deprecation")
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                {
                    logger.info("Retrieved loading.png, LoadingScreenBackgroundColour " + StartActivity.gLoadingScreenBackgroundColour);

                    // Apply alternative loading screen background if requested
                    RelativeLayout layout = findViewById(com.dratavel.dratavel.R.id.splashview);
                    if (layout != null)
                    {
                        // A colour of 0 counts as not set and gives white, so a fully transparent
                        // background can't be asked for; any other value is used as an ARGB
                        // colour.
                        if (StartActivity.gLoadingScreenBackgroundColour == 0)
                        {
                            layout.setBackgroundColor(Color.WHITE);
                        }
                        else
                        {
                            layout.setBackgroundColor(StartActivity.gLoadingScreenBackgroundColour);
                        }
                    }

                    badge.setImageBitmap(resource);
                }
            });
        }

        // Runs as soon as the image request is queued, without waiting for the bitmap.
        nextScreen();
    }

    private Date parseDate(String date)
    {
        Logger logger = new Logger(mClass, "parseDate");
        // Expects day, month and four-digit year joined by dashes, read in the default time zone;
        // text that fails to parse is logged and gives null, which callers test before comparing
        // dates.
        SimpleDateFormat parse = new SimpleDateFormat("dd-MM-yyyy");

        Date ret = null;
        try
        {
            ret = parse.parse(date);
        }
        catch (Exception ee)
        {
            logger.error("Failed to parse date >" + date + "< Exc: " + ee.getMessage());
        }
        return ret;
    }

    private void chooseFirstScreen(String caller)
    {
        Logger logger = new Logger(mClass, "choose1stScr");

        // We need to reload gT2SelectedTags because we may have got new data
        StartActivity.loadProfileSettings("SS.Choose1st");
        // isPicker here means the picker still needs a licence, taken from pickerNeedsLicense, and
        // stays false without gRestapi.
        boolean isPicker = false;
        if (StartActivity.gRestapi != null)
        {
            isPicker = StartActivity.gRestapi.pickerNeedsLicense();
        }

        StartActivity.changeAppIcon(Utils.getContext(), true, StartActivity.gAppCode, "SV.choose1st");


        // True means a saved profile was found and leads to nextScreen; false leads to
        // pre-registration, licence or profile set-up below.
        boolean needProfileViewScreen = false;

        // LivedIn builds treat a non-empty reg code as a profile; other builds treat any saved
        // selected tag as one.
        if (Dratavel.isLivedIn())
        {
            String regCode = Model.getRegCode();
            if (regCode != null && regCode.length() > 0)
            {
                logger.info("OCPM - Has regCode >" + regCode + "< - so has profile");
                needProfileViewScreen = true;
            }
        }
        else if (StartActivity.gT2SelectedTags != null && StartActivity.gT2SelectedTags.size() > 0)
        {
            logger.info("Has Tags - so has profile >" + StartActivity.gT2SelectedTags + "<");
            needProfileViewScreen = true;
        }

        // Prepare for OCPM-Dublin data
        if (Dratavel.isFlavor("b_dublin_ocpm") && StartActivity.gT5Site == null)
        {
            // Only this flavour needs a saved site; if none loads from site.ser, the user is
            // treated as having no profile.
            StartActivity.gT5Site = Persist.loadSite(null, "site.ser");
            if (StartActivity.gT5Site == null)
            {
                logger.warn("No Site - set Has Profile false");
                needProfileViewScreen = false;
            }
        }

        // If 'imreset' Data is available and is lower resetLevel than our capability then forceReset
        if (needProfileViewScreen)
        {
            // Read available resetlevel
            int resetLevel = Data.getInt("imresetlevel");
            if (resetLevel < 1)
            {
                // Default to minimum of 1
                resetLevel = 1;
            }

            // Is resetLevel>n?
            if (StartActivity.gImResetLevel > resetLevel)
            {
                // Example: a stored level of 0 becomes 1, so a gImResetLevel of 2 runs this reset;
                // writing 2 afterwards makes the next launch compare 2 > 2 and skip it.
                logger.info("Reset to ImResetLevel to " + StartActivity.gImResetLevel);

                List<String> keptTags = new ArrayList<>();
                if (StartActivity.gT2SelectedTags != null)
                {
                    // Purge idx2 interests
                    for (String v : StartActivity.gT2SelectedTags)
                    {
                        // Every selected tag whose text starts with "2" is dropped, so "21" goes
                        // while "31" stays; the kept list replaces the saved one and is reloaded.
                        if (v.startsWith("2"))
                        {
                            logger.info(" === Deselected Tag >" + v + "<  ===");
                        }
                        else
                        {
                            keptTags.add(v);
                        }
                    }

                    StartActivity.gT2SelectedTags = keptTags;
                    Persist.saveSelected(StartActivity.gAppCode, "tags.ser", StartActivity.gT2SelectedTags, "choose1stScreen");
                    // Reload Interests into memory
                    StartActivity.loadProfileSettings("SS.Choose1st-2");
                    // Refresh latest Tags Classes etc:
                    Dratavel.cleanOldTags(true, "From Profile");
                    Data.writeInt("imresetlevel", StartActivity.gImResetLevel);
                    // After the purge the user is sent on as if no profile existed, so the tags
                    // can be chosen again.
                    needProfileViewScreen = false;
                }
                else
                {
                    // Reached only when a profile was found without a tag list, which happens only
                    // with a LivedIn reg code; tags.ser is deleted, the level is not written and
                    // the flag stays true, so nextScreen runs.
                    logger.warn("No selected Tags");
                    // Ensure Settings is erased
                    Persist.delete(StartActivity.gAppCode, "tags.ser");
                }
            }
        }

        if (!needProfileViewScreen)
        {
            logger.info("No profile saved");

            // These flavours go to pre-registration, clearing activities above it if it is already
            // in the task.
            if (Dratavel.isFlavor("b_dublin_ocpm") || Dratavel.isFlavor("b_dublin_livedin"))
            {
                logger.info("No OCPM registration, go to prereg Screen");
                Intent intent = new Intent();
                intent.setClass(this, PreRegistrationViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                return;
            }
            else if (isPicker)
            {
                logger.info("isPicker - Detect License");
                showLicenseView();
                return;
            }

            // Use existing mods
            logger.info("WL - Request Mods");
            // Categories already in memory go straight to profile set-up; without them the
            // defaults model is requested, and its reply chain ends in chooseFirstScreen again.
            if (StartActivity.gT2Categories != null && StartActivity.gT2Categories.size() != 0)
            {
                showProfileView("Splash.choose");
            }
            else
            {
                if (StartActivity.gRestapi == null)
                {
                    logger.error("RestAPI is not initialised");
                }
                else
                {
                    StartActivity.gRestapi.reqModel(StartActivity.gAppCode, "json/defaults.json", "splash.restapi", this);
                }
            }
        }
        else
        {
            nextScreen();
        }
    }

    /**
     * Show suitable first screen
     */
    private void nextScreen()
    {
        Logger logger = new Logger(mClass, "nextScr");

        // These flavours always go to the menu, skipping the reset-date and saved-tag checks.
        if ((Dratavel.isFlavor("b_dublin_ocpm") || Dratavel.isFlavor("b_dublin_livedin")))
        {
            showMenuView("Splash-nextScr1");
            return;
        }


        // Has profile reset date been set?
        if (StartActivity.gProfileResetDate != null && StartActivity.gProfileResetDate.trim().length() > 0)
        {
            // A reset date that fails to parse gives null, and then neither the done check nor the
            // time check below can act.
            Date resetDate = parseDate(StartActivity.gProfileResetDate);
            // Compare with last done
            String done = Data.getString("LastProfileResetDate");
            if (done != null && done.trim().length() > 0)
            {
                Date lastResetDate = parseDate(done.trim());
                // A last reset on or after the configured date means the reset is done, so the
                // menu opens at once; an equal date counts as done.
                if (lastResetDate != null && resetDate != null && (lastResetDate.after(resetDate) || lastResetDate.equals(resetDate)))
                {
                    Intent i = new Intent(this, MenuViewActivity.class);
                    startActivity(i);
                    finish();
                    return;
                }
            }

            // Has the time arrived?
            Date now = new Date();
            // A reset date that is still ahead falls through to the normal saved-tag check.
            if (resetDate != null && now.after(resetDate))
            {
                // Show data collection screen
                Intent intent2 = new Intent();
                intent2.setClass(this, ProfileViewActivity.class);
                intent2.putExtra("caller", "splashview");
                intent2.putExtra("title", StartActivity.gProfileResetMessage);
                intent2.putExtra("usertypes", StartActivity.gProfileResetUserTypes);
                this.startActivity(intent2);
                finish();
                return;
            }
        }


        // Restore tags
        StartActivity.gT2SelectedTags = Persist.loadSelected(StartActivity.gAppCode, "tags.ser");

        if (StartActivity.gT2SelectedTags == null || StartActivity.gT2SelectedTags.size() == 0)
        {
            StartActivity.gUserTypes = -1;  // Force ProfileView to get user dtl first time around
        }
        else
        {
            StartActivity.gUserTypes = StartActivity.getT2UserTypes();
        }

        // The branch below reads the same key again, so gDescription ends the same either way; it
        // only adds the log line.
        StartActivity.gDescription = Data.getString("desc");
        if (StartActivity.gUserTypes < 0)
        {
            String desc = Data.getString("desc");
            StartActivity.gDescription = desc;
            logger.info("Set to request profile update, Desc >" + desc + "<");
        }

        if (StartActivity.gT2SelectedTags == null || StartActivity.gT2SelectedTags.size() <= 0)
        {
            logger.info("Has no  profile, so show profile >" + StartActivity.gT2SelectedTags + "<");
            showProfileView("nextScreen");
        }
        else
        {
            logger.info("Has profile, so show menu >" + StartActivity.gT2SelectedTags + "<");
            showMenuView("Splash-nextScr2");
        }
    }

    private void showLicenseView()
    {
        Intent intent = new Intent();
        intent.setClass(this, LicenseActivity.class);
        // CLEAR_TOP closes any activities above an existing LicenseActivity in the task instead of
        // stacking a second one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        finish();
    }

    private void showProfileView(String from)
    {
        Logger logger = new Logger(mClass, "showProfileView");
        logger.info("Called by " + from);
        Intent intent = new Intent();
        intent.putExtra("caller", "splashview");

        intent.setClass(this, ProfileViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        // The welcome screen, above the first screen, when the defaults ask for one
        if (StartActivity.gFrontScreenType != 0 || StartActivity.gFrontImage1 != null) startActivity(new Intent(this, FrontViewActivity.class));
        finish();
    }

    private void showMenuView(String from)
    {
        Logger logger = new Logger(mClass, "showMenuView");
        logger.info("=== From >" + from + "< ===");
        Intent intent = new Intent();
        intent.setClass(this, MenuViewActivity.class);
        this.startActivity(intent);
        // FrontViewActivity starts after the menu so it sits above it, and leaving it returns to
        // the menu.
        if (StartActivity.gFrontScreenType != 0 || StartActivity.gFrontImage1 != null) startActivity(new Intent(this, FrontViewActivity.class));
        finish();
    }

    @Override
    public void onRestapiResult(int requestType, int status, JSONObject json)
    {
        Logger logger = new Logger(mClass, "onRestapiResult");

        // Replies are told apart only by request type; types 17 and 15 branch on status, and 15
        // also on modelIdx.
        switch (requestType)
        {
            case 17:
                // Any nonzero status here requests the defaults model with this activity as
                // callback, so its reply continues in the model case below; status 0 goes to the
                // licence screen.
                if (status != 0)
                {
                    // Get defaults model from server
                    {
                        StartActivity.gRestapi.reqModel(StartActivity.gAppCode, "json/defaults.json", "splash.restapi", this);
                    }
                }
                else
                {
                    showLicenseView();
                }
                break;

            case 15:
                // A zero status or a null reply opens the licence screen; optInt gives 0 when
                // modelIdx is absent, which matches neither model below, so no further step runs.
                if (status != 0 && json != null)
                {
                    int model_idx = -1;
                    if (json != null)
                    {
                        model_idx = json.optInt("modelIdx");
                    }
                    // Model index 13 is the defaults model. Once it passes validation, it is
                    // cached and loaded, then the updates model is requested; one that fails it
                    // is handled as a failed request. Index 14 is the
                    // updates model: it is cached and applied, then selections are requested, and
                    // the reply to that (type 23) chooses the first screen.
                    if (model_idx == Model.MODELDEFAULTS)
                    {
                        // Got Defaults Model
                        String jsonStr = StartActivity.gModelJson[model_idx];
                        // The model name doubles as the cache file name the JSON is saved under.
                        String mn = Model.getModelName(model_idx);

                        // Is it valid?
                        if (Model.isValidDefaults(jsonStr, "SV.onRest"))
                        {
                            // Save to cache
                            MoCache.getInstance().saveToCache(StartActivity.gAppCode, jsonStr, mn);
                            Model.getInstance().loadAppDefaults("SV.onRest.getModel");
                            // Asked only after the defaults are cached and loaded, so the updates
                            // apply on top of them.
                            StartActivity.gRestapi.reqModel(StartActivity.gAppCode, "json/updates.json", "SV.rest", this);
                        }
                        else
                        {
                            String preview = "EMPTY JSON";

                            if (jsonStr != null)
                            {
                                int len = jsonStr.length();
                                if (len > 100)
                                {
                                    len = 100;
                                }
                                // The log shows at most the first 100 characters, so a
                                // 250-character reply logs 100.
                                preview = jsonStr.substring(0, len);
                            }
                            logger.warn("Invalid Model content >" + model_idx + "< name >" + mn + "< json >" + preview + "<");
                            // Handled as a failed request: the licence screen
                            showLicenseView();
                        }
                    }
                    else if (model_idx == Model.MODELUPDATES)
                    {
                        // Got Updates Model
                        String jsonStr = StartActivity.gModelJson[model_idx];
                        String mn = Model.getModelName(model_idx);

                        // Save to cache
                        MoCache.getInstance().saveToCache(StartActivity.gAppCode, jsonStr, mn);
                        // Updates are cached before they are applied, and selections are requested
                        // only after both.
                        Model.getInstance().applyUpdates(jsonStr, StartActivity.gAppCode);
                        StartActivity.gRestapi.reqSelections(StartActivity.gAppCode, "Splash.restapi", this);
                    }
                }
                else
                {
                    showLicenseView();
                }
                break;

            case 11:
                // This reply always leads to profile set-up, whatever its status.
                showProfileView("onRestApi - get_cats");
                break;

            case 23:
                chooseFirstScreen("Splash.onRestapiResult");
                break;

            case 27:
                // Ignored: no screen change follows this reply.
                break;

            default:
                // Other types are only logged, leaving the splash as it is.
                logger.info("Unexpected Request " + requestType);
                break;
        }
    }
}
