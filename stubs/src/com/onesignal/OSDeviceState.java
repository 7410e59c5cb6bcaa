// Stand-in for the OneSignal push SDK's OSDeviceState (not served). There is no push service to
// register with, so there is no push token.
package com.onesignal;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class OSDeviceState {
    private final Context mContext;

    OSDeviceState(Context context) {
        mContext = context;
    }

    public String getPushToken() { return null; }

    public boolean areNotificationsEnabled() {
        return mContext != null && NotificationManagerCompat.from(mContext).areNotificationsEnabled();
    }
}
