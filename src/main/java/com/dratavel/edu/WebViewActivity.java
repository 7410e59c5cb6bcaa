package com.dratavel.edu;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;

/**
 * Shows a web page (extra "uri") inside the app, titled with extra "name".
 */
public class WebViewActivity extends AppCompatActivity {
    private static final String mClass = "WebViewActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger logger = new Logger(mClass, "onCreate");
        setContentView(R.layout.webview);
        String uri = getIntent().getStringExtra("uri");
        initToolbar(this, R.id.wv_toolbar, getIntent().getStringExtra("name"));

        WebView wv = findViewById(R.id.wv_web);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // ChoicesActivity shows its busy indicator before opening this screen.
                StartActivity.workFinished();
            }
        });
        logger.info("Uri >" + uri + "<");
        wv.loadUrl(uri);
    }

    /**
     * Sets up a screen's toolbar as the action bar: the title, the navbar colours and font, and an
     * up arrow that goes back. Shared by the plain screens.
     */
    static void initToolbar(AppCompatActivity pActivity, int pToolbarId, String pTitle) {
        Toolbar toolbar = pActivity.findViewById(pToolbarId);
        toolbar.setTitle(pTitle);
        toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
        toolbar.setBackgroundColor(StartActivity.gNavBarColour);
        StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
        pActivity.getWindow().setStatusBarColor(StartActivity.gNavBarColour);
        pActivity.setSupportActionBar(toolbar);
        pActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = ContextCompat.getDrawable(pActivity, R.drawable.nui_leftarrow);
        if (upArrow != null) {
            upArrow.setColorFilter(StartActivity.gNavBarTextColour, PorterDuff.Mode.SRC_ATOP);
            pActivity.getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
        toolbar.setNavigationOnClickListener(v -> pActivity.onBackPressed());
    }
}
