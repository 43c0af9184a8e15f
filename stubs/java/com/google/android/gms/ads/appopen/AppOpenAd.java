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

    private AppOpenAd() {
    }

    /** Posts a new ad to {@code callback.onAdLoaded} on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest request,
            AppOpenAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new AppOpenAd()));
    }

    /** Shows the placeholder over {@code activity}; a tap dismisses it. */
    public void show(Activity activity) {
        TextView box = new TextView(activity);
        box.setText("광고");
        box.setTextColor(Color.DKGRAY);
        box.setTextSize(32);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(0xFFDDDDDD);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        box.setOnClickListener(v -> dialog.dismiss());
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /** Receives loaded app-open ads. */
    public abstract static class AppOpenAdLoadCallback {

        public void onAdLoaded(AppOpenAd ad) {
        }
    }
}
