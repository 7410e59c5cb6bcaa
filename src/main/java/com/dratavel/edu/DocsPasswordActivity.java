/*
 * Collects the document password for StartActivity.gDocLogin and checks it locally. It then sends
 * it to the server through NetworkController as a GET with request code 3, with this activity as
 * the listener. Replies come back to onResult: a 401 shows a lasting message, and any other reply
 * prompts for a reset email while StartActivity.gDocsEmail is null, sending that email as a PUT
 * with request code 22. The flag mNeedsEmail carries over between those two replies, so a
 * successful 22 opens the documents. The reset button hands control to DocsResetActivity.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.utils.Common;
import com.dratavel.lib.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;

import org.json.JSONObject;

public class DocsPasswordActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, NetworkController.ResultListener {
    private final String mClass = "DocsPwdActivity";
    /**
     * Category code from the "cat" extra, or null when absent. When set, the reset screen is
     * started for a result, and onActivityResult forwards that result once and then clears this
     * back to null.
     */
    private String mCatCodeFromProfile;
    /**
     * Login type from the "logintype" extra, defaulting to LOGINTYPE_VIEWDOCS. It is passed on to
     * the reset screen and read by docsView to choose between opening the documents and returning
     * RESULT_OK.
     */
    private int mLoginType;
    /**
     * Set by every onResult that gets past the 401 check: true when no document email is stored
     * and the email prompt is shown. A later successful reply with request code 22 opens the
     * documents only while this is true.
     */
    private boolean mNeedsEmail;
    // Kept while shown: Material holds a message that waits behind another only weakly, so a GC would drop it.
    private Snackbar mSnackbar;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        final Logger log = new Logger(mClass,"onCreate");

        // A missing intent or missing extras fall back to view-docs mode with no category code.
        Intent intent = this.getIntent();
        if (intent != null) {
            mLoginType = intent.getIntExtra("logintype", DocsLoginActivity.LOGINTYPE_VIEWDOCS);
            mCatCodeFromProfile = intent.getStringExtra("cat");
        } else {
            mCatCodeFromProfile = null;
            mLoginType = DocsLoginActivity.LOGINTYPE_VIEWDOCS;
        }
        log.info("mCatCodeFromProfile " + mCatCodeFromProfile + " loginType " + mLoginType);

        setContentView(R.layout.docpasswordview);
        Toolbar toolbar = findViewById(R.id.dp_toolbar);
        if (toolbar != null) {
            // The status bar colour is tinted from API level 21 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                if (window != null) {
                    // The translucent flag is cleared and system-bar drawing is enabled because
                    // setStatusBarColor has no visible effect without both.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            toolbar.setTitle("Enter password");
            this.setSupportActionBar(toolbar);
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // The toolbar's up arrow goes through onBackPressed, so it closes the screen the same
            // way as the back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            log.error("Unable to retrieve toolbar");
        }

        Common.lighten(StartActivity.gNavBarColour, 0.5);
        Button btn = findViewById(R.id.dp_continue);
        Common.lighten(StartActivity.gNavBarColour, 0.9);
        TextView tv = findViewById(R.id.dp_welcome);
        if (tv != null) {
            tv.setText("Please enter your password for login: " + StartActivity.gDocLogin);
        }
        Button resetBtn = findViewById(R.id.dp_reset);
    }

    /**
     * Builds the Authorization value from the text appCode/login/pwd:handsetId/versionCode,
     * encoded as UTF-8 Base64 without line breaks, after "Basic ". For example, app code A, login
     * v3-jo, password secret12, handset H and version 7 give A/v3-jo/secret12:H/7 before encoding.
     * It also refreshes StartActivity.gHandsetId as a side effect. If the package lookup fails the
     * version is 0; if encoding fails, base64 stays null and the value reads "Basic null".
     */
    private String getBasicAuth(String login, String pwd) {
        final Logger log = new Logger(mClass,"getBasicAuth");
        StartActivity.gHandsetId  = StartActivity.getPhoneId(StartActivity.gAppCode, "DocPwd.getBasicAuth");

        int versionCode =0;
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo( this.getPackageName(), 0);
            if (info != null) {
                versionCode = info.versionCode;
            }
        } catch (Exception e) {
            log.error("INfo Exc: " + e.getMessage());
        }
        // The single colon splits user part from password part as in Basic credentials, so the
        // handset id and version fall on the password side.
        String str = StartActivity.gAppCode + "/" + login + "/" + pwd + ":" + StartActivity.gHandsetId + "/" + versionCode;

        String base64 = null;
        try {
            byte[] bytes = str.getBytes("UTF-8");
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            log.error("Encode Exc: " + e.getMessage());
        }

        return "Basic " + base64;

    }


    /**
     * Hides the keyboard, then validates and sends the password through login.
     */
    public void onPasswordContinueClick(View view) {
        hideKeyboard(this);
        login();
    }

    /**
     * Hides the keyboard and moves to the reset screen; whatever was typed in the password field
     * is not used.
     */
    public void onPasswordResetClick(View view) {
        hideKeyboard(this);
        resetView();
    }


    /**
     * Reads the password field, trims it, and rejects it before any network call when it is blank
     * or shorter than eight characters. For example, "  abc  " trims to "abc", length 3, and only
     * shows the eight-character message. A valid password is sent with the login prefixed by
     * "v3-"; the reply arrives later in onResult as request code 3.
     */
    private void login() {
        final Logger log = new Logger(mClass,"login");

        TextInputEditText pwd = findViewById(R.id.dp_pwd1);
        String pwd1 = null;
        if (pwd != null) {
            Editable text = pwd.getText();
            pwd1 = text.toString();
        }
        else {
            pwd1 = null;
        }
        // A whitespace-only entry counts as empty, so it gets the enter-password message rather
        // than the length one.
        if ((pwd1 == null) || (pwd1.trim().length()<1)){
            inform("Please enter your password");
            return;
        }
        pwd1 = pwd1.trim();
        if (pwd1.length()<8){
            inform("Passwords must have at least eight characters");
            return;
        }

        String doclogin = "v3-" + StartActivity.gDocLogin;
        log.info("DocLogin >" + StartActivity.gDocLogin + "<");
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", getBasicAuth(doclogin, pwd1));

        NetworkController networkController = NetworkController.getInstance();
        networkController.connect(this, 3, Request.Method.GET, headers, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onBackClick(View view) {
        onBackPressed();
    }


    /**
     * Closes without calling setResult, so a caller that started this screen for a result sees
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        final Logger log = new Logger(mClass,"onBackClick");
       finish();
    }

    /**
     * Cancel callback: marks StartActivity's work as finished, then closes the screen.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        StartActivity.workFinished();
        finish();
   }

    /**
     * Reached only after a successful reply. Check-login callers get RESULT_OK and this screen
     * closes; other types open DocsViewActivity on top, leaving this screen on the back stack.
     */
    private void docsView() {
        final Logger log = new Logger(mClass,"docsView");
        log.info("mLoginType " + mLoginType);
        if (mLoginType != DocsLoginActivity.LOGINTYPE_CHECKLOGIN) {
            Intent intent = new Intent();
            intent.setClass(this, DocsViewActivity.class);
            this.startActivity(intent);
        }
        else {
            returnOkResult();
        }
    }

    /**
     * Used by both button handlers; the menu login path calls login without it.
     */
    private void hideKeyboard(Activity activity) {
        final Logger log = new Logger(mClass,"hideKeyboard");
        log.info("called");
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows a LENGTH_LONG snackbar on the coordinator layout and replaces whatever snackbar
     * mSnackbar held.
     */
    private void inform(String message) {
        final Logger log = new Logger(mClass,"inform");
        log.info("Msg >" + message + "<");

        mSnackbar = Snackbar.make(findViewById(R.id.dp_coord_ly), message, Snackbar.LENGTH_LONG);

        mSnackbar.show();
    }

    /**
     * Shows a snackbar that stays until its Continue action is tapped or another snackbar replaces
     * it, because the LENGTH_LONG given to make is overridden by LENGTH_INDEFINITE before show.
     * The action only logs, and tapping it dismisses the bar. If the coordinator layout is
     * missing, nothing is shown and an error is logged.
     */
    private void informAndWait(String message) {
        final Logger log = new Logger(mClass,"inform");
        log.info("Msg >" + message + "<");
        CoordinatorLayout coordinatorLayout = findViewById(R.id.dp_coord_ly);
        if (coordinatorLayout != null) {
            mSnackbar = Snackbar
                    .make(coordinatorLayout, message, Snackbar.LENGTH_LONG)
                    .setAction("Continue", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            log.info("SB Clicked");
                        }
                    });
            mSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
            log.warn("SHOW SnackBar");
        } else {
            log.error("Failed to find CL");
        }
    }


    /**
     * Used for LOGINTYPE_CHECKLOGIN: returns RESULT_OK with an empty intent and closes.
     */
    private void returnOkResult() {
        final Logger log = new Logger(mClass,"returnOkResult");
        log.info("Return to register");
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * The request code is not checked, so any returning result counts. Only when a category code
     * is held, which is when resetView used startActivityForResult, is the result code passed to
     * this screen's caller and the screen closed. The code is cleared first, so any later result
     * is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Logger log = new Logger(mClass, "onActivityResult");
        if (resultCode == RESULT_OK) {
            log.info("ReqCode " + requestCode + " RESULT_OK");
        } else {
            log.info("ReqCode " + requestCode + " resultCode " + resultCode);
        }
        if (mCatCodeFromProfile != null) {
            mCatCodeFromProfile = null;
            mLoginType = DocsLoginActivity.LOGINTYPE_VIEWDOCS;
            result(resultCode);
        }
    }

    /**
     * Passes the child's result code straight to this screen's caller with an empty intent, then
     * closes.
     */
    private void result(int resultCode) {
        final Logger log = new Logger(mClass,"result");
        log.info("Return to register " + resultCode);
        setResult(resultCode, new Intent());
        finish();
    }

    /**
     * With a category code, the reset screen receives the code and the login type and is started
     * for a result with request code 50, so its outcome returns through onActivityResult. Without
     * one, it is started plainly and this screen stays open beneath it.
     */
    private void resetView() {
        final Logger log = new Logger(mClass, "resetView");
        log.info("Called");
        Intent intent = new Intent();
        intent.setClass(this, DocsResetActivity.class);
        if (mCatCodeFromProfile != null) {
            intent.putExtra("cat", mCatCodeFromProfile);
            intent.putExtra("logintype", mLoginType);
            log.info("startForResult ");
            startActivityForResult(intent, 50);
        } else {
            log.info("startActivity ");
            startActivity(intent);
        }
    }


    /**
     * The doclogin menu item runs the same validation and request as the continue button, but
     * without hiding the keyboard.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final Logger log = new Logger(mClass,"OnOptionsItemsSelected");
        // Handle item selection
        switch (menuItem.getItemId()) {
            case R.id.doclogin:
                log.info("login pressed");
                login();
                return true;
            default:
                log.warn("Unhandled Menu option: " + menuItem.getItemId());
                return super.onOptionsItemSelected(menuItem);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final Logger log = new Logger(mClass,"onCreateOptionsMenu");

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.doclogin, menu);

        // Tints the inflated menu icons with the toolbar text colour at alpha 204 of 255.
        MenuTint.on(menu).setMenuItemIconColor(StartActivity.gNavBarTextColour).setMenuItemIconAlpha(204).apply(this);

        try {
            // The colour's top byte is cut off to form #RRGGBB: 0xFF336699 gives "ff336699", then
            // "#336699". A colour whose alpha byte is below 0x10 gives a shorter hex string, which
            // parseColor rejects. The catch then only logs, and the default up arrow stays.
            String hexString ="#"+Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);
            Drawable upArrow = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            upArrow.setColorFilter(Color.parseColor(hexString), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {
            log.error("Exc; " + e.getMessage());
        }


        return true;
    }


    /**
     * Dismisses any progress dialog first, then sorts the reply. A success for request 22 while
     * mNeedsEmail is true opens the documents and returns. A 401 returns before the email check;
     * every other reply falls through to that check below.
     */
    @Override
    public void onResult(int request, boolean success, JSONObject json, VolleyError volleyError, ProgressDialog progressDialog) {
        final Logger log = new Logger(mClass, "onResult");
        log.info("Req " + request + " success " + success);
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String jsonStr = null;
        if (json != null) {
            jsonStr = json.toString();
        }
        if (success) {
            log.info("ReqCode " + request + " success " + success + " json >" + jsonStr + "<" + " mNeedsEmail " + mNeedsEmail);
            if ((request == 22) && (mNeedsEmail)) {
                log.info("Email has been successful - show docs now");
                docsView();
                return;
            }
        } else {
            // The status is 0 when there is no error object or no network response, so only a real
            // HTTP 401 takes the wrong-password branch.
            int statusCode = (volleyError == null || volleyError.networkResponse == null) ? 0 : volleyError.networkResponse.statusCode;
            if (statusCode == 401) {
                // volleyError.networkResponse is non-null here, since a 401 status can only have
                // come from it.
                log.error("StatusCode " + volleyError.networkResponse.statusCode + " Password incorrect");
                informAndWait("The password is incorrect. Please re-enter.");

                return;
            } else {
                log.error("Error for ReqCode " + request + " success " + success + " json >" + jsonStr + "< ");
            }
            // Other failures show this lasting message and still go on to the email check.
            informAndWait("Unrecognised or disabled login/password, please correct as necessary and again");
        }

        log.info("DocsEmail >" + StartActivity.gDocsEmail + "<");
        // The email prompt is shown after any reply except a 401 or a saved email, including a
        // failed one, as long as no document email is stored.
        if (StartActivity.gDocsEmail == null) {
            mNeedsEmail = true;
            askForEmail();
        }
        else {
            mNeedsEmail = false;
            showDocs(success, json, request);
        }
    }

    /**
     * Acts only on a successful request-3 reply that has a body; any other reply, including every
     * failure, does nothing here. Exceptions from opening the documents are logged, not thrown.
     */
    private void showDocs(boolean success, JSONObject json,int request){
        final Logger log = new Logger(mClass, "showDocs");
        if (success && json != null && request == 3) {
            try {
                docsView();
            } catch (Exception e) {
                log.error("Exc " + e.getMessage());
            }

        }
    }

    /**
     * Shows a dialog with an email field. On OK with non-blank text, the dialog is cancelled and a
     * saved message shows at once. The email is then sent as typed, without trimming, in an
     * "email" header on a PUT with request code 22, beside the same Basic header the login used.
     * mNeedsEmail stays true, so a successful reply opens the documents. A blank entry only shows
     * a message, and the dialog still closes as AlertDialog buttons do.
     */
    private void askForEmail() {
        final Logger log = new Logger(mClass, "askForEmail");

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.docemaildialog, null, false);
        EditText emailET = v.findViewById(R.id.ded_email);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(v)
                .setTitle("Email Address to allow password resets")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The password is read again from the field and trimmed, as the login
                        // request sends it. It is not re-validated here.
                        TextInputEditText pwd = findViewById(R.id.dp_pwd1);
                        String pwd1 = null;
                        if (pwd != null) {
                            Editable text = pwd.getText();
                            pwd1 = text.toString().trim();
                            log.info("pwd read");
                        }
                        else {
                            pwd1 = null;
                        }

                        String emailStr = null;
                        if (emailET != null) {
                            emailStr = emailET.getText().toString();
                        }
                        if ((emailStr != null) && (emailStr.trim().length() > 0)) {
                            dialog.cancel();
                            inform("Email: " + emailStr + " saved");

                            String doclogin = "v3-" + StartActivity.gDocLogin;
                            log.info("DocLogin >" + StartActivity.gDocLogin + "<");
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Authorization", getBasicAuth(doclogin, pwd1));
                            headers.put("email", emailStr);

                            NetworkController networkController = NetworkController.getInstance();
                            // The outer instance is named explicitly because inside the anonymous
                            // listener, this refers to the listener.
                            networkController.connect(DocsPasswordActivity.this, 22, Request.Method.PUT, headers, null, DocsPasswordActivity.this);
                        }
                        else {
                            inform("Please enter a valid email address");
                        }
                    }
                }).show();

    }
}
