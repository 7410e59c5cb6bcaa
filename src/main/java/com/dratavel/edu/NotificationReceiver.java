package com.dratavel.edu;

import android.content.Intent;

import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.diag.Logger;
import com.google.gson.Gson;
import com.onesignal.OSNotification;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A push that has arrived: its message is kept in the notification store of its app code, and
 * the menu is told through the broadcast "com.dratavel.<app code>" (long extra "messageid").
 * The push's additional data holds "appCode" and the message's fields as the msgs reply has them
 * (msgId, date, time, endDate ...); the push's title and body give its title and text.
 */
public class NotificationReceiver {
    private static final String mClass = "NotificationReceiver";

    public NotificationReceiver(Dratavel pApp, OSNotification pNotification) {
        Logger logger = new Logger(mClass, "NotificationReceiver");

        JSONObject data = (pNotification.getAdditionalData() != null) ? pNotification.getAdditionalData() : new JSONObject();
        String ac = data.optString("appCode", StartActivity.gAppCode);
        Notification msg = new Gson().fromJson(data.toString(), Notification.class);
        if (msg.getTitle() == null) {
            msg.setTitle(pNotification.getTitle());
        }
        if (msg.getMessage() == null) {
            msg.setMessage(pNotification.getBody());
        }
        // What the push does not say is taken from its arrival; without an end date it is kept for the day
        Date now = new Date();
        String today = new SimpleDateFormat("dd-MM-yy").format(now);
        if (msg.getMsgId() == 0) {
            msg.setMsgId(now.getTime());
        }
        if (msg.getDate() == null) {
            msg.setDate(today);
        }
        if (msg.getTime() == null) {
            msg.setTime(new SimpleDateFormat("HH:mm").format(now));
        }
        if (msg.getEndDate() == null) {
            msg.setEndDate(today);
        }
        logger.info("[" + ac + "] msg " + msg.getMsgId() + " >" + msg.getTitle() + "<");

        CacheUtils.initNotifications();
        CacheUtils.loadNotifications(ac, mClass);
        CacheUtils.updateOrCreateNotification(msg);
        CacheUtils.saveNotifications(ac, mClass);
        // The store in memory stays that of the current app
        if (StartActivity.gAppCode != null && !StartActivity.gAppCode.equals(ac)) {
            CacheUtils.initNotifications();
            CacheUtils.loadNotifications(StartActivity.gAppCode, mClass);
        }

        // The menu listens for the current app; it switches app when gPushAC names another
        StartActivity.gPushAC = ac;
        String listener = (StartActivity.gAppCode != null) ? StartActivity.gAppCode : ac;
        pApp.sendBroadcast(new Intent("com.dratavel." + listener).putExtra("messageid", msg.getMsgId()));
    }
}
