/*
 * Reacts to full-screen ad events for a PlayByExoPlayer screen. When the ad is dismissed or fails
 * to show, it clears the shared interstitial in Data and resumes the player's playback. Once the
 * ad is shown, it calls the player's loadInterstitialAd.
 */
package kenneth.iptv;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import android.util.Log;

public final class InterstitialAdCallback extends FullScreenContentCallback {
    final PlayByExoPlayer player;
    @Override
    public void onAdDismissedFullScreenContent() {

        // With the shared ad cleared, the player's next STATE_READY finds no ad and goes straight
        // to resumePlayback.
        Data.Companion.setMInterstitialAd(null);
        player.resumePlayback();
    }
    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        Log.e(Data.Companion.getTAG(), "Ad failed to show fullscreen content.");
        Data.Companion.setMInterstitialAd(null);
        player.resumePlayback();
    }

    @Override
    public void onAdImpression() {
    }
    @Override
    public void onAdShowedFullScreenContent() {
        player.loadInterstitialAd();
    }

    @Override
    public void onAdClicked() {

    }

    InterstitialAdCallback(PlayByExoPlayer player) {
        this.player = player;
    }
}
