// Stand-in for Google Mobile Ads' AdRequest: not the real SDK; an empty request object built by
// AdRequest.Builder, since the app only builds one and hands it to AdView and InterstitialAd.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
