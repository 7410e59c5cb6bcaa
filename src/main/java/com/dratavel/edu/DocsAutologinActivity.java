/*
 * Builds Basic-auth and household headers from the stored login and the app's FID, starts request
 * 2 through NetworkController with itself as listener, and lets onResult decide where to go.
 * Success and failure both end the activity. Cancelling reports the finished work to StartActivity
 * before closing.
 */
package com.dratavel.edu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Logs in again with the stored login (Data "docslogin") and household id (FID): request 2
 * fetches the details and documents (NetworkRequest fills gDocs), then the documents are shown, or,
 * for a caller that only checks the login (logintype 1), RESULT_OK is handed back. A refused login
 * turns autologin off and returns to the login screen.
 */
public class DocsAutologinActivity extends AppCompatActivity
        implements DialogInterface.OnCancelListener, NetworkController.ResultListener {
    private static final String mClass = "DocsAutologin";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger logger = new Logger(mClass, "onCreate");
        setContentView(R.layout.docsautologin);
        WebViewActivity.initToolbar(this, R.id.dal_toolbar, getString(R.string.dal_title));

        // The stored login is trimmed so surrounding spaces never reach the header; it is also
        // shared through StartActivity.gDocLogin.
        String login = Data.getString("docslogin").trim();
        String hid = StartActivity.getDataForAC(StartActivity.gAppCode, "FID").trim();
        StartActivity.gDocLogin = login;
        ((TextView) findViewById(R.id.dal_msg)).setText(getString(R.string.dal_loggingin) + " " + login);
        logger.info("Login >" + login + "< HID >" + hid + "<");

        HashMap<String, String> headers = new HashMap<>();
        // The user name gets a vs- prefix and the household id acts as the secret; login abc with
        // FID 42 gives the credential <app>/vs-abc/42:<handset>/<version>.
        headers.put("Authorization", getBasicAuth("vs-" + login, hid));
        headers.put("householdid", hid);
        // Request code 2, GET, no body; the reply comes back through onResult on this instance.
        NetworkController.getInstance().connect(this, 2, Request.Method.GET, headers, null, this);
    }

    /** "Basic " + Base64 of "<app code>/<login>/<secret>:<handset id>/<version code>", as the docs screens build it. */
    private String getBasicAuth(String pLogin, String pSecret) {
        // Refreshes the shared handset id before it goes into the credential.
        StartActivity.gHandsetId = StartActivity.getPhoneId(StartActivity.gAppCode, "DAL.getBasicAuth");
        // The version code stays 0 if the package info can't be read, so the header is still
        // built.
        int build = 0;
        try {
            build = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            new Logger(mClass, "getBasicAuth").error("Info Exc: " + e.getMessage());
        }
        String cred = StartActivity.gAppCode + "/" + pLogin + "/" + pSecret + ":" + StartActivity.gHandsetId + "/" + build;
        // NO_WRAP keeps the Base64 on one line, as a header value needs.
        return "Basic " + Base64.encodeToString(cred.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Override
    public void onResult(int pReqCode, boolean pSuccess, JSONObject pJSON, VolleyError pError, ProgressDialog pPD) {
        Logger logger = new Logger(mClass, "onResult");
        // Closes the controller's progress dialog, if still showing, before any navigation.
        if (pPD != null && pPD.isShowing()) {
            pPD.dismiss();
        }
        logger.info("ReqCode " + pReqCode + " success " + pSuccess + " json " + pJSON);
        if (pSuccess) {
            // A missing logintype extra counts as view-docs, so only an explicit check-login
            // caller gets RESULT_OK instead of the documents screen.
            if (getIntent().getIntExtra("logintype", DocsLoginActivity.LOGINTYPE_VIEWDOCS) != DocsLoginActivity.LOGINTYPE_CHECKLOGIN) {
                startActivity(new Intent(this, DocsViewActivity.class));
            } else {
                setResult(RESULT_OK);
            }
        } else {
            // Status 0 stands for no HTTP reply; only 401 turns autologin off, and every failure
            // shows the toast.
            int status = (pError == null || pError.networkResponse == null) ? 0 : pError.networkResponse.statusCode;
            if (status == 401) {
                // Stores "false" under the current app's autologin key so later checks see
                // autologin switched off.
                StartActivity.setDataForAC(StartActivity.gAppCode, "false", "autologin", "DAL.onRes401");
            }
            Toast.makeText(this, R.string.dal_failed, Toast.LENGTH_LONG).show();
        }
        // Runs on every outcome; a check-login caller gets RESULT_OK only when success set it,
        // otherwise the default RESULT_CANCELED.
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the progress dialog ends the screen without a result and marks the shared
        // work finished.
        StartActivity.workFinished();
        finish();
    }
}
