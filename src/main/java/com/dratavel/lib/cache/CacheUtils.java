package com.dratavel.lib.cache;

import android.content.Context;
import android.os.Environment;

import com.dratavel.edu.Notification;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.Restapi;
import com.dratavel.lib.utils.DU;
import com.dratavel.lib.utils.Filename;
import com.dratavel.lib.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

public class CacheUtils
{
//  Message id reserved for the blog entry within the messages list

  public static final long BLOGMSGID = 2000000000000L;

  private static final String mClass = "CU";

//

  private static Map.Entry<Long, Notification> mCurrentEntry;

  private static NavigableMap< Long, Notification > mNotifications;
  private static final Object mNotificationLocks = new Object();

  private static boolean mUseExternalStorage = false;

  private static String mCacheRoot;
  private static String mCacheDirPath;

//

//******************************************************************************
//******************************************************************************
//******************************************************************************
//   P U B L I C    M E T H O D S
//******************************************************************************
//******************************************************************************
//******************************************************************************

  public static boolean isExternalStorageWritable()
  {
    boolean ok = false;
    String state = Environment.getExternalStorageState();
    if ( Environment.MEDIA_MOUNTED.equals ( state ) )
    {
      ok = true;
    }
    return ok;
  }

//

  public static boolean isExternalStorageReadable()
  {
    boolean ok = false;
    String state = Environment.getExternalStorageState();
    if ( Environment.MEDIA_MOUNTED.equals ( state ) ||
         Environment.MEDIA_MOUNTED_READ_ONLY.equals ( state ) )
    {
      ok = true;
    }
    return ok;
  }

//

  public static String getFullyQualifiedKey ( String pAppCode, String pKey )
  {
    // A key ending in .json or containing "http" is returned unchanged. Any other key is prefixed
    // with the server root when one is set, and pAppCode is not used.
    String ans = pKey;
    if ( ans.endsWith ( ".json" ) )
    {
      return ans;
    }
    if ( ans.contains ( "http" ) )
    {
      return ans;
    }
    if ( StartActivity.gServerRoot != null )
    {
      ans = Utils.addTrailingSlash ( StartActivity.gServerRoot ) + ans;
    }
    return ans;
  }

  /*
   *  Return the Cache root path. In reality this is the absolute pathname of
   *  either the external or internal storage and the root directory for our app.
   *
  */

  public static String getCacheRoot()
  {
    return mCacheRoot;
  }

//******************************************************************************
//******************************************************************************
//******************************************************************************
//   P R I V A T E    M E T H O D S
//******************************************************************************
//******************************************************************************
//******************************************************************************

  private static String initCacheRoot ( String pShortDirName )
  {

    String ans = null;
    Context ctx = null;
    File CacheDirFS = null;

    Logger logger = new Logger ( mClass, "initCR" );
    if ( mUseExternalStorage )
    {
      CacheDirFS = Environment.getExternalStorageDirectory();
      // External storage adds the short directory name under the storage root, and the directory
      // is created if it is absent. The returned root, however, is the storage root without that
      // directory.
      mCacheDirPath = CacheDirFS.getAbsolutePath() + Utils.addLeadingSlash ( pShortDirName );
      File cacheDir = new File ( mCacheDirPath );
      boolean exists = cacheDir.exists();
      if (  ! exists )
      {

        exists = cacheDir.mkdirs();

      }
      if ( exists == false )
      {

        logger.error ( "Failed to create >" + mCacheDirPath + "<" );
        // Returning null leaves mCacheRoot null, so the next getCachePathname call tries again.
        return ans;

      }
    }
    else
    {

      ctx = Utils.getContext();
      if ( ctx == null )
      {

        logger.error ( "Context not set" );
        return ans;

      }
      // Internal storage ignores pShortDirName and uses the app's files directory directly.
      CacheDirFS = ctx.getFilesDir();
      mCacheDirPath = CacheDirFS.getAbsolutePath();
    }
    ans = CacheDirFS.getAbsolutePath();
    return ans;
  }

  /*
   *
   * Return the pathname to the local cached-file. This routine only returns
   * the pathname and does not check for file existence or try to create the
   * file. The actual location of the cached file can be in internal or
   * external storage.
   *
   * The caller can specify a class and this will be used as a prefix in the
   * cached file.
   *
  */

  public static String getCachePathname ( String pClass,
                                          String pFile, String pShortDirName, String pExtra )
  {

    Logger logger = new Logger ( mClass, "getCPN" );
    String ans = "";

    if ( pFile == null )
    {

      logger.error ( "pFile is null" );
      return ans;

    }
    // The root is resolved once, and pShortDirName only matters on that first call. Later calls
    // with another directory name still use the first one.
    if ( mCacheRoot == null )
    {

      mCacheRoot = initCacheRoot ( pShortDirName );

    }
    if ( mCacheRoot == null )
    {

      logger.error ( "mCacheRoot is still null" );

    }
    // A path that is already under the cache root is returned unchanged, so passing a result back
    // in does not prefix it twice.
    if ( ( mCacheRoot != null ) && ( pFile.startsWith ( mCacheRoot ) ) )
    {

      logger.info ( pFile + " is already has a cache root " );
      ans = pFile;
      return ans;

    }

    StringBuffer sb = new StringBuffer();
    // mCacheDirPath is used rather than mCacheRoot. With external storage it includes the short
    // directory name, and with internal storage the two are equal.
    sb.append ( mCacheDirPath  + "/" );
    // The literal string "null" and names that Restapi treats as picker names get no prefix, so
    // these all share one unprefixed file.
    if ( ( pClass != null ) && ( ! pClass.equals ( "null" ) ) && ( ! Restapi.isPickerAC (pClass ) ) )
    {

      sb.append ( pClass + "-" );

    }
    if ( pExtra != null )
    {

      sb.append ( pExtra );

    }
    sb.append ( normalisedFileNameForKey ( pFile ) );
    ans = sb.toString();
    return ans;

  }

  // Replace spaces, slashes and colons in the name (not the extension) with dashes

  private static String normalisedFileNameForKey ( String pKey )
  {

    Filename filename = new Filename ( pKey, '/', '.' );
    String ext = filename.extension();
    String name = filename.withoutExtension();
    StringBuffer sb = new StringBuffer();
    for ( int idx = 0; idx < name.length(); idx++ )
    {

      char ch = name.charAt ( idx );
      if ( ( ch != ' ' ) && ( ch != '/' ) && ( ch != ':' ) )
      {

        sb.append ( ch );

      }
      else
      {

        sb.append ( '-' );

      }
    }
    // The extension is appended after a dot even if Filename reports it as empty, so "a b" may
    // come out as "a-b." depending on Filename.
    return sb.toString() + "." + ext;

  }

//******************************************************************************
//******************************************************************************
//    N O T I F I C A T I O N S
//******************************************************************************
//******************************************************************************

  public static void saveNotifications (   String pUserName, String pWho )
  {

    Logger logger = new Logger ( mClass, "saveNotifs >" + pWho + "<" );

    // The null check runs under the lock, so a concurrent deleteNotifications cannot null the map
    // before writeObject.
    synchronized ( mNotificationLocks )
    {

      if ( mNotifications == null )
      {

        logger.error ( "Notifications is null" );
        return;

      }

      String absPN = getCachePathname ( pUserName, "notifications.ser",  "dratavel", null );
      try
      {

        File fp = new File ( absPN );
        // The stream is closed even when the write throws
        try ( ObjectOutputStream os = new ObjectOutputStream ( new FileOutputStream ( fp ) ) )
        {

          os.writeObject ( mNotifications );
          os.flush();

        }

      }
      catch ( Exception pExc )
      {

        logger.error ( "Exc: " + pExc.getMessage() );
        DU.logExc ( "CU.saveNot", pExc, 10 );

      }
      // The current entry is reset even when the write failed.
      resetCurrentToLast();

    }

  }

  private static Date getNowWithoutTime()
  {

    Date ans = null;
    // Formatting and reparsing with a day-only pattern drops the time of day, giving local
    // midnight. Returns null if the parse fails.
    SimpleDateFormat sdf = new SimpleDateFormat ( "dd/MM/yyyy" );
    try
    {

      return ( sdf.parse ( sdf.format ( new Date() ) ) );

    }
    catch ( Exception pExc )
    {

      // Do nothing

    }
    return ans;

  }

  private static Date getExpiryWithoutTime ( Date pDate )
  {

    Date ans = null;
    SimpleDateFormat sdf = new SimpleDateFormat ( "dd/MM/yyyy" );
    try
    {

      return ( sdf.parse ( sdf.format ( pDate ) ) );

    }
    catch ( Exception pExc )
    {

      // Do nothing

    }
    return ans;

  }

  public static boolean hasCurrentDate ( String pStrDate )
  {

    // True when the given end-date (dd-MM-yy) is today or later

    Logger logger = new Logger ( mClass, "hasCurrentDate" );
    boolean ans = false;
    if ( ( pStrDate == null ) || ( pStrDate.trim().length() <= 0 ) )
    {

      return false;

    }

    // The two-digit year is resolved by SimpleDateFormat relative to the current date. A malformed
    // date is logged and counts as expired.
    SimpleDateFormat sdf = new SimpleDateFormat ( "dd-MM-yy" );
    Date now = getNowWithoutTime();
    try
    {

      // Zero the hours minutes and seconds

      Date then = getExpiryWithoutTime ( sdf.parse ( pStrDate ) );
      // now can be null only if its reparse failed; that NullPointerException is caught and the
      // message treated as expired.
      int x = now.compareTo ( then );  // +ve if now AFTER then
      if ( now.after ( then ) )
      {

        logger.info ( "Message has expired" );

      }
      else if ( now.equals ( then ) )
      {

        ans = true;

      }
      else
      {

        ans = true;  // Not expired yet . . .

      }
    }
    catch ( Exception pExc )
    {

      logger.error ( "Exc: " + pExc.getMessage() + " date >" + pStrDate + "<" );

    }
    return ans;

  }

  public static void loadNotifications ( String pUserName, String pWho )
  {

    Logger logger = new Logger ( mClass, "loadNotifications" );

    String absPN = getCachePathname ( pUserName, "notifications.ser",  "dratavel", null );
    FileInputStream fis = null;
    synchronized ( mNotificationLocks )
    {

      try
      {

        File fp = new File ( absPN );
        if ( fp.exists() )
        {

          fis = new FileInputStream ( fp );
          ObjectInputStream in = new ObjectInputStream ( fis );
          // The file holds the whole map as written by saveNotifications, so the same key type and
          // Notification class must still deserialize. A ClassCastException or stale class lands
          // in the outer catch and leaves the in-memory map unchanged.
          NavigableMap< Long, Notification> notifications = (NavigableMap< Long, Notification>) in.readObject();
          // The in-memory map is cleared only after a successful read, so a corrupt file keeps the
          // previous notifications.
          initNotifications();
          if ( notifications != null )
          {

            // Keep the messages that have not expired; hidden ones (status 2) stay, so that a later
            // save still records the deletion

            for ( Map.Entry< Long, Notification > entry : notifications.entrySet() )
            {

              if ( entry == null )
              {

                logger.error ( "Entry is null" );
                // A null entry or value stops the whole scan, not just that item, so later
                // notifications are dropped.
                break;

              }
              Notification notif = entry.getValue();
              if ( notif == null )
              {

                logger.error ( "Notification is null" );
                break;

              }
              // Status 2 is excluded in getLatestNotification, in the count and in the position.
              if ( hasCurrentDate ( notif.getEndDate() ) == false )
              {

                continue;

              }
              else
              {

                mNotifications.put ( entry.getKey(), notif );

              }
            }
          }
          else
          {

            logger.warn ( "Notifs are null" );

          }

          in.close();

          // The current entry always points at the highest key after a load, even when every saved
          // item was filtered out, in which case it becomes null.
          resetCurrentToLast();

        }
        else
        {

          // A missing file leaves mNotifications as it was; it may still be null, and
          // getNotification would then throw.
          logger.warn ( "No saved notifications" );

        }
      }
      catch ( Exception pExc )
      {

        logger.error ( "Exc: " + pExc.getMessage() );
        DU.logExc ( "CU.loadNot", pExc, 10 );

      }
      // A failed read closes the file too
      if ( fis != null )
      {

        try
        {

          fis.close();

        }
        catch ( IOException pExc )
        {

          logger.error ( "Close IFS Exc: " + pExc.getMessage() );

        }
      }
    }
  }

  public static String getLatestMsgIds ( List < String > pUserNames )
  {

    StringBuilder builder = new StringBuilder();
    int count = ( pUserNames != null ) ? pUserNames.size() : 0;
    for ( int idx = 0; idx < count; idx++ )
    {

      // Users whose file is missing or empty contribute 0, so the output keeps one slot per user
      // in input order, for example "0,17,42".
      long msgId = getLatestNotification (  pUserNames.get ( idx ) );
      if ( idx > 0 )
      {

        builder.append ( ',' );

      }
      builder.append ( msgId );

    }
    return builder.toString();

  }

  /*
   *
   *   getLatestNotification ()
   *
   *   Return the highest message id among the saved notifications of the
   *   user which are not hidden, have not expired and are not the blog entry.
   *   Returns 0 if there are none.
   *
  */

  public static long getLatestNotification ( String pUserName )
  {

    final Logger logger = new Logger ( mClass, "getLateNotif" );
    long ans = 0;
    // The user name becomes the file-name prefix, giving one notifications file per user, for
    // example "<dir>/alice-notifications.ser".
    String absPN = getCachePathname ( pUserName, "notifications.ser", "dratavel", null );
    FileInputStream fis = null;
    ObjectInputStream in = null;

    synchronized ( mNotificationLocks )
    {

      try
      {

        File fp = new File ( absPN );
        if ( fp.exists() )
        {

          fis = new FileInputStream ( fp );
          in = new ObjectInputStream ( fis );
          NavigableMap< Long, Notification> notifications = null;
          try
          {

            // A failed read is only logged here, so the streams are still closed below and the
            // method returns 0.
            notifications = (NavigableMap< Long, Notification>) in.readObject();

          }
          catch ( Exception pExc )
          {

            logger.error ( "ReadObject Exc " + pExc.getMessage() );

          }
          if ( notifications != null )
          {

            for ( Map.Entry< Long, Notification > entry : notifications.entrySet() )
            {

              if ( entry == null )
              {

                logger.error ( "Entry is null" );
                break;

              }
              Notification notif = entry.getValue();
              if ( notif == null )
              {

                logger.error ( "Notification is null" );
                break;

              }
              if ( notif.getStatus() == 2 )
              {

                continue;

              }
              else if ( hasCurrentDate ( notif.getEndDate() ) == false )
              {

                continue;

              }
              // The id is taken from the Notification itself, not from the map key.
              long key = notif.getMsgId();
              // The blog entry shares the message list but has a fixed, very large id, and it
              // would otherwise always win the maximum.
              if ( key == BLOGMSGID )
              {

                logger.info ( "Ignore BLOG msg" );
                continue;

              }
              if ( key > ans )
              {

                ans = key;

              }

            }
          }
          else
          {

            logger.warn ( "[" + pUserName + "] No saved notifications" );

          }
        }
      }
      catch ( Exception pExc )
      {

        logger.error ( "[" + pUserName + "] Exc: " + pExc.getMessage() );

      }
      if ( in != null )
      {

        try
        {

          in.close();

        }
        catch ( IOException pExc )
        {

          logger.error ( "[" + pUserName + "] Close OIS Exc: " + pExc.getMessage() );

        }
      }
      if ( fis != null )
      {

        try
        {

          fis.close();

        }
        catch ( IOException pExc )
        {

          logger.error ( "[" + pUserName + "] Close IFS Exc: " + pExc.getMessage() );

        }
      }
    }
    return ans;

  }

  public static void deleteNotifications ( String pUserName, String pWho )
  {

    Logger logger = new Logger ( mClass, "deleteNotifications" );

    String absPN = getCachePathname ( pUserName, "notifications.ser", "dratavel", null );
    logger.info ( "[" + pUserName + "] by >" + pWho + "< NotificationFile >" + absPN + "<" );

    synchronized ( mNotificationLocks )
    {

      try
      {

        File fp = new File ( absPN );
        if ( fp.exists() )
        {

          fp.delete();
          logger.warn ( "[" + pUserName + "] by >" + pWho + "< NotificationFile >" + absPN + "< deleted" );

        }
      }
      catch ( Exception pExc )
      {

        DU.logExc ( "CU.deleteNot", pExc, 10 );

      }
      // Both the current entry and the map become null. Callers must call initNotifications or
      // putNotification before getNotification is used again.
      mCurrentEntry = null;
      mNotifications = null;

    }

  }

//******************************************************************************

  public static void initNotifications() {

    // A fresh empty map always replaces any existing one, under the lock.
    synchronized ( mNotificationLocks ) {

      mCurrentEntry = null;
      mNotifications = null;
      if ( mNotifications == null ) {

        mNotifications = new TreeMap< Long, Notification >();

      }
    }
  }

  /*
   ** Return a copy (well maybe just an object reference) to the Notification
   *  object. The caller might want to modify the fields of the returned object,
   *  which should be OK, as well as taking a reference to the actual object.
   *
  */

  public static Notification getNotification ( long pKey ) {

    Notification ans = null;
    synchronized ( mNotificationLocks ) {

      // This throws a NullPointerException if the map is null, for example after
      // deleteNotifications.
      if ( mNotifications.containsKey ( pKey ) ) {

        ans = mNotifications.get ( pKey );
        // Writes the map key into the stored object, so its id matches its key even if it was put
        // under a different key.
        ans.setMsgId ( pKey );

      }
    }
    return ans;

  }

  public static boolean updateOrCreateNotification ( Notification pNotif ) {

    //  Replacing an existing notification with the same id, or creating a
    //  new one. So return true for update, false for create

    Logger logger = new Logger ( mClass, "updateOrCreateNotification" );
    boolean ans = false;
    if ( pNotif == null ) {

      return ans;

    }
    synchronized ( mNotificationLocks ) {

      // Created under the lock, as in putNotification.
      if ( mNotifications == null ) {

        mNotifications = new TreeMap< Long, Notification >();

      }
      try {

        // put returns the previous value, so a non-null result means an entry with this id was
        // replaced.
        if ( null != mNotifications.put ( pNotif.getMsgId(), pNotif ) ) {

          ans = true;

        }
      }
      catch ( Exception pExc ) {

        logger.error ( "Exc : " + pExc.getMessage() );

      }
    }
    return ans;

  }

  // (Re)Create a Notification (doesn't care whether or not it already exists)

  public static void putNotification ( long pKey, Notification pNotif ) {

    synchronized ( mNotificationLocks ) {

      if ( mNotifications == null ) {

        mNotifications = new TreeMap< Long, Notification >();

      }
      mNotifications.put ( pKey, pNotif );

    }

  }

  public static Map.Entry< Long, Notification > getNotificationLastEntry() {

    Map.Entry< Long, Notification > ans = null;
    synchronized ( mNotificationLocks ) {

      if ( mNotifications == null ) {

        ans = null;

      }
      else {

        ans = mNotifications.lastEntry();

      }
    }
    return ans;

  }

  /**
   * Points the current entry at the highest key, or null when there is no map or it is empty.
   */
  public static void resetCurrentToLast() {

    mCurrentEntry = getNotificationLastEntry();

  }

  public static Map.Entry< Long, Notification > getNotificationFirstEntry() {

    Map.Entry< Long, Notification > ans = null;
    synchronized ( mNotificationLocks ) {

      if ( mNotifications == null ) {

        ans = null;

      }
      else {

        ans = mNotifications.firstEntry();

      }
    }
    return ans;

  }

  public static Map.Entry< Long, Notification > getNotificationLowerEntry ( Long pKey ) {

    Logger logger = new Logger ( mClass, "getNotificationLowerEntry" );
    Map.Entry< Long, Notification > ans = null;
    synchronized ( mNotificationLocks ) {

      if ( mNotifications == null ) {

        return ans;

      }
      // NavigableMap.lowerEntry on a TreeMap throws on a null key, hence the guard;
      // getNotificationHigherEntry has no such check.
      if ( pKey == null ) {

        logger.error ( "pKey is null" );
        return ans;

      }
      ans = mNotifications.lowerEntry ( pKey );

    }
    return ans;

  }

  public static Map.Entry< Long, Notification > getNotificationHigherEntry ( Long pKey ) {

    Map.Entry< Long, Notification > ans = null;
    synchronized ( mNotificationLocks ) {

      if ( mNotifications == null ) {

        return ans;

      }
      ans = mNotifications.higherEntry ( pKey );

    }
    return ans;

  }

  public static int getNotificationCount() {

    int ans = 0;
    synchronized ( mNotificationLocks ) {

      if ( mNotifications != null ) {

        for ( Map.Entry< Long, Notification > entry : mNotifications.entrySet() ) {

          // Assumes no null values; a null value stored through putNotification would throw here.
          if ( entry.getValue().getStatus() != 2 ) {

            ans++;

          }
        }
      }
    }
    return ans;

  }

  /**
   * Counts entries with status other than 2 that sort before pEntry's key. If pEntry's key is not
   * in the map, the walk runs to the end and returns the count of all such entries. A null pEntry
   * gives 0.
   */
  public static int getNotificationPosition ( Map.Entry< Long, Notification > pEntry ) {

    //  Count the non-hidden entries that come before pEntry

    int ans = 0;
    synchronized ( mNotificationLocks ) {

      // The lock is re-entrant, so the nested first/higher calls take it again without blocking.
      // Each step looks the next key up again rather than holding an iterator.
      for ( Map.Entry< Long, Notification > entry = getNotificationFirstEntry(); ( entry != null ) && ( pEntry != null ); entry = getNotificationHigherEntry ( entry.getKey() ) ) {

        if ( pEntry.getKey().equals ( entry.getKey() ) ) {

          break;

        }
        else if ( entry.getValue().getStatus() != 2 ) {

          ans++;

        }
      }
    }
    return ans;

  }

  public static void setNotificationCurrentEntry ( Map.Entry< Long, Notification > pEntry, String pWho ) {

    synchronized ( mNotificationLocks ) {

      mCurrentEntry = pEntry;

    }
  }

  public static Map.Entry< Long, Notification > getNotificationCurrentEntry() {

    Map.Entry< Long, Notification > ans = null;
    synchronized ( mNotificationLocks ) {

      ans = mCurrentEntry;

    }
    return ans;

  }

}
