/*
 * Checks the Data helpers addPrefArray, loadPrefArray and removePrefArray on the "Favorites" key
 * against a real Robolectric context.
 */
package kenneth.iptv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    /** Same URL and title refused, same URL with another title added, removal by URL, null for a list never stored. */
    @Test fun prefArrays() {
        val d = Data()
        val ctx = TestSupport.context
        fun ch(url: String, title: String) = Data.createChannelData().apply { m_sUrl = url; m_sTitle = title }
        // The list is read back through loadPrefArray after each change, so the assertions see the
        // titles in stored order.
        fun favs() = (d.loadPrefArray(ctx, "Favorites") as ArrayList<*>).map { (it as Data.ChannelURL).m_sTitle }
        assertNull(d.loadPrefArray(ctx, "Favorites"))
        assertTrue(d.addPrefArray(ctx, "Favorites", ch("http://x/1", "One")))
        assertFalse(d.addPrefArray(ctx, "Favorites", ch("http://x/1", "One")))
        assertTrue(d.addPrefArray(ctx, "Favorites", ch("http://x/1", "Uno")))
        assertTrue(d.addPrefArray(ctx, "Favorites", ch("http://x/2", "Two")))
        assertEquals(listOf("One", "Uno", "Two"), favs())
        assertTrue(d.removePrefArray(ctx, "Favorites", ch("http://x/2", "any")))
        assertFalse(d.removePrefArray(ctx, "Favorites", ch("http://x/3", "Two")))
        assertEquals(listOf("One", "Uno"), favs())
    }
}
