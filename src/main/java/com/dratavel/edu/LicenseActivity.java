/*
 * Fills a list from StartActivity.gAvailableApps at once and again when request 25 answers. On
 * submit it snapshots the held app codes before asking request 14 to check the code. On a grant,
 * the code in gApps missing from that snapshot becomes the current app, and its defaults model is
 * requested. Reply 15 validates and caches those defaults, loads them with the profile settings,
 * then opens the menu over a cleared stack.
 */
package com.dratavel.edu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Lists the apps on offer (request 25) and checks a licence code with the server (request 14).
 * An app the server grants (NetworkRequest adds it through setApp) gets its defaults and is
 * opened in the menu; a refusal is told to the user.
 */
public class LicenseActivity extends AppCompatActivity implements com.dratavel.lib.restapi.Callback {
    private static final String mClass = "LicenseActivity";
    /**
     * The adapter's backing list, changed in place so notifyDataSetChanged shows the change.
     */
    private final List<String> mAppNames = new ArrayList<>();
    private ArrayAdapter<String> mAA;
    /**
     * App codes held before the last licence request; set only in onSubmitClick, so a 14 reply
     * relies on a submit from this instance.
     */
    private Set<String> mHeldApps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license);
        WebViewActivity.initToolbar(this, R.id.lic_toolbar, getString(R.string.lic_title));
        mAA = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mAppNames);
        ((ListView) findViewById(R.id.lic_apps)).setAdapter(mAA);
        // Shows the cached list first; the request 25 reply refreshes it.
        showApps();
        StartActivity.gRestapi.reqApps("LA.onCreate", this);
    }

    private void showApps() {
        mAppNames.clear();
        if (StartActivity.gAvailableApps != null) {
            for (AppSummary app : StartActivity.gAvailableApps) {
                mAppNames.add(app.getAppName());
            }
        }
        mAA.notifyDataSetChanged();
    }

    /** The submit button's onClick: an empty code is refused before any request. */
    public void onSubmitClick(View pView) {
        Logger logger = new Logger(mClass, "onSubmitClick");
        String code = ((EditText) findViewById(R.id.lic_code)).getText().toString().trim();
        if (code.length() == 0) {
            Toast.makeText(this, R.string.lic_entercode, Toast.LENGTH_LONG).show();
            return;
        }
        // Copies the key set, since gApps gains the granted app while the reply is handled; a null
        // map counts as no apps held.
        mHeldApps = StartActivity.gApps == null ? new HashSet<>() : new HashSet<>(StartActivity.gApps.keySet());
        logger.info("Check code >" + code + "<");
        StartActivity.gRestapi.reqLicense(code, "LA.submit", this);
    }

    @Override
    public void onRestapiResult(int requestCode, int result, JSONObject json) {
        Logger logger = new Logger(mClass, "onRestapiResult");
        logger.info("Req " + requestCode + " result " + result + " json " + json);
        if (requestCode == 25) {
            showApps();
        } else if (requestCode == 14) {
            if (result != 1) {
                // The server refused the code (Restapi reports a failure without a reply)
                Toast.makeText(this, R.string.lic_refused, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.lic_granted, Toast.LENGTH_LONG).show();
            String granted = null;
            // If several new codes appear, the last one in key-set order is kept; held {A} and now
            // {A,B} gives B.
            for (String ac : StartActivity.gApps.keySet()) {
                if (!mHeldApps.contains(ac)) granted = ac;
            }
            if (granted == null) return;  // an app already held
            // Open the granted app: its defaults first, then the menu.
            StartActivity.gAppCode = granted;
            StartActivity.gApp = StartActivity.getApp(granted, "LA.granted");
            // Persists the granted code as the current app code in Data.
            Data.writeString("dratavel_appcode", granted);
            // The defaults reply arrives as request 15 below.
            StartActivity.gRestapi.reqModel(granted, "json/defaults.json", "LA.granted", this);
        } else if (requestCode == 15) {
            // Reads the shared defaults slot in StartActivity.gModelJson, which the checks on the
            // next line then validate.
            String jsonStr = StartActivity.gModelJson[Model.MODELDEFAULTS];
            // All three must hold: success, a reply naming the defaults model index, and defaults
            // text that passes Model's check. Otherwise nothing is cached and the user stays on
            // this screen.
            if (result == 1 && json != null && json.optInt("modelIdx") == Model.MODELDEFAULTS && Model.isValidDefaults(jsonStr, "LA.onRest")) {
                // Cached under the current app code, which the grant branch set just before the
                // request.
                MoCache.getInstance().saveToCache(StartActivity.gAppCode, jsonStr, Model.getModelName(Model.MODELDEFAULTS));
                Model.getInstance().loadAppDefaults("LA.onRest");
                StartActivity.loadProfileSettings("LA.onRest");
                Intent intent = new Intent(this, MenuViewActivity.class);
                // CLEAR_TOP reuses a menu already in the stack and removes the screens above it;
                // finish also ends this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(this, R.string.notavailable, Toast.LENGTH_LONG).show();
            }
        }
    }
}
