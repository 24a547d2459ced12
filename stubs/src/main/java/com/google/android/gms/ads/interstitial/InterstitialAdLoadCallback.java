// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback: not the real SDK; an abstract class
// with empty callbacks that InterstitialAd.load() calls on the main looper.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
