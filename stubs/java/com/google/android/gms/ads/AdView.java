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

    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    /** No ad server is asked, so the unit id is not needed. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** Shows the placeholder box; {@link #setAdSize} must have been called. */
    public void loadAd(AdRequest request) {
        TextView box = new TextView(getContext());
        box.setText("광고");
        box.setTextColor(Color.DKGRAY);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(0xFFDDDDDD);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The placeholder never refreshes, so there is nothing to pause. */
    public void pause() {
    }

    public void resume() {
    }

    /** Removes the placeholder; the view shows nothing afterwards. */
    public void destroy() {
        removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0) {
            setMeasuredDimension(0, 0);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = clamp(Math.round(adSize.width * density), widthMeasureSpec);
        int height = clamp(Math.round(adSize.height * density), heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /** The ad's own size, never more than the parent allows (even when asked to fill it). */
    private static int clamp(int size, int measureSpec) {
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED) {
            return size;
        }
        return Math.min(size, MeasureSpec.getSize(measureSpec));
    }
}
