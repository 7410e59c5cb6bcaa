// Stand-in for the OneSignal push SDK's OSNotificationOpenedResult (not served): a tapped push.
package com.onesignal;

public class OSNotificationOpenedResult {
    private final OSNotification mNotification;
    private final OSNotificationAction mAction;

    OSNotificationOpenedResult(OSNotification notification, OSNotificationAction action) {
        mNotification = notification;
        mAction = action;
    }

    public OSNotification getNotification() { return mNotification; }

    public OSNotificationAction getAction() { return mAction; }
}
