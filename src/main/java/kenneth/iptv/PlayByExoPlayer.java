package kenneth.iptv;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.android.gms.ads.interstitial.InterstitialAd;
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
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import app.banner.BannerAdManager;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PlayByExoPlayer extends androidx.appcompat.app.AppCompatActivity {

    public static final Companion Companion = new Companion(null);
    private ExoPlayer player;
    private String streamUrl;
    private Timer sleepTimer;

    /**
     * Static and shared by all instances: each onCreate overwrites it, and the lifecycle methods
     * act on whatever player it holds.
     */
    private static PlayerView playerView;

    public static final class Companion {
        private Companion() {}
        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
        public final PlayerView getPlayerViewFromCompanion() {
            return PlayByExoPlayer.getPlayerView();
        }
    }

    public static final PlayerView getPlayerView() {
        return playerView;
    }


    private final void showToastOnUiThread() {
        // Posts to the UI thread so this can be called from a timer thread.
        runOnUiThread(() -> PlayByExoPlayer.showReadyToast(PlayByExoPlayer.this));
    }

    private static void showReadyToast(PlayByExoPlayer activity) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Toast.makeText(activity, 2131886447, Toast.LENGTH_LONG).show();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        Intrinsics.checkNotNullParameter(dialogInterface, "dialog12");
        dialogInterface.dismiss();
    }
    /**
     * Runs on its own thread from loadInterstitialAd, since Android forbids network access on the
     * main thread. Connect and read each give up after 5000 ms, and any exception is only printed.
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
     * Sleep time comes from CONF_SLEEP in minutes, where "0" or a missing key turns it off. A
     * non-numeric value makes parseInt throw.
     */
    private final void startSleepTimer() {
        SharedPreferences mPreferences = Data.Companion.getMPreferences();
        Intrinsics.checkNotNull(mPreferences);
        String str = mPreferences.getString("CONF_SLEEP", "0");
        Intrinsics.checkNotNull(str);
        int sleepMinutes = Integer.parseInt(str);
        if (sleepMinutes > 0) {
            // A cancelled Timer cannot schedule again, so each start needs a new one. This
            // replaces sleepTimer, and cancelling the one it held is left to the caller.
            this.sleepTimer = new Timer();
            Timer timer = this.sleepTimer;
            Intrinsics.checkNotNull(timer);
            timer.schedule(
                    new TimerTask() {
                        @Override // java.util.TimerTask, java.lang.Runnable
                        public void run() {
                            // TimerTask runs on the timer thread, so the player and dialog are
                            // handled on the UI thread.
                            runOnUiThread(() -> stopWithExitDialog(PlayByExoPlayer.this));
                        }
                        private static void stopWithExitDialog(PlayByExoPlayer activity) {
                            Intrinsics.checkNotNullParameter(activity, "this$0");
                            Player player = activity.getPlayer();
                            Intrinsics.checkNotNull(player);
                            // Acts only when isPlaying() holds at the moment the timer fires; otherwise
                            // the timer just ends.
                            if (player.isPlaying()) {
                                activity.showExitDialog();
                                Player player2 = activity.getPlayer();
                                Intrinsics.checkNotNull(player2);
                                player2.stop();
                            }
                        }
                    },
                    ((long) sleepMinutes) * 60 * 1000);
        }
    }

    public final void showErrorToast() {
        Toast.makeText(this, 2131886439, Toast.LENGTH_LONG).show();
    }

    public final ExoPlayer getPlayer() {
        return this.player;
    }
    public final Timer getSleepTimer() {
        return this.sleepTimer;
    }

    public final void initializePlayer() {

        // Creates the player, attaches the state listener, binds the view, and sets the media
        // item. It arms the startup timeout before preparing, so the timeout covers the whole
        // load.
        this.player = new ExoPlayer.Builder(this).build();

        Player exoPlayer = this.player;
        Intrinsics.checkNotNull(exoPlayer);
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int i) {
                // State 1 always closes the screen, and shows the error toast only when
                // getPlayerError() is non-null.
                if (i == 1)
                {
                    ExoPlayer currentPlayer = player;
                    Intrinsics.checkNotNull(currentPlayer);
                    if (currentPlayer.getPlayerError() != null)
                        showErrorToast();
                     finish();
                }
                else if (i == 3)
                {
                    // sleepTimer is non-null here because it is set before preparing. This can run
                    // more than once, and each time it cancels whatever sleepTimer holds at that
                    // moment, whether the startup timeout or a sleep timer.
                    Timer timer = sleepTimer;
                    Intrinsics.checkNotNull(timer);
                    timer.cancel();
                    // One-element array so the task result can be kept from code that needs an
                    // effectively final variable.
                    final Task[] reviewFlow = new Task[1];

                    ReviewManager reviewManager = ReviewManagerFactory.create(getApplicationContext());
                    Intrinsics.checkNotNullExpressionValue(reviewManager, "create(...)");
                    // Review flow is requested only when the flag is "Y" and no review has been
                    // shown or prepared yet. The result is stored in Data for later use.
                    if (Intrinsics.areEqual(Data.Companion.getM_sReview(),"Y") && !Data.Companion.isReviewDisplayed() && !Data.Companion.isReviewReady()) {
                        reviewFlow[0] = reviewManager.requestReviewFlow();
                        Intrinsics.checkNotNullExpressionValue(reviewFlow[0], "requestReviewFlow(...)");
                        reviewFlow[0].addOnCompleteListener(reviewTask -> {
                            Intrinsics.checkNotNullParameter(reviewTask, "task");
                            if (reviewTask.isSuccessful()) {
                                Data.Companion.setReviewInfo((ReviewInfo) reviewTask.getResult());
                                Data.Companion.setReviewReady(true);
                            } else {
                                Log.e("", "Request Review failed.");
                            }
                        });
                    }
                    // The interstitial needs the "i1" location check to pass and a loaded ad. Its
                    // callback then resumes playback, and without it playback resumes at once.
                    if (Data.Companion.getM_sAdLoc().contains("i1") && Data.Companion.getMInterstitialAd() != null) {
                        InterstitialAd mInterstitialAd = Data.Companion.getMInterstitialAd();
                        Intrinsics.checkNotNull(mInterstitialAd);
                        mInterstitialAd.show(PlayByExoPlayer.this);
                        InterstitialAd mInterstitialAd2 = Data.Companion.getMInterstitialAd();
                        Intrinsics.checkNotNull(mInterstitialAd2);
                        mInterstitialAd2.setFullScreenContentCallback(new InterstitialAdCallback(PlayByExoPlayer.this));
                    }
                    else
                    {
                        resumePlayback();
                    }
                }
                else if (i == 4)
                {
                    finish();
                }
            }
        });

        // playerView must already be set by onCreate, or this throws.
        playerView.getSubtitleView().setVisibility(View.GONE);
        playerView.setPlayer(this.player);
        // Declares the stream type as application/x-mpegURL instead of leaving it to be inferred
        // from streamUrl. streamUrl may be null if the intent lacked "URL".
        MediaItem mediaItem = new MediaItem.Builder().setUri(streamUrl).setMimeType("application/x-mpegURL").build();
        Intrinsics.checkNotNullExpressionValue(mediaItem, "build(...)");
        Intrinsics.checkNotNull(exoPlayer);
        exoPlayer.setMediaItem(mediaItem);
        sleepTimer = new Timer();
        Intrinsics.checkNotNull(sleepTimer);
        // Startup timeout in seconds turned into ms; for example, a limit of 20 gives 20000 ms.
        sleepTimer.schedule(
                new TimerTask() {
                    @Override // java.util.TimerTask, java.lang.Runnable
                    public void run() {
                        onPlaybackTimeout();
                    }
                },
                Data.Companion.getM_nTimeLimit() * 1000L);

        Player  preparedPlayer = this.player;
        Intrinsics.checkNotNull(preparedPlayer);
        preparedPlayer.prepare();
    }

    public final void showExitDialog() {
        BannerAdManager adm1 = Data.Companion.getAdm();
        Intrinsics.checkNotNull(adm1);
        // The dialog is owned by the banner manager's activity, not this one, so getAdm() must be
        // non-null.
        AlertDialog create = new AlertDialog.Builder(adm1.activity).create();
        create.setTitle(2131886307);
        create.setMessage(getResources().getString(2131886328));
        create.setButton(-1, getResources().getString(2131886409), (dialogInterface, which) -> dismissDialog(dialogInterface, which));
        create.show();
    }

    public final void loadInterstitialAd() {
        // Starts a new thread on every call and does not wait for it.
        new Thread(() -> pingInterstitialUrl()).start();
    }

    public final void resumePlayback() {
        startSleepTimer();
        Player currentPlayer = player;
        Intrinsics.checkNotNull(currentPlayer);
        currentPlayer.play();
    }

    public final void onPlaybackTimeout() {
        if (Data.Companion.isDebug())
            Log.e(PlayByExoPlayer.class.getSimpleName(), "timeOut..");

        // Called from the timer thread, so the check and the stop run on the UI thread.
        runOnUiThread(() -> PlayByExoPlayer.stopPlaybackOnTimeout(this));
    }
    
    private static void stopPlaybackOnTimeout(PlayByExoPlayer activity) {
        Intrinsics.checkNotNullParameter(activity, "this$0");

        Player currentPlayer = activity.player;
        Intrinsics.checkNotNull(currentPlayer);
        // Acts only if the player is still in state 2 when the limit hits. A player that left that
        // state keeps playing.
        if (currentPlayer.getPlaybackState() == 2) {
            activity.showToastOnUiThread();
            Player stoppedPlayer = activity.player;
            Intrinsics.checkNotNull(stoppedPlayer);
            stoppedPlayer.stop();
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131558473);
        if (getSupportActionBar() != null)
        {
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            Intrinsics.checkNotNull(actionBar);
            // Hides the action bar only when one exists.
            actionBar.hide();
        }
        getWindow().setFlags(1024, 1024);
        streamUrl = getIntent().getStringExtra("URL");

        playerView = findViewById(R.id.teletaal_player_view);
        AdChecker adChecker = new AdChecker(this);
        // initializePlayer is not called here, so player stays null until something else creates
        // it.
        adChecker.showAdCheckDialog();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Data.Companion.isDebug())
            Log.e("","ExoPlayer - onDestroy");
        // A pending start-up timeout or sleep countdown must not fire on the closed screen.
        if (sleepTimer != null) sleepTimer.cancel();
        // These asserts run only when assertions are enabled. With them off, a null playerView
        // throws at the next call instead.
        assert playerView != null;
        if (playerView.getPlayer() != null)
        {
            assert playerView != null;
            Player attachedPlayer = playerView.getPlayer();
            Intrinsics.checkNotNull(attachedPlayer);
            // Releases the player before detaching it from the shared view.
            attachedPlayer.release();
            assert playerView != null;
            playerView.setPlayer(null);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        Player currentPlayer = player;
        if (currentPlayer != null) {
            Intrinsics.checkNotNull(currentPlayer);
            // User input restarts the sleep countdown, but only while isPlaying() holds. The old timer is
            // cancelled first so only one countdown runs.
            if (currentPlayer.isPlaying()) {
                Timer timer = sleepTimer;
                Intrinsics.checkNotNull(timer);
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
            Player attachedPlayer = playerView.getPlayer();
            Intrinsics.checkNotNull(attachedPlayer);
            attachedPlayer.play();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Data.Companion.isDebug())
            Log.e("","ExoPlayer - onStop");
        assert playerView != null;
        if (playerView.getPlayer() != null)
        {
            assert playerView != null;
            Player attachedPlayer = playerView.getPlayer();
            Intrinsics.checkNotNull(attachedPlayer);
            attachedPlayer.stop();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        Player currentPlayer = player;
        if (currentPlayer != null) {
            Intrinsics.checkNotNull(currentPlayer);
            if (currentPlayer.isPlaying()) {
                Timer timer = sleepTimer;
                Intrinsics.checkNotNull(timer);
                timer.cancel();
                startSleepTimer();
            }
        }
        return super.onTouchEvent(event);
    }
}
