package com.dratavel.edu;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.ActivityCompat;

import com.android.volley.VolleyError;
import com.artifex.mupdf.MuPDFActivity;
import com.bumptech.glide.Glide;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.CheckNetworkState;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The activity is its own listener: the cache calls eventReceived, the list calls onItemClick, the
 * REST layer calls onRestapiResult and onResult, and dialogs call onCancel.
 */
public class ChoicesActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, Callback, AdapterView.OnItemClickListener, NetworkController.ResultListener, com.dratavel.lib.restapi.Callback {
	
	private final static String mClass = "ChoicesActivity";
	/**
	 * Row colours are static so that the static ServicesAdapter can read them; onCreate sets
	 * mBackground to transparent and mRowBackground to the menu button colour.
	 */
	private static int mBackground;
	/**
	 * A single shared cache instance; before each file request it is also published as
	 * StartActivity.gCache, and eventReceived clears that reference once a file is complete.
	 */
	private static MoCache mCache = MoCache.getInstance();
	/**
	 * Each entry is a list that was on screen before a folder or calendar was opened; onCreate
	 * replaces the stack with a new empty one.
	 */
	private static Stack<Vector<Link>> mStack;
	/**
	 * The list now displayed. It is static because the adapter keeps no list of its own and reads
	 * this one in every getCount and getView call, so each change here must be followed by
	 * notifyDataSetChanged on the adapter.
	 */
	private static Vector<Link> mCurrentLinks;
	private static int mRowBackground;
	String mFileBeingDownloaded;
	String mDocTitle;
	String mTitle;
	String mFilename;
	String mSelectedItemTitle;
	/**
	 * True only when onCreate was given a PDF filename in its extras; together with mFileShown it
	 * makes onResume close the activity after the viewer returns.
	 */
	boolean mShowFile;
	/**
	 * Set by eventReceived once MuPDFActivity has been started.
	 */
	boolean mFileShown;
	/**
	 * Keeps the number across the asynchronous permission request, so that
	 * onRequestPermissionsResult can still dial it.
	 */
	String mPhoneNumber;
	/**
	 * Request code shared by the permission request in makeACall and the matching case in
	 * onRequestPermissionsResult.
	 */
	private final static int REQ_CALL_PERMS = 50;


	/**
	 * Shows the HTML description of the first link in the current list, and is hidden when that
	 * link has none; see showHideDescription.
	 */
	WebView mDescWV;
    ServicesAdapter mAdapter;

    /**
     * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * Show a link in the in-app web view
     */
    public void showWebsite(String uri, String name){
    	Logger logger = new Logger(mClass,"showWebsite");
    	// StartActivity.working is paired with StartActivity.workFinished in onResume, which runs
    	// when the user comes back from the web view.
    	StartActivity.working(this,"ChoiceActivity",this);
    	Intent intent = new Intent();
    	intent.setClass(this, WebViewActivity.class);
        // The address and the display name travel as the extras "uri" and "name".
        intent.putExtra("uri",uri);
        intent.putExtra("name",name);
		logger.info("Called >" + uri + "<");
        startActivity(intent);
    }

    /**
     * * * * * * * * * * * * * * * * * * * * * * * * * * *
     *
     * @param completeness - int
	 * @param filename  -as String
     * @param title - as String
     * */
	@Override
	public void eventReceived(int completeness, String filename,String title){
        
		// The cache calls this as a file is retrieved. A completeness above 99 opens the file and
		// a negative value reports a failure; values from 0 to 99 match neither branch and do
		// nothing.
		Logger logger = new Logger(mClass,"eventReceived");
		// Over 99 means the file has been fully retrieved
		if(completeness > 99){
			logger.info(completeness + " >" + filename + "< Title >" + title + "<");
			// Clears the shared cache reference that was set before requestFile, since this
			// request is finished.
			StartActivity.gCache = null;

			try{
				// The filename is handed to the viewer as the intent's data URI. A parse or start
				// failure is caught and only logged, which leaves mFileShown false so that
				// onResume will not close the activity.
				Uri uri = Uri.parse(filename);
				Intent intent = new Intent();
				intent.setClass(this, MuPDFActivity.class);
	        	if(title != null){
	        		intent.putExtra("title", title);
	        	}
	        	intent.setAction(Intent.ACTION_VIEW);
	        	intent.setData(uri);
	        	startActivity(intent); 
	        	// Lets onResume finish the activity once the viewer is closed, when this file was
	        	// requested through the launch extras (mShowFile).
	        	mFileShown = true;
			}catch(Exception e){
				logger.error("Exc: " + e.getMessage() + " file >" + filename + "<");
				e.printStackTrace();
			}
		}else if(completeness < 0){
			// A negative completeness means the retrieval failed, and the user sees the
			// notavailable message.
			logger.warn("Failed to retrieve " + filename + " completeness " + completeness);
			Toast.makeText(getApplicationContext(), getString(R.string.notavailable), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Logger logger = new Logger( mClass, "onRequestPermissionsResult");
		switch (requestCode) {
			case REQ_CALL_PERMS: {
				// An empty grantResults array means the request was interrupted, and it is treated
				// as a refusal.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Checked again because ACTION_CALL needs CALL_PHONE at the moment it starts;
					// the number comes from mPhoneNumber, which makeACall saved.
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						String call = "tel:" + mPhoneNumber;
						startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(call)));
					}else{
						logger.error("Still no permission to call");
					}

				} else {
					Toast.makeText(getApplicationContext(), "The app does not have permission to make a call", Toast.LENGTH_LONG).show();
					logger.error("Permission was not granted");
				}
				return;
			}
		}
	}
	
	/**
	 * Dials the number at once if CALL_PHONE is already held; otherwise it asks for the permission
	 * and leaves the dialling to onRequestPermissionsResult. A null number does nothing. The
	 * method always returns true.
	 */
	private boolean makeACall(String no){
		Logger logger = new Logger(mClass,"makeACall");

		mPhoneNumber = no;
		logger.info("PhoneNo >" + StartActivity.gAppContactPhoneNo + "<");
		if(mPhoneNumber != null){

			// Check permission to call
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQ_CALL_PERMS);
			}else{
				String call = "tel:" + mPhoneNumber;
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(call)));
			}
		}
		return true;

	}
	
	/**
	 * Offers a chooser for an ACTION_SEND with the address as the only recipient. EXTRA_EMAIL
	 * takes an array of addresses, and the message/rfc822 type marks the intent as an email
	 * message. Always returns true.
	 */
	private boolean sendEmail(String address){
		Logger l = new Logger(mClass,"sendEmail");
		l.info("address >" + address + "<");
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,  new String[] { address});
		emailIntent.setType("message/rfc822");
		startActivity(Intent.createChooser(emailIntent, "Send email"));
		return true;
    }
    
    /**
     * Progress bar on its own activity
     */
    public void showProgress(String caller){
		// Starts ProgressActivity as a separate screen. Callers use it just before requesting a
		// PDF that will need a download.
		Logger logger = new Logger(mClass,"showProgress");
		
		Intent i = new Intent();
    	i.setClass(this, ProgressActivity.class);
    	i.setAction(Intent.ACTION_VIEW);
    	startActivity(i); 	
		
	}
	
    /*
     * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     */
    private void selectedLeafNode(Link l){
        Logger logger = new Logger(mClass,"selectedLeafNode");
        logger.info("URL >" + l.mUrlString + "<");
		//
		// Check for internal links first
		//
        if(l == null || l.mUrlString == null){
        	logger.error("Null Leaf String");
        }else if(l.mUrlString.equalsIgnoreCase("app://showlocation")){
			// showlocation and familydocs must match exactly, ignoring case. The other schemes are
			// case-sensitive prefixes that carry their parameters after the first '='.
			logger.info("Show Location");
			locationActivity();
        	
	  	}else if(l.mUrlString.equalsIgnoreCase("app://familydocs")){
			logger.info("Family Docs");

            familyDocsView();
			
	  	}else if(l.mUrlString.startsWith("app://map")){
          	
          	// Everything after the first '=' is split on commas into name, two address lines,
          	// latitude and longitude. For example "=Clinic,Main St,Town,53.3,-6.2" gives five
          	// parts; any other count, such as a name that contains a comma, is only logged.
          	int i = l.mUrlString.indexOf('=');
          	if(i != -1){
          		String p = l.mUrlString.substring(i + 1);
                  	
              	String mapParams[] = p.split(",");
              	String name,addr1,addr2,lat,lon;
              	if(mapParams.length == 5){
	              	name = mapParams[0];
	              	addr1 = mapParams[1];
	              	addr2 = mapParams[2];
	              	lat = mapParams[3];
	              	lon = mapParams[4]; 
					logger.info("Show map: name >" + name + "< addr1 >" + addr1 + "< addr2 >" + addr2 + "< lat >" + lat + "< lon >" + lon + "<");
              		
	              	mapActivity(name,addr1,addr2,lat,lon);
              	}else{
	              	logger.error("undexpected no of map params " + mapParams.length + " expected 5");
              	}
          	}else{
          		logger.error("Unable to parse any map details");
          	}
	  	}else if(l.mUrlString.startsWith("app://gcal")){
			logger.info("Show GCAL ");

	  		int i = l.mUrlString.indexOf('=');
      	
       		if(i != -1){

				// The calendar id is the text after the first '='; a blank id sends no request.
				String calId = l.mUrlString.substring(i + 1);
					
				logger.info("CalId >" + calId +"<");
		  		if(calId != null && calId.trim().length() > 0){

					// The current list is pushed before the request is sent, so that Back returns
					// to it once onRestapiResult has replaced mCurrentLinks with the calendar.
					mStack.push(mCurrentLinks);


					logger.info("Stack has " + mStack.size() + " after push prior to gcal");

					// Redraws with the unchanged list for now; the calendar entries appear only
					// when the REST result arrives.
					showHideDescription();

					if(mAdapter != null){
						mAdapter.notifyDataSetChanged();
					}

		  			gCalView(calId);
		  		}
	  		}else{
	  			logger.error("Missing calId");
	  		}
			
		}else if(l.mUrlString.startsWith("app://call")){

			int i = l.mUrlString.indexOf('=');
			String no = l.mUrlString.substring(i + 1);
			logger.info("no >" + no + "<");
			// The number is trimmed before dialling; a blank value is only logged.
			if(no != null  && no.trim().length() > 0) {
                makeACall(no.trim());
            }else{
				logger.warn("Empty phone Number");
			}
		}else if(l.mUrlString.startsWith("app://email")){

			int i = l.mUrlString.indexOf('=');
			String address = l.mUrlString.substring(i + 1);
			logger.info("no >" + address + "<");
			// As with calls, the address after the '=' is trimmed, and a blank one is only logged.
			if(address != null  && address.trim().length() > 0) {
				sendEmail(address.trim());
			}else{
				logger.warn("Empty email");
			}
	  	} else{
            // Only non-app links reach this point. The network state decides whether an uncached
            // PDF can be fetched at all.
            boolean network = CheckNetworkState.isOnline(this);
            logger.info("network " + network);
            if (network) {
                // With Network
                if (l.mUrlString.endsWith(".pdf")) {
                    // The link name becomes the title passed to requestFile.
                    mDocTitle = l.mName;
                    logger.info("HAS NETWORK and IS PDF >" + l.mUrlString + "< Title " + mDocTitle + "<");

                    // The progress screen is shown only when the PDF is not cached and must be
                    // downloaded. For a cached file, Dratavel.gProgressActivity is cleared
                    // instead.
                    if (!mCache.inCache(StartActivity.gAppCode, l.mUrlString)) {
                        // Not in cache - WILL need network
                        showProgress("selectedLeafNode");

                    } else {
                        Dratavel.gProgressActivity = null; // Call nolonger pending
                    }
                    // The cache is published in StartActivity.gCache and asked for the file, with
                    // this activity as the callback, so the outcome arrives in eventReceived. A
                    // false return means the request could not be made, and the user is told there
                    // is no network.
                    StartActivity.gCache = mCache;
                    if(!StartActivity.gCache.requestFile(StartActivity.gAppCode, l.mUrlString, this, l.mSize, mDocTitle)){
                        logger.warn("Network coverage lost, failed to retrieve >" + l.mUrlString + "<");
                        Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    logger.info("WEBSITE >" + l.mUrlString + "<");
                    showWebsite(l.mUrlString, l.mName);
                }
            } else {
                // without network
                if (l.mUrlString.endsWith(".pdf") && mCache.inCache(StartActivity.gAppCode,l.mUrlString) ) {
                    // In cahce and will succeed
					StartActivity.gCache = mCache;

					// Offline, only a PDF already in the cache is requested; every other link gets
					// the no-network message.
					mSelectedItemTitle = l.mName;
					mDocTitle = l.mName;
						
					logger.info("NO NETWORK,IS PDF >" + l.mUrlString + "< Title " + mDocTitle + "< CHECK CACHE");

					if(!StartActivity.gCache.requestFile(StartActivity.gAppCode, l.mUrlString, this, l.mSize, l.mName)){
		   		   		logger.warn("Network coverage lost, failed to retrieve >" + l.mUrlString + "<");
	            		Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
	            	}
                }else{
					logger.warn("No network coverage to retrieve >" + l.mUrlString + "<");
		         	Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
                }
		   	}
	  	}
    }
    /**
     * Returns a new list of the links visible to the given user type. A link with mUserTypes 0 is
     * always kept; any other link is kept when its bitmask shares a bit with userType. For
     * userType 6, a link with types 4 is kept (4 & 6 = 4) and one with types 1 is dropped (1 & 6 =
     * 0). A null input gives an empty list, never null.
     */
    private Vector<Link> filterLinks(int userType, Vector<Link> links){
        // Filter by user type
        Vector<Link> results = new Vector<Link>();

        if(links != null){
            for(int i = 0; i < links.size();i++){
                Link link = links.elementAt(i);

                // Show links from all types if user type is blank
                if(link.mUserTypes == 0){
                    results.add(link);
                }else if((link.mUserTypes & userType) > 0){
                    results.add(link);
                }
            }
        }

        return results;
    }

    /**
     * Loads the description of the first link in mCurrentLinks into mDescWV, wrapped in a minimal
     * HTML page, and hides the view when that description is blank. It has to be called after
     * every change of mCurrentLinks. A null or empty list leaves the view as it was.
     */
    private void showHideDescription() {
		Logger logger = new Logger(mClass,"showHideDesc");
		// Does the CURRENT first link have a >note< entry?
		if(mCurrentLinks == null){
			logger.warn("mCurrentLinks is null");
		}else if(mCurrentLinks.size() < 1){
			logger.warn("mCurrentLinks.size <  1");
		}else{
			Link firstLink = mCurrentLinks.elementAt(0);
			if(firstLink != null && mDescWV != null) {
				String desc = firstLink.getDescription();
				if (desc != null && desc.trim().length() > 0) {
					desc = "<html><body>" + desc + "</body></html>";
					mDescWV.loadDataWithBaseURL(null, desc, "text/html; charset=utf-8", "utf-8", null);
					// The transparent background lets the layout colour show through the
					// description.
					mDescWV.setBackgroundColor(Color.TRANSPARENT);
					mDescWV.setVisibility(View.VISIBLE);
				} else {
					mDescWV.setVisibility(View.GONE);
				}
			}else{
				logger.warn("firstlink " + firstLink + " mDescWV " + mDescWV);
			}
		}
	}

	/**
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 * @param menu - as Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Tints the menu icons in the nav bar text colour at alpha 204 of 255, then recolours the
		// back arrow to match.
		Logger logger = new Logger(mClass,"onCreateOptionsMenu");
		MenuTint.on(menu).setMenuItemIconColor(StartActivity.gNavBarTextColour).setMenuItemIconAlpha(204).apply(this);


		try {
			// The colour int is written in hex and its first two digits, the alpha byte, are
			// dropped: 0xFF336699 becomes "ff336699" and then "#336699". Any failure, including a
			// missing action bar, is caught and logged, and the menu is still shown.
			String hex = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);
			Drawable drawable = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
			drawable.setColorFilter(Color.parseColor(hex), PorterDuff.Mode.SRC_ATOP);
			getSupportActionBar().setHomeAsUpIndicator(drawable);
		}catch(Exception e){
			logger.error("Exc; " + e.getMessage());
		}
		return true;
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Picks the layout by StartActivity.gShowChoiceStyle, reads the title and filename, styles
        // the toolbar, and builds the filtered list and its adapter. When a filename was passed
        // in, it starts opening that file straight away.
        super.onCreate(savedInstanceState);
        Logger l = new Logger(mClass,"onCreate");

		mShowFile = false;

		if(StartActivity.gShowChoiceStyle == 1) {
			l.info("USING choicestyle1.xml");
			setContentView(R.layout.choicestyle1);
		}else{
			l.info("USING services.xml");
			setContentView(R.layout.services);
		}

		// Choice Layout
		RelativeLayout ll = findViewById(R.id.se_details);

		if(ll != null){
			ll.setBackgroundColor(StartActivity.gChoiceViewBackgroundColour);
		}

		mRowBackground = StartActivity.gMenuButtonBGColour;
		mBackground = Color.TRANSPARENT;
		
		
		// On first launch, the title and filename come from the intent extras. After recreation
		// they come from the bundle written by onSaveInstanceState, so a passed filename is
		// requested again in that case.
		if(savedInstanceState == null){
			Bundle extras = getIntent().getExtras();
			if(extras == null){
				mTitle = null;
		   }else{
				mTitle = extras.getString("title");
				mFilename = extras.getString("filename");
			}
		}else{
			mTitle = (String)savedInstanceState.getSerializable("title");
			mFilename = (String)savedInstanceState.getSerializable("filename");
		}
		Toolbar tb = findViewById(R.id.choicetoolbar);

		if(tb != null){

			// The window paints its own status bar in the nav bar colour.
			Window window = this.getWindow();
			if(window != null) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(StartActivity.gNavBarColour);
			}

			StartActivity.applyFontForToolbarTitle(tb,StartActivity.gLato);
			tb.setTitleTextColor(StartActivity.gNavBarTextColour);
			tb.setBackgroundColor(StartActivity.gNavBarColour);
			tb.setTitle(mTitle);
			StartActivity.applyFontForToolbarTitle(tb,StartActivity.gLato);
            setSupportActionBar(tb);

			if(getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
			}

			// The toolbar's up arrow behaves like Back, so it climbs one folder level before it
			// closes the activity.
			tb.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}else{
			l.error("Unable to retrieve choicetoolbar");
		}

		// The stack is set 
		mStack = new Stack<Vector<Link>>();

		mDescWV = findViewById(R.id.servicesDesc);
		if(mDescWV != null){
			mDescWV.setBackgroundColor(StartActivity.gChoiceViewBackgroundColour);
		}

        // Filter links - default is the primary application links
        mCurrentLinks = filterLinks(StartActivity.getT2UserTypes(), StartActivity.gCurrentChoicesList);

		// For these flavours, a root holding a single folder is unwrapped, so its children are
		// shown directly, filtered by user type as any folder's are.
		if(Dratavel.isFlavor("b_dublin_ocpm") || Dratavel.isFlavor("b_dublin_livedin")) {
			// Are current links null
			if (mCurrentLinks != null) {
				// Only a root of exactly one link that has children is unwrapped; that link's name
				// is logged and its children replace the list.
				if (mCurrentLinks.size() == 1) {
					if (mCurrentLinks.elementAt(0).mLinks != null) {
						l.info("Current link is >" + mCurrentLinks.get(0).mName + "<");
						mCurrentLinks = filterLinks(StartActivity.getT2UserTypes(), mCurrentLinks.elementAt(0).mLinks);
					}
				}
			}
		}
		mFileBeingDownloaded = null;
        if(mCurrentLinks != null){
			// Does the FIRST link have a description
			showHideDescription();

			ListView lv = findViewById(R.id.servicesList);

	        if(lv == null){
	        	l.error("lv is null");
	        }else{
	        	mAdapter = new ServicesAdapter(this,android.R.layout.simple_expandable_list_item_1);

				//
				// Divider between rows
				//
				if(StartActivity.gShowChoiceSeparatorLine) {
					// With a separator, rows are divided by a 2-pixel grey line; otherwise a
					// 10-pixel transparent gap spaces them.
					lv.setDivider(new ColorDrawable(Color.GRAY));
					lv.setDividerHeight(2);
				}else{
					lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
					lv.setDividerHeight(10);
				}

		        lv.setAdapter(mAdapter);
		        // Row taps come back to onItemClick on this activity.
		        lv.setOnItemClickListener(this);

				l.info("Title >" + mTitle + "< Filename >" + this.mFilename + "<");

				//
				// Filename is ONLY set if we are coming out of choices with intent set by startActivity
				//
				if(mFilename != null && mFilename.trim().length() > 0){
					// Here the progress screen needs both a missing cache entry and a network.
					// Offline, the request is still made, so a cached copy can be served or the
					// failure message shown.
					boolean network = CheckNetworkState.isOnline(this);
					l.info("network " + network);

					if(mFilename.endsWith(".pdf")) {
						l.info("IS PDF >" + mFilename + "<");
						if (!mCache.inCache(StartActivity.gAppCode, mFilename) && network) {
							// Not in cache - WILL need network
							showProgress("onCreate");
						} else {
							Dratavel.gProgressActivity = null; // Call nolonger pending
						}
						StartActivity.gCache = mCache;
						// Marks the activity as a single-file launch, so that onResume finishes it
						// after the viewer returns.
						mShowFile = true;
						// The fourth argument is a fixed value here, whereas selectedLeafNode
						// passes the link's mSize.
						if (!StartActivity.gCache.requestFile(StartActivity.gAppCode, mFilename, this, 82000L, mTitle)) {
							l.warn("Network coverage lost, failed to retrieve >" + mFilename + "<");
							Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
						}
					}else{
						l.info("WEBSITE >" + mFilename + "<");
						showWebsite(mFilename,mTitle);
					}
				}
	        }
        }else{
        	// With no choices list there is nothing to show, so the activity closes at once.
        	l.error("Null choices");
        	finish();
        }
    }

	/**
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *	@see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed(){
		// Walks back through the folder history: it pops the previous list and redraws it, or
		// finishes the activity when no level is left. The toolbar arrow and onBackClick also
		// arrive here.
		Logger logger = new Logger(mClass,"onBackPressed");
		logger.info("Stack has " + mStack.size());

		// Is the stack still valid
		if(mStack != null && mStack.size() > 0){
			mCurrentLinks = mStack.pop();
			if(mCurrentLinks != null){
			  showHideDescription();
			  mAdapter.notifyDataSetChanged();
			}
		}else{
			finish();
		}
	}

	/**
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * 
	 * @param calId - as String
     */
	private void gCalView(String calId) {
		// Sends the calendar request for the id, with this activity as the callback, so the reply
		// comes to onRestapiResult. A blank id is only logged.
		Logger logger = new Logger(mClass,"gCalView");
		
		if(calId != null && calId.trim().length() > 0 ){
			StartActivity.gRestapi.reqGCal(calId,"CV.gCalView", this);
		}else{
	   		logger.warn("empty gcal id");
		}
	}	

	/**
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *	@see com.dratavel.lib.restapi.Callback#onRestapiResult(int,int,JSONObject)
	 *
	 * @param requestCode - as int
	 * @param resultCode -as int
	 * @param json - as JSONObject
	 */
	@Override
	public void onRestapiResult(int requestCode,int resultCode, JSONObject json) {
		// Only the calendar reply is acted on, and only when StartActivity.gDynamicModel is
		// non-null; other request codes are logged and ignored.
		final Logger logger = new Logger(mClass,"onRestapiResult");

		logger.info("RequestCode  resultCode " + resultCode);
		// 13 is the calendar request
		if(requestCode == 13 && StartActivity.gDynamicModel != null){
			 // The list view may only be touched on the main thread, so the swap and
			 // notifyDataSetChanged are posted to the main looper whatever thread delivers the
			 // callback.
			 Handler mainHandler = new Handler(Looper.getMainLooper());
		    mainHandler.post(new Runnable() {
		        @Override
		        public void run() {
					logger.info("Display cal ON UI THREAD");
					// The calendar contents are forced into mCurrentLinks
					mCurrentLinks = StartActivity.gDynamicModel;
					showHideDescription();
					mAdapter.notifyDataSetChanged();
		        }
		    });
		}
	}

	/**
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *	@see com.dratavel.lib.restapi.NetworkController.ResultListener#onResult(int,boolean,JSONObject,VolleyError,ProgressDialog)
	 *
	 * @param requestCode
	 * @param success
	 * @param json
	 * @param error
	 * @param pd
	 */
	@Override
	public void onResult(int requestCode, boolean success, JSONObject json, com.android.volley.VolleyError error, ProgressDialog pd){
		// Handles a Volley result. Success is only logged, a 401 status shows a no-permission
		// message, and any other failure shows a login error. In each case a progress dialog that
		// is still showing is dismissed.
		Logger logger = new Logger(mClass,"onResult");


		logger.info("-----------------------------------------");

		String s = null;
		if(json != null){
			s = json.toString();
		}
		if(success){

        	logger.info("ReqCode " + requestCode + " success " + success + " json >" + s + "<");


		}else{

			// sc stays 0 when the error is null or carries no HTTP response, so such failures fall
			// through to the general login message.
			int sc = 0;
			if(error != null) {
				if (error.networkResponse != null) {
					sc = error.networkResponse.statusCode;
				}
            }
			// The 401 branch dismisses the dialog itself, because it returns before the common
			// dismissal below.
			if(sc == 401){
				logger.error("StatusCode " + error.networkResponse.statusCode + " Password incorrect");
				Toast.makeText(this,"No permission to view.",Toast.LENGTH_LONG).show();
				if(pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				return;
			}
			logger.error("Error for ReqCode " + requestCode + " success " + success + " json >" + s + "< ");
			Toast.makeText(this,"Unrecognised or disabled login / Password, please correct and try again",Toast.LENGTH_LONG).show();

		}
		if(pd != null && pd.isShowing()) {
			pd.dismiss();
		}
    }

	@Override
	public void onResume(){
		super.onResume();
		// Ends the busy state begun by StartActivity.working in showWebsite; it runs on every
		// resume.
		StartActivity.workFinished();

		// Redraws the rows from the current mCurrentLinks on every return to this screen.
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}

		//
		// If this mfilename is set then it indicates is is not user selected (from a list)
		// So if a filename has been identified, it can only have been passed in when requesting
		// it as the ONLY item to be displayed and so should terminate on returning from having
		// been displayed, that is on the first resume after the viewer was started
		//
		if(mShowFile && mFileShown){
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Saved under the keys that onCreate reads back with getSerializable. The link stack and
		// the current list are static and are not put in the bundle.
		outState.putSerializable("title", mTitle);
		outState.putSerializable("filename", mFilename);
	}

	@Override
	public void onCancel(DialogInterface di){
		new Logger(mClass,"onCancel");
		// Cancelling the dialog clears the busy state and closes the activity.
		StartActivity.workFinished();
		finish();
	}

	public void onBackClick(View view){
		// A view click takes the same path as Back.
		onBackPressed();
	}

	public void onMenuClick(View view){
		Logger logger = new Logger(mClass,"onMenuClick");
	}

	/**
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(AdapterView,View,int,long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent,View view, int position, long id){

		// A link with a child list, even an empty one, is treated as a folder: the current list is
		// pushed, and the children are filtered by user type and shown. Any other link is acted
		// on: a URL goes to selectedLeafNode and note text goes to noteView, while isLeaf links
		// are only logged.
		Logger logger = new Logger(mClass,"onItemClicked");

		Link l = (mCurrentLinks.elementAt(position));

		//
		// Is this a LINK = i.e new  category
		//
		if(l.mLinks != null){

			mStack.push(mCurrentLinks);

			logger.info("Stack has " + mStack.size() + " after push");

			// Filter the links by user type
			mCurrentLinks = filterLinks(StartActivity.getT2UserTypes(),l.mLinks);

			// Has this filter left zero items to display ?
			if(mCurrentLinks == null || mCurrentLinks.size() == 0){

				// An empty filtered folder is still entered, so the user sees an empty list with a
				// message and leaves it with Back.
				logger.warn("No items in current folder >" + mTitle + "<");
				Toast.makeText(getApplicationContext(), R.string.noitems, Toast.LENGTH_LONG).show();
			}

			// Does the CURRENT first link have a >note< entry?
			showHideDescription();

			mAdapter.notifyDataSetChanged();

		}else{
			// Same element as l above, looked up again by position.
			Link link = mCurrentLinks.elementAt(position);
			if(link == null){
				logger.error("Current link is null");
			}else if(link.isLeaf()){
				logger.info("isLeaf");
			}else{

			    if(link.mUrlString != null) {
	                this.selectedLeafNode(link);

				}else if(link.mText != null){
					noteView(link.getText(),link.mName);
                }else{
					Toast.makeText(getApplicationContext(), "Missing Document Link", Toast.LENGTH_LONG).show();
					logger.error("Url is null for >" + link.mName + "<");
                }
			}
		}
	}

	/**
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * Show a note's text in its own activity
	 */
	public void noteView(String uri,String name){
		// Passes the note text and title to NoteviewActivity in the extras "uri" and "name". A
		// null text is replaced by a fixed message, and any exception from starting the activity
		// is logged.
		Logger l = new Logger(mClass,"urlView");

		try{
	    	Intent i = new Intent();
	    	i.setClass(this, NoteviewActivity.class);

	    	if(uri != null) {
		    	i.putExtra("uri", uri);
	    	}else{
	    		i.putExtra("uri", "note content is unavailable");
	    		l.error("Text is null");
	    	}
	    	if(name != null){
		    	i.putExtra("name", name);
	    	}else{
	    		i.putExtra("name", name);
	    		l.error("Title is null");
	    	}

	   		startActivity(i);
	   	}catch(Exception e){
	   		l.error("Exc: " + e.getMessage());
	   	}
	   	
	}
	
	/**
	 * Static adapter that holds no data of its own. It reads the activity's static mCurrentLinks,
	 * mRowBackground and mBackground, so it shows whatever list is current when
	 * notifyDataSetChanged is called.
	 */
	private static class ServicesAdapter extends BaseAdapter {
        Context mContext;
        private LayoutInflater mInflater;
        
        /**
         * * * * * * * * * * * * * * * * * * * * * * * * * *
         * 
         * @param context - as Context
         * @param textViewResourceId - as int
         */
        public ServicesAdapter(Context context,int textViewResourceId) {
        	super();
        	mContext = context;
        	mInflater = LayoutInflater.from(context);
        }

    	/*
    	 * * * * * * * * * * * * * * * * * * * * * * * * * *
    	 * @see android.widget.Adapter#getCount()
    	 */
        @Override
        public int getCount(){
                // A null list shows as empty.
                return mCurrentLinks != null ? mCurrentLinks.size() : 0;
        }

        /*
         * * * * * * * * * * * * * * * * * * * * * * * * * *
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int pos){
                // Items are identified by position alone; onItemClick looks the link up in
                // mCurrentLinks itself.
                return pos;
        }

        /*
         * * * * * * * * * * * * * * * * * * * * * * * * * *
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int pos){
                return pos;
        }

        /*
         * * * * * * * * * * * * * * * * * * * * * * * * * *
         * @see android.widget.Adapter#getView(int,View,ViewGroup)
         */
        @Override
        public View getView(int pos, View convertView,ViewGroup parent){
			// Reuses a row only when its holder was made for the same kind of item, calendar or
			// not, because the two kinds use different layouts; otherwise it inflates a new row
			// and fills a new holder. It then sets the background, name and type indicator, and
			// either the date or the icon.
			Logger l = new Logger("Choices","getView");
			ViewHolder holder;

			int noLinks = mCurrentLinks != null ?  mCurrentLinks.size() : 0;
			if(pos < 0 || pos >= noLinks){
				l.error("Unexpected position " + pos + " noOfLinks " + noLinks);
			}else {


				Link m = mCurrentLinks.elementAt(pos);
				String nameV = m.mName;

				String iconName = StartActivity.prepIconName(m.mRelativeIconName);

				// Set icon
				// ONLY change when changing type

				boolean ok = false;
				// ok ends true only when the recycled row's showingCal matches m.isCalendar(). For
				// example, a calendar row offered for a document link is discarded and a
				// non-calendar layout is inflated.
				if (convertView != null) {

					holder = (ViewHolder) convertView.getTag();

					ok = true;

					if (m.isCalendar()) {
						if (holder.showingCal) {
							ok = true;
						} else {
							ok = false;
						}
					} else {
						if (holder.showingCal == false) {
							ok = true;
						} else {
							ok = false;
						}
					}
				}
				if (ok == false) {

					// Calendar rows use cal_choicestyle, app styles 1 and 2 use lv_content, and
					// the rest use lv_choicestyle1 or lv_choicestyle0 according to
					// gShowChoiceStyle.
					if(m.isCalendar()){
						convertView = mInflater.inflate(R.layout.cal_choicestyle, null);

					}else if(StartActivity.gAppStyle == 1 || (StartActivity.gAppStyle == 2 )) {
						convertView = mInflater.inflate(R.layout.lv_content, null);
					}else{
						if(StartActivity.gShowChoiceStyle == 1) {
							convertView = mInflater.inflate(R.layout.lv_choicestyle1, null);
						}else{
							convertView = mInflater.inflate(R.layout.lv_choicestyle0, null);
						}
					}
					holder = new ViewHolder();

					holder.name = convertView.findViewById(R.id.lv_serviceName);
					if(m.isCalendar()){
						holder.showingCal = true;
					}else{
						holder.showingCal = false;
					}

					if(StartActivity.gAppStyle == 1 || (StartActivity.gAppStyle == 2 )) {
						holder.name.setTypeface(StartActivity.gLato);
					}

					holder.name.setFocusable(false);
					holder.name.setFocusableInTouchMode(false);

					if(m.isCalendar()){
						// Calendar rows have a date text instead of an icon, so icon stays null
						// for them.
						holder.icon = null;
						holder.date = convertView.findViewById(R.id.iv_date);
						if(holder.date == null){
							l.error("Failed to set date holder for calendar");
						}else{
							holder.date.setTypeface(StartActivity.gLato);
						}
					}else{
						holder.icon = convertView.findViewById(R.id.iv_icon);
						holder.icon.setFocusable(false);
						holder.icon.setFocusableInTouchMode(false);
					}
					TextView arrow = convertView.findViewById(R.id.lbl_arrow);
					if(arrow != null){
						arrow.setFocusable(false);
						arrow.setFocusableInTouchMode(false);
					}
					holder.typeIndicator = convertView.findViewById(R.id.type_indicator);

					// The arrow stays in the layout but is hidden.
					if(arrow != null) {
						arrow.setVisibility(View.INVISIBLE);
					}
					convertView.setTag(holder);
				} else {
					// For a reused row, the icon or date reference is looked up again from the
					// row's own views.
					holder = (ViewHolder) convertView.getTag();

					if(m.isCalendar()){
						holder.icon = null;
						holder.date = convertView.findViewById(R.id.iv_date);
						if(holder.date == null){
							l.error("Failed to set date holder for calendar");
						}else{
							holder.date.setTypeface(StartActivity.gLato);
						}
					}else{
						holder.icon = convertView.findViewById(R.id.iv_icon);
						if(holder.icon != null){
							holder.icon.setFocusable(false);
							holder.icon.setFocusableInTouchMode(false);
						}
					}
				}

				if(StartActivity.gAppStyle == 1 || (StartActivity.gAppStyle == 2 )) {

					// With choice style 1 the rows alternate: even positions (0, 2, 4) take the
					// menu button colour and odd positions are transparent.
					if(StartActivity.gShowChoiceStyle == 1) {
						if ((pos % 2) == 0) {
							convertView.setBackgroundColor(mRowBackground);
						} else {
							convertView.setBackgroundColor(mBackground);
						}
					}else{
						convertView.setBackgroundColor(mBackground);
					}
				}

				// Names pass through StrUtils.convertUTF8ToString before display.
				holder.name.setText(StrUtils.convertUTF8ToString(nameV));

				StartActivity.setDefaultFont(holder.name);

				if(holder.typeIndicator != null) {
					if(m.isCalendar()){
						holder.typeIndicator.setImageResource(android.R.color.transparent);
					}else if (m.getText() != null && m.getText().length() > 0) {
						holder.typeIndicator.setImageResource(R.drawable.ind_note);
					} else if (m.mLinks != null && m.mLinks.size() > 0) {
						holder.typeIndicator.setImageResource(R.drawable.nui_folderindicator);
					} else if (m.mRelativeUrlString.startsWith("http")) {
						holder.typeIndicator.setImageResource(R.drawable.nui_linkindicator);
					} else if (m.mRelativeUrlString.startsWith("app://familydocs")) {
						holder.typeIndicator.setImageResource(R.drawable.ind_note);
					} else if(m.mRelativeUrlString.startsWith("app://call")) {
						holder.typeIndicator.setImageResource(R.drawable.ind_phone);
					} else if(m.mRelativeUrlString.startsWith("app://email")) {
						holder.typeIndicator.setImageResource(R.drawable.ind_email);
					} else if(m.mRelativeUrlString.startsWith("app://map")) {
						holder.typeIndicator.setImageResource(R.drawable.ind_map);
					} else if(m.mRelativeUrlString.startsWith("app://showlocation")) {
						holder.typeIndicator.setImageResource(R.drawable.ind_map);
					}else if(m.isLeaf()){
						holder.typeIndicator.setImageResource(android.R.color.transparent);
					} else {
						holder.typeIndicator.setImageResource(R.drawable.nui_documentindicator);
					}
				}

				if(m.isCalendar()) {
					if (holder.date != null) {
						// For calendar rows, the date text is taken from mRelativeIconName.
						holder.date.setText(m.mRelativeIconName);
					} else {
						l.error("Calendar but date field not available");
					}
				}else{
					// Only handling of icon set if the set has an iconName
					if(m.mRelativeIconName != null && m.mRelativeIconName.length() > 0) {


						if (StartActivity.gAppStyle == 1 || (StartActivity.gAppStyle == 2) || StartActivity.gAppStyle == 3) {
							// In app styles 1 to 3, icons are tinted with the nav bar colour when
							// gEnableChoiceTinting is set; otherwise any tint is cleared, which
							// matters for reused rows.
							if (StartActivity.gEnableChoiceTinting) {
								holder.icon.setColorFilter(StartActivity.gNavBarColour);
							} else {
								if (holder.icon != null) {
									holder.icon.setColorFilter(null);
								}
							}
						}
						// Glide loads the icon from the name prepared by
						// StartActivity.prepIconName and shows the downloading drawable until it
						// arrives.
						Glide.with(mContext).load(iconName)
								.placeholder(R.drawable.downloading)
								.into(holder.icon);
					}else{
						// An empty icon name clears the image, so a reused row does not keep the
						// previous row's icon.
						holder.icon.setImageDrawable(null);
					}
				}
            }
            return convertView;
        }

		/**
		 * * * * * * * * * * * * * * * * * * * * * * * * * * * *
		 * 
		 */
		static class ViewHolder{
			TextView date;
			ImageView icon;
			TextView name;
			/**
			 * Records whether the row came from the calendar layout; getView reuses a row only for
			 * an item of the same kind.
			 */
			boolean showingCal;
			ImageView typeIndicator;
		}
	}
	
	/**
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *	@see android.app.Activity#onTrimMemory(int)
	 */
	@Override
	public void onTrimMemory(int level){
		super.onTrimMemory(level);
		Logger logger = new Logger(mClass,"onTrimMemory");
		Runtime runtime;
		
		try{
			runtime = Runtime.getRuntime();
			long freeMemory = runtime.freeMemory();
			long totalMemory = runtime.totalMemory();
		}catch (Exception e){
			e.printStackTrace();
		}
	}



	/**
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * 
	 */
	public void locationActivity(){
		// Opens ResultMapViewActivity on the app's own address and coordinates taken from
		// StartActivity, as a one-entry list.
		Logger l = new Logger(mClass,"locationActivity");

		ArrayList<ContactDetails> ds = new ArrayList<>();

		ContactDetails pd = new ContactDetails();
		pd.setAddress(StartActivity.gAppAddress1);
		pd.setCity(StartActivity.gAppAddress2);
		pd.setLatitude(StartActivity.gAppLatitude);
		pd.setLongitude(StartActivity.gAppLongitude);
		pd.setCompany(StartActivity.gAppFullName);

		ds.add(pd);

        // Set static list and thus avoid having to pass as parameter to map viewer
        ResultMapViewActivity.setResultList(ds);
        
        Intent i = new Intent();
        i.setClass(Utils.getContext(), ResultMapViewActivity.class);
        startActivity(i);
	}

	/**
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *
	 */
	public void mapActivity(String name,String addr1,String addr2,String lat,String lon){
		Logger l = new Logger(mClass,"mapActivity");


		// Take details and move into "contacts"
		ArrayList<ContactDetails> ds = new ArrayList<>();

		ContactDetails pd = new ContactDetails();
		pd.setAddress(addr1);
		pd.setCity(addr2);
		pd.setLatitude(lat);
		pd.setLongitude(lon);
		pd.setCompany(name);

		ds.add(pd);

		// Set static list and thus avoid having to pass as parameter to map viewer
		ResultMapViewActivity.setResultList(ds);

		Intent i = new Intent();
		i.setClass(Utils.getContext(), ResultMapViewActivity.class);
		startActivity(i);
	}

    /**
     *
     */
    public void familyDocsView(){
        new Logger(mClass,"familyDocsView").info("called");

        Intent i = new Intent();
        i.setClass(this, DocsLoginActivity.class);
        startActivity(i);
    }
}
