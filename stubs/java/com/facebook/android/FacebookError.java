/* Stand-in for the Facebook Android SDK's error type (see README); the stand-in never raises it. */
package com.facebook.android;

/**
 * Has only a no-argument constructor; the SDK's takes a message and error details.
 */
public class FacebookError extends RuntimeException {
}
