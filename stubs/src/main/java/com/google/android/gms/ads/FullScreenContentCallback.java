// Stand-in for Google Mobile Ads' FullScreenContentCallback: not the real SDK; an abstract class
// with empty callbacks that the InterstitialAd stand-in calls on the main looper.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
