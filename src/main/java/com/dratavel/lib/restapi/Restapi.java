package com.dratavel.lib.restapi;

import android.content.Context;

import com.android.volley.Request;
import com.dratavel.edu.Dratavel;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.diag.Logger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The app's requests to the school server. Each goes out as a NetworkRequest (which stores what
 * the reply carries in StartActivity) with headers appcode and udid, and its outcome is reported
 * to the caller's Callback: 1 success, 0 failure.
 */
public class Restapi {
    public static boolean showDiags = true;
    // push (OneSignal) app id of this build
    private static final String PUSH_APP_ID = "YOUR_APP_ID";
    private final String mClass = "Restapi";
    private final String mUDID;
    private final Context mContext;
    private final Map<String, Callback> mCallbacks = new HashMap<>();

    public Restapi(int buildNo, String udid, String appVersion, Context ctx) {
        Logger logger = new Logger(mClass, "Restapi");
        mUDID = udid;
        mContext = ctx;
        logger.info("Build " + buildNo + " version " + appVersion + " udid >" + udid + "< server >" + NetworkController.getServer() + "<");
    }

    // The app code of this build: its flavour with '-' for '_'
    public static String determineAppCode() {
        return Dratavel.getFlavor().replace('_', '-');
    }

    public static String determinePushApiId() {
        return PUSH_APP_ID;
    }

    // Picker builds (flavours "app_...") let the user pick a school by licence
    public static boolean isPicker() {
        return Dratavel.getFlavor().startsWith("app_");
    }

    public static boolean isPickerAC(String ac) {
        return ac != null && ac.startsWith("app-");
    }

    public static boolean isWhiteLabelAC(String ac) {
        return !isPicker() && determineAppCode().equals(ac);
    }

    public static boolean isClub365() {
        return Dratavel.isFlavor("app_dratavel_club365");
    }

    // A picker needs a licence until a school has been picked
    public boolean pickerNeedsLicense() {
        return isPicker() && (StartActivity.gAppCode == null || isPickerAC(StartActivity.gAppCode));
    }

    public void setCallback(String name, Callback cb) {
        mCallbacks.put(name, cb);
    }

    // 15: a model file, e.g. "json/defaults.json"
    public void reqModel(String ac, String resource, String who, Callback cb) {
        HashMap<String, String> h = headers(ac);
        h.put("model", resource);
        send(15, Request.Method.GET, h, null, who, cb);
    }

    // 23: the categories, marked with the device's choices
    public void reqSelections(String ac, String who, Callback cb) {
        send(23, Request.Method.GET, withTags(ac), null, who, cb);
    }

    // 10: the messages for the device's tags
    public void reqMsgs(String ac, String who, Callback cb) {
        StartActivity.gReqMsgsInProgress = true;
        send(10, Request.Method.GET, withTags(ac), null, who, cb);
    }

    // 12: checks a category's confirm code; reports to the "login" callback
    public void reqCheckConfCode(long code, String pwd, String who) {
        HashMap<String, String> h = headers(StartActivity.gAppCode);
        h.put("category", "" + code);
        h.put("confcode", pwd);
        send(12, Request.Method.GET, h, null, who, mCallbacks.get("login"));
    }

    // 13: a calendar's events as a dynamic model
    public void reqGCal(String calId, String who, Callback cb) {
        HashMap<String, String> h = headers(StartActivity.gAppCode);
        h.put("calid", calId);
        send(13, Request.Method.GET, h, null, who, cb);
    }

    // 26: the server forgets this device
    public void reqClearData(String ac, String who, Callback cb) {
        send(26, Request.Method.DELETE, headers(ac), null, who, cb);
    }

    // 24: sends a message to the devices with any of the tags
    public void reqSendNotification(String ac, String title, String message, List<String> tags, String who, Callback cb) {
        HashMap<String, String> p = new HashMap<>();
        p.put("title", title);
        p.put("message", message);
        p.put("tags", String.join(",", tags));
        send(24, Request.Method.POST, headers(ac), p, who, cb);
    }

    // 14: registers an app by licence code
    public void reqLicense(String code, String who, Callback cb) {
        HashMap<String, String> h = headers(StartActivity.gAppCode);
        h.put("license", code);
        send(14, Request.Method.GET, h, null, who, cb);
    }

    // 25: the apps on offer
    public void reqApps(String who, Callback cb) {
        send(25, Request.Method.GET, headers(StartActivity.gAppCode), null, who, cb);
    }

    private HashMap<String, String> headers(String ac) {
        HashMap<String, String> h = new HashMap<>();
        h.put("appcode", ac);
        h.put("udid", mUDID);
        return h;
    }

    private HashMap<String, String> withTags(String ac) {
        HashMap<String, String> h = headers(ac);
        if (StartActivity.gT2SelectedTags != null) h.put("tags", String.join(",", StartActivity.gT2SelectedTags));
        return h;
    }

    private void send(final int reqCode, int method, HashMap<String, String> headers, Map<String, String> params,
                      final String who, final Callback cb) {
        final Logger logger = new Logger(mClass, "send");
        headers.values().removeIf(Objects::isNull);
        String url = NetworkController.getUrl(reqCode);
        logger.info("[" + who + "] " + reqCode + " >" + url + "< " + headers);
        NetworkRequest req = new NetworkRequest(mContext, url, method, headers, params, reqCode,
                json -> report(reqCode, 1, json, who, cb),
                error -> {
                    logger.warn("[" + who + "] " + reqCode + " failed: " + error);
                    if (reqCode == 10) StartActivity.gReqMsgsInProgress = false;
                    report(reqCode, 0, null, who, cb);
                });
        NetworkController.getInstance().add(mContext, req);
    }

    private void report(int reqCode, int result, JSONObject json, String who, Callback cb) {
        Logger logger = new Logger(mClass, "report");
        logger.info("[" + who + "] " + reqCode + " result " + result + " >" + json + "<");
        if (cb != null) cb.onRestapiResult(reqCode, result, json);
    }
}
