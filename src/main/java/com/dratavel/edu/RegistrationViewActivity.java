package com.dratavel.edu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;

/**
 * The registration form that follows pre-registration: e-mail, first name, surname and contact
 * number, kept in Data (the keys PreRegistration clears), then the menu.
 */
public class RegistrationViewActivity extends AppCompatActivity {
    private static final String mClass = "RegistrationView";
    private static final String[] mKeys = {"regemail", "regfirstname", "regsurname", "regcontactno"};
    private static final int[] mFields = {R.id.reg_email, R.id.reg_firstname, R.id.reg_surname, R.id.reg_contactno};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registrationview);
        WebViewActivity.initToolbar(this, R.id.reg_toolbar, getString(R.string.reg_title));
        for (int i = 0; i < mKeys.length; i++) {
            // PreRegistration clears these to " ", which shows as empty.
            String value = Data.getString(mKeys[i]);
            ((EditText) findViewById(mFields[i])).setText(value == null ? "" : value.trim());
        }
    }

    /** The save button's onClick. */
    public void onSaveClick(View pView) {
        Logger logger = new Logger(mClass, "onSaveClick");
        for (int i = 0; i < mKeys.length; i++) {
            String value = ((EditText) findViewById(mFields[i])).getText().toString().trim();
            if (!Data.writeString(mKeys[i], value)) {
                logger.error("Failed to save " + mKeys[i]);
            }
        }
        Intent intent = new Intent(this, MenuViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
