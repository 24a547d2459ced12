// Stand-in for Google Mobile Ads' AdSize: not the real SDK; only the BANNER size (320x50 dp)
// the app asks for, which AdView uses for its placeholder.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int height;

    public AdSize(int width, int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
