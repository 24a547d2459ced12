package kenneth.iptv;

import F4.h_2;

import R2.i_2;

import U.D_2;
import U.E_2;
import U.F_2;
import U.G_2;
import U.K_2;
import U.N_2;
import U.O_2;
import U.T_2;
import U.m_2;
import U.w_2;
import U.y_2;
import U.z_2;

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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import w4.g_2;
import w4.k_2;

public final class PlayByExoPlayer extends androidx.appcompat.app.d_2 {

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
        public /* synthetic */ Companion(g_2 marker) {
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
        k_2.e(activity, "this$0");
        Toast.makeText(activity, 2131886447, Toast.LENGTH_LONG).show();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        k_2.e(dialogInterface, "dialog12");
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
        k_2.b(mPreferences);
        String str = mPreferences.getString("CONF_SLEEP", "0");
        k_2.b(str);
        int sleepMinutes = Integer.parseInt(str);
        if (sleepMinutes > 0) {
            // A cancelled Timer cannot schedule again, so each start needs a new one. This
            // replaces sleepTimer, and cancelling the one it held is left to the caller.
            this.sleepTimer = new Timer();
            Timer timer = this.sleepTimer;
            k_2.b(timer);
            timer.schedule(
                    new TimerTask() {
                        @Override // java.util.TimerTask, java.lang.Runnable
                        public void run() {
                            // TimerTask runs on the timer thread, so the player and dialog are
                            // handled on the UI thread.
                            runOnUiThread(() -> stopWithExitDialog(PlayByExoPlayer.this));
                        }
                        private static void stopWithExitDialog(PlayByExoPlayer activity) {
                            k_2.e(activity, "this$0");
                            F_2 player = activity.getPlayer();
                            k_2.b(player);
                            // Acts only when N() holds at the moment the timer fires; otherwise
                            // the timer just ends.
                            if (player.N()) {
                                activity.showExitDialog();
                                F_2 player2 = activity.getPlayer();
                                k_2.b(player2);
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
        this.player = new ExoPlayer.b_2(this).e();

        F_2 exoPlayer = this.player;
        k_2.b(exoPlayer);
        exoPlayer.E(new F_2.d_2() {
            @Override
            public void C(z_2 value) {
                G_2.l(this, value);
            }

            @Override
            public void S(int i) {
                // State 1 always closes the screen, and shows the error toast only when j() is
                // non-null.
                if (i == 1)
                {
                    ExoPlayer currentPlayer = player;
                    k_2.b(currentPlayer);
                    if (currentPlayer.j() != null)
                        showErrorToast();
                     finish();
                }
                else if (i == 3)
                {
                    // sleepTimer is non-null here because it is set before preparing. This can run
                    // more than once, and each time it cancels whatever sleepTimer holds at that
                    // moment, whether the startup timeout or a sleep timer.
                    Timer timer = sleepTimer;
                    k_2.b(timer);
                    timer.cancel();
                    // One-element array so the task result can be kept from code that needs an
                    // effectively final variable.
                    final i_2[] reviewFlow = new i_2[1];

                    t3.c_2 reviewManager = t3.d_2.a(getApplicationContext());
                    k_2.d(reviewManager, "create(...)");
                    // Review flow is requested only when the flag is "Y" and no review has been
                    // shown or prepared yet. The result is stored in Data for later use.
                    if (k_2.a(Data.Companion.getM_sReview(),"Y") && !Data.Companion.isReviewDisplayed() && !Data.Companion.isReviewReady()) {
                        reviewFlow[0] = reviewManager.b();
                        k_2.d(reviewFlow[0], "requestReviewFlow(...)");
                        reviewFlow[0].b(reviewTask -> {
                            k_2.e(reviewTask, "task");
                            if (reviewTask.n()) {
                                Data.Companion.setReviewInfo((t3.b_2) reviewTask.k());
                                Data.Companion.setReviewReady(true);
                            } else {
                                Log.e("", "Request Review failed.");
                            }
                        });
                    }
                    // The interstitial needs the "i1" location check to pass and a loaded ad. Its
                    // callback then resumes playback, and without it playback resumes at once.
                    if (h_2.u(Data.Companion.getM_sAdLoc(),"i1", false, 2, null) && Data.Companion.getMInterstitialAd() != null) {
                        h2.a_2 mInterstitialAd = Data.Companion.getMInterstitialAd();
                        k_2.b(mInterstitialAd);
                        mInterstitialAd.e(PlayByExoPlayer.this);
                        h2.a_2 mInterstitialAd2 = Data.Companion.getMInterstitialAd();
                        k_2.b(mInterstitialAd2);
                        mInterstitialAd2.c(new InterstitialAdCallback(PlayByExoPlayer.this));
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

            // The remaining callbacks only forward to G_2. S above is the only one that adds
            // behaviour.
            @Override
            public void A(W.b_2 value) {
                G_2.b(this, value);
            }

            @Override
            public void L(int i) {
                G_2.p(this, i);
            }

            @Override
            public void M(boolean z) {
                G_2.i(this, z);
            }

            @Override
            public void N(int i) {
                G_2.t(this, i);
            }

            @Override
            public void P(boolean z) {
                G_2.g(this, z);
            }

            @Override
            public void Q(m_2 value) {
                G_2.d(this, value);
            }

            @Override
            public void R(w_2 value, int i) {
                G_2.j(this, value, i);
            }

            @Override
            public void U(boolean z) {
                G_2.x(this, z);
            }

            @Override
            public void V(D_2 value) {
                G_2.r(this, value);
            }

            @Override
            public void W(F_2.e_2 first, F_2.e_2 second, int i) {
                G_2.u(this, first, second, i);
            }

            @Override
            public void Z(F_2.b_2 value) {
                G_2.a(this, value);
            }

            @Override
            public void a0(int i, boolean z) {
                G_2.e(this, i, z);
            }

            @Override
            public void c(T_2 value) {
                G_2.D(this, value);
            }

            @Override
            public void c0(boolean z, int i) {
                G_2.s(this, z, i);

            }

            @Override
            public void e0(K_2 value, int i) {
                G_2.A(this, value, i);
            }

            @Override
            public void f0(int i) {
                G_2.w(this, i);
            }

            @Override
            public void g0() {
                G_2.v(this);
            }

            @Override
            public void h0(O_2 value) {
                G_2.C(this, value);
            }


            @Override
            public void i(boolean z) {
                G_2.y(this, z);
            }

            @Override
            public void i0(F_2 player, F_2.c_2 value) {
                G_2.f(this, player, value);
            }

            @Override
            public void k0(D_2 value) {
                G_2.q(this, value);
            }

            @Override
            public void m0(boolean z, int i) {
                G_2.m(this, z, i);
            }

            @Override
            public void n0(int i, int i2) {
                G_2.z(this, i, i2);
            }

            @Override
            public void p0(N_2 value) {
                G_2.B(this, value);
            }

            @Override
            public void q0(boolean z) {
                G_2.h(this, z);
            }

            @Override
            public void t(E_2 value) {
                G_2.n(this, value);
            }

            @Override
            public void u(List list) {
                G_2.c(this, list);
            }

            @Override
            public void o0(y_2 value) {
                G_2.k(this, value);
            }


        });

        // playerView must already be set by onCreate, or this throws.
        playerView.getSubtitleView().setVisibility(View.GONE);
        playerView.setPlayer(this.player);
        // Declares the stream type as application/x-mpegURL instead of leaving it to be inferred
        // from streamUrl. streamUrl may be null if the intent lacked "URL".
        w_2 mediaItem = new w_2.c_2().h(streamUrl).d("application/x-mpegURL").a();
        k_2.d(mediaItem, "build(...)");
        k_2.b(exoPlayer);
        exoPlayer.B(mediaItem);
        sleepTimer = new Timer();
        k_2.b(sleepTimer);
        // Startup timeout in seconds turned into ms; for example, a limit of 20 gives 20000 ms.
        sleepTimer.schedule(
                new TimerTask() {
                    @Override // java.util.TimerTask, java.lang.Runnable
                    public void run() {
                        onPlaybackTimeout();
                    }
                },
                Data.Companion.getM_nTimeLimit() * 1000L);

        F_2  preparedPlayer = this.player;
        k_2.b(preparedPlayer);
        preparedPlayer.h();
    }

    public final void showExitDialog() {
        BannerAdManager adm1 = Data.Companion.getAdm();
        k_2.b(adm1);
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
        F_2 currentPlayer = player;
        k_2.b(currentPlayer);
        currentPlayer.k();
    }

    public final void onPlaybackTimeout() {
        if (Data.Companion.isDebug())
            Log.e(PlayByExoPlayer.class.getSimpleName(), "timeOut..");

        // Called from the timer thread, so the check and the stop run on the UI thread.
        runOnUiThread(() -> PlayByExoPlayer.stopPlaybackOnTimeout(this));
    }
    
    private static void stopPlaybackOnTimeout(PlayByExoPlayer activity) {
        k_2.e(activity, "this$0");

        F_2 currentPlayer = activity.player;
        k_2.b(currentPlayer);
        // Acts only if the player is still in state 2 when the limit hits. A player that left that
        // state keeps playing.
        if (currentPlayer.K() == 2) {
            activity.showToastOnUiThread();
            F_2 stoppedPlayer = activity.player;
            k_2.b(stoppedPlayer);
            stoppedPlayer.stop();
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131558473);
        if (G() != null)
        {
            androidx.appcompat.app.a_2 actionBar = G();
            k_2.b(actionBar);
            // Hides the action bar only when one exists.
            actionBar.k();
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
        // These asserts run only when assertions are enabled. With them off, a null playerView
        // throws at the next call instead.
        assert playerView != null;
        if (playerView.getPlayer() != null)
        {
            assert playerView != null;
            F_2 attachedPlayer = playerView.getPlayer();
            k_2.b(attachedPlayer);
            // Releases the player before detaching it from the shared view.
            attachedPlayer.a();
            assert playerView != null;
            playerView.setPlayer(null);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        k_2.e(event, "event");
        F_2 currentPlayer = player;
        if (currentPlayer != null) {
            k_2.b(currentPlayer);
            // User input restarts the sleep countdown, but only while N() holds. The old timer is
            // cancelled first so only one countdown runs.
            if (currentPlayer.N()) {
                Timer timer = sleepTimer;
                k_2.b(timer);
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
        // Calls k() on the attached player, as resumePlayback does, and does nothing when no
        // player is bound.
        if (playerView.getPlayer() != null) {
            assert playerView != null;
            F_2 attachedPlayer = playerView.getPlayer();
            k_2.b(attachedPlayer);
            attachedPlayer.k();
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
            F_2 attachedPlayer = playerView.getPlayer();
            k_2.b(attachedPlayer);
            attachedPlayer.stop();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        k_2.e(event, "event");
        F_2 currentPlayer = player;
        if (currentPlayer != null) {
            k_2.b(currentPlayer);
            if (currentPlayer.N()) {
                Timer timer = sleepTimer;
                k_2.b(timer);
                timer.cancel();
                startSleepTimer();
            }
        }
        return super.onTouchEvent(event);
    }
}
