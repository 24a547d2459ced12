/*
 * Drives the banner ad code under Robolectric against a local ad config server, which each test
 * starts and installs as a proxy after TestSupport resets Data. One test goes through the real
 * screens (MainActivity, ManageSource) and waits for the AdMob view. The other builds
 * BannerAdManager objects directly, sets its companion fields and moves the main looper by hand,
 * to follow the sequence letters and the 3-second fallback. Every check compares the class names
 * of the visible children of a container.
 */
package app.banner

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import kenneth.iptv.Data
import kenneth.iptv.MainActivity
import kenneth.iptv.ManageSource
import kenneth.iptv.R
import kenneth.iptv.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BannerAdManagerTest {
    /**
     * Created fresh in setUp and closed in tearDown, so no server outlives its test.
     */
    private lateinit var config: stubs.server.AdConfigServer

    @Before
    fun setUp() { TestSupport.resetData(); config = stubs.server.AdConfigServer.start(); config.installProxy() }

    @After
    fun tearDown() = config.close()

    /**
     * Casts the container to ViewGroup and keeps only visible children, by simple class name and
     * in child order: listOf("AdView") means exactly one visible AdMob view, and an empty list
     * means nothing is shown.
     */
    private fun shown(container: View) =
        (container as ViewGroup).children.filter { it.visibility == View.VISIBLE }.map { it.javaClass.simpleName }.toList()

    /** With ad "m" and adloc "l s" the channel list and the sources screen show the AdMob banner. */
    @Test
    fun admobBannerInChannelListAndSources() {
        // The same values go both to the server and straight into Data, so the server's answer
        // agrees with what the screens already read.
        config.ad = "m"; config.adloc = "l s"; Data.m_sAd = "m"; Data.m_sAdLoc = "l s"
        // A one-channel playlist gives MainActivity a source to load; its server is stopped with
        // no delay at the end.
        val list = TestSupport.server(mapOf("/l.m3u" to ("audio/x-mpegurl" to "#EXTM3U\n#EXTINF:-1,News\nhttp://x/a\n")))
        TestSupport.chooseSource(TestSupport.url(list, "/l.m3u"), "TV")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.waitFor { shown(main.findViewById(R.id.adView_container)) == listOf("AdView") }
        val sources = Robolectric.buildActivity(ManageSource::class.java).setup().get()
        TestSupport.waitFor { shown(sources.findViewById(R.id.adsContainer)) == listOf("AdView") }
        list.stop(0)
    }

    /** A location missing from adloc stops the banner, a leading 'p' shows none, after 3 s without AdMob the next letter (AdFit) runs, unless a location without ads came first. */
    @Test
    fun locationSequenceAndFallback() {
        // The companion fields are shared by every manager, so each call overwrites them for the
        // managers made before it. init and showAdForLocation run only after activity and
        // container are set, and idleMainLooper runs only tasks already due, not the delayed
        // fallback.
        fun manager(sequence: String, unit: String) = BannerAdManager().apply {
            BannerAdManager.adSequence = sequence; BannerAdManager.adLocation = "l"
            BannerAdManager.admobUnitId = unit; BannerAdManager.adamClientId = "client"
            activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            container = FrameLayout(activity); init(); showAdForLocation("l")
            ShadowLooper.idleMainLooper()
        }
        BannerAdManager.locale = ""
        val admob = manager("m", "unit")
        assertEquals(listOf("AdView"), shown(admob.container))
        // "s" is not in the adLocation "l", so the banner that was showing is taken away.
        admob.showAdForLocation("s")
        assertEquals(listOf<String>(), shown(admob.container))

        // The locale stays "ko_KR" for every manager below.
        BannerAdManager.locale = "ko_KR"
        val none = manager("pm", "unit")
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(listOf<String>(), shown(none.container))

        // An empty AdMob unit id gives nothing at first; only after the looper moves 3 s does the
        // second letter's BannerAdView appear.
        val fallback = manager("md", "")
        assertEquals(listOf<String>(), shown(fallback.container))
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(listOf("BannerAdView"), shown(fallback.container))

        val left = manager("md", "")
        // Switching to "s" before the 3 s pass leaves nothing shown, even after the fallback time.
        left.showAdForLocation("s")
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(listOf<String>(), shown(left.container))
    }
}
