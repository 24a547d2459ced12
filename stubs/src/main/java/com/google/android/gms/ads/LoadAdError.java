// Stand-in for Google Mobile Ads' LoadAdError: not the real SDK; an AdError given when a load
// fails (here: when no ad unit id is set).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
