/*
 * Holds app-wide state in a companion object and keeps channel lists in the default
 * SharedPreferences as Gson JSON strings. Every add, remove and replace method takes the same
 * path: loadPrefArray reads and decodes the stored array into a fresh ArrayList, the method
 * changes that list, and storePrefArray writes the whole list back as one string. The key decides
 * the element type on load, so ChannelSRC lists belong under "Sources" and ChannelURL lists under
 * any other key.
 */
package kenneth.iptv

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import app.banner.BannerAdManager
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.play.core.review.ReviewInfo
import com.google.android.ump.ConsentInformation
import com.google.gson.Gson

class Data {
    class ChannelSRC {
        var m_sUrl = ""
        var m_sTitle = ""
    }

    class ChannelURL {
        var m_sTitle = ""
        var m_sUrl = ""
        var m_sLogo = ""
        var m_sGroup = ""
    }

    companion object {
        @JvmStatic
        fun createChannelData(): ChannelURL {
            return  ChannelURL()
        }

        @JvmStatic
        fun createChannelSource(): ChannelSRC {
            return  ChannelSRC()
        }

        var m_arrChannel = ArrayList<ChannelURL>()
        var m_arrSource = ArrayList<ChannelSRC>()
        var m_arrGroup = ArrayList<String>()

        var TAG: String = "IPTV"
        var initialFirstVisibleItem: Int = 0
        var savedFirstVisibleItem = 0
        var isDebug = false
        var bFavorite = false
        var bGrid = false
        var bWifi = true
        var sKeyword = ""
        var m_sGroup = ""
        var m_nVersion = 0
        var m_nLastVersion = 0
        var m_sReview = "N"
        var m_sUpdate = "T"
        var m_sMyUID: String? = null
        var m_sAd = ""
        var m_sAdLoc = ""
        var m_nTimeLimit = 10

        var mPreferences: SharedPreferences? = null

        var consentInformation: ConsentInformation? = null
        var mInterstitialAd: InterstitialAd? = null
        var isReviewDisplayed = false
        var isReviewReady = false
        var isPlaying = false
        var adm: BannerAdManager? = null
        var iConnectStatus  = 0
        var reviewInfo: ReviewInfo? = null
    }

    /**
     * Appends the item only when no stored item has both the same url and title, and returns false
     * without writing on a duplicate. A missing key starts from an empty list. For example, with
     * (u1, "A") stored, adding (u1, "B") succeeds because the title differs.
     */
    fun addPrefArray(context: Context?, prefName : String, beanSampleList: ChannelSRC): Boolean {
        val msgPrefs: java.util.ArrayList<ChannelSRC> =
                (loadPrefArray(context, prefName) as java.util.ArrayList<ChannelSRC>?) ?: java.util.ArrayList()

        val size = msgPrefs.size
        for (i in 0 until size) {
            if (msgPrefs[i].m_sUrl == beanSampleList.m_sUrl && msgPrefs[i].m_sTitle == beanSampleList.m_sTitle) {
                return false
            }
        }
        msgPrefs.add(beanSampleList)
        storePrefArray(context, prefName, msgPrefs)
        return true
    }

    /**
     * Removes by position. A missing key returns silently, while an index outside the list throws
     * before anything is written.
     */
    fun removePrefArray(context: Context?, prefName: String, i: Int) {
        val msgPrefs = loadPrefArray(context, prefName) ?: return
        msgPrefs.removeAt(i)
        storePrefArray(context, prefName, msgPrefs)
    }

    fun replacePrefArray(context: Context?, prefName: String, beanSampleList: ChannelSRC, i: Int) {
        // Requires the key to exist already and i to be a valid index, otherwise the cast or the
        // assignment throws.
        val messages = loadPrefArray(context, prefName) as java.util.ArrayList<ChannelSRC>
        messages[i] = beanSampleList
        storePrefArray(context, prefName, messages)
    }

    fun addPrefArray(context: Context?, prefName: String, beanSampleList: ChannelURL): Boolean {
        val msgPrefs: java.util.ArrayList<ChannelURL> =
                (loadPrefArray(context, prefName) as java.util.ArrayList<ChannelURL>?) ?: java.util.ArrayList()

        val size = msgPrefs.size
        for (i in 0 until size) {
            if (msgPrefs[i].m_sUrl == beanSampleList.m_sUrl && msgPrefs[i].m_sTitle == beanSampleList.m_sTitle) {
                return false
            }
        }
        msgPrefs.add(beanSampleList)
        storePrefArray(context, prefName, msgPrefs)
        return true
    }

    /**
     * Matches on url alone, unlike addPrefArray, which also compares the title, and removes only
     * the first match. The ChannelSRC cast requires prefName to be "Sources", since any other key
     * decodes to ChannelURL items.
     */
    fun removePrefArray(context: Context?, prefName: String, beanSampleList: ChannelSRC): Boolean {
        if (isDebug) Log.e("IPTV", "Remove1 : " + beanSampleList.m_sTitle + ", " + beanSampleList.m_sUrl)
        val msgPrefs = loadPrefArray(context, prefName) ?: return false
        val size = msgPrefs.size
        for (i in 0 until size) {
            if ((msgPrefs[i] as ChannelSRC).m_sUrl == beanSampleList.m_sUrl) {
                // Returning right after the removal keeps the loop from reading past the end of
                // the shortened list.
                msgPrefs.removeAt(i)
                storePrefArray(context, prefName, msgPrefs)
                return true
            }
        }
        return false
    }

    /**
     * Same precondition as the ChannelSRC version: the key must already be stored and i must be in
     * range.
     */
    fun replacePrefArray(context: Context?, prefName: String, beanSampleList: ChannelURL, i: Int) {
        val messages = loadPrefArray(context, prefName) as java.util.ArrayList<ChannelURL>
        messages[i] = beanSampleList
        storePrefArray(context, prefName, messages)
    }

    /**
     * Removes the first stored item with the same url and ignores title and logo. The cast
     * requires a key other than "Sources".
     */
    fun removePrefArray(context: Context?, prefName: String, beanSampleList: ChannelURL): Boolean {
        if (isDebug) Log.e("IPTV", "Remove2 : " + beanSampleList.m_sTitle + ", " + beanSampleList.m_sUrl + ", " + beanSampleList.m_sLogo)
        val msgPrefs = loadPrefArray(context, prefName) ?: return false
        val size = msgPrefs.size
        for (i in 0 until size) {
            if ((msgPrefs[i] as ChannelURL).m_sUrl == beanSampleList.m_sUrl) {
                msgPrefs.removeAt(i)
                storePrefArray(context, prefName, msgPrefs)
                return true
            }
        }
        return false
    }

    /**
     * Returns null when the key has never been stored. A null context is logged and then throws at
     * the non-null assertion.
     */
    fun loadPrefArray(context: Context?, prefName: String): java.util.ArrayList<*>? {
        if (context == null) Log.e(TAG, "context is null")
        val preferences = PreferenceManager.getDefaultSharedPreferences(context!!)
        if (preferences.contains(prefName)) {
            val jsonFavorites = preferences.getString(prefName, null)
            if (isDebug) Log.e(TAG, "jsonFavorites=" + jsonFavorites)
            val gson = Gson()
            val c: List<*>
            // The "Sources" entry holds ChannelSRC items, every other entry ChannelURL items
            if (prefName == "Sources") {
                c = listOf(*gson.fromJson(jsonFavorites, Array<ChannelSRC>::class.java))
            } else {
                c = listOf(*gson.fromJson(jsonFavorites, Array<ChannelURL>::class.java))
            }
            // Copying into an ArrayList gives callers a list they can add to and remove from
            // before storing it back.
            return java.util.ArrayList(c)
        }
        return null
    }

    /**
     * Overwrites the whole entry with the JSON of the list, so an empty list is stored as an empty
     * array and not removed.
     */
    fun storePrefArray(context: Context?, s: String, list: List<*>) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context!!)
        val editor = preferences.edit()
        val gson = Gson()
        editor.putString(s, gson.toJson(list))
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following load sees the change.
        editor.apply()
    }
}
