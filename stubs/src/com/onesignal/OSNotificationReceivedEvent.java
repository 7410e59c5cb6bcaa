// Stand-in for the OneSignal push SDK's OSNotificationReceivedEvent (not served): a push that
// arrived in the foreground; complete(n) shows n in the tray, complete(null) shows nothing.
package com.onesignal;

public class OSNotificationReceivedEvent {
    private final OSNotification mNotification;
    private OSNotification mShown;

    OSNotificationReceivedEvent(OSNotification notification) {
        mNotification = notification;
    }

    public OSNotification getNotification() { return mNotification; }

    public void complete(OSNotification notification) {
        mShown = notification;
    }

    OSNotification getShown() { return mShown; }
}
