// Stand-in for the AdMob SDK (not served by any registry here): the result handed to
// OnInitializationCompleteListener; no ad networks or adapters are involved.
package com.google.android.gms.ads.initialization;

/** Outcome of {@link com.google.android.gms.ads.MobileAds#initialize}; carries no adapter data. */
public class InitializationStatus {
}
