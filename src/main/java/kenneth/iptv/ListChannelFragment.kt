/*
 * Shows a list or grid of IPTV channels and starts playback of the chosen stream. A load begins in
 * loadChannels and runs on the single loader thread. There readPlaylist parses a local or
 * downloaded M3U playlist into arrTemp, or loadFavorites reads the stored favorites into it. The
 * load ends in the main-thread handler, which copies the result into the shared Data.m_arrChannel,
 * sorts it and refreshes the adapter. Much of the state lives in Data (group and keyword filters,
 * connection status, group list, scroll position), and banner ads run only while that list has
 * entries.
 */
package kenneth.iptv

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.banner.BannerAdManager

import kenneth.iptv.Data.ChannelURL

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Collections
import java.util.Comparator
import java.util.Locale
import java.util.concurrent.Executors
import java.util.regex.Pattern

/**
 * Views, adapter and ad manager are created in onCreateView, so every method using the !! fields
 * needs that call to have run first.
 */
class ListChannelFragment(): Fragment() {
    companion object {
        /**
         * Kept in the companion, so the saved grid scroll state outlives this fragment instance;
         * it is written and read only on the grid orientation-change path.
         */
        private var savedState: Bundle? = null

        /** Loads run one after another on this one thread, so no two of them fill arrTemp at once. */
        private val loader = Executors.newSingleThreadExecutor()
    }

    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null
    private var channelAdapter: ChannelRecycleAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Layout manager state captured before the grid's column count changes and fed back
     * afterwards.
     */
    private var recyclerState: Parcelable? = null
    private var activity: Activity? = null
    private var progressDialog: Dialog? = null
    /**
     * Filled only on the loader thread, and the handler receives a copy, so a later clear here
     * does not touch what the main thread shows. loadFavorites may replace this reference with the
     * stored favorites list itself.
     */
    private var arrTemp = ArrayList<ChannelURL>()
    /**
     * Favorites as last read from preferences; reloaded after each successful add and each remove
     * so it matches what is stored.
     */
    private var favorites: ArrayList<ChannelURL>? = ArrayList()
    private lateinit var mPreferences: SharedPreferences
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private val adManager = BannerAdManager()

    /**
     * Runs on the main thread. The worker thread only fills arrTemp and hands over a copy of it,
     * and the shared channel list and adapter are changed only here.
     */
    private val handler =
        Handler(Looper.getMainLooper()) { msg ->
            swipeRefreshLayout!!.isRefreshing = false

            // Rebuilt from scratch on each load, so only the latest result is shown; the adapter
            // is pointed at this same list again below.
            Data.m_arrChannel.clear()
            val loaded = msg.obj as ArrayList<ChannelURL>
            for (i in loaded.indices) {
                val item = loaded[i]
                Data.m_arrChannel.add(item)
                if (Data.isDebug) Log.e("IPTV", "Copy = " + item.m_sTitle)
            }
            // Sorting runs here on the main thread after the copy, so the adapter never sees a
            // half-sorted list.
            sortChannels()
            channelAdapter!!.setItems(Data.m_arrChannel)
            channelAdapter!!.notifyDataSetChanged()

            // verzögerter Scroll, damit RecyclerView vorher fertig ist
            Handler(Looper.getMainLooper()).postDelayed({
                scrollToInitialPosition()
            }, 50)

            // Re-runs the ad setup now that the list size is known: ads are requested for a
            // non-empty list and stopped for an empty one.
            onResume()

            // A negative status comes from readPlaylist or openPlaylistStream when reading failed,
            // including an unreachable server or a rejected response; the list shown may then be
            // empty.
            if (Data.iConnectStatus < 0) {showMessageDialog()}

            // Marks the message as handled.
            true
        }

    /**
     * Restores the position held in Data.initialFirstVisibleItem by placing that item at the very
     * top, with offset 0.
     */
    private fun scrollToInitialPosition() {
        if (Data.isDebug) Log.e("", "Scroll to " + Data.initialFirstVisibleItem)
        val bGrid = Data.bGrid

        // Either cast yields a LinearLayoutManager, since GridLayoutManager extends it.
        val layoutManager = if (bGrid)
            recyclerView!!.layoutManager as GridLayoutManager
        else
            recyclerView!!.layoutManager as LinearLayoutManager

        layoutManager!!.scrollToPositionWithOffset(Data.initialFirstVisibleItem, 0)
    }

    /**
     * Starts an asynchronous reload whose result arrives in handler. With one loader thread, a
     * refresh requested during a running load waits behind it instead of running in parallel.
     */
    fun loadChannels(bFavorite: Boolean) {
        // No load is started while progressDialog is set.
        if (progressDialog != null) return

        if (Data.isDebug) Log.e(Data.TAG, "ListChannelFragment - createThreadCheckURL")
        // Turns the spinner on for loads not started by a swipe, since a swipe has already turned
        // it on.
        if (!swipeRefreshLayout!!.isRefreshing) swipeRefreshLayout!!.isRefreshing = true
        loader.execute { loadChannelsInBackground(bFavorite) }
    }

    /**
     * Shown when the last load ended with a negative connection status.
     */
    private fun showMessageDialog() {
        val alertDialog = AlertDialog.Builder(activity).create()
        alertDialog.setTitle(R.string.caption)
        alertDialog.setMessage(activity!!.resources.getString(R.string.noChannelList))
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.btnOK))
        { dialog, _ ->
            dialog.dismiss()
        }
        alertDialog.show()
    }

    /**
     * Runs on the loader thread; the message carries a copy of what was loaded to the main-thread
     * handler once loading ends.
     */
    private fun loadChannelsInBackground(bFavorite: Boolean) {
        // Cleared first so entries from an earlier load on this instance do not carry over.
        arrTemp.clear()
        // The Data.bFavorite flag, not the parameter, picks the source: the stored favorites or
        // the configured playlist.
        if (Data.bFavorite) loadFavorites() else readPlaylist(bFavorite)
        // A fresh ArrayList is sent, so the main thread owns a list independent of arrTemp.
        val msg = handler.obtainMessage(0, ArrayList(arrTemp))
        handler.sendMessage(msg)
    }

    fun getLayoutManager(): LinearLayoutManager? {return layoutManager}

    /**
     * Both onAttach overloads keep the host activity, which is used for dialogs, intents,
     * preferences and the content resolver.
     */
    override fun onAttach(context: Activity) {
        super.onAttach(context)
        activity = context
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only an Activity host is kept; any other context leaves activity unchanged.
        if (context is Activity) {
            activity = context
        }
    }

    /**
     * The CONF_PLAYER preference picks the player: two values name external player packages, and
     * any other value, SYSTEM by default, means the built-in player activity.
     */
    fun playUrl(url: String?) {

        var player = "SYSTEM"
        val intent = if (mPreferences.getString("CONF_PLAYER", "SYSTEM")
                    == "MX") {
            player = "MX"
            // getLaunchIntentForPackage returns null when the package is not installed, which
            // leads to the install dialog below.
            activity!!.packageManager.getLaunchIntentForPackage("com.mxtech.videoplayer.ad")
        } else if (mPreferences.getString("CONF_PLAYER", "SYSTEM")
            == "VLC") {
            player = "VLC"
            activity!!.packageManager.getLaunchIntentForPackage("org.videolan.vlc")
        } else {
            // A non-null placeholder for the built-in case, so only an external player can reach
            // the null branch.
            Intent()
        }
        if (intent == null) {
            // Player is not installed: offer to open its store page
            val alertDialog = AlertDialog.Builder(activity).create()
            alertDialog.setTitle(R.string.noPlayer)
            alertDialog.setMessage(player + " " + resources.getString(R.string.noPlayer2))
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.btnOK))
            { _, _ ->
                openPlayerInStore(player)
            }
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.btnCancel))
            { dialog, _ ->
                dialog.dismiss()
            }
            alertDialog.show()
            return
        } else {
            // For this player the launch intent is narrowed to one activity of the package, which
            // then receives the stream.
            if (player == "MX") { intent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen") }
            intent.action = Intent.ACTION_VIEW
            // The stream URL goes with a generic video type so the external player accepts it as
            // video.
            intent.setDataAndType(Uri.parse(url), "video/*")
            // MX and VLC get the stream; SYSTEM plays it in the built-in player below.
            if (player != "SYSTEM") { startActivity(intent); return }
        }

        // Built-in playback: the URL is passed to PlayByExoPlayer under the URL extra.
        val in2 = Intent(activity, PlayByExoPlayer::class.java)
        in2.putExtra("URL", url)
        startActivity(in2)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreate(savedInstanceState)

        // Initialize data by Context ...
        val dt = Data()
        if (Data.isDebug) Log.e(Data.TAG, "ListChannelFragment - onCreateView")
        // Must be set before the first load, because readPlaylist on the loader thread and playUrl
        // both read these preferences.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(activity!!)// Initialize preferences
        // Stored favorites, read under the Favorites key.
        favorites = dt.loadPrefArray(
            activity,
            "Favorites"
        ) as ArrayList<ChannelURL>?

        // Layout auslesen...
        val view = inflater.inflate(R.layout.fragment_list_channel, container, false)

        // Jump-to-top button; the scroll listener below shows and hides it.
        val ivUp = view.findViewById<ImageView>(R.id.iv_nav_up)

        // SwipeRefreshLayout ...
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        // A swipe reloads through the same path as the first load.
        swipeRefreshLayout!!.setOnRefreshListener { loadChannels(true) }

        var manager: RecyclerView.LayoutManager? = null

        // RecycleView ...
        recyclerView = view.findViewById(R.id.recycle_view_channel)
        // Grid mode uses 4 columns in portrait and 7 in landscape, the same counts
        // onConfigurationChanged switches between; list mode uses a vertical linear layout.
        if (Data.bGrid) {
            // Grid-View configuration
            layoutManager = GridLayoutManager(activity, 4)
            recyclerView!!.layoutManager = layoutManager
            if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                manager = GridLayoutManager(activity, 4)
            } else {
                //Configured for landscape
                manager = GridLayoutManager(activity, 7)
            }
        } else {
            // List-View
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            manager = layoutManager
        }
        // The manager chosen above is the one the recycler keeps.
        recyclerView!!.layoutManager = manager

        // EmptyView ...
        emptyView = view.findViewById(R.id.emptyView)
        // The adapter works on the shared Data.m_arrChannel, the list the handler refills.
        channelAdapter = ChannelRecycleAdapter(activity!!, Data.m_arrChannel)
        registerForContextMenu(recyclerView!!)
        recyclerView!!.adapter = channelAdapter

        // Positions index Data.m_arrChannel, the list the adapter shows.
        channelAdapter!!.setOnItemClickListener { view1: View?, position: Int ->
            if (Data.isDebug) Log.e(Data.TAG, "URL2 : " + Data.m_arrChannel[position].m_sUrl)
            // With the Wi-Fi option on, the network is checked first, and the user is asked before
            // streaming over any other connection.
            if (Data.bWifi) checkNetworkAndPlay(position) else playUrl(Data.m_arrChannel[position].m_sUrl)
        }


        channelAdapter!!.setOnEmptyClickListener { view12: View?, position: Int ->
        }

        // Menu item id 0 adds the channel to favorites; id 1 removes it.
        channelAdapter!!.setOnItemMenuClickListener { item, position ->
            if (Data.isDebug) Log.e("", "Item = " + item!!.itemId + ", Pos = " + position)
            when (item!!.itemId) {
                0 -> {
                    // addPrefArray reports whether the channel was stored; only then are favorites
                    // reloaded and the toast shown.
                    if (dt.addPrefArray(activity, "Favorites", Data.m_arrChannel[position])) {
                        favorites = dt.loadPrefArray(activity, "Favorites") as ArrayList<ChannelURL>?
                        channelAdapter!!.notifyDataSetChanged()
                        Toast.makeText(activity, R.string.favAdded, Toast.LENGTH_LONG).show()
                    }
                }

                1 -> {
                    // In the favorites view the row also leaves the visible list at once;
                    // elsewhere only the stored favorites change and the row stays.
                    if (Data.bFavorite) {
                        // Remove in view mode Favorites
                        dt.removePrefArray(activity, "Favorites", Data.m_arrChannel[position])
                        Data.m_arrChannel.removeAt(position)
                    } else {
                        dt.removePrefArray(activity, "Favorites", Data.m_arrChannel[position])
                        favorites = dt.loadPrefArray(activity, "Favorites") as ArrayList<ChannelURL>?
                    }
                    channelAdapter!!.notifyDataSetChanged()
                }
            }
        }

        // Records the first visible position and shows or hides the jump-to-top button.
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Works in both modes because GridLayoutManager is a LinearLayoutManager.
                val layoutManager =
                    (recyclerView.layoutManager as LinearLayoutManager?)!!


                // First visible item
                val firstVisible = layoutManager.findFirstVisibleItemPosition()
                // Kept in Data so the position is available outside this listener.
                Data.savedFirstVisibleItem = firstVisible

                // Roughly ten rows: 10 items in list mode, 4 × 10 = 40 items in grid mode.
                val iOff = if (Data.bGrid) 4 * 10 else 10 // Grid-Mode 4 is Anzahl Spalten
                if (Data.isDebug) Log.e(
                    Data.TAG,
                    "first visible: " + firstVisible + ", last visible: " + getLayoutManager()!!.findLastVisibleItemPosition()
                )
                // The button appears past the threshold and hides again only at item 10 or above.
                // In grid mode, after reaching item 41, scrolling back to 25 leaves it visible,
                // and reaching 8 hides it.
                if (firstVisible > iOff && ivUp.visibility == View.GONE) {
                    ivUp.visibility = View.VISIBLE
                    // The click listener is set again each time the button appears.
                    ivUp.setOnClickListener { scrollToTop(recyclerView, it) }
                } else if (firstVisible <= 10) ivUp.visibility = View.GONE
            }

            private fun scrollToTop(recyclerView: RecyclerView, view: View) {recyclerView.layoutManager!!.scrollToPosition(0)}
        })

        // Und nun noch das Banner ...
        adManager.activity = activity
        BannerAdManager.debugLog = false
        BannerAdManager.admobUnitId = "ca-app-pub-0000000000000000/0000000000"
        BannerAdManager.adamClientId = ""
        // Ads are placed inside the adView_container view.
        adManager.container = view.findViewById(R.id.adView_container)
        // Also stored in Data.adm.
        Data.adm = adManager


        // Group-Menu
        val fragmentActivity = requireActivity()
        val groupListener = GroupChangeListener()
        // Group menu whose choice goes to GroupChangeListener.
        groupMenu = GroupMenu(fragmentActivity, true, groupListener, adManager)

        // Menu of Fragment
        setHasOptionsMenu(true) // Erzwinge das Update des Menues durch HOST

        // First load; its result reaches the adapter through the handler after this view has been
        // returned.
        loadChannels(false)

        return view
    }

     /**
      * Set in onCreateView and used by the options menu.
      */
     private var groupMenu: GroupMenu? = null

     /**
      * Only the group menu item is handled here; every other item goes to the default handling.
      */
     override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // show groups
        if (menuItem.itemId == R.id.groupMenuAll) {groupMenu!!.show(); return true}
        else return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Copies the ad sequence and location from Data into BannerAdManager before init, so each call
     * picks up current values. The handler also calls this after every load.
     */
    override fun onResume() {
        super.onResume()
        if (Data.isDebug) Log.e(Data.TAG, "ListChannelFragment - onResume..." + Data.m_arrChannel.size)

        BannerAdManager.adSequence = Data.m_sAd
        BannerAdManager.adLocation = Data.m_sAdLoc
        BannerAdManager.locale = ""
        BannerAdManager.debugLog = false


        adManager.init()
        // Ads are requested only when there are channels to show; an empty list stops them.
        if (!Data.m_arrChannel.isEmpty()) {
            if (Data.isDebug) Log.e("PREF", "Request AD")
            adManager.showAdForLocation("l")
        } else {
            if (Data.isDebug) Log.e("PREF", "Stop Request AD")
            adManager.stopAll()
        }
    }

    /**
     * Ads stop whenever the fragment is stopped.
     */
    override fun onStop() { super.onStop(); adManager.stopAll() }

    override fun onPause() { super.onPause() }

    /**
     * Only grid mode reacts: the column count changes with orientation, 7 in landscape and 4 in
     * portrait.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (Data.bGrid) {
            // Restore recyclerview to same position

            //Save the fragment's state here
            savedState = Bundle()
            // Captured from the old manager before it is replaced, since the new one starts at the
            // top.
            recyclerState = recyclerView!!.layoutManager!!.onSaveInstanceState()
            savedState!!.putParcelable("recycler_state", recyclerState)

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //Configured for landscape
                recyclerView!!.layoutManager = GridLayoutManager(activity, 7)
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                recyclerView!!.layoutManager = GridLayoutManager(activity, 4)
            }

            // The restore is posted 50 ms later so the new manager is attached and laid out first.
            if (savedState != null) {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({ restoreRecyclerState() }, 50)
            }
        }
    }

    /**
     * Applies the saved state to the new grid manager, moving it back to where it was before the
     * rotation.
     */
    private fun restoreRecyclerState() {
            // Restore dein gespeichertes Parcelable
            recyclerState = savedState!!.getParcelable("recycler_state")

            // Restore den Scroll-Zustand
            recyclerView!!.layoutManager!!.onRestoreInstanceState(recyclerState)
        }

    /**
     * Plays at once on Wi-Fi; otherwise it asks, and OK plays anyway while Cancel drops the
     * request.
     */
    private fun checkNetworkAndPlay(position: Int) {
        if (isOnWifi()) { playUrl(Data.m_arrChannel[position].m_sUrl) }
        else {
            val alertDialog = AlertDialog.Builder(activity).create()
            alertDialog.setTitle(R.string.noWifi)
            alertDialog.setMessage(resources.getString(R.string.noWifi2))
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.btnOK))
            { _, _ ->
                playUrl(Data.m_arrChannel[position].m_sUrl)
            }
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.btnCancel))
            { dialog, _ ->
                dialog.dismiss()
            }
            alertDialog.show()
        }
    }

    /**
     * Reports whether the active network is Wi-Fi: from API 23 by the transports of the active
     * network, before that by the network info type. With no active network the result is false.
     */
    private fun isOnWifi(): Boolean {
        val connMgr = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var bWifi = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val net = connMgr.activeNetwork
            val cap = connMgr.getNetworkCapabilities(net) ?: return false
            // Wi-Fi is checked first, so a network reporting both Wi-Fi and VPN transports counts
            // as Wi-Fi; every other transport leaves false.
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                bWifi = true
            } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                bWifi = false
            } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                bWifi = false
            }
        } else { // Prüfe mit networkInfo
            val networkInfo = connMgr.activeNetworkInfo ?: return false
            bWifi = when (networkInfo.type) {
                ConnectivityManager.TYPE_WIFI -> true
                ConnectivityManager.TYPE_MOBILE -> false
                else -> false
            }
        }

        return bWifi
    }

    /**
     * Open stream by url
     *
     * @param anyURL the playlist URL
     * @return A stream to be processed
     */
    private fun openPlaylistStream(anyURL: String?): InputStream? {
        // Initialize ...
        Data.iConnectStatus = 0 // the connection status
        // Returns null unless a 200 response has an accepted content type; the caller then fails
        // to wrap null and reports the error through iConnectStatus.
        var inputStream: InputStream? = null

        // Open stream
        try {
            // Get the url ...
            var url = URL(anyURL)

            // Max Redirection is 5 ...
            for (rd in 0..4) {
                // Process URL
                val connection =
                    url.openConnection() as HttpURLConnection
                // 5-second limits for connecting and for each read.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // Moved permanently or referred to different url ...
                connection.instanceFollowRedirects = false

                // Use 'Firefox' as Agent
                connection.setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows; U; Windows NT 6.1; ko; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13"
                )

                // Check if we have a 200 OK return code
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // Accepted types are any containing mpegurl, or text with a declared length
                    // under 10,000,000 bytes; an unknown length (-1) also passes. A missing
                    // Content-Type header makes lowercase throw, which the catch turns into status
                    // -1. Any other 200 response returns null.
                    if (Data.isDebug) Log.e(
                        "",
                        "Content-Type: " + connection.getHeaderField("Content-Type")
                    )

                    // Check the headers - we need something web-based ...
                    if (((connection.getHeaderField("Content-Type")
                            .lowercase(Locale.getDefault()).contains("mpegurl"))
                                || ((connection.getHeaderField("Content-Type")
                            .lowercase(Locale.getDefault()).contains("text"))
                                && connection.contentLength < 10000000))
                    ) {
                        // This is a good web-based stream on unknown size ...
                        inputStream = connection.inputStream
                    }
                    // A 200 response ends the loop either way; no further redirect is tried.
                    return inputStream
                } else {
                    // Check for new URL in header fields
                    if (connection.getHeaderField("Location") == null) break
                    if (connection.getHeaderField("Location") == "") break
                    url = URL(url, connection.getHeaderField("Location"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Malformed URLs, timeouts and I/O errors all end here.
            Data.iConnectStatus = -1 // Error
        }
        return inputStream
    }

    /**
     * Read playlist by full url (with URL or filename) and parse them ...
     */
    private fun readPlaylist(bFavorite: Boolean) {
        if (Data.isDebug) Log.e(Data.TAG, "ListChannelFragment - ScanURL")

        // The playlist source is the Default preference: a local path or a URL.
        var data: String? = mPreferences.getString("Default", "")
        // Reset so that only this read's outcome is reported.
        Data.iConnectStatus = 0
        if (Data.isDebug) Log.e(Data.TAG, "READ Url : " + data + ", " + (if (data != null) File(data).length().toString() + "" else "null"))

        // Nothing to read without a playlist
        if (data!!.isEmpty()) return

        // Open stream ...
        var bufferedReader: BufferedReader? = null
        try {
            // When openPlaylistStream returns null, wrapping it in InputStreamReader throws, and
            // the catch below sets status -1.
            val file = File(data)

            // auslesen des MIME Types
            val uri: Uri = file.toUri()
            // The MIME type is only logged; the branch below depends only on the first character
            // of the path.
            val mimeType = activity!!.contentResolver.getType(uri)
            if (Data.isDebug) Log.e("", "MIME Type = $mimeType")

            // Local file paths start with '/'
            bufferedReader = if (data[0] == '/') {
                // Use stream of the file ...
                val inputStream = FileInputStream(file)
                BufferedReader(InputStreamReader(inputStream))
            } else {
                // This is a read from Web, so use a proper connection to a stream ...
                BufferedReader(InputStreamReader(openPlaylistStream(data)))
            }

            // Parse the file ...
            arrTemp.clear()
            // The group list is rebuilt from every #EXTINF line, whether or not its channel passes
            // the group filter.
            Data.m_arrGroup.clear()
            var channel: ChannelURL? = null
            var strLine: String
            // Parser state: false while looking for an #EXTINF line, true once one has been
            // accepted and its URL line is expected.
            var bFound = false
            while (true) {
                strLine = bufferedReader.readLine() ?: break

                // Show line for debugging
                if (Data.isDebug) Log.e(Data.TAG, "READ LINE - $strLine, length=${strLine.length}")
                // Lines under 7 characters are skipped in both states, so blank lines between an
                // #EXTINF line and its URL are passed over. The next line of 7 or more characters,
                // whatever it holds, becomes the URL.
                if (strLine.length < 7) continue
                if (!bFound) {
                    // Check for m3u header
                    if (strLine.startsWith("#EXTINF")) {
                        channel = Data.createChannelData()

                        // This is #EXTINF ... split at the first comma outside quoted attribute values
                        val split = Pattern.compile("^((?:[^,\"]|\"[^\"]*\")*),(.*)$").matcher(strLine)
                        // Example: for #EXTINF:-1 tvg-name="A, B" group-title="News",News, Live
                        // the quoted comma is kept, giving an attributes part ending at
                        // group-title="News" and the title News, Live. If the pattern fails, a
                        // plain split at the first comma is used; a line with no comma yields one
                        // part, and reading parts[1] throws, ending the read with status -1.
                        val parts = if (split.find()) arrayOf(split.group(1), split.group(2)) else strLine.split(",".toRegex(), 2).toTypedArray()

                        // The title is all after that comma, commas included, and may be empty
                        channel.m_sTitle = parts[1]

                        // Get channel icon
                        var pattern = Pattern.compile("logo=\"(.*?)\"")

                        // The logo is the quoted text of the first logo= attribute in the
                        // attributes part; without one the channel keeps the logo from
                        // createChannelData.
                        var matcher = if (parts[0] != null) pattern.matcher(parts[0]!!) else null;

                        if (matcher!!.find()) {
                            channel.m_sLogo = matcher.group(1)!!
                        }

                        // Get channel group
                        pattern = Pattern.compile("group-title=\"(.*?)\"")
                        matcher = if (parts[0] != null) pattern.matcher(parts[0]!!) else null

                        // if missing or empty set group to 'Undefined'
                        if (matcher!!.find()) {
                            channel.m_sGroup = matcher.group(1)!!
                        }
                        // A group that is still empty here becomes Undefined.
                        if (channel.m_sGroup == "")
                            channel.m_sGroup = "Undefined"

                        // Add group to available group list if not already added
                        if (!Data.m_arrGroup.contains(channel.m_sGroup))
                            Data.m_arrGroup.add(channel.m_sGroup)

                        // If a group was selected and this channel is not member of it, so ignore further processing
                        if (Data.m_sGroup == "" || channel.m_sGroup == Data.m_sGroup)
                            // Only channels in the selected group, or any channel when
                            // Data.m_sGroup is empty, switch to the URL state. The others leave
                            // bFound false, so their URL line, which does not start with #EXTINF,
                            // is ignored.
                            bFound = true
                    }
                } else {
                    // Must be the url ...
                    channel!!.m_sUrl = strLine

                    // Do we have a keyword?
                    if (Data.isDebug) Log.e(
                        Data.TAG,
                        "READ TITLE - " + channel.m_sTitle + ", Key [" + Data.sKeyword + "]"
                    )

                    // The channel is kept when no keyword is set or its lower-cased title contains
                    // the lower-cased keyword; the keyword news matches the title World NEWS.
                    @Suppress("KotlinConstantConditions")
                    if ((Data.sKeyword.isEmpty() ||
                                (channel.m_sTitle.lowercase(Locale.getDefault()).contains(Data.sKeyword.lowercase(Locale.getDefault()))))
                    )
                        arrTemp.add(channel)

                    // When we are here, it must be finished ..
                    bFound = false
                }
            }
            bufferedReader.close() // Close the Buffer ...
            // Sort group array and set ALL at position 0
            Data.m_arrGroup.sort()
            // Sorted first, so All Channels always sits at index 0, the entry GroupChangeListener
            // maps to no filter.
            Data.m_arrGroup.add(0, "All Channels")
        } catch (e: MalformedURLException) {
            Data.iConnectStatus = -1 // Error
            e.printStackTrace()
        } catch (e: IOException) {
            Data.iConnectStatus = -1 // Error
            e.printStackTrace()
        } catch (e: Exception) {
            Data.iConnectStatus = -1
            e.printStackTrace()
        } finally {
            // Closes again on every exit path, errors included; a failing close is ignored.
            runCatching { bufferedReader?.close() }
        }
    }

    // Loads the favorites from SharedPreferences and sets the global group to "All Channels"
    private fun loadFavorites() {
        // The stored list replaces arrTemp itself when one is returned, and the handler still gets
        // a copy; otherwise arrTemp stays empty after the earlier clear. The group list is reduced
        // to All Channels.
        val favorites = Data().loadPrefArray(activity, "Favorites") as ArrayList<ChannelURL>?
        if (favorites != null) {arrTemp.clear(); arrTemp = favorites}
        Data.m_arrGroup.clear()
        Data.m_arrGroup.add("All Channels")
    }

    /**
     * Opens the store listing of the missing external player; the player value picks which of the
     * two package pages is opened.
     */
    private fun openPlayerInStore(player: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = if (player == "VLC")"https://play.google.com/store/apps/details?id=org.videolan.vlc".toUri()
        else "https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad".toUri()
        startActivity(intent)
    }

    /**
     * All Channels is stored as the empty string, which readPlaylist treats as no group filter;
     * then the host MainActivity is asked to refresh the list.
     */
    inner class GroupChangeListener : GroupMenu.GroupSelectListener {
        override fun onGroupSelected(group: String?) {
            Data.m_sGroup = if (group == "All Channels") "" else group!!
            (getActivity() as MainActivity?)!!.refreshChannelList()
        }
    }

    /**
     * Orders the shared list by title, ignoring case: alpha, Beta, gamma. Collections.sort is
     * stable, so equal titles keep their playlist order.
     */
    private fun sortChannels() {
        val sortByFirstChar = Comparator { channel1: ChannelURL, channel2: ChannelURL ->
            channel1.m_sTitle.compareTo(channel2.m_sTitle, ignoreCase = true)
        }
        Collections.sort(Data.m_arrChannel, sortByFirstChar)
    }
}
