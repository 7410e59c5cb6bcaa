/*
 * Asks for a documents login, checks it with the server, and then opens the password, one-time-key
 * or auto-login screen. onCreate reads the "logintype", "cat" and "title" extras and styles the
 * toolbar. If a stored FID, a saved login and an "autologin" value of "true" are all present, it
 * goes straight to the auto-login screen. Otherwise the continue handler sends a GET whose Basic
 * header carries the login, and onResult chooses the next screen from the HTTP status and stores
 * the "autologin" flag. When a "cat" extra was supplied, child screens are started for a result,
 * and onActivityResult passes that result code back to this screen's own caller.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as the cancel listener for dialogs and as the NetworkController result listener, so server
 * replies for this screen arrive in onResult.
 */
public class DocsLoginActivity extends AppCompatActivity
                               implements DialogInterface.OnCancelListener,
                                          NetworkController.ResultListener
{
    /**
     * Tag passed to every Logger created in this class.
     */
    private final String mClass = "DocsLogin";

    /**
     * Used as the default when the intent has no "logintype" extra. The value is passed unchanged
     * to child screens and reset to this constant after a result has been passed back.
     */
    public final static int LOGINTYPE_VIEWDOCS = 0;
    public final static int LOGINTYPE_CHECKLOGIN = 1;

    /**
     * Pre-fills the login field and is one of the three values that must be present for
     * auto-login. It is read from the "docslogin" entry that onInitialContinueClick writes.
     */
    private String mLogin;
    private String mHID;
    /**
     * Kept as a string and compared with "true" exactly, so "True" or "1" leads to the manual
     * form.
     */
    private String mAutoLogin;
    private String mTitle;
    /**
     * When non-null, child screens are started for a result and onActivityResult returns their
     * result code to this screen's caller. It is cleared after one pass-back.
     */
    private String mCatCodeFromProfile;
    private int mLoginType;
    // Kept while shown: Material holds a message that waits behind another only weakly, so a GC would drop it.
    private Snackbar mSnackbar;

    @Override
    public void onCreate(Bundle inSavedInstanceState)
    {
        super.onCreate(inSavedInstanceState);
        Logger lLog = new Logger(mClass, "onCreate");
        this.setContentView(R.layout.docinitial);

        Intent lIntent = this.getIntent();
        if (lIntent != null) {
            // Without the extra, the screen behaves as a plain documents viewer login.
            mLoginType = lIntent.getIntExtra("logintype", LOGINTYPE_VIEWDOCS);
            mCatCodeFromProfile = lIntent.getStringExtra("cat");
            mTitle = lIntent.getStringExtra("title");
        }
        else {
            mCatCodeFromProfile = null;
            mLoginType = LOGINTYPE_VIEWDOCS;
            mTitle = null;
        }
        lLog.info("mCatCodeFromProfile >" + mCatCodeFromProfile +
                  "< loginType " + mLoginType);


        // setting the colours for the top bar
        Toolbar lToolbar = this.findViewById(R.id.di_toolbar);
        if (lToolbar != null) {
            lToolbar.setTitleTextColor(StartActivity.gNavBarTextColour);


            Window window = this.getWindow();
            if (window != null) {
                // The status bar colour only takes effect once translucency is cleared and the
                // window is allowed to draw system bar backgrounds, so these two flags must come
                // before setStatusBarColor.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(StartActivity.gNavBarColour);
            }


            // note that the place the app name is in the toolbar, we use this instead
            // it should format the text so we can read it
            lToolbar.setTitleTextColor(StartActivity.gNavBarTextColour);

            StartActivity.applyFontForToolbarTitle(lToolbar, StartActivity.gLato);
            lToolbar.setTitleTextColor(StartActivity.gNavBarTextColour);

            // setting the background colour of the top bar
            lToolbar.setBackgroundColor(StartActivity.gNavBarColour);

            lLog.info("mTitle >" + mTitle +"<");

            if (mTitle != null) {
                lToolbar.setTitle(mTitle);
            }
            else {
                // Fallback title used when the caller supplied no "title" extra.
                lToolbar.setTitle("Correspondence");
            }

            // sorting out the options menu
            this.setSupportActionBar(lToolbar);
            // getSupportActionBar only returns this toolbar after setSupportActionBar has run on
            // the line above.
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // The up arrow goes through onBackPressed, which finishes without setting a result.
            lToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                    DocsLoginActivity.this.onBackPressed();
                }
            });

            // These reads sit inside the toolbar branch, so if the toolbar is not found, the
            // fields stay null and neither auto-login nor pre-filling takes place.
            mHID = StartActivity.getDataForAC(StartActivity.gAppCode, "FID");
            mLogin =  Data.getString("docslogin");
            mAutoLogin = StartActivity.getDataForAC(StartActivity.gAppCode, "autologin");
            lLog.info("Autologin >" + mAutoLogin + "< Login >" + mLogin + "< HID >" + mHID + "<");

            // All four conditions must hold. For example, a saved login "jo" with FID "H1" and
            // autologin "true" skips the form, while autologin "false", which onResult stores
            // after a 401 or 404, shows the form again.
            if ((mHID != null) && (mLogin != null) && (mAutoLogin != null) && (mAutoLogin.equals("true"))) {
                lLog.info("Auto login for >" + mLogin + "< HID >" + mHID + "<");
                this.docAutoLoginView();
            }
            else {
                if (mLogin != null) {
                    EditText lLoginField = this.findViewById(R.id.di_login);
                    if (lLoginField != null) {
                        lLoginField.setText(mLogin);
                    }
                }

                Button lContinueButton = this.findViewById(R.id.di_continue);
            }

        } else {
            lLog.error("Unable to retrieve choicetoolbar");
        }
    }


    // builds the Basic auth header from app code, login, password, handset id and build
    private String getBasicAuth(String pLogin, String pPassword) {
        Logger lLog = new Logger(mClass, "getBasicAuth");

        // Refreshes the shared StartActivity.gHandsetId as a side effect, so other screens see the
        // same id this header used.
        StartActivity.gHandsetId = StartActivity.getPhoneId(StartActivity.gAppCode, "DLA.getBasicAuth");

        String lAuth = null;
        String lAuthCred = "";
        int lBuild = 0;

        // If the package lookup fails, the build stays 0 and the header is still built.
        try {
            PackageInfo lInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            if (lInfo != null) {
                lBuild = lInfo.versionCode;
            }
        } catch (Exception e) {
            lLog.error("INfo Exc: " + e.getMessage());
        }
        // With app code "AC", login "---jo", password "---", handset "H1" and build 12, this gives
        // "AC/---jo/---:H1/12". A Basic auth reader splits at the colon, so the user part is
        // "AC/---jo/---" and the password part is "H1/12".
        lAuthCred = StartActivity.gAppCode + "/" + pLogin + "/" + pPassword + ":" + StartActivity.gHandsetId + "/" + lBuild;
        try {
            // NO_WRAP keeps the Base64 text on one line, as a single HTTP header value needs.
            lAuth = Base64.encodeToString(lAuthCred.getBytes("UTF-8"), Base64.NO_WRAP);

        } catch (Exception e) {
            lLog.error("Encode Exc: " + e.getMessage());
        }
        lAuth = "Basic " + lAuth;
        return lAuth;
    }


    /**
     * Requires a non-empty trimmed login. The keyboard is hidden on both the rejected and the
     * accepted path.
     */
    public void onInitialContinueClick(View pView) {
        Logger lLog = new Logger(this.mClass, "onInitialContinueClick");
        lLog.info("==== CONTINUE pressed ====");
        boolean lIsGood = true;

        EditText lLoginField = this.findViewById(R.id.di_login);
        String lLogin = null;
        if (lLoginField != null) {
            lLogin = lLoginField.getText().toString();
            if (lLogin != null) {
                lLogin = lLogin.trim();
            }
            lLog.info("Login >" + lLogin +"<");
            if (lLogin.length() <= 0) {
                lIsGood = false;
            }
        }
        else {
            lIsGood = false;
        }

        // Runs before the snackbar is shown, whichever way the check went.
        this.hideKeyboard(this);

        if (! lIsGood) {
            mSnackbar = Snackbar.make(findViewById(R.id.di_coord_ly),
                          "Please enter your login", Snackbar.LENGTH_LONG);
            mSnackbar.show();
            return ;
        }
        // we don't want email or password yet so these are ---
        HashMap<String, String> lHeaders = new HashMap<>();
        // For example, "jo" becomes "---jo", with "---" in the password slot, so the header
        // carries login "---jo" and password "---".
        String lMarkedLogin = "---" + lLogin;
        String lNoPassword = "---";
        String lAuthString = this.getBasicAuth(lMarkedLogin, lNoPassword);
        lHeaders.put("Authorization", lAuthString);

        // The login is saved before the request goes out. DocsOTKActivity reads the same
        // "docslogin" entry in its onCreate to show the login.
        StartActivity.gDocLogin = lLogin;
        lLog.info("Save loginname >" + lLogin + "<");
        Data.writeString("docslogin", lLogin);

        // checking the login with the server
        NetworkController.getInstance().connect(this, 19, Request.Method.GET, lHeaders, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    public void onBackClick(View pView) {
        this.onBackPressed();
    }

    /**
     * Finishing without setResult hands RESULT_CANCELED to a caller that started this screen for a
     * result.
     */
    public void onBackPressed() {
        this.finish();
    }


    private void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        //Find the currently focused view, so we can grab the correct window token from it.
        View view = this.getCurrentFocus();

        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            // Gives hideSoftInputFromWindow a token source when nothing has focus.
            view = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }



    /**
     * Ends the shared StartActivity work state when a dialog is cancelled, then closes the screen.
     */
    public void onCancel(DialogInterface Dialog) {
        StartActivity.workFinished();
        this.finish();
    }

    /**
     * Unlike the other two launchers, this one is reached only from onCreate, before the user sees
     * the form.
     */
    public void docAutoLoginView() {
        Logger lLog = new Logger(mClass, "docAutoLoginView");
        lLog.info("Called");
        Intent lIntent = new Intent();
        lIntent.setClass(this, DocsAutologinActivity.class);
        // the login comes from the stored autologin data; a waiting caller gets the result
        if (mCatCodeFromProfile != null) {
            lIntent.putExtra("cat", mCatCodeFromProfile);
            lIntent.putExtra("logintype", mLoginType);
            lLog.info("startForResult ");
            // Request code 60, handled the same way as the password screen's result.
            this.startActivityForResult(lIntent, 60);
        }
        else {
            lLog.info("startActivity ");
            this.startActivity(lIntent);
        }
    }

    public void docPasswordView() {
        Logger lLog = new Logger(mClass, "docPasswordView");
        Intent lPasswordIntent = new Intent();

        lPasswordIntent.setClass(this, DocsPasswordActivity.class);
        if (mCatCodeFromProfile != null) {
            lPasswordIntent.putExtra("cat", mCatCodeFromProfile);
            lPasswordIntent.putExtra("logintype", mLoginType);
            lLog.info("startForResult ");
            // Request code 50. onActivityResult does not check request codes, so this result is
            // treated the same as the others.
            this.startActivityForResult(lPasswordIntent, 50);
        }
        else {
            lLog.info("startActivity ");
            this.startActivity(lPasswordIntent);
        }
    }

    public void docOtkView() {
        Logger lLog = new Logger(mClass, "docOtkView");
        lLog.info("Called");
        Intent lOTKIntent = new Intent();

        lOTKIntent.setClass(this, DocsOTKActivity.class);
        if (mCatCodeFromProfile != null) {
            lOTKIntent.putExtra("cat", mCatCodeFromProfile);
            lOTKIntent.putExtra("logintype", mLoginType);
            lLog.info("startForResult ");
            // Request code 55. When there is no "cat" extra, the OTK screen's RESULT_OK reaches
            // nobody, and this screen stays open underneath.
            this.startActivityForResult(lOTKIntent, 55);
        }
        else {
            this.startActivity(lOTKIntent);
        }
    }

    /**
     * Every request and result code is handled the same way. For example, if the OTK screen
     * returns RESULT_OK while "cat" was set, this screen returns RESULT_OK to its caller and
     * finishes. Without "cat", only logging happens.
     */
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);
        Logger lLog = new Logger(mClass, "onActivityResult");

        if (pResultCode == RESULT_OK) {
            lLog.info("ReqCode " + pRequestCode + " RESULT_OK");
        }
        else {
            lLog.info("ReqCode " + pRequestCode + " resultCode " + pResultCode);
        }

        if (mCatCodeFromProfile != null) {
            // Cleared before finishing, so any later result arriving at this instance is only
            // logged.
            mCatCodeFromProfile = null;
            mLoginType = LOGINTYPE_VIEWDOCS;
            this.result(pResultCode);
        }
    }

    /**
     * Returns an empty intent: the caller receives the result code only.
     */
    private void result(int pResult) {
        Logger lLog  = new Logger(mClass, "result");
        lLog.info("Return to register " + pResult);
        Intent lIntent = new Intent();
        this.setResult(pResult, lIntent);
        this.finish();
    }

    /**
     * Picks the next step from the status code alone. pSuccess is only logged, and codes other
     * than 200, 202, 401 and 404 change nothing except dismissing the dialog.
     */
    public void onResult(int pReqCode, boolean pSuccess,
                         JSONObject pJSON, VolleyError pVolleyError, ProgressDialog pProgressDialog) {
        Logger lLog = new Logger(mClass, "onResult");
        String lJSONText;
        int     lStatusCode = 0;

        if (pJSON != null) {
            lJSONText = pJSON.toString();
        }
        else {
            lJSONText = null;
        }

        // get the statuscode
        if ((pVolleyError != null) && (pVolleyError.networkResponse != null)) {
            lStatusCode = pVolleyError.networkResponse.statusCode;
        }
        else {
            lStatusCode = StartActivity.gHttpCode;
        }

        lLog.info("ReqCode " + pReqCode + " success " + pSuccess + " StatusCode " + lStatusCode);


        // optString returns an empty string when the reply has no "email" key, so gResetEmail
        // becomes "" rather than null in that case.
        if (lStatusCode == 200) {
            lLog.info("has password and reset email");
            // has password and email
            // use all normal logic
            StartActivity.gHasResetEmail = true;
            StartActivity.gResetEmail = pJSON.optString("email");
            // Storing "true" means the next onCreate with a saved login and FID skips the form and
            // goes to auto-login.
            StartActivity.setDataForAC(StartActivity.gAppCode, "true", "autologin", "LV.onRes");
            lLog.info("ResetEmail >" + StartActivity.gResetEmail + "<");
            try {
                this.docPasswordView();
            }
            catch (Exception Ex) {
                lLog.error("Exc " + Ex.getMessage());
            }

        }
        else if (lStatusCode == 202) {
            StartActivity.gResetEmail = null;
            lLog.info("has no reset email");
            // has password but no email
            StartActivity.gHasResetEmail = false;
            StartActivity.setDataForAC(StartActivity.gAppCode, "true", "autologin", "LV.onRes202");
            try {
                this.docPasswordView();
            }
            catch (Exception Ex) {
                lLog.error("Exc " + Ex.getMessage());
            }

        }
        else if (lStatusCode == 401) {
            StartActivity.gResetEmail = null;
            lLog.info("has no password or email set");
            // has no password and no email
            // show OTK page
            StartActivity.gHasResetEmail = false;
            // Storing "false" makes the next visit show the login form again instead of
            // auto-login.
            StartActivity.setDataForAC(StartActivity.gAppCode, "false", "autologin", "LV.onRes401");

            try {
                this.docOtkView();
            }
            catch (Exception Ex) {
                lLog.error("Exc " + Ex.getMessage());
            }
        }
        else if (lStatusCode == 404) {
            StartActivity.gResetEmail = null;
            lLog.error("Unrecognised Login, ReqCode " + pReqCode + " success " + pSuccess + "< statusCode "+lStatusCode);
            StartActivity.setDataForAC(StartActivity.gAppCode, "false", "autologin", "LV.onRes404");

            final String lSnackBarMessage = "Unrecognised Login, please correct and try again";

            // informing the user about the unrecognised login
            CoordinatorLayout lCL = this.findViewById(R.id.di_coord_ly);
            if (lCL != null) {
                // setDuration on the chained builder overrides LENGTH_LONG, so the message stays
                // until the user taps Continue. That action only logs, and tapping it dismisses
                // the snackbar.
                mSnackbar = Snackbar.make(lCL, lSnackBarMessage, Snackbar.LENGTH_LONG).
                        setAction("Continue", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                lLog.info("SB Clicked");
                            }
                        }).setDuration(Snackbar.LENGTH_INDEFINITE);
                mSnackbar.show();
                lLog.warn("SHOW SnackBar");
            }
            else {
                lLog.error("Failed to find CL");
            }
        }

        // Reached on every branch, including unmatched status codes, so the dialog passed in by
        // the network call is always closed here.
        if ((pProgressDialog != null) && pProgressDialog.isShowing()) {
            pProgressDialog.dismiss();
        }
    }
}
