/*
 * Shows a titled list of key and value rows with an optional description text, styled from
 * StartActivity's colour and font settings. The title, keys, values and description arrive as
 * intent extras or, after a restart, from the state written by onSaveInstanceState. They are kept
 * in static fields so the static nested adapter can read the two lists directly each time it
 * builds a row. The toolbar's back arrow and the back handlers all end in finish(), and the
 * options menu only tints its icons and the arrow.
 */
package com.dratavel.edu;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class InfoActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {
    private static final String mClass = "InfoActivity";
    private static int      mBackground;
    private static int      mRowBackground;

    /**
     * These are static, so the most recently created InfoActivity sets them and the adapter reads
     * whatever they currently hold.
     */
    private static String       mTitle;
    private static List<String> mKeys;
    private static List<String> mValues;

    ServicesAdapter    mAdapter;

    @Override
    public boolean onCreateOptionsMenu(final Menu iMenu) {
        final Logger lgr = new Logger(mClass, "onCreateOptionsMenu");
        // Menu icons take the nav bar text colour at alpha 204 of 255, about 80% opacity.
        final MenuTint mt = MenuTint.on(iMenu);
        mt.setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204).apply(this);

        // change the back arrow colour that is displayed
        try {
            // Converts the ARGB colour to an RGB string for parseColor, e.g. 0xFF336699 gives
            // "ff336699", then "336699", then "#336699".
            final String strCol = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);

            // A missing drawable or action bar throws here, and the catch below only logs it,
            // leaving the default arrow.
            final Drawable upArrow = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            upArrow.setColorFilter(Color.parseColor(strCol), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {
            lgr.error("Exc; " + e.getMessage());
        }

        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String desc;

        final Logger lgr = new Logger(mClass, "onCreate");

        setContentView(R.layout.info);

        // gDefaultBgColour is nullable, and when it is unset the menu screen background colour is
        // used.
        final int bgCol = StartActivity.gDefaultBgColour != null ? StartActivity.gDefaultBgColour
                : StartActivity.gMenuScreenBGColour;

        // Set the background colour
        final RelativeLayout rl = findViewById(R.id.info_details);
        if (rl != null)
            rl.setBackgroundColor(bgCol);

        mRowBackground = StartActivity.gMenuButtonBGColour;
        mBackground = 0;

        if (savedInstanceState == null) {
            final Bundle extras = getIntent().getExtras();

            if (extras == null) {
                mTitle = null;
                desc = null;
            } else {
                mTitle = extras.getString("title");
                // Keys and values are paired by index, and values must hold at least as many
                // entries as keys because getView reads both lists at each position below
                // mKeys.size().
                mKeys = extras.getStringArrayList("keys");
                mValues = extras.getStringArrayList("values");
                desc = extras.getString("desc");
            }
        } else {
            // "title", "keys", "values" and "desc" as onSaveInstanceState saved them.
            mTitle = (String) savedInstanceState.getSerializable("title");
            // The restored objects are the ArrayLists written by onSaveInstanceState, so the
            // unchecked casts match what was stored.
            mKeys = (List<String>) savedInstanceState.getSerializable("keys");
            mValues = (List<String>) savedInstanceState.getSerializable("values");
            desc = (String) savedInstanceState.getSerializable("desc");
        }

        final Toolbar toolbar = findViewById(R.id.info_toolbar);
        if (toolbar != null) {
            // The status bar is coloured from Lollipop on; setStatusBarColor needs API 21 and
            // both flags are required for it to take effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Window window = getWindow();
                if (window != null) {

                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }

            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            toolbar.setTitle(mTitle);
            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);

            // The toolbar must become the support action bar before getSupportActionBar() can
            // return it for the up-arrow settings below.
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // The navigation arrow goes through onBackPressed, so both back paths log and finish
            // the same way.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Explicitly handle the back arrow click
                    onBackPressed();
                }
            });
        } else
            lgr.error("Unable to retrieve toolbar");

        final TextView desc_tv = findViewById(R.id.info_desc);
        if (desc_tv != null) {
            // A null description leaves the text view at its layout visibility.
            if (desc != null) {
                lgr.info("Desc >" + desc + "<");
                desc_tv.setText(desc);
                desc_tv.setVisibility(View.VISIBLE);
            }
        }

        final ListView lv = findViewById(R.id.info_list);
        if (lv == null) {
            lgr.error("lv is null");
            return;
        }

        // The adapter takes its row count and contents from the static mKeys and mValues, so they
        // must be set before the list is attached.
        mAdapter = new ServicesAdapter(this, android.R.layout.simple_expandable_list_item_1);

        // Don't show the dividers i.e. gaps between items
        lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
        lv.setDividerHeight(0);
        lgr.info("ChoiceStyle2 no Gap between items");

        final TextView copyright = findViewById(R.id.info_lbl_disclaimer);
        if (copyright != null) {
            copyright.setText("Copyright 2016 - 2022 Acme Learning, All rights reserved.");
        }

        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("title", mTitle);
        // The lists are copied into ArrayLists because putSerializable needs a Serializable object
        // and the List interface is not one.
        outState.putSerializable("keys", mKeys == null ? null : new ArrayList<>(mKeys));
        outState.putSerializable("values", mValues == null ? null : new ArrayList<>(mValues));
        // The description is saved from the launching intent's extras rather than from a field.
        outState.putSerializable("desc", getIntent().getStringExtra("desc"));
    }

    @Override
    public void onBackPressed() {
        final Logger lgr = new Logger(mClass, "onBackPressed");
        lgr.info("called");
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        final Logger lgr = new Logger(mClass, "onCancel");
        finish();
    }

    public void onBackClick(final View v) {
        onBackPressed();
    }

    public void onMenuClick(final View v) {
        final Logger lgr = new Logger(mClass, "onMenuClick");
    }

    static private class ServicesAdapter extends BaseAdapter {
        Context mContext;
        private LayoutInflater      mInflater;

        public ServicesAdapter(final Context context, final int textViewResourceId) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // With no keys the list is simply empty.
            if (mKeys != null)
                return mKeys.size();

            return 0;
        }

        @Override
        public Object getItem(final int position) {
            // The item is its own position, since rows are built from the static lists and not
            // from this value.
            return position;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final String key, value;
            ViewHolder holder;
            final Logger lgr = new Logger("Info", "getView");

            // key / value in XML definition.
            key = mKeys.get(position);
            value = mValues.get(position);

            // A new row is inflated only when there is no recycled view; the holder stored as its
            // tag lets recycled rows skip findViewById.
            if (convertView == null) {
                // Inflating with a null parent means the row's root layout parameters from the XML
                // are not applied.
                convertView = mInflater.inflate(R.layout.lv_info, null);

                holder = new ViewHolder();
                holder.key = convertView.findViewById(R.id.info_lv_key);
                if (holder.key != null) {
                    // Keeping the text views unfocusable lets a tap on the row reach the list's
                    // onItemClick.
                    holder.key.setFocusable(false);
                    holder.key.setFocusableInTouchMode(false);
                }
                else
                    lgr.error("info_lv_key field not found");
                holder.value = convertView.findViewById(R.id.info_lv_value);
                if (holder.value != null) {
                    holder.value.setFocusable(false);
                    holder.value.setFocusableInTouchMode(false);
                } else
                    lgr.error("info_lv_value field not found");

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder.key != null) {
                // Keys starting with "---", e.g. "---1", mark separator rows, which show a blank
                // key but still show their value.
                if ( key.startsWith("---")) {
                    // Separator rows show a blank key
                    holder.key.setText(" ");
                } else {
                    holder.key.setText(key);
                }
            }
            if (holder.value != null)
                holder.value.setText(value);

            return convertView;
        }

        /**
         * Caches the key and value text views of one inflated row so recycled rows can reuse them.
         */
        static class ViewHolder {
            TextView key;
            TextView value;
        }
    }

    /**
     * Called when a list view item is clicked
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int pos, long id) {
        final Logger lgr = new Logger(mClass, "onItemClicked");
        // A row tap only logs its position.
        lgr.info("Position " + pos);
    }

    /**
     * Called as the memory is low; reads the runtime memory figures.
     */
    @Override
    public void onTrimMemory(final int level) {
        // The base handling runs first; the runtime memory figures read afterwards are not used.
        super.onTrimMemory(level);

        final Logger lgr = new Logger(mClass, "onTrimMemory");

        try {
            final Runtime runtime = Runtime.getRuntime();
            runtime.freeMemory();
            runtime.totalMemory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
