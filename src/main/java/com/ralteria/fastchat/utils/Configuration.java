/*
 * Holds app-wide compile-time settings: the debug switch read by Logger, and the keys for Facebook
 * and Flurry.
 */
package com.ralteria.fastchat.utils;

public class Configuration {
	
	public static final boolean DEBUG = false;
	
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	public static final String FACEBOOK_APP_SECRET = "YOUR_FACEBOOK_APP_SECRET";

	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
}
