// Stand-in for Google Mobile Ads' InterstitialAd: not the real SDK; load() posts a new ad to the
// callback on the main looper (a failure when no ad unit id is given), and show() posts
// onAdShowedFullScreenContent and onAdImpression, then in a second post
// onAdDismissedFullScreenContent. Nothing is drawn. The callback is read when each post runs, so
// one set right after show() still hears them.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private volatile FullScreenContentCallback callback;

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request,
            InterstitialAdLoadCallback loadCallback) {
        main().post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                loadCallback.onAdFailedToLoad(new LoadAdError(1, "No ad unit id", "stand-in"));
            } else {
                loadCallback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    public void show(Activity activity) {
        main().post(() -> {
            FullScreenContentCallback cb = callback;
            if (cb != null) {
                cb.onAdShowedFullScreenContent();
                cb.onAdImpression();
            }
        });
        main().post(() -> {
            FullScreenContentCallback cb = callback;
            if (cb != null) {
                cb.onAdDismissedFullScreenContent();
            }
        });
    }
}
