package kenneth.iptv;

import U1.l_2;

import android.util.Log;

import w4.k_2;

/**
 * Clears the shared ad after dismissal or failure so it is not shown again. Playback resumes in
 * both cases.
 */
public final class InterstitialAdCallback extends l_2 {
    final PlayByExoPlayer player;
    @Override
    public void b() {

        Data.Companion.setMInterstitialAd(null);
        player.resumePlayback();
    }
    @Override
    public void c(U1.b_2 adError) {
        k_2.e(adError, "adError");
        Log.e(Data.Companion.getTAG(), "Ad failed to show fullscreen content.");
        Data.Companion.setMInterstitialAd(null);
        player.resumePlayback();
    }

    @Override
    public void d() {
    }
    @Override
    public void e() {
        // Each call pings the interstitial URL on a new background thread.
        player.loadInterstitialAd();
    }

    @Override
    public void a() {

    }

    InterstitialAdCallback(PlayByExoPlayer player) {
        this.player = player;
    }
}
