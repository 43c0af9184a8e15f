// Stand-in for the AdMob SDK (not served by any registry here): the callback interface of
// MobileAds.initialize.
package com.google.android.gms.ads.initialization;

/** Told once {@link com.google.android.gms.ads.MobileAds#initialize} has finished. */
public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus status);
}
