/*
 * Plays a stream full screen with ExoPlayer and manages the timers, ads and review prompt around
 * it. onCreate reads the stream URL, finds the player view and opens AdChecker's dialog; it does
 * not call initializePlayer itself. initializePlayer builds the player, arms a start-up timeout
 * and prepares the stream. The sleepTimer field serves twice: first as that timeout, then, after
 * READY, as the sleep countdown that key and touch input restart. Reaching READY may first show an
 * interstitial, whose callback later calls resumePlayback.
 */
package kenneth.iptv;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import app.banner.BannerAdManager;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public final class PlayByExoPlayer extends androidx.appcompat.app.AppCompatActivity {

    private ExoPlayer player;
    private String streamUrl;
    private Timer sleepTimer;

    /**
     * The field is static, so getPlayerView returns the view of the most recently created screen;
     * each onCreate overwrites it.
     */
    private static PlayerView playerView;

    public static final PlayerView getPlayerView() {
        return playerView;
    }


    /**
     * runOnUiThread runs the toast at once when the caller is already on the UI thread and posts
     * it otherwise.
     */
    private final void showToastOnUiThread() {
        runOnUiThread(() -> PlayByExoPlayer.showReadyToast(PlayByExoPlayer.this));
    }

    private static void showReadyToast(PlayByExoPlayer activity) {
        Toast.makeText(activity, R.string.player_timeout, Toast.LENGTH_LONG).show();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
    /**
     * Sends a request to a fixed endpoint with the user ID appended, reads and discards the whole
     * body, and prints the stack trace of any error instead of throwing. The 5000 ms limits apply
     * to connecting and to each read. The call blocks, so it must run off the UI thread.
     */
    private static void pingInterstitialUrl() {
        try {
            String urlString = "http://api.example/iptv_interstitial.php?app=IPTV&id=" + Data.Companion.getM_sMyUID();
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream inputStream = connection.getInputStream();
            // Drain the response body
            while (inputStream.read() != -1) {}
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * CONF_SLEEP is read as minutes, defaulting to "0"; zero or less schedules nothing. For 15
     * minutes the delay is 15 * 60 * 1000 = 900000 ms. Casting to long before multiplying keeps
     * the product from overflowing int. A non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    private final void startSleepTimer() {
        SharedPreferences mPreferences = Data.Companion.getMPreferences();
        String str = mPreferences.getString("CONF_SLEEP", "0");
        int sleepMinutes = Integer.parseInt(str);
        if (sleepMinutes > 0) {
            // A fresh Timer is required because a cancelled Timer cannot schedule again. The
            // callers cancel the previous timer first.
            this.sleepTimer = new Timer();
            Timer timer = this.sleepTimer;
            timer.schedule(
                    new TimerTask() {
                        @Override // java.util.TimerTask, java.lang.Runnable
                        public void run() {
                            // TimerTask runs on the timer's background thread, so the player check
                            // and the dialog are posted to the UI thread.
                            runOnUiThread(() -> stopWithExitDialog(PlayByExoPlayer.this));
                        }
                        private static void stopWithExitDialog(PlayByExoPlayer activity) {
                            Player player = activity.getPlayer();
                            // Acts only when isPlaying() holds at the moment the timer fires; otherwise
                            // the timer just ends.
                            if (player.isPlaying()) {
                                activity.showExitDialog();
                                // stop() moves the player to STATE_IDLE, which the listener in
                                // initializePlayer answers with finish().
                                player.stop();
                            }
                        }
                    },
                    ((long) sleepMinutes) * 60 * 1000);
        }
    }

    public final void showErrorToast() {
        Toast.makeText(this, R.string.player_error, Toast.LENGTH_LONG).show();
    }

    public final ExoPlayer getPlayer() {
        return this.player;
    }
    public final Timer getSleepTimer() {
        return this.sleepTimer;
    }

    /**
     * Needs playerView and streamUrl from onCreate. The listener is attached, and the timeout
     * timer created, before prepare(), so the READY branch can always cancel the timer.
     */
    public final void initializePlayer() {

        this.player = new ExoPlayer.Builder(this).build();

        this.player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // STATE_IDLE always closes the screen, and shows the error toast only when
                // getPlayerError() is non-null.
                if (playbackState == Player.STATE_IDLE)
                {
                    if (player.getPlayerError() != null)
                        showErrorToast();
                     finish();
                }
                else if (playbackState == Player.STATE_READY)
                {
                    // This cancels the start-up timeout. The sleep countdown gets its own new
                    // Timer in startSleepTimer.
                    sleepTimer.cancel();

                    ReviewManager reviewManager = ReviewManagerFactory.create(getApplicationContext());
                    // Review info is requested only when getM_sReview() is "Y" and no review has
                    // been displayed or prepared yet. A successful result is stored in Data with
                    // the ready flag set, which blocks repeat requests.
                    if ("Y".equals(Data.Companion.getM_sReview()) && !Data.Companion.isReviewDisplayed() && !Data.Companion.isReviewReady()) {
                        Task<ReviewInfo> reviewFlow = reviewManager.requestReviewFlow();
                        reviewFlow.addOnCompleteListener(reviewTask -> {
                            if (reviewTask.isSuccessful()) {
                                Data.Companion.setReviewInfo(reviewTask.getResult());
                                Data.Companion.setReviewReady(true);
                            } else {
                                Log.e("", "Request Review failed.");
                            }
                        });
                    }
                    // The interstitial is shown only when the ad location string contains "i1" and
                    // an ad is loaded. Playback then waits for InterstitialAdCallback to call
                    // resumePlayback; otherwise playback starts immediately.
                    if (Data.Companion.getM_sAdLoc().contains("i1") && Data.Companion.getMInterstitialAd() != null) {
                        Data.Companion.getMInterstitialAd().show(PlayByExoPlayer.this);
                        Data.Companion.getMInterstitialAd().setFullScreenContentCallback(new InterstitialAdCallback(PlayByExoPlayer.this));
                    }
                    else
                    {
                        resumePlayback();
                    }
                }
                else if (playbackState == Player.STATE_ENDED)
                {
                    finish();
                }
            }
        });

        playerView.getSubtitleView().setVisibility(View.GONE);
        playerView.setPlayer(this.player);
        // The MIME type is fixed to HLS, so the URL is played as an HLS playlist whatever its
        // extension.
        MediaItem mediaItem = new MediaItem.Builder().setUri(streamUrl).setMimeType("application/x-mpegURL").build();
        this.player.setMediaItem(mediaItem);
        sleepTimer = new Timer();
        // getM_nTimeLimit() is in seconds, so 30 gives 30000 ms. Multiplying by 1000L keeps the
        // arithmetic in long.
        sleepTimer.schedule(
                new TimerTask() {
                    @Override // java.util.TimerTask, java.lang.Runnable
                    public void run() {
                        onPlaybackTimeout();
                    }
                },
                Data.Companion.getM_nTimeLimit() * 1000L);

        this.player.prepare();
    }

    /**
     * The dialog is built on the activity held by Data's banner manager, not on this screen. Its
     * only button simply dismisses it.
     */
    public final void showExitDialog() {
        BannerAdManager adm1 = Data.Companion.getAdm();
        AlertDialog dialog = new AlertDialog.Builder(adm1.activity).create();
        dialog.setTitle(R.string.sleep_title);
        dialog.setMessage(getResources().getString(R.string.sleep_message));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.sleep_button), (dialogInterface, which) -> dismissDialog(dialogInterface, which));
        dialog.show();
    }

    /**
     * Starts a new thread that runs pingInterstitialUrl, which keeps the blocking network call off
     * the UI thread.
     */
    public final void loadInterstitialAd() {
        new Thread(() -> pingInterstitialUrl()).start();
    }

    /**
     * Starts the sleep countdown, then begins playback. It is called directly on READY, or by the
     * ad callback once the interstitial closes.
     */
    public final void resumePlayback() {
        startSleepTimer();
        player.play();
    }

    /**
     * Runs on the timer thread, so the state check and the shutdown are posted to the UI thread,
     * where the player is used.
     */
    public final void onPlaybackTimeout() {
        if (Data.Companion.isDebug())
            Log.e(PlayByExoPlayer.class.getSimpleName(), "timeOut..");

        runOnUiThread(() -> PlayByExoPlayer.stopPlaybackOnTimeout(this));
    }
    
    private static void stopPlaybackOnTimeout(PlayByExoPlayer activity) {
        Player currentPlayer = activity.player;
        // Acts only if the player is still buffering when the limit hits. A player that left that
        // state keeps playing.
        if (currentPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
            // Called from the UI thread here, so the toast appears immediately; stop() followed by
            // finish() then closes the screen.
            activity.showToastOnUiThread();
            currentPlayer.stop();
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // initializePlayer later uses this value; if the intent has no URL extra, it stays null.
        streamUrl = getIntent().getStringExtra("URL");

        // Stored in the static field so getPlayerView and the lifecycle methods can reach it.
        playerView = findViewById(R.id.teletaal_player_view);
        AdChecker adChecker = new AdChecker(this);
        adChecker.showAdCheckDialog();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Data.Companion.isDebug())
            Log.e("","ExoPlayer - onDestroy");
        // A pending start-up timeout or sleep countdown must not fire on the closed screen.
        if (sleepTimer != null) sleepTimer.cancel();
        assert playerView != null;
        // Releasing and unbinding frees the player and stops the view from holding a released
        // instance.
        if (playerView.getPlayer() != null)
        {
            assert playerView != null;
            playerView.getPlayer().release();
            assert playerView != null;
            playerView.setPlayer(null);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Player currentPlayer = player;
        if (currentPlayer != null) {
            // User input restarts the sleep countdown, but only while isPlaying() holds. The old timer is
            // cancelled first so only one countdown runs.
            if (currentPlayer.isPlaying()) {
                Timer timer = sleepTimer;
                timer.cancel();
                startSleepTimer();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        assert playerView != null;
        // Calls play() on the attached player, as resumePlayback does, and does nothing when no
        // player is bound.
        if (playerView.getPlayer() != null) {
            assert playerView != null;
            // A player that onStop has stopped sits in STATE_IDLE, and the listener has already
            // finished the activity.
            playerView.getPlayer().play();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Data.Companion.isDebug())
            Log.e("","ExoPlayer - onStop");
        assert playerView != null;
        // Stopping moves a non-idle player to STATE_IDLE, and the listener in initializePlayer
        // answers that with finish(), so leaving the screen closes it.
        if (playerView.getPlayer() != null)
        {
            assert playerView != null;
            playerView.getPlayer().stop();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Player currentPlayer = player;
        if (currentPlayer != null) {
            if (currentPlayer.isPlaying()) {
                Timer timer = sleepTimer;
                timer.cancel();
                startSleepTimer();
            }
        }
        return super.onTouchEvent(event);
    }
}
