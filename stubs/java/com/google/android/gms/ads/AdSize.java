// Stand-in for the AdMob SDK (not served by any registry here): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in density-independent pixels. */
public final class AdSize {

    /** Height of the stand-in's adaptive banners, in dp. */
    static final int BANNER_HEIGHT_DP = 50;

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid ad size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    /** An inline adaptive banner {@code widthDp} wide and {@value #BANNER_HEIGHT_DP} dp high. */
    public static AdSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context,
            int widthDp) {
        return new AdSize(widthDp, BANNER_HEIGHT_DP);
    }

    /** Width in dp. */
    public int getWidth() {
        return width;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }

    /** Width in pixels for the context's display density. */
    public int getWidthInPixels(Context context) {
        return toPixels(context, width);
    }

    /** Height in pixels for the context's display density. */
    public int getHeightInPixels(Context context) {
        return toPixels(context, height);
    }

    private static int toPixels(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AdSize)) {
            return false;
        }
        AdSize size = (AdSize) other;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height + "_as";
    }
}
