/*
 * Shows a list of the documents held in the shared StartActivity.gDocs list and opens whichever
 * one is tapped. A tap first marks the document as viewed, then opens the cached copy if MoCache
 * already has it. Otherwise getDoc sends a GET request with Basic credentials and document headers
 * through NetworkController, and onResult opens the returned file. PDF and PNG files go to
 * MuPDFActivity through their full cache path; anything else goes to NoteviewActivity. Row
 * positions in the adapter are gDocs indices, so the list and the click handler depend on that
 * shared list staying unchanged while the screen is open.
 */
package com.dratavel.edu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.Doc;
import com.dratavel.lib.restapi.NetworkController;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Serves as its own item-click, dialog-cancel, Callback and network-result listener, so getDoc can
 * pass this both as the Context and as the listener whose onResult receives the reply.
 */
public class DocsViewActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Callback,
        DialogInterface.OnCancelListener, NetworkController.ResultListener {

    /**
     * Tag passed to every Logger created in this class.
     */
    private static final String mClass = "DocsViewActivity";
    /**
     * Kept so onItemClick can redraw rows after marking a document viewed; it stays null if
     * onCreate returns before the adapter is built.
     */
    private EfficientAdapter mEA;
    /**
     * Static so the static nested adapter can read it; onCreate copies it from the menu button
     * colour and uses it for striped rows.
     */
    private static int mRowBackground;
    /**
     * Zero ARGB value, i.e. fully transparent; used for even rows and for rows when separator
     * lines are shown.
     */
    private static int mBackground;
    /**
     * Shared cache used to test whether a document path is already stored and to resolve its full
     * path.
     */
    MoCache mCache = MoCache.getInstance();

    /* (non-Javadoc)
     * @see androidx.appcompat.app.AppCompatActivity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final String method = "onCreateOptionsMenu";
        final Logger logger = new Logger(mClass, method);
        logger.info("inflating --- ");
        final MenuInflater inflater = getMenuInflater();
        // The inflated menu's logout item is handled by onOptionsItemSelected.
        inflater.inflate(R.menu.logout, menu);
        // Tinting the icon
        final MenuTint menuTint = MenuTint.on(menu);
        // Icons are tinted with the navigation bar text colour at alpha 204 of 255, roughly 80%
        // opaque.
        menuTint.setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)//optional
                .apply(this);
        return true;
    }

    /**
     * Asks before logging out; confirming clears auto-login for the current app code and opens the
     * main menu. The shown code does not finish this activity.
     */
    private void confirmLogout() {
        final Logger logger = new Logger(mClass, "confirmLogout");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.logoutaccess365summary);
        String title = getString(R.string.logoutaccess365);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.logoutbutton,
                (dialog, which) -> {
                    logger.info("Logout clicked");
                    // Writes the value "false" under the "autologin" key for the current app code,
                    // so auto-login is switched off.
                    StartActivity.setDataForAC(StartActivity.gAppCode, "false",
                            "autologin", "LV.onRes");
                    showMenu();
                });
        builder.setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> logger.info("Cancel clicked"));

        builder.show();
    }

    /* (non-Javadoc)
     * @see androidx.appcompat.app.AppCompatActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final String method = "OnOptionsItemsSelected";
        final Logger logger = new Logger(mClass, method);
        logger.info("Clicked");
        // Only the logout item is handled here; every other id is passed to the superclass. The
        // toolbar's back arrow uses the listener set in onCreate instead.
        switch (item.getItemId()) {
            case R.id.logout:
                confirmLogout();
                return true;
            default:
                logger.warn("Unhandled Menu option: " + item.getItemId());
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onCreate(final Bundle bundle) {
        final String method = "onCreate";
        super.onCreate(bundle);

        final Logger logger = new Logger(mClass, method);
        // Both background colours must be set before the adapter is created, because getView reads
        // them for every row.
        mRowBackground = StartActivity.gMenuButtonBGColour;
        mBackground = 0x00000000;
        setContentView(R.layout.docs);
        final Toolbar myToolbar = findViewById(R.id.docstoolbar);
        // set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            if (null != window) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(StartActivity.gNavBarColour);
            }
        }
        myToolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
        StartActivity.applyFontForToolbarTitle(myToolbar, StartActivity.gLato);
        myToolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
        myToolbar.setBackgroundColor(StartActivity.gNavBarColour);
        myToolbar.setTitle("Correspondence");
        setSupportActionBar(myToolbar);
        // The action bar can be null, so it is checked before enabling the up arrow.
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The back arrow goes through onBackPressed, so it opens the menu in the same way as the
        // device back key.
        myToolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Without a document list there is no adapter or click listener, the list stays empty and
        // mEA stays null.
        if (StartActivity.gDocs == null) {
            logger.error("Null Intent Context");
            return;
        }
        logger.info("No of Docs " + StartActivity.gDocs.size());
        final ListView lv = findViewById(R.id.docs_lv_results);
        if (lv == null) {
            logger.error("lv is null");
            return;
        }
        int docsSize = 0;
        if (StartActivity.gDocs != null) {
            docsSize = StartActivity.gDocs.size();
        }
        final TextView numberofDocs = findViewById(R.id.docs_numberof);
        if (numberofDocs != null) {
            // For example, five documents give "5 secure items are available at this time:".
            numberofDocs.setText(docsSize + " secure items are available at this time:");
        }
        final TextView disclaimer = findViewById(R.id.docs_lbl_disclaimer);
        if (disclaimer != null) {
            disclaimer.setText(StartActivity.gDisclaimer);
        }
        // The adapter reads gDocs directly, so a clicked position is also the index used by
        // onItemClick.
        mEA = new EfficientAdapter(this);
        lv.setAdapter(mEA);
        lv.setOnItemClickListener(this);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // super is not called, so this activity is not popped; MenuViewActivity is started on top
        // of it instead.
        final String method = "onBackPressed";
        final Logger logger = new Logger(mClass, method);
        logger.info("Back called - go to menu");
        showMenu();
    }

    @Override
    public void onResume() {
        // Runs each time the screen returns to the foreground, including after a viewer opened
        // from here is closed.
        StartActivity.workFinished();
        super.onResume();
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int idx, final long id) {
        final String method = "onItemClick";
        final Logger logger = new Logger(mClass, method);
        // idx is a list position, which matches the gDocs index because the adapter maps rows one
        // to one.
        final Doc doc = StartActivity.gDocs.get(idx);
        logger.info(idx + " >" + doc.getDocTitle() + "< " + "FN >" + doc.getDocPath() + "<");
        // The first tap stores a non-empty marker; getView then shows the open-message icon, and
        // notifyDataSetChanged redraws the rows.
        if (doc.getDateLastView() == null) {
            doc.setDateLastView("viewed");
            logger.info("Mark doc " + doc.getDocTitle() + " as viewed");
            if (mEA != null) {
                mEA.notifyDataSetChanged();
            }
        }
        // Both branches fetch a document that is missing from the cache. A cached ".html" path
        // opens in the note viewer; any other cached path, for example "a.pdf", goes to showDoc.
        if (doc.getDocPath().endsWith(".html")) {
            logger.info("Html >" + doc.getDocPath() + "<");
            // check cache
            if (!mCache.docExists(StartActivity.gAppCode, doc.getDocPath())) {
                getDoc(doc);
            } else {
                logger.info(">" + doc.getDocPath() + "< is in cache");
                noteView(doc.getDocPath(), doc.getDocTitle());
            }
        } else {
            if (!mCache.docExists(StartActivity.gAppCode, doc.getDocPath())) {
                getDoc(doc);
            } else {
                logger.info(">" + doc.getDocPath() + "< is in cache");
                showDoc(doc.getDocPath(), doc.getDocTitle());
            }
        }
    }

    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        final String method = "onCancel";
        final Logger logger = new Logger(mClass, method);
        logger.info("called");
        StartActivity.workFinished();
        this.finish();
    }

    @Override
    public void eventReceived(final int step, final String reference, final String name) {
        final String method = "eventReceived";
        final Logger logger = new Logger(mClass, method);
        logger.warn("Unexpected event " + step + " ref >" + reference + "< Title >" + name + "<");
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        final String method = "onStop";
        final Logger logger = new Logger(mClass, method);
        logger.warn("++++++ STOPPED ++++++");
    }

    /**
     * Holds no data of its own: the count and rows come from StartActivity.gDocs, and colours come
     * from the outer class's static fields.
     */
    private static class EfficientAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public EfficientAdapter(final Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // A null document list gives zero rows instead of failing.
            return (StartActivity.gDocs != null ? StartActivity.gDocs.size() : 0);
        }

        public Object getItem(final int position) {
            // Returns the position, not the Doc, so callers look the document up in gDocs
            // themselves.
            return position;
        }

        public long getItemId(final int position) {
            return position;
        }

        // create a new View for each item referenced by the Adapter
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            ViewHolder holder;
            View cv;
            if (convertView == null) {
                // Inflated with a null parent, so the list view attaches it itself.
                cv = mInflater.inflate(R.layout.lv_docs_rs, null);
                // Creates a ViewHolder and store references to the child views
                holder = new ViewHolder();
                holder.doctext = cv.findViewById(R.id.doc_detail);
                holder.doctitle = cv.findViewById(R.id.doc_title);
                holder.docType = cv.findViewById(R.id.iv_doc_type);

                // Colours and fonts are applied only when a row is first inflated, because a
                // recycled row keeps them.
                holder.doctext.setTextColor(0xff000000); // Black for detail text
                StartActivity.setDefaultFont(holder.doctext);
                StartActivity.setDefaultFont(holder.doctitle);
                holder.doctitle.setTextColor(StartActivity.gNavBarColour);
                // Save reference to access later
                cv.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                cv = convertView;
                holder = (ViewHolder) cv.getTag();
            }
            // Backgrounds are set only for app styles 1 and 2. Because rows are recycled, they are
            // reset each time a row is bound.
            if ((StartActivity.gAppStyle == 1) || (StartActivity.gAppStyle == 2)) {
                if (!StartActivity.gShowChoiceSeparatorLine) {
                    // Without separator lines the rows alternate: position 0 is transparent, 1
                    // uses the row colour, 2 is transparent again, and so on.
                    if (position % 2 == 0) {
                        cv.setBackgroundColor(mBackground);
                    } else {
                        cv.setBackgroundColor(mRowBackground);
                    }
                } else {
                    cv.setBackgroundColor(mBackground);
                }
            }
            Doc doc = StartActivity.gDocs.get(position);
            String title = doc.getDocTitle();
            // Detail line shows the document date and student name joined by " - ", trimmed before
            // display.
            String detail = doc.getDocDate() + " - " + doc.getStudentName();
            if (doc != null) {
                // Type 1 shows an open or closed message icon depending on whether dateLastView is
                // non-empty; every other type shows the generic document icon.
                if (doc.getDocType() == 1) { // msg
                    if (doc.getDateLastView() != null && doc.getDateLastView().length() > 0) {
                        holder.docType.setImageResource(R.drawable.fdmsgopen64);
                    } else {
                        holder.docType.setImageResource(R.drawable.fdmsgclose64);
                    }

                } else {
                    holder.docType.setImageResource(R.drawable.fddocument64);
                }
            }
            holder.doctitle.setText(title);
            holder.doctext.setText(detail.trim());
            return cv;
        }

        /**
         * Caches the two text views and the icon of one row so a recycled row can be filled
         * without calling findViewById again.
         */
        static class ViewHolder {
            TextView doctext;
            TextView doctitle;
            ImageView docType;
        }
    }

    /**
     * Callback when network connection complete
     *
     * @param request     - request id
     * @param success-    true if connected ok
     * @param json-       Json contents if success
     * @param error-      Volley error info if succes == false
     * @param pd          - ProgressDlg or null if request was a background one
     */
    public void onResult(final int request, final boolean success, final JSONObject json, final VolleyError error,
                         final ProgressDialog pd) {

        // The request code is not used to choose a branch; it appears only in the error log.
        final Logger logger = new Logger(mClass, "onResult");
        String respjson = null;
        if (json != null) {
            respjson = json.toString();
        }
        if (!success) {
            // Status stays 0 when Volley has no HTTP response, for example when the connection
            // fails.
            int status = 0;
            if (error != null && error.networkResponse != null) {
                status = error.networkResponse.statusCode;
            }
            logger.info("StatusCode " + status);
            // A 401 shows the password message, dismisses the dialog and returns early.
            if (status == 401) {
                // Credentials were rejected
                logger.error("Password incorrect");
                Toast.makeText(this, "The password is incorrect. Please re-enter.", Toast.LENGTH_LONG).show();
                if ((pd != null) && pd.isShowing()) {
                    pd.dismiss();
                }
                return;
            } else {
                // Other failures show a toast and fall through; since success is false, only the
                // dialog dismissal at the end still runs.
                logger.error("Error for ReqCode " + request + " success " + success + " json >" + respjson + "<");
                Toast.makeText(this, "Unrecognised or disabled login / password, " +
                        "please correct as necessary and again", Toast.LENGTH_LONG).show();
            }
        }

        String fn = null;
        if (success) {
            if (json != null) {
                try {
                    // optString returns an empty string for a missing key, so a reply with an
                    // empty or absent "pdf" value falls back to "html".
                    fn = json.optString("pdf");
                    if ((fn == null) || (fn.trim().length() == 0)) {
                        fn = json.optString("html");
                    }
                } catch (Exception e) {
                    logger.error("Exc " + e.getMessage());
                }

                try {
                    logger.info("FN >" + fn + "<");
                    // The file name is also used as the viewer title. For example, a reply with
                    // pdf "r.pdf" calls showDoc("r.pdf", "r.pdf").
                    if (fn != null && fn.endsWith(".pdf")) {
                        showDoc(fn, fn);
                    } else if (fn != null && fn.endsWith(".png")) {
                        // show the png
                        logger.info("PNG >" + fn + "<");
                        showDoc(fn, fn);
                    } else {
                        // Open the correspondence as a note
                        noteView(fn, "Correspondence");
                    }
                } catch (Exception e) {
                    logger.error("Exc " + e.getMessage());
                }
            }
        }
        // Reached on success and on non-401 failures, so the dialog is closed in both cases.
        if ((pd != null) && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * Builds a Basic Authorization value from app code, login, student id, handset id and app
     * version code. As a side effect it refreshes StartActivity.gHandsetId.
     */
    private String getBasicAuth(final String docslogin, final String studentid) {
        String base64String = null;
        final String mName = "getBasicAuth";
        final Logger logger = new Logger(mClass, mName);
        StartActivity.gHandsetId = StartActivity.getPhoneId(StartActivity.gAppCode, "DocsView.getBasicAuth");
        int vcode = 0;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pinfo != null) {
                // versionCode stays 0 if the package lookup throws.
                vcode = pinfo.versionCode;
            }
        } catch (Exception e) {
            logger.error("INfo Exc: " + e.getMessage());
        }
        // With app code A, login vs-x, student 12, handset H and version 5 this gives
        // "A/vs-x/12:H/5". Under the Basic scheme the part before the first colon is the user and
        // the rest is the password.
        String credentials = StartActivity.gAppCode + "/" + docslogin + "/" + studentid
                + ":" + StartActivity.gHandsetId + "/" + vcode;

        try {
            byte[] buf = credentials.getBytes("UTF-8");
            // NO_WRAP keeps the Base64 text on one line, as a single header value needs.
            base64String = Base64.encodeToString(buf, Base64.NO_WRAP);
        } catch (Exception e) {
            logger.error("Encode Exc: " + e.getMessage());
        }
        return "Basic " + base64String;
    }

    /**
     * Get the doc attached to the msg
     */
    private void getDoc(final Doc doc) {
        // Sends the request for one document and returns without waiting; the reply arrives in
        // onResult.
        final String mName = "getDoc";
        NetworkController nc;
        final Logger logger = new Logger(mClass, mName);
        logger.info("Get doc " + doc.getDocId() + " title >" + doc.getDocTitle() + "<");
        HashMap<String, String> headers;
        int reqCode;
        String json;

        final String hhid = "" + doc.getFamilyId();
        final String sid = "" + doc.getStudentId();
        final String did = "" + doc.getDocId();

        headers = new HashMap<>();
        String docslogin;
        // The in-memory login is used first, then the stored "docslogin" value. If neither exists,
        // no request is made.
        if (StartActivity.gDocLogin != null) {
            docslogin = StartActivity.gDocLogin;
        } else {
            // Check to see if where is a login in data
            docslogin = Data.getString("docslogin");
        }
        boolean isOK = true;
        if (docslogin == null) {
            logger.error("LoginName is null");
            isOK = false;
        }
        if (isOK) {
            // The login is trimmed and prefixed, so " jo " becomes "vs-jo".
            docslogin = "vs-" + docslogin.trim();
            logger.info("DocLogin >" + docslogin + "< DocId " + did + " HID " + hhid);
            headers.put("Authorization", getBasicAuth(docslogin, sid));
            headers.put("docid", did);
            headers.put("docpath", doc.getDocPath());
            headers.put("householdid", hhid);
            headers.put("studentid", sid);
            json = null;
            // This code comes back to onResult as its request argument.
            reqCode = 4;
            nc = NetworkController.getInstance();
            // json and headers contain parms for retrieving the Doc data
            nc.connect(this, reqCode, Request.Method.GET, headers, json, this);
        }
    }

    /**
     * Show the main menu
     */
    private void showMenu() {
        // Starts the main menu on top of this screen. A failure to start it is only logged.
        final String mName = "showMenu";
        final Logger logger = new Logger(mClass, mName);
        try {
            Intent intent = new Intent();
            intent.setClass(this, MenuViewActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            logger.error("Exc; " + e.getMessage());
        }
    }

    /**
     * Display HTML in the note viewer
     */
    public void noteView(final String docref, final String title) {
        final String mName = "urlView";
        final Logger logger = new Logger(mClass, mName);
        String path = MoCache.getInstance().getFileAsString(StartActivity.gAppCode, docref,
                SearchOrder.CHECKCACHEFIRST);
        logger.info("Html >" + path + "< Title >" + title + "<");
        Intent intent = new Intent();
        intent.setClass(this, NoteviewActivity.class);
        intent.putExtra("uri", path);
        intent.putExtra("name", title);
        this.startActivity(intent);
    }

    /**
     * Display PDF or other format
     */
    private void showDoc(final String file, final String title) {
        final String mName = "showDoc";
        final Logger logger = new Logger(mClass, mName);
        try {
            String ref = mCache.getFQCachePath(StartActivity.gAppCode, file);
            logger.info("ref >" + ref + "<");
            Uri uri = Uri.parse(ref);
            Intent intent = new Intent();
            intent.setClass(this, MuPDFActivity.class);
            intent.putExtra("title", title);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            this.startActivity(intent);
        } catch (Exception e) {
            logger.error("Exc: " + e.getMessage() + " file >" + file + "<");
            e.printStackTrace();
        }
    }

}
