// Stand-in for the Cauly ad SDK (not served by any registry here): a chainable builder of
// CaulyAdInfo; the settings it is given are not kept.
package com.fsn.cauly;

/** Builds {@link CaulyAdInfo}. */
public class CaulyAdInfoBuilder {

    public CaulyAdInfoBuilder(String appCode) {
    }

    public CaulyAdInfoBuilder effect(String effect) {
        return this;
    }

    public CaulyAdInfoBuilder enableDefaultBannerAd(boolean enable) {
        return this;
    }

    public CaulyAdInfoBuilder bannerHeight(String bannerHeight) {
        return this;
    }

    public CaulyAdInfo build() {
        return new CaulyAdInfo();
    }
}
