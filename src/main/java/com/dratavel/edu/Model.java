/*
 * Turns JSON fetched through MoCache into app state held in StartActivity's static fields. The
 * singleton constructor marks every model slot notUsed and then parses json/defaults.json. Each
 * top-level key goes to processKey when it starts with "key", which fills sixteen menu items and
 * may mark content models for loading; other keys go to a processLetter method chosen by their
 * first letter. gModelStatus is the shared record: menu Type keys, applyUpdates and eventReceived
 * move entries to load or loaded, and the per-model loaders check it before loadFrom and parseFor
 * build a Link tree. Versions are kept in memory in mLoadedVersions and persisted under
 * "appcode-name.ver" keys.
 */
package com.dratavel.edu;

import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.Restapi;
import com.dratavel.lib.utils.Common;
import com.dratavel.lib.utils.StrUtils;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton. Most results are written to StartActivity statics rather than returned, so callers
 * read those fields after calling a loader here.
 */
public class Model implements Callback {
    /**
     * Fallback for SplashTime when the value is empty, unparsable or literally -1 (see the
     * two-argument getIntFrom).
     */
    private static final int SPLASH_TIME_OUT = 1000 ;
    /**
     * Model indexes shared by gModelStatus, gModelNames, getModelIndex and getModelName, so the
     * array order must match these numbers. Menu item Type values 10..21 reach indexes 0..11 by
     * subtracting 10.
     */
    public static final int MODEL1ABOUTUS           = 0 ;
    public static final int MODEL2STUDENTCHOICES    = 1 ;
    public static final int MODEL3NEWSLETTER        = 2 ;
    public static final int MODEL4PUBLICATIONS      = 3 ;
    public static final int MODEL5TRANSPORT         = 4 ;
    public static final int MODEL6SUPPORTLINKS      = 5 ;
    public static final int MODEL7REFLECTIONS       = 6 ;
    public static final int MODEL8                  = 7 ;
    public static final int MODEL9                  = 8 ;
    public static final int MODEL10                 = 9 ;
    public static final int MODEL11                 = 10 ;
    public static final int MODEL12                 = 11 ;
    public static final int MODELDYN                = 12 ;
    public static final int MODELDEFAULTS           = 13 ;
    public static final int MODELUPDATES            = 14 ;
    /**
     * Sizes gModelStatus and bounds the constructor's reset loop; it equals the 15 entries of
     * gModelNames.
     */
    public static final int TOTALMODELS             = 15 ;          // used for model status set
    /**
     * Tag passed as the class name to every Logger created in this class.
     */
    private static String mClass = "Mod" ;


    /**
     * Index-aligned with the MODEL constants, so gModelNames[MODEL5TRANSPORT] is
     * "json/buses.json". processKey and loadModelN look names up here by index.
     */
    public  static final String gModelNames[] = {
            "json/aboutus.json",                // 0
            "json/studentchoices.json", // 1
            "json/newsletters.json",        // 2
            "json/publications.json",       // 3
            "json/buses.json",                      // 4
            "json/supportlinks.json",       // 5
            "json/prayers.json",                // 6
            "json/model8.json",             // 7
            "json/model9.json",             // 8
            "json/model10.json",            // 9
            "json/model11.json",            // 10
            "json/model12.json",            // 11
            "json/dynamic.json",            // 12
            "json/defaults.json",       // 13
            "json/updates.json"         // 14
    } ;
    /**
     * Created on the first getInstance call, which also triggers the first defaults parse.
     */
    private static Model        mInstance ;

    /**
     * Holds null entries until the constructor runs. The loadModelN methods switch on these
     * entries, so getInstance must have been called first, because a switch on a null enum throws
     * NullPointerException.
     */
    public static ModelStatus[]     gModelStatus = new ModelStatus[TOTALMODELS] ;

    // Model versions
    public static int   mModel1Version ,
                        mModel2Version ,
                        mModel3Version ,
                        mModel4Version ,
                        mModel5Version ,
                        mModel6Version ,
                        mModel7Version ,
                        mModel8Version ,
                        mModel9Version ,
                        mModel10Version ,
                        mModel11Version ,
                        mModel12Version ,
                        mDefaultsVersion ,
                        mProfileVersion ,
                        mPrayersVersion ,
                        mDynamicVersion ,
                        mSrcSettingsVersion ,
                        mAssistanceVersion ;
    public static int   BITMAP_SCALING = 2 ;

    /**
     * Keys into the Data store. In this class only KEY_APIID (picker push id) and KEY_REGCODE
     * (getRegCode) are read.
     */
    public static final String  KEY_AC = "dratavel_appcode" ,
                                KEY_APIID = "dratavel_apiid" ,
                                KEY_REGCODE = "registrationcode" ,
                                KEY_FIRSTNAME = "regfirstname" ,
                                KEY_SURNAME = "regsurname" ,
                                KEY_EMAIL = "regemail" ,
                                KEY_CONTACTNO = "regcontactno" ;
    public static String        gUDID = null ;
    public static final String KEY_DESC = "desc" ;
    // Private
    private MoCache mCache = MoCache.getInstance() ;
    /**
     * Maps a bare file name such as "aboutus.json" or "defaults.json" to the version string seen
     * in this run. applyUpdates skips an update whose version string equals the one recorded here.
     */
    private HashMap<String, String> mLoadedVersions ;

    /**
     * The status reset must come before loadAppDefaults, because processKey and the
     * UseModel8Contacts key set entries to load during that parse and a later reset would wipe
     * them. mLoadedVersions must exist before loadAppDefaults puts the defaults version into it.
     */
    private Model() {
        for (int idx = 0 ; idx < TOTALMODELS ; idx++) {
            // no model set to use
            gModelStatus[idx] = ModelStatus.notUsed ;
        }
        // Initialise the hashmap
        mLoadedVersions = new HashMap<>() ; // nothing loaded
        // The argument is not read by loadAppDefaults, which works from StartActivity.gAppCode.
        loadAppDefaults("Model") ;
    }

    /**
     * Lazy creation, so the first call also parses defaults and fills the menu items and
     * StartActivity settings.
     */
    public static Model getInstance() {
        if (mInstance == null) {
            mInstance = new Model() ;
        }
        return mInstance ;
    }

    /**
     * Returns the stored registration code with surrounding whitespace trimmed. A null from Data
     * stays null and is logged as "null".
     */
    public static String getRegCode() {
        Logger logger = new Logger(mClass, "getRegCode") ;
        String regcode ;
        regcode = Data.getString(KEY_REGCODE) ;
        if (regcode != null) {
            regcode = regcode.trim() ;
        }
        logger.info("Returning >" + regcode + "< for >" + KEY_REGCODE + "<") ;
        return regcode ;
    }

    /**
     * Reloads model pModelNo through StartActivity.gModel and returns the parsed links. Only
     * models 0..11 are handled here; any other number is logged, returns null and leaves its status
     * unchanged. A model still notUsed is not parsed, so the returned vector is whatever was
     * stored there earlier, possibly null.
     */
    public static Vector<Link> loadModel(int pModelNo) {
        Logger logger = new Logger(mClass, "loadModel") ;
        Vector<Link>    theModel = null ;

        // Models 0..9 use dedicated loaders that store their vector in StartActivity themselves,
        // so it is read back from there. Models 11 and 12 share loadModelN, which returns the
        // vector to assign.
        switch (pModelNo) {
            case MODEL1ABOUTUS:
                StartActivity.gModel.loadModel1AboutUs() ;
                theModel = StartActivity.gModel1AboutUs ;
                break ;
            case MODEL2STUDENTCHOICES:
                StartActivity.gModel.loadModel2StudentChoices() ;
                theModel = StartActivity.gModel2StudentChoices ;
                break ;
            case MODEL3NEWSLETTER:
                StartActivity.gModel.loadModel3Newsletter() ;
                theModel = StartActivity.gModel3Newsletter ;
                break ;
            case MODEL4PUBLICATIONS:
                StartActivity.gModel.loadModel4Publications() ;
                theModel = StartActivity.gModel4Publications ;
                break ;
            case MODEL5TRANSPORT:
                StartActivity.gModel.loadModel5Buses() ;
                theModel = StartActivity.gModel5Buses ;
                break ;
            case MODEL6SUPPORTLINKS:
                StartActivity.gModel.loadModel6SupportLinks() ;
                theModel = StartActivity.gModel6Supportlinks ;
                break ;
            case MODEL7REFLECTIONS:
                StartActivity.gModel.loadModel7Prayers() ;
                theModel = StartActivity.gModel7Reflections ;
                break ;
            case MODEL8:
                StartActivity.gModel.loadModel8() ;
                theModel = StartActivity.gModel8 ;
                break ;
            case MODEL9:
                StartActivity.gModel.loadModel9() ;
                theModel = StartActivity.gModel9 ;
                break ;
            case MODEL10:
                StartActivity.gModel.loadModel10() ;
                theModel = StartActivity.gModel10 ;
                break ;
            case MODEL11:
                StartActivity.gModel11 = StartActivity.gModel.loadModelN(MODEL11, StartActivity.gModel11) ;
                theModel = StartActivity.gModel11 ;
                break ;
            case MODEL12:
                StartActivity.gModel12 = StartActivity.gModel.loadModelN(MODEL12, StartActivity.gModel12) ;
                theModel = StartActivity.gModel12 ;
                break ;
            default:
                logger.error("Unexpected Model "+pModelNo) ;
                break ;
        }
        // loadFrom leaves an empty but non-null vector when the file is missing or invalid, so
        // such a model is still marked loaded here. Only a null field, such as one never filled
        // while notUsed, takes the warning branch.
        if (theModel != null) {
            gModelStatus[pModelNo] = ModelStatus.loaded ;
            logger.info("Set Model "+pModelNo+" loaded") ;
        }
        else {
            logger.warn("Set Model " + pModelNo + " NOT loaded") ;
        }
        return theModel ;
    }

    /**
     * Inverse of gModelNames for full paths. Any other string, including "json/dynamic.json",
     * gives -1, and a null argument throws NullPointerException because switch on a null String
     * does. applyUpdates adds the "json/" prefix before calling.
     */
    public static int getModelIndex(String pModelName) {
        int modelIndex = -1 ;

        switch (pModelName) {
            case "json/aboutus.json":
                modelIndex = MODEL1ABOUTUS ;
                break ;
            case "json/studentchoices.json":
                modelIndex = MODEL2STUDENTCHOICES ;
                break ;
            case "json/newsletters.json":
                modelIndex = MODEL3NEWSLETTER ;
                break ;
            case "json/publications.json":
                modelIndex = MODEL4PUBLICATIONS ;
                break ;
            case "json/buses.json":
                modelIndex = MODEL5TRANSPORT ;
                break ;
            case "json/supportlinks.json":
                modelIndex = MODEL6SUPPORTLINKS ;
                break ;
            case "json/prayers.json":
                modelIndex = MODEL7REFLECTIONS ;
                break ;
            case "json/model8.json":
                modelIndex = MODEL8 ;
                break ;
            case "json/model9.json":
                modelIndex = MODEL9 ;
                break ;
            case "json/model10.json":
                modelIndex = MODEL10 ;
                break ;
            case "json/model11.json":
                modelIndex = MODEL11 ;
                break ;
            case "json/model12.json":
                modelIndex = MODEL12 ;
                break ;
            case "json/defaults.json":
                modelIndex = MODELDEFAULTS ;
                break ;
            case "json/updates.json":
                modelIndex = MODELUPDATES ;
                break ;
        }
        return modelIndex ;
    }

    /**
     * Takes a bare model name with no folder or extension, e.g. "newsletters", and marks that
     * model for loading. Only the names for models 0..9 are recognised. "cache" is accepted
     * silently, and anything else, including "model11", is only logged.
     */
    private void applyModel(String pModel, boolean pForce) {
        Logger logger = new Logger(mClass, "applyModel") ;
        switch (pModel) {
            case "aboutus":
                gModelStatus[MODEL1ABOUTUS] = ModelStatus.load ;
                break ;
            case "studentchoices":
                gModelStatus[MODEL2STUDENTCHOICES] = ModelStatus.load ;
                break ;
            case "newsletters":
                gModelStatus[MODEL3NEWSLETTER] = ModelStatus.load ;
                break ;
            case "publications":
                gModelStatus[MODEL4PUBLICATIONS] = ModelStatus.load ;
                break ;
            case "buses":
                gModelStatus[MODEL5TRANSPORT] = ModelStatus.load ;
                break ;
            case "supportlinks":
                gModelStatus[MODEL6SUPPORTLINKS] = ModelStatus.load ;
                break ;
            case "prayers":
                gModelStatus[MODEL7REFLECTIONS] = ModelStatus.load ;
                break ;
            case "model8":{
                gModelStatus[MODEL8] = ModelStatus.load ;
                break ;
            }
            case "model9":{
                gModelStatus[MODEL9] = ModelStatus.load ;
                break ;
            }
            case "model10":{
                gModelStatus[MODEL10] = ModelStatus.load ;
                break ;
            }
            case "cache":{
                break ;
            }
            default:
                logger.warn("unexpected model >" + pModel + "<") ;
        }
    }

    /**
     * Key format is "key", then the button number 1..16, then an attribute name. For example
     * "key12Title" gives button index 11 and attribute "Title", and "key1Icon" gives index 0 and
     * "Icon". A key shorter than five characters throws StringIndexOutOfBoundsException, which
     * loadAppDefaults catches, abandoning the remaining keys.
     */
    private void processKey(String pKey, String pValue) {
        // Button id is 1..16 in the key, stored as index 0..15
        Logger logger = new Logger(mClass, "processKey") ;
            // loadAppDefaults nulls gMoMenuItems before each parse, so the sixteen blank items are
            // rebuilt on every defaults load rather than merged with old values.
            if (StartActivity.gMoMenuItems == null) {
                // Generate the vector of menuitems
                StartActivity.gMoMenuItems = new Vector<MoMenuItem>() ;
                MoMenuItem menuitem ;
                for (int idx = 0 ; idx < 16 ; idx++) {
                    menuitem = new MoMenuItem() ;
                    StartActivity.gMoMenuItems.add(menuitem) ;
                }
            }
            // Get the two characters of the button id as an int
            int attrPos ;
            StringBuffer buttonIxStr = new StringBuffer() ;
            char buttonChar = pKey.charAt(3) ;      // get the first digit of the button id
            buttonIxStr.append(buttonChar) ;
            attrPos = 4 ;
            // Button ids run only to 16, so only a leading '1' can be followed by a second digit.
            // "key2Url" stays single-digit. "key17Url" parses as 17, giving index 16, which the
            // range check below rejects.
            if (buttonChar == '1') {
                // Ok, the get the second digit of the button id if valid
                buttonChar = pKey.charAt(4) ;
                if (Character.isDigit(buttonChar)) {
                    attrPos = 5 ;
                    buttonIxStr.append(buttonChar) ;
                }
            }
            // Get the attr string;
            String attrStr = pKey.substring(attrPos) ;
            int buttonIx = -1 ;
            try {
                // A non-digit id such as "keyXTitle" leaves buttonIx at -1, which the range check
                // then rejects.
                buttonIx = Integer.parseInt(buttonIxStr.toString())-1 ;
            }
            catch (Exception exc) {
                logger.error("Parse Exc"+exc.getMessage()) ;
            }
            // An unknown attribute name gives -1, which falls to the default case, so the item is
            // left unchanged.
            int attrType = getAttrType(attrStr) ;
            MoMenuItem menuitem = null ;
            int menuitemCount = StartActivity.gMoMenuItems.size() ;
            if ((menuitemCount == 0) || (buttonIx < 0) || (buttonIx >= menuitemCount)) {
                logger.error("Unexpected menuItem "+buttonIx) ;
            }
            else {
                menuitem = StartActivity.gMoMenuItems.elementAt(buttonIx) ;
                int modelIndex ;
                int itemType ;
                String modelname ;
                switch (attrType) {
                    case 0:
                        menuitem.setIconName(pValue);
                        break;
                    case 1:
                        menuitem.setTitle(pValue);
                        break;
                    case 2:
                        itemType = -1 ;
                        try {
                            itemType = Integer.parseInt(pValue) ;
                        }
                        catch(Exception exc) {
                            logger.error("Exc: Failed to parse >"+pValue+"<") ;
                        }
                        // A Type that fails to parse and a literal "-1" are treated the same: the
                        // item type is not set.
                        if (itemType != -1) {
                            menuitem.setItemType(itemType);
                            // Item types 10..21 refer to models by offset from 10. For example,
                            // type 12 gives modelIndex 2, which is gModelNames[2]
                            // "json/newsletters.json" and MODEL3NEWSLETTER. The largest modelIndex
                            // reachable here is 11, so the check against TOTALMODELS (15) always
                            // passes inside this branch.
                            modelIndex = itemType-10 ;
                            if ((itemType >= 10) && (itemType <= 21)) {
                            /* the itemType refers to a model */
                                if (modelIndex < TOTALMODELS) {
                                    modelname = gModelNames[modelIndex];
                                    MoCache cache = MoCache.getInstance();
                                    // A model file already in the cache for this app is marked
                                    // loaded, otherwise load. The loaders treat both states alike,
                                    // but applyUpdates acts only on entries that are not notUsed,
                                    // so either state opts the model into update checks.
                                    if (cache.inCache(StartActivity.gAppCode, modelname)) {
                                        gModelStatus[modelIndex] = ModelStatus.loaded;
                                    } else {
                                        gModelStatus[modelIndex] = ModelStatus.load;
                                    }
                                } else {
                                    logger.error("Model Index " + modelIndex + " outside range of " + TOTALMODELS);
                                    // This path cannot be reached while item types are capped at
                                    // 21. If it ever were, modelIndex would be 15 or more and this
                                    // line would throw ArrayIndexOutOfBoundsException.
                                    gModelStatus[modelIndex] = ModelStatus.load;
                                }
                            }
                        }
                        break;
                    case 3:
                        // Only "true" in any letter case sets the flag. Any other value leaves it
                        // as it was rather than clearing it. The same holds for the other boolean
                        // attributes below.
                        if (pValue.equalsIgnoreCase("true")) {
                            menuitem.setDouble(true);
                        }
                        break;
                    case 4:
                        menuitem.setUrl(pValue);
                        break;
                    case 5:
                        if (pValue.equalsIgnoreCase("true")) {
                            menuitem.setLineAbove(true) ;
                        }
                        break;
                    case 6:
                        if (pValue.equalsIgnoreCase("true")) {
                            menuitem.setLineBelow(true) ;
                        }
                        break ;
                    case 7:
                        if (pValue.equalsIgnoreCase("true")) {
                            menuitem.setFillButton(true);
                        }
                        break;
                    case 8:
                        pValue.equalsIgnoreCase("true") ;
                        break;
                    case 9:
                        if (pValue != null) {
                            menuitem.setBG(pValue) ;

                        }
                        else {
                            logger.info("BG is NULL") ;
                        }
                        break ;
                    default:
                        break;
                }
            }
    }

    /**
     * Exact, case-sensitive names. The returned numbers must stay in step with the switch cases in
     * processKey and isValidKeyItem. An unknown name is logged and gives -1.
     */
    private static int getAttrType(String pAttrStr) {
        Logger logger = new Logger(mClass, "getAttrType") ;

        int idx = -1 ;
        if (pAttrStr.equals("Icon")) {
            idx = 0 ;
        }
        else if (pAttrStr.equals("Title")) {
            idx = 1 ;
        }
        else if (pAttrStr.equals("Type")) {
            idx = 2 ;
        }
        else if (pAttrStr.equals("IsDoubleSize")) {
            idx = 3 ;
        }
        else if (pAttrStr.equals("Url")) {
            idx = 4 ;
        }
        else if (pAttrStr.equals("LineAbove")) {
            idx = 5 ;
        }
        else if (pAttrStr.equals("LineBelow")) {
            idx = 6 ;
        }
        else if (pAttrStr.equals("FillButton")) {
            idx = 7 ;
        }
        else if (pAttrStr.equals("LineRight")) {
            idx = 8 ;
        }
        else if (pAttrStr.equals("BG")) {
            idx = 9 ;
        }
        else {
            logger.error("Unexpected AttrType >"+idx+"< for >"+pAttrStr+"<") ;
        }
        return idx ;
    }

    /**
     * Returns false only when the button index falls outside pMenuItems. An unknown attribute or
     * an unparsable Type still returns true. Neither gModelStatus nor the cache is touched, so
     * validation has no effect on loading state.
     */
    private static boolean isValidKeyItem(String pKey, String pValue, Vector<MoMenuItem> pMenuItems) {
// Like processKey but works on the supplied menu items and only checks the key item
        Logger logger = new Logger(mClass, "isValidKeyItem") ;

        // Button id is 1..16 in the key, stored as index 0..15
        //
        // Get the two characters of the button id as an int
        int attrPos ;
        StringBuffer buttonIxStr = new StringBuffer() ;
        // Same id parsing as processKey: only a leading '1' may take a second digit.
        char buttonChar = pKey.charAt(3) ;      // get the first digit of the button id
        buttonIxStr.append(buttonChar) ;
        attrPos = 4 ;
        if (buttonChar == '1') {
            // Ok, the get the second digit of the button id if valid
            buttonChar = pKey.charAt(4) ;
            if (Character.isDigit(buttonChar)) {
                attrPos = 5 ;
                buttonIxStr.append(buttonChar) ;
            }
        }
        // Get the attr string;
        String attrStr = pKey.substring(attrPos) ;
        int buttonIx = -1 ;
        try {
            buttonIx = Integer.parseInt(buttonIxStr.toString())-1 ;
        }
        catch (Exception exc) {
            logger.error("Parse Exc"+exc.getMessage()) ;
        }
        int attrType = getAttrType(attrStr) ;
        MoMenuItem menuitem = null ;
        int menuitemCount = pMenuItems.size() ;
        // For example "key17Title" against the sixteen scratch items gives index 16 and fails
        // validation.
        if ((menuitemCount == 0) || (buttonIx < 0) || (buttonIx >= menuitemCount)) {
            logger.error("Unexpected menuItem "+buttonIx) ;
            return false ;
        }
        else {
            menuitem = pMenuItems.elementAt(buttonIx) ;
            int modelIndex ;
            int itemType ;
            String modelname ;
            switch (attrType) {
                case 0:
                    menuitem.setIconName(pValue) ;
                    break ;
                case 1:
                    menuitem.setTitle(pValue);
                    break ;
                case 2:
                    itemType = -1 ;
                    try {
                        itemType = Integer.parseInt(pValue) ;
                    }
                    catch(Exception exc) {
                        logger.error("Exc: Failed to parse >"+pValue+"<") ;
                    }
                    if (itemType != -1) {
                        menuitem.setItemType(itemType) ;
                        modelIndex = itemType-10 ;
                        // Only the model name is looked up here; unlike processKey, no status is
                        // set.
                        if ((itemType >= 10) && (itemType <= 21)) {
                            /* the itemType refers to a model */
                            if (modelIndex < TOTALMODELS) {
                                modelname = gModelNames[modelIndex];
                            }
                            else {
                                logger.error("Model Index " + modelIndex + " outside range of " + TOTALMODELS) ;
                                // Unreachable while types are limited to 10..21, because the
                                // modelIndex is then at most 11.
                                return false;
                            }
                        }
                    }
                    break ;
                case 3:
                    if (pValue.equalsIgnoreCase("true")) {
                        menuitem.setDouble(true) ;
                    }
                    break ;
                case 4:
                    menuitem.setUrl(pValue) ;
                    break ;
                case 5:
                    if (pValue.equalsIgnoreCase("true")) {
                        menuitem.setLineAbove(true) ;
                    }
                    break ;
                case 6:
                    if (pValue.equalsIgnoreCase("true")) {
                        menuitem.setLineBelow(true) ;
                    }
                    break ;
                case 7:
                    if (pValue.equalsIgnoreCase("true")) {
                        menuitem.setFillButton(true) ;
                    }
                    break ;
                case 8:
                    pValue.equalsIgnoreCase("true") ;
                    break ;
                case 9:
                    if (pValue != null) {
                        menuitem.setBG(pValue) ;

                    }
                    else {
                        logger.info("BG is NULL") ;
                    }
                    break ;
                default:
                    break ;
            }
        }
        return true ;
    }

    /**
     * Colour values go through Common.toRGB with the key name. Keys accepted but ignored still hit
     * a case, so they are not logged as unexpected.
     */
    private void processLetterN(String pName, String pValue) {
        Logger logger = new Logger(mClass, "procLetN") ;
        switch (pName) {
            case "navBarTextColour":
                StartActivity.gNavBarTextColour = Common.toRGB(pValue, pName) ;
                break ;
            case "navBarColour":
                StartActivity.gNavBarColour = Common.toRGB(pValue, pName) ;
                break ;
            case "navBarButtonColour":
                StartActivity.gNavBarButtonColour = Common.toRGB(pValue, pName) ;
                break ;
            case "newsmodel":
                break ;
            case "notificationBorderColour":
// ignored
                break ;
            case "notificationBackgroundColour":
// ignored
                break ;
// Secondary App Push Notifications
            case "newpushappid": {
                // Applied for one fixed app code only. gAppCode is whatever was set earlier or by
                // a schoolcode key already handled in this parse. A null gAppCode throws here and
                // aborts the rest of the defaults parse.
                if (StartActivity.gAppCode.equals("b-dublin-ocpm")) {
                    StartActivity.gPushAppId = pValue;
                }
                break ;
            }
            default:
                logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
                break;
        }
    }

    /**
     * Clears tag, category and user-type state before StartActivity.resetData runs for a new app.
     */
    public static void cleanForNewApp() {
        Logger      logger = new Logger(mClass, "cleanForNewApp") ;

        StartActivity.gUserTypes = 0 ;
        StartActivity.gAllTags = null ;
        StartActivity.gFilteredTags = null ;
        StartActivity.gSelectedGroupNames = null ;
        StartActivity.gT2Categories = null ;
        // The vector is cleared before the reference is dropped, so any other holder of the same
        // vector also sees it empty.
        if (StartActivity.gT2SelectedTags != null) {
            StartActivity.gT2SelectedTags.clear() ;
            StartActivity.gT2SelectedTags = null ;
            logger.info("Cleared gT2SelectedTags") ;
        }
// Reset data for new app
        StartActivity.resetData(true) ;
        logger.info("AC >"+StartActivity.gAppCode+"<") ;
    }

    /**
     * Numeric keys use the one-argument getIntFrom, so bad input gives 0 rather than a chosen
     * default.
     */
    private void processLetterP(String pName, String pValue) {
        Logger logger = new Logger(mClass, "procLetP") ;

        switch (pName) {
            case "ProfileResetLevel":
                break ;
            case "ProfileResetUserTypes":
                StartActivity.gProfileResetUserTypes = getIntFrom(pValue) ;
                break ;
            case "ProfileResetDate":
                StartActivity.gProfileResetDate = pValue ;
                break ;
            case "ProfileResetMessage":
                StartActivity.gProfileResetMessage = pValue ;
                break ;
            case "ParentResetLevel":
                break ;
            case "ProfilePrompt1":
                StartActivity.gProfilePrompt1 = pValue ;
                break ;
            case "progressicon":
                break ;
            case "PrivacyPolicy":
                StartActivity.gPrivacyPolicy = pValue ;
                break ;
            case "prefix":
                // initApp runs before gApp is used, as in the schoolcode case.
                StartActivity.initApp() ;
                StartActivity.gApp.setPrefix(pValue) ;
                break ;
            case "pdfViewBackgroundColour":
                StartActivity.gPdfViewBackgroundColour = Common.toRGB(pValue, pName);
                break;
            case "pdfViewTitleTextColour":
                StartActivity.gPdfViewTitleTextColour = Common.toRGB(pValue, pName) ;
                break ;
            case "pdfViewRowFontSize":
                StartActivity.gPdfViewRowFontSize = getIntFrom(pValue) ;
                break ;
            case "PrivacyTextColour":
                StartActivity.gPrivacyTextColour = Common.toRGB(pValue, pName) ;
                break ;
            case "PrivacyButtonColour":
                StartActivity.gPrivacyButtonColour = Common.toRGB(pValue, pName) ;
                break ;
            case "PushTitleColour":
                StartActivity.gPushTitleColour = Common.toRGB(pValue, pName) ;
                break ;
            case "PushTintColour":
                StartActivity.gPushTintColour = Common.toRGB(pValue, pName) ;
                break ;
            default:
                logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
                break;
        }
    }

    /**
     * Handles server address, app identity, splash, search and "Show" flags. The Show flags use
     * getBooleanFrom, which is case-sensitive, unlike the menu item flags.
     */
    private void processLetterS(String pName, String pValue) {
        Logger logger = new Logger(mClass, "procLetS") ;
        switch (pName) {
            case "serverroot": {
                int lastperc = pValue.lastIndexOf('%');
                StartActivity.gServerRoot = (lastperc > 0) ? pValue.substring(0, lastperc) : pValue;
                break;
            }
            case "servername":
                StartActivity.gServerName = pValue ;
                break ;
            case "serverportno":
                // An unparsable port leaves the value 80.
                int portNo = 80 ;
                try {
                    portNo = Integer.parseInt(pValue);
                } catch (Exception exc) {
                    logger.error("Exc: " + exc.getMessage());
                }
                StartActivity.gServerPortNo = portNo ;
                break ;
            case "schoolcode":{
                // gApp receives the raw value even when it is blank. Only gAppCode is then
                // replaced by the package-derived code.
                StartActivity.gAppCode = pValue ;
                StartActivity.initApp() ;
                StartActivity.gApp.setAppCode(pValue) ;
                if ((StartActivity.gAppCode == null) || (StartActivity.gAppCode.trim().length() == 0)) {
                    StartActivity.gAppCode = Restapi.determineAppCode() ;
                    logger.error("Empty AC - reset to >" + StartActivity.gAppCode + "<") ;
                }
                break ;
            }
            case "shortname": {
                StartActivity.gAppShortName = pValue;
                // Persisted under "SN" + gAppCode, e.g. "SNabc" for app code "abc". The key
                // therefore depends on whether schoolcode was already processed in this parse.
                String storename = "SN"+StartActivity.gAppCode ;
                Data.writeString(storename, StartActivity.gAppShortName) ;
                break ;
            }
            case "schooladdress1":
                StartActivity.gAppAddress1 = pValue ;
                break ;
            case "schooladdress2":
                StartActivity.gAppAddress2 = pValue ;
                break ;
            case "schoollatitude":
                StartActivity.gAppLatitude = pValue ;
                break ;
            case "schoollongitude":
                StartActivity.gAppLongitude = pValue ;
                break ;
            case "SplashTime":
                // An empty, unparsable or "-1" value falls back to SPLASH_TIME_OUT.
                StartActivity.gSplashTime = getIntFrom(pValue, SPLASH_TIME_OUT) ;
                break ;
            case "SearchBgColour":
                StartActivity.gSearchBgColour = Common.toRGB(pValue, pName) ;
                break ;
            case "SearchTextColour":
                StartActivity.gSearchTextColour = Common.toRGB(pValue, pName) ;
                break ;
            case "SearchHintText":
                StartActivity.gSearchHintText = pValue ;
                break ;
            case "SearchHintColour":
                StartActivity.gSearchHintColour = Common.toRGB(pValue, pName) ;
                break ;
            case "ShowContactUsInNavBar":
                StartActivity.gShowContactUsInNavBar = getBooleanFrom(pValue) ;
                break;
            case "ShowChoiceSeparatorLine":
                StartActivity.gShowChoiceSeparatorLine = getBooleanFrom(pValue) ;
                break;
            case "ShowLogoOnLeft":
                StartActivity.gShowLogoOnLeft = getBooleanFrom(pValue) ;
                break;
            case "ShowPushPanelFirstRow":
                StartActivity.gShowPushPanelFirstRow = getBooleanFrom(pValue) ;
                break;
            case "ShowPushPanelTBLine":
                StartActivity.gShowPushPanelTBLine = getBooleanFrom(pValue) ;
                break;
            case "schoolname":
                break;
            case "schooldomain":{
                StartActivity.gSchooldomain = pValue ;
                break ;
            }
            case "ShowChoiceStyle":
                StartActivity.gShowChoiceStyle = getIntFrom(pValue, 0) ;
                break ;
            case "sceneicon":
                break ;
            default:
                logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
                break;
        }
    }

    private void processLetterT(String pName, String pValue) {
        Logger logger = new Logger(mClass, "procLetT") ;
        if (pName != null) {
            // Lower-cased first, so "Theme" and "THEME" both match.
            String lowerName = pName.toLowerCase() ;
            switch (lowerName) {
                case "theme":
                    StartActivity.gTheme = pValue ;
                    break ;
                default:
                    logger.warn("Unexpected name >" + lowerName + "< value >" + pValue + "<");
                    break;
            }
        }
        else {
            logger.warn("Null name") ;
        }
    }

    private void processLetterW(String pName, String pValue) {
        Logger logger = new Logger(mClass, "procLetW") ;

        switch (pName) {
            case "welcome":
                StartActivity.gAppWelcome = pValue ;
                break ;
            case "welcome2":
                StartActivity.gAppWelcome2 = pValue ;
                break ;
            case "welcome3":
                StartActivity.gAppWelcome3 = pValue ;
                break ;
            case "welcome4":
                StartActivity.gAppWelcome4 = pValue ;
                break ;
            case "webmailurl":
                break ;
            default:
                logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
                break;
        }
    }

    /**
     * Both margin and border width fall back to 4 when the value is empty, unparsable or "-1".
     */
    private void processLetterM(String pName, String pValue) {
        Logger logger = new Logger(mClass, "procLetM") ;
        switch (pName) {
            case "menuButtonTextColour":
                StartActivity.gMenuButtonTextColour = Common.toRGB(pValue, pName) ;
                break ;
            case "menuScreenBgColour":
                StartActivity.gMenuScreenBGColour = Common.toRGB(pValue, pName) ;
                break ;
            case "menuButtonBorderColour":
                StartActivity.gMenuButtonBorderColour = Common.toRGB(pValue, pName) ;
                break ;
            case "menuBorderVertMargin":
                StartActivity.gMenuBorderVertMargin = getIntFrom(pValue, 4) ;
                break ;
            case "menuButtonBackgroundColour":
                StartActivity.gMenuButtonBGColour = Common.toRGB(pValue, pName) ;
                break ;
            case "menuBorderWidth":
                StartActivity.gMenuBorderWidth = getIntFrom(pValue, 4) ;
                break ;
            case "menuButtonTextFontSizeScaling":
            case "menuBarColour":           // redundant
                break ;
            default:
                logger.warn("Unexpected name >"+pName+"< value >"+pValue+"<") ;
                break ;
        }
    }

    private void processLetterI(String pName, String pValue) {
        Logger      logger = new Logger(mClass, "procLetI") ;
        if (pName == null) {
            return  ;
        }
        // Matched in lower case. Names with no case are ignored without a log, unlike the other
        // letter handlers.
        switch(pName.toLowerCase()) {
            case "imresetlevel":
                StartActivity.gImResetLevel = getIntFrom(pValue) ;
                break ;
        }
    }

    /**
     * Locked-screen texts are stored as given; only the loading-screen colour is converted.
     */
    private void processLetterL(String pName, String pValue) {
        Logger logger = new Logger(mClass, "procLetL") ;
        switch (pName) {
            case "LockedTitle":
                StartActivity.gLockedTitle = pValue ;
                break;
            case "LockedPrompt":
                StartActivity.gLockedPrompt = pValue ;
                break;
            case "LockedProfile":
                StartActivity.gLockedProfile = pValue ;
                break;
            case "LockedMessage":
                StartActivity.gLockedMessage = pValue ;
                break;
            case "loadingScreenBackgroundColour":
                StartActivity.gLoadingScreenBackgroundColour = Common.toRGB(pValue, pName) ;
                break ;
            default:
                logger.warn("Unexpected name >"+pName+"< value >"+pValue+"<") ;
                break ;
        }
    }

    /**
     * Font sizes fall back to 12, and screen type and column count fall back to 0.
     * frontViewBackgroundColour is stored in gFrontBackgroundColour.
     */
    private void processLetterF(String pName, String pValue) {
        Logger logger = new Logger(mClass, "procLetF") ;

        switch (pName) {
            case "frontWelcome1TextColour":
                StartActivity.gFrontWelcome1TextColour = Common.toRGB(pValue, pName) ;
                break ;
            case "frontWelcome2TextColour":
                StartActivity.gFrontWelcome2TextColour = Common.toRGB(pValue, pName) ;
                break ;
            case "frontWelcome3TextColour":
                StartActivity.gFrontWelcome3TextColour = Common.toRGB(pValue, pName) ;
                break ;
            case "frontWelcome4TextColour":
                StartActivity.gFrontWelcome4TextColour = Common.toRGB(pValue, pName) ;
                break ;
            case "frontViewTextColour":
                StartActivity.gFrontViewTextColour = Common.toRGB(pValue, pName) ;
                break ;
            case "frontViewBackgroundColour":
                StartActivity.gFrontBackgroundColour = Common.toRGB(pValue, pName) ;
                break ;
            case "frontContinueBackgroundColour":
                StartActivity.gFrontContinueBackgroundColour = Common.toRGB(pValue, pName) ;
                break ;
            case "frontContinueTextColour":
                StartActivity.gFrontContinueTextColour = Common.toRGB(pValue, pName) ;
                break ;
            case "FrontImage1":
                StartActivity.gFrontImage1 = pValue ;
                break ;
            case "FrontImage2":
                StartActivity.gFrontImage2 = pValue ;
                break ;
            case "FrontImage3":
                StartActivity.gFrontImage3 = pValue ;
                break ;
            case "FrontImage4":
                StartActivity.gFrontImage4 = pValue ;
                break ;
            case "FrontImage5":
                StartActivity.gFrontImage5 = pValue ;
                break ;
            case "frontscreentype":
                StartActivity.gFrontScreenType = getIntFrom(pValue, 0) ;
                break ;
            case "fullname2":
                StartActivity.gAppFullName2 = pValue ;
                break ;
            case "FamilyButNoOfCols":
                StartActivity.gFamilyButNoOfCols = getIntFrom(pValue, 0) ;
                break ;
            case "frontWelcome1FontSize":
                    StartActivity.gFrontWelcome1FontSize = getIntFrom(pValue, 12) ;
                break;
            case "frontWelcome2FontSize":
                    StartActivity.gFrontWelcome2FontSize = getIntFrom(pValue, 12) ;
                break;
            case "frontWelcome3FontSize":
                    StartActivity.gFrontWelcome3FontSize = getIntFrom(pValue, 12) ;
                break;
            case "frontWelcome4FontSize":
                    StartActivity.gFrontWelcome4FontSize = getIntFrom(pValue, 12) ;
                break;
            case "fullname":
                StartActivity.gAppFullName = pValue ;
                break ;
            default:
                logger.warn("Unexpected name >"+pName+"< value >"+pValue+"<") ;
                break ;
        }
    }

    /**
     * Only the two tinting flags are stored; EnableIconTinting sets gEnableChoiceTinting. The
     * other names are accepted silently.
     */
    private void processLetterE(String pName, String pValue) {
        Logger  logger = new Logger(mClass, "procLetE") ;

        switch (pName) {
            case "enableTwitter":
                break;
            case "enableFacebook":
                break;
            case "EnableIconTinting":
                StartActivity.gEnableChoiceTinting = getBooleanFrom(pValue) ;
                break;
            case "EnablePushTinting":
                StartActivity.gEnablePushTinting = getBooleanFrom(pValue) ;
                break;
            case "enableFamilyLogin":
                break;
            case "enableCacheManagement":
                break ;
            case "EnablePrivateMsgs":
                break ;
            default:
                logger.warn("Unexpected name >"+pName+"< value >"+pValue+"<") ;
                break ;
        }
    }

    private void processLetterD(String pName, String pValue) {
        Logger logger = new Logger(mClass, "procLetD") ;

        switch (pName) {
            case "DefaultBgColour":
                StartActivity.gDefaultBgColour = Common.toRGB(pValue, pName) ;
                break ;
            case "DisableScenes":
                break ;
            case "DarkFamilyDocsScreen":                // not yet implemented
                break ;
            case "disclaimer":
                if (pValue != null) {
                    try {
                        // If conversion throws, gDisclaimer keeps whatever value it had before.
                        StartActivity.gDisclaimer = StrUtils.convertUTF8ToString(pValue) ;
                    } catch (Exception exc) {
                        logger.error("Exc: " + exc.getMessage() + " >" + pValue + "<") ;
                    }
                }
                break ;
            default:
                logger.warn("Unexpected name >"+pName+"< value >"+pValue+"<") ;
                break ;
        }
    }

    /**
     * Colours are converted with Common.toRGB; contact details are stored as plain strings.
     */
    private void processLetterC(String pName, String pValue) {
        Logger logger = new Logger(mClass, "procLetC") ;
        switch (pName) {
            case "ChoiceStyle2Bg1":
                StartActivity.gChoiceStyle2Bg1 = Common.toRGB(pValue, pName) ;
                break ;
            case "ChoiceStyle2Bg2":
                StartActivity.gChoiceStyle2Bg2 = Common.toRGB(pValue, pName);
                break;
            case "choiceViewBackgroundColour":
                StartActivity.gChoiceViewBackgroundColour = Common.toRGB(pValue, pName);
                break;
            case "choiceViewSummaryBackgroundColour":
                StartActivity.gChoiceViewSummaryBackgroundColour = Common.toRGB(pValue, pName);
                break;
            case "choiceViewTextColour":
                StartActivity.gChoiceViewTextColour = Common.toRGB(pValue, pName) ;
                break ;
            case "contactno":
                StartActivity.gAppContactPhoneNo = pValue ;
                break ;
            case "contactemail":
                StartActivity.gAppContactEmail = pValue ;
                break ;
            default:
                logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
                break;
        }
    }

    /**
     * appStyle falls back to 0. The two Allow flags are true only for the exact string "true".
     */
    private void processLetterA(String pName, String pValue) {
        Logger logger = new Logger(mClass, "procLetA") ;
        if (pName == null) {
            logger.error("Null Name") ;
        }
        else {
            switch (pName) {
                case "appStyle":
                    StartActivity.gAppStyle = getIntFrom(pValue, 0) ;
                    break;
                case "AppType":
                    break ;
                case "ApiBase":
                    StartActivity.gModelApiBase = pValue ;
                    break ;
                case "aboutustitle":
                    StartActivity.gAboutUsTitle = pValue ;
                    break ;
                case "aboutustext":
                    StartActivity.gAboutUsText = pValue ;
                    break ;
                case "AllowIconChange":
                    StartActivity.gAllowIconChange = getBooleanFrom(pValue) ;
                    break ;
                case "AllowMenuReorg":
                    StartActivity.gAllowMenuReorg  = getBooleanFrom(pValue) ;
                    break ;
                default:
                    logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<");
                    break;
            }
        }
    }

    private void processLetterU(String pName, String pValue) {
        Logger logger = new Logger(mClass, "procLetU") ;
        switch (pName) {
            case "UseT2Categories":
            case "UseCatStyle2":
                // Both names write the same flag, so when both are present the one handled last
                // decides.
                StartActivity.gUseT2Categories = getBooleanFrom(pValue) ;
                break ;
            case "UsePreRegistration":
                StartActivity.gUsePreRegistration = getBooleanFrom(pValue) ;
                break ;
            case "UseSearchBar":
                StartActivity.gUseSearchBar = getBooleanFrom(pValue) ;
                break ;
            case "UseModel8Contacts":
                StartActivity.gUseModel8Contacts = getBooleanFrom(pValue) ;
                // Only a true value marks model 8 for loading; false does not return it to
                // notUsed.
                if (StartActivity.gUseModel8Contacts) {
                    gModelStatus[MODEL8] = ModelStatus.load ;
                }
                break ;
            case "UsePushStyle2":
                StartActivity.gUsePushStyle2 = getBooleanFrom(pValue) ;
                break ;
            case "UpdateYourAppMessage":
                break ;
            case "UpdateBuild":
                StartActivity.gUpdateBuild = pValue ;
                break ;
            case "UseIM":
                // UseIM drives gUsePrivateMsgs, while the UsePrivateMsgs key itself is ignored
                // below.
                StartActivity.gUsePrivateMsgs = getBooleanFrom(pValue) ;
                break ;
            case "UsePicker":
                StartActivity.gUsePicker =  getBooleanFrom(pValue) ;
                break ;
            case "UseParentMsgs":
            case "UsePrivateMsgs":
                break ;
            default:
                logger.warn("Unexpected name >" + pName + "< value >" + pValue + "<") ;
                break;
        }
    }

    private void processLetterV(String pName, String pValue) {
        Logger logger = new Logger(mClass, "procLetV") ;
        switch (pName) {
            case "Version":
                // Uses the same "Version" string that loadAppDefaults parsed before this loop, so
                // both give the same number; bad input gives 0 in both.
                mDefaultsVersion = getIntFrom(pValue) ;
                break ;
            default:
                logger.warn("Unexpected name >"+pName+"< value >"+pValue+"<") ;
        }
    }

    /**
     * Only the in-memory number is cleared. The persisted ".ver" entry and mLoadedVersions keep
     * their values.
     */
    public void resetDefaultsVersion() {
        Logger logger = new Logger(mClass, "resetDefaultsVersion");
        mDefaultsVersion = 0 ;
        logger.info("Reset Defaults Version to zero") ;
    }

    /**
     * Returns true only when the JSON's schoolcode exactly equals pAppCode. A null argument or
     * JSON that does not parse gives false.
     */
    public static boolean isCorrectForAC(String pAppCode, String pJson) {
        Logger logger = new Logger(mClass, "isCorrectForAC") ;
        // Gets the supplied JSON, get the AC from it and compares it to supplied AC
        // NOTE Assume that Json is correct format
        boolean valid = false ;
        if (pAppCode == null) {
            logger.error("Null AC") ;
        }
        else if (pJson == null) {
            logger.error("Null JSON") ;
        }
        else {
            try {
                JSONObject object = new JSONObject(pJson) ;
                String jsonAC = object.optString("schoolcode") ;
                if ((jsonAC != null) && jsonAC.equals(pAppCode)) {
                    valid = true ;
                }
            }
            catch (Exception exc) {
                logger.error("Exc: " + exc.getMessage()) ;
            }
        }

        return  valid ;
    }

    /**
     * Returns true on every path, even when neither cache nor assets yield JSON. Callers must
     * judge success by the StartActivity fields it fills. Parsing runs in JSON key order, so a key
     * depending on another, such as shortname on schoolcode, sees whatever that order produced.
     */
    public boolean loadAppDefaults(String pAppCode) {
        Logger logger = new Logger(mClass, "loadAppDefaults");
        String fileName;
        String defaultsVersionStr = null ;
        // Dropping the menu items makes processKey rebuild all sixteen from this file alone.
        StartActivity.gMoMenuItems = null ;
        // This function sets Push if Picker Mode

        // for Picker get the push app Id
        if ((StartActivity.gRestapi != null) && Restapi.isPicker()) {
            String apiid = Data.getString(KEY_APIID) ;
            if ((apiid != null) && (apiid.trim().length() > 0)) {
                StartActivity.gPushAppId = Data.getString(KEY_APIID);
            }
        }

        fileName = "json/defaults.json";
        // Cache is tried first and assets second. Both lookups use StartActivity.gAppCode, not
        // pAppCode.
        String jsonstring = mCache.getFileAsString(StartActivity.gAppCode, fileName, SearchOrder.CHECKCACHEFIRST);
        if (jsonstring == null) {
            logger.error("Failed to load JSON from cache - try from Assets");
            jsonstring = mCache.getFileAsString(StartActivity.gAppCode, fileName, SearchOrder.LOADFROMASSETS);
        }
        if (jsonstring != null) {
            // Test the JSON string
            try {
                String keyname;
                char firstChar;
                String jsonValue ;
                // Test the JSON string
                JSONObject object = new JSONObject(jsonstring);
                JSONArray array = object.names();

                // parse the defaults
                String current_defaults_ac = object.optString("schoolcode");
                if (current_defaults_ac.trim().length() == 0) {
                    current_defaults_ac = Restapi.determineAppCode() ;
                    logger.error("AC from defaults is empty - default to that for package >" + current_defaults_ac + "<") ;
                }
                // now get the defaults version from the json object
                defaultsVersionStr = object.optString("Version") ;
                String loaded_version_str = getVersionFor("Version", current_defaults_ac);
                int defaults_vers = 0 ;
                try {
                    defaults_vers = Integer.parseInt(defaultsVersionStr);
                }
                catch (Exception exc) {
                    logger.error("Failed to parse >"+defaultsVersionStr+"< : "+exc.getMessage()) ;
                }
                int loaded_version = 0 ;
                if (loaded_version_str != null) {
                    try {
                        loaded_version = Integer.parseInt(loaded_version_str);
                    }
                    catch (Exception exc) {
                        logger.error("Failed to parse >"+loaded_version_str+"< : "+exc.getMessage()) ;
                    }
                }
                // optString never returns null, so this always runs. The version is persisted
                // under "appcode-defaults.json.ver" and recorded in mLoadedVersions, even when
                // empty.
                if (defaultsVersionStr != null) {
                    setVersionFor("defaults.json", defaultsVersionStr, current_defaults_ac) ;
                    mLoadedVersions.put("defaults.json", defaultsVersionStr) ;
                    mDefaultsVersion = defaults_vers ;
                }
                // go through the JSON looking for key's
                for (int ix = 0; ix < array.length(); ix++) {
                    keyname = array.optString(ix);
                    jsonValue = object.optString(keyname);
                    if (keyname != null) {
                        // The "key" prefix is tested first and case-sensitively, so "key3Url" goes
                        // to processKey. A key like "Key3Url" falls to the letter switch, which
                        // has no K case, and is ignored.
                        if (keyname.startsWith("key")) {
                            processKey(keyname, jsonValue);
                        } else {
                            // Letters with no case, such as B, G or K, are skipped without a log.
                            // An empty key name throws at charAt(0) and ends the loop.
                            firstChar = keyname.charAt(0);
                            switch (firstChar) {
                                case 'A':
                                case 'a':
                                    processLetterA(keyname, jsonValue);
                                    break;
                                case 'C':
                                case 'c':
                                    processLetterC(keyname, jsonValue);
                                    break;
                                case 'D':
                                case 'd':
                                    processLetterD(keyname, jsonValue);
                                    break;
                                case 'E':
                                case 'e':
                                    processLetterE(keyname, jsonValue);
                                    break;
                                case 'F':
                                case 'f':
                                    processLetterF(keyname, jsonValue);
                                    break;
                                case 'I':
                                case 'i':
                                    processLetterI(keyname, jsonValue);
                                    break;
                                case 'L':
                                case 'l':
                                    processLetterL(keyname, jsonValue);
                                    break;
                                case 'M':
                                case 'm':
                                    processLetterM(keyname, jsonValue);
                                    break;
                                case 'N':
                                case 'n':
                                    processLetterN(keyname, jsonValue);
                                    break;
                                case 'P':
                                case 'p':
                                    processLetterP(keyname, jsonValue);
                                    break;
                                case 'S':
                                case 's':
                                    processLetterS(keyname, jsonValue);
                                    break;
                                case 'T':
                                case 't':
                                    processLetterT(keyname, jsonValue);
                                    break;
                                case 'U':
                                case 'u':
                                    processLetterU(keyname, jsonValue);
                                    break;
                                case 'V':
                                case 'v':
                                    processLetterV(keyname, jsonValue);
                                    break;
                                case 'W':
                                case 'w':
                                    processLetterW(keyname, jsonValue);
                                    break;

                            }
                        }
                    } else
                        logger.info("Missing name for entry " + ix);
                }
            } catch (Exception exc) {
                // Any exception stops the remaining keys, but the menu pairing and the app code
                // fallback below still run on what was set so far.
                logger.error("Exc: "+exc.getMessage()) ;
            }
        }
        else {
            logger.error("Failed to load JSON") ;
        }

        // Remove 3rd item for this app
        if ("s-dungannon-st-patricks-academy".equals(StartActivity.gAppCode)) {
            logger.info("Remove row 3") ;
            if (StartActivity.gMoMenuItems != null) {
                StartActivity.gMoMenuItems.removeElementAt(2);
            }
        }

        // Set the menuitem buttontypes
        MoMenuItem menuitem ;
        // Titled items are paired into rows. A double item fills a row, and single items alternate
        // left and right. For titled items S, D, S, S, S the types are LEFT, DOUBLE, LEFT, RIGHT,
        // LEFT. Untitled items are skipped, not counted and get no type.
        boolean isSingle = true ;
        // Find the number of menu items
        StartActivity.gNoOfMenuItems = 0 ;
        if (StartActivity.gMoMenuItems != null) {
            for (int idx = 0; idx < StartActivity.gMoMenuItems.size(); idx++) {
                menuitem = StartActivity.gMoMenuItems.get(idx);
                if ((menuitem.getTitle() != null) && (menuitem.getTitle().trim().length() > 0)) {
                    StartActivity.gNoOfMenuItems++;
                    if (menuitem.isDouble()) {
                        menuitem.setButType(MoMenuItem.ButType.BUT_DOUBLE);
                        isSingle = true;
                    } else if (isSingle) {
                        menuitem.setButType(MoMenuItem.ButType.BUT_LEFT);
                        isSingle = false;
                    } else {
                        menuitem.setButType(MoMenuItem.ButType.BUT_RIGHT);
                        isSingle = true;
                    }
                }
            }
        }
// FinalSafeGuard - No AppCode set, then default to the package AppCode
        if ((StartActivity.gAppCode == null) || (StartActivity.gAppCode.trim().length() == 0)) {
            if (StartActivity.gRestapi != null) {
                StartActivity.gAppCode = Restapi.determineAppCode() ;
            }
            logger.warn("FinalSafeGuard AC is null - default to package AC >"+StartActivity.gAppCode+"<") ;
        }
        logger.info("[" + StartActivity.gAppCode + "] === DEFAULTS ver: " + defaultsVersionStr + " LOADED ==== "+StartActivity.gNoOfMenuItems+" buttons") ;
        return true ;
    }

    /**
     * Validates without side effects on StartActivity menu state. The JSON must carry a
     * schoolcode, a Version that parses to a non-zero number, and key items whose button index is
     * in range. The menu count only changes the log line; the result is still true.
     */
    public static boolean isValidDefaults(String pJson, String pAppCodeOld) {
        // Checks that the supplied JSON has an AC, a non zero version and valid key items
        // NOTE Assume that Json is correct format
        Logger logger = new Logger(mClass, "isValidDefs") ;
        String keyname ;
        String jsonValue ;
        char firstChar ;
        String version ;

        // Scratch items, so that validation never touches StartActivity.gMoMenuItems.
        Vector<MoMenuItem> menuitems = new Vector<MoMenuItem>() ;
        MoMenuItem menuitem ;
        for (int idx = 0; idx < 16; idx++) {
            menuitem = new MoMenuItem();
            menuitems.add(menuitem);
        }

        boolean isvalid = false ;
        if (pJson == null) {
            logger.error("[" + StartActivity.gAppCode + "] Json is empty") ;
        }
        else if (pJson != null) {
// run through the json, determine that everything OK and theres a version no
            try {
                JSONObject object = new JSONObject(pJson);
                // The null default here, unlike plain optString, lets a missing schoolcode be
                // detected.
                String json_ac = object.optString("schoolcode", null);
                // A missing schoolcode gives null here and fails. pAppCodeOld is not used for any
                // comparison.
                if (json_ac == null) {
                    logger.error("[" + StartActivity.gAppCode + "] no appcode/schoolcode found in json >" + StrUtils.getSubStr(pJson, 128) + "<") ;
                    return false ;
                }
                // A missing Version comes back as "", which fails parseInt in the next block and
                // returns false.
                version = object.optString("Version") ;
                if (version == null) {
                    logger.error("[" + StartActivity.gAppCode + "] no version found in json>" + StrUtils.getSubStr(pJson, 128) + "<") ;
                    return false ;
                }
                else {
                    int verno = 0 ;
                    try {
                        verno = Integer.parseInt(version);
                    }
                    catch (Exception exc) {
                        logger.error("[" + StartActivity.gAppCode + "] Version - Failed to parse >"+version+"< : "+exc.getMessage()) ;
                        return false ;
                    }
                    // "0", or "00", is rejected even though it parses.
                    if (verno == 0) {
                        logger.error("[" + StartActivity.gAppCode + "] zero version found in json >" + StrUtils.getSubStr(pJson, 128) + "<") ;
                        return false ;
                    }
                }
                // parse the defaults
                JSONArray array = object.names();
                // go through the JSON looking for key's
                for (int ix = 0; ix < array.length(); ix++) {
                    keyname = array.optString(ix);
                    jsonValue = object.optString(keyname) ;
                    // Only "key" entries are checked. Other settings are not validated here.
                    if ((keyname != null) && (keyname.startsWith("key"))) {
                        if (! isValidKeyItem(keyname, jsonValue, menuitems)) {
                            logger.warn("[" + StartActivity.gAppCode + "] Invalid Key Item >" + keyname + "< value >" + jsonValue + "<") ;
                            return false ;
                        }
                    }
                }
                int validMenus = 0 ;
                // Follow through and count menu items
                for (int idx = 0 ; idx < menuitems.size() ; idx++) {
                    menuitem = menuitems.get(idx) ;
                    if ((menuitem.getTitle() != null) && (menuitem.getTitle().trim().length() > 0)) {
                        validMenus ++ ;
                    }
                }
                logger.info("[" + StartActivity.gAppCode + "] No of menu items "+validMenus) ;
                // Four or more titled items are logged as valid; three or fewer as invalid.
                if (validMenus > 3) {
                    logger.info("[" + StartActivity.gAppCode + "] === DEFAULTS ver: " + version + " is Valid with " + validMenus + " buttons");
                }
                else {
                    logger.warn("[" + StartActivity.gAppCode + "] === DEFAULTS ver: " + version + " is INVALID with " + validMenus + " buttons");
                }
                return true ;
            }
            catch (Exception exc) {
                // Unparsable JSON, or a key shorter than five characters, ends here and returns
                // false through isvalid.
                logger.error("[" + StartActivity.gAppCode + "] Exc: "+exc.getMessage()+"< Json >"+StrUtils.getSubStr(pJson, 128)+"<") ;
            }
        }
        else {
            logger.error("[" + StartActivity.gAppCode + "] Failed to load JSON "+StrUtils.getSubStr(pJson, 128)) ;
        }
        return isvalid ;
    }

    public void applyUpdates(String pJson, String pAppCode) {
        // Picks up the update.json,
        // Goes through json for each record
        // extracts filename and version
        //      compares with the version from the last load
        //      if different and newer, marks the model for loading
        Logger logger = new Logger(mClass, "applyUpdates") ;
        JSONObject jrec ;

        if (pJson == null) {
            logger.error("[" + pAppCode + "] No JSON") ;
        }
        else {
            if (pJson.trim().length() == 0) {
                logger.warn("[" + pAppCode + "] empty json") ;
            } else {
                String version;
                String name;
                JSONArray updatelist;
                try {
                    // Test the JSON string
                    JSONObject object = new JSONObject(pJson);
                    // getJSONArray throws when "updates" is missing or not an array, so that case
                    // reaches the catch below rather than the null branch.
                    updatelist = object.getJSONArray("updates");
                    if (updatelist != null) {
                        for (int ix = 0; ix < updatelist.length(); ix++) {
                            jrec = updatelist.getJSONObject(ix);
                            if (jrec == null) {
                                logger.error(ix + " entry has Null JREC");
                            } else {
                                // Each record names a bare file and its version, e.g. name
                                // "newsletters.json" and version "7".
                                name = jrec.optString("name");
                                version = jrec.optString("version");
                                if ((name != null) && (version != null)) {
// Just test against unparsed strings
                                    String lastver = mLoadedVersions.get(name);
                                    String currver = getVersionFor(name, pAppCode);
                                    // An update whose version string matches what this run already
                                    // loaded is skipped without reading the persisted version.
                                    if ((lastver == null) || (! lastver.equals(version))) {
                                        // The prefix makes the name match gModelNames, e.g.
                                        // "newsletters.json" becomes "json/newsletters.json" and
                                        // maps to index 2.
                                        name = "json/"+name ;
                                        // Only mark for load if the new version is higher than the one loaded
                                        int modelIndex = getModelIndex(name) ;
                                        boolean trigger = false ;
                                        // With no persisted version the model is reloaded.
                                        // Otherwise it is reloaded only if newer: stored "5" and
                                        // update "7" triggers, stored "7" and update "5" does not.
                                        if ((currver == null) || (currver.length() == 0)) {
                                            trigger = true ;
                                        }
                                        else {
                                            // A non-numeric version in either string counts as 0,
                                            // so the remaining update entries are still checked.
                                            int urlversion = getIntFrom(version);
                                            int cacheversion = getIntFrom(currver);
                                            trigger = (urlversion > cacheversion) ;
                                        }
                                        // Names with no model index are skipped. Entries still
                                        // notUsed are left alone, so an update never switches on a
                                        // model the app does not use.
                                        if (trigger && (modelIndex > -1) && (gModelStatus[modelIndex] != ModelStatus.notUsed)) {
                                               gModelStatus[modelIndex] = ModelStatus.load;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        logger.error("[" + pAppCode + "] Updates is null");
                    }
                } catch (Exception exc) {
                    logger.error("[" + pAppCode + "] Failed to parse: " + exc.getMessage() + " json > " + pJson + "<") ;
                    exc.printStackTrace() ;
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match, so "True" is false. A null value throws NullPointerException;
     * values from optString are never null.
     */
    private boolean getBooleanFrom(String pValue) {
        return pValue.equals("true") ;
    }

    /**
     * Gives 0 for any parse failure. No trimming is done, so " 5" also gives 0.
     */
    private int getIntFrom(String pValue) {
        Logger logger = new Logger(mClass, "getIntFrom") ;
        int retval = 0 ;
        try {
            retval = Integer.parseInt(pValue) ;
        }
        catch (Exception exc) {
            logger.error("Parse Exc: "+exc.getMessage()+" >"+pValue+"<") ;
        }
        return retval ;
    }

    /**
     * -1 marks failure, so empty, null, unparsable or literally "-1" all give pDefault. Examples:
     * ("", 12) gives 12, ("-1", 4) gives 4 and ("20", 12) gives 20. Only the blank check trims, so
     * " 7 " fails to parse and gives the default.
     */
    private int getIntFrom(String pValue, int pDefault) {
        Logger logger = new Logger(mClass, "getIntFrom") ;
        int retval = -1 ;
        if ((pValue != null) && (pValue.trim().length() > 0)) {
            try {
                retval = Integer.parseInt(pValue);
            } catch (Exception exc) {
                logger.error("Parse Exc: " + exc.getMessage() + " >" + pValue + "<");
            }
        }
        return (retval != -1) ? retval : pDefault ;
    }

    /**
     * Key is app code, dash, name, then ".ver". For example app "abc" and name "aboutus.json" give
     * "abc-aboutus.json.ver". setVersionFor writes the same key.
     */
    private String getVersionFor(String pName, String pAppCode) {
        return Common.loadStringUsingKey(pAppCode+"-"+pName+".ver") ;
    }

    private void setVersionFor(String pName, String pVersion, String pAppCode) {
        Common.saveStringUsingKey(pAppCode+"-"+pName+".ver", pVersion) ;
    }

    /**
     * "both", null, "" and any unknown value give 0; "text" gives 1 and "icon" gives 2.
     */
    private int getShowType(String pShow) {

        int retval = 0 ;
        if (pShow == null) {
            retval = 0 ;
        }
        else {
            if (pShow.equals("both")) {
                retval = 0 ;
            }
            else if (pShow.equals("text")) {
                retval = 1 ;
            }
            else if (pShow.equals("icon")) {
                retval = 2 ;
            }
        }
        return retval  ;
    }

    public String prepare(String pObjectUrl, String pFullDir, boolean pDownload) {
        // Builds the full url for an object, optionally requesting its download to the cache
        Logger      logger = new Logger(mClass, "prep") ;
        String url = null ;
        boolean    httppresent = false ;
        if (pObjectUrl == null) {
            logger.info("objectUrl is null") ;
        }
        else {
            // Check to see if already a url
            httppresent = (pObjectUrl.startsWith("http://") || pObjectUrl.startsWith("app://") || pObjectUrl.startsWith("https://")) ;
            if ((pFullDir != null) && (pFullDir.trim().length() > 0) && (! httppresent)) {
                if (pFullDir != null) {
                    url = pFullDir + "/" + pObjectUrl ;
                }
            }
            else {
                url = pObjectUrl ;
            }
            // The cache request is made before the server root is added, so a relative object is
            // requested as "news/doc.pdf" rather than as the full URL.
            if (pDownload) {
                logger.info("download requested for >"+pObjectUrl+"<") ;
                mCache.loadToCache(StartActivity.gAppCode, url, false, 0L, url, null) ;
            }
            // Final alteration of url
            if (! httppresent) {
                // prefix with the server root
                if (StartActivity.gServerRoot == null) {
                    logger.error("StartActivity.gServerRoot is null");
                    return null;
                } else {
                    if (StartActivity.gServerRoot.endsWith("/")) {
                        url = StartActivity.gServerRoot + url;
                    } else {
                        url = StartActivity.gServerRoot + "/" + url;
                    }
                }
            }
        }
        return url ;

    }

    /**
     * Mirrors gModelNames except that MODELDYN has no case. That index, and any unknown one, gives
     * "".
     */
    public static String getModelName(int pModelIndex) {
        String modelName = "" ;
        switch (pModelIndex) {
            case MODEL1ABOUTUS:
                modelName = "json/aboutus.json" ;
                break ;
            case MODEL2STUDENTCHOICES:
                modelName = "json/studentchoices.json" ;
                break ;
            case MODEL3NEWSLETTER:
                modelName = "json/newsletters.json" ;
                break ;
            case MODEL4PUBLICATIONS:
                modelName = "json/publications.json" ;
                break ;
            case MODEL5TRANSPORT:
                modelName = "json/buses.json" ;
                break ;
            case MODEL6SUPPORTLINKS:
                modelName = "json/supportlinks.json" ;
                break ;
            case MODEL7REFLECTIONS:
                modelName = "json/prayers.json" ;
                break ;
            case MODEL8:
                modelName = "json/model8.json" ;
                break ;
            case MODEL9:
                modelName = "json/model9.json" ;
                break ;
            case MODEL10:
                modelName = "json/model10.json" ;
                break ;
            case MODEL11:
                modelName = "json/model11.json" ;
                break ;
            case MODEL12:
                modelName = "json/model12.json" ;
                break ;
            case MODELDEFAULTS:
                modelName = "json/defaults.json" ;
                break ;
            case MODELUPDATES:
                modelName = "json/updates.json" ;
                break ;
            default:
                break ;
        }
        return modelName ;
    }

    /**
     * Recursive. Items of levelN may hold a "level(N+1)" array of children, so a level1 item's
     * children are read from "level2" and theirs from "level3". An exception stops the rest of
     * this array but keeps links already added. It is caught within this call, so the parent still
     * attaches the partial child list.
     */
    private void parseFor(JSONArray pMO, Vector<Link> pLinks, String pFullDir, int pLevelIx, String pMyDescription) {
        Logger logger = new Logger(mClass, "parseFor") ;
        Link link ;
        Vector<Link>    links ;
        try {
            // parsing the Groups in this Folder
            for (int ix = 0; ix < pMO.length(); ix++) {

                // extract the item fields from the JSON
                JSONObject mo = pMO.getJSONObject(ix);
                // Any non-empty value other than "false" disables the item, e.g. "true" or "yes".
                // A missing key gives "" and leaves it enabled.
                boolean disabled = !StrUtils.isEmpty(mo.optString("disabled")) && !mo.optString("disabled").equals("false");
                if (! disabled) {
                    int showType = getShowType(mo.optString("show"));
                    String rawUrl = mo.optString("url");
                    String objectUrl ;
                    if (!StrUtils.isEmpty(rawUrl)) {
                        objectUrl = prepare(rawUrl, pFullDir, false);
                    }
                    else {
                        objectUrl = null ;
                    }
                    // Calendar items get no icon URL even when an icon is given.
                    boolean calendar = mo.optString("Calendar").equals("true");
                    String rawIcon = mo.optString("icon");
                    String iconUrl ;
                    if (!calendar && (rawIcon != null) && !StrUtils.isEmpty(rawIcon)) {
                        iconUrl = prepare(rawIcon, pFullDir, false);
                    } else {
                        iconUrl = null;
                    }
                    boolean leaf = mo.optString("leaf").equals("true");

                    // Create the link url to only include the full directory
                    String linkurl = rawUrl;
                    String linkicon = rawIcon;
                    if ((pFullDir != null) && (pFullDir.trim().length() > 0)) {
                        linkurl = pFullDir.trim() + "/" + linkurl;
                        linkicon = pFullDir.trim() + "/" + linkicon;
                    }
                    // save the Link
                    long fileSize;
                    String fileSizeStr = mo.optString("filesize");
                    if (!StrUtils.isEmpty(fileSizeStr)) {
                        try {
                            fileSize = Long.parseLong(fileSizeStr);
                        } catch (Exception exc) {
                            fileSize = 0;
                            logger.error("filesize parse Exc: " + exc.getMessage());
                        }
                    } else {
                        fileSize = 0;
                    }
                    // Unparsable user types are logged and stored as 0, as for a missing value.
                    int usertypes;
                    String userTypesStr = mo.optString("usertypes");
                    if (!StrUtils.isEmpty(userTypesStr)) {
                        try {
                            usertypes = Integer.parseInt(userTypesStr);
                        } catch (Exception exc) {
                            usertypes = 0;      // Ignored
                            logger.error("Usertypes parse Exc: " + exc.getMessage());
                        }
                    } else {
                        usertypes = 0;
                    }
                    int nextLevel = pLevelIx + 1;
                    JSONArray subLevel = mo.optJSONArray("level" + nextLevel);

                    link = new Link(mo.optString("name"), iconUrl, objectUrl, null, showType, fileSize, linkicon, linkurl, usertypes, pMyDescription);
                    if (leaf) {
                        link.setLeaf(true);
                    }
                    if (calendar) {
                        link.setCalendar(true);
                    }
                    String text = mo.optString("text") ;
                    if ((text != null) && (text.trim().length() > 0)) {
                        link.setText(text.trim()) ;
                    }
                    // A leaf with no sub-level keeps null links rather than an empty vector, so
                    // readers must check for null.
                    links = null;
                    if (subLevel != null) {
                        links = new Vector<Link>();
                        parseFor(subLevel, links, pFullDir, nextLevel, null);	// NO desc needed for Sub Menus
                    }
                    link.setLinks(links);
                    pLinks.addElement(link);
                }
            }
        }
        catch (Exception exc) {
            logger.error("Exc: "+exc.getMessage()) ;
            exc.printStackTrace() ;
        }
    }

    /**
     * Returns the file's version number, or 0 when the file is not found, the JSON is invalid or
     * the version is not numeric; on failure pLinks stays empty. The cache lookup uses
     * StartActivity.gAppCode, while pAppCode only keys the persisted version.
     */
    int loadFrom(String pAssetJson, Vector<Link> pLinks, String pAppCode) {
        Logger logger = new Logger(mClass, "loadFrom") ;
        String		jsonstring ;
        String		version ;
        // Get the Details from the json

        jsonstring = mCache.getFileAsString(StartActivity.gAppCode, pAssetJson, SearchOrder.CHECKCACHEFIRST) ;
        if ( jsonstring == null) {
            logger.error("Failed to load JSON for >"+pAssetJson+"<") ;
            return 0;
        }
        else {
            try {
                String  description ;
                // Test the JSON string
                JSONObject object = new JSONObject(jsonstring);

                version = object.optString("Version");
                description = object.optString("desc");
                String alternate = object.optString("Desc");
                // Falls back to "Desc" when "desc" is missing or blank; the result is attached to
                // each top-level link only.
                if ((description == null) || (description.trim().length() == 0)) {
                    description = alternate ;
                }
                int vernum = 0;
                if (version != null) {
                        // The version is saved even when it is empty or non-numeric. applyUpdates
                        // then counts an empty stored version as missing and a non-numeric one as 0.
                        setVersionFor(StrUtils.lastPathComponent(pAssetJson), version, pAppCode);
                    // Keyed by the bare file name, e.g. "json/aboutus.json" is recorded as
                    // "aboutus.json", which is the form applyUpdates receives.
                    mLoadedVersions.put(StrUtils.lastPathComponent(pAssetJson), version);
                    try {
                        vernum = Integer.parseInt(version);
                    } catch (Exception exc) {
                        logger.error("Int Parse exc: " + exc.getMessage());
                    }
                }
// parsing the Groups in this Folder
                String  shortDirectory = object.optString("folder") ;
                JSONArray level1 = object.optJSONArray("level1");
                if (level1 != null) {
                    parseFor(level1, pLinks, shortDirectory, 1, description);
                } else {
                    logger.warn("no level1 in " + pAssetJson);
                }
                return vernum;
            } catch (Exception exc) {
                logger.error(pAssetJson + " Exc: " + exc.getMessage());
            }
        }
        return 0;
    }

    /**
     * Same parse as loadFrom but on supplied JSON. pName is used as given for the version keys,
     * and there is no "Desc" fallback.
     */
    int loadFromString(String pJson, String pName, Vector<Link> pLinks, String pAppCode) {
        Logger logger = new Logger(mClass, "loadFromString") ;
        String		version ;

        int retVal = 0 ;
        if (pJson == null) {
            logger.error("JSON is empty") ;
        }
        else {
            try {
                // Test the JSON string
                JSONObject object = new JSONObject(pJson);
                version = object.optString("Version");
                String description = object.optString("desc") ;
                logger.info(" === load "+pName+" Version "+version+" Desc >"+description+"<") ;

                int vernum = 0;
                if (version != null) {
                        setVersionFor(pName, version, pAppCode);
                    mLoadedVersions.put(pName, version);
                    try {
                        vernum = Integer.parseInt(version);
                    } catch (Exception exc) {
                        logger.error("Int Parse exc: " + exc.getMessage());
                    }
                }
// parsing the Groups in this Folder
                String  shortDirectory = object.optString("folder") ;
                JSONArray level1 = object.optJSONArray("level1");
                if (level1 != null) {
                    parseFor(level1, pLinks, shortDirectory, 1, description);
                } else {
                    logger.warn("no level1 in json");
                }
                retVal = vernum ;
            } catch (Exception exc) {
                logger.error("Exc: " + exc.getMessage());
            }
        }
        return retVal ;
    }

    /**
     * gDynamicModel is always replaced, with an empty vector when the JSON is null or invalid, and
     * the returned version is then 0.
     */
    public int loadDynamicModel(String pJson, String pName, String pAppCode) {
        // Loads the dynamic model from the supplied JSON
        Logger logger = new Logger("Model", "loadDynamicModel") ;

        Vector<Link>		links ;
        links = new Vector<>() ;
        mDynamicVersion = loadFromString(pJson, pName, links, pAppCode) ;
        StartActivity.gDynamicModel = links ;
        logger.info("Key >" + pName + "< return version " + mDynamicVersion);
        return mDynamicVersion ;
    }

    public void loadModel1AboutUs() {
        Logger logger = new Logger("Model", "loadModel1-AboutUs") ;
        // load and loaded both reparse from the cache, so calling this again rebuilds the vector.
        // notUsed leaves gModel1AboutUs as it was.
        switch (gModelStatus[MODEL1ABOUTUS]) {
            case notUsed:
                logger.warn("Unexpected model load Request");
                break ;
            case load:
            case loaded:
                Vector<Link> aboutus ;
                aboutus = new Vector<>() ;
                mModel1Version = loadFrom("json/aboutus.json", aboutus, StartActivity.gAppCode) ;
                StartActivity.gModel1AboutUs = aboutus ;
                break ;
        }
    }

    /**
     * Same pattern as loadModel1AboutUs for the student choices model.
     */
    private void loadModel2StudentChoices() {
        Logger logger = new Logger("Model", "loadModel2-StudentChoices") ;
        switch (gModelStatus[MODEL2STUDENTCHOICES]) {
            case notUsed:
                logger.warn("Unexpected model load Request");
                break ;
            case load:
            case loaded:
                Vector<Link> sc ;
                sc = new Vector<>() ;
                mModel2Version = loadFrom("json/studentchoices.json", sc, StartActivity.gAppCode) ;
                StartActivity.gModel2StudentChoices = sc ;
                break ;
        }
    }

    /**
     * Same pattern as loadModel1AboutUs for the newsletters model.
     */
    private void loadModel3Newsletter() {
        Logger logger = new Logger("Model", "loadModel3-NewsLetters") ;
        switch (gModelStatus[MODEL3NEWSLETTER]) {
            case notUsed:
                logger.warn("Unexpected model load Request");
                break ;
            case load:
            case loaded:
                Vector<Link> newsletters ;
                newsletters = new Vector<>() ;
                mModel3Version = loadFrom("json/newsletters.json", newsletters, StartActivity.gAppCode);
                StartActivity.gModel3Newsletter = newsletters ;
                break ;
        }
    }

    /**
     * Same pattern as loadModel1AboutUs for the publications model.
     */
    private void loadModel4Publications() {
        Logger logger = new Logger("Model", "loadModel4-publications") ;
        switch (gModelStatus[MODEL4PUBLICATIONS]) {
            case notUsed:
                logger.warn("Unexpected model load Request");
                break ;
            case load:
            case loaded:
                Vector<Link> publications ;
                publications = new Vector<>() ;
                mModel4Version = loadFrom("json/publications.json", publications, StartActivity.gAppCode);
                StartActivity.gModel4Publications = publications ;
                break ;
        }
    }

    /**
     * Same pattern as loadModel1AboutUs for the model kept in json/buses.json.
     */
    private void loadModel5Buses() {
        Logger logger = new Logger("Model", "loadModel5-transport") ;
        switch (gModelStatus[MODEL5TRANSPORT]) {
            case notUsed:
                logger.warn("Unexpected model load Request");
                break ;
            case load:
            case loaded:
                Vector<Link> buses ;
                buses = new Vector<>() ;
                mModel5Version = loadFrom("json/buses.json", buses, StartActivity.gAppCode) ;
                StartActivity.gModel5Buses = buses ;
                break ;
        }
    }

    /**
     * Same pattern as loadModel1AboutUs for the support links model.
     */
    private void loadModel6SupportLinks() {
        Logger logger = new Logger("Model", "loadModel6-SupportLinks") ;
        switch (gModelStatus[MODEL6SUPPORTLINKS]) {
            case notUsed:
                logger.warn("Unexpected model load Request");
                break ;
            case load:
            case loaded:
                Vector<Link> supportlinks ;
                supportlinks = new Vector<>() ;
                mModel6Version = loadFrom("json/supportlinks.json", supportlinks, StartActivity.gAppCode) ;
                StartActivity.gModel6Supportlinks = supportlinks ;
                break ;
        }
    }

    private void loadModel7Prayers() {
        Logger logger = new Logger("Model", "loadModel7-reflections") ;
        switch (gModelStatus[MODEL7REFLECTIONS]) {
            case notUsed:
                logger.warn("Unexpected model load Request");
                break ;
            case load:
            case loaded:
                Vector<Link> reflections ;
                reflections = new Vector<>() ;
                // This model records its version in two fields, mPrayersVersion and
                // mModel7Version.
                mPrayersVersion = loadFrom("json/prayers.json", reflections, StartActivity.gAppCode) ;
                mModel7Version = mPrayersVersion ;
                StartActivity.gModel7Reflections = reflections ;
                break ;
        }
    }

    /**
     * Same pattern as loadModel1AboutUs; besides menu Type keys and updates, the UseModel8Contacts
     * key can mark this model for loading.
     */
    private void loadModel8() {
        Logger logger = new Logger("Model", "loadModel8") ;
        switch (gModelStatus[MODEL8]) {
            case notUsed:
                logger.warn("Unexpected model load Request");
                break ;
            case load:
            case loaded:
                Vector<Link> m8 ;
                m8 = new Vector<>() ;
                mModel8Version = loadFrom("json/model8.json", m8, StartActivity.gAppCode) ;
                StartActivity.gModel8 = m8 ;
                break ;
        }
    }
    
    /**
     * Same pattern as loadModel1AboutUs for json/model9.json.
     */
    private void loadModel9() {
        Logger logger = new Logger("Model", "loadModel9") ;
        switch (gModelStatus[MODEL9]) {
            case notUsed:
                logger.warn("Unexpected model load Request");
                break ;
            case load:
            case loaded:
                Vector<Link> m9 ;
                m9 = new Vector<>() ;
                mModel9Version = loadFrom("json/model9.json", m9, StartActivity.gAppCode) ;
                StartActivity.gModel9 = m9 ;
                break ;
        }
    }

    /**
     * Same pattern as loadModel1AboutUs for json/model10.json.
     */
    private void loadModel10() {
        Logger logger = new Logger("Model", "loadModel10") ;
        switch (gModelStatus[MODEL10]) {
            case notUsed:
                logger.warn("Unexpected model load Request");
                break ;
            case load:
            case loaded:
                Vector<Link> m10 ;
                m10 = new Vector<>() ;
                mModel10Version = loadFrom("json/model10.json", m10, StartActivity.gAppCode) ;
                StartActivity.gModel10 = m10 ;
                break ;
        }
    }

    /** Loads model 11 or 12 as loadModel10 loads model10; a notUsed model keeps pCurrent. */
    private Vector<Link> loadModelN(int pIdx, Vector<Link> pCurrent) {
        if (gModelStatus[pIdx] == ModelStatus.notUsed) {
            new Logger("Model", "loadModelN").warn("Unexpected model load Request");
            return pCurrent ;
        }
        Vector<Link> m = new Vector<>() ;
        int version = loadFrom(gModelNames[pIdx], m, StartActivity.gAppCode) ;
        // Any index other than MODEL11 records its version in mModel12Version.
        if (pIdx == MODEL11) mModel11Version = version ; else mModel12Version = version ;
        return m ;
    }

    /**
     * Progress below 100 is ignored. For a completed reference such as "abc-newsletters.json", the
     * text after the last '-', here "newsletters.json", goes through
     * StrUtils.stringByDeletingPathExtension to applyModel, whose cases are bare names like
     * "newsletters". A reference with no '-' is only logged.
     */
    @Override
    public void eventReceived(int pProgress, String pReference, String pFailMessage) {
        // Only a completed download (pProgress == 100) is acted on
        Logger logger = new Logger(mClass, "eventRcv") ;
        if (pReference == null) {
            logger.error("Reference is null, pProgress "+pProgress) ;
        }
        else if (pProgress == 100) {
            int lastdash = pReference.lastIndexOf('-') ;
            if (lastdash != -1) {
                applyModel(StrUtils.stringByDeletingPathExtension(pReference.substring(lastdash + 1)), true) ; // this should set the Model status from download
            }
            else {
                logger.warn("Unexpected reference format >" + pReference + "<") ;
            }
        }
    }
}
