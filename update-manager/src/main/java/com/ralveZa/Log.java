/*
 * Offers a static log method that accepts any object and discards it without output.
 */
package com.ralveZa;

public final class Log {
	
	private static boolean debug = false;
		
	public static void log(Object object) {
	}
	
}
