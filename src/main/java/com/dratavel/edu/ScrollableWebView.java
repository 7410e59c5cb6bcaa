package com.dratavel.edu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.StrUtils;

/**
 * The web view of the message panel. It keeps its own scrolling inside the panel and tells its
 * Callback of a double tap (step 0, "DoubleTap"). A tapped link to a PDF is fetched through the
 * cache, whose Callback then gets step 100 and the file's path (below 0 on failure); other
 * links open outside the app.
 */
public class ScrollableWebView extends WebView {
    private static final String mClass = "ScrollableWebView";
    private Callback mCallback;
    private final GestureDetector mGestures;

    public ScrollableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mCallback != null) mCallback.eventReceived(0, "DoubleTap", null);
                return true;
            }
        });
        setWebViewClient(new WebViewClient() {
            @Override
            // The newer (WebResourceRequest) form calls this one by default, so it serves every API level
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openLink(url);
                return true;
            }
        });
    }

    public void setCallBack(Callback cb) {
        mCallback = cb;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mGestures.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    private void openLink(String url) {
        Logger logger = new Logger(mClass, "openLink");
        logger.info("Link >" + url + "<");
        String path = Uri.parse(url).getPath();
        if (path != null && path.toLowerCase().endsWith(".pdf")) {
            String name = StrUtils.lastPathComponent(url);
            // Offline with no bundled copy: no callback comes, so report the failure here
            if (!MoCache.getInstance().requestFile(StartActivity.gAppCode, url, mCallback, 0, name)
                    && mCallback != null) {
                mCallback.eventReceived(-1, url, name);
            }
        } else {
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                logger.error("No app for >" + url + "<");
            }
        }
    }
}
