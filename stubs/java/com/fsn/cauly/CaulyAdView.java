// Stand-in for the Cauly ad SDK (not served by any registry here): a plain placeholder view,
// reaches no ad server.
package com.fsn.cauly;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A Cauly banner. Once its {@link CaulyAdInfo} is set it shows a pale blue box reading "광고",
 * 50 dp high and as wide as its parent allows, and, once attached to a window, tells the listener
 * {@code onReceiveAd(this, false)}.
 */
public class CaulyAdView extends FrameLayout {

    private CaulyAdViewListener listener;

    public CaulyAdView(Context context) {
        super(context);
    }

    public void setAdInfo(CaulyAdInfo adInfo) {
        TextView box = new TextView(getContext());
        box.setText("광고");
        box.setTextColor(Color.DKGRAY);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(0xFFCCE0FF);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Runs once the view is attached.
        post(() -> {
            if (listener != null) {
                listener.onReceiveAd(this, false);
            }
        });
    }

    public void setAdViewListener(CaulyAdViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.round(320 * density)
                : MeasureSpec.getSize(widthMeasureSpec);
        int height = resolveSize(Math.round(50 * density), heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
