// Stand-in for the Cauly ad SDK (not served by any registry here): the settings of a Cauly
// banner, as built by CaulyAdInfoBuilder.
package com.fsn.cauly;

/** Settings of a Cauly banner. Built with {@link CaulyAdInfoBuilder}. */
public class CaulyAdInfo {

    private final String appCode;
    private final String effect;
    private final boolean defaultBannerAdEnabled;
    private final String bannerHeight;

    CaulyAdInfo(String appCode, String effect, boolean defaultBannerAdEnabled,
            String bannerHeight) {
        this.appCode = appCode;
        this.effect = effect;
        this.defaultBannerAdEnabled = defaultBannerAdEnabled;
        this.bannerHeight = bannerHeight;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getEffect() {
        return effect;
    }

    public boolean isDefaultBannerAdEnabled() {
        return defaultBannerAdEnabled;
    }

    /** "Fixed" (a 50 dp banner) or "Proportional" (height follows the width, 320:50). */
    public String getBannerHeight() {
        return bannerHeight;
    }
}
