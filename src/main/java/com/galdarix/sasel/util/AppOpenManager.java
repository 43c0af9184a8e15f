/*
 * Counts started activities through lifecycle callbacks registered on the application. When the
 * count rises from zero and Settings.showBannerAd is set, it loads an app-open ad with the
 * resource's ad unit and shows it over that activity once loaded.
 */
package com.galdarix.sasel.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.galdarix.sasel.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;

import app.board.Settings;

/**
 * The app-open ad: when the app comes to the foreground, and the server config shows AdMob ads, an
 * app-open ad is loaded and shown over the activity.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    private int startedActivities;

    public AppOpenManager(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old count, so only a start after every activity had
        // stopped loads an ad; the count still rises while the flag is off.
        if (startedActivities++ == 0 && Settings.showBannerAd) {
            AppOpenAd.load(activity, activity.getString(R.string.admob_open), new AdRequest.Builder().build(),
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            ad.show(activity);
                        }
                    });
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Balances the increment in onActivityStarted, so the count returns to zero once every
        // started activity has stopped.
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
