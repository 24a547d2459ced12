// Stand-in for Google Mobile Ads' AdListener: not the real SDK; an abstract class with empty
// callbacks that the banner AdView stand-in calls on the main looper.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
