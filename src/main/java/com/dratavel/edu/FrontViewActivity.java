/*
 * Shows the app's front screen in one of two layouts picked by StartActivity.gFrontScreenType,
 * styled entirely from StartActivity's static settings. Type 0 shows welcome texts and up to five
 * cached images played as a looping slideshow, and any other value shows a badge layout of styled
 * welcome texts. onContinue reloads the settings and then either opens the profile screen while
 * gUserTypes is 0, or stops the slideshow, drops the frames, evicts their bitmaps from the shared
 * MoCache memory cache and finishes. onResume restarts the slideshow, and a dialog cancel tells
 * StartActivity the work is finished.
 */
package com.dratavel.edu;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.diag.Logger;

/**
 * Front screen showing either up to 5 animated images or a badge view.
 *
 */
public class FrontViewActivity extends AppCompatActivity implements DialogInterface.OnCancelListener {
    /**
     * Tag passed as the class name to every Logger created here.
     */
    private static final String mClass = "FVA";

    /// Object containing  images
    BitmapDrawable mFrame1 = null;
    /**
     * Each frame holds the drawable for the matching gFrontImage1 to gFrontImage5, or null when
     * the cache returned no bitmap; onCreate sets them and onContinue clears them.
     */
    BitmapDrawable mFrame2 = null;
    BitmapDrawable mFrame3 = null;
    BitmapDrawable mFrame4 = null;
    BitmapDrawable mFrame5 = null;

    /// Loaded up bitmaps that can be animated
    AnimationDrawable mAnim;

    private int     mBackPressedCount = 0;

    /**
     * The shared cache singleton, fetched in the constructor so it is ready before onCreate loads
     * any image.
     */
    private MoCache mCache;

    public FrontViewActivity() {
        mCache = MoCache.getInstance();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this call has to stay ahead
        // of both layout branches.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Logger lgr = new Logger(mClass, "onCreate");
        // The storage checks only log; the screen is still built when storage is unavailable.
        if (!CacheUtils.isExternalStorageWritable())
            lgr.error("No writable external storage");
        if (!CacheUtils.isExternalStorageReadable())
            lgr.error("No readable external storage");

        // Refreshes the StartActivity globals that every styling and image call below reads.
        StartActivity.loadProfileSettings("FV1");

        final int screenWidthPixels = getResources().getDisplayMetrics().widthPixels;
        // Images are sized to 80% of the screen width, e.g. a 1080 px wide screen gives (int)(1080
        // * 0.8) = 864 px.
        final int bmp_width = (int) ((float) screenWidthPixels * 0.8);

        // Type 0 builds the image slideshow; any other value builds the badge screen.
        if (StartActivity.gFrontScreenType == 0) {
            lgr.info("Front Images Screen Type");
            setContentView(R.layout.frontview);

            final ImageView imgView = findViewById(R.id.photoimageview);

            final RelativeLayout rl = findViewById(R.id.frontRL);
            if (rl != null)
                rl.setBackgroundColor(StartActivity.gFrontBackgroundColour);

            TextView welcomeField = findViewById(R.id.welcome2);
            if (welcomeField != null) {
                welcomeField.setTextColor(StartActivity.gFrontWelcome2TextColour);
                welcomeField.setText(StartActivity.gAppWelcome2);
                welcomeField.setBackgroundColor(Color.WHITE);
            }

            welcomeField = findViewById(R.id.welcome3);
            if (welcomeField != null) {
                welcomeField.setTextColor(StartActivity.gFrontWelcome3TextColour);
                welcomeField.setText(StartActivity.gAppWelcome3);
                welcomeField.setBackgroundColor(Color.WHITE);
            }

            welcomeField = findViewById(R.id.welcome4);
            if (welcomeField != null) {
                welcomeField.setTextColor(StartActivity.gFrontWelcome4TextColour);
                welcomeField.setText(StartActivity.gAppWelcome4);
            }

            final Button continueButton = findViewById(R.id.button);
            if (continueButton != null) {
                continueButton.setTextColor(StartActivity.gFrontContinueTextColour);
                continueButton.setBackgroundColor(StartActivity.gNavBarColour);
            }

            if (imgView != null) {
                // The minimum size is a square of bmp_width so the view keeps its space before the
                // animation has frames.
                imgView.setMinimumHeight(bmp_width);
                imgView.setMinimumWidth(bmp_width);
            }

            try {
                // Clearing first means a recreated activity never keeps frames from an earlier
                // image set.
                mFrame1 = null;
                mFrame2 = null;
                mFrame3 = null;
                mFrame4 = null;
                mFrame5 = null;

                // Each image is requested at bmp_width by bmp_width; a null result leaves that
                // frame null, and the loop below skips it.
                Bitmap b = mCache.syncGetBitmap(StartActivity.gAppCode, StartActivity.gFrontImage1, bmp_width, bmp_width, 3);
                if (b != null) {
                    lgr.error("Failed to open bitmap");
                    mFrame1 = new BitmapDrawable(getResources(), b);
                } else {
                    lgr.error("Failed to open bitmap >" + StartActivity.gFrontImage1 + "<");
                }

                b = mCache.syncGetBitmap(StartActivity.gAppCode, StartActivity.gFrontImage2, bmp_width, bmp_width, 3);
                if (b != null) {
                    mFrame2 = new BitmapDrawable(getResources(), b);
                }

                b = mCache.syncGetBitmap(StartActivity.gAppCode, StartActivity.gFrontImage3, bmp_width, bmp_width, 3);
                if (b != null) {
                    mFrame3 = new BitmapDrawable(getResources(), b);
                }

                b = mCache.syncGetBitmap(StartActivity.gAppCode, StartActivity.gFrontImage4, bmp_width, bmp_width, 3);
                if (b != null) {
                    mFrame4 = new BitmapDrawable(getResources(), b);
                }

                b = mCache.syncGetBitmap(StartActivity.gAppCode, StartActivity.gFrontImage5, bmp_width, bmp_width, 3);
                if (b != null) {
                    mFrame5 = new BitmapDrawable(getResources(), b);
                }

                // Only frames that loaded are added, each shown for 4000 ms, e.g. if images 1, 2
                // and 4 load the slideshow cycles three frames every 12 seconds.
                mAnim = new AnimationDrawable();
                if (mFrame1 != null) {
                    mAnim.addFrame(mFrame1, 4000);
                } else
                    lgr.warn("Frame1 is null");
                if (mFrame2 != null) {
                    mAnim.addFrame(mFrame2, 4000);
                } else
                    lgr.warn("Frame2 is null");
                if (mFrame3 != null) {
                    mAnim.addFrame(mFrame3, 4000);
                } else
                    lgr.warn("Frame3 is null");
                if (mFrame4 != null) {
                    mAnim.addFrame(mFrame4, 4000);
                }
                if (mFrame5 != null) {
                    mAnim.addFrame(mFrame5, 4000);
                }
                // Zero fade durations make each frame change a hard cut.
                mAnim.setEnterFadeDuration(0);
                mAnim.setExitFadeDuration(0);

                // Not one-shot, so the frames loop until stop() is called in onContinue.
                mAnim.setOneShot(false);

                imgView.setBackgroundDrawable(mAnim);

                // Starting after 4000 ms lets the first frame show for its full duration first;
                // the null check matters because onContinue may have cleared mAnim before the
                // delay ends.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (mAnim != null)
                            mAnim.start();
                    }
                }, 4000);
            } catch (Exception e) {
                // Any failure while loading or wiring the images is only logged, and the screen
                // stays up without a running slideshow.
                lgr.error("Exc: " + e.getLocalizedMessage());
            }
        } else {
            lgr.info("Badge Screen Type");
            setContentView(R.layout.badgeview);
            final RelativeLayout rl = findViewById(R.id.badgeLL);
            if (rl != null)
                rl.setBackgroundColor(StartActivity.gFrontBackgroundColour);

            final TextView tvField = findViewById(R.id.welcome);
            if (tvField != null) {
                if (StartActivity.gAppWelcome != null) {
                    tvField.setText(StartActivity.gAppWelcome);
                    // The one-argument setTextSize uses sp units, so a font offset of 2 gives 16 +
                    // 2 = 18 sp.
                    tvField.setTextSize(16 + StartActivity.gFrontWelcome1FontSize);
                    tvField.setBackgroundColor(StartActivity.gFrontBackgroundColour);
                    tvField.setTextColor(StartActivity.gFrontWelcome1TextColour);
                    StartActivity.setDefaultBoldFont(tvField);
                }
            }
            // Update the size last
            if (tvField != null) {
                // Size and colour are applied even when the welcome text is null, so the layout's
                // default text still gets the configured style.
                tvField.setTextSize(16 + StartActivity.gFrontWelcome1FontSize);
                tvField.setTextColor(StartActivity.gFrontWelcome1TextColour);
            }

            final TextView tvField2 = findViewById(R.id.welcome2);
            if (tvField2 != null) {
                if (StartActivity.gAppWelcome2 != null) {
                    // This field alone sizes its text in dip rather than sp, both here and in the
                    // final update below.
                    tvField2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + StartActivity.gFrontWelcome2FontSize);
                    tvField2.setBackgroundColor(StartActivity.gFrontBackgroundColour);
                    tvField2.setTextColor(StartActivity.gFrontWelcome2TextColour);
                    tvField2.setText(StartActivity.gAppWelcome2);
                    StartActivity.setDefaultFont(tvField2);
                }
            }
            // Update the size last
            if (tvField2 != null) {
                tvField2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + StartActivity.gFrontWelcome2FontSize);
                tvField2.setTextColor(StartActivity.gFrontWelcome2TextColour);
            }

            final TextView tvField3 = findViewById(R.id.welcome3);
            if (tvField3 != null) {
                if (StartActivity.gAppWelcome3 != null) {
                    tvField3.setText(StartActivity.gAppWelcome3);
                    tvField3.setTextSize(16 + StartActivity.gFrontWelcome3FontSize);
                    tvField3.setBackgroundColor(StartActivity.gFrontBackgroundColour);
                    tvField3.setTextColor(StartActivity.gFrontWelcome3TextColour);
                    StartActivity.setDefaultFont(tvField3);
                }
            }
            // Update the size last
            if (tvField3 != null) {
                tvField3.setTextSize(16 + StartActivity.gFrontWelcome3FontSize);
                tvField3.setTextColor(StartActivity.gFrontWelcome3TextColour);
            }

            final TextView tvField4 = findViewById(R.id.welcome4);
            if (tvField4 != null) {
                if (StartActivity.gAppWelcome4 != null) {
                    tvField4.setText(StartActivity.gAppWelcome4);
                    tvField4.setTextSize(16 + StartActivity.gFrontWelcome4FontSize);
                    tvField4.setBackgroundColor(StartActivity.gFrontBackgroundColour);
                    tvField4.setTextColor(StartActivity.gFrontWelcome4TextColour);
                    StartActivity.setDefaultFont(tvField4);
                }
            }
            // Update the size last
            if (tvField4 != null) {
                // The final size for this field is 8 plus the configured offset, which replaces
                // the 16-based size set above.
                tvField4.setTextSize(8 + StartActivity.gFrontWelcome4FontSize);
                tvField4.setTextColor(StartActivity.gFrontWelcome4TextColour);
            }

            final Button continueButton = findViewById(R.id.button);
            if (continueButton != null) {
                continueButton.setTextColor(StartActivity.gFrontContinueTextColour);
                // The button's background from the layout must be a GradientDrawable for this cast
                // to succeed; recolouring it keeps the drawable's shape.
                final GradientDrawable drawable = (GradientDrawable) continueButton.getBackground();
                drawable.setColor(StartActivity.gFrontContinueBackgroundColour);
            }
        }
    }

    /**
     * Invoked with the tapped view; the settings are reloaded first so gUserTypes reflects any
     * change made on other screens.
     */
    public void onContinue(final View v) {
        final Logger lgr = new Logger(mClass, "onContinue");
        StartActivity.loadProfileSettings("FV2");

        // While gUserTypes is 0 the profile screen opens and this method returns without
        // finishing, so this screen and its slideshow stay alive beneath it.
        if (StartActivity.gUserTypes == 0) {
            final Intent intent = new Intent();
            intent.putExtra("caller", "frontview");
            intent.setClass(this, ProfileViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        lgr.info("Profile already set - Change to menu");

        // The animation is stopped before it is released so no further frame changes run on the
        // dropped drawable.
        if (mAnim != null) {
            mAnim.stop();
            mAnim = null;
        }

        // Free up the images - to free up memory.
        this.mFrame5 = null;
        this.mFrame4 = null;
        this.mFrame3 = null;
        this.mFrame2 = null;
        this.mFrame1 = null;
        // Eviction uses the same app code and image key pairs that onCreate loaded with, freeing
        // the memory copies of all five images.
        this.mCache.clearMemoryCacheOf(StartActivity.gAppCode, StartActivity.gFrontImage1);
        this.mCache.clearMemoryCacheOf(StartActivity.gAppCode, StartActivity.gFrontImage2);
        this.mCache.clearMemoryCacheOf(StartActivity.gAppCode, StartActivity.gFrontImage3);
        this.mCache.clearMemoryCacheOf(StartActivity.gAppCode, StartActivity.gFrontImage4);
        this.mCache.clearMemoryCacheOf(StartActivity.gAppCode, StartActivity.gFrontImage5);

        finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen directly instead of using the default back handling.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The counter is only reset here.
        mBackPressedCount = 0;
        if (mAnim != null) {
            // Restarts the slideshow on return, e.g. after coming back from the profile screen;
            // mAnim is null once onContinue has run.
            mAnim.start();
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        final Logger lgr = new Logger(mClass, "onCancel");
        lgr.error("Cancel called");
        // StartActivity is told the work is finished before this screen closes.
        StartActivity.workFinished();
        finish();
    }
}
