/*
 * Exercises MainActivity startup under Robolectric. The cases are a saved playlist source loaded
 * from a local HTTP server, the config notice and its CONF_NOTICE preference, the drawer, Back
 * handling and the first-start path through ManageSource. setUp resets data and starts
 * AdConfigServer, then starts a local server that serves /a.m3u as an M3U with two channels and
 * /b.m3u as plain text with one; tearDown stops both. State is read through the default
 * SharedPreferences and the static Data lists, so sources are stored before the activity that
 * reads them is created.
 */
package kenneth.iptv

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.server.AdConfigServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var config: AdConfigServer
    private lateinit var web: HttpServer
    /**
     * A getter, so every use fetches the default preferences again rather than holding one
     * instance.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(TestSupport.context)
    /**
     * A content type and body pair; the channels are listed Beta then Alpha so the test can see
     * that loading sorts them by title.
     */
    private val m3u = "audio/x-mpegurl" to "#EXTM3U\n#EXTINF:-1,Beta\nhttp://x/b.m3u8\n#EXTINF:-1,Alpha\nhttp://x/a.m3u8\n"

    @Before fun setUp() {
        TestSupport.resetData()
        config = AdConfigServer.start(); config.installProxy()
        // The /b.m3u body is served as text/plain and has no #EXTM3U header line.
        web = TestSupport.server(mapOf("/a.m3u" to m3u, "/b.m3u" to ("text/plain" to "#EXTINF:-1,Solo\nhttp://x/s.m3u8\n")))
    }

    @After fun tearDown() { config.close(); web.stop(0) }

    /**
     * Counts channel rows through the RecyclerView adapter; the !! fails the test if no adapter is
     * attached yet.
     */
    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.recycle_view_channel).adapter!!.itemCount

    /** With a saved source: its list titled DefaultTitle, the config notice stores CONF_NOTICE when ticked, 4 drawer entries. */
    @Test fun startShowsSavedSourceNoticeAndDrawer() {
        TestSupport.chooseSource(TestSupport.url(web, "/a.m3u"), "My TV")
        val a = Robolectric.setupActivity(MainActivity::class.java)
        // The list loads asynchronously, so this waits until both channels are bound and the
        // notice dialog is the latest one.
        TestSupport.waitFor { rows(a) == 2 && ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals("My TV", a.supportActionBar!!.title)
        assertEquals(listOf("Alpha", "Beta"), Data.m_arrChannel.map { it.m_sTitle })
        assertEquals(4, a.findViewById<ListView>(R.id.channel_list).adapter.count)
        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        notice.findViewById<CheckBox>(R.id.checkNoNotice)!!.isChecked = true
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the click handler write the preference before it is read.
        ShadowLooper.idleMainLooper()
        assertTrue(prefs.getBoolean("CONF_NOTICE", false))
    }

    /** OK without the tick stores nothing and the notice comes again; once stored it stays away. */
    @Test fun configNoticeRules() {
        fun start(): Dialog {
            Robolectric.setupActivity(MainActivity::class.java)
            ShadowLooper.idleMainLooper()
            return ShadowDialog.getLatestDialog()
        }
        (start() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(prefs.contains("CONF_NOTICE"))
        // Nothing was stored, so a new activity shows the AlertDialog notice again.
        assertTrue(start() is AlertDialog)
        prefs.edit().putBoolean("CONF_NOTICE", true).apply()
        assertFalse(start() is AlertDialog)
    }

    /** Back leaves the main screen while nothing plays, and not while something does. */
    @Test fun backOnlyWhenNotPlaying() {
        val a = Robolectric.setupActivity(MainActivity::class.java)
        Data.isPlaying = true
        // Data.isPlaying is a shared static flag, so it is set directly before each Back press.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        Data.isPlaying = false
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    /** No saved source opens Manage sources; tapping a row there stores it and the main list reloads with it. */
    @Test fun chooseSourceFromFirstStart() {
        val main = Robolectric.setupActivity(MainActivity::class.java)
        // With no stored Default, MainActivity starts ManageSource for a result; the intent is
        // kept so the result can be handed back later.
        val launched = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ManageSource::class.java.name, launched.component!!.className)
        for ((p, t) in listOf("/a.m3u" to "Zed", "/b.m3u" to "Bee")) {
            Data().addPrefArray(TestSupport.context, "Sources", Data.createChannelSource().apply { m_sUrl = TestSupport.url(web, p); m_sTitle = t })
        }
        // Set to true first so the assertion below shows that choosing a source writes CONF_FAVOR
        // back to false.
        prefs.edit().putBoolean("CONF_FAVOR", true).apply()
        val ms = Robolectric.buildActivity(ManageSource::class.java, launched).setup().get()
        val list = ms.findViewById<ListView>(R.id.listSources)
        // The two stored sources are shown sorted by title, so Bee is row 0 and Zed is row 1,
        // which is why position 1 picks /a.m3u.
        TestSupport.waitFor { list.adapter.count == 2 }
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals(TestSupport.url(web, "/a.m3u"), prefs.getString("Default", null))
        assertEquals("Zed", prefs.getString("DefaultTitle", null))
        assertEquals(1, prefs.getInt("DefaultPosition", -1))
        assertEquals(false, prefs.getBoolean("CONF_FAVOR", true))
        assertEquals(Activity.RESULT_OK, shadowOf(ms).resultCode)
        assertTrue(ms.isFinishing)
        // Robolectric does not pass the result between the two activities itself, so the OK result
        // is handed to MainActivity here, and the list then reloads from the stored Default.
        shadowOf(main).receiveResult(launched, Activity.RESULT_OK, null)
        TestSupport.waitFor { rows(main) == 2 }
        assertEquals("Zed", main.supportActionBar!!.title)
    }
}
