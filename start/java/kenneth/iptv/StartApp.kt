package kenneth.iptv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.AdConfigServer
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * The start: launches the launcher activity, MainActivity, under Robolectric (the app's host
 * here) with the config-server stand-in on localhost as the HTTP proxy, idles its loopers, writes
 * what the screen shows to target/screen.png and prints the action-bar title and the visible rows.
 * Run: mvn -q test -Dtest=StartApp [-Dplaylist=<http URL or file path>]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = AdConfigServer.start()
        server.installProxy()
        val app = RuntimeEnvironment.getApplication()
        val playlist = System.getProperty("playlist", "")
        if (playlist.isNotEmpty()) {
            // Stored the way ManageSource stores a chosen source.
            val source = Data.createChannelSource()
            source.m_sUrl = playlist
            source.m_sTitle = File(playlist).nameWithoutExtension
            Data().addPrefArray(app, "Sources", source)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Default", source.m_sUrl)
                .putString("DefaultTitle", source.m_sTitle).putInt("DefaultPosition", 0).apply()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView?>(R.id.recycle_view_channel)
        val end = System.currentTimeMillis() + 15000
        do {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end && (playlist.isEmpty() || list == null ||
                    Data.iConnectStatus >= 0 && list.childCount == 0))
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Title: " + activity.supportActionBar!!.title)
        for (i in 0 until (list?.childCount ?: 0)) {
            println("Row: " + list!!.getChildAt(i).findViewById<TextView>(R.id.title).text)
        }
        println("Screen: " + png.absolutePath)
        server.close()
    }
}
