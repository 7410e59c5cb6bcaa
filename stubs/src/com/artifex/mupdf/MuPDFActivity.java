// Stand-in for MuPDF's viewer activity (com.artifex.mupdf.MuPDFActivity), a PDF renderer that is
// not served: it shows the title and the file it was handed (intent data: a path or Uri; extra
// "title"), with the file's size, in views built in code.
package com.artifex.mupdf;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class MuPDFActivity extends AppCompatActivity {
    private static final String TAG = "MuPDFActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String path = (uri == null) ? null : (uri.getPath() != null ? uri.getPath() : uri.toString());
        String title = getIntent().getStringExtra("title");
        if (title == null && uri != null) {
            title = uri.getLastPathSegment();
        }
        File file = (path == null) ? null : new File(path);
        String info = (file != null && file.isFile()) ? file.length() + " bytes" : "file not found";

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(20);
        TextView fileView = new TextView(this);
        fileView.setText(path + "\n" + info);
        layout.addView(titleView);
        layout.addView(fileView);
        setContentView(layout);
        setTitle(title);
        Log.i(TAG, "title >" + title + "< file >" + path + "< " + info);
    }
}
