package com.dratavel.edu;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;

/**
 * Shows the progress of a file download. It registers itself as Dratavel.gProgressActivity, so
 * that MoCache reports each step here; it closes when the download ends (above 99) or fails
 * (below 0).
 */
public class ProgressActivity extends AppCompatActivity implements UpdatableActivity {
    private static final String mClass = "ProgressActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress);
        WebViewActivity.initToolbar(this, R.id.prg_toolbar, getString(R.string.prg_title));
        Dratavel.gProgressActivity = this;
    }

    @Override
    public void updateActivity(int step, String msg) {
        new Logger(mClass, "updateActivity").info("Step " + step + " >" + msg + "<");
        runOnUiThread(() -> {
            if (step < 0 || step > 99) {
                finish();
                return;
            }
            ((ProgressBar) findViewById(R.id.prg_bar)).setProgress(step);
            ((TextView) findViewById(R.id.prg_msg)).setText(step + "%");
        });
    }

    @Override
    protected void onDestroy() {
        if (Dratavel.gProgressActivity == this) {
            Dratavel.gProgressActivity = null;
        }
        super.onDestroy();
    }
}
