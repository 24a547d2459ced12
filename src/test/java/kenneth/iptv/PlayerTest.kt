/*
 * Runs channel taps and PlayByExoPlayer against AdConfigServer and a local HTTP server that serves
 * a one-channel M3U list, a one-segment HLS playlist and its segment. A tap goes from
 * MainActivity's channel list to the built-in player, to an external player intent, or to a dialog
 * first, depending on Wi-Fi state and the CONF_WIFI and CONF_PLAYER preferences. The player tests
 * build the activity from the intent the tap started, then wait on ExoPlayer's playback state,
 * where 1 is STATE_IDLE, 3 is STATE_READY and 4 is STATE_ENDED. Static Data fields such as the
 * time limit and the interstitial are checked after each run.
 */
package kenneth.iptv

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.KeyEvent
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.util.TimerTask
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var config: stubs.server.AdConfigServer
    private lateinit var hls: HttpServer
    private val ctx get() = TestSupport.context

    @Before
    fun setUp() {
        TestSupport.resetData()
        config = stubs.server.AdConfigServer.start(); config.installProxy()
        // The segment bytes come from the test resources, and the !! fails setUp if the resource
        // is missing.
        val seg = javaClass.getResourceAsStream("/hls/seg.ts")!!.readBytes()
        // Port 0 lets the system pick a free port, which url() reads back.
        hls = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool means a request left unanswered holds only its own thread, and other paths
        // are still served.
        hls.executor = Executors.newCachedThreadPool()
        hls.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/list.m3u" -> "#EXTM3U\n#EXTINF:-1,News\n${url("/s.m3u8")}\n".toByteArray()
                "/s.m3u8" -> "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg.ts\n#EXT-X-ENDLIST\n".toByteArray()
                "/seg.ts" -> seg
                else -> return@createContext // accepted, never answered
            }
            // Every answered path is labelled with the HLS playlist type, the M3U list and the
            // segment included.
            ex.responseHeaders.set("Content-Type", "application/x-mpegurl")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
            ex.close()
        }
        hls.start()
    }

    @After
    fun tearDown() { hls.stop(0); config.close() }

    private fun url(path: String) = "http://127.0.0.1:${hls.address.port}$path"

    /** The channel list of a saved playlist with one row, News, that is then tapped. */
    private fun tapChannel(): MainActivity {
        // The list URL is stored as the saved source before MainActivity starts, so the activity
        // loads it at launch.
        TestSupport.chooseSource(url("/list.m3u"), "TV")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recycle_view_channel)
        // The list loads asynchronously, so this waits until row 0 is bound.
        TestSupport.waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return main
    }

    private fun ok(d: AlertDialog) { d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper() }

    private fun player(i: Intent) = Robolectric.buildActivity(PlayByExoPlayer::class.java, i).setup().get()

    private fun player(url: String) = player(Intent(ctx, PlayByExoPlayer::class.java).putExtra("URL", url))

    /**
     * Waits until ExoPlayer reports 3 (STATE_READY) and returns the same activity.
     */
    private fun ready(p: PlayByExoPlayer) = p.also { TestSupport.waitFor { p.player?.playbackState == 3 } }

    /** Tapping a channel on Wi-Fi starts the player with its URL; after the config check it plays the HLS stream. */
    @Test
    fun tapChannelPlaysStream() {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Marks the active network as Wi-Fi, so the tap does not ask about Wi-Fi first.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val intent = shadowOf(tapChannel()).nextStartedActivity
        assertEquals(PlayByExoPlayer::class.java.name, intent.component!!.className)
        assertEquals(url("/s.m3u8"), intent.getStringExtra("URL"))
        val p = ready(player(intent))
        assertTrue(p.player!!.isPlaying)
        // AdConfigServer has recorded exactly two forms once the tap and playback are done.
        assertEquals(2, config.forms().size)
    }

    /** Off Wi-Fi with the Wi-Fi-only setting the tap asks first; a missing MX player offers its store page; an installed VLC gets the stream. */
    @Test
    fun wifiOnlyAndMissingPlayerAskFirst() {
        // No Wi-Fi transport is set here, so the tap starts nothing yet and shows the noWifi
        // dialog instead.
        val main = tapChannel()
        val shadow = shadowOf(main)
        assertNull(shadow.nextStartedActivity)
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.noWifi), shadowOf(ask).title)
        ok(ask)
        assertEquals(url("/s.m3u8"), shadow.nextStartedActivity.getStringExtra("URL"))

        // commit writes synchronously, so the next tap reads MX.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("CONF_PLAYER", "MX").commit()
        main.findViewById<RecyclerView>(R.id.recycle_view_channel).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The Wi-Fi question still comes first; confirming it leads to the noPlayer dialog because
        // no MX package is registered.
        ok(ShadowAlertDialog.getLatestAlertDialog())
        val noPlayer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.noPlayer), shadowOf(noPlayer).title)
        ok(noPlayer)
        val store = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.endsWith("id=com.mxtech.videoplayer.ad"))
        // Only the store page was started, so the stream was not handed to any other player.
        assertNull(shadow.nextStartedActivity)

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.videolan.vlc")
        // Registers a launcher activity for the VLC package, so the package manager reports it as
        // installed.
        shadowOf(ctx.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.videolan.vlc"; name = "org.videolan.vlc.Start" } })
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("CONF_PLAYER", "VLC").commit()
        main.findViewById<RecyclerView>(R.id.recycle_view_channel).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        ok(ShadowAlertDialog.getLatestAlertDialog())
        val vlc = shadow.nextStartedActivity
        // VLC receives ACTION_VIEW with the stream URL as its data, aimed at the VLC package.
        assertEquals(Intent.ACTION_VIEW to url("/s.m3u8"), vlc.action to vlc.dataString)
        assertEquals("org.videolan.vlc", vlc.component!!.packageName)
        assertNull(shadow.nextStartedActivity)
    }

    /** An unreachable stream ends with the error toast, one never ready with the time-limit toast, the end of stream closes. */
    @Test
    fun playbackEndsOnErrorTimeLimitAndEndOfStream() {
        // Port 1 refuses the connection, so the player fails and finishes; the larger limit passed
        // to waitFor allows for its retries.
        val broken = player("http://127.0.0.1:1/none.m3u8")
        TestSupport.waitFor(20000) { broken.isFinishing }
        assertEquals(ctx.getString(R.string.player_error), ShadowToast.getTextOfLatestToast())

        // The time limit served by AdConfigServer is set to 1. /hang.m3u8 falls into the
        // never-answered branch, so the player never becomes ready and the time limit ends it.
        config.timelimit = 1
        val hanging = player(url("/hang.m3u8"))
        TestSupport.waitFor { hanging.isFinishing }
        assertEquals(1, Data.m_nTimeLimit)
        assertEquals(ctx.getString(R.string.player_timeout), ShadowToast.getTextOfLatestToast())

        val ended = ready(player(url("/s.m3u8")))
        TestSupport.waitFor { ended.isFinishing }
        // 4 is STATE_ENDED: the single segment ends with EXT-X-ENDLIST, plays out, and the
        // activity finishes.
        assertEquals(4, ended.player!!.playbackState)
    }

    /**
     * CONF_SLEEP "1": a key restarts the sleep timer, and its task (PlayByExoPlayer$1, run here
     * instead of after the real minute) stops playback with its dialog.
     */
    @Test
    fun sleepTimerStopsWithDialog() {
        // With CONF_WIFI false the tap starts the player without asking, and CONF_SLEEP "1" turns
        // on the sleep timer.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("CONF_WIFI", false)
            .putString("CONF_SLEEP", "1").commit()
        val p = ready(player(shadowOf(tapChannel()).nextStartedActivity))
        val timer = p.sleepTimer
        p.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // A key press replaces the timer object rather than reusing it.
        assertNotSame(timer, p.sleepTimer)
        // The new timer is cancelled so its real task cannot fire while the test runs; the task is
        // run by hand below.
        p.sleepTimer!!.cancel()
        // The nested class is built by reflection with the activity as its only constructor
        // argument and is run on the test thread.
        val sleep = Class.forName("kenneth.iptv.PlayByExoPlayer\$1")
            .getDeclaredConstructor(PlayByExoPlayer::class.java).apply { isAccessible = true }
        (sleep.newInstance(p) as TimerTask).run()
        TestSupport.waitFor { p.isFinishing }
        assertEquals(ctx.getString(R.string.sleep_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // 1 is STATE_IDLE, so playback was stopped and not only paused.
        assertEquals(1, p.player!!.playbackState)
    }

    /** An interstitial loaded by the main screen is shown at READY; once dismissed playback resumes and the ping goes out. */
    @Test
    fun interstitialShownAtReadyThenPlaybackResumes() {
        // This ANDROID_ID value is looked for among the ping ids later on.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "uid-7")
        // Setting adloc lets the main screen load an interstitial, which is held in
        // Data.mInterstitialAd until the player reaches READY.
        config.adloc = "i1"
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("CONF_WIFI", false).commit()
        val intent = shadowOf(tapChannel()).nextStartedActivity
        assertNotNull(Data.mInterstitialAd)
        val p = ready(player(intent))
        TestSupport.waitFor { config.pingIds().contains("uid-7") }
        TestSupport.waitFor { p.player!!.isPlaying }
        // Data.mInterstitialAd is null again after the ad has been shown.
        assertNull(Data.mInterstitialAd)
    }
}
