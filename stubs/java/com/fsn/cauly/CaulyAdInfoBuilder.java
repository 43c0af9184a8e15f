// Stand-in for the Cauly ad SDK (not served by any registry here): a chainable builder of
// CaulyAdInfo.
package com.fsn.cauly;

/**
 * Builds {@link CaulyAdInfo}. Unset values default to effect "None", no default banner and
 * banner height "Fixed".
 */
public class CaulyAdInfoBuilder {

    private final String appCode;
    private String effect = "None";
    private boolean defaultBannerAdEnabled;
    private String bannerHeight = "Fixed";

    public CaulyAdInfoBuilder(String appCode) {
        if (appCode == null || appCode.isEmpty()) {
            throw new IllegalArgumentException("Cauly app code must not be empty");
        }
        this.appCode = appCode;
    }

    public CaulyAdInfoBuilder effect(String effect) {
        this.effect = effect;
        return this;
    }

    public CaulyAdInfoBuilder enableDefaultBannerAd(boolean enable) {
        this.defaultBannerAdEnabled = enable;
        return this;
    }

    public CaulyAdInfoBuilder bannerHeight(String bannerHeight) {
        this.bannerHeight = bannerHeight;
        return this;
    }

    public CaulyAdInfo build() {
        return new CaulyAdInfo(appCode, effect, defaultBannerAdEnabled, bannerHeight);
    }
}
