// Stand-in for the AdMob SDK (not served by any registry here): an empty ad request; nothing is
// sent anywhere.
package com.google.android.gms.ads;

/** A request for an ad. The stand-in needs no targeting data. */
public class AdRequest {

    private AdRequest() {
    }

    /** Builds {@link AdRequest}s. */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
