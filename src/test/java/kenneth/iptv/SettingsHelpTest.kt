/*
 * Opens Settings and Help from MainActivity's drawer, then checks the preference screen and the
 * help WebView under Robolectric. drawer clicks a drawer row, checks the target class of the
 * started intent and returns it; that intent then builds the target activity, so the test follows
 * the same path as a user. settings returns the SettingsFragment held in ExtraPreference's
 * android.R.id.content.
 */
package kenneth.iptv

import android.content.Intent
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.ListView
import androidx.preference.ListPreference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.AdConfigServer

@RunWith(RobolectricTestRunner::class)
class SettingsHelpTest {
    private lateinit var server: AdConfigServer
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(TestSupport.context)

    @Before fun setUp() { TestSupport.resetData(); server = AdConfigServer.start(); server.installProxy() }
    @After fun tearDown() = server.close()

    private fun drawer(position: Int, target: Class<*>): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Intents started during launch are cleared, so nextStartedActivity returns the one from
        // the drawer click.
        shadowOf(main).clearNextStartedActivities()
        val list = main.findViewById<ListView>(R.id.channel_list)
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        return shadowOf(main).nextStartedActivity.also { assertEquals(target.name, it.component!!.className) }
    }

    private fun settings(intent: Intent = Intent(TestSupport.context, ExtraPreference::class.java)) =
        Robolectric.buildActivity(ExtraPreference::class.java, intent).setup().get()
            .supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment

    /** Drawer entry 2 opens Settings with all four keys; the Wi-Fi-only switch stores off and clears Data.bWifi. */
    @Test fun settingsFromDrawer() {
        val f = settings(drawer(2, ExtraPreference::class.java))
        // assertNotNull takes the key as its message, so a failure names the missing preference;
        // CONF_WIFI is found by the lookup below.
        listOf("CONF_SLEEP", "CONF_PLAYER", "CONF_2LINE").forEach { assertNotNull(it, f.findPreference(it)) }
        f.findPreference<SwitchPreference>("CONF_WIFI")!!.performClick()
        // Both the static Data.bWifi and the stored value are checked. One click turns the switch
        // off, so it was on before the click.
        assertFalse(Data.bWifi); assertFalse(prefs.getBoolean("CONF_WIFI", true))
    }

    /** The sleep summary is the array entry for the stored minutes ("" and "0" give entry 0), also after a change. */
    @Test fun sleepSummary() {
        val texts = TestSupport.context.resources.getStringArray(R.array.sleep_summaries)
        // Each pair holds the stored value and the expected index into sleep_summaries; the value
        // also serves as the assertion message.
        for ((v, i) in listOf("" to 0, "0" to 0, "15" to 1, "30" to 2, "60" to 3, "120" to 4)) {
            prefs.edit().putString("CONF_SLEEP", v).commit()
            assertEquals(v, texts[i], settings().findPreference<ListPreference>("CONF_SLEEP")!!.summary)
        }
        val sleep = settings().findPreference<ListPreference>("CONF_SLEEP")!!
        // The change goes through the listener as a user selection would, and the value is set
        // only if the listener accepts it; the summary then shows entry 2.
        if (sleep.callChangeListener("30")) sleep.value = "30"
        assertEquals(texts[2], sleep.summary)
    }

    /** Drawer entry 3 opens Help on the guide for locale and version; Back walks the history, home closes. */
    @Test fun helpFromDrawer() {
        val help = Robolectric.buildActivity(ViewHelp::class.java, drawer(3, ViewHelp::class.java)).setup().get()
        val web = shadowOf(help.findViewById<WebView>(R.id.helpWebview))
        // In the test environment the URL carries the locale en_US and version 1.
        assertEquals("https://api.example/iptv_guide.php?lc=en_US&v=1", web.lastLoadedUrl)
        // Pushing two entries gives the WebView one step it can go back.
        web.pushEntryToHistory(web.lastLoadedUrl); web.pushEntryToHistory("http://api.example/next")
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With history present, Back calls goBack once and onKeyDown returns true.
        assertTrue(help.onKeyDown(KeyEvent.KEYCODE_BACK, back)); assertEquals(1, web.goBackInvocations)
        // goBackInvocations stays at 1, so the second Back does not call goBack again.
        help.onKeyDown(KeyEvent.KEYCODE_BACK, back); assertEquals(1, web.goBackInvocations)
        // The home button finishes the activity.
        shadowOf(help).clickMenuItem(android.R.id.home); assertTrue(help.isFinishing)
    }
}
