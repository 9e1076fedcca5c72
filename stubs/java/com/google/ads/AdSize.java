/* Stand-in for AdMob's banner size (see README): the size in dp that a banner of this kind takes. */
package com.google.ads;

public class AdSize {
    /**
     * Only BANNER exists here; AdMob defines other sizes too.
     */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
