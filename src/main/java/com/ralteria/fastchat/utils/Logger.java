/*
 * Prints tagged messages to standard output only when Configuration.DEBUG is true.
 */
package com.ralteria.fastchat.utils;

public class Logger {
	
	public static void d(String tag, String message) {
		if (Configuration.DEBUG)
			System.out.println(tag + ": " + message);
	}
	
}
