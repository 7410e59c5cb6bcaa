package com.dratavel.edu;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.dratavel.dratavel.R;

/**
 * Shows a note: extra "uri" holds the note's HTML (not a link), extra "name" its title.
 */
public class NoteviewActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.noteview);
        WebViewActivity.initToolbar(this, R.id.nt_toolbar, getIntent().getStringExtra("name"));
        WebView wv = findViewById(R.id.nt_web);
        wv.loadDataWithBaseURL(null, getIntent().getStringExtra("uri"), "text/html", "UTF-8", null);
    }
}
