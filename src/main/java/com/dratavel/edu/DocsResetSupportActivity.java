/*
 * Handles the first step of a password reset: the user confirms a stored login and enters a
 * one-time key. onCreate reads the login type and category code from the Intent, styles the
 * toolbar and shows the login saved under "docslogin" as "Login: <value>". checkOTK reads that
 * label back, builds Basic authentication with a "v2-" prefixed login and the key, records the key
 * in Data and sends a GET. onResult keeps failure messages on screen until they are dismissed. On
 * success it opens DocsResetPasswordActivity, passing the category and login type on, and finishes
 * this screen with RESULT_OK.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

import org.json.JSONObject;

/****************************************************************************/

public class DocsResetSupportActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, NetworkController.ResultListener {

    /**
     * Log tag used by onCreate and onBackPressed; the other methods pass their own literal.
     */
    private final String mClass = "DocsOTKActivity";

    // from profile
    private String mCatCodeFromProfile;
    /**
     * Forwarded to DocsResetPasswordActivity, but only when a category code is also present.
     */
    private int mLoginType;
    // Kept while shown: Material holds a message that waits behind another only weakly, so a GC would drop it.
    private Snackbar mSnackbar;

    /***********************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger logger = new Logger(mClass,"onCreate");

        // place
        setContentView(R.layout.docotkview);

        // from register
        Intent recvIntent = getIntent();
        if (recvIntent != null) {
            // Without a "logintype" extra, view-docs mode is assumed.
            mLoginType = recvIntent.getIntExtra("logintype", DocsLoginActivity.LOGINTYPE_VIEWDOCS);
            mCatCodeFromProfile = recvIntent.getStringExtra("cat");
        } else {
            mCatCodeFromProfile = null;
            mLoginType = DocsLoginActivity.LOGINTYPE_VIEWDOCS;
        }

        // set up toolbar
        Toolbar toolbar = findViewById(R.id.do_toolbar);
        if (toolbar != null) {
            // API21 android.view.Window
            Window win = getWindow();
            if (win != null) {
                // Clearing the translucent flag and drawing system bar backgrounds is needed for
                // the status bar colour below to apply.
                win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                win.setStatusBarColor(StartActivity.gNavBarColour);
            }

            // title
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);

            toolbar.setTitle("Setup password");
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        } else {
            logger.error("Unable to retrieve toolbar");
        }

        // set login display field
        String login = Data.getString("docslogin");
        if (login != null) {
            logger.info("login >" + login + "<");
            TextView tv = findViewById(R.id.do_login);
            if (tv != null) {
                tv.setText("Login: "+login);
            } else {
                logger.error("No login field");
            }
        } else {
            logger.error("No login value");
        }
    }

    /*******************************************************************/

    private String getBasicAuth(String user, String secret) {
        // Encodes appCode/user/secret:handsetId/build as a Basic header. The one-time key is the
        // secret. The log line records the login, phone id and build, but not the key.
        Logger logger = new Logger("DocsOTKActivity", "getBasicAuth");
        // get UUID
        StartActivity.gHandsetId = StartActivity.getPhoneId(StartActivity.gAppCode,"DocsReset.getBasicAuth2");
        // get builds
        int build = 0;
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
        logger.info("Login >"+user+"< PhoneId >"+StartActivity.gHandsetId+"< Build >"+build+"<");

        return "Basic " + encoded;
    }

    /*******************************************************************/

    private void hideKeyboard(Activity act) {
        Logger logger = new Logger("DocsOTKActivity", "hideKeyboard");
        logger.info("called");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = getCurrentFocus();
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = new View(act);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /***************************************************************************/

    // inform - temporary screen message

    private void inform(String msg) {
        Logger logger = new Logger("DocsOTKActivity", "inform");
        String fullMessage = "Msg >" + msg + "<";
        logger.info(fullMessage);
        // place up temporary snackbar
        mSnackbar = Snackbar.make(findViewById(R.id.do_coord_ly), msg, Snackbar.LENGTH_LONG);
        mSnackbar.show();
    }
    /**
     * Used for every failure in this screen, so the message waits for the user to tap Continue
     * instead of timing out.
     */
    private void informAndWait(String msg) {
        Logger logger = new Logger("DocsOTKActivity", "inform");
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

    // onOtkContinueClick

    public void onOtkContinueClick(View view) {
        Logger logger = new Logger("DocsOTKActivity", "onOtkContinueClick");
        logger.info("pressed");
        hideKeyboard(this);
        checkOTK();
    }

    /*******************************************************************/

    private void checkOTK() {
        Logger logger = new Logger("DocsOTKActivity", "checkOtk");
        TextView tv = findViewById(R.id.do_login);
        String login = null;
        if (tv != null) {
            login = tv.getText().toString();
        } else {
            logger.error("No login field");
        }
        // Strips the six characters of "Login:": "Login: jo" becomes " jo", trim gives "jo", and
        // it is sent as "v2-jo".
        if (login.startsWith("Login:")) {
            login = login.substring(6);
        }
        logger.info("login >"+login+"< ");
        // A label reading just "Login:" leaves an empty login, and the user is prompted.
        if (login == null || login.trim().length() < 1) {
            inform("Please enter your login");
            return;
        }
        login = login.trim();

        // check otk
        EditText otkET = findViewById(R.id.do_otk);
        String otk = null;
        if (otkET != null) {
            otk = otkET.getText().toString();
        }
        if (otk == null || otk.trim().length() < 1) {
            inform("Please enter your one-time-key");
            return;
        }
        otk = otk.trim();

        // hit server for login/otk validation
        login = "v2-"+login;
        logger.info("login >" + login + "<");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", getBasicAuth(login, otk));
        // record OTK locally
        Data.writeString("docsotk", otk);
        logger.info("Send to server");
        // GET with no body; this activity is the ResultListener, so the reply comes back through
        // onResult.
        NetworkController.getInstance().connect(this, 9, Request.Method.GET, headers, null, this);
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
        // Finishes without setting a result, so a waiting caller receives RESULT_CANCELED.
        Logger logger = new Logger(mClass,"onBackClick");

        finish();
    }

    /*******************************************************************/

    @Override
    public void onCancel(DialogInterface dialog) {
        // Calls StartActivity.workFinished and closes the screen when a dialog it listens to is
        // cancelled.
        StartActivity.workFinished();
        finish();
    }

    /***************************************************************************/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger logger = new Logger("DocsOTKActivity", "OnOptionsItemsSelected");
        int id = item.getItemId();
        // The save menu item runs the same key check as the Continue button.
        if (id == R.id.savepassword) {
            logger.info("Save password pressed");
            hideKeyboard(this);
            checkOTK();
            return true;
        }
        logger.warn("Unhandled Menu option: " + id);
        return super.onOptionsItemSelected(item);
    }

    /*****************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger logger = new Logger("DocsOTKActivity", "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save, menu);
        // tinting
        MenuTint.on(menu)
                .setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)
                .apply(this);
        // Drops the alpha byte from the ARGB colour to build "#rrggbb" for the up arrow. Failures
        // are logged and leave the default arrow.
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
        // On success it logs the student id, household id and question held in StartActivity. A
        // 401 dismisses the progress dialog, shows the incorrect-key message and returns. Every
        // other failure, including status 0 when no response arrived, gets the generic login/key
        // message and falls through to the final dismiss.
        Logger logger = new Logger("DocsOTKActivity", "onResult");
        String msg = null;
        if (json != null) {
            msg = json.toString();
        }
        if (success) {
            logger.info("ReqCode "+reqCode+" success "+success+" json >"+msg+"<");
            logger.info("SID "+StartActivity.gStudentId+" HID "+StartActivity.gHouseholdId+" Quest >"+StartActivity.gDocQuestion+"<");
        } else {
            int statuscode = 0;
            if ((error != null) && (error.networkResponse != null)) {
                statuscode = error.networkResponse.statusCode;
            }
            if (statuscode == 401) {
                // Reading networkResponse directly is reached only when statuscode was set from
                // it, so it is non-null here.
                logger.error("StatusCode " + error.networkResponse.statusCode + " OTK code incorrect");
                String otkMsg = "The One-Time-Key is incorrect. Please re-enter.";
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                informAndWait(otkMsg);
                return;
            }
            logger.error("Error for ReqCode " + reqCode + " success " + success + " json >" + msg + "<");
            msg = "Unrecognised or disabled login / One-Time-Key, please correct as necessary and try again";
            informAndWait(msg);
        }
        if (success) {

            try {
                // The password screen is started first, then this screen finishes with RESULT_OK.
                // Back from the password screen therefore skips this one, and the caller gets OK
                // as soon as the key is accepted. If starting the activity throws, returnOkResult
                // is skipped.
                docsSetPassword();

                returnOkResult();
            } catch (Exception e) {
                logger.error("Exc "+e.getMessage());
            }
        }
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Both extras are added only when a category code exists; without one, the password screen
     * falls back to LOGINTYPE_VIEWDOCS, so its success opens the document viewer.
     */
    public void docsSetPassword() {
        Logger logger = new Logger("DocsOTKActivity", "docsView");
        logger.info("Called");

        Intent intent = new Intent();
        if (mCatCodeFromProfile != null) {
            intent.putExtra("cat", mCatCodeFromProfile);
            intent.putExtra("logintype", mLoginType);
        }
        intent.setClass(this, DocsResetPasswordActivity.class);
        startActivity(intent);
    }

    /**********************************************************/

    // return to register with OK result

    private void returnOkResult() {
        Logger logger = new Logger("DocsOTKActivity", "returnOkResult");
        // return to register
        logger.info("Return to register");
        // An empty Intent is returned; the caller receives only RESULT_OK.
        Intent okIntent = new Intent();
        setResult(Activity.RESULT_OK, okIntent);
        finish();
    }
}
