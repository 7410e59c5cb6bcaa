/*
 * Builds a form whose group list comes from SendGridViewAdapterT2, created with this activity as
 * its callback, and sends when the toolbar's send item is tapped. send checks the title, then the
 * message, then at least one group, and shows one toast for the first gap; otherwise it hands
 * everything to StartActivity.gRestapi. The request 24 reply closes the screen on success or keeps
 * the form for another try.
 */
package com.dratavel.edu;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;

import java.util.List;

import org.json.JSONObject;

/**
 * Sends a notification: a title, a message and the groups (SendGridViewAdapterT2) to send to,
 * posted through Restapi (request 24).
 */
public class NotificationActivity extends AppCompatActivity implements com.dratavel.lib.restapi.Callback {
    private static final String mClass = "NotificationActivity";
    private SendGridViewAdapterT2 mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notificationview);
        WebViewActivity.initToolbar(this, R.id.nv_toolbar, getString(R.string.nv_title));
        mAdapter = new SendGridViewAdapterT2(this, false, this);
        ((ListView) findViewById(R.id.nv_list)).setAdapter(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notificationview, menu);
        // Icons take the nav bar text colour at alpha 204 of 255, i.e. 80 % opacity.
        MenuTint.on(menu).setMenuItemIconColor(StartActivity.gNavBarTextColour).setMenuItemIconAlpha(204).apply(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nv_send) {
            send();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Checks the title, message and groups; sends nothing unless all are given. */
    private void send() {
        Logger logger = new Logger(mClass, "send");
        hideKB();
        String title = ((EditText) findViewById(R.id.nv_msgtitle)).getText().toString().trim();
        String message = ((EditText) findViewById(R.id.nv_message)).getText().toString().trim();
        List<String> tags = mAdapter.getSelectedTags();
        // 0 means no refusal, since resource ids are non-zero; each branch stores the string id of
        // the first check that failed.
        int refusal = 0;
        if (title.length() == 0) {
            refusal = R.string.nv_notitle;
        } else if (message.length() == 0) {
            refusal = R.string.nv_nomessage;
        } else if (tags == null || tags.isEmpty()) {
            refusal = R.string.nv_nogroup;
        }
        if (refusal != 0) {
            Toast.makeText(this, refusal, Toast.LENGTH_LONG).show();
            return;
        }
        logger.info("Send >" + title + "< to " + tags);
        // The current app code selects the app the message is sent for; the reply comes back as
        // request 24.
        StartActivity.gRestapi.reqSendNotification(StartActivity.gAppCode, title, message, tags, "NA.send", this);
    }

    @Override
    public void onRestapiResult(int requestCode, int result, JSONObject json) {
        new Logger(mClass, "onRestapiResult").info("Req " + requestCode + " result " + result);
        // Replies to other request codes are ignored.
        if (requestCode != 24) return;
        if (result == 1) {
            Toast.makeText(this, R.string.nv_sent, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The form stays filled, so the user can send again.
            Toast.makeText(this, R.string.nv_notsent, Toast.LENGTH_LONG).show();
        }
    }

    /** Called by the adapter before each tick. */
    public void hideKB() {
        // With no focused view there is no keyboard window to hide.
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Called by the adapter when a category opens or closes. */
    public void refresh() {
        // Re-reads the adapter's data so the opened or closed category shows.
        mAdapter.notifyDataSetChanged();
    }
}
