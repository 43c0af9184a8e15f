// Stand-in for the Cauly ad SDK (not served by any registry here): a plain placeholder view,
// reaches no ad server.
package com.fsn.cauly;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A Cauly banner. When attached to a window with its {@link CaulyAdInfo} set, it shows a pale blue
 * box reading "광고" as wide as its parent allows and tells the listener
 * {@code onReceiveAd(this, false)} once. Attached without ad info, it shows nothing and reports
 * {@code onFailedToReceiveAd(this, ERROR_NO_AD_INFO, ...)} instead.
 */
public class CaulyAdView extends FrameLayout {

    /** Colour of the placeholder box. */
    public static final int PLACEHOLDER_COLOR = 0xFFCCE0FF;
    /** Text shown in the placeholder box. */
    public static final String PLACEHOLDER_TEXT = "광고";
    /** Error code reported when the view is attached before {@link #setAdInfo} was called. */
    public static final int ERROR_NO_AD_INFO = -100;

    private static final int FIXED_HEIGHT_DP = 50;
    private static final int DEFAULT_WIDTH_DP = 320;

    private CaulyAdInfo adInfo;
    private CaulyAdViewListener listener;
    private TextView placeholder;
    private boolean reported;

    public CaulyAdView(Context context) {
        super(context);
    }

    public void setAdInfo(CaulyAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public CaulyAdInfo getAdInfo() {
        return adInfo;
    }

    public void setAdViewListener(CaulyAdViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (reported) {
            return;
        }
        reported = true;
        if (adInfo == null) {
            post(() -> {
                if (listener != null) {
                    listener.onFailedToReceiveAd(this, ERROR_NO_AD_INFO, "No CaulyAdInfo set");
                }
            });
            return;
        }
        placeholder = new TextView(getContext());
        placeholder.setText(PLACEHOLDER_TEXT);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(PLACEHOLDER_COLOR);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        post(() -> {
            if (listener != null) {
                listener.onReceiveAd(this, false);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (placeholder == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.round(DEFAULT_WIDTH_DP * density)
                : MeasureSpec.getSize(widthMeasureSpec);
        int height;
        if ("Proportional".equalsIgnoreCase(adInfo.getBannerHeight())) {
            height = width * FIXED_HEIGHT_DP / DEFAULT_WIDTH_DP;
        } else {
            height = Math.round(FIXED_HEIGHT_DP * density);
        }
        height = resolveSize(height, heightMeasureSpec);
        placeholder.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }
}
