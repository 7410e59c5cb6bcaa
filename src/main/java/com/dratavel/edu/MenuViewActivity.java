/*
 * Runs the main menu screen. It picks a layout from the global app style, sizes a grid of menu
 * buttons from the screen width, and fills them from the shared menu item list through
 * asynchronous Glide loads. Each tap is routed by item type to another screen, a dialog or a model
 * request. A notification panel shows one cached notification at a time, walking a key-ordered map
 * and skipping entries with status 2. Server replies arrive in onRestapiResult, configuration
 * lives in static StartActivity fields, and mKeepActive tells onStop whether to close the task.
 */
package com.dratavel.edu;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.ActivityCompat;

import com.android.volley.VolleyError;
import com.artifex.mupdf.MuPDFActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.CheckNetworkState;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.Restapi;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Acts as its own listener for touches, dialog cancels, the app spinner, the scrollable web view
 * callback and two REST callbacks. onRestapiResult carries model, message and selection replies by
 * request code, and onResult reports pass or fail with an optional progress dialog to close.
 * Gestures go through a GestureDetector built in onCreate, so onTouch must not be reached before
 * onCreate has run.
 */
public class MenuViewActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, View.OnTouchListener,
        Callback, NetworkController.ResultListener, com.dratavel.lib.restapi.Callback, AdapterView.OnItemSelectedListener {

    /**
     * Passed as the class tag to every Logger created in this activity.
     */
    private static final String mClass = "MVA";

    private GestureDetector gestureDetector;
    /**
     * Request code for the CALL_PHONE permission prompt; onRequestPermissionsResult acts only on
     * this value.
     */
    private static final int REQ_CALL_PERMS = 50;

    /**
     * Position of the shown notification and the total count. Both are refreshed from CacheUtils
     * in showNotification and zeroed by loadMsgs, and showHideArrows compares them to decide which
     * arrows are active.
     */
    int mCurrentNotification;
    int mNonDeletedNotifications;

    /**
     * Display metrics, read in onCreate and again in loadMsgs. addButtons and calcCellSizes read
     * widthPixels from it, so it must be set before either runs.
     */
    DisplayMetrics mMetrics;

    /**
     * Set to true by keepActive just before this activity starts another screen of the app. onStop
     * consumes it: when true it is reset to false and the task survives, and when false the task
     * is finished.
     */
    private boolean mKeepActive;
    /**
     * Button dimensions in pixels. calcCellSizes computes them, and addButtons overrides them when
     * a menu border width is configured; mDoubleCellSize is the span given to full-width items.
     */
    private int mCellHeight;
    private int mCellWidth;
    private int mDoubleCellSize;
    private static boolean cached = false;

    /**
     * Captured while buttons are prepared: type 30 items supply the URL and caption for the web
     * view, and type 23 items supply the calendar reference. handleClick reads these activity
     * fields at tap time rather than values bound to the button.
     */
    private String mUrl;
    private String mUrlTitle;
    /**
     * Kept so the number is still available when the permission reply arrives later in
     * onRequestPermissionsResult.
     */
    private String mPhoneNumber;
    private String mCalId;
    /**
     * Links of the model most recently loaded in onRestapiResult for a model that is neither the
     * defaults nor the updates.
     */
    public Vector<Link> mCurrModel;
    /**
     * Caption of the last button that asked for a model. handleModel saves it so that a model
     * arriving later from the server can be opened under the right title.
     */
    private String mCurrCaption;

    private static boolean hasImmersive = false;

    /**
     * Counts back presses for the two-press exit in onBackPressed; onResume sets it back to 0.
     */
    private int mBackPressedCount = 0;
    /**
     * Entry currently shown in the notification panel. Keys order the cached notifications:
     * showNextNotification moves to a lower key and showPreviousNotification to a higher one.
     */
    Map.Entry<Long, Notification> mCurrentEntry;

    /**
     * Colours for the arrows, delete icon, timestamp and title, set once in onCreate. A global
     * value of -1, or tinting turned off, falls back to black.
     */
    private int mTintColour;
    private int mTitleColour;

    /**
     * Set when the app code is switched here or by a broadcast. When the defaults reply arrives,
     * it makes onRestapiResult reset the defaults version and re-apply layout, colours and cell
     * sizes.
     */
    private boolean mChangedAC = false;

    /**
     * Style whose layout is currently applied; -1 forces onResume to call applyStyle again.
     * onStart resets it to -1. applyStyle records the style only on branches other than styles 0,
     * 1 and the special layout, so those cases are re-applied on each onResume.
     */
    private int mCurAppStyle = -1;

    /**
     * Toolbar spinner listing the apps. mAppList holds the names in adapter order, so a spinner
     * position indexes it directly.
     */
    private Spinner mAppSpinner;
    private List<String> mAppList;
    /**
     * App code last seen by the spinner or by onResume. It is null until the first selection,
     * which only records the code so the spinner's initial callback does not switch apps.
     * onRestart sets it to "last" to force onResume to treat the app as changed.
     */
    private String mLastAC;
    private ArrayAdapter mAppAdapter;
    /**
     * Border width handed to each button: 0 unless StartActivity.gMenuBorderWidth is positive, in
     * which case it is three times that value.
     */
    private int mBorderWidth;

    /**
     * Handler bound to the thread that constructs the activity, the main thread; it is used to
     * post the spinner styling.
     */
    private Handler mHandler = new Handler();

    /**
     * Bound to leftward flings by GestureListener. It moves to the next higher non-deleted key,
     * the same as the left arrow.
     */
    public void onSwipeLeft() {
        showPreviousNotification();
    }

    /**
     * Bound to rightward flings. It moves to the next lower non-deleted key, the same as the right
     * arrow.
     */
    public void onSwipeRight() {
        showNextNotification();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns what the detector reports. GestureListener.onDown returns true, so the view
        // keeps receiving the rest of each gesture.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * The mod text only feeds the log line; the flag itself is what onStop reads.
     */
    private void keepActive(boolean enable, String mod) {
        Logger logger = new Logger(mClass, "keepActive");
        mKeepActive = enable;
        logger.info("+++ ---------------- "+mod+"  "+enable+" ---------------- +++");
    }

    /**
     * Spinner callback. The selected item's text is restyled to the nav bar text colour at size
     * 20. The first call, with mLastAC still null, only records the current app code. Later calls
     * switch apps only when the chosen code differs from mLastAC, and they set mKeepActive first
     * so the task survives the coming stop.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Logger logger = new Logger(mClass, "onItemSelected");

        // Child 0 of a spinner is the view of the selected item. It can be null before layout, in
        // which case it is only logged.
        TextView tv = (TextView)parent.getChildAt(0);
        if ( tv != null ) {
            if (StartActivity.gNavBarTextColour == Color.BLACK) {
                tv.setTextColor(Color.BLACK);
            } else {
                tv.setTextColor(Color.WHITE);
            }
            tv.setTextSize(20);
        }
        else {
            logger.warn("["+StartActivity.gAppCode+"+++ TV is null");
        }

        // Looks the app up by its display name at this position, so mAppList must be in the same
        // order as the adapter.
        AppSummary pApp = StartActivity.getAppByName(mAppList.get(position), false);
        if (pApp != null) {
            if ( mLastAC != null ) {
                if ( !mLastAC.equals(pApp.getAppCode())) {
                    logger.info("+++ change to >"+pApp.getAppCode()+"< last >"+mLastAC+"<");
                    keepActive(true, "onItemSelected");
                    changeToApp(pApp);
                }
            }
            else {
                mLastAC = pApp.getAppCode();
            }
        } else {
            logger.error("app is null");
        }
    }

    /**
     * Switches the whole screen to another app. It returns false with nothing changed when the app
     * is null, is already current, or the device is offline, and false after the switch when no
     * REST client exists. True means the defaults request was sent; its reply, request code 15,
     * reloads the defaults and re-styles the screen through mChangedAC.
     */
    private boolean changeToApp(AppSummary pApp) {
        Logger logger = new Logger(mClass, "change2App");

        // Refreshes the app list before any lookup, so the code and server read below come from
        // the stored apps.
        StartActivity.reloadApps();

        if (pApp != null) {
            if ( pApp.getAppCode().equals(StartActivity.gAppCode)) {
                logger.info("pApp AC >" + pApp.getAppCode() + "< == existing >" + StartActivity.gAppCode+"< SO "+mKeepActive);
                return false;
            }
            else {
                if (CheckNetworkState.isOnline(this)) {
                    logger.info("pApp AC >" + pApp.getAppCode() + "< change from >" + StartActivity.gAppCode+"< SO "+mKeepActive);
                    mChangedAC = true;
                    // The old app's notifications and data are dropped before gAppCode changes, so
                    // nothing from the previous app carries over into the new one.
                    CacheUtils.initNotifications();
                    StartActivity.resetData(false);
                    // gAppCode must be set first, because the tag load, the getApp lookup and the
                    // persisted code below all key on it.
                    StartActivity.gAppCode = pApp.getAppCode();
                    StartActivity.gT2SelectedTags = Persist.loadSelected(StartActivity.gAppCode, "tags.ser");
                    StartActivity.gApp = StartActivity.getApp(StartActivity.gAppCode, "MVA.change2App");
                    StartActivity.gModelApiBase = null;
                    if ( StartActivity.gApp != null ) {
                        // Joins server and API path with exactly one slash: a server of "srv/"
                        // gives "srv/api7", and "srv" also gives "srv/api7". When no app is found,
                        // the base stays null.
                        if ( StartActivity.gApp.getWebServer().endsWith("/")) {
                            StartActivity.gModelApiBase = StartActivity.gApp.getWebServer()+"api7";
                        }
                        else {
                            StartActivity.gModelApiBase = StartActivity.gApp.getWebServer()+"/api7";
                        }
                        logger.info("AppSrv >" + StartActivity.gApp.getWebServer() + " ApiBase >" + StartActivity.gModelApiBase+"<");
                    }
                    else {
                        logger.error("gApp is null for >"+StartActivity.gAppCode+"<");
                    }

                    // Persists the code so the next launch starts in the chosen app.
                    Data.writeString("dratavel_appcode", StartActivity.gAppCode);
                    if ( StartActivity.gRestapi != null ) {
                        // Requests the defaults model; onRestapiResult handles the reply under
                        // request code 15.
                        StartActivity.gRestapi.reqModel(StartActivity.gAppCode, "json/defaults.json", "onListItemClick", this);
                    }
                    else {
                        logger.error("gRestApi is not set");
                        return false;
                    }
                } else {
                    Toast.makeText(this, "No network connection available, hence unable to change apps at this time", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        } else {
            logger.info("No App");
            return false;
        }
        return true;
    }



    /**
     * Nothing changes when the spinner loses its selection; the call is only logged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Logger logger = new Logger(mClass, "nothing Selected");
        logger.warn("called");
    }

    /**********************************************************************************************
     * Maps a menu position to the id of its button in the layout
     * @param pNum      position of the button
     * @return          the view id, or -1 if the position is not expected
     */

    private int getMenuRID(int pNum) {
        Logger logger = new Logger(mClass, "getMenuRID");

        int idToUse = -1;

        // Only nine slots exist, positions 0 to 8. Any higher position gets -1, and prepButton
        // then skips the view work for that item.
        switch (pNum) {
            case 0:
                idToUse = R.id.menu_button0;
                break;

            case 1:
                idToUse = R.id.menu_button1;
                break;

            case 2:
                idToUse = R.id.menu_button2;
                break;

            case 3:
                idToUse = R.id.menu_button3;
                break;

            case 4:
                idToUse = R.id.menu_button4;
                break;

            case 5:
                idToUse = R.id.menu_button5;
                break;

            case 6:
                idToUse = R.id.menu_button6;
                break;

            case 7:
                idToUse = R.id.menu_button7;
                break;

            case 8:
                idToUse = R.id.menu_button8;
                break;

            default:
                logger.error("Unexpected index "+pNum);
                break;
        }

        return idToUse;
    }

    /*******/

    private void addButtons() {
        // Lays out the menu. For each of gNoOfMenuItems slots it takes the menu item at the slot's
        // rotated position but always fills the button of the slot itself, so rotation changes
        // which item appears where, not which views are used. mRow and mCol restart at 0 because
        // prepButton advances them per button.
        Logger logger = new Logger(mClass, "addButtons");
        // all this to make a button then display it ....

        int currentButton = 0;
        int idToUse = 0;
        mRow = 0;
        mCol = 0;
        mBorderWidth = 0;

        // A configured border switches to a margin-free half-width grid. Example: widthPixels 1080
        // and gMenuBorderWidth 2 give cells of 540, a double cell of 1080 and a border width of 6.
        if ( StartActivity.gMenuBorderWidth > 0 ) {
            int szToUse = mMetrics.widthPixels;
            mCellHeight = mCellWidth = szToUse / 2;
            mDoubleCellSize = mMetrics.widthPixels;
            mBorderWidth = StartActivity.gMenuBorderWidth * 3;
        }

        if ( StartActivity.gMoMenuItems == null ) {
            logger.error("["+StartActivity.gAppCode+"] Null Menu buttons");
        }
        else {
            // gMoMenuItems must hold at least gNoOfMenuItems entries, since get(pos) is called for
            // every slot.
            for (currentButton = 0; currentButton < StartActivity.gNoOfMenuItems; currentButton++) {
                int pos = currentButton;
                if ( StartActivity.gAllowMenuReorg) {
                    pos = getRotatedFor(currentButton);
                }
                // The slot index, not the rotated position, picks the view id and is passed on as
                // the button's index.
                idToUse = getMenuRID(currentButton);
                MoMenuItem menuItem = StartActivity.gMoMenuItems.get(pos);
                prepButton(menuItem, idToUse, currentButton);
            }
        }
    }

    /**
     * Prepares one button. The caption is the string resource whose name matches the title with
     * spaces and right single quotes removed, falling back to the title itself. All visual work
     * happens in the Glide callback once the icon bitmap is ready. If the load fails, this target
     * does nothing, so the button keeps the state its layout gives it.
     */
    private void prepButton(MoMenuItem menuItem, int rid, int pCurrentButton) {
        Logger logger = new Logger(mClass, "prepButton");

        if ( menuItem == null ) {
            logger.error("MenuItem is null");
            return;
        }

        // StartActivity.prepIconName turns the icon name into the source that Glide loads.
        String src = StartActivity.prepIconName(menuItem.getIconName());

        String displayName = StrUtils.convertUTF8ToString(menuItem.getTitle());

        String str = getStringResourceByName(displayName);  // returns itself if not found in the resource bundle
        if ( str == null ) {
            str = StrUtils.convertUTF8ToString(menuItem.getTitle());
        }
        final String caption = str;

        final int itemType = menuItem.getItemType();

        // These values go into activity fields, not into the button, and handleClick reads them
        // when a button of that type is tapped.
        if ( itemType == 30 ) {
            mUrlTitle = caption;
            mUrl = menuItem.getUrl();
        }
        else if ( itemType == 23 ) {
            mCalId = menuItem.getUrl();
        }

        Glide.with(this).asBitmap().load(src).placeholder(R.drawable.downloading).into(new CustomTarget<Bitmap>() {

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }

            // Runs on the main thread once the bitmap is decoded. Buttons prepared in one
            // addButtons pass advance mRow and mCol in the order these callbacks run, and the
            // style 1 borders read those counters.
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                if (rid != -1) {
                    MoButtonView moButtonView = findViewById(rid);
                    if (moButtonView == null) {
                        logger.error("Button is null for " + menuItem.getTitle());
                        return;
                    }

                    // Style 1 top borders: when the push panel is in the first row, every button
                    // gets one; otherwise only buttons placed while mRow is 1 do.
                    if (StartActivity.gAppStyle == 1) {
                        if ( StartActivity.gShowPushPanelFirstRow ) {
                            moButtonView.showTopBorder();
                        }
                        else if (mRow == 1 ) {
                            moButtonView.showTopBorder();
                        }
                    }

                    // A single item in the first column gets a right border to separate it from
                    // its neighbour. Double items span both columns and get none.
                    if (StartActivity.gAppStyle == 1) {
                        if (mCol == 0 && !menuItem.isDouble()) {
                            moButtonView.showRightBorder();
                        }
                    }

                    if (StartActivity.gAppStyle == 1) {
                        if (menuItem.isFillButton()) {
                            moButtonView.fillButton();
                        }
                    }

                    // When the push panel is not in the first row, every style 1 button also gets
                    // a bottom border.
                    if (StartActivity.gAppStyle == 1) {
                        if ( !StartActivity.gShowPushPanelFirstRow ) {
                            moButtonView.showBottomBorder();
                        }
                    }

                    if (moButtonView != null) {
                        // A double item spans the full width. It moves the row counter on and
                        // resets the column to 0. A single item takes the next column; the second
                        // one of a row ends it.
                        if (menuItem.isDouble()) {
                            mRow++;
                            mCol = 0;
                            moButtonView.setSize(mCellWidth, mDoubleCellSize, mBorderWidth, menuItem);
                        } else {
                            moButtonView.setSize(mCellHeight, mCellWidth, mBorderWidth, menuItem);
                            // Example: items single, single, double, starting at row 0. The first
                            // sets mCol to 1. The second pushes mCol to 2, so mRow becomes 1 and
                            // mCol 0. The double then moves mRow to 2.
                            if (++mCol > 1) {
                                mRow++;
                                mCol = 0;
                            }
                        }

                        moButtonView.setTextColour(StartActivity.gMenuButtonTextColour);

                        moButtonView.setBorderColour(StartActivity.gMenuButtonBorderColour);

                        moButtonView.setImageBitmap(resource);

                        moButtonView.setCaption(caption);

                        moButtonView.setIndex(pCurrentButton);

                        moButtonView.setVisibility(View.VISIBLE);

                        // Outside the parish flavor, style 1 paints a flat background. Other
                        // styles except 3 expect a GradientDrawable from the layout; a background
                        // of another class makes the cast throw, which is logged and leaves the
                        // background unchanged.
                        if (!isParish()) {
                            if (StartActivity.gAppStyle == 1) {
                                moButtonView.setBackgroundColor(StartActivity.gMenuButtonBGColour);
                            }
                            else if (StartActivity.gAppStyle != 3) {
                                try {
                                    GradientDrawable bg = (GradientDrawable) moButtonView.getBackground();
                                    bg.setColor(StartActivity.gMenuButtonBGColour);
                                    bg.setStroke(1, StartActivity.gMenuButtonBGColour);
                                } catch (Exception pE) {
                                    logger.error("Gradient Exc: " + pE.getMessage());
                                }
                            }
                        }


                        // The parish flavor instead tints the layout's background with the item's
                        // own colour.
                        if (isParish()) {
                            int colFromHex = menuItem.getBG();

                            try {
                                moButtonView.getBackground().setTint(colFromHex);
                            } catch (Exception pE) {
                                logger.error("Gradient Exc: " + pE.getMessage());
                            }
                        }

                        // itemType and caption are captured per button, so each click dispatches
                        // with its own values.
                        moButtonView.setClickable(true);
                        moButtonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                handleClick(itemType, caption);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * True only for the one parish build flavor checked here. Layouts, cell sizes and button
     * backgrounds branch on it.
     */
    private boolean isParish() {
        if (Dratavel.isFlavor("app_dratavel_parish365")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens model content. The caption is saved first so a later server reply can reuse it, and -1
     * does nothing. A loaded model opens at once, and notUsed shows a toast. load requests the
     * model's resource; the reply arrives in onRestapiResult as request code 15, which opens the
     * choice view under mCurrCaption. Any other status does nothing.
     */
    private void handleModel(String caption, int displayModel) {
        Logger logger = new Logger(mClass, "handleModel");

        mCurrCaption = caption;

        if ( displayModel != -1 ) {

            switch(Model.gModelStatus[displayModel]) {
                case loaded:
                    choiceView(caption, Model.loadModel(displayModel));
                    break;

                case notUsed:
                    Toast.makeText(this, "Content is not available at this time",  Toast.LENGTH_LONG).show();
                    break;

                case load:
                    String resource = Model.getModelName(displayModel);
                    // A missing or blank resource name is only logged, and no request is made.
                    if ((resource == null) || (resource.trim().length() <= 0)) {
                        logger.error("ModelName not retrieved for pModelIndex " + displayModel);
                    }
                    else {
                        // A request needs both a REST client and a network connection; otherwise
                        // the user is told the content is unavailable.
                        if (StartActivity.gRestapi != null && CheckNetworkState.isOnline(this) ) {
                            if ( StartActivity.gAppCode != null ) {
                                StartActivity.gRestapi.reqModel(StartActivity.gAppCode, resource, "MVA.handleMod", this);
                            }
                            else {
                                logger.error("App Code not set for >"+resource+"<");
                            }
                        } else {
                            logger.warn("RestApi not initialised or no network");
                            Toast.makeText(this, "No network connection available, hence content is not available at this time", Toast.LENGTH_LONG).show();
                        }
                    }
            }
        }
    }

    /**
     * Dispatches a tap by item type: 0 contact dialog, 5 search dialog, 23 calendar, 30 web page,
     * 40 family documents (online only), and 10 to 19 the fixed models. Types 20 and 21 first open
     * a choice view with the preloaded global list and then run handleModel like the others.
     * Unknown types are ignored.
     */
    private void handleClick(int itemType, String caption) {
        Logger logger = new Logger(mClass, "handleClick");

        switch (itemType) {

            case 0:
                contactUsView();
                break;

            case 5:
                searchPrompt();
                break;

            case 23:
                gCalView(mCalId);
                break;

            case 30:
                webView(mUrl, mUrlTitle);
                break;

            case 40:
                if (CheckNetworkState.isOnline(this)) {
                    familyDocsView(false);
                } else {
                    Toast.makeText(this, "No network connection available, hence cannot show documents at this time", Toast.LENGTH_LONG).show();
                }
                break;

            case 10:
                handleModel(caption, Model.MODEL1ABOUTUS);
                break;

            case 11:
                handleModel(caption, Model.MODEL2STUDENTCHOICES);
                break;

            case 12:

                // For the flavors matched by isOCPM or isLivedIn, MODEL3NEWSLETTER opens only for
                // a registration code that passes the check below. Other flavors open it directly.
                if ( Dratavel.isOCPM() || Dratavel.isLivedIn() ) {
                    String regCode = Model.getRegCode();
                    if ( regCode != null && regCode.length() >= 3 ) {
                        logger.info("RegCode(2) >"+regCode.charAt(2)+"< regcode >"+regCode+"<");
                    }

                    boolean isReg = false;
                    // A code counts as registered when it has at least three characters and either
                    // starts with R or r, or has O or o as its third character. Example: "R12" and
                    // "AXO" pass, while "ABC" fails and shows the owners-only toast.
                    if ( regCode != null && regCode.length() >= 3) {
                        if (regCode.charAt(0) == 'R' || regCode.charAt(0) == 'r' || regCode.charAt(2) == 'O' || regCode.charAt(2) == 'o') {
                            isReg = true;
                        }
                    }

                    if ((regCode == null) || (regCode.length() < 3) || (!isReg)) {
                        logger.info("RegCode >" + regCode + "<");
                        Toast.makeText(this, "Owner information is only available to registered owners.", Toast.LENGTH_LONG).show();
                    }
                    else {
                        handleModel(caption, Model.MODEL3NEWSLETTER);
                    }
                }
                else {
                    handleModel(caption, Model.MODEL3NEWSLETTER);
                }

                break;

            case 13:
                handleModel(caption, Model.MODEL4PUBLICATIONS);
                break;

            case 14:
                handleModel(caption, Model.MODEL5TRANSPORT);
                break;

            case 15:
                handleModel(caption, Model.MODEL6SUPPORTLINKS);
                break;

            case 16:
                handleModel(caption, Model.MODEL7REFLECTIONS);
                break;

            case 17:
                handleModel(caption, Model.MODEL8);
                break;

            case 18:
                handleModel(caption, Model.MODEL9);
                break;

            case 19:
                handleModel(caption, Model.MODEL10);
                break;

            case 20:
                choiceView(caption, StartActivity.gModel11);
                handleModel(caption, Model.MODEL11);
                break;

            case 21:
                choiceView(caption, StartActivity.gModel12);
                handleModel(caption, Model.MODEL12);
                break;

            default:
                break;
        }
    }

    /*******/

    private int getRotatedFor(int pI) {

        // Wrapping starts once j reaches the number of menu items. For example, with
        // gFirstMenuItem = 2 and six items, pI = 4 gives 6 and wraps to 0. A negative
        // gFirstMenuItem turns rotation off.
        int numItems = StartActivity.gNoOfMenuItems;
        int j = -1;

        if ( StartActivity.gFirstMenuItem < 0 ) {
            j = pI;
        }
        else {
            j = pI + StartActivity.gFirstMenuItem;
            // One subtraction keeps j within 0 to numItems-1, provided gFirstMenuItem is below
            // numItems.
            if ( j >= numItems )  {
                j = j - numItems;
            }
        }

        return (j);
    }

    /**
     * Requests a calendar by the text after the first '='. pGCalId must be non-null; it is mCalId,
     * set when a type 23 item is prepared. Example: "cal=abc" requests "abc". "cal=" is logged as
     * empty, and a value without '=' is logged as malformed.
     */
    private void gCalView(String pGCalId) {
        Logger logger = new Logger(mClass, "gCalView");

        int idx = pGCalId.indexOf('=');

        if ( idx != -1 ) {
            String gcalid = pGCalId.substring(idx+1);

            if ( gcalid != null && gcalid.trim().length() > 0 ) {
                StartActivity.gRestapi.reqGCal(gcalid,"MV.gCalView", this);
            }
            else {
                logger.info("empty gcal id");
            }
        }
        else {
            logger.warn("missing or incorrect format gcal id >"+pGCalId+"<");
        }
    }

    /*******/

    private String getStringResourceByName(String aString) {
        // Resolves a display string through resources by name. Null gives "". When no resource
        // matches, or getString throws, the input is returned unchanged, so callers always get
        // text back.
        Logger logger = new Logger(mClass, "getStringResourceByName");
        String packageName = getPackageName();

        if ( aString == null ) {
            return("");
        }
        String cleaned = aString;
        // Resource names cannot hold spaces or the right single quote, so both are removed first;
        // "About Us" looks up "AboutUs".
        cleaned = StrUtils.stripChar(cleaned, ' ');
        cleaned = StrUtils.stripChar(cleaned, '\u2019');       // single quote, apostrophe
        int resId = getResources().getIdentifier(cleaned, "string", packageName);
        // getIdentifier returns 0 when no resource of that name exists.
        if(resId == 0){
            return aString;
        }
        else{
            try {
                return getString(resId);
            } catch (Exception e) {
                logger.error("Exc: "+e.getMessage()+" resId "+resId+" return >"+aString+"<");
                return aString;
            }
        }
    }

    // we refresh out content from restapi

    private void modelRefresh() {
        // Refreshes from the server. The in-memory cache is cleared, checkCurrency requests the
        // defaults, and messages are requested when online. Cached messages are reloaded straight
        // away, so the panel is filled before the reply arrives.
        Logger logger = new Logger(mClass, "modelRefresh");

        MoCache.clearMemoryCache();

        checkCurrency(false);

        if (StartActivity.gRestapi == null) {
            logger.error("RestAPI is null");
        } else if (CheckNetworkState.isOnline(this)) {
            logger.info("Check for messages");
            StartActivity.gRestapi.reqMsgs(StartActivity.gAppCode, "MVA.modelRefresh", this);
        }
        loadMsgs("MVA.ModelRefresh");
    }

    /**********************************************************************************************
     * Reset the toolbar to display our background etc. Text is dark or light to allow visibility
     */
    private void setNavBar() {
        Logger logger = new Logger(mClass, "setNavBar");

        Window pWindow = this.getWindow();
        if (pWindow != null) {
            // Translucent status must be cleared and system bar backgrounds enabled for
            // setStatusBarColor to take effect.
            pWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            pWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            pWindow.setStatusBarColor(StartActivity.gNavBarColour);
        }

        Toolbar tb = findViewById(R.id.pv_toolbar);

        if ( tb != null ) {

            // The toolbar phone button is shown only when contacts belong in the nav bar. Its icon
            // is tinted black or white to match the toolbar text, and a tap opens MODEL8 or the
            // contact dialog depending on gUseModel8Contacts.
            Button pConUs = findViewById(R.id.pv_toolbar_but);
            if (pConUs != null) {
                if ( StartActivity.gShowContactUsInNavBar ) {
                    Drawable pDrawable = getDrawable(R.drawable.ic_local_phone_black_24dp);

                    if (StartActivity.gNavBarTextColour == Color.BLACK) {
                        pDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        pDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    }

                    pConUs.setBackground(pDrawable);

                    pConUs.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (StartActivity.gUseModel8Contacts) {
                                handleModel(getString(R.string.contactus), Model.MODEL8);
                            } else {
                                contactUsView();
                            }
                        }
                    });
                }
                else {
                    pConUs.setVisibility(View.GONE);
                }
            }
            else {
                logger.warn("unable to retrieve tb button");
            }

            if ( Dratavel.isFlavor("p_ballynahinch_st_patricks") ) {

            }
            else {
                if ( StartActivity.gUseSearchBar ) {

                }
                else {
                    String title = StrUtils.convertUTF8ToString(StartActivity.gAppFullName);
                    title = getStringResourceByName(title);

                    // The site is loaded from the persisted "site.ser" only when the global has
                    // not been set yet.
                    if ( StartActivity.gT5Site == null ) {
                        StartActivity.gT5Site = Persist.loadSite(StartActivity.gAppCode, "site.ser" );
                    }

                    if ( Dratavel.isFlavor("b_dublin_livedin") ) {
                        if ( StartActivity.gT5Site != null ) {
                            title = title + " - " + StartActivity.gT5Site.getSiteName();
                        }
                    }
                }
            }

            tb.setBackgroundColor(StartActivity.gNavBarColour);

	        // setSupportActionBar must run before getSupportActionBar can return this toolbar's
	        // action bar. The up arrow is turned off when the contact button occupies the toolbar.
	        setSupportActionBar(tb);
	        if (getSupportActionBar() != null ) {
                if (StartActivity.gShowContactUsInNavBar) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }
        }

        // The spinner is bound only if it has not been found yet. Styling its text is posted,
        // because the selected item view may not exist yet.
        if ( mAppSpinner == null ) {
            spinInit();
        }

        setSpinnerAppearance("setNavBar");
    }

    /**
     * Layout for style 0. It is a push-panel-first layout, with a four-button variant for the
     * parish flavor when there are exactly four items. Otherwise it is mv_style0_fd when
     * gFamilyButNoOfCols is 2, or the plain menu layout.
     */
    private void applyStyle0() {
        Logger logger = new Logger(mClass, "applyStyle0");
        // style 0
        if (StartActivity.gShowPushPanelFirstRow) {
            if (isParish()) {
                if ( StartActivity.gNoOfMenuItems == 4 ) {
                    logger.info("[" + StartActivity.gAppCode + "] Show mv_style1_pn1st_4but");
                    setContentView(R.layout.mv_style0_pn1stparish4but);
                } else {
                    setContentView(R.layout.mv_style0_pn1stparish);
                    logger.info("[" + StartActivity.gAppCode + "] Style " + StartActivity.gAppStyle + " Show 2Col, PN 1st mv_style0_pn1stparish");
                }
            } else {
                setContentView(R.layout.mv_style0_pn1st);
            }
        } else if (StartActivity.gFamilyButNoOfCols == 2) {
            setContentView(R.layout.mv_style0_fd);
        } else {
            setContentView(R.layout.menuview);
        }
    }

    /**
     * Layout for style 1. Several app codes map to their own layouts. Otherwise the choice depends
     * on whether the push panel comes first, on gFamilyButNoOfCols being 2, and on there being
     * exactly four menu items.
     */
    private void applyStyle1() {
        Logger logger = new Logger(mClass, "applyStyle1");

        // style 1
        if ( StartActivity.gAppCode.equals("b-tullylish-parish")) {
            logger.info("[" + StartActivity.gAppCode + "] Show mv_style12");
            setContentView(R.layout.mv_style12);
        } else if ( StartActivity.gAppCode.equals("b-magheradroll-parish")) {
            logger.info("[" + StartActivity.gAppCode + "] Show mv_style12");
            setContentView(R.layout.mv_style12);
        } else if ( StartActivity.gAppCode.equals("b-downpatrick-parish")) {
            logger.info("[" + StartActivity.gAppCode + "] Show mv_style12");
            setContentView(R.layout.mv_style12);
        } else if (StartActivity.gAppCode.equals("c-liatroim-fontenoys")) {
            setContentView(R.layout.mv_style1_liatroim);
        } else if (StartActivity.gAppCode.equals("c-ballynahinch-rfc")) {
            logger.info("[" + StartActivity.gAppCode + "] Show mv_style1_4but");
            setContentView(R.layout.mv_style1_4but);
        } else if (StartActivity.gAppCode.equals("b-mourne-pastoral-forum")) {
            logger.info("[" + StartActivity.gAppCode + "] Show mv_style1_mourne_pastoral");
            setContentView(R.layout.mv_style1_mourne_pastoral_forum);
        }
        else {
            // With the push panel first, one flavor and two app codes are pinned to
            // mv_style1_pn1st ahead of the column and item-count checks.
            if (StartActivity.gShowPushPanelFirstRow) {
                if ((Dratavel.isFlavor("s_ballymena_st_louis")) || (StartActivity.gAppCode.equals("s-ballymena-st-louis")) || StartActivity.gAppCode.equals("s-dungannon-st-patricks-academy") ) {
                    logger.info("Style "+StartActivity.gAppStyle+" St Louis - Show mv_style1_pn1st");
                    setContentView(R.layout.mv_style1_pn1st);
                }
                else if (StartActivity.gFamilyButNoOfCols == 2) {

                    logger.info("[" + StartActivity.gAppCode + "] Show mv_style1_pn1st_fd");
                    setContentView(R.layout.mv_style1_pn1st_fd);
                } else {
                    if ( StartActivity.gNoOfMenuItems == 4 ) {
                        logger.info("[" + StartActivity.gAppCode + "] Show mv_style1_pn1st_4but");
                        setContentView(R.layout.mv_style1_pn1st_4but);
                    } else {

                        logger.info("[" + StartActivity.gAppCode + "] style " + StartActivity.gAppStyle + " Show mv_style1_pn1st");
                        setContentView(R.layout.mv_style1_pn1st);
                    }
                }
            } else if (StartActivity.gFamilyButNoOfCols == 2) {
                logger.info("[" + StartActivity.gAppCode + " Style " + StartActivity.gAppStyle + " Show mv_style1_fd");
                setContentView(R.layout.mv_style1_fd);
            } else {
                if ( StartActivity.gNoOfMenuItems == 4 ) {
                    logger.info("[" + StartActivity.gAppCode + " Show mv_style1_pn1st_4but");
                    setContentView(R.layout.mv_style1_4but);
                }
                else {
                    logger.info("[" + StartActivity.gAppCode + " Style " + StartActivity.gAppStyle + " Show mv_style1");
                    setContentView(R.layout.mv_style1);
                }
            }
        }
    }

    /**
     * setContentView replaces the whole view tree, so every earlier view lookup, colour, size and
     * button set-up is lost. Callers therefore follow applyStyle with applyColours and
     * calcCellSizes, and in onResume also with addButtons.
     */
    private void applyStyle() {
        Logger logger = new Logger(mClass, "applyStyle");

        if ( StartActivity.gAppStyle == 0) {
            applyStyle0();
            return;
        }

        // One flavor or app code takes its own layout whatever its style.
        if (Dratavel.isFlavor("s_newry_our_ladys") || StartActivity.gAppCode.equals("s-newry-our-ladys") ) {
            setContentView(R.layout.ols_mv_style1);
        }
        else {
            if ( StartActivity.gAppStyle == 1 ) {
                applyStyle1();
                return;
            }
            else if (StartActivity.gAppStyle == 2) {
                setContentView(R.layout.mv_style2);

            } else if (StartActivity.gAppStyle == 3) {
                setContentView(R.layout.mv_style3);
                // Styles 3 and 11 force gShowPushPanelTBLine on for the rest of the run, so
                // onCreate shows the pn_sepline view.
                StartActivity.gShowPushPanelTBLine = true;
            } else if (StartActivity.gAppStyle == 11) {
                setContentView(R.layout.mv_style11);
                StartActivity.gShowPushPanelTBLine = true;
            } else {
                logger.error("[" + StartActivity.gAppCode + " Unexpected AppStyle " + StartActivity.gAppStyle);
            }

            mCurAppStyle = StartActivity.gAppStyle;
        }
    }

    /**
     * Called when the activity is first created; does the one-time initialisation.
     * @param 	savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be applied first, because every later step looks up views in it.
        // mMetrics is read before calcCellSizes and addButtons, which both use its width. Cached
        // messages are loaded after the messages request is sent, so the panel has content before
        // the reply arrives.
        Logger logger = new Logger(mClass, "onCreate");
        super.onCreate(savedInstanceState);

        mKeepActive = true;

        applyStyle();

        // A push colour of -1 means none is configured and falls back to black, as does tinting
        // turned off.
        if ( StartActivity.gEnablePushTinting) {
            if ( StartActivity.gPushTintColour != -1 ) {
                mTintColour = StartActivity.gPushTintColour;
            }
            else {
                mTintColour = Color.BLACK;
            }

            if ( StartActivity.gPushTitleColour != -1 ) {
                mTitleColour = StartActivity.gPushTitleColour;
            }
            else {
                mTitleColour = Color.BLACK;
            }
        }
        else {
            mTintColour = Color.BLACK;
            mTitleColour = Color.BLACK;
        }

        // The separator is hidden with INVISIBLE, so it still takes up its space in the layout.
        if ( !StartActivity.gShowPushPanelTBLine ) {
            View pTBLine = findViewById(R.id.pn_sepline);
            if ( pTBLine != null ) {
                pTBLine.setVisibility(View.INVISIBLE);
            }
            else {
                logger.warn("unable to find TB Line");
            }
        }
        else {
            View pTBLine = findViewById(R.id.pn_sepline);
            if ( pTBLine != null ) {
                pTBLine.setVisibility(View.VISIBLE);
                pTBLine.setBackgroundColor(Color.LTGRAY);
            }
            else {
                logger.warn("unable to find TB Line");
            }
        }

	    setNavBar();

        final boolean isClub365 = Restapi.isClub365();

        // Runs the app's first-time icon set-up, passing the result of Restapi.isClub365.
        StartActivity.firstTimeShowAppIcon(Utils.getContext(), isClub365, StartActivity.gAppCode);

	    applyColours();

        mMetrics = getApplicationContext().getResources().getDisplayMetrics();

        calcCellSizes();

        logger.info("[" + StartActivity.gAppCode + "]" + " AppStyle " + StartActivity.gAppStyle + " CW " + mCellWidth + " doubleCellSize " + mDoubleCellSize);

        // Built on the application context with the inner GestureListener; onTouch relies on it.
        gestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());

        // Request new messages
        String ac = StartActivity.gAppCode;

        if( ac != null && StartActivity.gRestapi != null) {
            if (CheckNetworkState.isOnline(this)) {
                StartActivity.gRestapi.reqMsgs(ac, "MVA.onCreate", this);
            }
        }
        else {
            logger.error("gAppCode or gRestapi is null");
        }


        loadMsgs("onCreate");

        addButtons();

        showHideArrows();
    }

    /**
     * Paints the screen background and, for style 1 only, the grid behind the buttons in the same
     * colour.
     */
    private void applyColours() {
	    RelativeLayout pRL = findViewById(R.id.menuview_rl);
	    if ( pRL != null ) {
	        pRL.setBackgroundColor(StartActivity.gMenuScreenBGColour);
        }

	    if ( StartActivity.gAppStyle == 1 ) {
            GridLayout pGL = findViewById(R.id.menu_gridlayout);
            if (pGL != null) {
                pGL.setBackgroundColor(StartActivity.gMenuScreenBGColour);
            }
        }
    }

    /**
     * Reports "enabled" only when the notification manager says notifications are on. A disabled
     * state or an exception keeps the default text.
     */
    private String notificationsStatus() {
        Logger logger = new Logger(mClass, "notificationsEnabled");

        String res = "disabled in device settings";

        try {
            NotificationManagerCompat pCompat = NotificationManagerCompat.from(this);
            if ( pCompat != null) {
                if (pCompat.areNotificationsEnabled()) {
                    res = "enabled";
                }
            }
        } catch (Exception pE) {
           logger.error("Exc: "+pE.getMessage());
        }

        return res;
    }

    /**
     * Computes button sizes in pixels. Styles 0 and 3 use a 10dp margin: at 1080 px wide and
     * density 3 the margin is 30, cells are (1080-90)/2 = 495 and double cells 1080-60 = 1020.
     * Style 2 uses three columns, one app code uses a fixed 12 px margin, and every other case
     * uses plain half-width cells.
     */
    private void calcCellSizes() {
        Logger logger= new Logger(mClass, "calcCellsize");

        int szToUse = mMetrics.widthPixels;

        int margin = (int) (10 * mMetrics.density);

        if ( StartActivity.gAppStyle == 0 ) {
            if (isParish()) {
                mCellHeight = mCellWidth = (szToUse - (margin * 3)) / 2;
                mDoubleCellSize = mMetrics.widthPixels - (margin * 2);
            }
            else {
                mCellHeight = mCellWidth = (szToUse - (margin * 3)) / 2;
                mDoubleCellSize = mMetrics.widthPixels - (margin * 2);
            }
        }
        else if ( StartActivity.gAppStyle == 3 ) {
            mCellHeight = mCellWidth = (szToUse - (margin * 3)) / 2;
            mDoubleCellSize = mMetrics.widthPixels - (margin * 2);
        }
        else if ( StartActivity.gAppStyle == 2 ) {
            // Three columns with 8 px taken off, and cells 1.2 times as tall as wide. At 1080 px
            // the width is (1080-8)/3 = 357 and the height 428, since the cast drops the fraction
            // of 428.4.
            mCellWidth = (szToUse - 8) / 3;
            mCellHeight = (int) (mCellWidth * 1.2);
            mDoubleCellSize = mMetrics.widthPixels - 4;
        }
        else if ( StartActivity.gAppCode.equals("b-mourne-pastoral-forum")) {
            mCellWidth = (szToUse - 36) / 2;
            logger.info("Parish: Margin 12 SW " + szToUse + " CW " + mCellWidth);
            mCellHeight = mCellWidth;
            mDoubleCellSize = mMetrics.widthPixels - 24;
        }
        else {
            // No margins: 1080 px gives 540 px cells and a 1080 px double cell.
            mCellHeight = mCellWidth = szToUse / 2;
            mDoubleCellSize = mMetrics.widthPixels;
        }
    }

    /**
     * Column (0 or 1) and row of the next button. addButtons resets them and prepButton's image
     * callback advances them.
     */
    int mCol = 0;
    int mRow = 0;

/**********************************************************************************************
 * Load the stored notifications and show the latest one that is not deleted
 */
    private void loadMsgs(String pOrigin) {
        Logger logger = new Logger(mClass, "loadMsgs");

        mNonDeletedNotifications = 0;
        mCurrentNotification = 0;

        // Loads the current app's stored notifications into CacheUtils before any entry is read.
        CacheUtils.loadNotifications(StartActivity.gAppCode, "MVA.loadMsgs");

        RelativeLayout pNotificationPanel = findViewById(R.id.notification_panel);
        mMetrics = getApplicationContext().getResources().getDisplayMetrics();

        int height = mMetrics.heightPixels;

        // With no cached notifications, nothing here touches the panel. Callers such as onResume
        // and the messages reply then call showNotification, which draws the empty state.
        if ( CacheUtils.getNotificationCount() != 0 ) {
            mCurrentEntry = CacheUtils.getNotificationLastEntry();
            // status 2 marks a deleted notification
            if ( mCurrentEntry!= null && mCurrentEntry.getValue().getStatus() == 2 ) {
                // Starts at the highest key and moves to lower keys while entries have status 2.
                // Example: keys 10, 20 and 30 with 30 deleted shows 20; if all are deleted the
                // walk ends at null.
                while (mCurrentEntry != null) {
                    if (mCurrentEntry.getValue().getStatus() == 2) {

                        mCurrentEntry = CacheUtils.getNotificationLowerEntry(mCurrentEntry.getKey());
                    } else {
                        break;
                    }
                }
            }

            // The cache's current entry is set before showNotification, which reads it back from
            // CacheUtils rather than from mCurrentEntry.
            if ( mCurrentEntry != null && mCurrentEntry.getValue().getStatus() != 2 ) {
                CacheUtils.setNotificationCurrentEntry(mCurrentEntry, "MVA.loadMsgs");
                showNotification();
            }
            else {
                // Every entry is deleted. Zeroing both counters makes showHideArrows treat both
                // arrows as inactive.
                logger.error(pOrigin+" No non-deleted notifications to show");
                mNonDeletedNotifications = 0;
                mCurrentNotification = 0;

                showHideArrows();
            }
        }
    }

    /**
     * The left arrow is active while mCurrentNotification is below mNonDeletedNotifications - 1,
     * and the right arrow while it is above 0. Example: 3 notifications at position 0 give an
     * active left arrow and an inactive right one. With push style 2 an inactive arrow stays
     * visible with its inactive image and no tint; otherwise it is made INVISIBLE.
     */
    private void showHideArrows() {
        Logger logger = new Logger(mClass, "showHideArrows");

        ImageView pLeftArrow = findViewById(R.id.pv_leftArrow);
        if ( pLeftArrow != null ) {
            if ( mCurrentNotification < (mNonDeletedNotifications-1) ) {
                if (StartActivity.gUsePushStyle2) {
                    pLeftArrow.setImageResource(R.drawable.pnleftactive);
                    if ( StartActivity.gEnablePushTinting) {
                        pLeftArrow.setColorFilter(mTintColour);
                    } else {
                        pLeftArrow.setColorFilter(null);
                    }
                }
                pLeftArrow.setVisibility(View.VISIBLE);
            }
            else {
                if (StartActivity.gUsePushStyle2) {
                    pLeftArrow.setImageResource(R.drawable.pnleftinactive);
                    pLeftArrow.setVisibility(View.VISIBLE);
                    pLeftArrow.setColorFilter(null);
                }
                else {
                    pLeftArrow.setVisibility(View.INVISIBLE);
                }
            }
        }
        else {
            logger.error("leftArrow is null");
        }

        ImageView pRightArrow = findViewById(R.id.pv_rightArrow);
        if ( pRightArrow != null ) {
            if ( mCurrentNotification > 0 ) {
                if (StartActivity.gUsePushStyle2) {
                    pRightArrow.setImageResource(R.drawable.pnrightactive);
                    if ( StartActivity.gEnablePushTinting) {
                        pRightArrow.setColorFilter(mTintColour);
                    }
                }
                pRightArrow.setVisibility(View.VISIBLE);
            }
            else {
                if (StartActivity.gUsePushStyle2) {
                    pRightArrow.setImageResource(R.drawable.pnrightinactive);
                    pRightArrow.setVisibility(View.VISIBLE);
                    pRightArrow.setColorFilter(null);
                }
                else {
                    pRightArrow.setVisibility(View.INVISIBLE);
                }
            }
        }
        else {
            logger.error("rightArrow is null");
        }
    }

    /** Fills the notification panel with the current notification */

    private void showNotification() {
        // Position and count come from CacheUtils, and the entry drawn is the cache's current
        // entry. Callers must set that entry first, as loadMsgs, showNextNotification,
        // showPreviousNotification and onDelete do.
        Logger logger = new Logger(mClass, "showNotification");
        mCurrentNotification = CacheUtils.getNotificationPosition(mCurrentEntry);
        mNonDeletedNotifications = CacheUtils.getNotificationCount();

        Notification pNotification;
        if (mNonDeletedNotifications != 0) {
            mCurrentEntry = CacheUtils.getNotificationCurrentEntry();
        } else {
            mCurrentEntry = null;
        }

        TextView pTitle = findViewById(R.id.pv_notificationtitle);
        if (pTitle != null) {
            StartActivity.setDefaultBoldFont(pTitle);
            pTitle.setTextColor(mTitleColour);
        } else {
            logger.error("Unable to retrieve title for notification panel");
        }

	    ScrollableWebView pView=findViewById(R.id.pv_notificationtextwv);
	    if ( pView == null ) {
	    	logger.error("Style has missing field for pv_notificationtextwv");
	    }
	    else {
	    	// This activity receives the view's callbacks in eventReceived, where a "DoubleTap"
	    	// reference opens the push detail screen.
	    	pView.setCallBack(this);

            pView.setVerticalScrollBarEnabled(true);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                pView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                    }
                });
            }
   		 }

        TextView pTS = findViewById(R.id.pv_notificationtimestamp);
        if (pTS != null) {
            StartActivity.setDefaultFont(pTS);
        }

        // Arrows are updated only after position and count have been refreshed above.
        showHideArrows();

        if (mCurrentEntry != null) {
            pNotification = mCurrentEntry.getValue();
        } else {
            pNotification = null;
        }
        ImageView pDeleteView = findViewById(R.id.pv_deletenotification);

        ImageView pIVMultiple = findViewById(R.id.pv_multiple);
        if ( pIVMultiple != null ) {
            // The other-app marker is shown whenever any app has been flagged with new messages.
            if (StartActivity.gOtherAppsWithNewMsgs != null) {
                logger.info("showOther, msg >Another connected school has a new message. Click on the red badge icon to change to the school.< otherAC >" + StartActivity.gOtherAppsWithNewMsgs.getAppCode() + "<");
                pIVMultiple.setVisibility(View.VISIBLE);
                if (StartActivity.gOtherAppsWithNewMsgs.getAppCode().equals(StartActivity.gAppCode)) {
                } else {
                }
            } else {
                pIVMultiple.setVisibility(View.INVISIBLE);
            }
        }
        else {
            logger.warn("Unable to retrieve showOther object, style "+StartActivity.gAppStyle);
        }

        // Title, timestamp and delete icon are made visible again here, because an earlier empty
        // render may have hidden them.
        if (pNotification != null) {
            if (pTitle != null) {
                pTitle.setVisibility(View.VISIBLE);
            }
            if (pTS != null) {
                pTS.setVisibility(View.VISIBLE);
            }

            if ( pDeleteView != null ) {
                pDeleteView.setVisibility(View.VISIBLE);
                if ( StartActivity.gEnablePushTinting) {
                    pDeleteView.setColorFilter(mTintColour);
                }
            }
        }

        if (pNotification != null) {
            if (pTitle != null) {
                pTitle.setText(pNotification.getTitle());
            } else {
                logger.error("Title not retrieved");
            }
        } else {
            // Empty state: a fixed no-notifications string, no delete icon, blank web content, and
            // a hidden timestamp.
            if (pTitle != null) {
                pTitle.setText(R.string.NoNotifications);
            } else {
                logger.error("Title not retrieved");
            }

            if ( pDeleteView != null ) {
                pDeleteView.setVisibility(View.GONE);
            }
        }

        String pContent;
        // Escaped quotes are stripped before the HTML is loaded into the web view.
        if (pNotification != null) {
            pContent = pNotification.getMessage();
            pContent = StrUtils.stripEscapedQuotes(pContent);
        } else {
            pContent = "";
        }

	    if ((pNotification != null) && (pView != null)) {
            pView.loadDataWithBaseURL(null, pContent, "text/html; charset=utf-8", "UTF-8", null);
	    }
	    else if ( pView != null ) {
            pContent = "";
            pView.loadData(pContent, "text/html; charset=utf-8", "UTF-8");
        }
        else {
            logger.error("Notification is null");
        }

        // The timestamp is the date and the time on two lines, in the tint colour.
        if (pNotification != null && pTS != null) {
            pTS.setText(pNotification.getDate() + "\n" + pNotification.getTime());
            pTS.setTextColor(mTintColour);
        }
        else if ( pTS != null ) {
            pTS.setVisibility(View.GONE);
        }
    }

    /**
     * Moves to the nearest lower key whose status is not 2. The loop ends on such an entry or on
     * null; with none found, the panel stays on the current entry.
     */
    private void showNextNotification() {
        Logger logger = new Logger(mClass, "showNextNotification");
        Map.Entry<Long, Notification> entry = mCurrentEntry;
        while (entry != null) {
            entry = CacheUtils.getNotificationLowerEntry(entry.getKey());
            if ( entry != null ) {
                if (entry.getValue().getStatus() == 2) {
                    continue;
                }
                else {
                    break;
                }
            }
        }

        if ( entry != null ) {
            mCurrentEntry = entry;
            CacheUtils.setNotificationCurrentEntry(entry, "MV.showNext");
            showNotification();
            return;
        }
        else {
            logger.info("Failed to retrieve PreviousEntry");
        }
    }

    /** Called when the user clicks on the left/right arrows at the bottom of the notification panel */

    private void showPreviousNotification() {
        // Mirror of showNextNotification using higher keys. With no non-deleted higher entry, the
        // panel stays as it is.
        Logger logger = new Logger(mClass, "showPrevNotification");
        Map.Entry<Long, Notification> entry = mCurrentEntry;

        while (entry != null) {
            entry = CacheUtils.getNotificationHigherEntry(entry.getKey());

            if ( entry == null ) {
                logger.info("null entry");
            }
            if ( entry != null ) {
                if (entry.getValue().getStatus() == 2) {
                    continue;
                }
                else {
                    break;
                }
            }
        }
        if ( entry != null ) {

            mCurrentEntry = entry;
            CacheUtils.setNotificationCurrentEntry(entry, "MV.showPrev");

            showNotification();
            return;
        }
        else {
            logger.info("Failed to retrieve NextEntry");
        }
    }

    /** Called when the user clicks on the push/expand button of notification panel */

    public void onExpand(View pV) {
        Logger logger = new Logger(mClass, "onExpand");

        if (mCurrentEntry == null) {
            logger.warn("Nothing to expand");
            return;
        }

        pushView();
    }

    /**
     * Switches to the app flagged as having new messages. The summary is looked up again by its
     * code through getApp before changeToApp runs, and a code with no match is only logged.
     */
    public void clickShowOtherApp(View pV) {
        Logger logger = new Logger(mClass, "clickShowOtherApp");

        logger.info("CALLED");

        if ( StartActivity.gOtherAppsWithNewMsgs != null ) {
            AppSummary pOtherApp = StartActivity.gOtherAppsWithNewMsgs;

            String ac = pOtherApp.getAppCode();
            if (ac != null) {
                pOtherApp = StartActivity.getApp(ac,                 "MVA.clickOther");

                if ( pOtherApp == null ) {
                    logger.error("No matching app for >"+ac+"<");
                }
                else {
                    logger.info("CLICKED SHOW OTHER APP >"+ac+"<");

                    keepActive(true, "clickShowOtherApp");
                    changeToApp(pOtherApp);
                }
            }
            else {
                logger.error("ac is null");
            }
        }
        else {
            logger.error("gOtherAppsWithNewMsg is null");
        }
    }

    /**
     * Marks the shown entry deleted (status 2) and saves the cache at once so the deletion
     * persists. It then prefers the nearest lower non-deleted key and falls back to the nearest
     * higher one. Example: with keys 10, 20 and 30, deleting 20 shows 10; if 10 is already
     * deleted, it shows 30.
     */
    public void onDelete(View pV) {
        Logger logger = new Logger(mClass, "onDelete");

        if (mCurrentEntry == null) {
            logger.info("Nothing to delete");
            return;
        }

        mCurrentEntry.getValue().setStatus(2);
        CacheUtils.saveNotifications(StartActivity.gAppCode, "MV.onDelete");

        Map.Entry<Long, Notification> entry = mCurrentEntry;

        while (entry != null) {
            entry = CacheUtils.getNotificationLowerEntry(entry.getKey());
            if ( entry != null ) {
                if (entry.getValue().getStatus() == 2) {
                    continue;
                }
                else {
                    break;
                }
            }
        }

        if (entry != null) {
            mCurrentEntry = entry;
            CacheUtils.setNotificationCurrentEntry(entry, "MV.onDelete");
            showNotification();
            return;
        } else {
            Map.Entry<Long, Notification> entryUpper;

            entry = mCurrentEntry;
            while (entry != null) {

                entry = CacheUtils.getNotificationHigherEntry(entry.getKey());
                if (entry != null) {
                    if (entry.getValue().getStatus() == 2) {
                        continue;
                    }
                    else {
                        break;
                    }
                }
            }

            entryUpper = entry;

            if ( entryUpper != null ) {
                mCurrentEntry = entryUpper;
                CacheUtils.setNotificationCurrentEntry(entryUpper, "MV.onDelete");

                showNotification();
                return;
            } else {
                // When neither direction has a live entry, the panel is redrawn without changing
                // the cache's current entry.
                logger.warn("No more notifications to show");
		        showNotification();

	    	    return;
            }
        }
    }

    /**********************************************************************************************
     * Data for the info screen shown when About is selected from the action bar
     */

    static ArrayList<String> mAboutKeys;
    static ArrayList<String> mAboutValues;

    /**
     * Keeps mAboutKeys and mAboutValues the same length, so index i of one pairs with index i of
     * the other in InfoActivity.
     */
    private void addAbout(String pKey, String pValue) {
        mAboutKeys.add(pKey);
        mAboutValues.add(pValue);
    }

    /**
     * Rebuilds the About rows from scratch each time. An exception anywhere in the try stops the
     * build and keeps the rows gathered so far.
     */
    private void getAboutData() {
        Logger logger = new Logger(mClass, "getAbout");

        mAboutKeys=new ArrayList<String>();
        mAboutValues=new ArrayList<String>();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int pPIVersion = pInfo.versionCode;
            String pVersName = pInfo.versionName;

            StartActivity.gHandsetId = StartActivity.getPhoneId(StartActivity.gAppCode, "MVA.getAbout1");

            String lang = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();

            // Diagnostic lines with the stored version of the defaults, profile, prayers,
            // assistance and each numbered model.
            String pDiag1 = "D "+StartActivity.gModel.mDefaultsVersion+" C "+StartActivity.gModel.mProfileVersion+" P "+StartActivity.gModel.mPrayersVersion+" A "+StartActivity.gModel.mAssistanceVersion;
            String pDiag2 = "M1 "+StartActivity.gModel.mModel1Version+" M2 "+StartActivity.gModel.mModel2Version+" M3 "+StartActivity.gModel.mModel3Version+" M4 "+StartActivity.gModel.mModel4Version;
            String pDiag3 = "M5 "+StartActivity.gModel.mModel5Version+" M6 "+StartActivity.gModel.mModel6Version+" M7 "+StartActivity.gModel.mModel7Version+" M8 "+StartActivity.gModel.mModel8Version;
            String pDiag4 = "M9 "+StartActivity.gModel.mModel9Version+" M10 "+StartActivity.gModel.mModel10Version+" M11 "+StartActivity.gModel.mModel11Version+" M12 "+StartActivity.gModel.mModel12Version+" AB "+StartActivity.gModel.mSrcSettingsVersion;


            addAbout("Support Email", "support@" + "appvendor.example");
            addAbout("Website", "www." + "appvendor.example");
            addAbout("----", "");
            addAbout("App Version:", pVersName);

            if ( Dratavel.isOCPM() || Dratavel.isLivedIn() ) {
                addAbout("Registration:", Model.getRegCode());
            }

            if (StartActivity.gApps != null) {
                for (Map.Entry<String, AppSummary> entry : StartActivity.gApps.entrySet()) {
                    String phoneId = StartActivity.getPhoneId(entry.getValue().getAppCode(), "MVA.aboutData2");
                    if (phoneId == null) {
                        phoneId = "";
                    }

                    // Each app row carries a key "9922-<phone id>-<numeric prefix>" and, in
                    // brackets, the number of tags saved for that app. The current app is marked
                    // "(Curr)".
                    String keyPre = "9922" + "-" + phoneId + "-" + getPrefixAsNumeric(entry.getValue().getPrefix());
                    String itemAC = entry.getValue().getAppCode();

                    List<String> selections = null;
                    int selCount = 0;
                    selections = Persist.loadSelected(itemAC, "tags.ser");

                    if ( selections != null ) {
                        selCount = selections.size();
                        logger.info("AC >"+itemAC+"< Tags >"+selections+"<");
                    }

                    logger.info("Key >" + entry.getKey() + "<Value >" + entry.getValue().getAppName() + "<");

                    if (itemAC.equals(StartActivity.gAppCode)) {
                        addAbout("App: ", entry.getValue().getAppName() + "," + keyPre + " [" + selCount + "] (Curr)");
                    } else {
                        addAbout("App: ", entry.getValue().getAppName() + "," + keyPre + " [" + selCount + "]");
                    }
                }
            }

            addAbout("----", "");
            addAbout("Model:", Build.MODEL);
            addAbout("OS Name:", "Android");
            addAbout("OS SDK:", ""+Build.VERSION.SDK_INT);
            addAbout("----", "");
            addAbout("Language:", lang);
            addAbout("Country:", country);
        	addAbout("----", "");
	        addAbout("UT:", ""+StartActivity.gUserTypes);

	        String fid = StartActivity.getDataForAC(StartActivity.gAppCode, "FID");
	        if ( fid != null ) {
	            addAbout("FD:", fid);
            }

            addAbout("----", "");
            addAbout("Diag1", pDiag1);
            addAbout("Diag2", pDiag2);
            addAbout("Diag3", pDiag3);
            addAbout("Diag4", pDiag4);
            addAbout("Build",  pInfo.versionCode +" ");
            addAbout("Notifications",  notificationsStatus());

        } catch (Exception e) {
            logger.warn("Exc: " + e.getMessage());
        }
    }

    /**
     * Replaces each prefix character with Character.getNumericValue: digits stay as they are,
     * letters become 10 to 35, and other characters become -1. Example: "ab1" gives "10111". A
     * null prefix gives an empty string.
     */
    private String getPrefixAsNumeric(String pPrefix) {
        Logger logger = new Logger(mClass, "getPrefixAs");
        int len = 0;
        String input = null;

        if ( pPrefix != null ) {
            len = pPrefix.length();
            input = pPrefix;
        }

        StringBuilder pBuf = new StringBuilder();
        for ( int i=0; i<len; i++ ) {
            pBuf.append(Character.getNumericValue(input.charAt(i)));
        }

        logger.info("Prefix >"+pPrefix+"< buf >"+pBuf.toString()+"<");

        return pBuf.toString();
    }

    /**
     * For two flavors the profile is reached through pre-registration. Otherwise the selections
     * are requested with mOnCatsForSend false and mSelRequested true, so the reply in
     * onRestapiResult opens the profile screen. When offline, a toast explains why nothing
     * happens.
     */
    private void showProfileScreen() {
        Logger logger = new Logger(mClass, "showProfileScr");
        logger.info("Called");

        keepActive(true, "showProfileScr");


        Intent intent = new Intent();

        if ( Dratavel.isFlavor("b_dublin_ocpm") || Dratavel.isFlavor("b_dublin_livedin")) {
            logger.info("go to prereg Screen");
            intent.setClass(this, PreRegistrationViewActivity.class);
            startActivity(intent);
            return;
        } else {
            logger.info("Request T2 Categories");
        	if ( StartActivity.gRestapi != null && CheckNetworkState.isOnline(this)) {
                mOnCatsForSend = false;
                mSelRequested = true;

                if (CheckNetworkState.isOnline(this)) {
                    StartActivity.gRestapi.reqSelections(StartActivity.gAppCode, "MVA.showProfile", this);
                }
        	}
        	else {
        		logger.error("StartActivity.gRestapi is null");
                Toast.makeText(this, "No network connection available, hence cannot change profile at this time", Toast.LENGTH_LONG).show();
	        }
        }

    }

    private void changeToLicenseScreen() {
        Logger logger = new Logger(mClass, "changeToLicenseScreen");
        logger.info("Called");

        keepActive(true, "change2LicenseScr");

        Intent intent = new Intent();
        intent.setClass(this, LicenseActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target in the task and
        // finishes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Opens the profile screen with a "caller" extra naming this menu.
     */
    private void changeToProfileScreen(String pCaller) {
        Logger logger = new Logger(mClass, "changeProfileScr");

        keepActive(true, "change2ProfileScr");

        logger.info("Called by " +pCaller);

        Intent intent = new Intent();
        intent.putExtra("caller", "menuview");
        intent.setClass(this, ProfileViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the action bar menu. Each branch that leads to another screen sets keepActive
        // before starting it, so onStop does not close the task.
        Logger logger = new Logger(mClass, "OnOptionsItemsSelected");
        logger.info("Clicked");

        int id = item.getItemId();

        Intent intent;

        switch (id) {

            case R.id.menulicense:
                logger.info("Menu License pressed");
                changeToLicenseScreen();
                return true;

            // Clears the cached notifications before opening LicenseActivity, and does so without
            // FLAG_ACTIVITY_CLEAR_TOP, unlike the license entry.
            case R.id.menuapps:
            	keepActive(true, "R.id.menuapps");
                intent = new Intent();

        		CacheUtils.initNotifications();
	            intent.setClass(this, LicenseActivity.class);
                startActivity(intent);
                return true;

            case R.id.menunotify:
            	showSend();
                return true;

            case R.id.menuprivacy:
                privacyView();
                return true;

            case R.id.menurefresh:
                logger.info("Menu refresh pressed");
            	keepActive(true, "R.id.refresh");
            	modelRefresh();
                return true;

            case R.id.menuprofile:
                logger.info("Menu Profile pressed");
                showProfileScreen();
                return true;

            // The About rows are built first and passed on as parallel key and value lists.
            case R.id.menuabout:
                getAboutData();
                keepActive(true, "R.id.menuabout");

                intent = new Intent();
                intent.setClass(this, InfoActivity.class);
                intent.putExtra("title", getString(R.string.AboutApp));
                intent.putStringArrayListExtra("keys", mAboutKeys);
                intent.putStringArrayListExtra("values", mAboutValues);
                startActivity(intent);

                return true;

            case R.id.menucontact:
                logger.info("Menu contact pressed "+StartActivity.gUseModel8Contacts);

                if ( StartActivity.gUseModel8Contacts ) {
                    handleModel(getString(R.string.contactus), Model.MODEL8);
                }
                else {
                    contactUsView();
                }

                return true;

            // invalidateOptionsMenu makes onCreateOptionsMenu run again, which swaps the visible
            // show and hide icon entries.
            case R.id.menushowicon:
                logger.info("Menu show Icon ");
                StartActivity.changeAppIcon(Utils.getContext(), true, StartActivity.gAppCode, "MVA.showIcon");
                Toast.makeText(this, getString(R.string.showingIcon), Toast.LENGTH_LONG).show();
                invalidateOptionsMenu();
                return true;

            case R.id.menuhideicon:
                logger.info("Menu hide Icon ");
                StartActivity.changeAppIcon(Utils.getContext(), false, StartActivity.gAppCode, "MVA.hideIcon");
                Toast.makeText(this, getString(R.string.hidingIcon), Toast.LENGTH_LONG).show();
                invalidateOptionsMenu();
                return true;

            default:
                logger.warn("Unhandled Menu option: " + item.getItemId());
                return super.onOptionsItemSelected(item);
        }
    }

    /** Our custom backpress handler: for front screen type 2 the first press warns, the second exits */

    @Override
    public void onBackPressed() {
        Logger logger = new Logger(mClass, "onBackPressed");

        // Any other front screen type consumes the press without any action.
        if ( StartActivity.gFrontScreenType == 2 ) {
            if (++mBackPressedCount == 1) {
                Toast.makeText(this, getString(R.string.str_exit), Toast.LENGTH_SHORT).show();
                return;
            } else {
                // The second press ends the whole process, not just this activity.
                System.exit(0);
            }
        }
    }

    public void onBackClick(View v) {
        Logger logger = new Logger(mClass, "onBackClick");
        finish();
    }

    /**
     * Cancelling a dialog that reports to this activity ends the working indicator and closes the
     * screen.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        StartActivity.workFinished();
        finish();
    }


    /**
     * Binds the toolbar spinner. The layout may lack it, in which case only a warning is logged.
     */
    private void spinInit() {
        Logger logger = new Logger(mClass, "spinInit");

        mAppSpinner = findViewById(R.id.pv_toolbar_spinner);
        if ( mAppSpinner != null ) {
            mAppList = StartActivity.getAppNames(StartActivity.gAppCode, false);
            mAppAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, mAppList);
            mAppAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mAppSpinner.setAdapter(mAppAdapter);
            // Registering this activity means the spinner's first selection after layout also
            // reaches onItemSelected, which the null mLastAC check absorbs.
            mAppSpinner.setOnItemSelectedListener(this);
        }
        else {
            logger.warn("["+StartActivity.gAppCode+"] TB Spinner not found, Thd "+Thread.currentThread().getName());
        }
    }

    /**
     * The menu resource is chosen by flavor and by whether contacts sit in the nav bar; the rest
     * of the method adjusts visibility. Icons are tinted to the nav bar text colour at alpha 204
     * of 255, about 80 percent, except in one flavor.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger logger = new Logger(mClass, "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater pInflater = getMenuInflater();

        if ( Dratavel.isOCPM() || Dratavel.isLivedIn() ) {
            pInflater.inflate(R.menu.preferences_livedin, menu);
        } else {
            if ( StartActivity.gShowContactUsInNavBar ) {
                pInflater.inflate(R.menu.preferences_contacts, menu);
            }
            else {
                pInflater.inflate(R.menu.preferences, menu);
            }
        }

        if ( Dratavel.isFlavor("p_ballynahinch_st_patricks") ) {
            // dont tint
        }
        else {
            MenuTint.on(menu).setMenuItemIconColor(StartActivity.gNavBarTextColour).setMenuItemIconAlpha(204).apply(this);
        }
        MenuItem pAppsMenuItem = menu.findItem(R.id.menuapps);
        if (pAppsMenuItem != null) {
            // The apps entry is meant for picker builds only; elsewhere it is disabled and hidden.
            if (!Restapi.isPicker())
            {
                pAppsMenuItem.setEnabled(false);
                pAppsMenuItem.setVisible(false);
            }
        }

        MenuItem pNotifyMenuItem = menu.findItem(R.id.menunotify);
        if (pNotifyMenuItem != null) {
            if ( StartActivity.currAppSendEnabled() )
            {
                pNotifyMenuItem.setVisible(true);
            }
            else
            {
                pNotifyMenuItem.setVisible(false);
            }
        }
        else {
            logger.error("Not notifyMenuItem");
        }

        MenuItem pLicenseMenuItem = menu.findItem(R.id.menulicense);
        if (pLicenseMenuItem != null) {
            if ( StartActivity.gLicenseEnabled )
            {
                pLicenseMenuItem.setVisible(true);
            }
            else
            {
                pLicenseMenuItem.setVisible(false);
            }
        }

        MenuItem pShowIconMenuItem = menu.findItem(R.id.menushowicon);
        MenuItem pHideIconMenuItem = menu.findItem(R.id.menuhideicon);

        // Apps that are not white-label never offer the icon toggles. White-label apps offer the
        // opposite of the icon's current state, and only when an alternate icon theme exists. Both
        // paths rebind and restyle the spinner.
        boolean isWhiteLabel = Restapi.isWhiteLabelAC(StartActivity.gAppCode);
        if ( !isWhiteLabel ) {
            if (pShowIconMenuItem != null) {
                pShowIconMenuItem.setVisible(false);
            }
            if (pHideIconMenuItem != null) {
                pHideIconMenuItem.setVisible(false);
            }

            spinInit();
            setSpinnerAppearance("onCreateOptionsMenu");
        }
        else {
            spinInit();
            setSpinnerAppearance("onCreateOptionsMenu2");

            boolean hasAlternate = StartActivity.hasIconTheme();

        	if( pShowIconMenuItem != null && pHideIconMenuItem != null ) {
        		if ( hasAlternate ) {
        			if ( !StartActivity.appIconHidden() ) {
        				logger.info("showing Icon");
        				pShowIconMenuItem.setVisible(false);
        				pHideIconMenuItem.setVisible(true);
			        }
			        else {
        				logger.info("hiding Icon");
        				pShowIconMenuItem.setVisible(true);
        				pHideIconMenuItem.setVisible(false);
			        }
		        }
		        else {
        			pShowIconMenuItem.setVisible(false);
        			pHideIconMenuItem.setVisible(false);
		        }
	        }
        	else {
        		logger.warn("No showAppMenuIcon");
	        }
        }

        return true;
    }

/**
 * Sets up the search view when the search bar is in use, otherwise hides it
 * @param pMenu 							Menu
 * @return									boolean
 */

	private final int mMaxSearchWidth = 440;

	/**
	 * Configures the search field on each menu preparation. It is hidden unless gUseSearchBar is
	 * set; otherwise it is expanded, limited to mMaxSearchWidth pixels and given the configured
	 * hint.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {
		super.onPrepareOptionsMenu(pMenu);
		Logger logger = new Logger(mClass, "onPrepareOptionsMenu");

        MenuItem pItem = pMenu.findItem(R.id.mv_search);
        if (pItem != null) {
            final SearchView seView = (SearchView) pItem.getActionView();
            if (seView != null) {

                if (!StartActivity.gUseSearchBar) {
                    seView.setVisibility(View.INVISIBLE);
                } else {
                    seView.setIconifiedByDefault(false);
                    pItem.expandActionView();
                    seView.setMaxWidth(mMaxSearchWidth);

                    seView.setQueryHint(StartActivity.gSearchHintText);

                    seView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {

                            // After the search runs, the query and focus are cleared so the field
                            // is ready for the next one.
                            doSearch(query);

                            seView.setQuery("", false);
                            seView.clearFocus();

                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            if (newText == null) {
                                logger.warn("newText is nULL");
                            }

                            // Emptying the field also drops focus and hides the keyboard.
                            if (newText.trim().length() == 0) {
                                seView.clearFocus();
                                closeKeyboard();
                            }

                            return true;
                        }
                    });
                }
            } else {
                logger.error("SearchView is null");
            }
        }

        return true;
    }

	/**
	 * hideSoftInputFromWindow needs a window token, so nothing happens when no view has focus.
	 */
	private void closeKeyboard() {
        InputMethodManager pMgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View pFocus = this.getCurrentFocus();
        if ( pFocus != null ) {
            pMgr.hideSoftInputFromWindow(pFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /******************* TRIM MEM *******************/

    @Override
	public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /********** DIALOG ************/

    private void showAsPdf(String pFile) {
        // Opens the given path or URI in MuPDFActivity with ACTION_VIEW.
        Uri pUri = Uri.parse(pFile);

        Intent intent = new Intent();
        intent.setClass(this, MuPDFActivity.class);

        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setData(pUri);
        startActivity(intent);

    }

    /********     ***************/

	@Override
	public void eventReceived(int step, String reference, String name) {
        // Callback from the web view and from download work. "DoubleTap" opens the push detail
        // screen. Otherwise reference is a file: a step above 99 means complete and opens it as a
        // PDF, a negative step means failure, and steps 0 to 99 are ignored.
        Logger logger = new Logger(mClass, "eventReceived");

        if ( reference.equals("DoubleTap")) {
            pushView();
            return;
        }

        String file = reference;

        if ( step > 99 ) {
			StartActivity.gCache = null;
            StartActivity.workFinished();

			try {
                showAsPdf(file);
			} catch (Exception e) {
                logger.error( "Exc: "+e.getMessage()+" file >"+file+"<");
                e.printStackTrace();
				StartActivity.workFinished();
			}
		}
		else if ( step < 0 ) {
            StartActivity.workFinished();

            logger.warn("Failed to retrieve "+file+" completeness "+step);
            Toast.makeText(this, getString(R.string.notavailable), Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Lets the user pick an app through a chooser; the message/rfc822 type narrows the list to
     * apps that handle email.
     */
    private void sendEmail() {
        String[] to = {StartActivity.gAppContactEmail};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, "Send email"));
    }

    @Override
    public void onRestapiResult(int pRequestCode, int pResult, JSONObject pJson) {
        Logger logger = new Logger(mClass, "onRestapiRes");

        // Dispatches REST replies by request code: 15 carries a model whose index is in the JSON,
        // 10 messages, 13 a dynamic model, and 11 and 23 selections. 24 and 27 are ignored.
        switch (pRequestCode) {
        	case 15:            // model json
                int modelIdx = -1;
        	    // optInt returns 0 when the key is missing, so a reply without "modelIdx" is
        	    // treated as model 0. A null reply stays -1 and is rejected below.
        	    if ( pJson != null ) {
                    modelIdx = pJson.optInt("modelIdx");
                }
				logger.info("GetModel modIdx "+modelIdx);

				// Only indices 0 to TOTALMODELS-1 can index gModelJson; anything else is logged.
				if ( modelIdx >= 0 && modelIdx < Model.TOTALMODELS ) {

        			String result = StartActivity.gModelJson[modelIdx];

        			String modelName = Model.getModelName(modelIdx);

        			// Defaults are validated, cached and then loaded. loadAppDefaults reports
        			// whether the activity must be recreated.
        			if ( modelIdx == Model.MODELDEFAULTS ) {             // defaults
					    if (Model.isValidDefaults(result,"MVA.onRest")) {
                            MoCache.getInstance().saveToCache(StartActivity.gAppCode, result, modelName);

				            // reset ONLY if changed
                            boolean restart = false;
                            // After an app switch, the defaults version is reset before loading,
                            // and the new app's style, colours, cell sizes and profile settings
                            // are applied.
                            if ( mChangedAC ) {
                                StartActivity.gModel.resetDefaultsVersion();
                            }
                            restart = Model.getInstance().loadAppDefaults("MVA.getModel");

                            if ( mChangedAC ) {
                                logger.info("Update App Style to "+StartActivity.gAppStyle);

                                applyStyle();
                                applyColours();
                                calcCellSizes();

                                StartActivity.loadProfileSettings("MVA.onRestapiRes");
                            }

                            // Updates are requested only after a valid defaults reply has been
                            // loaded.
                            StartActivity.gRestapi.reqModel(StartActivity.gAppCode, "json/updates.json", "mva.getModel", this);

                            // recreate runs onCreate again, rebuilding the screen under the new
                            // defaults.
                            if (restart) {
                                recreate();
                            }
                        }
				        else {

                            String js = "EMPTY JSON";
                            if ( result != null ) {
                                int len = result.length();
                                // Only the first 100 characters of invalid content are logged: a
                                // 250-character reply logs 100, and a 40-character one logs all
                                // 40.
                                int show = 100;
                                if (len <= show ) {
                                    show = len;
                                }
                                js = result.substring(0, show);
                            }

					        logger.warn("Invalid Model content >"+modelIdx+"< name >"+modelName+"< json >"+js+"<");
				        }
				    }
				    else if ( modelIdx == Model.MODELUPDATES ) {        // updates
                        // Updates are cached and then applied to the model for the current app.
                        MoCache.getInstance().saveToCache(StartActivity.gAppCode, result, modelName);
					    Model.getInstance().applyUpdates(result, StartActivity.gAppCode);
				    }
				    else {

				        logger.info("Other Model "+modelIdx);
					    MoCache.getInstance().saveToCache(StartActivity.gAppCode, result, modelName);

					    // Any other model is cached and opened as a choice list under the caption
					    // saved by handleModel. A model that fails to load shows a toast instead.
					    mCurrModel = Model.loadModel(modelIdx);
					    if ( mCurrModel != null ) {
                            choiceView(mCurrCaption, mCurrModel);
                        }
					    else {
                            Toast.makeText(this, "No network connection, hence no Content is available at this time", Toast.LENGTH_LONG).show();
                        }
				    }
				}
				else {
        	        logger.error("["+StartActivity.gAppCode+"] unexpected modidx >"+modelIdx);
        	      }
        	    break;

        	// Reloads the cached messages and redraws the panel, which shows the empty state when
        	// there are none.
        	case 10:              // messages
        	    logger.info("Get_MSGS - show notifications ");
        	    loadMsgs("onRestapiResult");

                showNotification();
        	    break;

            // Opens the dynamic model, titled by the calendar description.
            case 13:
	            if ( StartActivity.gDynamicModel != null ) {
		            choiceView(StartActivity.gCalDesc, StartActivity.gDynamicModel);
	            }
	            break;

        	// Selection replies: a send request opens NotificationActivity, and a profile request
        	// opens the profile screen. mSelRequested is cleared on the profile path, so a later
        	// unrelated reply does nothing.
        	case 11:
	        case 23:

        		if (mOnCatsForSend) {
        			changeToNotifyView();
		        } else {
	                if (mSelRequested) {
                        logger.info("getCats/getSel return - go to profile");
                        changeToProfileScreen("mva.onRestApi");
                    }
                    else {
                        logger.info("getCats/getSel - nothing to do");
                    }
                    mSelRequested = false;
        		}
        		break;

		    case 24:
	        case 27:
                break;

	        default:
                logger.warn("["+StartActivity.gAppCode+"] Unexpected request "+pRequestCode);
                break;
        	}
    }

    /********* RUNTIME ******/

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Logger logger = new Logger(mClass, "onRequestPermissionsResult");

        switch (requestCode) {
            case REQ_CALL_PERMS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission is checked again before ACTION_CALL, which needs CALL_PHONE.
                    // The number comes from mPhoneNumber, saved by makeACall.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {

                        String uri = "tel:" + mPhoneNumber;
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(uri));
                        startActivity(intent);
                    } else {
                        logger.error("Still no permission to call");
                    }
                } else {
                    Toast.makeText(this, "The app does not have permission to make a call", Toast.LENGTH_LONG).show();
                    logger.error("Permission was not granted");
                }
                return;

            default:
                break;
        }
    }

    /********/

    private boolean makeACall(String phone) {
        // Calls at once when CALL_PHONE is granted; otherwise it asks for the permission, and the
        // call continues in onRequestPermissionsResult. A null number does nothing, and the result
        // is always true.
        Logger logger = new Logger(mClass, "makeACall");

        mPhoneNumber = phone;

        if (phone != null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQ_CALL_PERMS);
            } else {
                String uri = "tel:" + mPhoneNumber;
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
            }
        }

        return true;
    }

/**********************************************************************************************
 * Go to document login
 */
    private void familyDocsView(boolean pWithTitle) {
        // Opens the document login, adding a title extra only when asked to, as pushView does.
        Logger logger = new Logger(mClass, "familyDocsView");
        logger.info("Called");

        keepActive(true, "familyDocsView");

        Intent intent = new Intent();

        if (pWithTitle) {
        	intent.putExtra("title", "Family Correspondence");
        }

        intent.setClass(this, DocsLoginActivity.class);
        startActivity(intent);
    }

    /**********************************************************************************************
     * Go to Push notification detail
     */

    private void pushView() {

        // Notifications whose message contains "private_message.jpg" go to the document login with
        // a toast instead of the detail screen.
        keepActive(true, "pushView");

	    if ( mCurrentEntry != null ) {
            Notification notification = mCurrentEntry.getValue();
            if (notification != null) {
                if (notification.getMessage().contains("private_message.jpg")) {
                    Toast.makeText(getApplicationContext(), "Family Correspondence, please login to view", Toast.LENGTH_LONG).show();
                    familyDocsView(true);
                    return;
                }
            }
	    }

        Intent intent = new Intent();
        intent.setClass(this, PushViewActivity.class);
        startActivity(intent);
    }

    /********* WEB VIEW ***************/

    private void webView(String pUrl, String pTitle) {
        // The URL and title reach WebViewActivity as the "uri" and "name" extras.
        keepActive(true, "webView");

    	Intent intent = new Intent();

        intent.setClass(this, WebViewActivity.class);

        intent.putExtra("uri", pUrl);
        intent.putExtra("name", pTitle);
        startActivity(intent);
    }

    /********* CHOICE VIEW ***************/

    private void choiceView(String pTitle, Vector<Link> pList) {
        // The list travels through StartActivity.gCurrentChoicesList, since the Intent carries
        // only the title.
        keepActive(true, "choiceView");

        StartActivity.gCurrentChoicesList = pList;

        Intent intent = new Intent();
        intent.putExtra("title", pTitle);
        intent.setClass(this, ChoicesActivity.class);
        startActivity(intent);
    }

/**********************************************************************************************
 * Go to the privacy policy
 */
    private void privacyView() {
        // Sets keepActive so that leaving for the privacy policy does not close the task.
        keepActive(true, "privateView");

        Intent intent = new Intent();
        intent.setClass(this, PrivacyPolicyViewActivity.class);
        startActivity(intent);
    }

/**********************************************************************************************
 * Go to Send Messages
 */
    boolean mOnCatsForSend = false;
    /**
     * These two flags route the selections reply in onRestapiResult: mOnCatsForSend true opens the
     * send screen, and otherwise mSelRequested true opens the profile screen.
     */
    private boolean mSelRequested = false;

    /**
     * Requests selections before the send screen is shown. Both flags are set first, and the reply
     * opens NotificationActivity. When offline or without a REST client, only a log line is
     * written.
     */
    private void showSend() {
        Logger logger = new Logger(mClass, "showSend");

    	mOnCatsForSend = true;

        mSelRequested = true;

    	if(StartActivity.gRestapi != null && CheckNetworkState.isOnline(this)) {
            StartActivity.gRestapi.reqSelections(StartActivity.gAppCode, "MVA.onRestart", this);
    	}
    	else {
	    	logger.info( "reqSel - restApi not initialised or no network");
    	}
    }

/**********************************************************************************************
 * Go to Send Messages
 */
    private void changeToNotifyView() {
        // Opens NotificationActivity once the selections have arrived.
        Logger logger = new Logger(mClass, "changeToNotifyView");
        keepActive(true, "change2NotifyView");

        logger.info("called");

    	Intent intent = new Intent();
    	intent.setClass(this, NotificationActivity.class);
        startActivity(intent);

    }

    /**********************************************************************************************
     * Show the contact details with call and email options
     */
    private void contactUsView() {
        // Shows the contact dialog, with the address lines and phone as text and the app's two
        // name parts as title. It is not cancelable, so back and outside taps do not close it;
        // only its buttons do.
        Logger logger = new Logger(mClass, "contactUs");
        keepActive(true, "contactUsView");

        AlertDialog.Builder pBuild = new AlertDialog.Builder(this);
        pBuild.setMessage(StartActivity.gAppAddress1+"\n"+StartActivity.gAppAddress2+"\nPhone: "+StartActivity.gAppContactPhoneNo)
                .setTitle(StartActivity.gAppFullName +" "+StartActivity.gAppFullName2)
                .setCancelable(false)
                .setPositiveButton(R.string.callUs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if(StartActivity.gAppContactPhoneNo!=null) {
                            // The number is trimmed before dialling.
                            makeACall(StartActivity.gAppContactPhoneNo.trim());
                        }
                        else {
                            logger.error("AppContactPhoneNo is null");
                        }
                    }
                })
                .setNeutralButton(R.string.emailUs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sendEmail();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
        ;

        pBuild.create().show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger logger = new Logger(mClass, "onStart");
        logger.warn("============ ONSTART =============");
        // Forces onResume to re-apply the layout after every start.
        mCurAppStyle = -1;
    }

    /**
     * Opens the license screen with clear-top; onRestart uses it for picker builds.
     */
    private void showLicenseView() {
        Logger logger = new Logger(mClass, "showLicenseView");
        logger.info("Called");

        keepActive(true, "showLicenseView");

        Intent intent = new Intent();
        intent.setClass(this, LicenseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Used from onRestart when a registration flavor has no registration code.
     */
    private void showPreRegView() {
        Logger logger = new Logger(mClass, "showPreRegView");

        logger.info("No OCPM registration, go to prereg Screen");

        keepActive(true, "showPreRegView");

        Intent intent = new Intent();
        intent.setClass(this, PreRegistrationViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Recovers state when the activity comes back. Without an app code or menu items, the
        // first stored app becomes current and mLastAC is set to "last", so the following onResume
        // sees a change and switches to it. With no stored app, the code comes from
        // Restapi.determineAppCode, and the screen finishes after routing to pre-registration or
        // licensing as the flavor needs.
        Logger logger = new Logger(mClass, "onRestart");

        logger.info("============ ONRESTART =============");

        logger.info("+++ [" + StartActivity.gAppCode + "] Style " + StartActivity.gAppStyle + " UT " + StartActivity.gUserTypes);

        // gAppsHaveChanged is consumed here, and the spinner list is rebuilt in place.
        if ( StartActivity.gAppsHaveChanged ) {
            mLastAC = StartActivity.gAppCode;
            StartActivity.gAppsHaveChanged=false;
            mAppList = StartActivity.getAppNames(StartActivity.gAppCode, false);

            if (mAppAdapter != null) {
                mAppAdapter.clear();
                mAppAdapter.addAll(mAppList);
            }
        }

        if (StartActivity.gMoMenuItems == null || StartActivity.gMoMenuItems.size() == 0) {
            logger.error("[" + StartActivity.gAppCode + "] No Menu Items");
        }

        if ( StartActivity.gAppCode == null || StartActivity.gMoMenuItems == null ) {
            logger.info("NO AppCode set");
            AppSummary pDef = StartActivity.getApp(0);
            if ( pDef == null ) {
                if ( StartActivity.gRestapi != null ) {
                    StartActivity.gAppCode = Restapi.determineAppCode();
                    logger.warn("Default AC to package >"+StartActivity.gAppCode+"<");
                }
            }
            else {
                logger.info("Default AC to First App >"+pDef.getAppCode());
                StartActivity.gAppCode = pDef.getAppCode();
                mLastAC = "last";
                if ( StartActivity.gModel != null ) {
                    StartActivity.gModel.loadAppDefaults("MVA.onRestart");
                }
                else {
                    logger.error("Model is null");
                }
                return;
            }

            if ( Dratavel.isFlavor("b_dublin_ocpm") || Dratavel.isLivedIn() ) {
                String regcode = Model.getRegCode();
                logger.info("ocpm/livedin - regcode >"+regcode+"<");
                // Without a registration code the user is sent to pre-registration.
                if ( regcode == null || regcode.length() == 0 ) {
                    showPreRegView();
                    finish();
                    return;
                }
            }
            else if ( Restapi.isPicker() ) {
                logger.info("picker - show licenceview");
                showLicenseView();

                finish();
                return;
            }
            logger.info("NonPicker finish - MODIFIED");
            finish();
            return;
        }

        // A gUserTypes of 0 means no user type has been chosen yet, so the profile flow starts
        // before any refresh.
        if (StartActivity.gUserTypes == 0) {
            logger.info("USERTYPE NOT SET - GO TO PROFILE SCREEN");
            showProfileScreen();
            return;
        }

        // Requests fresh defaults, or loads the cached ones when offline.
        checkCurrency(true);

        String ac = StartActivity.gAppCode;

        if ( StartActivity.gRestapi == null ) {
            logger.error("RestAPI is null");
        }
        else {if ( StartActivity.gRefreshMsgs && CheckNetworkState.isOnline(this)) {
                logger.info("Check for messages");
                StartActivity.gRestapi.reqMsgs(ac, "MVA.onRestart", this);
            }
        }
    }

    /**
     * Posting with a 1 ms delay runs spinStyle in a later pass of the main loop, after the spinner
     * has had a chance to create its selected item view.
     */
    private void setSpinnerAppearance(String pMod) {
        mHandler.postDelayed(mSpinStyleRunnable, 1);
    }

    /**
     * One Runnable instance is reused for every post.
     */
    private Runnable mSpinStyleRunnable=new Runnable() {

     @Override
     public void run () {
        spinStyle();
     }
    };

    /**
     * Uses the same rule as onItemSelected: black text when the nav bar text colour is black,
     * white otherwise, at size 20.
     */
    private void spinStyle() {
        Logger logger = new Logger(mClass, "spinStyle");
        if ( mAppSpinner != null ) {
	        TextView view = (TextView)mAppSpinner.getChildAt(0);
            if ( view != null ) {
                if (StartActivity.gNavBarTextColour == Color.BLACK) {
                    view.setTextColor(Color.BLACK);
                } else {
                    view.setTextColor(Color.WHITE);
                }
                view.setTextSize(20);
            }
        }
        else {
            logger.warn("+++ AppSpinner is null, Thd "+Thread.currentThread().getName());
        }
    }

    /**********************************************************************************************
     * Called each time the activity is shown: re-applies the style if it changed, rebuilds the
     * buttons and refreshes the notifications
     */
@Override
public void onResume() {
    final Logger logger = new Logger(mClass, "onResume");
    logger.info("+++ [" + StartActivity.gAppCode + "] Style " + StartActivity.gAppStyle + " curStyle +++" + mCurAppStyle+" Tags "+StartActivity.gT2SelectedTags+"< UT "+StartActivity.getT2UserTypes()+" KeepActive "+mKeepActive+" +++");

    super.onResume();

    // Marks the app active for other screens and resets the back-press count.
    StartActivity.gIsActive = true;
	this.mBackPressedCount = 0;

    // The layout is replaced only when the style changed or onStart reset mCurAppStyle. Colours
    // and sizes follow, because the new view tree has lost them.
    if ( mCurAppStyle != StartActivity.gAppStyle ) {
        applyStyle();

        applyColours();

        calcCellSizes();

        logger.info("+++ ["+StartActivity.gAppCode+"] Tags "+StartActivity.gT2SelectedTags+"< UT "+StartActivity.getT2UserTypes());
    }
    StartActivity.workFinished();

    Context context = getApplicationContext();

    // Registers for broadcasts whose action is a fixed prefix plus the current app code. onPause
    // unregisters the same receiver on the same application context, so each resume and pause pair
    // balances.
    context.registerReceiver(mMessageReceiver, new IntentFilter("com.dratavel."+StartActivity.gAppCode));

    // Picks up the entry the cache holds as current, which another screen may have changed.
    mCurrentEntry = CacheUtils.getNotificationCurrentEntry();
    if ( mCurrentEntry != null ) {
        logger.info("title >" + mCurrentEntry.getValue().getTitle()+"<");
    }
    else {
        logger.info("mCurrentEntry is null");
    }

    setNavBar();

    // The app code changed elsewhere: the spinner list is rebuilt, and changeToApp runs for the
    // first listed app.
    if ( mLastAC != null && !mLastAC.equals(StartActivity.gAppCode)) {
        logger.info("App has changed from >"+mLastAC+"< to >"+StartActivity.gAppCode+"<");
        mLastAC = StartActivity.gAppCode;

        mAppList = StartActivity.getAppNames(StartActivity.gAppCode, false);

        if (mAppAdapter != null) {
            mAppAdapter.clear();
            mAppAdapter.addAll(mAppList);
        }

        AppSummary pApp = StartActivity.getAppByName(mAppList.get(0), false);
        if (pApp != null) {
            logger.info("+++ App Has changed, reset to first >" + pApp.getAppCode() + "<");

            changeToApp(pApp);
        } else {
            logger.error("+++ no app to reset to");
        }
    }

    setSpinnerAppearance("onResume");

    // Buttons are rebuilt after any layout change. Messages are then reloaded, requested when
    // gRefreshMsgs is set and the device is online, and the panel is drawn.
    addButtons();

    loadMsgs("MVA.OnResume");

    if ( StartActivity.gRestapi == null ) {
        logger.error("RestAPI is null");
    }
    else {
        if (StartActivity.gRefreshMsgs && CheckNetworkState.isOnline(this) ) {
            logger.info("Check for messages");
            StartActivity.gRestapi.reqMsgs( StartActivity.gAppCode, "MVA.onRestart", this );
        }
    }
    showNotification();
}

    /**
     * Clears the global active flag before teardown.
     */
    @Override
    protected void onDestroy() {
        StartActivity.gIsActive = false;
        super.onDestroy();
    }

    /**********************************************************************************************
     * Closes the task when leaving the app, unless another screen of the app was started
     */
    @Override
    protected void onStop() {
        super.onStop();

        Logger logger = new Logger(mClass, "onStop");
	    if ( !mKeepActive ) {
            StartActivity.gIsActive = false;

            // On API 16 to 20, finishAffinity closes this activity and those below it with the
            // same affinity. From 21, finishAndRemoveTask also removes the task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                super.finishAffinity();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                logger.info("+++ [" + StartActivity.gAppCode + "] CLOSING +++ Use FinishAndRemoveTask");

                logger.info("====================================================================");
                super.finishAndRemoveTask();
            }
        }
        else {
	        logger.info("+++ ["+StartActivity.gAppCode+"] has changed activity +++");
	        // The flag covers one stop only; the next stop without a fresh keepActive call closes
	        // the task.
	        mKeepActive = false;
        }
    }

    @Override
    protected void onPause() {
        Logger logger = new Logger(mClass, "onPause");
        logger.info("+++ ["+StartActivity.gAppCode+"] Called +++");
        super.onPause();

	    // Pairs with the registration in onResume; both use the application context.
	    getApplicationContext().unregisterReceiver(mMessageReceiver);
    }

    /** Search   *****************************************************************************/

    private void doSearch(String query) {
        // A non-empty query briefly shows the working indicator and ends with the no-content
        // toast. An empty or null query prompts the user for text.
        if (query != null && query.length() > 0) {
            StartActivity.working(this, "mva-contentsearch", this);

            StartActivity.workFinished();
            Toast.makeText(this, "No content found for search of text: "+query, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Please enter the text that you would like to search for.", Toast.LENGTH_LONG).show();
        }
    }

    private void searchPrompt() {
        // Builds the search dialog. The query is trimmed before doSearch, so whitespace-only input
        // counts as empty.
        final Logger logger = new Logger(mClass, "searchPrompt");

        final Dialog searchDialog = new Dialog(this);
        searchDialog.setContentView(R.layout.search_dialog);
        searchDialog.setTitle("Search");

        Button doSearchButton = searchDialog.findViewById(R.id.btnSearch);
        Button cancelButton = searchDialog.findViewById(R.id.btnCancel);
        final EditText searchText = searchDialog.findViewById(R.id.txtSearch);

        doSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDialog.dismiss();

                String searchString = null;

                if (searchText != null && searchText.getText() != null) {
                    searchString = searchText.getText().toString().trim();
                }
                doSearch(searchString);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.info("Cancel click");
                searchDialog.dismiss();
            }
        });

        searchDialog.show();
    }

    @Override
    public void onResult(int requestCode, boolean status, JSONObject json, VolleyError error, ProgressDialog pdlg) {
        // Result of requests that carry a progress dialog. A failure with HTTP 401 shows the
        // wrong-password toast, other failures show a generic login toast, and success is only
        // logged. Each path closes the dialog if it is showing. statusCode stays 0 when there is
        // no network response.
        Logger logger = new Logger(mClass, "onResult");

        String jsonString = null;
        if ( json != null ) {
            jsonString = json.toString();
        }

        if (status) {
            logger.info("ReqCode " + requestCode + " success " + status + " json >" + jsonString+"<");
        } else {
            int statusCode = 0;

            if ( error != null ) {
                if ( error.networkResponse != null) {
                    statusCode = error.networkResponse.statusCode;
                }
            }

            // handle the login
            if (statusCode == 401) {
                logger.error("[" + StartActivity.gAppCode + "] StatusCode " + error.networkResponse.statusCode + " Password incorrect");
                Toast.makeText(this, "The password is incorrect. Please re-enter.", Toast.LENGTH_LONG).show();

                if (pdlg != null) {
                    if (pdlg.isShowing()) {
                        pdlg.dismiss();
                    }
                }
                return;
            } else {
                logger.error("[" + StartActivity.gAppCode + "] Error for ReqCode " + requestCode + " success " + status + " json >" + jsonString + "< ");
                Toast.makeText(this, "Unrecognised or disabled login, please correct as necessary and again", Toast.LENGTH_LONG).show();
            }
        }

        if (pdlg != null) {
            if (pdlg.isShowing()) {
                pdlg.dismiss();
            }
        }
    }

    /**
     * Requests the current app's defaults when online, or loads the cached defaults when offline
     * and a copy exists. With no app code it returns before setting keepActive.
     */
    private void checkCurrency(boolean pForce) {
        final Logger logger = new Logger(mClass, "checkCurr");
        logger.info("["+StartActivity.gAppCode+"] === Req latest defaults ===");

	    Model pModel = Model.getInstance();

        if ( StartActivity.gAppCode == null ) {
            logger.info("No appcode set as yet");
            return;
        }

        keepActive(true, "chkcurr");

        if (CheckNetworkState.isOnline(this)) {
            if (StartActivity.gRestapi != null) {
                StartActivity.gRestapi.reqModel(StartActivity.gAppCode, "json/defaults.json", "mva.checkCur", this);
            } else {
                logger.error("gRestAPI not initialised");
            }
        } else {
            if (mCache.inCache(StartActivity.gAppCode, "json/defaults.json")) {
                pModel.loadAppDefaults("currency");
            }
        }
    }

    /**
     * Shared cache singleton, used by checkCurrency for the offline check.
     */
    private MoCache mCache = MoCache.getInstance();

    /*** BROADCAST RECEIVER *****/

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Reacts to a push broadcast for this app. When the pushed app code differs from the
        // current one, it switches apps much as changeToApp does but without the network check. It
        // clears gPushAC so the switch happens only once, then requests the new defaults. Messages
        // are reloaded in every case.
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger logger = new Logger(mClass, "onReceive");

            // messageid defaults to -1 and is only logged.
            long messageId = intent.getLongExtra("messageid", -1);

            String ac = StartActivity.gPushAC;
            logger.info("messageId "+messageId+" PAC >"+ac+"<");

            if ( ac != null && !ac.equals(StartActivity.gAppCode) ) {
                keepActive(true, "onReceive");

                logger.warn("Incoming message has changed app to >"+ac+"<");
                mChangedAC = true;

                CacheUtils.initNotifications();

                StartActivity.resetData(false);

                StartActivity.gAppCode = StartActivity.gPushAC;
                Data.writeString("dratavel_appcode", StartActivity.gAppCode);
                StartActivity.gPushAC = null;

                StartActivity.gRestapi.reqModel(StartActivity.gAppCode, "json/defaults.json", "onReceive", MenuViewActivity.this);
            }

            loadMsgs("broadcast");
        }
    };

    /******* GESTURES *****/

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Distance in pixels and velocity in pixels per second that a fling must exceed.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Returning true on down is required for GestureDetector to go on to report the fling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // Only mostly horizontal flings count. Example: dx -150, dy 40 and vx -500 make a left
            // swipe; a fling with |dy| at least |dx| is ignored.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Arrow handlers with the View parameter used by layout onClick attributes. Left shows the
     * higher key, right the lower.
     */
    public void onClickLeft(View pV) {
        showPreviousNotification();
    }

    public void onClickRight(View pV) {
        showNextNotification();
    }
}
