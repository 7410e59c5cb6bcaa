/*
 * Collects a one-time key for the login saved under "docslogin", sends it to the server in a Basic
 * auth header, and on success opens the reset-password screen and returns RESULT_OK. onCreate
 * reads the "logintype" and "cat" extras, styles a "Setup password" toolbar and shows the login as
 * "Login: <name>". Both the continue button and the save menu item hide the keyboard and run
 * checkOTK. checkOTK strips the prompt, checks both values, prefixes the login with "v2-", stores
 * the key and sends request 9. onResult stores "autologin" as "true" in every case, shows a
 * waiting message when the request fails, and on success starts DocsResetPasswordActivity before
 * finishing.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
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

/**
 * Acts as the cancel listener for dialogs and receives replies to its own request in onResult.
 */
public class DocsOTKActivity extends AppCompatActivity implements DialogInterface.OnCancelListener,
                                                                  NetworkController.ResultListener
{
    private final String mClass = "DocsOTKActivity";
    /**
     * Passed on to the reset-password screen as extras. That screen is always started with
     * startActivity, so no result from it returns here.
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
        this.setContentView(R.layout.docotkview);

        Intent lIntent = this.getIntent();
        if (lIntent != null) {
            // Falls back to the same default the login screen uses.
            mLoginType = lIntent.getIntExtra("logintype", DocsLoginActivity.LOGINTYPE_VIEWDOCS);
            mCatCodeFromProfile = lIntent.getStringExtra("cat");
        }
        else {
            mCatCodeFromProfile = null;
            mLoginType = DocsLoginActivity.LOGINTYPE_VIEWDOCS;
        }

        Toolbar lToolbar = this.findViewById(R.id.do_toolbar);
        if (lToolbar != null) {

            Window window = this.getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(StartActivity.gNavBarColour);
            }

            // note that the place the app name is in the toolbar, we use this instead
            // it should format the text so we can read it
            lToolbar.setTitleTextColor(StartActivity.gNavBarTextColour);

            StartActivity.applyFontForToolbarTitle(lToolbar, StartActivity.gLato);
            lToolbar.setTitleTextColor(StartActivity.gNavBarTextColour);

            lToolbar.setBackgroundColor(StartActivity.gNavBarColour);

            lToolbar.setTitle("Setup password");

            // sorting out the options menu
            this.setSupportActionBar(lToolbar);
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            lToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                    DocsOTKActivity.this.onBackPressed();
                }
            });
        }
        else {
            lLog.error("Unable to retrieve toolbar");
        }

        // The login comes from stored data, not from the intent, so it is whatever
        // DocsLoginActivity last saved.
        String lLogin = Data.getString("docslogin");
        if (lLogin != null) {
            lLog.info("login >" + lLogin + "<");

            TextView lLoginView = this.findViewById(R.id.do_login);
            if (lLoginView != null) {
                // checkOTK later reads the login back from this view and removes the "Login:"
                // prefix.
                lLoginView.setText("Login: " + lLogin);
            }
            else {
                lLog.error("No login field");
            }
        }
        else {
            lLog.error("No login value");
        }
    }


    private String getBasicAuth(String pLogin, String pPassword) {
        Logger lLog = new Logger(mClass, "getBasicAuth");

        // Updates the shared StartActivity.gHandsetId before it is used in the credential.
        StartActivity.gHandsetId = StartActivity.getPhoneId(StartActivity.gAppCode, "DocsOTK.getBasicAuth2");

        String lAuth = null;
        String lAuthCred = "";
        int lBuild = 0;

        try {
            PackageInfo lInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            if (lInfo != null) {
                lBuild = lInfo.versionCode;
            }
        } catch (Exception e) {
            lLog.error("INfo Exc: " + e.getMessage());
        }
        // With app code "AC", login "v2-jo", key "K1", handset "H1" and build 12, this gives
        // "AC/v2-jo/K1:H1/12". The user part before the colon holds the key, and the part after
        // holds the device id and build.
        lAuthCred = StartActivity.gAppCode + "/" + pLogin + "/" + pPassword + ":" + StartActivity.gHandsetId + "/" + lBuild;
        try {
            lAuth = Base64.encodeToString(lAuthCred.getBytes("UTF-8"), Base64.NO_WRAP);

        } catch (Exception e) {
            lLog.error("Encode Exc: " + e.getMessage());
        }
        lLog.info("Login >"+pLogin+"< PhoneId >" + StartActivity.gHandsetId + "< Build >" + lBuild + "<");
        lAuth = "Basic " + lAuth;
        return lAuth;
    }


    private void hideKeyboard(Activity activity) {
        Logger lLog = new Logger(mClass, "hideKeyboard");
        lLog.info("called");
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        //Find the currently focused view, so we can grab the correct window token from it.
        View view = this.getCurrentFocus();

        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }



    /**
     * Shows a message for the long snackbar duration, used for local input checks before any
     * request is sent.
     */
    private void inform(final String pMessage) {
        Logger lLog = new Logger(mClass, "inform");
        lLog.info("Msg >" + pMessage + "<");
        mSnackbar = Snackbar.make(findViewById(R.id.do_coord_ly),
                      pMessage, Snackbar.LENGTH_LONG);
        mSnackbar.show();
    }

    /**
     * The message stays on screen until Continue is tapped. Its action only logs, and the tap
     * dismisses the snackbar.
     */
    private void informAndWait(final String pMessage) {
        final Logger lLog = new Logger(mClass, "inform");
        lLog.info("Msg >" + pMessage + "<");
        CoordinatorLayout lCL = this.findViewById(R.id.do_coord_ly);
        if (lCL != null) {
            mSnackbar = Snackbar.make(lCL, pMessage,  Snackbar.LENGTH_LONG).
                    setAction("Continue", new View.OnClickListener() {
                        @Override public void onClick(View view) {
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


    public  void onOtkContinueClick(View pView) {
        Logger lLog = new Logger(mClass, "onOtkContinueClick");

        lLog.info("pressed");
        this.hideKeyboard(this);

        this.checkOTK();
    }


    /**
     * Validates the login and key, builds the header and sends the request. It does nothing more
     * when either value is blank.
     */
    private void checkOTK() {
        Logger lLog = new Logger(mClass, "checkOtk");

        String lLogin = null;
        TextView lLoginView = this.findViewById(R.id.do_login);
        if (lLoginView != null) {
            lLogin = lLoginView.getText().toString();
        }
        else {
            lLog.error("No login field");
        }


        lLog.info("Login >"+lLogin+"<");
        // For example, "Login: jo" becomes " jo" after dropping the six prompt characters, and the
        // trim below turns it into "jo".
        if (lLogin.startsWith("Login:")) {
            lLog.info("Strip prompt");
            lLogin = lLogin.substring(6);
        }
        lLog.info("login >" + lLogin + "< ");

        // A login that is empty after the prompt is stripped is reported before the key field is
        // looked at.
        if ( (lLogin == null) || (lLogin.trim().length() < 1) ) {
            this.inform("Please enter your login");
            return;
        }
        lLogin = lLogin.trim();

        String lOTK = null;
        EditText lOTKField = this.findViewById(R.id.do_otk);
        if (lOTKField != null) {
            lOTK = lOTKField.getText().toString();
        }

        if ( (lOTK == null) || (lOTK.trim().length() < 1) ) {
            this.inform("Please enter your one-time-key");
            return;
        }
        lOTK = lOTK.trim();

        // For example, "jo" is sent as "v2-jo", with the trimmed key in the password slot.
        String lFullLogin = "v2-" + lLogin;
        lLog.info("login >" + lFullLogin + "<");

        HashMap<String, String> lHeaders = new HashMap<>();
        String lAuthString = this.getBasicAuth(lFullLogin, lOTK);
        lHeaders.put("Authorization", lAuthString);

        // The key is saved before the request, so it stays stored whatever the server replies.
        Data.writeString("docsotk", lOTK);

        lLog.info("Send to server");

        // we have an OTK now so we need to send that to the server
        NetworkController.getInstance().connect(this, 9, Request.Method.GET,
                                                lHeaders, null, this);
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    public void onBackClick(View pView)  {
        this.onBackPressed();
    }

    /**
     * Finishing without a result gives a waiting DocsLoginActivity RESULT_CANCELED, which it
     * passes on when it has a "cat" extra.
     */
    public void onBackPressed() {
        Logger lLog = new Logger(mClass, "onBackClick");
        // back pressed in otk view

        this.finish();
    }

    /**
     * Clears the shared StartActivity work state when a dialog is cancelled, then closes the
     * screen.
     */
    public void onCancel(DialogInterface Dialog) {
        StartActivity.workFinished();
        this.finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem pMenuItem)
    {
        Logger lLog = new Logger(mClass, "OnOptionsItemsSelected");

        switch (pMenuItem.getItemId())
        {
            // The save item runs the same steps as the continue button.
            case R.id.savepassword :
                lLog.info("Save password pressed");
                hideKeyboard(this);
                this.checkOTK();
                return true;

            default:
                lLog.warn("Unhandled Menu option: " + pMenuItem.getItemId());
                return super.onOptionsItemSelected(pMenuItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu)
    {
        Logger lLog = new Logger(mClass, "onCreateOptionsMenu");

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.save, pMenu);

        // Alpha 204 out of 255 draws the menu icons at about 80% opacity in the nav bar text
        // colour.
        MenuTint.on(pMenu)
                .setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)  // alpha 0-255
                .apply(this);

        // colouring the navigation icon
        try {
            String lTextColRGB;
            int lColInt = StartActivity.gNavBarTextColour;
            String lIntHex = Integer.toHexString(lColInt);
            // Drops the alpha byte from the ARGB hex. For example, 0xFF112233 becomes "ff112233"
            // and then "#112233".
            lTextColRGB = "#" + lIntHex.substring(2);

            Drawable d = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            d.setColorFilter(Color.parseColor(lTextColRGB), PorterDuff.Mode.SRC_ATOP);
            this.getSupportActionBar().setHomeAsUpIndicator(d);
        }
        catch (Exception Ex) {
            lLog.error("Exc; " + Ex.getMessage());
        }
        return true;
    }

    /**
     * Branches on pSuccess. The status code is read only on failure, and only from an HTTP error
     * response; when there is none, it stays 0 and the general message is shown.
     */
    public void onResult(int pReqCode, boolean pSuccess,
                         JSONObject pJSON, VolleyError pVolleyError, ProgressDialog pProgressDialog) {
        Logger lLog = new Logger(mClass, "onResult");
        int     lStatusCode = 0;
        String lJSONText;
        final String lSnackBarMessage;

        if (pJSON != null) {
            lJSONText = pJSON.toString();
        }
        else {
            lJSONText = null;
        }


        if (pSuccess) {
            lLog.info("ReqCode " + pReqCode + " success " + pSuccess + " json >" + lJSONText + "<");
            lLog.info("SID " + StartActivity.gStudentId
                          + " HID " + StartActivity.gHouseholdId
                          + " Quest >" + StartActivity.gDocQuestion + "<" );

            StartActivity.setDataForAC(StartActivity.gAppCode, "true", "autologin", "OTK.onRes200");

        }
        else {

            // The failure path stores the same "true" value as the success path.
            StartActivity.setDataForAC(StartActivity.gAppCode, "true", "autologin", "OTK.onRes4XX");

            // We have either the wrong login or OTK
            if ((pVolleyError != null) && (pVolleyError.networkResponse != null)) {
                lStatusCode = pVolleyError.networkResponse.statusCode;
            }
            if (lStatusCode == 401) {
                lLog.error("StatusCode " + lStatusCode + " OTK code incorrect");
                // Dismissed here because the early return below skips the shared dismissal at the
                // end of the method.
                if ((pProgressDialog != null) && pProgressDialog.isShowing()) {
                    pProgressDialog.dismiss();
                }

                // A wrong key leaves the screen open, so the user can edit the key and submit
                // again.
                this.informAndWait("The One-Time-Key is incorrect. Please re-enter.");
                return;
            }
            else {
                lLog.error("Error for ReqCode " + pReqCode + " success " + pSuccess + " json >" + lJSONText + "<");
                lSnackBarMessage = "Unrecognised or disabled login / One-Time-Key, please correct as necessary and try again";
                this.informAndWait(lSnackBarMessage);
            }
        }


        // on success move on to setting the password
        if (pSuccess) {
            // The reset-password screen is launched before this one finishes with RESULT_OK. An
            // exception from the launch skips returnOkResult.
            try {
                this.docsSetPassword();
                this.returnOkResult();
            } catch (Exception Ex) {
                lLog.error("Exc " + Ex.getMessage());
            }
        }

        if ((pProgressDialog != null) && pProgressDialog.isShowing()) {
            pProgressDialog.dismiss();
        }
    }

    /**
     * Always started without waiting for a result, whether or not "cat" was supplied.
     */
    public void docsSetPassword() {
        Logger lLog = new Logger(mClass, "docsView");
        lLog.info("Called");
        Intent lIntent = new Intent();

        if (mCatCodeFromProfile != null) {
            lIntent.putExtra("cat", mCatCodeFromProfile);
            lIntent.putExtra("logintype", mLoginType);
        }
        lIntent.setClass(this, DocsResetPasswordActivity.class);
        this.startActivity(lIntent);
    }

    /**
     * Returns RESULT_OK with an empty intent and closes the screen, which lets a waiting
     * DocsLoginActivity finish in turn.
     */
    private void returnOkResult() {
        Logger lLog  = new Logger(mClass, "returnOkResult");
        lLog.info("Return to register");
        Intent lIntent = new Intent();
        this.setResult(RESULT_OK, lIntent);
        this.finish();
    }

}
