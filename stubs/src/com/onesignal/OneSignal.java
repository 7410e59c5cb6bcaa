// Stand-in for the OneSignal push SDK (com.onesignal 4.x), which is not served: only the members
// the app calls. Tags are kept in memory; deliver() hands a push to the handlers the app has set.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class OneSignal {
    private static final String TAG = "OneSignal";

    private static Context mContext;
    private static String mAppId;
    private static boolean mRequiresConsent;
    private static final Map<String, String> mTags = new LinkedHashMap<>();
    private static OSNotificationWillShowInForegroundHandler mForegroundHandler;
    private static OSNotificationOpenedHandler mOpenedHandler;

    public interface OSGetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public interface OSNotificationWillShowInForegroundHandler {
        void notificationWillShowInForeground(OSNotificationReceivedEvent event);
    }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public static void initWithContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void setAppId(String appId) {
        mAppId = appId;
        Log.i(TAG, "appId >" + appId + "<");
    }

    public static void setRequiresUserPrivacyConsent(boolean required) {
        mRequiresConsent = required;
    }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
        mForegroundHandler = handler;
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        mOpenedHandler = handler;
    }

    public static OSDeviceState getDeviceState() {
        return new OSDeviceState(mContext);
    }

    /** The tags set so far, at once. */
    public static void getTags(OSGetTagsHandler handler) {
        JSONObject tags;
        synchronized (mTags) {
            tags = new JSONObject(mTags);
        }
        handler.tagsAvailable(tags);
    }

    /** An empty value deletes the tag. */
    public static void sendTag(String key, String value) {
        synchronized (mTags) {
            if (value == null || value.isEmpty()) {
                mTags.remove(key);
            } else {
                mTags.put(key, value);
            }
        }
        Log.i(TAG, "sendTag " + key + " >" + value + "<");
    }

    public static void sendTags(JSONObject tags) {
        Iterator<String> keys = tags.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            sendTag(key, tags.optString(key));
        }
    }

    /**
     * Delivers a push as the service would: with pTapped false it arrives while the app is in the
     * foreground, else the user has tapped it. Returns false when the app set no handler for it.
     */
    public static boolean deliver(String pTitle, String pBody, JSONObject pAdditionalData, boolean pTapped) {
        OSNotification n = new OSNotification(pTitle, pBody, pAdditionalData);
        if (!pTapped && mForegroundHandler != null) {
            OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(n);
            mForegroundHandler.notificationWillShowInForeground(event);
            Log.i(TAG, "foreground >" + pTitle + "< shown in tray: " + (event.getShown() != null));
            return true;
        }
        if (pTapped && mOpenedHandler != null) {
            mOpenedHandler.notificationOpened(new OSNotificationOpenedResult(n,
                    new OSNotificationAction(OSNotificationAction.ActionType.Opened, null)));
            Log.i(TAG, "opened >" + pTitle + "<");
            return true;
        }
        Log.w(TAG, "no handler for >" + pTitle + "< tapped " + pTapped);
        return false;
    }
}
