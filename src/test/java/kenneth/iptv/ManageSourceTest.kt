/*
 * Drives the ManageSource activity under Robolectric through its options and popup menus, the list
 * context menu, the URL dialog, a document-picker result and the share chooser. It then checks the
 * stored "Sources" list, the shown Data.m_arrSource list and the Default preferences. Each helper
 * wraps one UI path. menu clicks the Loads item and then a popup entry, ok fills and confirms the
 * latest URL dialog, context long-presses a row and picks an entry by position, and import serves
 * a file through the in-test Provider. Most paths end in idle, which waits until the latest dialog
 * is no longer showing, so each step sees the result of the one before.
 */
package kenneth.iptv

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.widget.EditText
import android.widget.ListView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ManageSourceTest {
    private lateinit var ms: ManageSource
    private val ctx get() = TestSupport.context
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(ctx)
    /**
     * Looked up on each use because open() replaces ms.
     */
    private val list get() = ms.findViewById<ListView>(R.id.listSources)

    /**
     * Only getType, query and openAssetFile return data; insert, delete and update do nothing.
     * Each test sets type and bytes before picking a file.
     */
    class Provider : ContentProvider() {
        // Nullable so that a file with no MIME type can be tried.
        var type: String? = "audio/x-mpegurl"
        var bytes = "#EXTM3U\n".toByteArray()
        override fun onCreate() = true
        override fun getType(uri: Uri) = type
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("news.m3u")) }
        override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
            // A new temp file is written from the current bytes on each open, so bytes set just
            // before the pick are the ones read, with their length as the declared size.
            val f = File.createTempFile("pls", null).apply { writeBytes(bytes) }
            return AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, f.length())
        }
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before fun setUp() = TestSupport.resetData()

    /**
     * The wait also ends when there is no dialog at all, because null is not equal to true.
     */
    private fun idle() = TestSupport.waitFor { ShadowDialog.getLatestDialog()?.isShowing != true }
    private fun open() { ms = Robolectric.setupActivity(ManageSource::class.java); idle() }
    private fun store(url: String, title: String) =
        Data().addPrefArray(ctx, "Sources", Data.createChannelSource().apply { m_sUrl = url; m_sTitle = title })
    /**
     * A list that was never stored counts as empty. Each entry becomes a title and URL pair, kept
     * in stored order.
     */
    private fun stored() = (Data().loadPrefArray(ctx, "Sources") ?: listOf<Any>()).map { (it as Data.ChannelSRC).let { s -> s.m_sTitle to s.m_sUrl } }
    private fun shown() = Data.m_arrSource.map { it.m_sTitle }

    private fun menu(id: Int) {
        // The Loads action item opens a popup menu. Its listener is called directly with the
        // chosen item, because Robolectric does not click popup entries through the UI.
        shadowOf(ms).clickMenuItem(R.id.menuLoads)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
    }

    private fun field(d: AlertDialog, id: Int) = d.findViewById<EditText>(id)

    private fun ok(url: String, name: String?) {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        field(d, R.id.urlEntry).setText(url)
        // A null name leaves the name field as the dialog already filled it, as when editing.
        name?.let { field(d, R.id.tvChName).setText(it) }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun add(url: String, name: String) { menu(R.id.menuAddUrl); ok(url, name) }

    private fun context(row: Int, order: Int) {
        // The context menu appears as an AlertDialog whose items are picked by position: 0 is
        // Edit, 1 is Delete and 2 is Share in these tests. getChildAt uses the visible child
        // index.
        list.showContextMenuForChild(list.getChildAt(row))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(order)
    }

    private fun import(type: String?, bytes: ByteArray): Intent {
        val p = Robolectric.setupContentProvider(Provider::class.java, "test.pl")
        p.type = type; p.bytes = bytes
        menu(R.id.menuImportFile)
        val req = shadowOf(ms).nextStartedActivityForResult.intent
        // The picked document comes back as an OK result whose data is the content URI.
        shadowOf(ms).receiveResult(req, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.pl/1")))
        idle()
        // The started intent is returned so a test can check that the chooser wraps
        // ACTION_OPEN_DOCUMENT.
        return req
    }

    private fun shared(): Intent {
        val chooser = shadowOf(ms).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent is wrapped in a chooser and sits in its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** Menu -> add URL -> OK stores the source, the list shows it sorted by title, the first one added is the default. */
    @Test fun addUrlSource() {
        open()
        add("http://h/zeta.m3u", "Zeta")
        // On screen, lowercase alpha sorts before Zeta, so the shown order ignores case while the
        // stored order stays the order of adding.
        add("http://h/alpha.m3u", "alpha")
        assertEquals(listOf("Zeta" to "http://h/zeta.m3u", "alpha" to "http://h/alpha.m3u"), stored())
        assertEquals(listOf("alpha", "Zeta"), shown())
        // The first source added became Default, and adding alpha afterwards did not replace it.
        assertEquals("http://h/zeta.m3u", prefs.getString("Default", null))
        assertEquals("Zeta", prefs.getString("DefaultTitle", null))
    }

    /** Long-press -> Edit opens the dialog prefilled and stores the new URL and name. */
    @Test fun editSource() {
        store("http://h/one.m3u", "One")
        open()
        context(0, 0)
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("http://h/one.m3u", field(d, R.id.urlEntry).text.toString())
        assertEquals("One", field(d, R.id.tvChName).text.toString())
        ok("http://h/two.m3u", "Two")
        assertEquals(listOf("Two" to "http://h/two.m3u"), stored())
        assertEquals(listOf("Two"), shown())
    }

    /** Long-press -> Delete: a row above keeps the default; the default imported source goes with its file, the rest becomes default. */
    @Test fun deleteSource() {
        val f = File(ctx.filesDir, "SRC/tv.m3u").apply { parentFile!!.mkdirs(); writeText("#EXTM3U") }
        store("http://h/aa.m3u", "Aa")
        TestSupport.chooseSource(f.path, "Local")
        // Sorted by title the rows are Aa, Local and Zz, so DefaultPosition 1 points at the Local
        // file that chooseSource made the default.
        prefs.edit().putInt("DefaultPosition", 1).apply()
        store("http://h/zz.m3u", "Zz")
        open()
        // Deleting Aa, which is row 0 above the default, leaves Default on the Local file.
        context(0, 1); idle()
        assertEquals(f.path, prefs.getString("Default", null))
        // Local is now row 0. Deleting it removes its file, and Default moves to Zz, the only
        // source left.
        context(0, 1); idle()
        assertFalse(f.exists())
        assertEquals(listOf("Zz" to "http://h/zz.m3u"), stored())
        assertEquals(listOf("Zz"), shown())
        assertEquals("http://h/zz.m3u", prefs.getString("Default", null))
    }

    /** Menu -> import file opens the document picker; the picked playlist is copied to files/SRC and added under its file name. */
    @Test fun importPlaylistFile() {
        open()
        val req = import("audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,A\nhttp://x/a\n".toByteArray())
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // The copy is named after the provider's display name news.m3u, and its stored title
        // becomes News.
        val f = File(ms.filesDir.toString() + "/SRC/news.m3u")
        assertEquals("#EXTM3U\n#EXTINF:-1,A\nhttp://x/a\n", f.readText())
        assertEquals(listOf("News" to f.path), stored())
        assertEquals(1, list.adapter.count)
    }

    /** Long-press -> Share sends a URL as quoted text and a local file as a readable content stream. */
    @Test fun shareSource() {
        val f = File(ctx.filesDir, "SRC/b.m3u").apply { parentFile!!.mkdirs(); writeText("#EXTM3U") }
        store("http://h/a.m3u", "A")
        store(f.path, "B")
        open()
        // By title, A is row 0 and B is row 1, and entry 2 is Share.
        context(0, 2)
        assertEquals("\"http://h/a.m3u\"", shared().getStringExtra(Intent.EXTRA_TEXT))
        context(1, 2)
        val file = shared()
        val uri = file.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // Masking with the flag checks that the read grant is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, file.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Reading through the resolver shows that the content URI maps back to the file in
        // files/SRC.
        assertEquals("#EXTM3U", ms.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    /** Title from the URL, quotes stripped, duplicate and blank refused, whitespace edit kept, import refused by type, no type or size. */
    @Test fun sourceRules() {
        open()
        // With an empty name, the title comes from the URL's file name: WORLD.m3u gives World.
        add("http://tv.example/WORLD.m3u", "")
        // The quotes are stripped before storing, so the next add of the bare URL counts as a
        // duplicate and shows err_source_exists.
        add("\"http://h/q.m3u\"", "Q")
        add("http://h/q.m3u", "Q")
        assertEquals(ctx.getString(R.string.err_source_exists), ShadowToast.getTextOfLatestToast())
        // A blank URL is refused and stores nothing.
        add("", "Blank")
        context(0, 0)
        // Row 0 is Q, which sorts before World. Editing its URL to spaces keeps the old entry.
        ok("   ", null)
        val kept = listOf("World" to "http://tv.example/WORLD.m3u", "Q" to "http://h/q.m3u")
        assertEquals(kept, stored())
        assertEquals(listOf("Q", "World"), shown())
        import("text/plain", "#EXTM3U\n".toByteArray())
        assertEquals(ctx.getString(R.string.unsupported_file), ShadowToast.getTextOfLatestToast())
        import(null, "#EXTM3U\n".toByteArray())
        assertEquals(ctx.getString(R.string.unsupported_file), ShadowToast.getTextOfLatestToast())
        import("audio/x-mpegurl", ByteArray(1024 * 1024 + 1))
        // shownToastCount counts every toast since the test began, including those from the
        // earlier adds and imports.
        assertEquals(4, ShadowToast.shownToastCount())
        assertEquals(kept, stored())
        // news.m3u is the provider's display name, so this checks that none of the refused imports
        // left a copy in files/SRC.
        assertFalse(File(ms.filesDir, "SRC/news.m3u").exists())
    }
}
