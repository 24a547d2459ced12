// Stand-in for Kakao AdFit's AdListener: not the real SDK; the callbacks the BannerAdView
// stand-in calls on the main looper.
package com.kakao.adfit.ads;

public interface AdListener {
    void onAdLoaded();

    void onAdFailed(int errorCode);

    void onAdClicked();
}
