/*
 * Runs MainActivity end to end under Robolectric with two local servers. The ad config server
 * answers the app's config request; the HTTP server serves the playlist, a 302 redirect to it, the
 * same text under a binary type, and a tiny "png". launch saves the source, builds the activity
 * and waits until the list fragment stops refreshing. Each reload, search or menu click is
 * followed by the same wait before checking. rows forces a measure and layout of the RecyclerView
 * at a fixed size, so its child views exist and titles, logos and orientation can be read from
 * them.
 */
package kenneth.iptv

import android.app.SearchManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.AdConfigServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.URLEncoder
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ChannelListTest {
    /**
     * Titles are unsorted and mixed in case. Charlie has an empty group and a blank-looking line
     * before its URL; Alpha has a logo and a "short" line before its URL.
     */
    private val m3u = """
        #EXTM3U
        #EXTINF:-1 group-title="News",beta
        http://s/b
        #EXTINF:-1 group-title="",Charlie
         
        http://s/c
        #EXTINF:-1 logo="http://127.0.0.1:9/a.png" group-title="Sport",Alpha
        short
        http://s/a
        #EXTINF:-1 group-title="News",alpine
        http://s/n
    """.trimIndent()
    /**
     * The expected order: sorted by title without regard to case, so "Alpha" comes before "alpine"
     * and "beta" before "Charlie".
     */
    private val all = listOf("Alpha", "alpine", "beta", "Charlie")
    private val ctx get() = TestSupport.context
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(ctx)
    private lateinit var ads: AdConfigServer
    private lateinit var http: HttpServer
    /**
     * Kept so that search can send new intents to the same running activity.
     */
    private lateinit var ctl: ActivityController<MainActivity>

    @Before fun setUp() {
        TestSupport.resetData()
        ads = AdConfigServer.start(); ads.installProxy()
        http = TestSupport.server(mapOf("/list.m3u" to ("audio/x-mpegurl" to m3u),
            "/moved" to ("302" to "/list.m3u"), "/bin" to ("application/octet-stream" to m3u), "/logo.png" to ("image/png" to "png")))
    }

    @After fun tearDown() { ads.close(); http.stop(0) }

    private fun url(path: String) = TestSupport.url(http, path)

    private fun launch(source: String = url("/list.m3u")): MainActivity {
        TestSupport.chooseSource(source, "TV")
        prefs.edit().putBoolean("CONF_NOTICE", true).apply()
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        return ctl.get().also { awaitList(it) }
    }

    /**
     * Finds the list fragment by its tag. The wait ends once the fragment has a view and its
     * SwipeRefreshLayout is no longer refreshing.
     */
    private fun awaitList(a: MainActivity) = TestSupport.waitFor {
        val v = a.supportFragmentManager.findFragmentByTag("list_channel")?.view
        v != null && !v.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing
    }

    /**
     * Changing "Default" and then refreshing makes the running activity load the new source.
     */
    private fun reload(a: MainActivity, source: String) {
        prefs.edit().putString("Default", source).apply()
        a.refreshChannelList(); awaitList(a)
    }

    private fun rows(a: MainActivity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.recycle_view_channel)
        val spec = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        // Exact specs of 1080 x 4000 pixels lay out the few rows these playlists give. Only
        // laid-out children are returned.
        rv.measure(spec(1080), spec(4000)); rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun titles(a: MainActivity) = rows(a).map { it.findViewById<TextView>(R.id.title).text.toString() }

    private fun menuItem(a: MainActivity, id: Int) = a.findViewById<Toolbar>(R.id.action_bar).menu.findItem(id)

    /**
     * Clicks the named row of the latest AlertDialog, or the first row when name is null. It idles
     * the main looper so the click's work has run, and returns every row label in order.
     */
    private fun clickDialogItem(name: String? = null): List<String> {
        val lv = ShadowAlertDialog.getLatestAlertDialog().listView
        val items = (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() }
        lv.performItemClick(null, if (name == null) 0 else items.indexOf(name), 0)
        shadowOf(Looper.getMainLooper()).idle()
        return items
    }

    /**
     * Delivers ACTION_SEARCH through newIntent, the way a search from the widget reaches the
     * activity.
     */
    private fun search(a: MainActivity, query: String) {
        ctl.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)); awaitList(a)
    }

    /** a saved http playlist shows as list rows sorted by title, ignoring case. */
    @Test fun showsChannelList() {
        val a = launch()
        assertEquals(all, titles(a))
        // List rows are horizontal; togglesGrid expects vertical rows in grid mode.
        assertEquals(LinearLayout.HORIZONTAL, (rows(a)[0] as LinearLayout).orientation)
    }

    /** Reading rules on a local file: title (after the first comma outside quotes, may be empty), logo, group (missing or "" becomes Undefined), short lines skipped, both filters. */
    @Test fun parsesPlaylist() {
        // Adds a group with a comma inside its quotes, a title containing a comma, and an entry
        // whose title is empty.
        val more = "\n#EXTINF:-1 group-title=\"News, World\",Delta, the 4th\nhttp://s/d\n#EXTINF:-1,\nhttp://s/e"
        val a = launch(File(ctx.filesDir, "p.m3u").apply { writeText(m3u + more) }.absolutePath)
        // The empty title sorts before every other.
        assertEquals(listOf("") + all + "Delta, the 4th", titles(a))
        val byTitle = Data.m_arrChannel.associateBy { it.m_sTitle }
        assertEquals("News, World", byTitle["Delta, the 4th"]!!.m_sGroup)
        assertEquals("http://s/e", byTitle[""]!!.m_sUrl)
        assertEquals("http://127.0.0.1:9/a.png", byTitle["Alpha"]!!.m_sLogo)
        assertEquals("http://s/a", byTitle["Alpha"]!!.m_sUrl)
        assertEquals("http://s/c", byTitle["Charlie"]!!.m_sUrl)
        assertEquals("Undefined", byTitle["Charlie"]!!.m_sGroup)
        // Both filters apply at once. "BE" matches beta without regard to case; alpine is in News
        // but does not contain "be", and Delta's group is "News, World", not "News".
        Data.m_sGroup = "News"; Data.sKeyword = "BE"
        a.refreshChannelList(); awaitList(a)
        assertEquals(listOf("beta"), titles(a))
        // "All Channels" comes first. The quoted group stays whole despite its comma, and the
        // empty and missing groups show as "Undefined".
        assertEquals(listOf("All Channels", "News", "News, World", "Sport", "Undefined"), Data.m_arrGroup)
    }

    /** A logo already saved in the files folder under its encoded URL is shown from the file after a reload; a drawn letter keeps its size. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun showsSavedLogo() {
        // A 2 x 2 PNG whose top-left pixel is 0x3366CC is saved under the URL-encoded logo
        // address. Nothing listens on port 9, as loadsOverHttp relies on, so the pixel can only
        // come from the file.
        val png = BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 0x3366CC) }
        ImageIO.write(png, "png", File(ctx.filesDir, URLEncoder.encode("http://127.0.0.1:9/a.png", "utf-8")))
        val a = launch()
        reload(a, url("/list.m3u"))
        val logo = rows(a)[0].findViewById<ImageView>(R.id.logo).drawable as BitmapDrawable
        // The pixel is read back with full alpha added, 0xFF3366CC.
        assertEquals(0xFF3366CC.toInt(), logo.bitmap.getPixel(0, 0))
        val letter = rows(a)[1].findViewById<ImageView>(R.id.logo).drawable
        // The letter drawable is drawn three times. The first drawing is discarded, and the next
        // two must be identical.
        val (_, second, third) = List(3) { Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).also { letter.draw(Canvas(it)) } }
        assertTrue(second.sameAs(third))
    }

    /** A row bound to another channel before its logo download ends keeps that channel's letter. */
    @Test fun reboundRowKeepsItsLetter() {
        val a = launch()
        // This channel's logo is served by the HTTP server, so a real download starts when the row
        // is first bound to it.
        val logo = Data.createChannelData().apply { m_sTitle = "Logo"; m_sLogo = url("/logo.png") }
        val adapter = ChannelRecycleAdapter(a, arrayListOf(logo, Data.m_arrChannel[1]))
        val holder = adapter.onCreateViewHolder(a.findViewById(R.id.recycle_view_channel), 0)
        adapter.bindChannel(holder, 0); adapter.bindChannel(holder, 1)
        // Once the file exists the download is over, and by then the row has been bound to the
        // second channel.
        TestSupport.waitFor { File(ctx.filesDir, URLEncoder.encode(url("/logo.png"), "utf-8")).exists() }
        assertTrue(holder.logoView!!.drawable is ChannelRecycleAdapter.LetterDrawable)
    }

    /** Two loads started together list each channel once. */
    @Test fun overlappingLoadsListEachChannelOnce() {
        // 20000 entries make the file large enough for the two loads started next to overlap.
        val big = (0 until 20000).joinToString("\n", "#EXTM3U\n") { "#EXTINF:-1,Ch$it\nhttp://s/$it" }
        val a = launch(File(ctx.filesDir, "big.m3u").apply { writeText(big) }.absolutePath)
        val list = a.supportFragmentManager.findFragmentByTag("list_channel") as ListChannelFragment
        list.loadChannels(false); list.loadChannels(false)
        // About 3 seconds of sleeps, with main-thread tasks run after each, let both loads post
        // their results.
        repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        // Both the distinct URLs and the total come to 20000, so no channel is lost or doubled.
        assertEquals(20000, Data.m_arrChannel.map { it.m_sUrl }.toSet().size)
        assertEquals(20000, Data.m_arrChannel.size)
    }

    /** HTTP: a relative redirect is followed; a non-text type gives no channels; an unreachable URL shows "no channel list". */
    @Test fun loadsOverHttp() {
        // /moved answers 302 with the relative location /list.m3u.
        val a = launch(url("/moved"))
        assertEquals(all, titles(a))
        // /bin serves the same playlist text as application/octet-stream.
        reload(a, url("/bin"))
        assertEquals(emptyList<String>(), titles(a))
        // The earlier dialog is kept so the check proves a new one was shown.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        reload(a, "http://127.0.0.1:9/x.m3u")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotSame(before, dialog)
        assertEquals(ctx.getString(R.string.noChannelList), shadowOf(dialog).message)
    }

    /** a search filters titles ignoring case; under 2 trimmed characters: toast, filter kept; closing clears it. */
    @Test fun searchesChannels() {
        val a = launch()
        // The query is padded and upper-cased; trimmed to "ALp", it matches Alpha and alpine.
        search(a, " ALp ")
        assertEquals(listOf("Alpha", "alpine"), titles(a))
        // " b " trims to one character, so a toast is shown and the keyword stays "ALp".
        search(a, " b ")
        assertEquals(ctx.getString(R.string.search_too_short), ShadowToast.getTextOfLatestToast())
        assertEquals("ALp", Data.sKeyword)
        (menuItem(a, R.id.action_search).actionView as SearchView)
            .findViewById<View>(R.id.search_close_btn).performClick()
        // The close button clears the keyword, and the full list returns.
        awaitList(a)
        assertEquals(all, titles(a))
    }

    /** the group menu lists "All Channels" then the groups; one group reloads only it, "All Channels" clears it. */
    @Test fun filtersByGroup() {
        val a = launch()
        // Opens the group dialog. "Undefined" is listed because of Charlie's empty group.
        shadowOf(a).clickMenuItem(R.id.groupMenuAll)
        assertEquals(listOf("All Channels", "News", "Sport", "Undefined"), clickDialogItem("News"))
        awaitList(a)
        assertEquals(listOf("alpine", "beta"), titles(a))
        assertEquals("News", a.supportActionBar!!.title)
        shadowOf(a).clickMenuItem(R.id.groupMenuAll)
        clickDialogItem("All Channels"); awaitList(a)
        assertEquals(all, titles(a))
        // Picking "All Channels" stores an empty group, not the label itself.
        assertEquals("", Data.m_sGroup)
    }

    /** a row's context menu adds a favourite and marks it; the Favourites entry lists only it; removing drops it. */
    @Test fun managesFavourites() {
        val a = launch()
        // A logo has no background until its channel is a favourite; the mark appears as that
        // background.
        assertNull(rows(a)[0].findViewById<ImageView>(R.id.logo).background)
        // A long press opens the row's dialog, and its first item adds the channel.
        rows(a)[0].performLongClick(); clickDialogItem()
        // The favourites are stored with each title in quotes, and as "[]" once emptied.
        assertTrue(prefs.getString("Favorites", "")!!.contains("\"Alpha\""))
        assertNotNull(rows(a)[0].findViewById<ImageView>(R.id.logo).background)
        val nav = a.findViewById<ListView>(R.id.channel_list)
        // Position 1 of the drawer list is the Favourites entry; the view for the click comes from
        // the adapter itself.
        nav.performItemClick(nav.adapter.getView(1, null, nav), 1, 1); awaitList(a)
        assertTrue(prefs.getBoolean("CONF_FAVOR", false))
        assertEquals(listOf("Alpha"), titles(a))
        // For a channel that is already a favourite, the first item removes it, which empties the
        // Favourites list.
        rows(a)[0].performLongClick(); clickDialogItem()
        assertEquals(emptyList<String>(), titles(a))
        assertEquals("[]", prefs.getString("Favorites", ""))
    }

    /** view_as stores CONF_GRID, retitles the item and rebuilds the list with grid rows; again goes back. */
    @Test fun togglesGrid() {
        val a = launch()
        // The first toggle switches to the grid.
        shadowOf(a).clickMenuItem(R.id.view_as); awaitList(a)
        assertTrue(prefs.getBoolean("CONF_GRID", false))
        assertEquals(ctx.getString(R.string.show_as_list), menuItem(a, R.id.view_as).title)
        assertTrue(a.findViewById<RecyclerView>(R.id.recycle_view_channel).layoutManager is GridLayoutManager)
        assertEquals(LinearLayout.VERTICAL, (rows(a)[0] as LinearLayout).orientation)
        assertEquals(all, titles(a))
        shadowOf(a).clickMenuItem(R.id.view_as); awaitList(a)
        // The default of true makes sure that false really was stored.
        assertEquals(false, prefs.getBoolean("CONF_GRID", true))
        assertEquals(ctx.getString(R.string.show_as_grid), menuItem(a, R.id.view_as).title)
    }
}
