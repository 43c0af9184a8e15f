// Stand-in for the AdMob SDK (not served by any registry here): a plain placeholder view, reaches
// no ad server.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A banner view. Once {@link #loadAd} is called it shows a light grey box reading "광고", sized
 * to the {@link AdSize} (never more than the room its parent gives it). Before that, and after
 * {@link #destroy()}, it takes no room.
 */
public class AdView extends FrameLayout {

    /** Colour of the placeholder box. */
    public static final int PLACEHOLDER_COLOR = 0xFFDDDDDD;
    /** Text shown in the placeholder box. */
    public static final String PLACEHOLDER_TEXT = "광고";

    private String adUnitId;
    private AdSize adSize;
    private TextView placeholder;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * Shows the placeholder box. Like the real SDK, needs the ad size and ad unit id to be set
     * first; does nothing after {@link #destroy()}.
     */
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException(
                    "The ad size and ad unit ID must be set before loadAd is called.");
        }
        if (destroyed) {
            return;
        }
        if (placeholder == null) {
            placeholder = new TextView(getContext());
            placeholder.setText(PLACEHOLDER_TEXT);
            placeholder.setTextColor(Color.DKGRAY);
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setBackgroundColor(PLACEHOLDER_COLOR);
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
        requestLayout();
    }

    /** The placeholder never refreshes, so pausing only records the state. */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Removes the placeholder; the view shows nothing afterwards. */
    public void destroy() {
        destroyed = true;
        if (placeholder != null) {
            removeView(placeholder);
            placeholder = null;
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (placeholder == null || adSize == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        int width = clamp(adSize.getWidthInPixels(getContext()), widthMeasureSpec);
        int height = clamp(adSize.getHeightInPixels(getContext()), heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        placeholder.measure(childWidthSpec, childHeightSpec);
        setMeasuredDimension(width, height);
    }

    /** The ad's own size, never more than the parent allows (even when asked to fill it). */
    private static int clamp(int size, int measureSpec) {
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED) {
            return size;
        }
        return Math.min(size, MeasureSpec.getSize(measureSpec));
    }
}
