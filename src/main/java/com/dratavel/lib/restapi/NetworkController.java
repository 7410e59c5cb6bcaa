package com.dratavel.lib.restapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.diag.Logger;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;

/**
 * Sends requests to the school server on one Volley queue. The server address is a setting:
 * the system property "dratavel.server", else the current app's web server, else the default
 * host; each request code has one path, <server>api7/<name>.
 */
public class NetworkController {
    public static final int GET_OCPM_CHECKREG = 6;
    public static final String DEFAULT_SERVER = "https://api.schoolapp.example/";
    // path per request code (index); null = no path
    private static final String[] PATHS = {
            null, null, "docs/list", "docs/login", "docs/doc", null, "checkreg", "checkreg", null,  // 0-8
            "docs/otk", "msgs", null, "confcode", "gcal", "license", "model", null, null, null,     // 9-18
            "docs/user", "docs/reset", "docs/password", "docs/email", "selections", "notify",       // 19-24
            "apps", "cleardata", null, "docs/list"};                                                 // 25-28
    private static NetworkController mInstance;
    private final String mClass = "NetworkController";
    private RequestQueue mQueue;

    public interface ResultListener {
        void onResult(int reqCode, boolean success, JSONObject json, VolleyError error, ProgressDialog pd);
    }

    public static synchronized NetworkController getInstance() {
        if (mInstance == null) mInstance = new NetworkController();
        return mInstance;
    }

    public static String getServer() {
        String s = System.getProperty("dratavel.server");
        if (s == null && StartActivity.gApp != null) s = StartActivity.gApp.getWebServer();
        if (s == null || s.trim().length() == 0) s = DEFAULT_SERVER;
        return s.endsWith("/") ? s : s + "/";
    }

    // The url for a request code, or null when the code has no path
    public static String getUrl(int reqCode) {
        if (reqCode < 0 || reqCode >= PATHS.length || PATHS[reqCode] == null) return null;
        return getServer() + "api7/" + PATHS[reqCode];
    }

    synchronized void add(Context ctx, Request<?> req) {
        if (mQueue == null) mQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        mQueue.add(req);
    }

    /**
     * Sends request reqCode (httpMethod is a Volley Request.Method) with the given headers (null
     * values left out) and optional JSON body, showing a cancelable progress dialog, and reports
     * to l.onResult(reqCode, success, json, error, dialog).
     */
    public void connect(Context ctx, final int reqCode, int httpMethod, HashMap<String, String> headers,
                        final String json, final ResultListener l) {
        Logger logger = new Logger(mClass, "connect");
        ProgressDialog pd = null;
        try {
            DialogInterface.OnCancelListener cl = ctx instanceof DialogInterface.OnCancelListener
                    ? (DialogInterface.OnCancelListener) ctx : null;
            pd = ProgressDialog.show(ctx, null, "Please wait...", true, true, cl);
        } catch (Exception e) {
            logger.warn("No progress dialog: " + e.getMessage());
        }
        final ProgressDialog fpd = pd;
        String url = getUrl(reqCode);
        logger.info(reqCode + " >" + url + "<");
        if (url == null) {
            l.onResult(reqCode, false, null, new VolleyError("No path for request " + reqCode), fpd);
            return;
        }
        HashMap<String, String> hdrs = headers == null ? new HashMap<>() : new HashMap<>(headers);
        hdrs.values().removeIf(Objects::isNull);
        NetworkRequest req = new NetworkRequest(ctx, url, httpMethod, hdrs, null, reqCode,
                response -> l.onResult(reqCode, true, response, null, fpd),
                error -> l.onResult(reqCode, false, null, error != null ? error : new VolleyError("request " + reqCode + " failed"), fpd)) {
            @Override
            public byte[] getBody() throws com.android.volley.AuthFailureError {
                return json == null ? super.getBody() : json.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                return json == null ? super.getBodyContentType() : "application/json; charset=utf-8";
            }
        };
        add(ctx, req);
    }
}
