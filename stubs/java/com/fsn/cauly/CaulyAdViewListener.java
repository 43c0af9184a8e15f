// Stand-in for the Cauly ad SDK (not served by any registry here): the banner's callback
// interface.
package com.fsn.cauly;

/** Told about a {@link CaulyAdView}'s placeholder banner. */
public interface CaulyAdViewListener {

    void onReceiveAd(CaulyAdView adView, boolean isChargeableAd);

    void onFailedToReceiveAd(CaulyAdView adView, int errorCode, String errorMessage);

    void onShowLandingScreen(CaulyAdView adView);

    void onCloseLandingScreen(CaulyAdView adView);
}
