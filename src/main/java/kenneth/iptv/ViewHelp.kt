/*
 * Shows the help guide as a web page in a WebView, under an action bar with an up arrow. The page
 * address carries the device's first locale and Data.m_nVersion as query values. The back key
 * first steps back through the page history, and only leaves the screen once no earlier page is
 * left; the up arrow closes the screen at once.
 */
package kenneth.iptv

import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

// Activity showing the help guide in a WebView

class ViewHelp : AppCompatActivity()
{
    private lateinit var webView : WebView

    override fun onCreate(savedInstanceState : Bundle?)
    {
        super.onCreate( savedInstanceState)
        setContentView(R.layout.activity_help)

        // Needs a theme that provides an action bar, since a null supportActionBar throws here.
        supportActionBar!!.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowCustomEnabled(true)
            setTitle(R.string.title_activity_help)
        }

        webView = findViewById<WebView>(R.id.helpWebview)
        // Passing true clears the disk cache as well, so the guide is fetched again each time the
        // screen opens.
        webView.clearCache(true)

        try {
            // The first configured locale is sent in its toString form, e.g. "ko_KR", which URL
            // encoding leaves unchanged.
            webView.loadUrl("https://api.example/iptv_guide.php?lc=" + URLEncoder.encode(ConfigurationCompat.getLocales(resources.configuration).get(0).toString(), "UTF-8") + "&v=" + Data.m_nVersion )
        }
        catch ( e: UnsupportedEncodingException)
        {
            // UTF-8 is a charset every Java platform must support, so this wrap only turns the
            // checked exception into an unchecked one.
            throw RuntimeException(e)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    {
        // back 키 누를때
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {
            webView.goBack()
            return true
        }
        // 그외는 기존 처리
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem ) : Boolean
    {
        when( item.itemId )
        {
            // The up arrow ends this activity, returning to whatever screen started it.
            android.R.id.home -> {
                this.finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
