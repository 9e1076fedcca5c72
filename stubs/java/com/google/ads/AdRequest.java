/* Stand-in for AdMob's ad request (see README). */
package com.google.ads;

/**
 * Empty here; AdMob's AdRequest also takes keywords and test devices.
 */
public class AdRequest {
}
