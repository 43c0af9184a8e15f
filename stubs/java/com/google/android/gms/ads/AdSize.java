// Stand-in for the AdMob SDK (not served by any registry here): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in density-independent pixels. */
public final class AdSize {

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An inline adaptive banner {@code widthDp} wide and 50 dp high. */
    public static AdSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context,
            int widthDp) {
        return new AdSize(widthDp, 50);
    }
}
