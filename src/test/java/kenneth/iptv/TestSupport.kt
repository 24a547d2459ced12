package kenneth.iptv

import android.content.Context
import androidx.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/** Shared by the tests: a playlist server on localhost, the saved source, the app's static state. */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Serves path -> (content type, body) on 127.0.0.1; a content type of "302" answers with the
     * body as Location. Stop it with stop(0).
     */
    fun server(routes: Map<String, Pair<String, String>>): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val route = routes[ex.requestURI.path]
            when {
                route == null -> ex.sendResponseHeaders(404, -1)
                route.first == "302" -> {
                    ex.responseHeaders.set("Location", route.second)
                    ex.sendResponseHeaders(302, -1)
                }
                else -> {
                    val bytes = route.second.toByteArray()
                    ex.responseHeaders.set("Content-Type", route.first)
                    ex.sendResponseHeaders(200, bytes.size.toLong())
                    ex.responseBody.write(bytes)
                }
            }
            ex.close()
        }
        server.start()
        return server
    }

    fun url(server: HttpServer, path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** Stores a source the way ManageSource stores a chosen one. */
    fun chooseSource(url: String, title: String) {
        val src = Data.createChannelSource()
        src.m_sUrl = url
        src.m_sTitle = title
        Data().addPrefArray(context, "Sources", src)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Default", url)
            .putString("DefaultTitle", title).putInt("DefaultPosition", 0).apply()
    }

    /** Runs the main looper while the app's worker threads finish, until the condition holds. */
    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in $timeoutMs ms")
    }

    /** Data's companion outlives each test in the same sandbox: put back its first values. */
    fun resetData() {
        Data.m_arrChannel.clear(); Data.m_arrSource.clear(); Data.m_arrGroup.clear()
        Data.bFavorite = false; Data.bGrid = false; Data.bWifi = true
        Data.sKeyword = ""; Data.m_sGroup = ""; Data.m_sAd = ""; Data.m_sAdLoc = ""
        Data.m_sReview = "N"; Data.m_sUpdate = "T"; Data.m_nLastVersion = 0; Data.m_nTimeLimit = 10
        Data.mInterstitialAd = null; Data.isReviewDisplayed = false; Data.isReviewReady = false
        Data.iConnectStatus = 0; Data.adm = null; Data.isPlaying = false
    }
}
