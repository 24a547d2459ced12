/*
 * Shows a transparent progress-spinner dialog, then on a background thread POSTs the user id,
 * installed version code and first locale to the ad server and parses the XML reply into shared
 * fields of the Data companion. Control then returns to the main thread through a Handler, which
 * dismisses the dialog and shows a network-error toast, shows an update toast, or starts the
 * player when the context is a PlayByExoPlayer. adStatus carries the check's outcome from the
 * worker thread to the handler. Callers start everything through showAdCheckDialog.
 */
package kenneth.iptv

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.pm.PackageInfoCompat
import androidx.core.os.ConfigurationCompat

import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL

import kenneth.iptv.Data.Companion.m_nLastVersion as M_nLastVersion
import kenneth.iptv.Data.Companion.m_nTimeLimit as M_nTimeLimit
import kenneth.iptv.Data.Companion.m_nVersion as M_nVersion
import kenneth.iptv.Data.Companion.m_sAd as M_sAd
import kenneth.iptv.Data.Companion.m_sAdLoc as M_sAdLoc
import kenneth.iptv.Data.Companion.m_sMyUID as M_sMyUID
import kenneth.iptv.Data.Companion.m_sReview as M_sReview
import kenneth.iptv.Data.Companion.m_sUpdate as M_sUpdate
import kenneth.iptv.Data.Companion.TAG
import kenneth.iptv.Data.Companion.isDebug

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class AdChecker(context: Context) {
    var context: Context = context
        private set
    private var adDialog: Dialog? = null // Dialog for checking ad
    /**
     * Reset to 0 at the start of each check; the handler only branches on the value 1.
     */
    private var adStatus = 0 // Status of ad: 0 ok, 1 no network, 2 data error

    /*
     *
     * Show error msg via toast
     *
     */fun showErrorToast() {
        // Used by the handler when the check found no active network.
        Toast.makeText(
            context,
            context.resources.getString(R.string.sDataError),
            Toast.LENGTH_LONG
        ).show()
    }

    /*
     *
     * Check ad when the app starts
     *  posting to the ad server
     *      me: myUID
     *       v: version code[M_nVersion] of this app
     *      lc: local info
     *  receiving...
     *         ad: [M_sAd]
     *     update: update message [M_sUpdate]
     *     review: [M_sReview]
     *       last: last version [M_nLastVersion]
     *  timelimit: time limit [M_nTimeLimit]
     *      adloc: [M_sAdLoc]
     *
     */private fun checkAd() {
        // The form body is built once and resent unchanged on every redirect; each pair ends with
        // '&', so it looks like "me=<uid>&v=<version>&lc=en_US&".
        val sb = StringBuffer()
        if (isDebug) Log.e(TAG, "checkAD")
        try {
            // On NameNotFoundException the shared M_nVersion keeps its previous value; the long
            // version code is narrowed to Int.
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            M_nVersion = PackageInfoCompat.getLongVersionCode(pInfo).toInt()
        } catch (e1: PackageManager.NameNotFoundException) {
            e1.printStackTrace()
        }
        sb.append("me")
            .append("=")
            .append(M_sMyUID)
            .append("&")
            .append("v")
            .append("=")
            .append(M_nVersion)
            .append("&")
            .append("lc")
            .append("=")
            .append(ConfigurationCompat.getLocales(context.resources.configuration)[0])
            .append("&")
        val factory: XmlPullParserFactory
        var parser: XmlPullParser?
        try {
            // The parser is created before the network test, so a factory failure is caught below
            // and reported as status 2.
            factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            parser = factory.newPullParser()
            adStatus = 0
            // Returning here still lets runCheckAd send the handler message, which then shows the
            // error toast.
            if (!isNetworkAvailable) {
                adStatus = 1
                return
            }
            var url = URL("http://api.adserver.example/iptv_ad.php")
            var conn: HttpURLConnection? = null
            var writer: PrintWriter
            var inputStream: InputStream?
            if (isDebug) Log.w(TAG, "URL : " + "http://api.adserver.example/iptv_ad.php")
            // Only redirects increment this, so after five redirects in a row the check stops with
            // status 2.
            var failcount = 0
            while (true) {
                if (failcount >= 5) {
                    adStatus = 2
                    break
                }
                // A fresh connection is opened each pass because url changes when the server
                // redirects.
                conn = url.openConnection() as HttpURLConnection
                conn.defaultUseCaches = false
                conn.doInput = true
                conn.doOutput = true // Send POST output.
                conn.requestMethod = "POST"
                conn.setRequestProperty("content-type", "application/x-www-form-urlencoded")
                conn.connectTimeout = 10000
                conn.readTimeout = 15000
                // Redirects are handled by the loop itself, so each hop repeats the POST with the
                // same body.
                conn.instanceFollowRedirects = false
                // The body is written as EUC-KR and closing the writer finishes the request body
                // before the response is read.
                writer = PrintWriter(OutputStreamWriter(conn.outputStream, "EUC-KR"))
                writer.write(sb.toString())
                writer.flush()
                writer.close()
                if (isDebug) Log.w(TAG, "POST : $sb")
                if (isDebug) Log.w(TAG, "Response code... " + conn.responseCode)
                if (isDebug) Log.w(TAG, "Response URL... " + conn.getHeaderField("Location"))
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.inputStream
                    if (inputStream == null) {
                        adStatus = 2
                        break
                    }
                    // The reply is read as UTF-8, and parseAdXml stores the values straight into
                    // the shared Data fields.
                    parser.setInput(inputStream, "utf-8")
                    parseAdXml(parser)
                    inputStream.close()
                    break
                } else if (conn.responseCode == HttpURLConnection.HTTP_MOVED_PERM || conn.responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    // If the Location header is absent, URL(null) throws MalformedURLException and
                    // the catch below sets status 2.
                    url = URL(conn.getHeaderField("Location"))
                    conn.disconnect()
                    failcount++
                } else {
                    if (isDebug) Log.e(TAG, "error code:" + conn.responseCode)
                    adStatus = 2
                    break
                }
            }
            conn?.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
            adStatus = 2
        }
    }

    /**
     * Bound to the main looper so dialog and toast work runs on the UI thread even though the
     * message comes from the worker thread.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (isDebug) Log.e(TAG, "handlerCheckAD")
            if (adDialog != null) {
                if (adDialog!!.isShowing) {
                    adDialog!!.dismiss()
                    adDialog = null
                }
            }
            try {
                // Branches are checked in order: no network first, then an update if the server's
                // last version exceeds the installed one (e.g. last 12, installed 10 shows the
                // update toast and the player is not started), otherwise the player is
                // initialized.
                if (adStatus == 1) {
                    showErrorToast()
                } else if (M_nLastVersion.toLong() > M_nVersion.toLong()) {
                    showUpdateToast()
                } else if (context is PlayByExoPlayer) {
                    (context as PlayByExoPlayer).initializePlayer()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (isDebug) Log.e(TAG, "AdLoc = $M_sAdLoc")
        }

    }

    private fun onCancelAd(dialog: DialogInterface) {}
    /**
     * Runs on the worker thread; the message is sent after checkAd returns, whether it succeeded,
     * returned early or failed.
     */
    private fun runCheckAd() {
        checkAd()
        handler.sendEmptyMessage(0)
    }

    private val isNetworkAvailable: Boolean
        get() {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // From API 23 the active network must report Wi-Fi, cellular, Ethernet or Bluetooth
            // transport; older versions fall back to NetworkInfo.isConnected.
            if (Build.VERSION.SDK_INT >= 23) {
                val network = connectivityManager.activeNetwork ?: return false
                val actNw = connectivityManager.getNetworkCapabilities(network)
                    ?: return false
                return actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR
                ) || actNw.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET
                ) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            } else {
                val networkInfo = connectivityManager.activeNetworkInfo ?: return false
                return networkInfo.isConnected
            }
        }

    /* Parsing downloaded xml data */
    private fun parseAdXml(parser: XmlPullParser) {
        // Walks events until END_DOCUMENT; each start tag with a known name has its text read by
        // nextText into the matching field, and any other tag is skipped.
        var eventType: Int
        try {
            eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    val sTag = parser.name
                    if (isDebug) Log.w(TAG, "sTag = $sTag")
                    if (sTag == "review") {
                        M_sReview = parser.nextText()
                    }
                    if (sTag == "update") {
                        M_sUpdate = parser.nextText()
                    }
                    if (sTag == "ad") {
                        M_sAd = parser.nextText()
                    }
                    if (sTag == "last") {
                        val sV = parser.nextText()
                        // Non-numeric text throws NumberFormatException, which stops parsing;
                        // fields already assigned keep their new values.
                        M_nLastVersion = sV.toInt()
                    }
                    if (sTag == "timelimit") {
                        val sT = parser.nextText()
                        M_nTimeLimit = sT.toInt()
                    }
                    if (sTag == "adloc") {
                        M_sAdLoc = parser.nextText()
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            // A parse error leaves adStatus at 0, so the handler behaves as for a normal reply.
            e.printStackTrace()
        }
    }

    fun showAdCheckDialog() {
        if (isDebug) Log.e(TAG, "checkAdThread")
        // A dialog that is still showing means a check is in progress, so a second call returns
        // without starting another thread.
        if (adDialog != null) {
            if (adDialog!!.isShowing) return
        }
        adDialog = Dialog(context)
        // The transparent background leaves only the spinner visible; outside touches are ignored,
        // and cancelling with back does not stop the running check.
        adDialog!!.window!!.setBackgroundDrawable(ColorDrawable(0))
        adDialog!!.setContentView(ProgressBar(context))
        adDialog!!.setCanceledOnTouchOutside(false)
        adDialog!!.setOnCancelListener { dialog -> onCancelAd(dialog) }
        adDialog!!.show()
        // The network request must not run on the main thread, so it is moved to a plain thread.
        Thread { runCheckAd() }.start()
    }

    fun showUpdateToast() {
        Toast.makeText(context, context.resources.getString(R.string.sUpdate), Toast.LENGTH_LONG)
            .show()
    }
}
