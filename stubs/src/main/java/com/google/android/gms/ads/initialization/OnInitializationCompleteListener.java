// Stand-in for Google Mobile Ads' OnInitializationCompleteListener: not the real SDK; the
// listener MobileAds.initialize() calls.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
