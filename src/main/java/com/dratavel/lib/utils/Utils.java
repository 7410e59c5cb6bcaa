package com.dratavel.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
	private static final String TAG = "Utils";
	/**
	 * Size of each read/write chunk used by copyFilesTo; one buffer of this size is allocated per
	 * copy.
	 */
	public static final int COPY_BUFFER_SIZE = 20*1024;
	public static final int INTSIZE = 4;
	public static final String SDCARD = Environment.getExternalStorageDirectory().getPath();
	public static final String modyme_FOLDER = SDCARD + "/modyme/";
	public static final String ICON_FOLDER = modyme_FOLDER + "contactsicons/";
	public static final String BUFFER_FOLDER = modyme_FOLDER + "tmp/";

	static final String mClass = "Utils";

	private static long mIncrement;
	private static Context mContext;
	private static String mAppPackageName = "com.modyme.main";
	
	public synchronized static long getUniqueID(){
		// Adds a per-process counter to the clock so two calls in the same millisecond still
		// differ; ids from separate processes or after a clock step back can still collide.
		return System.currentTimeMillis() + (++mIncrement);
	}

	public static String getSDCardFolder() {
		Log.v(mClass + ".getSDCardFolder", "sdCardFolder:" + SDCARD);
		return SDCARD;
	}

	/**
	 * Result is always exactly max chars: shorter input is left-padded with ch, longer input keeps
	 * only its last max chars, e.g. ("12345", 3) gives "345".
	 */
	public static String padLeading(String str, int max, char ch) {
		StringBuffer sb = new StringBuffer(max);
		int len = str.length();
		int diff = max - len;
		if (diff > 0) {
			for (int i = 0; i < diff; ++i)
				sb.append(ch);
			sb.append(str);
		} else {
			// len becomes the count of leading chars to drop; when diff is 0 this is 0 and the
			// whole string is kept.
			len -= max;
			sb.append(str.substring(len, max + len));
		}
		return sb.toString();
	}

	public static String padLeading(int num, int max, char ch) {
		return padLeading(Integer.toString(num), max, ch);
	}

	public static void setContext(Context context) {
		mContext = context;
	}
	
	public static Context getContext(){
		return mContext;
	}
	
	public static void setAppPackageName(String name){
		mAppPackageName = name;
	}

	/**
	 * Needs setContext first; a leading slash and a ".png" ending are stripped so "/icon.png"
	 * looks up drawable "icon" in mAppPackageName.
	 */
	public static Bitmap loadImageFromResource(String name) {		
		if(name.startsWith("/"))
			name = name.substring(1); 
		if(name.endsWith(".png"))
			name = name.substring(0, name.length()-".png".length());
		int rId = mContext.getResources().getIdentifier(name, "drawable", mAppPackageName);
		
		// getIdentifier returns 0 when no drawable by that name exists.
		if(rId == 0) 
			return null;
		
		return BitmapFactory.decodeResource(getContext().getResources(), rId);
	}
	
	//. full set of preferences
	private static SharedPreferences prefMgr;
	public static void setPreferences(Context context){
		prefMgr =  PreferenceManager.getDefaultSharedPreferences(context);
	}
	public static SharedPreferences getPreferences(){
		return prefMgr;
	}
	
	
	/**
	 * Change the bitmap to given size, by width and height
	 * @param bitmap
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int width, int height){
		Bitmap ret = null;
		if (bitmap != null) {
			ret = Bitmap.createScaledBitmap(bitmap, width, height, false);		
		}
		return ret;
	}
	
	/**
	 * Expects outWidth/outHeight already filled by a bounds-only decode; inSampleSize is
	 * truncated, e.g. a 1000x600 image with max 300 gives 3, so the decoded side (about 333) can
	 * still exceed max.
	 */
	public static BitmapFactory.Options getBitmapOptions(BitmapFactory.Options options, int max){
		int height = options.outHeight;
        int width = options.outWidth;
        
        if (height > max || width > max) {        	  
    	  float maxDimension = height >= width? height : width;		 
    	  options.inSampleSize = (int) (maxDimension / max);
        }	
        
        return options;
	}
	
	/**
	 * Scale down the image iff its width or height exceeds the given size, and return its jpeg image data
	 * @param iconPath
	 * @param size
	 * @return
	 */
	public static byte[] getScaledIconData(String iconPath, int size){
		byte[] retByte = null;
		
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			//. get the image size from options (w/o loading bitmap)
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(iconPath, options);
			
			//. now calculate the inSampleSize
			options.inJustDecodeBounds = false;
			Bitmap userpic = BitmapFactory.decodeFile(iconPath, getBitmapOptions(options, size));
						
			if (userpic != null) {		
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// JPEG at quality 80 regardless of the source format, so transparency is lost.
				userpic.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				retByte = bos.toByteArray();
				try { bos.close(); } catch (Exception e) {                                           
					Log.e(mClass + "." + "getScaledIconData", "Exc2:" + e);
				}
			}
		}
		catch (Exception e) {                                           
			Log.e(mClass + "." + "getScaledIconData", "Exc2:" + e);
		}
		catch (OutOfMemoryError e) {
			Log.e(mClass + "." + "getScaledIconData", "Out of memory:" + e);
		}
		return retByte;
	}
	/**
	 * Same as the file variant but reads from memory; a null iconData throws and is logged, giving
	 * null.
	 */
	public static byte[]getScaledIconData(byte[] iconData, int size){
		byte[] retByte = null;
		
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			//. get the image size from options (w/o loading bitmap)
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(iconData, 0, iconData.length, options);
			
			//. now calculate the inSampleSize
			options.inJustDecodeBounds = false;
			options = getBitmapOptions(options, size);
			Bitmap userpic = BitmapFactory.decodeByteArray(iconData, 0, iconData.length, options);
						
			if (userpic != null) {		
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				userpic.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				retByte = bos.toByteArray();
				try { bos.close(); } catch (Exception e) {                                           
					Log.e(mClass + "." + "getScaledIconData", "Exc2:" + e);
				}
			}
		}
		catch (Exception e) {                                           
			Log.e(mClass + "." + "getScaledIconData", "Exc2:" + e);
		}
		catch (OutOfMemoryError e) {
			Log.e(mClass + "." + "getScaledIconData", "Out of memory:" + e);
		}
		return retByte;
	}
	
	/**
	 * Extract the small Icon object and original image type from the image
	 * @param iconPath
	 * @param size
	 * @return
	 */
	public static ScaledIconInfo getScaledIconInfo(String iconPath, int size){
		Bitmap userpic = null;		
		try {			
			BitmapFactory.Options options = new BitmapFactory.Options();
			//. get the image size from options (w/o loading bitmap)
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(iconPath, options);
			
			// Left null for formats other than png, jpeg, bmp and gif, and when the bounds decode
			// could not read the header.
			String type = null;
			if(options.outMimeType != null) {
				if(options.outMimeType.equalsIgnoreCase("image/png"))
					type = ".png";
				else if(options.outMimeType.equalsIgnoreCase("image/jpeg"))
					type = ".jpg";
				else if(options.outMimeType.equalsIgnoreCase("image/bmp"))
					type = ".bmp";
				else if(options.outMimeType.equalsIgnoreCase("image/gif"))
					type = ".gif";			
			}			
			//. now calculate the inSampleSize
			options.inJustDecodeBounds = false;
			userpic = BitmapFactory.decodeFile(iconPath, getBitmapOptions(options, size));
						
			// The bitmap inside may be null if the full decode failed; only an exception or
			// out-of-memory makes the method return null.
			return new ScaledIconInfo(userpic, type);
		}
		catch (Exception e) {                                           
			Log.e(mClass + "." + "getTinyIconData", "Exc2:" + e);
		}
		catch (OutOfMemoryError e) {
			Log.e(mClass + "." + "getTinyIconData", "Out of memory:" + e);
		}
		return null;
	}
	public static ScaledIconInfo getScaledIconInfo(byte[] iconData, int size){
		Bitmap userpic = null;		
		try {			
			BitmapFactory.Options options = new BitmapFactory.Options();
			//. get the image size from options (w/o loading bitmap)
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(iconData, 0, iconData.length, options);
			
			String type = null;
			if(options.outMimeType != null) {
				if(options.outMimeType.equalsIgnoreCase("image/png"))
					type = ".png";
				else if(options.outMimeType.equalsIgnoreCase("image/jpeg"))
					type = ".jpg";
				else if(options.outMimeType.equalsIgnoreCase("image/bmp"))
					type = ".bmp";
				else if(options.outMimeType.equalsIgnoreCase("image/gif"))
					type = ".gif";			
			}			
			//. now calculate the inSampleSize
			options.inJustDecodeBounds = false;
			options = getBitmapOptions(options, size);
			userpic = BitmapFactory.decodeByteArray(iconData, 0, iconData.length, options);
						
			return new ScaledIconInfo(userpic, type);
		}
		catch (Exception e) {                                           
			Log.e(mClass + "." + "getTinyIconData", "Exc2:" + e);
		}
		catch (OutOfMemoryError e) {
			Log.e(mClass + "." + "getTinyIconData", "Out of memory:" + e);
		}
		return null;
	}
	
	// Scale down the bitmap so that neither side exceeds max, keeping the aspect ratio
	public static Bitmap resizeImageToMax(Bitmap loadedImg, int max) {	
		Bitmap imgResized = null;
		if (loadedImg != null) {			
			
			int height = loadedImg.getHeight();
	        int width = loadedImg.getWidth();
	        
	        if (height > max || width > max) {
	        		        	  
	    	  float maxDimension = height >= width? height : width;		 
	    	  // Ratio of the longer side to max, so that side becomes max and the other shrinks by
	    	  // the same factor, e.g. 800x400 with max 200 gives ratio 4 and 200x100.
	    	  float ratio = maxDimension / max;
	    	  
	    	  // Compound assignment divides in float and truncates back to int.
	    	  width /= ratio;
	    	  height /= ratio;
	    	  
	    	  imgResized = Bitmap.createScaledBitmap(loadedImg, width, height, false);
	        }	        
	        else {
	        	// Returns the same instance unscaled when it already fits, so callers must not
	        	// recycle one without checking the other.
	        	imgResized = loadedImg;
	        }       
			
		}
		return imgResized;
	}

	/**
	 * Order matters: ensureDir creates only one level, so the parent folder must exist before its
	 * subfolders.
	 */
	public static void ensureFolders() {
		 ensureDir(modyme_FOLDER);
		 ensureDir(ICON_FOLDER);
		 ensureDir(BUFFER_FOLDER);
	}
	
	/**
	 * Writes the contact image as jpeg into the icon folder.
	 * @param bitmap
	 * @param contactID
	 */
	public static boolean saveContactImages(Bitmap bitmap, String contactID) {		
		File file = new File(ICON_FOLDER + contactID + ".jpg");			
		try {
			// Overwrites any existing file for this contact; the stream is closed even if compress
			// throws.
			file.createNewFile();
			
			try (FileOutputStream fos = new FileOutputStream(file)) {
			
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			}
		}
		catch (Exception e) {
			Log.e("Utils.saveContactImages", "Exc: " + e);
			return false;
		}
	}
	
	/**
	 * Empty or null data returns false without touching the disk; a null suffix writes the file
	 * with no extension.
	 */
	public static boolean saveContactImages(byte[] data, String contactID, String suffix){
		if(data == null || data.length == 0)
			return false;
		try{	
			File file = null;
			if(suffix != null)
				file = new File(ICON_FOLDER + contactID + suffix);
			else
				file = new File(ICON_FOLDER + contactID);
			file.createNewFile();
			
			try (BufferedOutputStream bStream = new BufferedOutputStream(new FileOutputStream(file))) { //. closing the wrapped internal stream
				bStream.write(data);
				bStream.flush();
			}
		}
		catch(Exception e){
			Log.e("Utils.saveContactImages", "Exc: " + e);
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false, removing the empty target file, when src cannot be opened.
	 */
	public static boolean copyFilesTo(String src, String target){
		{ //. open output stream
			BufferedOutputStream bos = null;
			InputStream is = null;
			try{
				File file = new File(target);
				file.createNewFile();			
				bos = new	BufferedOutputStream(new FileOutputStream(file));
				
				is = Utils.openInputStream(src);
				// openInputStream returns null rather than throwing when src is missing.
				if(is!= null){
					int cnt;
					byte[] buffer = new byte[COPY_BUFFER_SIZE];
					while((cnt = is.read(buffer, 0, COPY_BUFFER_SIZE))  != -1)
						bos.write(buffer, 0, cnt);
										
					is.close();
				} else {
					bos.close();
					file.delete();
					return false;
				}
				
				bos.flush(); bos.close();
			}
			catch (Exception e) {
				Log.e(mClass + "." + "copyFilesTo", "Exc: " + e);
				try { if (is != null) is.close(); if (bos != null) bos.close(); } catch (IOException ignored) { }
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Copies the buffered image file into the icon folder.
	 * @param buffered
	 * @param contactID
	 * @param suffix
	 */
	public static boolean saveContactImages(String buffered, String contactID, String suffix){
		// Blank source path fails early; otherwise the result is copyFilesTo's.
		if(buffered == null || buffered.trim().length() == 0)
			return false;
		
		String target = ICON_FOLDER + contactID;
		if(suffix != null)
			target = ICON_FOLDER + contactID + suffix;	
		return Utils.copyFilesTo(buffered, target);
	}
	
	//. contactID here is just the proper file name of the icon
	public static LargeFileStreamWrapper loadContactOriginalImages(String contactID) {
		
		try {
			LargeFileStreamWrapper ret = null;			
			File file = loadProperImageFile(contactID);
			
			if(file != null) {					
				FileInputStream fInput = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fInput);
				// Length is cast to int, so files over 2 GB report a wrong size; the caller owns
				// and must close the stream.
				ret = new LargeFileStreamWrapper(bis, (int)file.length());								
			}
			else
				Log.e("Utils.loadOrigImages", "no ori for " + contactID);				
			return ret;
		}
		catch (Exception e) {
			Log.e("Utils.loadContactImages", "Exc: " + e);
			return null;
		}
	}
	

	/**
	 * Extensions are tried in fixed order jpg, png, bmp, gif; the first existing file wins if
	 * several are present.
	 */
	private static File loadProperImageFile(String contactID) {
		File file = new File (ICON_FOLDER + contactID + ".jpg");
		if(file.exists())
			return file;
		
		file = new File (ICON_FOLDER + contactID + ".png");
		if(file.exists())
			return file;
		
		file = new File (ICON_FOLDER + contactID + ".bmp");
		if(file.exists())
			return file;
		
		file = new File (ICON_FOLDER + contactID + ".gif");
		if(file.exists())
			return file;
		
		return null;		
	}

	public static InputStream openInputStream(String filePath){
		InputStream inputStream = null;		
		try {
			File file = new File(filePath);
			inputStream = new FileInputStream(file);															
		}
		catch (Exception e) {
			Log.e("Utils.openInputStream", "Exc: " + e.getMessage());
			e.printStackTrace();
		}		
		
		return inputStream;
	}
	
	//. return true means this is an existing folder (or created in this method)
	//. return false means failed to create the folder
	public static boolean ensureDir(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists())
			return dir.mkdir(); //. w/o mkdirs(), no more than one level supported
		return true;
	}
	
	public static String addLeadingSlash(String path) {
		// Throws on an empty string, and on null.
		if (path.charAt(0) != '/')
			return "/" + path;
		return path;
	}

	/**
	 * Appends a slash at the end of the string if there is not one already
	 * 
	 * @param path
	 * @return
	 */
	public static String addTrailingSlash(String path) {
		// Null passes through, but an empty string throws.
		if(path == null) return path;
		if (path.charAt(path.length() - 1) != '/')
			return path + "/";
		return path;
	}

	/**
	 * Creates all missing parents; throws if a plain file occupies the path or creation did not
	 * leave a directory.
	 */
	public static void createDir(File fl) throws IOException {
		if (fl.exists()) {
			if (!fl.isDirectory())
				throw new IOException("Can't create directory, a file is in the way");
		} else {
			fl.mkdirs();
			if (!fl.isDirectory())
				throw new IOException("Unable to create directory");
		}
	}


	public static boolean existFile(String fileName){
		if(fileName == null || fileName.trim().length() == 0) return false;
		
		try{			
			File file = new File(fileName);
			return file.exists();
		}
		catch(Exception e){
			return false;
		}
	}
	
	public static void deleteFile(String filepath) {
		File file = new File(filepath);
		if(!file.delete())
			Log.w(mClass + "." + "deleteFile", "delete file:" + filepath + " failed");
	}
	
	public static boolean deleteDir(File dir) {
		   if (dir.isDirectory()) {
	            String[] children = dir.list();
	            // list() returns null if the directory cannot be read, which throws here.
	            for (int i=0; i<children.length; i++) {
	                boolean success = deleteDir(new File(dir, children[i]));
	                if (!success) {
	                    return false;
	                }
	            }
	        }
	        // The directory is now empty so delete it
	        return dir.delete();
	}
	
	/**
	 * Deletes the contents but keeps the folder itself; a path that is not a directory yields true
	 * with nothing removed.
	 */
	public static boolean deleteFilesInDir(File file) {

		  if(file.isDirectory()) {
		        String[] children = file.list();
		        for (int i=0; i<children.length; i++) {
		            boolean success = deleteDir(new File(file, children[i]));
		            if (!success) {
		                return false;
		            }
		        }
		    }
		    
		    return true;
		}
	
	public static boolean clearIconsFolder() {
		return deleteFilesInDir(new File(ICON_FOLDER));
	}
	
	public static boolean clearBufferFolder(){
		return deleteFilesInDir(new File(BUFFER_FOLDER));
	}
	
	public static boolean isSDCardMount() {
		String status = Environment.getExternalStorageState();
		return ( status.equals(Environment.MEDIA_MOUNTED) );
	}
	
	public static boolean checkOkForBitmapAllocation(final int width, final int height, final int bpp, final int additional_needed) {
		Debug.getNativeHeapSize();
		// Computed in int before widening, so large sizes overflow; e.g. 1000x1000 at 32 bpp is
		// 4,000,000 bytes.
		long allocated = width * height * bpp/8;
		Debug.getNativeHeapAllocatedSize();
		
		return (allocated + additional_needed < Debug.getNativeHeapFreeSize());
	}
	
	/**
	 * Pre-process any given phone number in city-specific to international format.
	 *
	 * @param in a phone number in some format
	 * @return   the digits of the number, prefixed with a country code for national numbers,
	 *           or null if it contains an unexpected character.
	 */
	public static String normaliseNumber(String in) {
		boolean plus = false;
		char a;
		int zeroes = 0;
		int nDigits = 0;

		StringBuffer out = new StringBuffer(18);
		for (int i = 0, iEnd = in.length(); i < iEnd; i++)  {
			a = in.charAt(i);

			// Ignore embedded separator characters.
			if (a == ' ' || a == '(' || a == ')' || a == ',' || a == '-')
				continue;

			// A '+' or '0' only counts as a prefix before the first kept digit.
			if (nDigits == 0) {
				// Leading '+'
				if (a == '+') {
					plus = true;
					continue;
				}
				// Leading zeroes are counted, not kept
				if (a == '0') {
					++zeroes;
					continue;
				}
			}

			// A '+' after digits is kept in the output, not rejected.
			if (a != '+' && (a < '0' || a > '9'))
				return null;

			// Grab this character.
			out.append(a); 
			++nDigits;
		}

		// This should now be a number in international format
		if (plus || zeroes > 1)
			return out.toString();

		// We have a national format number... 0xxxx or just xxxx

		String digits = "";
		// A single leading zero is put back only when no country prefix is added.
		if(zeroes == 1)
			digits = "0";

		String prefix = "";
		// 'just' an Irish number - nine field digits
		if (nDigits == 9)
			prefix = "353";
		// UK number - ten field digits and (normally) missing the leading zero
		else if (nDigits == 10)
			prefix = "44";

		if (prefix.length() > 0)
			return prefix + out.toString();
		return digits + out.toString();
	}

	public static boolean stringEquals(String s1, String s2, boolean blanksEqualNull) {
		// With blanksEqualNull, "" and null compare equal in either order; otherwise null equals
		// only null.
		if(blanksEqualNull && "".equals(s1) && s2 == null
		||	blanksEqualNull && s1 == null && "".equals(s2))
			return true;
		
		if (s1 != null)
			return s1.equals(s2);
		else
			return s2 == null;
		
	}

	public static boolean stringEquals(String s1, String s2, boolean blanksEqualNull, boolean ignoreHeadTail) {
		if (ignoreHeadTail) {
			if (s1 != null) s1 = s1.trim();
			if (s2 != null) s2 = s2.trim();
		}
		return stringEquals(s1, s2, blanksEqualNull);
	}
	public static String formatDateStringTo(String dateString){
		if (dateString == null)
			return dateString;
		String formattedString = dateString;
		try{
			// Input must be MMddyyyyHHmmss; when parsing fails the original string is returned
			// unchanged.
			Date tmpDate = new SimpleDateFormat("MMddyyyyHHmmss").parse(dateString);
			
			//. format it in expected way
			formattedString = new SimpleDateFormat("yyyy-MM-dd").format(tmpDate);
		}
		catch(Exception e){
		}
		return formattedString;
	}
	
	public static boolean isEmptyString(String str){
		return str == null || str.trim().length() == 0;
	}
	
	public static String replaceAllCharsWith(String src, char target, char replacement) {
		if (src == null || src.length() == 0)
			return src;
		StringBuffer buffer = new StringBuffer(src);
		
		// Deleting then inserting keeps the length fixed, so the index stays valid.
		for (int i = 0; i < buffer.length(); i++) {
			if (buffer.charAt(i) == target) {
				buffer.deleteCharAt(i);
				buffer.insert(i, replacement);
			}			
		}
		
		return buffer.toString();
	}

	public static float getProperDensity(float dp) {
		// Clamps to [0.5, 3]; the final 1f is reached only for NaN, because every comparison with
		// NaN is false.
		return (dp > 0.5 && dp < 3f)? dp : (dp <= 0.5f ? 0.5f : (dp >= 3f? 3f : 1f));
}
}
