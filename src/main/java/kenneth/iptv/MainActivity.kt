/*
 * The app's main screen: it hosts a fragment listing channels, a side drawer for navigation, a
 * search box in the action bar and a grid or list toggle, and it handles startup tasks around ads,
 * consent and updates. Most screen state lives in shared fields of the Data companion (group,
 * keyword, favorite, grid and scroll position), which this activity sets before asking the
 * fragment to reload. Startup goes through onCreate, then onCreateOptionsMenu, which must run
 * before any method that touches the menu fields. Changes made on the source screen or through the
 * drawer end in refreshChannelList or in replacing the fragment.
 */
package kenneth.iptv

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.pm.PackageInfoCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.play.core.review.ReviewManagerFactory
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import kenneth.iptv.Data.Companion.TAG
import kenneth.iptv.Data.Companion.adm
import kenneth.iptv.Data.Companion.bFavorite
import kenneth.iptv.Data.Companion.bGrid
import kenneth.iptv.Data.Companion.bWifi
import kenneth.iptv.Data.Companion.initialFirstVisibleItem
import kenneth.iptv.Data.Companion.isDebug
import kenneth.iptv.Data.Companion.isPlaying
import kenneth.iptv.Data.Companion.isReviewDisplayed
import kenneth.iptv.Data.Companion.isReviewReady
import kenneth.iptv.Data.Companion.mInterstitialAd
import kenneth.iptv.Data.Companion.mPreferences
import kenneth.iptv.Data.Companion.m_nVersion
import kenneth.iptv.Data.Companion.m_sGroup
import kenneth.iptv.Data.Companion.m_sMyUID
import kenneth.iptv.Data.Companion.m_sUpdate
import kenneth.iptv.Data.Companion.reviewInfo
import kenneth.iptv.Data.Companion.sKeyword
import kenneth.iptv.Data.Companion.savedFirstVisibleItem
import app.util.UpdateChecker

/**
 * Search, the group and favorite mode all feed one list fragment, found by fragmentTag. The title
 * shown in the action bar follows the same rules in each path.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Stored in the shared mPreferences field as well, so other code reads the same preferences
     * object.
     */
    private lateinit var preferences: SharedPreferences

    private lateinit var channelList: ListView
    private lateinit var fragmentContainer: FrameLayout
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerToggle: ActionBarDrawerToggle
    private lateinit var consentManager: ConsentManager
    private var searchView: SearchView? = null
    private lateinit var searchItem: MenuItem
    private lateinit var favoriteItem: MenuItem
    private lateinit var optionsMenu: Menu

    /**
     * Set per activity instance, so the update check in onResume runs at most once while this
     * activity lives.
     */
    private var updateDialogShown = false
    private lateinit var adRequest: AdRequest

    private val fragmentTag = "list_channel"

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. On RESULT_OK it relies on onCreateOptionsMenu having already
     * set searchItem and favoriteItem. It clears the keyword and the group and then reloads, so
     * the list shows the full default source again.
     */
    private val manageSourceLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (isDebug) Log.e("", "ActivityResultLauncher - onActivityResult")

        if (result.resultCode == Activity.RESULT_OK) {
            searchItem.isVisible = true
            favoriteItem.isVisible = true

            // Calling setIconified(true) on a SearchView that still has text only clears the text,
            // so the second call is what collapses the view.
            if (searchView != null && !searchView!!.isIconified) {
                searchView!!.isIconified = true
                searchView!!.isIconified = true
            }

            supportActionBar!!.title = preferences.getString(
                    "DefaultTitle", getString(R.string.title_group)
            )

            sKeyword = ""
            m_sGroup = ""
            refreshChannelList()
        }
    }

    /**
     * The query is trimmed of every character up to and including a space. For example, " a "
     * becomes "a", whose length of 1 triggers the toast, while " news " becomes "news", which is
     * stored in sKeyword before the list reloads.
     */
    private fun submitSearchQuery(query: String) {
        searchView!!.clearFocus()

        val trimmedQuery = query.trim { it <= ' ' }
        if (trimmedQuery.length < 2) {
            showKeywordTooShortToast()
            return
        }

        sKeyword = trimmedQuery
        refreshChannelList()
    }

    /**
     * Reached from onNewIntent when the search widget delivers a query. Other intent actions are
     * ignored.
     */
    private fun handleSearchIntent(intent: Intent) {
        if (Intent.ACTION_SEARCH != intent.action) {
            return
        }

        val query = intent.getStringExtra(SearchManager.QUERY)
        submitSearchQuery(query!!)

        // Focus is dropped so the soft keyboard closes and the box stops taking input after a
        // submitted search.
        searchView!!.isFocusable = false
        searchView!!.clearFocus()
    }

    /**
     * The user must settle consent here, because the dialog can't be cancelled. After the consent
     * form closes, the activity finishes if ads still can't be requested. The negative button
     * finishes the activity at once.
     */
    private fun showNoticeDialog() {
        val dialogLayout = View.inflate(applicationContext, R.layout.dialog_notice, null)
        val dlgNotice = AlertDialog.Builder(this)
                .setView(dialogLayout)
                .create()
        dialogLayout.findViewById<TextView>(R.id.message).setText(R.string.consent_notice)

        dlgNotice.setTitle(R.string.help)
        dlgNotice.setCancelable(false)
        dlgNotice.setButton(
                DialogInterface.BUTTON_POSITIVE,
                getString(R.string.privacy_option)
        ) { dialog, _ ->
            dlgNotice.dismiss()
            consentManager.showConsentForm(this) { formError ->
                if (!consentManager.canRequestAds(this)) {
                    finish()
                }
            }
        }
        dlgNotice.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.exit)
        ) { dialog, _ ->
            dlgNotice.dismiss()
            finish()
        }
        dlgNotice.show()
    }

    /**
     * The menu item always offers the other mode: in grid mode it reads "show as list" with the
     * list icon, and the reverse in list mode. It needs optionsMenu to be set, so it is only
     * called after onCreateOptionsMenu.
     */
    private fun updateGridMenuItem() {
        val gridItem = optionsMenu.findItem(R.id.view_as)
        if (bGrid) {
            gridItem.title = resources.getString(R.string.show_as_list)
            gridItem.setIcon(R.drawable.list_view)
        } else {
            gridItem.title = resources.getString(R.string.show_as_grid)
            gridItem.setIcon(R.drawable.grid)
        }
    }

    private fun setupSearchClose() {
        // Closing the search box drops the keyword and reloads the unfiltered list. Returning
        // false lets SearchView do its own default collapse as well.
        searchView!!.setOnCloseListener {
            sKeyword = ""
            refreshChannelList()
            false
        }
    }

    /**
     * The dialog appears on each start until the user ticks the box and presses OK. Only then is
     * CONF_NOTICE stored as true.
     */
    private fun showConfigNoticeIfNeeded() {
        val sharedPreferences = preferences
        if (!sharedPreferences.getBoolean("CONF_NOTICE", false)) {
            val dialogLayout = View.inflate(applicationContext, R.layout.dialog_confirm_notice, null)
            val dlgNotice = AlertDialog.Builder(this)
                    .setView(dialogLayout)
                    .create()
            val messageView = dialogLayout.findViewById<TextView>(R.id.message)
            val noAskAgain = dialogLayout.findViewById<CheckBox>(R.id.checkNoNotice)
            messageView.setText(R.string.config_notice)

            dlgNotice.setTitle(R.string.help)
            dlgNotice.setCancelable(false)
            dlgNotice.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.OK)
            ) { dialog, _ ->
                if (noAskAgain.isChecked) {
                    val editor = sharedPreferences.edit()
                    editor.putBoolean("CONF_NOTICE", true)
                    editor.apply()
                }
                dlgNotice.dismiss()
            }
            dlgNotice.show()
        }
    }

    private fun showKeywordTooShortToast() {
        Toast.makeText(this, R.string.search_too_short, Toast.LENGTH_SHORT).show()
    }

    /**
     * The device ID is read from Settings.Secure.ANDROID_ID on the first run and cached under
     * "DUID". An empty stored value is taken to mean nothing is cached yet. It needs preferences
     * to be assigned first, which onCreate does before calling it.
     */
    fun loadDeviceUid() {
        m_sMyUID = preferences.getString("DUID", "")

        if (m_sMyUID == "") {
            m_sMyUID = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
            preferences.edit().putString("DUID", m_sMyUID).apply()
        }
    }

    /**
     * The title is chosen in this order: the current group if one is set, otherwise the favorites
     * title in favorite mode, otherwise the stored "DefaultTitle". The scroll position is reset to
     * the top.
     */
    fun refreshChannelList() {
        initialFirstVisibleItem = 0

        if (m_sGroup != "") {
            supportActionBar!!.title = m_sGroup
        } else {
            if (!bFavorite) {
                supportActionBar!!.title = preferences.getString(
                        "DefaultTitle", getString(R.string.title_group)
                )
            } else {
                supportActionBar!!.setTitle(R.string.nav_favorite)
            }
        }

        // An existing fragment is reused and told to reload. Otherwise a new one is added under
        // fragmentTag, so later calls can find it.
        var listChannelFragment = supportFragmentManager.findFragmentByTag(
                fragmentTag
        ) as ListChannelFragment?
        if (listChannelFragment != null) {
            listChannelFragment.loadChannels(false)
        } else {
            listChannelFragment = ListChannelFragment()
            supportFragmentManager.beginTransaction().replace(
                            R.id.fragmentContainer, listChannelFragment, fragmentTag
                    )
                    .commit()
        }
    }

    override fun onBackPressed() {
        if (isDebug) Log.e("", "onBackPressed")

        // While isPlaying is true the back press is swallowed, so the activity stays open.
        if (!isPlaying) {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The drawer toggle must follow configuration changes, or its icon can fall out of step
        // with the drawer.
        drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isDebug) Log.e(TAG, "onCreate - MainActivity")

        setContentView(R.layout.activity_main)

        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        mPreferences = preferences

        // The long version code is narrowed to Int. If the package lookup fails, m_nVersion keeps
        // whatever value it held before.
        try {
            m_nVersion = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(
                    packageName, 0
            )).toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        loadDeviceUid()

        val adChecker = AdChecker(this)
        adChecker.showAdCheckDialog()

        consentManager = ConsentManager.getInstance(applicationContext)
        // Runs once consent info has been updated. If a form is required and ads can't yet be
        // requested, the blocking notice is shown. Otherwise the one-time configuration notice is
        // shown, so the two dialogs never appear together.
        consentManager.updateConsentInfo(this) { formError ->
            formError?.let {
                Log.e("ERROR", String.format("%s: %s", it.errorCode, it.message))
            }
            if (consentManager.isPrivacyOptionsRequired()) {
                invalidateOptionsMenu()
            }
            if (consentManager.isConsentFormRequired(this) &&
                !consentManager.canRequestAds(this)) {
                showNoticeDialog()
            } else {
                showConfigNoticeIfNeeded()
            }
        }

        adRequest = AdRequest.Builder().build()

        // Defaults apply when a key is missing: list view, the CONF_WIFI flag on, and favorite
        // mode off.
        bGrid = preferences.getBoolean("CONF_GRID", false)
        bWifi = preferences.getBoolean("CONF_WIFI", true)
        bFavorite = preferences.getBoolean("CONF_FAVOR", false)

        channelList = findViewById(R.id.channel_list)
        fragmentContainer = findViewById(R.id.fragmentContainer)

        // Set navigation lists
        val navigationList = arrayOf(
                getString(R.string.nav_play_source),
                getString(R.string.nav_favorite),
                getString(R.string.pref_title),
                getString(R.string.nav_help)
        )
        // The order of this array must match the positions handled in NavigationItemClickListener
        // (0 to 3).
        channelList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, navigationList)
        channelList.onItemClickListener = NavigationItemClickListener()

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        drawerLayout = findViewById(R.id.drawerLayout)
        drawerToggle = object : ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            // The shared adm container is hidden while the drawer is open and shown again when it
            // closes. Both steps are skipped when adm is null.
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                if (adm != null) {
                    adm!!.container.visibility = View.GONE
                }
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                if (adm != null) {
                    adm!!.container.visibility = View.VISIBLE
                }
            }
        }
        drawerLayout.addDrawerListener(drawerToggle)

        // The image loader singleton is set up before any channel fragment is created.
        val r = ImageLoaderConfiguration.Builder(this).build()
        ImageLoader.getInstance().init(r)

        m_sGroup = ""
        // A stored "Default" value means a source was already chosen, so the list is shown at
        // once. Otherwise the source screen opens first, and its result later triggers the first
        // load through manageSourceLauncher.
        if (preferences.getString("Default", "") != "") {
            if (!bFavorite) {
                supportActionBar!!.title = preferences.getString(
                        "DefaultTitle", getString(R.string.title_group)
                )
            } else {
                supportActionBar!!.setTitle(R.string.nav_favorite)
            }

            val listChannelFragment = ListChannelFragment()
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, listChannelFragment, fragmentTag).commit()
        } else {
            val intent = Intent(this, ManageSource::class.java)
            manageSourceLauncher.launch(intent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_search, menu)
        searchItem = menu.findItem(R.id.action_search)
        favoriteItem = menu.findItem(R.id.action_favorite)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // The search widget is wired to this activity's searchable configuration, so submitted
        // queries come back as ACTION_SEARCH intents to onNewIntent.
        searchView = menu.findItem(R.id.action_search).actionView as SearchView?
        searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        setupSearchClose()

        // Search and the favorite action are hidden in favorite mode. The same rule is applied
        // when favorites are picked in the drawer.
        searchItem.isVisible = !bFavorite
        favoriteItem.isVisible = !bFavorite

        // Kept so updateGridMenuItem can change the grid item later from onOptionsItemSelected.
        optionsMenu = menu
        updateGridMenuItem()

        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // On the first back key-up with the search box open, the box is collapsed and the keyword
        // is cleared instead of leaving the screen. Returning false here skips the superclass
        // handling for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            if (searchView != null && !searchView!!.isIconified) {
                searchView!!.isIconified = true
                searchView!!.isIconified = true
                sKeyword = ""
                refreshChannelList()

                return false
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount > 1) {
            super.onKeyUp(keyCode, event)
            this.finish()
            System.exit(0)
        }

        return super.onKeyUp(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (isDebug) Log.e("", "onNewIntent")
        // setIntent makes getIntent return the newest intent instead of the one that started the
        // activity.
        setIntent(intent)

        handleSearchIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Toggling the view keeps the user's place by using savedFirstVisibleItem as the start
        // position. A new fragment replaces the old one so the list is rebuilt in the other
        // layout. The choice is saved under CONF_GRID.
        if (item.itemId == R.id.view_as) {
            bGrid = !bGrid
            initialFirstVisibleItem = savedFirstVisibleItem
            if (isDebug) Log.e(
                    "",
                    "Set initialFirstVisibleItem = $initialFirstVisibleItem"
            )

            val listChannelFragment = ListChannelFragment()
            val editor = preferences.edit()
            editor.putBoolean("CONF_GRID", bGrid)
            editor.apply()

            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, listChannelFragment, fragmentTag).commit()

            updateGridMenuItem()
        }

        // Every item, including view_as, is then passed to the drawer toggle. Items it doesn't
        // handle go to the superclass.
        return if (drawerToggle.onOptionsItemSelected(item)) true else super.onOptionsItemSelected(item)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncing after onCreate finishes brings the toggle icon in line with the drawer state
        // that was restored.
        drawerToggle.syncState()
    }

    override fun onResume() {
        super.onResume()
        if (isDebug) Log.e("IPTV", "MainActivity - onResume")

        // Any player still playing is stopped when this screen returns to the front. Each step of
        // the chain is checked for null first.
        if (PlayByExoPlayer.getPlayerView() != null &&
                PlayByExoPlayer.getPlayerView()!!.player != null &&
                PlayByExoPlayer.getPlayerView()!!.player!!.isPlaying) {
            PlayByExoPlayer.getPlayerView()!!.player!!.stop()
        }

        // An interstitial is only requested when none is held, so returning to this screen doesn't
        // load a second ad while one is cached.
        if (mInterstitialAd == null) {
            InterstitialAd.load(
                    this,
                    "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    adRequest,
                    InterstitialAdCallback()
            )
        }

        // An m_sUpdate value of "I" passes 1 to checkForUpdate and "F" passes 2. Any other value
        // starts no check.
        if (m_sUpdate == "I" && updateDialogShown == false) {
            UpdateChecker().checkForUpdate(
                    this, 1
            )
            updateDialogShown = true
        } else if (m_sUpdate == "F" && updateDialogShown == false) {
            UpdateChecker().checkForUpdate(
                    this, 2
            )
            updateDialogShown = true
        }

        if (isReviewReady && !isReviewDisplayed) {
            // The flag is set before the flow launches, so a quick second resume can't start the
            // review twice.
            isReviewDisplayed = true

            val manager = ReviewManagerFactory.create(applicationContext)
            val flow = manager.launchReviewFlow(this, reviewInfo!!)
            flow.addOnCompleteListener {
                // Nothing to do once the review flow has finished.
            }
        }
    }

    /**
     * Positions follow the navigation array: 0 opens the source screen through
     * manageSourceLauncher, 1 switches to favorites, 2 opens preferences and 3 opens help. The
     * drawer closes after any tap.
     */
    private inner class NavigationItemClickListener
        : AdapterView.OnItemClickListener {
        private var lastIntent: Intent? = null

        override fun onItemClick(p: AdapterView<*>?, view: View, position: Int, id: Long) {
            val item: Int = position
            when {
                item == 0 -> {
                    // Show source list
                    lastIntent = Intent(
                            this@MainActivity,
                            ManageSource::class.java
                    )
                    manageSourceLauncher.launch(lastIntent!!)
                }
                item == 1 -> {
                    supportActionBar!!.setTitle(R.string.nav_favorite)

                    // Favorite mode is saved under CONF_FAVOR, so it survives restarts and sets
                    // the title and menu visibility in later sessions.
                    bFavorite = true
                    val editor = preferences.edit()
                    editor.putBoolean("CONF_FAVOR", bFavorite)
                    editor.apply()

                    searchItem.isVisible = false
                    favoriteItem.isVisible = false

                    initialFirstVisibleItem = 0
                    // The scroll position is reset and a new fragment replaces the old one, so the
                    // favorites list starts at the top.
                    supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, ListChannelFragment(), fragmentTag).commit()
                }
                item == 2 -> {
                    lastIntent = Intent(
                            this@MainActivity,
                            ExtraPreference::class.java
                    )
                    startActivity(lastIntent)
                }
                item == 3 -> {
                    lastIntent = Intent(
                            this@MainActivity,
                            ViewHelp::class.java
                    )
                    startActivity(lastIntent)
                }
            }

            drawerLayout.closeDrawer(channelList)
        }
    }

    /**
     * Stores the loaded ad in the shared mInterstitialAd field, where other code can show it. On
     * failure the field is cleared, so the next onResume requests a new ad.
     */
    class InterstitialAdCallback : InterstitialAdLoadCallback() {
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            // Handle the error
            mInterstitialAd = null
        }

        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            mInterstitialAd = interstitialAd
            if (isDebug)
                Log.e(TAG, "interstitialAd Loaded")
        }
    }
}
