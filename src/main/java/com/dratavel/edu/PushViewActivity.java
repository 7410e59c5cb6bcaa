package com.dratavel.edu;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.StrUtils;

import java.util.Map;

/**
 * Shows the notification the menu's panel has as current, in full: title, date and HTML text.
 */
public class PushViewActivity extends AppCompatActivity {
    private static final String mClass = "PushViewActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger logger = new Logger(mClass, "onCreate");
        setContentView(R.layout.pushview);
        WebViewActivity.initToolbar(this, R.id.psv_toolbar, getString(R.string.psv_title));

        Map.Entry<Long, Notification> entry = CacheUtils.getNotificationCurrentEntry();
        if (entry == null || entry.getValue() == null) {
            logger.warn("No current notification");
            ((TextView) findViewById(R.id.psv_title)).setText(R.string.psv_none);
            return;
        }
        Notification n = entry.getValue();
        ((TextView) findViewById(R.id.psv_title)).setText(n.getTitle());
        ((TextView) findViewById(R.id.psv_date)).setText(n.getDate() + " " + n.getTime());
        WebView wv = findViewById(R.id.psv_text);
        wv.loadDataWithBaseURL(null, StrUtils.stripEscapedQuotes(n.getMessage()), "text/html", "UTF-8", null);
    }
}
