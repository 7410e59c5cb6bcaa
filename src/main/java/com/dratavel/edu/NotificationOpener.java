package com.dratavel.edu;

import android.content.Intent;

import com.dratavel.lib.diag.Logger;
import com.onesignal.OSNotification;

/**
 * A push that the user has tapped: it is kept as one that arrived (NotificationReceiver), and the
 * menu is brought up. Before the app has started (no model yet) the splash screen leads to it.
 */
public class NotificationOpener {
    private static final String mClass = "NotificationOpener";

    public NotificationOpener(Dratavel pApp, OSNotification pNotification) {
        new NotificationReceiver(pApp, pNotification);

        Class<?> screen = (StartActivity.gModel == null) ? SplashViewActivity.class : MenuViewActivity.class;
        new Logger(mClass, "NotificationOpener").info("open " + screen.getSimpleName());
        Intent intent = new Intent(pApp, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pApp.startActivity(intent);
    }
}
