/*
 * Splits trimmed text into space-separated words, one per nextWord call; startIndex keeps the scan
 * position between calls, and once the last word is returned every later call gives null.
 */
package com.dratavel.lib.utils;

public class WordParser {
    private static final char          SPACE     = ' ';
    protected String text;
    private int startIndex;
    private boolean parsedAll = false;

    public WordParser(String txt) {
        text = txt.trim();
    }

    public String nextWord() {
        if( parsedAll ) return null;
        int stindex = startIndex;
        int eindex = text.indexOf( SPACE, stindex );
        // Skips runs of spaces, so "a  b" yields "a" then "b", never an empty word.
        while( eindex == stindex ) {
            stindex += 1;
            startIndex += 1;
            eindex = text.indexOf( SPACE, stindex );
        }
        if( eindex > -1 ) {
            String s = text.substring( stindex, eindex );
            startIndex = eindex + 1; // space
            return s;
        }
        parsedAll = true;
        return text.substring( stindex );
    }
}
