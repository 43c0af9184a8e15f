// Stand-in for the AdMob SDK (not served by any registry here): an app-open "ad" is a plain
// placeholder dialog; reaches no ad server.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

/**
 * A full-screen ad shown when the app comes to the foreground. {@link #show} opens a dialog
 * holding a solid box reading "광고"; a tap on it dismisses it.
 */
public class AppOpenAd {

    /** Colour of the placeholder box. */
    public static final int PLACEHOLDER_COLOR = 0xFFDDDDDD;
    /** Text shown in the placeholder box. */
    public static final String PLACEHOLDER_TEXT = "광고";

    private final String adUnitId;
    private Dialog dialog;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Posts a new ad for {@code adUnitId} to {@code callback.onAdLoaded} on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest request,
            AppOpenAdLoadCallback callback) {
        if (context == null || adUnitId == null || request == null || callback == null) {
            throw new IllegalArgumentException("Context, ad unit id, request and callback "
                    + "must not be null");
        }
        final AppOpenAd ad = new AppOpenAd(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(ad));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** Shows the placeholder over {@code activity}; a tap dismisses it. */
    public void show(Activity activity) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        TextView box = new TextView(activity);
        box.setText(PLACEHOLDER_TEXT);
        box.setTextColor(Color.DKGRAY);
        box.setTextSize(32);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(PLACEHOLDER_COLOR);

        final Dialog shown = new Dialog(activity);
        shown.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shown.setContentView(box, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        box.setOnClickListener(v -> shown.dismiss());
        Window window = shown.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dialog = shown;
        shown.show();
    }

    /** Receives loaded app-open ads. */
    public abstract static class AppOpenAdLoadCallback {

        public void onAdLoaded(AppOpenAd ad) {
        }
    }
}
