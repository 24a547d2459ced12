// Stand-in for Kakao AdFit's BannerAdView: not the real SDK; a banner placeholder (a yellow block
// reading "AdFit") whose loadAd() posts onAdLoaded to the main looper when a client id is set and
// onAdFailed otherwise. The listener is read when the post runs, so setAdListener(null) drops it.
package com.kakao.adfit.ads.ba;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kakao.adfit.ads.AdListener;

public class BannerAdView extends FrameLayout {
    /** Error code passed to onAdFailed when no client id is set. */
    public static final int ERROR_NO_CLIENT_ID = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String clientId = "";
    private AdListener adListener;

    public BannerAdView(Context context) {
        super(context);
        TextView label = new TextView(context);
        label.setText("AdFit");
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.rgb(0xFE, 0xE5, 0x00));
        label.setGravity(Gravity.CENTER);
        int height = (int) (50 * getResources().getDisplayMetrics().density);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    public void setClientId(String clientId) {
        this.clientId = clientId == null ? "" : clientId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            AdListener listener = adListener;
            if (listener == null) {
                return;
            }
            if (clientId.isEmpty()) {
                listener.onAdFailed(ERROR_NO_CLIENT_ID);
            } else {
                listener.onAdLoaded();
            }
        });
    }
}
