/*
 * Sends one Volley request and turns its response into a small JSONObject summary, while writing
 * the parsed data into the static globals imported from StartActivity. parseNetworkResponse picks
 * a handler from the requestCode given at construction. Code 4 keeps the raw bytes as a PDF or
 * HTML document. The other codes decode the body with the header charset and pass it to handlers
 * for documents, messages, selections, site registration, calendar, license, app list and models,
 * or store it directly. handleDocsList and handleSelections both end by calling initTags, which
 * rebuilds gAllTags and gFilteredTags through filterTag from gT2Categories. Results reach the
 * listener through deliverResponse. On error, parseNetworkError records the status in gHttpCode,
 * and deliverError passes the error on to the superclass.
 */
package com.dratavel.lib.restapi;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dratavel.edu.AppSummary;
import com.dratavel.edu.Latest;
import com.dratavel.edu.Model;
import com.dratavel.edu.Msgs;
import com.dratavel.edu.Notification;
import com.dratavel.edu.Selections;
import com.dratavel.edu.StartActivity;
import com.dratavel.edu.T2Category;
import com.dratavel.edu.Tag;
import com.dratavel.edu.Type5Site;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.StrUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import static com.dratavel.edu.Dratavel.cleanOldTags;
import static com.dratavel.edu.StartActivity.*;
import static com.dratavel.lib.cache.Persist.loadSelected;
import static com.dratavel.lib.cache.Persist.saveSelected;
import static com.dratavel.lib.utils.StrUtils.convertUTF8ToString;
import static com.dratavel.lib.utils.StrUtils.stripAccents;
import static com.dratavel.lib.utils.StrUtils.stripChar;

/**
 * Each instance carries one requestCode, fixed at construction. That code alone decides which
 * handler parses the body and what summary the listener receives, so a request built with an
 * unknown code falls to the default branch of the switch.
 */
public class NetworkRequest extends Request<JSONObject> {
    /**
     * Shared cache singleton, used here only to store downloaded document bytes under the
     * Content-Disposition value.
     */
    private MoCache mCache = MoCache.getInstance();
    private final String mClass = "NetworkRequest";
    /**
     * May be null; deliverResponse then only logs instead of calling it.
     */
    private Response.Listener<JSONObject> listener;
    /**
     * Form parameters for the request body; getParams turns null into an empty map.
     */
    private Map<String, String> params;
    /**
     * Sent as the HTTP headers unchanged. For requestCode 15 it must also hold a "model" entry,
     * which parseNetworkResponse reads to choose the model slot.
     */
    private Map<String, String> mHeaderParams;
    private String url = "";
    private int requestCode;
    private Context context;

    public NetworkRequest(
            Context context,
            String url, int method,
            Map<String, String> headerParams,
            Map<String, String> params,
            int requestCode,
            Response.Listener<JSONObject> responseListener,
            Response.ErrorListener errorListener) {

        // The error listener goes to the Volley base class, which reaches it through deliverError.
        super(method, url, errorListener);

        // With caching off, Volley sends every request to the network, so each handler works on a
        // fresh server response.
        setShouldCache(false);

        try {

            this.listener = responseListener;
            this.mHeaderParams = headerParams;
            this.params = params;
            this.context = context;
            this.url = url;
            this.requestCode = requestCode;

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {

        // Volley builds the POST/PUT body from this map; with no params given, the body is empty.
        return params==null?new HashMap<>():params;

    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        // Returned as given, including the "model" entry that code 15 reads back later.
        return mHeaderParams;

    }

    /**
     * Checks the first four bytes for the PDF signature, copies the bytes into gDocPdfData or
     * gDocHtmlData, and caches them when a filename header exists. The listener gets only the
     * filename under a "pdf" or "html" key; the bytes themselves are left in the global.
     */
    private Response<JSONObject> handlePDF(NetworkResponse response) {

        Logger logger = new Logger(mClass,"handlePDF");
        try {

            boolean isPDF = false;
            if (response.data != null) {

                // Only bodies longer than four bytes are checked, so a body of exactly four bytes,
                // even "%PDF", goes to the html branch. With a null body, the else branch reads
                // data.length, which throws; the catch turns that into a ParseError.
                if (response.data.length > 4) {
                    byte headerval[] = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        headerval[i] = response.data[i];
                    }
                    // The four signature bytes are ASCII, so decoding them with the default
                    // charset and comparing case-insensitively matches upper or lower case "%PDF".
                    String headerStr = new String(headerval);

                    if (headerStr.equalsIgnoreCase("%PDF")) {
                        isPDF = true;
                    }
                }
            }

            // The header value is used whole as the cache name, without extracting a filename
            // part, and may be null.
            String filename = response.headers.get("Content-Disposition");

            // With no Content-Disposition header, String.valueOf turns the null into the text
            // "null", so the listener sees {"pdf":"null"} or {"html":"null"}.
            if (isPDF) {

                if (Restapi.showDiags)logger.info("pdflen >" + response.data.length + "< filename >" + filename + "<");
                // The copy keeps the global independent of the response's own array.
                StartActivity.gDocPdfData = Arrays.copyOf(response.data, response.data.length);
                if (filename != null) {
                    // Nothing is cached without a filename, but the global copy is still set.
                    mCache.saveToCache(gAppCode, StartActivity.gDocPdfData, filename);
                }

                // The filename is quoted as a JSON string, so a quote in the header stays part of
                // the value.
                String json = "{ \"pdf\" : " + JSONObject.quote(String.valueOf(filename)) + " } ";
                return(
                        Response.success(
                                new JSONObject(json),
                                HttpHeaderParser.parseCacheHeaders(response)
                        )
                );

            } else {

                if (Restapi.showDiags)logger.info("len >" + response.data.length + "< filename >" + filename + "<");
                // Every non-PDF body lands here, whatever its real content type.
                StartActivity.gDocHtmlData = Arrays.copyOf(response.data, response.data.length);
                if (filename != null) {
                    mCache.saveToCache(gAppCode, StartActivity.gDocHtmlData, filename);
                }

                String json = "{ \"html\" : " + JSONObject.quote(String.valueOf(filename)) + " } ";
                return(
                        Response.success(
                                new JSONObject(json),
                                HttpHeaderParser.parseCacheHeaders(response)
                        )
                );

            }

        } catch (Exception e) {

            e.printStackTrace();
            // A failure in the cache save or in the JSONObject constructor ends here as a
            // ParseError.
            return Response.error(new ParseError(e));

        }


    }

    /**
     * Shared by request codes 2, 3, 21 and 28. It parses a DetailsAndDocs record into the document
     * and identity globals. When the household id is positive, it merges the "2", year and parent
     * tags into the saved tag list. The listener gets only the document count; the documents stay
     * in gDocs.
     */
    private Response<JSONObject> handleDocsList(String json, NetworkResponse response) {

        Logger logger = new Logger(mClass,"handleDocsList");
        // The prefix is needed to build the year and parent tag names. When it is null, the whole
        // tag merge is skipped and the "No persisted tags" warning is logged.
        String appPrefix = getAppPrefix("NR.handleDocsList", true);

        if (Restapi.showDiags)logger.info("Json >" + json + "<");

        int noofdocs = 0;
        try {

            Gson gson = new Gson();
            Type type = new TypeToken<DetailsAndDocs>() {}.getType();
            // Gson returns null for an empty body, so dd is null and the reply is {"noofdocs":0}
            // with no globals changed.
            DetailsAndDocs dd = gson.fromJson(json, type);

            if (dd != null) {
                // Each of these globals is overwritten with the response's value, even when that
                // value is null or zero.
                gDocsEmail = dd.getEmail();
                if (Restapi.showDiags)logger.info("DocEmail >" + gDocsEmail + "<");
                gDocs = dd.getDocs();
                gHouseholdId = dd.getHouseholdId();
                gStudentId = dd.getStudentId();

                // The year tags are stored as a comma-joined string, for example ["7","8"] becomes
                // "7,8", and the tag step below reads them from there.
                if (dd.getYearTags() != null) {

                    if (Restapi.showDiags)logger.info("YearTags >" + dd.getYearTags() + "<");
                    StringBuffer yTagBuf = new StringBuffer();
                    int i = 0;
                    for (String yTag : dd.getYearTags()) {
                        if (Restapi.showDiags) logger.info("yTag >" + yTag + "<");
                        // The comma goes before every element except the first, so a single tag
                        // gives "7" with no separator.
                        if (i++ > 0) yTagBuf.append(",");
                        yTagBuf.append(yTag);
                    }

                    if (Restapi.showDiags) logger.info("yTagBuf >" + yTagBuf.toString() + "<");
                    setDataForAC(StartActivity.gAppCode, yTagBuf.toString(), "YEARTAGS", "NR.handDocsList");

                }

                // A household id of zero or less skips the tag merge, the profile load and the tag
                // cleanup; only the document count is reported.
                if (gHouseholdId > 0) {

                    // Saved as text under the FID key.
                    setDataForAC(gAppCode, "" + gHouseholdId, "FID", "NR.handDocsList");
                    if (Restapi.showDiags)logger.info("SET FID >" + gHouseholdId + "<");

                    String parenttag = null;
                    boolean parentTagAlreadySet = false;
                    boolean twoTagAlreadySet = false;

                    // The loaded list is changed in place, then saved back under the same name.
                    List<String> aTags = loadSelected(gAppCode, "tags.ser");
                    if (aTags != null && appPrefix != null) {

                        // create the parent tag
                        parenttag = appPrefix + "_2_fd_" + gHouseholdId;
                        if (Restapi.showDiags)logger.info("parenttag >" + parenttag + "<");

                        // The scan only sets the two flags; it does not remove any duplicates
                        // already in the list.
                        for (String t : aTags) {

                            if (Restapi.showDiags)logger.info("tag >" + t + "<");

                            if (t.equals("2")) {
                                if (Restapi.showDiags)logger.info("2 Tag is already set");
                                twoTagAlreadySet = true;

                            } else if (t.equals(parenttag)) {
                                if (Restapi.showDiags)logger.info("Parent Tag is already set");
                                parentTagAlreadySet = true;

                            }

                        }

                        // Year tags are added only together with "2". They come from the YEARTAGS
                        // value, which holds this response's year tags (saved above).
                        if (!twoTagAlreadySet) {

                            // For example, YEARTAGS "7,8" with prefix "p" adds "2", "p_7" and
                            // "p_8".
                            aTags.add("2");
                            String yTagStr = getDataForAC(StartActivity.gAppCode, "YEARTAGS");
                            if (yTagStr != null && yTagStr.trim().length() > 0) {
                                String[] yTags = yTagStr.split(",");
                                for (String yTag : yTags) {
                                    yTag = appPrefix + "_" + yTag;
                                    aTags.add(yTag);
                                    if (Restapi.showDiags)logger.info("add YEARCHAN >" + yTag + "<");
                                }
                            }

                        }

                        // The parent tag is appended at most once per call, because the scan above
                        // found any existing copy.
                        if (!parentTagAlreadySet) {
                            aTags.add(parenttag);
                        }

                        // The order matters: the list is saved first, then initTags rebuilds the
                        // tag objects from gT2Categories, not from this list, and then the global
                        // is pointed at the merged list.
                        saveSelected(gAppCode, "tags.ser", aTags, "handleDocList");
                        initTags(false, "handleDocLists");
                        gT2SelectedTags = aTags;
                        if (Restapi.showDiags) logger.info("ADDED Parent Tags");

                    } else {

                        logger.warn("No persisted tags");

                    }

                    // Runs for every positive household id, even when no persisted tags were
                    // found.
                    loadProfileSettings("NR.handleDocs");
                    cleanOldTags(true,"From Profile");

                }

                if (gDocs != null) {
                    noofdocs = gDocs.size();
                }
                if (Restapi.showDiags)logger.info(" HID " + gHouseholdId + " SID " + gStudentId + " Docs has " + noofdocs + " rows");

            }

            // Only the count goes to the listener; the documents stay in gDocs.
            String ressend = "{ \"noofdocs\" : " + noofdocs + " } ";

            return(
                    Response.success(
                            new JSONObject(ressend),
                            HttpHeaderParser.parseCacheHeaders(response)
                    )
            );


        } catch (Exception e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }

    }

    /**
     * Handles the message poll (code 10). It updates the handset id, API server, send-enabled set,
     * notifications, the other-app flag and the license flag from a Msgs record, then replies with
     * the message count and raises gRefreshMsgs.
     */
    private Response<JSONObject> handleMsgsList(String json, NetworkResponse response) {

        Logger logger = new Logger(mClass,"handleMsgsList");

        logger.info("Get_MSGS reset gReqMsgsInProgress");
        // The in-progress flag is cleared before parsing, so a poll whose body fails to parse
        // still releases it.
        gReqMsgsInProgress = false;
        try {
            // The current app code is removed first and added back only if this response enables
            // sending, so a response without the flag turns sending off. A failure here is logged
            // and processing continues.
            gSendEnabled.remove(gAppCode);
        } catch (Exception e) {
            logger.error("SE Exc: >" + gAppCode + "< "+e.getMessage());
        }
        int noofmsgs = 0;
        // Reset so that only this response can set the other-app entry.
        gOtherAppsWithNewMsgs = null;
        Msgs receivedMsgs = null;

        try {

            Gson gson = new Gson();
            Type type = new TypeToken<Msgs>() {}.getType();
            // A Gson failure is only logged. receivedMsgs then stays null, which leads to the
            // "Empty msgs" warning and a success reply with a count of 0.
            receivedMsgs = gson.fromJson(json, type);

        } catch (Exception e) {
            logger.error("GSON Exc: "+e.getMessage()+" Json >" + json + "<");
        }

        try {
            if (receivedMsgs != null) {

                if (receivedMsgs.getMsgs() != null) noofmsgs = receivedMsgs.getMsgs().size();

                // The phone id is compared and stored here; a change is remembered, so the later
                // block still cleans the old tags after this one has updated gHandsetId.
                boolean phoneIdChanged = false;
                if (receivedMsgs.getPhoneId() != null) {
                    // A null stored id counts as a change, so the first id received is always
                    // stored.
                    if (gHandsetId == null || !gHandsetId.equals(receivedMsgs.getPhoneId())) {

                        phoneIdChanged = true;
                        gHandsetId = receivedMsgs.getPhoneId();
                        setPhoneId(gAppCode, receivedMsgs.getPhoneId(), "NR.handMsgList");

                    }
                }

                if (gApp != null) {

                    String apiServer = receivedMsgs.getApiServer();
                    // The web server is replaced only when both values are present and differ; the
                    // changed app record is then passed to setApp.
                    if (apiServer != null && gApp.getWebServer() != null) {
                        if (!gApp.getWebServer().equals(receivedMsgs.getApiServer())) {
                            gApp.setWebServer(receivedMsgs.getApiServer());
                            logger.warn("Updating ApiServer to >" + receivedMsgs.getApiServer() + "<");
                            setApp(gApp, "RI.handleMsgs");
                        }
                    }

                } else {

                    logger.error("gApp is null");

                }

                // The flag is a string and must equal "true" exactly; "TRUE" or "1" leaves sending
                // disabled.
                if (receivedMsgs.isSendEnabled() != null && receivedMsgs.isSendEnabled().equals("true")) {
                    try {
                        gSendEnabled.add(gAppCode);
                    } catch (Exception e) {
                        logger.error("SE Exc: >" + gAppCode + "< "+e.getMessage());
                    }
                    logger.warn("SendEnabled ENABLED for >" + gAppCode + "<");
                }

                if (noofmsgs > 0) {

                    // Notifications are re-initialised only when the server sent at least one
                    // message, so an empty list keeps the existing ones. Only messages whose end
                    // date passes hasCurrentDate are kept.
                    // The user's deletions (status 2 in the saved store) carry over to the new list.
                    CacheUtils.loadNotifications(gAppCode, "rapi.handMsg");
                    // Collects the ids the user has set to status 2 in the saved store, before
                    // initNotifications clears the in-memory set.
                    HashSet<Long> hidden = new HashSet<>();
                    // Walks the store in key order through first/higher lookups, one entry at a
                    // time.
                    for (Map.Entry<Long, Notification> e = CacheUtils.getNotificationFirstEntry(); e != null; e = CacheUtils.getNotificationHigherEntry(e.getKey())) {
                        if (e.getValue().getStatus() == 2) hidden.add(e.getKey());
                    }
                    CacheUtils.initNotifications();
                    for (Notification n : receivedMsgs.getMsgs()) {

                        if (CacheUtils.hasCurrentDate(n.getEndDate())) {
                            // For example, if message 17 had status 2 before and the server sends
                            // 17 again, the new copy is stored with status 2. A message the server
                            // drops is gone, whatever its status.
                            if (hidden.contains(n.getMsgId())) n.setStatus(2);
                            CacheUtils.updateOrCreateNotification(n);
                        }

                    }
                    CacheUtils.saveNotifications(gAppCode, "rapi.handMsg");

                }

                // Each entry for another app code overwrites the last, so after the loop
                // gOtherAppsWithNewMsgs holds the last such entry. It stays null if only the
                // current app code appears.
                if (receivedMsgs.getAppCodesWithNewMsgs() != null && receivedMsgs.getAppCodesWithNewMsgs().size() > 0) {
                    for (Latest la : receivedMsgs.getAppCodesWithNewMsgs()) {
                        if (la.getAppCode().equals(gAppCode)) {
                            // this AC is current
                            continue;
                        } else {
                            gOtherAppsWithNewMsgs = la;
                            logger.info("ACs with new msgs >" + gOtherAppsWithNewMsgs.getAppCode() + "<");
                        }
                    }
                }

                // Runs only when the id changed in the first block. The old tags are cleaned after
                // the API server, notifications and send flag have been handled.
                if (receivedMsgs.getPhoneId() != null) {
                    if (phoneIdChanged) {

                        gHandsetId = receivedMsgs.getPhoneId();
                        setPhoneId(gAppCode, receivedMsgs.getPhoneId(), "NR.handMsgList");

                        cleanOldTags(true, "handleMsgsList");
                    }
                } else {
                    logger.error("PhoneId returned from getMSG is null");
                }

                if (Restapi.showDiags)logger.info("PhoneId "+receivedMsgs.getPhoneId()+" SendEnabled "+receivedMsgs.isSendEnabled()+" noOfMsgs "+noofmsgs+" licenseEnabled "+receivedMsgs.isLicenseEnabled());
                // Set from every parsed response, including a null value.
                gLicenseEnabled = receivedMsgs.isLicenseEnabled();

            } else {
                logger.warn("Empty msgs");
            }

            String ressend = "{ \"noofmsgs\" : " + noofmsgs + " } ";

            // Raised only on the success path, after all globals for this poll are in place.
            gRefreshMsgs = true;
            return(
                    Response.success(
                            new JSONObject(ressend),
                            HttpHeaderParser.parseCacheHeaders(response)
                    )
            );


        } catch (Exception e) {

            logger.error("Exc3: "+e.getMessage()+" Json >" + json + "<");
            return Response.error(new ParseError(e));

        }

    }

    /**
     * Decides whether a tag also goes into gFilteredTags. For app code "b-dublin-ocpm" or any code
     * starting with "l-", a tag is kept only if its category id equals the current site id, or its
     * category name equals gDescription; the lock flag is ignored. For other codes, a tag is kept
     * unless it is locked for the profile screen.
     */
    private void filterTag(Tag t, int reference, String from) {

        Logger logger = new Logger(mClass,"filtTag");
        if (gAppCode == null) {
            // The app code is resolved here on first use, so the check below also works when this
            // runs before gAppCode was set.
            gAppCode = gRestapi.determineAppCode();
        }
        if (gAppCode != null && (gAppCode.equals("b-dublin-ocpm") || gAppCode.startsWith("l-"))) {
            if (gT5Site != null && t.getCatId() == gT5Site.getSiteId()) {
                // The reference is set again to the caller's value so the filtered copy lines up
                // with its place in gAllTags.
                t.setReference(reference);
                gFilteredTags.add(t);
                logger.info("Add ftag >" + t.toString() + "<");
            } else {
                if (t.getCatName() != null && gDescription != null && t.getCatName().equals(gDescription)) {
                    t.setReference(reference);
                    gFilteredTags.add(t);
                    logger.info("Add2 ftag >" + t.toString() + "<");
                }
            }
        } else {
            if (!t.isLockedForProfileScreen()) {
                t.setReference(reference);
                gFilteredTags.add(t);
            }
        }

    }

    /**
     * Stores the raw model JSON in the gModelJson slot for the model named in the request headers,
     * and replies only with the slot index; the JSON is not parsed here.
     */
    private Response<JSONObject> handleModel(String json, NetworkResponse response, String model) {

        Logger logger = new Logger(mClass,"handleMod");

        int modelIdx = Model.getModelIndex(model);

        // Indexes below 0 or at or above TOTALMODELS are rejected before the array is touched.
        if (modelIdx < 0 || modelIdx >= Model.TOTALMODELS) {
            logger.error("Unexpected model >" + model + "<");
            return Response.error(null);
        }

        try {

            gModelJson[modelIdx] = json;
            String ressend = "{ \"modelIdx\" : " + modelIdx + " } ";
            return (
                    Response.success(
                            new JSONObject(ressend),
                            HttpHeaderParser.parseCacheHeaders(response)
                    )
            );

        } catch (Exception e) {

            logger.error("handleMod Exc: "+e.getMessage());
            return Response.error(new ParseError(e));

        }
    }

    /**
     * Expects "count|description|model json".
     */
    private Response<JSONObject> handleGCal(String json, NetworkResponse response) {

        // The body is split on the literal '|', escaped because split takes a regex. Exactly three
        // parts are required, so a '|' inside the model JSON gives more parts and no success
        // reply. For example, "12|Term|{...}" gives {"noofevents":12}, gCalDesc "Term", and the
        // third part loaded as the calendar model.
        Logger logger = new Logger(mClass,"handleGCal");


        try {
            if (json.length() > 0) {

                String parts[] = json.split("\\|");
                if (parts != null && parts.length == 3) {

                    if (Restapi.showDiags)logger.info(parts.length + " items");

                    // A count that is not a number becomes 0 through getIntFrom; the rest is still
                    // processed.
                    int eventsRetrieved = getIntFrom(parts[0]);
                    gCalDesc = parts[1];
                    String modelJson = parts[2];
                    if (modelJson != null) {
                        Model cal = Model.getInstance();
                        cal.loadDynamicModel(modelJson, "calendar", gAppCode);
                    }
                    if (Restapi.showDiags)logger.info("events returned >" + eventsRetrieved + " events");

                    String ressend = "{ \"noofevents\" : " + eventsRetrieved + " } ";

                    if (Restapi.showDiags)logger.info("json >" + ressend + "<");
                    return (
                            Response.success(
                                    new JSONObject(ressend),
                                    HttpHeaderParser.parseCacheHeaders(response)
                            )
                    );

                }

            }

        } catch (Exception e) {

            e.printStackTrace();
            return Response.error(new ParseError(e));

        }

        // Reached for an empty body or a part count other than three.
        return Response.error(null);

    }

    /**
     * Parses an AppSummary and passes it to setApp. The success result carries no object, so
     * deliverResponse hands the listener null.
     */
    private Response<JSONObject> handleLicense(String json, NetworkResponse response) {

        Logger logger = new Logger(mClass,"handleLicense");

        if (Restapi.showDiags)logger.info("Json >" + json + "<" + " status "+response.statusCode);

        // A blank or whitespace-only body is not parsed.
        if (json == null || json.trim().length() == 0) {

            return Response.error(null);

        }

        try {

            Gson gsonx = new Gson();
            Type listType = new TypeToken<AppSummary>() {}.getType();
            AppSummary rec = gsonx.fromJson(json, listType);
            if (rec != null) {

                setApp(rec, "NR.handLic");
                if (Restapi.showDiags) logger.info("AC >" + rec.getAppCode() + "<");

                return Response.success(null, null);

            } else {

                logger.error("FAILED TO PARSE >" + json + "<");

            }

        } catch (Exception e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }

        return Response.error(null);

    }

    /**
     * An app counts as licensed when its app code is a key of gApps; with gApps or the app null,
     * the answer is false.
     */
    private boolean appLicensed(AppSummary a) {

        Logger logger = new Logger(mClass,"appLicensed");

        if (gApps == null || a == null) return false;
        return gApps.containsKey(a.getAppCode());

    }

    /**
     * Rebuilds gAvailableApps from the server's app list, leaving out apps already licensed. The
     * listener gets a null result either way.
     */
    private Response<JSONObject> handleApps(String json, NetworkResponse response) {

        Logger logger = new Logger(mClass,"handleApps");

        if (Restapi.showDiags)logger.info("Json >" + json + "<");

        // An empty body returns before gAvailableApps is touched, so the previous list stays.
        if (json == null || json.length() == 0) {

            logger.warn("no matching apps");
            return(
                    Response.success(
                            null,
                            HttpHeaderParser.parseCacheHeaders(response)
                    )
            );

        }

        try {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<AppSummary>>() {}.getType();
            List<AppSummary> rec = gson.fromJson(json, listType);

            // Replaced only after Gson has parsed the list, so a parse failure keeps the previous
            // list.
            gAvailableApps = new ArrayList<AppSummary>();
            for (AppSummary ap : rec) {

                logger.info("App >" + ap.toString() + "<");

                // Cant add an app the user already has or is checked as already having
                if (!appLicensed(ap)) {

                    gAvailableApps.add(ap);

                }

            }

            return(
                    Response.success(
                            null,
                            HttpHeaderParser.parseCacheHeaders(response)
                    )
            );

        } catch (Exception e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }

    }

    /**
     * Handles code 23. It sets gT2Categories from the Selections record, builds the set of
     * selected tag keys, saves them, and rebuilds the tag objects. The reply carries the category
     * count.
     */
    private Response<JSONObject> handleSelections(String json, NetworkResponse response) {

        Logger logger = new Logger(mClass,"handleSels");

        // The set drops duplicate keys; their order is lost when it becomes the saved list.
        HashSet<String> allTags = new HashSet<>();

        if (Restapi.showDiags)logger.info("Json >" + json + "<");

        try {

            Gson gson = new Gson();
            Type type = new TypeToken<Selections>() {}.getType();
            Selections sels = gson.fromJson(json, type);

            if (sels==null) {
                logger.error("no categories");
                return Response.error(null);
            }

            // Cleared first, so a response without tags leaves it null and the method returns
            // before saving anything.
            gT2Categories = null;

            if (sels.tags != null && sels.tags.size() > 0) {

                // For that app code, only when a site is loaded, just the categories whose code
                // equals the site id are kept; otherwise the server list is used as is.
                boolean dublinIMMS = (StartActivity.gAppCode.equals("b-dublin-ocpm") && StartActivity.gT5Site != null);
                if (dublinIMMS) {

                    // Filter for site
                    for (T2Category cat : sels.tags) {

                        if (cat.getCategoryCode() == gT5Site.getSiteId()) {

                            if (StartActivity.gT2Categories == null)
                                StartActivity.gT2Categories = new ArrayList<T2Category>();
                            StartActivity.gT2Categories.add(cat);

                        }

                    }

                } else {

                    StartActivity.gT2Categories = sels.tags;

                }

            }

            if (StartActivity.gT2Categories == null) {

                logger.error("no categories");
                return Response.error(null);

            }

            // The count is taken before the loop, from the categories that survived the site
            // filter.
            String ressend = "{ \"noofcats\" : " + StartActivity.gT2Categories.size() + " } ";

            for (T2Category cat : StartActivity.gT2Categories) {

                if (cat.getCategoryGroups() != null) {
                    cat.setCategoryGroups(convertUTF8ToString(cat.getCategoryGroups()));
                }

                // Only selected categories add keys; unselected ones still stay in gT2Categories
                // for initTags.
                if (cat.getSelected() == 1) {

                    cat.setSelectedGroups(StrUtils.deDupStrings(cat.getSelectedGroups()));
                    if (Restapi.showDiags)logger.info(cat.toString());
                    // This block only logs; it does not change what is saved.
                    if (gUsePrivateMsgs && cat.getCategoryCode()==2) {
                        if (cat.getSelectedGroups()==null) {
                            logger.info("disable - set empty for PRIVATEGRPS");
                        } else {
                            logger.info("disable - Save PRIVATEGRPS >" + cat.getSelectedGroups() + "<");
                        }
                    }

                    if (cat.getSelectedGroups() != null) {

                        String selGrps[] = cat.getSelectedGroups().split(",");

                        if (selGrps != null && selGrps.length > 0) {

                            for (String grp : selGrps) {

                                grp = grp.trim();
                                grp = StrUtils.stripChar(grp, ' ');
                                grp = convertUTF8ToString(grp);
                                // A key is the category code and the group joined by "_". For
                                // example, selected group "Art" in category 5 gives "5_Art", after
                                // the trim, stripChar and convertUTF8ToString steps.
                                allTags.add(cat.getCategoryCode() + "_" + grp);

                            }

                        }

                    } else {
                        // A selected category without selected groups gives its bare code, for
                        // example "5".
                        allTags.add("" + cat.getCategoryCode());

                    }
                }

            }

            ArrayList<String> aTags = new ArrayList<>(allTags);
            // Saving comes before initTags, and the new list replaces gT2SelectedTags, so both the
            // stored file and the global match this response.
            saveSelected(gAppCode, "tags.ser", aTags, "handleSelection");
            gT2SelectedTags = aTags;
            initTags(false, "handleSelections");
            return(
                    Response.success(
                            new JSONObject(ressend),
                            HttpHeaderParser.parseCacheHeaders(response)
                    )
            );


        } catch (Exception e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }

    }

    /**
     * Rebuilds gAllTags and gFilteredTags from gT2Categories, one tag per
     * category followed by one per group.
     */
    private void initTags(boolean cc, String from) {

        Logger logger = new Logger(mClass,"initTags");

        // Both lists are new objects, so anyone holding the old lists keeps their old contents.
        gAllTags = new ArrayList<>();
        gFilteredTags = new ArrayList<>();
        boolean tag_selected = false;
        boolean locked;

        int idx = 0;

        T2Category cat;
        if (gT2Categories != null) {
            // running reference across all categories and groups
            int reference = 0;
            for (idx = 0; idx < gT2Categories.size(); idx++) {

                cat = gT2Categories.get(idx);

                // A category tag is chosen when the category is selected and has no groups, or,
                // under gUsePrivateMsgs, when it is category 2. A selected category with groups is
                // not chosen itself; its groups are chosen one by one below.
                tag_selected = (cat.getSelected() == 1 && (!cat.hasGroups() || (gUsePrivateMsgs && cat.getCategoryCode() == 2)));
                // Locked when the category filter equals gLockedProfile; the group tags of that
                // category inherit the same flag.
                if (cat.getCategoryFilter() != null && gLockedProfile != null && cat.getCategoryFilter().equals(gLockedProfile)) {
                    locked = true;
                } else {
                    locked = false;
                }
                // The reference numbers run across all categories and groups. For example,
                // category A with groups "x,y" followed by category B with none gives A=0, x=1,
                // y=2, B=3.
                Tag t = new Tag(cat.getCategoryName(), cat.getCategoryCode(), true, locked, cat.getCategoryFilter(), cat.getCategoryConfirmCode(), cat.getCategoryId(), reference);
                t.setChosen(tag_selected);
                t.setGroups(cat.getCategoryGroups());
                t.setCatName(cat.getCategoryName());
                gAllTags.add(t);
                filterTag(t, reference, "initTags1");
                reference++;

                if (cat.getCategoryGroups() != null && cat.getCategoryGroups().length() > 0) {

                    // The continue skips the group tags of category 2, so no reference numbers are
                    // used for them.
                    if (gUsePrivateMsgs && cat.getCategoryCode()==2) {
                        if (Restapi.showDiags)logger.info("Family cat - ignore groups");
                        continue;
                    }

                    String grps[] = cat.getCategoryGroups().split(",");
                    for (String grp : grps) {

                        String grpKey = grp.trim();
                        grpKey = stripChar(grpKey, ' ');
                        // The comparison key goes through trim, stripChar and stripAccents, while
                        // the tag's shown name is only trimmed, so the two can differ.
                        grpKey = stripAccents(grpKey);

                        // The key must equal one entry of the comma list (spaces ignored), not a part of one.
                        tag_selected = (cat.getSelectedGroups() != null && Arrays.asList(cat.getSelectedGroups().replace(" ", "").split(",")).contains(grpKey));

                        // Group tags take the category's code, filter and id but no confirm code.
                        t = new Tag(grp.trim(), cat.getCategoryCode(), false, locked, cat.getCategoryFilter(), null, cat.getCategoryId(), reference);
                        t.setChosen(tag_selected);
                        t.setCatName(cat.getCategoryName());
                        gAllTags.add(t);
                        filterTag(t, reference, "initTag-grp");
                        reference++;

                    }

                }

            }
        }

    }

    /**
     * Handles site registration, for the GET_OCPM_CHECKREG code and code 7. A body containing
     * "siteName" is parsed into gT5Site and saved, and an AppSummary built from it is passed to
     * setApp. The body is then returned to the listener as a JSONObject.
     */
    private Response<JSONObject> handlePM(String json, NetworkResponse response) {

        Logger logger = new Logger(mClass,"handlePM");

        if (Restapi.showDiags)logger.info("Json >" + json + "<");

        try {

            Gson gson = new Gson();

            // Without "siteName", gT5Site and the app record stay unchanged and the listener gets
            // an empty object.
            if (json == null || !json.contains("siteName")) {

                // Empty response
                logger.warn("Empty response");
                return(
                        Response.success(
                                new JSONObject(),
                                HttpHeaderParser.parseCacheHeaders(response)
                        )
                );

            }

            Type type = new TypeToken<Type5Site>() {}.getType();
            // The site is replaced and saved before the app record is built, so both use the same
            // parsed values.
            gT5Site = gson.fromJson(json, type);
            Persist.saveSite(gAppCode, "site.ser", gT5Site);

            // Prefix, app code and name come from the site; the server and id fields are fixed
            // values.
            AppSummary appSum = new AppSummary();
            appSum.setPrefix(gT5Site.getAppPrefix());
            appSum.setAppCode(gT5Site.getAppCode());
            appSum.setAppName(gT5Site.getSiteName());
            appSum.setWebServer("https://api.schoolapp.example/");
            appSum.setAppId("YOUR_APP_ID");
            appSum.setServerRoot("b6.schoolapp.example");
            StartActivity.setApp(appSum, "NR.handPM");
            // A body that Gson accepted but JSONObject rejects gives a ParseError, even though the
            // site and app record are already saved.
            return(
                    Response.success(
                            new JSONObject(json),
                            HttpHeaderParser.parseCacheHeaders(response)
                    )
            );

        } catch (Exception e) {
            logger.error("Exc >" + e.getMessage() + "<");
            return Response.error(new ParseError(e));

        }

    }

    /**
     * Returns 0 for null or non-numeric text. parseInt does not trim, so " 12" also gives 0.
     */
    private int getIntFrom(String s) {

        Logger logger = new Logger(mClass,"getIntFrom");

        int x = 0;

        try {
            x = Integer.parseInt(s);
        } catch (Exception e) {
            logger.error("Parse Exc: "+e.getMessage()+" >" + s + "<");
        }

        return x;

    }

    /**
     * Same as getIntFrom for long values: 0 for null, blank, padded or out-of-range text.
     */
    private long getLongFrom(String s) {

        Logger logger = new Logger(mClass,"getLongFrom");

        long x = 0;

        try {
            x = Long.parseLong(s);
        } catch (Exception e) {
            logger.error("Parse Exc: "+e.getMessage()+" >" + s + "<");
        }

        return x;

    }

    /**
     * Adds the http status code to the json object returned by the server.
     */
    private String encodeResultToJson(String s, int httpcode) {

        // For example, {"a":1} with code 200 becomes {"a":1,  "httpcode" : 200}. A body with no
        // closing brace is replaced by an object that holds only httpcode, and an empty object
        // "{}" gets no comma.
        String jsString = null;

        if (s != null) {
            int lastBrace = s.lastIndexOf('}');
            if (lastBrace != -1) {
                // Anything after the last closing brace, such as a trailing newline, is dropped.
                String head = s.substring(0, lastBrace);
                jsString = head + (head.trim().endsWith("{") ? "" : ",") + "  \"httpcode\" : " + httpcode + "}";
            }
        }

        if (jsString == null) {
            // Covers a null body and a body without '}'.
            jsString = "{ \"httpcode\" : " + httpcode + "}";
        }

        return jsString;
    }

    /**
     * Volley calls this off the main thread. It records the status, then dispatches on
     * requestCode, where each case either calls a handler or stores the body in a global. The
     * handlers' results, including null ones, go on to deliverResponse.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        Logger logger = new Logger(mClass,"parseNetResp");
        // Set before any parsing, so a later parse failure still leaves the real status in
        // gHttpCode.
        gHttpCode = response.statusCode;
        try {

            // Code 4 keeps the body as bytes, so it skips the charset decoding.
            if (requestCode == 4) {

                return handlePDF(response);

            } else {

                byte data[] = response.data;
                // Volley's parseCharset falls back to ISO-8859-1 when the Content-Type header
                // names no charset.
                String charset = HttpHeaderParser.parseCharset(response.headers);
                // An unknown charset name throws here, and the outer catch turns that into a
                // ParseError.
                String json = new String(data, charset);

                switch (requestCode) {

                    case 2:
                        return handleDocsList(json, response);

                    case 3:
                        return handleDocsList(json, response);

                    case 5:
                        // A body that is not a plain integer sets gStudentId to 0.
                        gStudentId = getIntFrom(json);
                        return Response.success(
                                null,
                                null
                        );

                    case NetworkController.GET_OCPM_CHECKREG:
                        return handlePM(json, response);

                    case 7:
                        return handlePM(json, response);

                    case 8:
                        // The raw body is stored unparsed; the listener gets null.
                        gDocQuestion = json;
                        return Response.success(
                                null,
                                null
                        );

                    case 9:
                        // updates HID, SID
                        String parts[] = json.split("/");
                        // Exactly four "/"-separated parts are needed. For example, "a/12/345/b"
                        // sets student 12 and household 345. split drops trailing empty strings,
                        // so "a/12/345/" gives three parts and changes nothing.
                        if (parts.length == 4) {
                            gStudentId = getIntFrom(parts[1]);
                            gHouseholdId = getLongFrom(parts[2]);
                        }
                        return Response.success(
                                null,
                                null
                        );

                    case 10:
                        return handleMsgsList(json, response);

                    case 12:
                        return Response.success(
                                null,
                                null
                        );

                    case 13:
                        return handleGCal(json, response);

                    case 14:
                        return handleLicense(json, response);

                    case 15:
                        // The model name comes from the header map, so this code needs non-null
                        // headers with a "model" entry.
                        String modelname = mHeaderParams.get("model");
                        if (json.length() > 0)
                            return handleModel(json, response, modelname);
                        logger.error("[" + gAppCode + "] Empty model");
                        return Response.error(null);

                    case 16:
                        return Response.success(
                                null,
                                null
                        );

                    case 18:
                        return Response.success(
                                null,
                                null
                        );

                    case 19:
                        // Codes 19 and 22 return the body with the HTTP status merged in, and no
                        // cache entry.
                        json = encodeResultToJson(json, response.statusCode);
                        return Response.success(
                                new JSONObject(json),
                                null
                        );

                    case 20:
                        return Response.success(
                                null,
                                null
                        );

                    case 21:
                        return handleDocsList(json, response);

                    case 22:
                        json = encodeResultToJson(json, response.statusCode);
                        return Response.success(
                                new JSONObject(json),
                                null
                        );

                    case 23:
                        return handleSelections(json, response);

                    case 24:
                        return Response.success(
                                null,
                                null
                        );

                    case 25:
                        return handleApps(json, response);

                    case 26:
                        return Response.success(
                                null,
                                null
                        );

                    case 27:
                        return Response.success(
                                null,
                                null
                        );

                    case 28:
                        return handleDocsList(json, response);

                    default:
                        // Unknown codes are logged with the app code and get no parsed result.
                        logger.error("[" + gAppCode + "] Unexpected ReqCode " + requestCode);
                        return Response.error(null);

                }

            }

        } catch (Exception e) {

            e.printStackTrace();
            return Response.error(new ParseError(e));

        }

    }

    /**
     * Passes the parsed result to the listener, including the null results some cases succeed
     * with. Exceptions thrown by the listener are caught and logged here, so they stop at this
     * method.
     */
    @Override
    protected void deliverResponse(JSONObject response) {

        Logger logger = new Logger(mClass,"deliverResponse");
        try {

            if (response != null) {
                if (listener != null) {
                    listener.onResponse(response);
                } else {
                    if (Restapi.showDiags) logger.info("Null listener");
                }
            } else {
                if (listener != null) {
                    listener.onResponse(response);
                } else {
                    if (Restapi.showDiags) logger.info("Null listener");
                }
            }

        } catch (Exception e) {

            logger.logExc("deliverResp", e, 6);

        }

    }

    @Override
    public Response.ErrorListener getErrorListener() {

        // Returns the listener given to the constructor, through the base class.
        return super.getErrorListener();

    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {

        Logger logger = new Logger(mClass,"parseNetworkError");

        // Errors without a network response, such as timeouts or no connection, leave gHttpCode at
        // its previous value.
        if (volleyError != null && volleyError.networkResponse != null) {
            gHttpCode = volleyError.networkResponse.statusCode;

            if (Restapi.showDiags)logger.info("[" + gAppCode + "] >" + volleyError.getMessage() + "< " + volleyError.toString());
            if (Restapi.showDiags) logger.info("[" + gAppCode + "] Status Code " + gHttpCode + " ");

        }
        // The error goes back unchanged after the status is recorded.
        return super.parseNetworkError(volleyError);
    }

    @Override

    public void deliverError(VolleyError volleyError) {

        // Logs the error with the app code, then hands it to the base class, which calls the error
        // listener. Any exception from that call is dropped here.
        Logger logger = new Logger(mClass,"deliverError");

        logger.info("["+gAppCode+"] VOLLEYERROR " + volleyError);
        try {
            super.deliverError(volleyError);
        } catch (Exception e) {
            // ignored
        }

    }


}
