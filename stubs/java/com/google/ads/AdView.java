/* Stand-in for the AdMob banner (see README): a plain empty view a banner's size; no ad is fetched or shown. */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
    private final AdSize size;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        this.size = size;
    }

    /**
     * Requests nothing, unlike AdMob's loadAd, which fetches an ad and shows it.
     */
    public void loadAd(AdRequest request) {
    }

    /** As high as the banner, and as wide unless less width is given. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = Math.round(size.width * density);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
            width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        setMeasuredDimension(width, Math.round(size.height * density));
    }
}
