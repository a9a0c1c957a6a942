package com.dalsaza.airstream.httpserver;

import com.dalsaza.mediaserver.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Takes URL-encoded text and turns it back into the original string.
 * This basicly means convert % notation back into its character value and + back into space.
 */
public final class UrlDecoder {
/**
	 * String to be URL-decoded
	 * @param text The string to be decoded.
	 * @return The decoded string.
	 */
	public static String decode(String text) { 
    	// Decodes as UTF-8, so "%C3%A9" becomes "é" and "+" becomes a space. If the charset is
    	// unsupported, the input is returned unchanged.
    	try {
		    return URLDecoder.decode(text, "UTF-8");
    	}
    	catch(UnsupportedEncodingException e) {
    		Log.logInfo();
    	}
    	return text;
    }
}
