/* Stand-in for AdMob's banner size (see README). */
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
