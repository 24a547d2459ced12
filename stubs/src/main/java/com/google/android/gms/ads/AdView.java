// Stand-in for Google Mobile Ads' AdView: not the real SDK; a banner placeholder (a blue block
// reading "Ad") whose loadAd() posts onAdLoaded to the main looper, or onAdFailedToLoad when no
// ad unit id is set. The listener is read when the post runs, so setAdListener(null) drops it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TextView label;
    private String adUnitId = "";
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.rgb(0x1A, 0x73, 0xE8));
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, heightPx()));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId == null ? "" : adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        label.getLayoutParams().height = heightPx();
        label.requestLayout();
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(() -> {
            AdListener listener = adListener;
            if (listener == null) {
                return;
            }
            if (adUnitId.isEmpty()) {
                listener.onAdFailedToLoad(new LoadAdError(1, "No ad unit id", "stand-in"));
            } else {
                listener.onAdLoaded();
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    private int heightPx() {
        return (int) (adSize.getHeight() * getResources().getDisplayMetrics().density);
    }
}
