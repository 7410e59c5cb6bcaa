/*
 * Offers the password reset, choosing between two layouts and intro texts by
 * StartActivity.gHasResetEmail. With a reset email on record, continue sends a GET with request
 * code 20 through NetworkController, then at once opens DocsOTKActivity and closes without waiting
 * for the reply. Without one, continue opens MenuViewActivity in a cleared task. In onResult, a
 * successful request 5 opens DocsResetPasswordActivity, started for a result when a category code
 * was passed in, and onActivityResult forwards that outcome once to this screen's caller.
 */
package com.dratavel.edu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.utils.Common;
import com.dratavel.lib.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class DocsResetActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, NetworkController.ResultListener {
    private final String mClass = "DocsResetActivity";
    /**
     * Category code from the "cat" extra. It decides whether the password screen is started for a
     * result and whether that result is forwarded.
     */
    private String mCatCodeFromProfile;
    /**
     * Login type from the "logintype" extra, passed on unchanged to the password screen.
     */
    private int mLoginType;
    /**
     * Intro text shown when a reset email is on record.
     */
    private static String resetByEmail = "To reset, click the reset password button below. A new one-time-key will be sent to your reset email address.";
    /**
     * Intro text for accounts without a reset email, where the continue button goes to the menu
     * instead.
     */
    private static String resetBySupport = "Your account has been locked due to too many failed logins. To reset your account, please email support@helpdesk.example and request an account reset";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        final Logger log = new Logger(mClass,"onCreate");

        // Whichever layout is chosen is searched below for dr_toolbar and dr_welcome. A layout
        // without them skips the toolbar setup with an error log, or leaves the intro text unset.
        if (StartActivity.gHasResetEmail) {
            setContentView(R.layout.docresetview);
        }
        else {
            setContentView(R.layout.docresetsupportview);
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            mLoginType = intent.getIntExtra("logintype", DocsLoginActivity.LOGINTYPE_VIEWDOCS);
            mCatCodeFromProfile = intent.getStringExtra("cat");
        } else {
            mCatCodeFromProfile = null;
            mLoginType = DocsLoginActivity.LOGINTYPE_VIEWDOCS;
        }
        log.info("mCatCodeFromProfile " + mCatCodeFromProfile + " loginType " + mLoginType);

        Toolbar toolbar = findViewById(R.id.dr_toolbar);
        if (toolbar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            toolbar.setTitle("Reset Password");
            this.setSupportActionBar(toolbar);
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            log.error("Unable to retrieve toolbar");
        }


        TextView tv = findViewById(R.id.dr_welcome);
        if (tv != null) {
            if (StartActivity.gHasResetEmail) {
                tv.setText(resetByEmail);
            }
            else {
                tv.setText(resetBySupport);
            }
        }


        Common.lighten(StartActivity.gNavBarColour, 0.5);

    }

    /**
     * Same header format as the password screen: appCode/doclogin/pwd:handsetId/versionCode, UTF-8
     * Base64 without wrapping, after "Basic ". It refreshes StartActivity.gHandsetId, and the
     * version falls back to 0 when the package lookup fails.
     */
    private String getBasicAuth(String doclogin, String pwd) {
        final Logger log = new Logger(mClass,"getBasicAuth");
        StartActivity.gHandsetId  = StartActivity.getPhoneId(StartActivity.gAppCode, "DocsReset.getBasicAuth");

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
        String str = StartActivity.gAppCode + "/" + doclogin + "/" + pwd + ":" + StartActivity.gHandsetId + "/" + versionCode;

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
     * Finishes after starting DocsOTKActivity, so going back from the one-time-key screen skips
     * this one.
     */
    public void docOtkView() {
        final Logger log = new Logger(mClass, "docOtkView");
        log.info("Called");
        Intent intent = new Intent();
        intent.setClass(this, DocsOTKActivity.class);
        this.startActivity(intent);
        finish();
    }

    /**
     * NEW_TASK with CLEAR_TASK clears the task before the menu starts, so the menu becomes its
     * root. A failure to start is only logged.
     */
    private void showMenu() {
        final Logger log = new Logger(mClass, "showMenu");
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setClass(this, MenuViewActivity.class);
            this.startActivity(intent);
        }
        catch (Exception e) {
            log.error("Exc; " + e.getMessage());
        }
    }

    /**
     * The reset request is sent and the one-time-key screen opened in the same click, so the reply
     * to request 20 is not awaited first.
     */
    public void onResetContinueClick(View view) {
        final Logger log = new Logger(mClass, "onResetContinueClick");
        log.info("pressed");
        if (StartActivity.gHasResetEmail) {
            reqReset();
            docOtkView();
        }
        else {
            showMenu();
        }
    }

    /**
     * Sends the reset request with the login prefixed by "---" and the freshly read handset id in
     * the password slot of the Basic header. Household and student ids travel as their own
     * headers, turned into text by concatenation; for example, 42 becomes "42".
     */
    private void reqReset() {
        final Logger log = new Logger(mClass, "reqReset");
        StartActivity.gHandsetId = StartActivity.getPhoneId(StartActivity.gAppCode, "DocReset.reqReset");
        String doclogin = "---" + StartActivity.gDocLogin;
        log.info("DocLogin >" + StartActivity.gDocLogin + "<");

        String answer = null;
        String hid = "" + StartActivity.gHouseholdId;
        String stid = "" + StartActivity.gStudentId;

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", getBasicAuth(doclogin, StartActivity.gHandsetId));
        headers.put("answer", answer);
        headers.put("householdid", hid);
        headers.put("studentid", stid);
        log.info("Send to server");
        NetworkController networkController = NetworkController.getInstance();
        networkController.connect(this, 20, Request.Method.GET, headers, null, this);
    }


    /**
     * Any request code is accepted. Only with a category code, meaning the password screen was
     * started for a result with code 50, is the result passed up and this screen closed. The code
     * is cleared first, so any later result is only logged.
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

    private void result(int resultCode) {
        final Logger log = new Logger(mClass,"result");
        log.info("Return to register " + resultCode);
        setResult(resultCode, new Intent());
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onBackClick(View view) {
        onBackPressed();
    }


    /**
     * Closes without setResult, so a caller that started this screen for a result sees
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        final Logger log = new Logger(mClass,"onBackClick");
       finish();
    }

    /**
     * Cancel callback: marks StartActivity's work as finished before closing.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        StartActivity.workFinished();
        finish();
   }

    /**
     * With a category code, the code and login type travel on, and request code 50 brings the
     * result back to onActivityResult; otherwise the screen is started plainly.
     */
    private void passwordResetView() {
        final Logger log = new Logger(mClass, "pwdResetView");
        log.info("Called");
        Intent intent = new Intent();
        intent.setClass(this, DocsResetPasswordActivity.class);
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
     * The docreset item does the same as continue with a reset email, sending the request and
     * moving to the one-time-key screen, without checking gHasResetEmail.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final Logger log = new Logger(mClass,"OnOptionsItemsSelected");
        // Handle item selection
        switch (menuItem.getItemId()) {
            case R.id.docreset:
                log.info("reset pressed");
                reqReset();
                docOtkView();
                return true;
            default:
                log.warn("Unhandled Menu option: " + menuItem.getItemId());
                return super.onOptionsItemSelected(menuItem);
        }
    }


    /**
     * No menu is inflated here; the method only recolours the up arrow. The colour's alpha byte is
     * dropped to form #RRGGBB, so 0xFF336699 becomes "#336699". A parse or lookup failure is
     * logged and leaves the default arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final Logger log = new Logger(mClass,"onCreateOptionsMenu");

        try {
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
     * A 401 dismisses the progress dialog and returns. Other failures are logged and fall through,
     * where the success check stops anything more. A success for request 5 opens the password
     * screen, while a success for request 20, the code reqReset sends, is only logged. Every path
     * dismisses a showing progress dialog.
     */
    @Override
    public void onResult(int request, boolean success, JSONObject json, VolleyError volleyError, ProgressDialog progressDialog) {
        final Logger log = new Logger(mClass,"onResult");
        String jsonStr = null;
        if (json != null) jsonStr = json.toString();

        if (success) {
            log.info("ReqCode " + request + " success " + success + " json >" + jsonStr + "<");
        } else {
            // 0 stands for no error object or no network response, so only a real HTTP 401 takes
            // the early return.
            int statusCode = (volleyError == null ||  volleyError.networkResponse == null ) ? 0 : volleyError.networkResponse.statusCode;
            if (statusCode == 401) {
                log.error("StatusCode " + volleyError.networkResponse.statusCode + " Answer incorrect");
                if ((progressDialog != null) && (progressDialog.isShowing())) {
                    progressDialog.dismiss();
                }

                return;
            }
            else {
                log.error("Error for ReqCode " + request + " success " + success + " json >" + jsonStr + "<");
            }
        }
        if (success && request == 5) {
            try {
                passwordResetView();
            } catch (Exception e) {
                log.error("Exc " + e.getMessage());
            }

        }

        if ((progressDialog != null) && (progressDialog.isShowing())) {
            progressDialog.dismiss();
        }
    }

}
