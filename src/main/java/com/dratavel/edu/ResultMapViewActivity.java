package com.dratavel.edu;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dratavel.dratavel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the places the caller set with setResultList: each place's name, address and
 * coordinates, as text (no map).
 */
public class ResultMapViewActivity extends AppCompatActivity {
    private static ArrayList<ContactDetails> mResultList;

    /** Set before starting this screen, so the list needs no Intent extra. */
    public static void setResultList(ArrayList<ContactDetails> pList) {
        mResultList = pList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resultmapview);
        WebViewActivity.initToolbar(this, R.id.rm_toolbar, getString(R.string.rm_title));

        List<String> rows = new ArrayList<>();
        if (mResultList != null) {
            for (ContactDetails cd : mResultList) {
                rows.add(cd.getCompany() + "\n" + cd.getAddress() + ", " + cd.getCity()
                        + "\n" + cd.getLatitude() + ", " + cd.getLongitude());
            }
        }
        ListView lv = findViewById(R.id.rm_list);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
