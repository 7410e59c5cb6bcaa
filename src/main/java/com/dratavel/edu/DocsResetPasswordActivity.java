/*
 * Lets a user set a new password once the one-time-key step has passed. onCreate reads the login
 * type and category code from the launching Intent and styles the toolbar. The Continue button and
 * the save menu item both hide the keyboard and call savePassword, which checks the two password
 * fields and an email, then sends a PUT whose values all travel as request headers under Basic
 * authentication. onResult turns failure status codes into Snackbar messages; on success, docsView
 * either opens the document viewer or finishes with RESULT_OK for the check-login caller.
 * Identity, handset id and colours are read from static fields on StartActivity when each request
 * is built.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;

import org.json.JSONObject;

/****************************************************************************/

public class DocsResetPasswordActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, NetworkController.ResultListener {

    /**
     * Log tag used by onCreate and onResult; the other methods pass their own literal tag.
     */
    private final String mClass = "DocsResetPwdActivity";

    // from profile
    private String mCatCodeFromProfile;
    /**
     * Decides in docsView whether success opens DocsViewActivity or returns RESULT_OK to the
     * caller; it is LOGINTYPE_VIEWDOCS whenever the caller supplied no "logintype" extra.
     */
    private int mLoginType;
    // Kept while shown: Material holds a message that waits behind another only weakly, so a GC would drop it.
    private Snackbar mSnackbar;

    /**
     * Shown by onResult when the server rejects the new password with status 406.
     */
    private final String mWeakPassword = "The password is too weak. We recommend that you avoid common words, names and addresses. Long passwords of more than nine characters are best";

    /***********************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger logger = new Logger(mClass,"onCreate");

        // place
        setContentView(R.layout.docresetpasswordview);

        //====== from register

        Intent recvIntent = getIntent();
        // With no Intent, fall back to view-docs mode, so a successful save opens the document
        // viewer.
        if (recvIntent != null) {
            mLoginType = recvIntent.getIntExtra("logintype", DocsLoginActivity.LOGINTYPE_VIEWDOCS);
            mCatCodeFromProfile = recvIntent.getStringExtra("cat");
        } else {
            mCatCodeFromProfile = null;
            mLoginType = DocsLoginActivity.LOGINTYPE_VIEWDOCS;
        }
        logger.info("mCatCodeFromProfile " + mCatCodeFromProfile + " loginType "+mLoginType);

        // set up toolbar
        Toolbar toolbar = findViewById(R.id.drp_toolbar);
        if (toolbar != null) {
            // API21 android.view.Window
            Window win = getWindow();
            if (win != null) {
                // Clearing the translucent flag and asking the window to draw system bar
                // backgrounds lets the setStatusBarColor call below take effect.
                win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                win.setStatusBarColor(StartActivity.gNavBarColour);
            }

            // title
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            toolbar.setTitle("Set Password");
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // The toolbar arrow uses the same exit as the back key, so both leave without setting
            // a result.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        } else {
            logger.error("Unable to retrieve toolbar");
        }
    }

    /*************************************************************************/

    // hide keyboard

    private void hideKeyboard(Activity act) {
        Logger logger = new Logger("DocsResetPwdActivity", "hideKeyboard");
        logger.info("called");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = getCurrentFocus();
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = new View(act);
            }
            // The flags value 0 asks for the keyboard to be hidden whatever way it was shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /***************************************************************************/

    // inform - temporary screen message

    private void inform(String msg) {
        Logger logger = new Logger("DocsResetPwdActivity", "inform");
        String fullMessage = "Msg >" + msg + "<";
        logger.info(fullMessage);
        // place up temporary snackbar
        mSnackbar = Snackbar.make(findViewById(R.id.do_coord_ly), msg, Snackbar.LENGTH_LONG);
        // Each call replaces mSnackbar, so only the latest message stays referenced.
        mSnackbar.show();
    }
    /**
     * Stays on screen until the user taps Continue; the action only logs, and tapping it closes
     * the Snackbar. The LENGTH_LONG given to make is overridden by setDuration.
     */
    private void informAndWait(String msg) {
        Logger logger = new Logger("DocsResetPwdActivity", "inform");
        String fullMessage = "Msg >" + msg + "<";
        logger.info(fullMessage);

        // place up snackbar that stays until dismissed
        CoordinatorLayout coordLayout = findViewById(R.id.do_coord_ly);
        if (coordLayout != null) {
            mSnackbar = Snackbar.make(coordLayout, msg, Snackbar.LENGTH_LONG)
                    .setAction("Continue", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logger.info("SB Clicked");
                        }
                    })
                    .setDuration(Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
            logger.warn("SHOW SnackBar");
        } else {
            logger.error("Failed to find CL");
        }
    }

    /*******************************************************************/

    private String getBasicAuth(String user, String secret) {
        // Builds "Basic " plus the Base64 of appCode/user/secret:handsetId/build. The colon splits
        // the Basic username from its password. For example, app code "A", user "vs-jo", secret
        // "42", handset "H1" and build 7 give "A/vs-jo/42:H1/7" before encoding. NO_WRAP keeps
        // line breaks out of the header value.
        Logger logger = new Logger("DocsResetPwdActivity", "getBasicAuth");
        // check UUID
        StartActivity.gHandsetId = StartActivity.getPhoneId(StartActivity.gAppCode,"DocReset.getBasicAuth");
        // get builds
        int build = 0;
        // build stays 0 if the package lookup throws.
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            if (info != null) {
                build = info.versionCode;
            }
        } catch (Exception e) {
            logger.error("INfo Exc: "+e.getMessage());
        }

        String userPassword =  StartActivity.gAppCode + "/" + user + "/" + secret + ":" + StartActivity.gHandsetId + "/" + build;
        String encoded = null;
        try {
            byte[] bytes = userPassword.getBytes("UTF-8");
            encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            logger.error("Encode Exc: "+e.getMessage());
        }
        return "Basic " + encoded;
    }


    /*******************************************************************/

    // onOtkContinueClick

    public void onOtkContinueClick(View view) {
        Logger logger = new Logger("DocsResetPwdActivity", "onOtkContinueClick");
        logger.info("pressed");
        hideKeyboard(this);
        savePassword();
    }

    /*******************************************************************/

    // savePassword

    private void savePassword() {
        // Checks run in a fixed order, and the first one that fails shows its message and returns
        // without sending: first field empty, second field empty, first shorter than eight,
        // mismatch, email empty. Values are trimmed, so " abcdefgh " counts as eight characters.
        // With "abc" and "abd", the user sees the length message, not the mismatch message.
        Logger logger = new Logger("DocsResetPwdActivity", "save");
        // password 1
        TextInputEditText pwdET = findViewById(R.id.drp_pwd1);
        String pwd1 = null;
        if (pwdET != null) {
            pwd1 = pwdET.getText().toString();
        }
        if (pwd1 == null || pwd1.trim().length() < 1) {
            inform("Please enter your password");
            return;
        }
        pwd1 = pwd1.trim();

        // password 2
        pwdET = findViewById(R.id.drp_pwd2);
        String pwd2 = null;
        if (pwdET != null) {
            pwd2 = pwdET.getText().toString();
        }
        if (pwd2 == null || pwd2.trim().length() < 1) {
            inform("Please re-enter your password");
            return;
        }
        pwd2 = pwd2.trim();
        // Only pwd1 is measured; the equality test that follows means any pair reaching the
        // request has both values at least eight long.
        if (pwd1.length() < 8) {
            inform("Passwords must have at least eight characters");
            return;
        }
        if (!pwd1.equals(pwd2)) {
            inform("Passwords do not match, please try again");
            return;
        }

        // email
        EditText emailET = findViewById(R.id.drp_email);
        String userEmail = null;
        if (emailET != null) {
            userEmail = emailET.getText().toString();
        }
        if (userEmail == null || userEmail.trim().length() < 1) {
            inform("Please provide an email that can be used to send you a new one-time-key, should you need to reset your password");
            return;
        }
        userEmail = userEmail.trim();

        // send with basicauth username:password
        String hid = "" + StartActivity.gHouseholdId;
        HashMap<String, String> headers = new HashMap<>();
        String userid = "" + StartActivity.gStudentId;
        logger.info("DocLogin >"+StartActivity.gDocLogin+"<");
        // The Basic username is "vs-" plus the doc login and the secret is the student id; the new
        // password, email and household id go as separate plain headers.
        headers.put("Authorization", getBasicAuth("vs-"+StartActivity.gDocLogin, userid));
        headers.put("password", pwd1);
        headers.put("email", userEmail);
        headers.put("householdid", hid);

        // PUT with a null body; this activity is passed as the ResultListener, so the reply is
        // handled in onResult.
        NetworkController.getInstance().connect(this, 21, Request.Method.PUT, headers, null, this);
    }

    /*******************************************************************/

    @Override
    public void onResume() {
        super.onResume();
    }

    /*******************************************************************/

    // Back Click

    public void onBackClick(View view) {
        onBackPressed();
    }

    /*******************************************************************/

    @Override
    public void onBackPressed() {
        // Finishing without setResult gives a caller that started this screen for a result
        // RESULT_CANCELED.
        finish();
    }

    /*******************************************************************/

    @Override
    public void onCancel(DialogInterface dialog) {
        // Calls StartActivity.workFinished before closing this screen when a dialog it listens to
        // is cancelled.
        StartActivity.workFinished();
        finish();
    }

    /***************************************************************************/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger logger = new Logger("DocsResetPwdActivity", "OnOptionsItemsSelected");
        int id = item.getItemId();
        // The save menu item runs the same path as the Continue button.
        if (id == R.id.savepassword) {
            logger.info("Save password pressed");
            hideKeyboard(this);
            savePassword();
            return true;
        }
        logger.warn("Unhandled Menu option: " + id);
        return super.onOptionsItemSelected(item);
    }

    /*****************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger logger = new Logger("DocsResetPwdActivity", "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save, menu);
        // tinting
        MenuTint.on(menu)
                .setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)
                .apply(this);
        // Drops the alpha byte from the ARGB text colour: 0xFF1A2B3C gives "ff1a2b3c", then
        // "#1a2b3c". Any exception here is caught and logged, including a colour string that
        // parseColor rejects or a missing action bar, and the default up arrow stays. The icon
        // alpha of 204 above is 80% of 255.
        try {
            // old colour
            String textColour = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);

            final Drawable upArrow = ContextCompat.getDrawable(Utils.getContext(),R.drawable.nui_leftarrow);
            upArrow.setColorFilter(Color.parseColor(textColour), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch (Exception exc) {
            logger.error("Exc; "+exc.getMessage());
        }
        return true;
    }

    /****************************************************************/

    @Override
    public void onResult(int reqCode, boolean success, JSONObject json, VolleyError error, ProgressDialog progressDialog) {
        // On failure the status code is 0 when there is no network response, for example on a
        // timeout. A 401 or 406 dismisses the progress dialog, shows its message and returns. Any
        // other code shows "<code> : unexpected validation error.", so 500 gives "500 : unexpected
        // validation error." and falls through to the final dismiss. On success, docsView runs and
        // any exception from it is logged.
        Logger logger = new Logger(mClass, "onResult");
        String msg = null;
        if (json != null) {
            msg = json.toString();
        }
        if (success) {
            logger.info("ReqCode "+reqCode+" success "+success+" json >"+msg+"<");
        } else {
            int statuscode = 0;
            if ((error != null) && (error.networkResponse != null)) {
                statuscode = error.networkResponse.statusCode;
            }
            logger.info("StatusCode " + statuscode + " Msg >" + error.toString() + "<");
            if (statuscode == 401) {
                String otkMsg = "The One-Time-Key is incorrect. Please re-enter.";
                logger.error("OTK code incorrect");
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                inform(otkMsg);
                return;
            } else if (statuscode == 406) {
                logger.error("406 - weak password");
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                inform(mWeakPassword);
                return;
            }
            logger.error("Error " + statuscode + " for ReqCode " + reqCode + " success " + success + " json >" + msg + "<");
            inform(statuscode + " : unexpected validation error.");
        }
        if (success) {
            try {
                docsView();
            } catch (Exception e) {
                logger.error("Exc "+e.getMessage());
            }
        }
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /********************************************************************/

    // docs view activity

    public void docsView() {
        Logger logger = new Logger("DocsResetPwdActivity", "docsView");
        logger.info("mLoginType "+mLoginType);
        // Every login type except LOGINTYPE_CHECKLOGIN opens the viewer without finishing this
        // screen, so it stays in the back stack.
        if (mLoginType != DocsLoginActivity.LOGINTYPE_CHECKLOGIN) {
            Intent intent = new Intent();
            intent.setClass(this, DocsViewActivity.class);
            startActivity(intent);
        } else {
            returnOkResult();
        }
    }

    /**********************************************************/

    // return to register with OK result

    private void returnOkResult() {
        Logger logger = new Logger("DocsResetPwdActivity", "returnOkResult");
        // return to register
        logger.info("Return to register");
        // The Intent is empty; the caller learns only the result code.
        Intent okIntent = new Intent();
        setResult(Activity.RESULT_OK, okIntent);
        finish();
    }
}
