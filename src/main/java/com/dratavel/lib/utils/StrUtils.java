package com.dratavel.lib.utils;

import android.content.Context;
import android.graphics.Paint;
import android.widget.TextView;

import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.ui.Font;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class StrUtils {
	private static float mDensity;
	private static Paint mBasePaint = null;
	private static final String mEmpty = "";

	private StrUtils() {
	}

	public static void setDensity(float density) {
		mDensity = density;
	}

	public static String listToString(List<String> list) {
		if (list == null) {
			return "";
		}
		StringBuilder sb;
		boolean first;
		sb = new StringBuilder();
		first = true;
		for (String entry : list) {
			// Null entries are skipped without adding a comma; a null list gives "".
			if (entry == null) {
				continue;
			}
			if (!first) {
				sb.append(",");
			}
			sb.append(entry);
			first = false;
		}
		return sb.toString();
	}
	
	/**
	 * Converts a Set of String into a comma separated String
	 * @param set
	 * @return a comma separated String
	 */
	public static String setToString(HashSet<String> set) {
		if (set == null) {
			return "";
		}
		String entry;
		Iterator<String> it = set.iterator();
		StringBuilder sb;
		boolean first;
		sb = new StringBuilder();
		first = true;
		while (it.hasNext()) {
			entry = it.next();
			// Order follows the set's iteration order, which HashSet does not define.
			if (entry == null) {
				continue;
			}
			if (!first) {
				sb.append(",");
			}
			sb.append(entry);
			first = false;
		}
		return sb.toString();
	}

	/**
	 * This function takes a String and returns a substring of it if it's longer
	 * than maxlen If it is less or equal to maxlen, the full string is returned 
	 * @param str
	 * @param maxlen
	 * @return a copy of the string
	 */
	public static String getSubStr(String str, int maxlen) {
		if (str == null) {
			return null;
		}
		int	i;

		i = str.length();
		if (i > maxlen) {
			i = maxlen;
		}
		// maxlen caps the length; shorter strings come back whole.
		return str.substring(0, i);
	}

	/**
	 * De-dup the comma separated input strings
	 * @param ids
	 * @return
	 */
	public static String deDupStrings(String ids) {
		if (ids == null) {
			return null;
		}
		// split drops trailing empty strings, so ",," gives an empty array and null. The result
		// order follows the HashSet, not the input.
		String[] list = ids.split(",");
		if (list.length == 0) {
			return null;
		}
		final HashSet<String> set = new HashSet<String>();
		for (String entry : list) {
			set.add(entry);
		}
		return setToString(set);
	}
	
	/**
	 * Utility method to convert incoming UTF8 to a String
	 * @param src
	 * @return
	 */
	public static String convertUTF8ToString(String src) {
		String s;
		
		if(src == null){
			return null;
		}
		try {
			// Each char of src is taken as one raw byte (ISO-8859-1 maps chars 0-255 one to one)
			// and the bytes are decoded again as UTF-8, so "Ã©" (bytes C3 A9) becomes "é". Chars
			// above 255 cannot survive this round trip.
			s = new String (src.getBytes("ISO-8859-1"), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return null;
		}
		return s;
	}
	
	/**
	 * Gets a simple Paint object
	 * @return
	 */
	public static Paint getDefaultBasePaint() {
		if(mBasePaint != null){
			return mBasePaint;
		} 
		Context con = Utils.getContext();
		
		// Without a Context a plain Paint is returned; otherwise the TextView's Paint supplies the
		// platform text defaults.
		if(con == null)
			return new Paint();
		
		TextView tv = new TextView(con);
        return tv.getPaint();
	}
	
	public static String stripAccents(String s) 
	{
		if(s == null){
			return null;
		}
		StringBuffer sb = new StringBuffer( );
		for( int i = 0; i < s.length( ); i++ ) 
		{
			// Only the listed chars are replaced, one for one, so the result has the same length
			// as s and every other char is unchanged.
			switch( s.charAt( i ) ) 
			{
			/* A and a */
			case 'ã': case 'â': case 'à': case 'á':
			case 'ä': case 'å':
				sb.append( 'a' ); break;
			case 'Ã': case 'Â': case 'À': case 'Á':
				sb.append( 'A' ); break;

			/* E and e */
			case 'é': case 'è': case 'ê': case 'ë':
				sb.append( 'e' ); break;
			case 'É':
				sb.append( 'E' ); break;

			/* I and i */
			case 'í': case 'ì': case 'î': case 'ï':
				sb.append( 'i' ); break;
			case 'Ì': case 'Í': case 'Î':
				sb.append( 'I' ); break;

			/* O, and o */
			case 'õ': case 'ò': case 'ó': case 'ô':
			case 'ö':
				sb.append( 'o' ); break;
			case 'Õ': case 'Ó': case 'Ò': case 'Ô':
				sb.append( 'O' ); break;

			/* U and u */
			case 'û': case 'ù': case 'ú': case 'ü':
				sb.append( 'u' ); break;
			case 'Ù': case 'Ú': case 'Û': case 'Ü':
				sb.append( 'U' ); break;

			/* ç and N */
			case 'ç':
				sb.append( 'c' ); break;
			case 'Ç':
				sb.append( 'C' ); break;
			case 'ñ':
				sb.append( 'n' ); break;
			case 'Ñ':
				sb.append( 'N' ); break;

			/* Y and y */
			case 'ý':
				sb.append( 'y' ); break;
			case 'Ý':
				sb.append( 'Y' ); break;

			default:
				sb.append( s.charAt( i ) );
			}
		}

		return( sb.toString( ) );
	}


	/**
	 * Removes escaped quotes. Example: change \" to "
	 * @param in
	 * @return
	 */
	public static String stripEscapedQuotes(String in) {
		StringBuilder sb;
		int i;
		int len = 0;
		char ch;

		if(in != null){
			len = in.length();
		}
		sb = new StringBuilder();
		i = 0;
		while(i <len) {
			ch = in.charAt(i);
			if(ch != '\\') {
				sb.append(ch);
				i++;
				continue;
			}
			/* See if there is more to the string */
			if(i < (len - 1)) {
				ch = in.charAt(i + 1);
				if(ch != '"') {
					sb.append('\\');
				}
				/* A backslash before a quote is dropped, the quote is kept */
				i++;
			}
			else {
				// A backslash at the very end of the input is kept as is.
				sb.append(ch);
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * Does text wrapping at word boundaries
	 *
	 * @param src
	 * @param maxLen
	 * @return
	 */
	public static String[] breakAtBoundaries(StringBuffer src, Font font, int maxLen) {
		Vector<StringBuffer> result = new Vector<StringBuffer>();
		StringBuffer line;
		String t;
		char ch;
		int wordLen;
		StringBuffer word = new StringBuffer();
		String[] ret = null;

		if(src == null){
			return ret;
		}
		int src_len = src.length();
		StringBuffer s = new StringBuffer(src_len + 10);

		s.append(src.toString());
		/*
		 * See if the last character is a '\n' If not, add one We need this here
		 * so we can break off the last word; an empty buffer has none and gives no lines
		 */
		ch = (src_len > 0) ? s.charAt(src_len - 1) : '\n';
		if (ch != '\n') {
			s.append('\n');
			src_len = s.length();
		}

		Paint defaultPaint = StrUtils.getDefaultBasePaint();
		Paint tmpPaint = new Paint();
		tmpPaint.set(defaultPaint);
		// Font height is scaled by mDensity, so setDensity must be called before measuring; until
		// then mDensity is 0.
		tmpPaint.setTextSize(font.getHeight()*mDensity);
		tmpPaint.setTypeface(font.getTypeface());
		int wordSpaceLen = (int) tmpPaint.measureText(" ");

		line = new StringBuffer(src_len + 10);
		wordLen = 0;
		int line_len = 0;

		/* Here we use a word at a time */
		for (int i = 0; i < src_len; i++) {
			ch = s.charAt(i);
			if (ch == '\n' || ch == ' ') {
				wordLen = (int) tmpPaint.measureText(word.toString());
				/* Taking up word space */
				if ( (line_len + wordSpaceLen + wordLen) > maxLen) {
					/* break line */
					result.addElement(line);
					line = new StringBuffer();
					line_len = 0;
				}
				if (wordLen > 0) {
					if (line_len != 0) {
						/* Append the ' ' */
						line.append(' ');
						line_len += wordSpaceLen;
					}
					line.append(word);
					line_len += wordLen;
					word.setLength(0);
				}
				if (ch == '\n') {
					/* Break the line */
					result.addElement(line);
					line = new StringBuffer();
					line_len = 0;
				}
			}
			else {
				word.append(ch);
			}
		}

		/* Copy the result buffers to the String array */
		ret = new String[result.size()];
		for (int i = 0; i < ret.length; i++) {
			t = (result.elementAt(i)).toString();
			ret[i] = t;
		}
		return ret;
	}
	
	/**
	 * Does text wrapping at word boundaries
	 * 
	 * @param msgLine
	 * @param maxLen
	 * @return
	 */
	public static String[] breakIntoLines(String msgLine, Font font, int maxLen) {
		Vector<String> result = new Vector<String>();
		StringBuffer newLine = new StringBuffer();
		String s = null;
		WordParser parsedMessage = new WordParser(msgLine);
		String lastLine = null;
		String ret[] = null;
		int mlen;
		int nxtLen;

		String t = parsedMessage.nextWord();

		Paint defaultPaint = StrUtils.getDefaultBasePaint();
		Paint tmpPaint = new Paint();
		tmpPaint.set(defaultPaint);
		tmpPaint.setTextSize(font.getHeight()*mDensity);
		tmpPaint.setTypeface(font.getTypeface());
		boolean lineBreak;

		while (t != null) {
			if (newLine.length() > 0) {
				newLine.append(' ');
			}
			newLine.append(t);
			s = newLine.toString();

			mlen = (int) tmpPaint.measureText(s);

			if (mlen > maxLen) {
				lineBreak = false;
				nxtLen = 0;
				// A break with nothing on the line yet means this single word is wider than
				// maxLen, so it has to be split by characters.
				if (lastLine == null) {
					lineBreak = true;
				} else if (lastLine.length() <= 0) {
					lineBreak = true;
				}
				if (lineBreak) {
					/*
					 * Cut chars off the end of the word until it fits
					 */
					boolean jumpOut = false;
					nxtLen = t.length();
					// Drops one char at a time from the end until the prefix measures within
					// maxLen.
					while (!jumpOut) {
						nxtLen--;
						lastLine = t.substring(0, nxtLen);
						int cutWidth = (int) tmpPaint.measureText(lastLine);
						if (cutWidth <= maxLen) {
							jumpOut = true;
						}
					}
					// A char wider than maxLen on its own still takes a line, so the word shrinks.
					if (nxtLen == 0) {
						lastLine = t.substring(0, ++nxtLen);
					}
					result.addElement(lastLine);
				} else {
					// Emits the line as it stood before this word was added; the word is kept in t
					// and handled again.
					result.addElement(lastLine.trim());
				}
				newLine.delete(0, newLine.length());
				// In the cut case nxtLen is the number of chars already emitted, so the rest of
				// the word is retried on the next line. Otherwise nxtLen is 0 and the whole word
				// is retried alone on a fresh line.
				t = t.substring(nxtLen);
				lastLine = null;
			} else {
				lastLine = s;
				t = parsedMessage.nextWord();
			}
		}
		if (lastLine != null) {
			if (lastLine.length() > 0) {
				result.addElement(lastLine);
			}
		}

		// Returns null, not an empty array, when no line was produced.
		if (result.size() > 0) {
			ret = new String[result.size()];
			result.copyInto(ret);
		}
		return ret;
	}

	/**
     * Splits a string into an array of lines at newlines.
     */
        public static String [] breakIntoLines(String msgLine) {
            Vector result = new Vector();
            String  s = msgLine;
            String ret [];    // Here we do the return string array, if there is one

            int index = 0;
            int start = 0;
            int end;
            boolean oneline = true;

            while (true) {
                index = s.indexOf('\n', start);

                // Each '\n' ends one line; text after the last '\n' is added below, so "a\nb\n"
                // gives ["a", "b", ""].
                if (index > -1) {

                    end = index;

                    String t = s.substring(start, end);
                    result.addElement(t);

                    start = index + 1;
                    oneline = false;
                } else {
                    break;
                }
            }


            if (oneline == false)  {
                end = s.length();
                String t = s.substring(start, end);
                result.addElement(t);
            } else {
	            // Input without any '\n' comes back as a single element array holding the input
	            // itself.
	            ret = new String [1];
	            ret [0] = s;
	            return ret;
            }

                 ret = new String [result.size()];
                 result.copyInto(ret);

            return ret;

        }

	/**
	 * Does text wrapping at word boundaries
	 * 
	 * @param msgArray
	 * @param maxLen
	 * @return
	 */
	public static String[] breakIntoLines(String[] msgArray, Font font, int maxLen) {
		int cntrI;
		int cntrJ;
		String t;
		Vector result = new Vector(msgArray.length);

		for (cntrI = 0; cntrI < msgArray.length; cntrI++) {
			t = msgArray[cntrI];
			String[] tmpArray = breakIntoLines(t, font, maxLen);
			// Entries that produce no lines, for example blank ones, add nothing to the result.
			if (tmpArray == null) {
				continue;
			}
			for (cntrJ = 0; cntrJ < tmpArray.length; cntrJ++) {
				t = tmpArray[cntrJ];
				result.addElement(t);

			}
		}
		/* Copy the contents over */
		String[] ret = new String[result.size()];
		result.copyInto(ret);
		return ret;
	}

	/**
	 * Returns true if the String is empty or null. Otherwise returns false.
	 */
	public static boolean isEmpty(String str) {
		if (str == null) {
			// Strings of only whitespace count as empty.
			return true;
		} else if (str.trim().length() > 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Removes all instances of ch from buf.
	 */
	public static void remove(StringBuffer buf, char ch){
		for(int i=0; i<buf.length(); i++){
			if(buf.charAt(i) == ch){
				buf.deleteCharAt(i);
				// Steps back so the char shifted into position i by the delete is checked too; for
				// "aab" with 'a' this yields "b" rather than "ab".
				i--;
			}
		}
		return;
	}

	/**
	 * Return a String that is a copy of str minus all occurances of ch
	 * If str is null, NULL is returned
	 * @param str
	 * @param ch
	 * @return
	 */
	public static String stripChar(String str, char ch){
		Logger log = new Logger("StrUtils", "stripChar");
		if (str == null) {
			log.info("Null buffer");
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for( int i=0; i<str.length(); i++) {
			if(str.charAt(i) == ch){
				continue;
			}
			sb.append(str.charAt(i));			
		}
		return sb.toString();
	}

	/**
	 * Parse a int from a string. If we throw an exception, then return -1
	 * no exceptions are thrown outside this
	 */
	public static int getInt(String src, String callerStr) {
		int i;
		
		Logger log = new Logger("StrUtils", "getInt");
		// Blank input gives -1 without parsing. parseInt does not trim, so " 5" also gives -1. A
		// real "-1" cannot be told apart from a failure.
		if(src == null || src.trim().length() <= 0){
			log.info("String is null or empty caller >" + callerStr + "<");
			return -1;
		}
		try{
			i = Integer.parseInt(src);
		}catch(Exception e){
			log.info("Exc: " + e.getMessage() + " caller >" + callerStr + "<");
			return -1;
		}
		return i;
	}

	/**
	 * Parse a long from a string. If we throw an exception, then return -1
	 * no exceptions are thrown outside this
	 */
	public static long getLong(String src, String callerStr) {
		long l;
		
		Logger log = new Logger("StrUtils", "getLong");
		// Same rules as getInt: blank or unparsable input, or a value of -1, all return -1.
		if(src == null || src.trim().length() <= 0){
			log.info("String is null or empty caller >" + callerStr + "<");
			return -1;
		}
		try {
			l = Long.parseLong(src);
		}catch(Exception e) {
			log.info("Exc: " + e.getMessage() + " caller >" + callerStr + "<");
			return -1;
		}
		return l;
	}


	/**
	 * Splits buffer into pieces that each end with delim; text after the
	 * last delim is not returned.
	 */
	public static Vector<String> tokenize(String buffer, String delim){
		Vector<String>result = new Vector<String>();

		int cntr = 0;
		int start; 
 		int first;
		// For "a;b;c" with ";" this returns ["a;", "b;"]; each piece keeps its delimiter.
		while((first = buffer.indexOf(delim, cntr)) != -1){
			start = buffer.indexOf(delim, cntr);			
			result.addElement(buffer.substring(cntr, delim.length() + start));
			cntr = first;
			cntr += delim.length();
		}	
		return result;
	}	
	

	// Returns str up to its last '.', or null if there is no '.' after the first character
	public static String stringByDeletingPathExtension(String str){
		// "a.b.txt" gives "a.b"; a name starting with '.' and having no other '.' gives null.
		if(str.lastIndexOf(".") > 0){
			return str.substring(0,str.lastIndexOf("."));
		}
		return null;
	}

	public static String lastPathComponent(String fqP) {
		String result = null;
		int p = fqP.lastIndexOf('/');
		// A '/' only at index 0, or no '/' at all, gives null. "dir/file" gives "file".
		if (p > 0) {
			p++;
			result = fqP.substring(p);
		}
		return result;
	}

	public static String emptyIfNull(String input) {
		// Returns the shared "" constant for null; any other input is returned unchanged.
		if (null == input) {
			return mEmpty;
		}
		return input;
	}
}
