/*
 * Runs the screen where a user enters a registration code before going on to
 * RegistrationViewActivity. On Continue the trimmed code is compared with the one Model already
 * holds. If it matches, the registration screen opens directly. Otherwise the saved registration
 * fields are blanked and a GET check is sent through NetworkController with a Basic Authorization
 * header and a "regid" header. A reply carrying a non-blank appCode stores it in
 * StartActivity.gAppCode, saves the code and requests the defaults model through Restapi.
 * onRestapiResult caches and loads those defaults, then opens the registration screen.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.Restapi;

import java.util.HashMap;

import org.json.JSONObject;

public class PreRegistrationViewActivity extends
		AppCompatActivity 
		implements DialogInterface.OnCancelListener,
		NetworkController.ResultListener,
		com.dratavel.lib.restapi.Callback {

	/**
	 * Tag passed to every Logger created in this class.
	 */
	private static final String mClass = "PreReg";

	/**
	 * Static, so it is shared by all instances: onContinueClick sets it before checkReg, and
	 * onResult reads it back when the server reply arrives.
	 */
	private static String mRegCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger log = new Logger(mClass, "onCreate");

		setContentView(R.layout.preregistration);
		Toolbar toolbar=findViewById(R.id.pr_toolbar);
		toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
		if (toolbar != null) {
			// The status bar colour is set from API 21 on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window w = getWindow(); // in Activity's onCreate() for instance
				if (w != null) {
					w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					w.setStatusBarColor(StartActivity.gNavBarColour);
				}
			}

			toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
			StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
			toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);

			toolbar.setBackgroundColor(StartActivity.gNavBarColour);
			toolbar.setTitle("Registration");
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
			}

			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
		}
		else
			log.error("Unable to retrieve choicetoolbar");


		// Prefilling with the stored code means pressing Continue without editing makes hasChanged
		// return false and skips the network check.
		String rc = Model.getRegCode();
		if (rc != null) {
			EditText regCode = findViewById(R.id.pr_regcode);
			if (regCode != null)
				regCode.setText(rc);
		}
		// The custom prompt replaces the layout text only when it is non-blank.
		if (StartActivity.gProfilePrompt1 != null && StartActivity.gProfilePrompt1.trim().length() > 0) {
			TextView iam =  findViewById(R.id.iam);
			if (iam != null){
				iam.setText(StartActivity.gProfilePrompt1);
			}

		}

		Button cont = findViewById(R.id.pr_continue);

		if (cont != null){
			cont.setBackgroundColor(StartActivity.gNavBarColour);
		}

	}

	/**
	 * The fallback View is created only so that getWindowToken can be called on something when
	 * nothing has focus.
	 */
	public void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		//Find the currently focused view, so we can grab the correct window token from it.
		View view = getCurrentFocus();
		//If no view currently has focus, create a new one, just so we can grab a window token from it
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void onContinueClick(View v) {
		Logger log = new Logger(mClass, "onContinueClick");
		log.info("pressed");

		EditText rc = findViewById(R.id.pr_regcode);

		if (rc != null) {

			mRegCode = rc.getText().toString();
			if (mRegCode != null) {
				mRegCode = mRegCode.trim();
			}

			log.info("Regcode >" + mRegCode + "<");

			// Example: an input of "   " trims to "", so a toast is shown and no request is sent.
			if (mRegCode == null || mRegCode.length() == 0) {
				log.info("Empty or null Regcode >" + mRegCode + "<");
				Toast.makeText(getApplicationContext(), "Please enter a registration code",  Toast.LENGTH_LONG).show();
				return;
			}



			// Example: stored " AB1 " and entered "AB1" are equal after trimming, so the code goes
			// straight to the registration screen.
			if (hasChanged(mRegCode)) {

				// make sure to hide soft keyboard
				hideKeyboard(this);

				// clear saved data
				clearRegistration();

				// Check registration code
				checkReg(mRegCode);

			}
			else{
				// change to registration
				changeToRegistration();

			}

		}
		else {
			Toast.makeText(getApplicationContext(), this.getString(R.string.regcodeinvalid), Toast.LENGTH_LONG).show();
		}

	}


	@Override
	public void onResume() {
		super.onResume();
			}


	/**
	 * If startActivity throws, the exception is only logged and this screen stays open.
	 */
	private void changeToRegistration() {
		Logger log = new Logger(mClass, "changeToRegistration");

		try{
			Intent intent = new Intent();
			intent.setClass(this, RegistrationViewActivity.class);
			this.startActivity(intent);
		}
		catch (Exception e) {
			log.error("Exc; " + e.getMessage());
		}

	}


	public void onBackClick(View v) {

		onBackPressed();

	}



	@Override
	public void onBackPressed() {
		Logger log = new Logger(mClass, "onBackClick");


		finish();

	}


	/**
	 * Most fields are overwritten with a single space, while desc and usercode get an empty
	 * string. Because hasChanged trims, a stored " " code counts as no code at all.
	 */
	private void clearRegistration() {
		Logger log = new Logger(mClass, "clearRegistration");
		log.info("CLEARING REGISTRATION");
		Data.writeString("regemail", " ");
		Data.writeString("regfirstname", " ");
		Data.writeString("regsurname", " ");
		Data.writeString("regcontactno", " ");
		Data.writeString("desc", "");
		Data.writeString("usercode", "");
		Data.writeString("registrationcode", " ");


	}

	/**
	 * Returns true when there is no stored code (null or blank after trimming) or when it differs
	 * from regCode. The comparison uses equals, so it is case-sensitive, and the caller passes a
	 * code that is already trimmed.
	 */
	private boolean hasChanged(String regCode) {

		Logger log = new Logger(mClass, "hasChanged");

		String rc = Model.getRegCode();
		if (rc != null) {
			rc = rc.trim();
		}
		boolean res = true;

		if (rc != null && rc.length() != 0) {
			if (rc.equals(regCode)) {
				res = false;
			}
		}
		log.info("OldCode >" + rc + "< newcode >" + regCode +"< hasChanged " + res);
		return res;

	}

	/**
	 * The description and user code are written only when the StartActivity globals are non-blank;
	 * otherwise the values blanked by clearRegistration remain.
	 */
	private void saveChanges(String regCode) {
		Logger log = new Logger(mClass, "saveChanges");
		Toast.makeText(getApplicationContext(), this.getString(R.string.profilesaving), Toast.LENGTH_SHORT).show();
		if (Data.writeString("registrationcode", regCode.trim())) {
			log.info("SAVED regCode >" + regCode + "<");
		}
		else {
			log.error("Failed to save regCode >" + regCode + "<");
		}
		if (StartActivity.gDescription != null && StartActivity.gDescription.trim().length() > 0) {
			Data.writeString("desc", StartActivity.gDescription);
		}
		else {
			log.warn("No Description to write");
		}

		if (StartActivity.gUserCode != null && StartActivity.gUserCode.trim().length() > 0) {
			Data.writeString("usercode", StartActivity.gUserCode);
		}
	}

	/**
	 * Cancelling the progress dialog tells StartActivity the work is finished and closes this
	 * screen.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

		StartActivity.workFinished();

		finish();

	}


	/**
	 * Refreshes the handset id, reads the app's versionCode (0 if the lookup fails) and fills
	 * gAppCode through Restapi when it is blank, then builds the credential string.
	 */
	private String getBasicAuth(String platform, String platformKey) {
		Logger log = new Logger(mClass, "getBasicAuth");

		StartActivity.gHandsetId = StartActivity.getPhoneId(StartActivity.gAppCode, "PreReg.getBasicAuth");

		int versionCode = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (packageInfo != null) {
				versionCode = packageInfo.versionCode;
			}
		}
		catch (Exception e) {
			log.error("INfo Exc: " + e.getMessage());
		}

		if (StartActivity.gAppCode == null || StartActivity.gAppCode.trim().length() == 0) {
			if (StartActivity.gRestapi != null) {
				StartActivity.gAppCode = Restapi.determineAppCode();
			}
			else {
				log.info("Restapi not initialised");
			}

		}
		// Credentials have the form appCode/platform/key:handsetId/versionCode
		String authStr = StartActivity.gAppCode + "/" + platform+ "/" + platformKey+ ":" + StartActivity.gHandsetId + "/" + versionCode;
		log.info("authStr >" + authStr + "<");
		String base64 = null;
		try {
			// Example: appCode "X", platform "android", key "K", handset "H" and version 7 give
			// "X/android/K:H/7". NO_WRAP keeps the Base64 text free of line breaks, so it can be
			// used as a header value.
			base64 = Base64.encodeToString(authStr.getBytes("UTF-8"), Base64.NO_WRAP);
		}
		catch (Exception e) {
			log.error("Encode Exc: " + e.getMessage());
		}



		return "Basic " + base64;

	}
	/**
	 * Sends the request with no body, passing this activity as both the context and the listener;
	 * the reply comes back through onResult with GET_OCPM_CHECKREG.
	 */
	private void checkReg(String regCode) {
		Logger log = new Logger(mClass, "chkReg");

		log.info("RegId >" + regCode + "<");

		HashMap<String, String> hdrs = new HashMap<String, String>();

		String un = "android";
		String pwd = "PLATFORM_KEY_PLACEHOLDER";

		String token = getBasicAuth(un, pwd);

		hdrs.put("Authorization", token);

		hdrs.put("regid", regCode);
		NetworkController.getInstance().connect(this, NetworkController.GET_OCPM_CHECKREG, Request.Method.GET, hdrs, null, this);


	}


	@Override
	public void onResult(int reqCode, boolean success, JSONObject jObj, VolleyError error, ProgressDialog pd) {

		Logger log = new Logger(mClass, "onResult");

		log.info("ReqCde " + reqCode + " Success " + success + " Json >" + jObj);

		// Replies with any other request code are ignored.
		if (reqCode == NetworkController.GET_OCPM_CHECKREG) {
			log.info("GET_OCPM_CHECKREG, success " + success);

			if (success) {
				String ac = null;
				// optString returns "" when the key is missing, so a missing appCode and a null
				// jObj both end in the invalid branch.
				if (jObj != null) {
					ac = jObj.optString("appCode");
				}
				log.info("ac >" + ac + "<");
				if (ac == null || ac.trim().length() == 0) {
					log.info("Invalid Regcode ");
					Toast.makeText(getApplicationContext(), this.getString(R.string.regcodeinvalid), Toast.LENGTH_LONG).show();
				}
				// Valid code: request the defaults model
				else {
					// jObj cannot be null here because ac is non-blank.
					StartActivity.gAppCode = jObj.optString("appCode");
					log.info("AC >" + StartActivity.gAppCode + "< Regcode >" + mRegCode + "<");
					// Save regcode, description and user code to data
					saveChanges(mRegCode);
					// The Restapi result is delivered to onRestapiResult through the Callback
					// interface this class implements.
					if (StartActivity.gAppCode != null) {
						StartActivity.gRestapi.reqModel(StartActivity.gAppCode,
								"json/defaults.json", "prereg", this);
					}

				}
			}
			else {
				log.info("Invalid Regcode ");
				Toast.makeText(getApplicationContext(), this.getString(R.string.regcodeinvalid), Toast.LENGTH_LONG).show();

			}
		}



	}

	@Override
	public void onRestapiResult(int reqCode, int result, JSONObject jObj) {
		Logger log = new Logger(mClass, "onRestapiResult");
		log.info("RequestCode " + " resultCode " + result);

		switch (reqCode) {
			// get model
			case 15: {
				// modIdx stays -1 when jObj is null, which leads to the error branch.
				int modIdx = -1;
				if (jObj != null)
					modIdx = jObj.optInt("modelIdx");

				log.info("GetModel modIdx " + modIdx);
				log.info("[" + StartActivity.gAppCode + "] HTTP " + StartActivity.gHttpCode + " >" + modIdx + "<");

				// defaults model, request succeeded
				if (modIdx == 13 && result == 1) {

					// The model text is read from StartActivity.gModelJson at the returned index,
					// so the request must have filled that slot before this callback runs.
					String mod = StartActivity.gModelJson[modIdx];
					String modName = Model.getModelName(modIdx);

					// Defaults that fail validation are neither cached nor loaded, but the screen
					// still moves on to registration.
					if (Model.isValidDefaults(mod, "A4T.onRest")) {

						// save model to phone
						MoCache.getInstance().saveToCache(StartActivity.gAppCode, mod, modName);
						// summ is used only for the log line below.
						AppSummary summ = new AppSummary();
						summ.setAppCode(StartActivity.gAppCode);
						StartActivity.gModel.resetDefaultsVersion();

						log.info("Defaults Model for " + summ.getAppCode() + "<");
						// Process the new defaults
						StartActivity.gModel.loadAppDefaults("rv.onRes");

					}


				}
				else {
					log.error("Unexpected model>" + modIdx + "<");
				}
				// The registration screen opens after every model reply, whether it succeeded or
				// not.
				changeToRegistration();
				break;
			}

		// get categories
		case 11:
			// Per its comment this is the categories reply; it only leads on to the registration
			// screen.
			log.info("GET_CATS, res " + result);
			changeToRegistration();
			break;

		default:
			// Unknown request codes are logged and nothing else happens.
			log.error("Unexpected reqcode " + reqCode);
			break;
		}


	}








}
