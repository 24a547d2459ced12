/*
 * Drives MainActivity under Robolectric with UserMessagingPlatform's consent-required flag
 * switched on or off, and checks which blocking notice appears at launch and what its buttons do.
 * Each test starts from reset data and a freshly started AdConfigServer, and tearDown sets the
 * consent flag back to false and closes the server. The start helper looks for exactly one
 * AlertDialog, so a launch that shows no dialog, or shows two, fails it.
 */
package kenneth.iptv

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.ump.UserMessagingPlatform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private lateinit var config: stubs.server.AdConfigServer

    @Before
    fun setUp() { TestSupport.resetData(); config = stubs.server.AdConfigServer.start(); config.installProxy() }

    @After
    fun tearDown() { UserMessagingPlatform.setConsentRequired(false); config.close() }

    /** Starts the app and returns it with its notice dialog and that dialog's message. */
    private fun start(): Triple<MainActivity, AlertDialog, CharSequence> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Running the queued main-thread work first means the notice is already shown when it is
        // looked up.
        ShadowLooper.idleMainLooper()
        // single() fails the test if no AlertDialog or more than one has been shown.
        val notice = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single()
        return Triple(main, notice, notice.findViewById<TextView>(R.id.message)!!.text)
    }

    /**
     * Idling after the click lets the button handler, and any work it posts, finish before the
     * caller asserts.
     */
    private fun click(d: AlertDialog, which: Int) { d.getButton(which).performClick(); ShadowLooper.idleMainLooper() }

    /** Consent required: the blocking notice offers the privacy form; once consent is obtained the app stays. */
    @Test
    fun requiredConsentObtainedThroughPrivacyForm() {
        UserMessagingPlatform.setConsentRequired(true)
        val (main, notice, message) = start()
        assertEquals(main.getString(R.string.consent_notice), message)
        click(notice, DialogInterface.BUTTON_POSITIVE)
        assertTrue(ConsentManager.getInstance(main).canRequestAds(main))
        assertFalse(main.isFinishing)
    }

    /** Exit on the consent notice closes the app; without required consent the config notice shows instead. */
    @Test
    fun exitClosesAndNotRequiredShowsConfigNotice() {
        UserMessagingPlatform.setConsentRequired(true)
        val (main, notice) = start()
        click(notice, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(main.isFinishing)

        UserMessagingPlatform.setConsentRequired(false)
        // Without this reset, the first activity's notice would still be counted among the shown
        // dialogs, and single() in start would fail.
        ShadowDialog.reset()
        val (other, _, message) = start()
        assertEquals(other.getString(R.string.config_notice), message)
    }
}
