package kenneth.iptv

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdCheckerTest {
    private lateinit var config: stubs.server.AdConfigServer
    private val ctx get() = TestSupport.context

    @Before
    fun setUp() { TestSupport.resetData(); config = stubs.server.AdConfigServer.start(); config.installProxy() }

    @After
    fun tearDown() = config.close()

    private fun player() = Robolectric.buildActivity(PlayByExoPlayer::class.java,
        Intent(ctx, PlayByExoPlayer::class.java).putExtra("URL", "http://127.0.0.1:1/x.m3u8")).setup().get()

    /** Starting the app POSTs me/v/lc to the config server and stores the six fields it answers. */
    @Test
    fun startPostsFormAndStoresConfig() {
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "uid-3")
        config.apply { review = "Y"; update = "F"; ad = "dm"; last = 1; timelimit = 7; adloc = "l s" }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.waitFor { Data.m_sAdLoc == "l s" }
        assertEquals(mapOf("me" to "uid-3", "v" to "1", "lc" to "en_US"), config.lastForm())
        assertEquals(listOf("Y", "F", "dm", 1, 7),
            listOf(Data.m_sReview, Data.m_sUpdate, Data.m_sAd, Data.m_nLastVersion, Data.m_nTimeLimit))
    }

    /** Redirects are followed; a newer version gets the update toast and no network the error toast, both without a player. */
    @Test
    fun redirectNewerVersionAndNoNetwork() {
        config.redirects = 2; config.adloc = "moved"
        AdChecker(Robolectric.buildActivity(android.app.Activity::class.java).setup().get()).showAdCheckDialog()
        TestSupport.waitFor { Data.m_sAdLoc == "moved" }
        assertEquals(3, config.forms().size)

        config.last = 2
        val outdated = player()
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.sUpdate) }
        assertNull(outdated.player)

        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        val posts = config.forms().size
        val offline = player()
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.sDataError) }
        assertNull(offline.player)
        assertEquals(posts, config.forms().size)
    }

    /**
     * Update "I": onResume asks the store's update manager once per activity. Under Robolectric no
     * signed Play Store exists, so the library answers onError(-9) and no update flow starts.
     */
    @Test
    fun inAppUpdateAskedOncePerActivity() {
        config.update = "I"; Data.m_sUpdate = "I"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.pause().resume()
        ShadowLooper.idleMainLooper()
        val asked = ShadowLog.getLogsForTag("PlayCore").filter { it.msg.endsWith("AppUpdateService : onError(-9)") }
        assertEquals(1, asked.size)
    }
}
