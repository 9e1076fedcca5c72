/*
 * Shared constants: parameter key names for Flurry exception events built in Parser, and two fixed
 * vibration timing arrays.
 */
package com.ralteria.fastchat.utils;

public class Constants {

	public static final String FLURRY_METHOD = "Method";
	public static final String FLURRY_PARAMS_NAME = "paramsName";
	public static final String FLURRY_PARAMS_VALUE = "paramsValue";
	public static final String FLURRY_EXCEPTION = "Exception";

	public static long[] PRESENCE_VIBRA_PATTERN = new long[] { 200, 100, 500, 50, 100 };

	public static long[] MESSAGE_VIBRA_PATTERN = new long[] { 500, 200, 500, 200 };
}
