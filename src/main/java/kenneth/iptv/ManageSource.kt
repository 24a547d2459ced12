/*
 * Lets the user keep the list of playlist sources, which are either web URLs or local copies of
 * imported playlist files, and pick one as the default. Every change is saved to the "Sources"
 * preference array through Data. showCheckingDialog then starts the shared refresh path: it shows
 * a spinner and reloads that array on a worker thread into myArrSource. The main-looper handler
 * copies the result into the shared Data.m_arrSource, sorts it by title, fixes the "Default"
 * preference keys, refreshes the adapter and re-runs onResume so the banner follows whether the
 * list is empty. Importing goes file picker, then resultLauncher, then importFromUri, which copies
 * a playlist of at most 1 MB into filesDir/SRC and hands the copy's path to addSourceFromPath.
 * Tapping a row stores it as the default and finishes with RESULT_OK.
 */
package kenneth.iptv

import app.banner.BannerAdManager

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.Comparator
import java.util.Locale

class ManageSource : androidx.appcompat.app.AppCompatActivity() {
    private val adManager = BannerAdManager()
    private lateinit var prefs: android.content.SharedPreferences
    private lateinit var adapter: SourceAdapter
    private var dlg: android.app.Dialog? = null
    /**
     * Written by reloadSources on the worker thread and read by the handler on the main thread. It
     * is replaced by whatever loadPrefArray returns, so it can be null, which is why each loop
     * over it checks for null first.
     */
    private var myArrSource: java.util.ArrayList<Data.ChannelSRC>? = java.util.ArrayList()

    /**
     * Registered as a field initializer so the contract exists before the activity starts, which
     * the Activity Result API requires. Only RESULT_OK results reach importFromUri, so a cancelled
     * pick does nothing.
     */
    private val resultLauncher = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()) { result ->
        if (Data.isDebug) android.util.Log.e("", "ActivityResultLauncher - onActivityResult")
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            val data: Intent? = result.data
            val fileUri: android.net.Uri? = data!!.data
            importFromUri(fileUri!!)
        }
    }

    /**
     * Runs on the main thread once the worker thread posts its empty message. The message carries
     * no data, so the result is read from myArrSource. Returning true marks the message as
     * handled.
     */
    private val handler = android.os.Handler(android.os.Looper.getMainLooper()) { msg ->
        if (Data.isDebug) android.util.Log.e(Data.TAG, "checkSourcehandler..." + msg.what)
        dlg!!.dismiss()

        // The adapter was built on this same list object, so the list must be cleared and refilled
        // in place. Assigning a new list here would leave the adapter showing the old one.
        Data.m_arrSource.clear()
        run {
            var i = 0
            while (myArrSource != null && i < myArrSource!!.size) {
                Data.m_arrSource.add(myArrSource!![i])
                i++
            }
        }
        // Sorting comes before the default is chosen, so a missing default falls on the first
        // title in sorted order. For example, titles "news", "Movies" and "b" sort to "b",
        // "Movies", "news", so "b" is stored with DefaultPosition 0.
        sortSources()
        //// Remove default source if there is no sources in the list ;
        //// or Set the first one to default if there is no default source.
        if (prefs!!.getString("Default", null) == null && Data.m_arrSource.size > 0) {
            val editor: android.content.SharedPreferences.Editor = prefs!!.edit()
            editor.putString("Default", Data.m_arrSource[0].m_sUrl)
            editor.putString("DefaultTitle", Data.m_arrSource[0].m_sTitle)
            editor.putInt("DefaultPosition", 0)
            editor.apply()
        }
        else if (Data.m_arrSource.size == 0) {
            val editor: android.content.SharedPreferences.Editor = prefs!!.edit()
            editor.remove("Default")
            editor.remove("DefaultTitle")
            editor.remove("DefaultPosition")
            editor.apply()
        }
        adapter.notifyDataSetChanged()
        // Called directly to repeat the ad setup, which requests a banner only when
        // Data.m_arrSource has entries.
        onResume()
        true
    }
    private fun shareText(shareText: String) {
        val sharingIntent: Intent = Intent(Intent.ACTION_SEND)
        sharingIntent.setType("text/plain")
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "")
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        startActivity(Intent.createChooser(sharingIntent, "Share"))
    }
    /**
     * The dialog cannot be cancelled, so OK is the only way out, and OK repeats the permission
     * request. The answer arrives in onRequestPermissionsResult under the same requestCode.
     */
    private fun showPermissionRationale(title: String, message: String, permission: String, requestCode: Int) {
        val builder = android.app.AlertDialog.Builder(this)
        builder.setTitle(title).setCancelable(false).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                requestPermission(permission, requestCode)
            }
        builder.create().show()
    }


    /**
     * Sorts the shared list in place by title, ignoring case. Collections.sort is stable, so
     * entries whose titles compare equal keep the order in which they were loaded.
     */
    private fun sortSources() {
        val myComp: Comparator<Data.ChannelSRC> = object : Comparator<Data.ChannelSRC> {
            override fun compare(lhs: Data.ChannelSRC, rhs: Data.ChannelSRC): Int {
                val lName: String = lhs.m_sTitle
                val rName: String = rhs.m_sTitle
                return lName.compareTo(rName, ignoreCase = true)

            }
        }
        Collections.sort(Data.m_arrSource, myComp)
    }


    private fun showUnsupportedFileToast() {
        Toast.makeText(
            this,
            kenneth.iptv.R.string.unsupported_file,
            Toast.LENGTH_LONG
        ).show()
    }


    /**
     * A pos of zero or more edits the entry at that index of Data.m_arrSource, which is also the
     * row index in the list view. The negative value passed from the options menu opens the dialog
     * in add mode with empty fields.
     */
    private fun showSourceEditDialog(pos: Int) {
        val data = Data()
        if (Data.isDebug) android.util.Log.e("addUrlSource", "pos: $pos")
        val view = View.inflate(applicationContext, kenneth.iptv.R.layout.add_url_source, null)
        view.setBackgroundColor(-0x9f9fa0)


        val addSourceDialog: android.app.AlertDialog =
            android.app.AlertDialog.Builder(this).setView(view).create()
        val urlPath = view.findViewById<android.widget.EditText>(kenneth.iptv.R.id.urlEntry)
        val tvChName = view.findViewById<android.widget.EditText>(kenneth.iptv.R.id.tvChName)
        val title = android.widget.TextView(this)
        title.setBackgroundColor(-0xbbbbbc)
        title.setPadding(20, 10, 20, 15)
        title.gravity = android.view.Gravity.CENTER_VERTICAL
        title.setTextColor(-0x1)
        title.textSize = 20f
        urlPath.setTextColor(-0x1)
        tvChName.setTextColor(-0x1)
        if (pos >= 0) {
            urlPath.setText(Data.m_arrSource[pos].m_sUrl)
            tvChName.setText(Data.m_arrSource[pos].m_sTitle)
            title.text = Data.m_arrSource[pos].m_sTitle
        }
        else {
            title.setText(kenneth.iptv.R.string.menu_add_source)
        }
        addSourceDialog.setCustomTitle(title)
        addSourceDialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getString(kenneth.iptv.R.string.ok)
        ) { _, _ ->
            if ((urlPath.text.length == 0)) return@setButton
            if (pos >= 0) {
                // Edit
                val obj = Data.createChannelSource()
                val path = urlPath.text.toString()
                // Trims every character whose code is at most ' ' from both ends, as String.trim
                // does. i moves past leading whitespace, then len moves back past trailing
                // whitespace. For example, "  a " ends with i=2 and len=2, giving "a". An
                // all-blank entry pushes i past len, so the substring is empty.
                var i: Int = 0
                var len: Int = path.length - 1
                var leadingEdge = false
                while (i <= len) {
                    val c: Char = path[if ((!leadingEdge)) i else len]
                    val isWhitespace = c <= ' '
                    if (!leadingEdge) {
                        if (!isWhitespace) leadingEdge = true else i++
                    } else {
                        if (!isWhitespace) break
                        len--
                    }
                }
                // A blank URL leaves the stored entry untouched and returns before the reload.
                if ((path.subSequence(i, len + 1).toString().length == 0)) {
                    // Empty entry
                    obj.m_sUrl = Data.m_arrSource[pos].m_sUrl
                    obj.m_sTitle = Data.m_arrSource[pos].m_sTitle
                    return@setButton
                }

                // The duplicate check runs only when the URL has changed, so saving an entry with
                // its own unchanged URL is not rejected against itself. Both the comparison and
                // the saved value use the untrimmed text.
                if (urlPath.text.toString() != Data.m_arrSource[pos].m_sUrl && isSourceDuplicate(urlPath.text.toString())){
                    showSourceExistsToast()
                    return@setButton
                }

                // The edit changes the shared list in place, and then the whole list is written
                // back. The stored order therefore follows the current sorted display order.
                Data.m_arrSource[pos].m_sUrl = urlPath.text.toString()
                Data.m_arrSource[pos].m_sTitle = tvChName.text.toString()
                data!!.storePrefArray(this, "Sources", Data.m_arrSource)
            }
            else {
                // Adding
                if ((urlPath.text.toString().length <= 0)) return@setButton
                val obj = Data.createChannelSource()
                // Double quotes are removed, so text in the quoted form that shareSource sends can
                // be pasted back as a URL.
                obj.m_sUrl = urlPath.text.toString().replace("\"", "")
                try {
                    if ((tvChName.text.toString().length > 0)) obj.m_sTitle =
                        tvChName.text.toString()
                    else {
                        obj.m_sTitle = ""
                        obj.m_sTitle = urlPath.text.toString()
                            .substring(urlPath.text.toString().lastIndexOf('/') + 1)
                        if ((obj.m_sTitle.indexOf('.') > 0)) obj.m_sTitle = obj.m_sTitle.substring(
                            0,
                            obj.m_sTitle.indexOf('.')
                        )
                        obj.m_sTitle =
                            obj.m_sTitle.substring(0, 1)
                                .uppercase(Locale.getDefault()) + obj.m_sTitle.substring(1)
                                .lowercase(Locale.getDefault())
                    }
                } catch (_: Exception) {
                }
                // A false result from addPrefArray is reported with the source-exists toast and
                // skips the reload.
                if (!data.addPrefArray(applicationContext, "Sources", obj)){
                    showSourceExistsToast()
                    return@setButton
                }
            }
            // Both the edit path and the add path end here, so the list on screen is rebuilt from
            // what was stored.
            showCheckingDialog()
        }
        addSourceDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(kenneth.iptv.R.string.cancel)
        ) { dialog: DialogInterface, _ -> dialog.cancel() }
        // The banner is hidden while the dialog is open and shown again on any dismissal, whether
        // OK or cancel.
        addSourceDialog.setOnDismissListener { adManager.container.visibility = View.VISIBLE }
        adManager.container.visibility = View.GONE
        addSourceDialog.show()
    }

    /**
     * Reads the stored array fresh rather than the list on screen. It matches URLs exactly and is
     * case-sensitive, so "A.m3u" and "a.m3u" count as different sources.
     */
    private fun isSourceDuplicate(path: String): Boolean {
        val pref = Data().loadPrefArray(this, "Sources") as java.util.ArrayList<Data.ChannelSRC>?
        var i = 0
        while (pref != null && i < pref.size) {
            if (pref[i].m_sUrl == path) return true
            i++
        }
        return false
    }

    /**
     * Copies one byte per read call. Any exception is printed and gives false, so the caller
     * registers the path only after a whole copy.
     */
    private fun copyUriToFile(uri: android.net.Uri?, file: File?): Boolean {
        try {
            val contentResolver = contentResolver
            // openInputStream can return null. The !! on the read then throws inside the try, and
            // the method returns false.
            val `in`: InputStream? = contentResolver.openInputStream(uri!!)
            val out: OutputStream = FileOutputStream(file)
            var data: Int
            while (true) {
                data = `in`!!.read()
                if (data == -1) break
                out.write(data)
            }
            out.flush()
            out.close()
            `in`.close()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * The guard stops a second spinner and a second reload thread while one is still showing.
     */
    private fun showCheckingDialog() {
        if (dlg != null && dlg!!.isShowing) return
        if (Data.isDebug) android.util.Log.e(Data.TAG, "ThreadCheckSources...")
        dlg = android.app.Dialog(this)
        val w: android.view.Window = dlg!!.window!!
        w.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        dlg!!.setContentView(android.widget.ProgressBar(this))
        dlg!!.setCanceledOnTouchOutside(false)
        dlg!!.show()
        // The preference read runs off the UI thread. The worker only posts a message, and all
        // view and list updates happen in the handler.
        Thread {
            reloadSources()
            val msg = handler.obtainMessage()
            handler.sendMessage(msg)
        }.start()
    }

    private fun showSourceExistsToast() {
        Toast.makeText(
            this,
            kenneth.iptv.R.string.err_source_exists,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * The Range lint is suppressed because getColumnIndex can return -1. This method takes the
     * DISPLAY_NAME column of the first row of the provider's query.
     */
    @SuppressLint("Range")
    private fun getDisplayName(mUri: android.net.Uri?): String {
        val contentResolver = contentResolver
        val cursor = contentResolver.query(mUri!!, null, null, null, null)
        cursor!!.moveToFirst()
        val fileName = cursor.getString(cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME))
        cursor.close()
        return fileName
    }

    /**
     * Replaces myArrSource with the stored list. If any entry has an empty URL, the whole list is
     * cleared and saved empty. For example, stored URLs "a", "" and "b" stop at index 1 and leave
     * storage empty.
     */
    private fun reloadSources() {
        val data = Data()
        if (myArrSource != null) // TD: Do we need clear this?
            myArrSource!!.clear()
        myArrSource = data.loadPrefArray(this, "Sources") as java.util.ArrayList<Data.ChannelSRC>?
        var i = 0
        while (myArrSource != null && i < myArrSource!!.size) {
            if (Data.isDebug) {
                android.util.Log.e(Data.TAG, i.toString() + " = [" + myArrSource!![i].m_sUrl + "]")
            }
            if ((myArrSource!![i].m_sUrl.length == 0)) {
                myArrSource!!.clear()
                data.storePrefArray(this, "Sources", myArrSource!!)
                break
            }
            i++
        }
        if (Data.isDebug) android.util.Log.e(
            "IPTV",
            if ((myArrSource != null)) "# of Source = " + myArrSource!!.size else "# of Source = 0"
        )
    }

    /**
     * Derives the target file from the provider's display name, checks both the size and the MIME
     * type, and reports each rejection with the unsupported-file toast.
     */
    private fun importFromUri(uri: Uri) {
        val resolver: ContentResolver = contentResolver
        var mimeType: String? = resolver.getType(uri)

        if (Data.isDebug) android.util.Log.e("", "Mime Type = $mimeType")

        var assetFileDescriptor: AssetFileDescriptor? = null
        try {
            // A FileNotFoundException from opening the descriptor is rethrown unchecked rather
            // than shown as a toast.
            assetFileDescriptor = applicationContext.contentResolver.openAssetFileDescriptor(uri, "r")
        } catch (e: FileNotFoundException) {
            throw RuntimeException(e)
        }
        // Only playlists up to 1 MB are imported
        if (assetFileDescriptor!!.use { it.length } <= 1024 * 1024) {
            // The length is read inside use, so the descriptor is closed straight after. A length
            // the provider reports as unknown (-1) also passes this limit.
            mimeType = (mimeType ?: "").lowercase(Locale.getDefault())
            // A substring match accepts audio/mpegurl, audio/x-mpegurl and
            // application/vnd.apple.mpegurl. A null type counts as unsupported.
            if (mimeType.contains("mpegurl")) {
                val mFile: File
                val slash: String
                val mFolder: File
                if (Data.isDebug) android.util.Log.e(
                    Data.TAG,
                    "ManageSource, Filename = " + getDisplayName(uri)
                )
                // A leading slash in the child name still resolves under the parent, so this is
                // filesDir/SRC. mkdir creates that single level only.
                mFolder = File(filesDir, "/SRC")
                if (!mFolder.exists()) mFolder.mkdir()
                slash = "/"
                // File(...).name removes any directory parts from the provider's name, so
                // "x/tv.m3u" becomes "tv.m3u". The canonical-parent check then rejects any name
                // that would not land directly inside SRC.
                val displayName = File(getDisplayName(uri)).name
                val pathname = filesDir.toString() + "/SRC" + slash + displayName
                mFile = File(pathname)
                if (displayName.isEmpty() || displayName == "." || displayName == ".." ||
                    mFile.canonicalFile.parentFile != mFolder.canonicalFile) {
                    showUnsupportedFileToast()
                    return
                }
                // An existing file is only logged. FileOutputStream overwrites it, and
                // addSourceFromPath then reports the path as already registered if it is in the
                // list.
                if (mFile.exists()) {
                    android.util.Log.e(Data.TAG, "File exist")
                }
                // The path is registered only after a complete copy. A failed copy shows the same
                // unsupported-file toast.
                if (copyUriToFile(uri, mFile)) addSourceFromPath(pathname) else showUnsupportedFileToast()
                return
            }
        }
        showUnsupportedFileToast()
    }

    /**
     * Registers an imported copy as a source, unless its path is already stored, and triggers the
     * reload.
     */
    private fun addSourceFromPath(pathname: String) {
        if (Data.isDebug) android.util.Log.e(
            Data.TAG,
            "Add Source Path = " + pathname + ", " + File(pathname).length()
        )
        val data = Data()
        if (isSourceDuplicate(pathname)){
            showSourceExistsToast()
            return
        }

        val src = Data.createChannelSource()
        src.m_sUrl = pathname
        // The title is the file name, cut at its first '.'. E.g. "/files/SRC/tv.m3u" gives "Tv".
        src.m_sTitle = pathname.substring(pathname.lastIndexOf('/') + 1)
        // A name beginning with '.', such as ".m3u", is not cut, because its index is 0.
        if (src.m_sTitle.indexOf('.') > 0) {
            src.m_sTitle = src.m_sTitle.substring(0, src.m_sTitle.indexOf('.'))
        }
        // Upper-cases the first letter and lower-cases the rest, so "WORLD" becomes "World".
        src.m_sTitle = (src.m_sTitle.substring(0, 1)
            .uppercase(Locale.getDefault()) + src.m_sTitle.substring(1)
            .lowercase(Locale.getDefault()))
        if (!data.addPrefArray(applicationContext, "Sources", src)) {
            showSourceExistsToast()
        } else {
            showCheckingDialog()
        }
    }
    private fun requestPermission(permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    }

    /**
     * Below API 33 the picker needs READ_EXTERNAL_STORAGE first. From API 33 the check is skipped
     * and the picker opens directly. Request code 1 matches the branch in
     * onRequestPermissionsResult.
     */
    private fun openFilePicker() {
        if (android.os.Build.VERSION.SDK_INT < 33 &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                val title = resources.getString(kenneth.iptv.R.string.permission_required)
                val message = resources.getString(kenneth.iptv.R.string.read_storage_rationale)
                showPermissionRationale(title, message, android.Manifest.permission.READ_EXTERNAL_STORAGE, 1)
            } else {
                requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, 1)
            }
        }
        else {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // Any file can be picked. The filtering happens later in importFromUri, based on the
            // MIME type and size.
            intent.type = "*/*"
            val chooser = Intent.createChooser(intent, "Choose a file")
            resultLauncher.launch(chooser)
        }
    }

    private fun shareSource(position: Int) {
        // A leading '/' marks a local file path, which is how imported copies are stored. Files
        // are shared as a stream, and URLs are shared as text wrapped in double quotes.
        val isAFile = Data.m_arrSource[position].m_sUrl.substring(0, 1) == "/"

        val content = Data.m_arrSource[position].m_sUrl

        if (isAFile) {
            shareFile(content)
        } else
            shareText("\"" + content + "\"")
    }

    /**
     * Does nothing when the file no longer exists.
     */
    private fun shareFile(pathname: String) {
        val shareFileIntent: Intent = Intent(Intent.ACTION_SEND)
        val contentUri: File = File(pathname)

        if (contentUri.exists()) {
            shareFileIntent.setType("application/txt")
            // A content URI from the app's FileProvider, readable by the receiving app through the
            // grant, where a file URI to private storage is not.
            shareFileIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "$packageName.fileprovider", contentUri))
            shareFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareFileIntent.putExtra(Intent.EXTRA_SUBJECT, "")
            shareFileIntent.putExtra(Intent.EXTRA_TEXT, "")
            startActivity(Intent.createChooser(shareFileIntent, "Share File"))
        }
    }

    /**
     * The switch is on item.order, which onCreateContextMenu sets, rather than on the item id.
     * info.position indexes Data.m_arrSource directly, because the adapter is backed by that list.
     */
    override fun onContextItemSelected(item: android.view.MenuItem): Boolean {
        val data = Data()
        val info = item.menuInfo as android.widget.AdapterView.AdapterContextMenuInfo?
        if (Data.isDebug) android.util.Log.e("", "onContextItemSelected... " + item.order)
        val retCode: Boolean
        when (item.order) {
            0 -> {
                showSourceEditDialog(info!!.position)
                retCode = true
            }
            1 -> {
                val position = info!!.position
                // Only URLs containing "/SRC" are treated as imported copies, and their file is
                // deleted before the entry is removed from storage.
                if (Data.m_arrSource[position].m_sUrl.contains("/SRC")) {
                    val mFile: File = File(Data.m_arrSource[position].m_sUrl)
                    if (Data.isDebug) android.util.Log.e(Data.TAG, Data.m_arrSource[position].m_sUrl + " will be deleted.")
                    mFile.delete()
                }
                data.removePrefArray(applicationContext, "Sources", Data.m_arrSource[position])

                //// Remove default source in case it is the one to be deleted
                if (prefs!!.getString("Default", null) == Data.m_arrSource[position].m_sUrl) {
                    val editor: android.content.SharedPreferences.Editor = prefs!!.edit()
                    if (Data.isDebug) android.util.Log.e("", "Remove default source")
                    editor.remove("Default")
                    editor.remove("DefaultTitle")
                    editor.remove("DefaultPosition")
                    editor.apply()
                }

                showCheckingDialog()
                // setResult only records the code. A later row tap replaces it with RESULT_OK.
                setResult(RESULT_FIRST_USER)
                retCode = true
            }
            2 -> {
                shareSource(info!!.position)

                retCode = true
            }
            else ->
                retCode = super.onContextItemSelected(item)

        }
        return retCode
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(kenneth.iptv.R.layout.manage_sources)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(kenneth.iptv.R.string.title_manage_sources)

        prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)

        val listSources = findViewById<android.widget.ListView>(kenneth.iptv.R.id.listSources)


        listSources.emptyView = findViewById<View>(kenneth.iptv.R.id.listEmpty)
        registerForContextMenu(listSources)

        // Clearing the list makes the screen start empty. The first reload, started at the end of
        // this method, fills the same list object that the adapter wraps.
        Data.m_arrSource.clear()
        adapter =
            SourceAdapter(
                this, 0,
                Data.m_arrSource
            )

        listSources.adapter = adapter
        listSources.onItemClickListener =
            android.widget.AdapterView.OnItemClickListener { parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long ->
                // Set the current source in prefs for next launch
                val editor = prefs!!.edit()
                editor.putString("Default", Data.m_arrSource[position].m_sUrl)
                editor.putString("DefaultTitle", Data.m_arrSource[position].m_sTitle)
                editor.putInt("DefaultPosition", position)
                editor.apply()
                Data.bFavorite = false
                editor.putBoolean("CONF_FAVOR", Data.bFavorite)
                editor.apply()
                setResult(RESULT_OK)
                finish()
            }

        // Init Ads
        adManager.activity = this
        BannerAdManager.debugLog = false
        BannerAdManager.admobUnitId = "ca-app-pub-0000000000000000/0000000000"
        BannerAdManager.adamClientId = ""
        adManager.container = findViewById(kenneth.iptv.R.id.adsContainer)

        if (Data.isDebug) android.util.Log.e(Data.TAG, "ManageSource - End of onCreate")
        showCheckingDialog()
    }

    override fun onCreateContextMenu(
        menu: android.view.ContextMenu,
        v: View,
        menuInfo: android.view.ContextMenu.ContextMenuInfo
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // The order values 0, 1 and 2 are what onContextItemSelected switches on.
        menu.add(0, v.id, 0, kenneth.iptv.R.string.manage_edit_source)
        menu.add(0, v.id, 1, kenneth.iptv.R.string.manage_delete)
        menu.add(0, v.id, 2, kenneth.iptv.R.string.manage_share)
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        menuInflater.inflate(kenneth.iptv.R.menu.settings, menu)
        return true
    }

    /**
     * Returns true for every item, including ones it does not handle. The Add URL entry passes -1,
     * so the dialog opens in add mode.
     */
    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()

            kenneth.iptv.R.id.menuLoads -> {
                val moreMenu = findViewById<View>(kenneth.iptv.R.id.menuLoads)
                // The popup is anchored to the action-bar view that carries the menuLoads id.
                val popupMenu = android.widget.PopupMenu(this, moreMenu)
                popupMenu.inflate(kenneth.iptv.R.menu.manage_sources)
                popupMenu.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        kenneth.iptv.R.id.menuImportFile -> {

                            openFilePicker()
                        }
                        kenneth.iptv.R.id.menuAddUrl -> showSourceEditDialog(-1)
                    }

                    true
                }
                popupMenu.show()
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // When the permission is granted, the picker is launched directly rather than through
            // openFilePicker, which would check again. When it is denied and a rationale may still
            // be shown, the screen closes at once. Otherwise the request can no longer be made, so
            // a dialog explains this before the screen closes.
            1 -> {
                // READ_EXTERNAL_STORAGE
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(
                        Intent.ACTION_OPEN_DOCUMENT
                    )
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.setType("*/*")
                    val chooser = Intent.createChooser(intent, "Choose a file")
                    resultLauncher.launch(chooser)
                } else {
                    // Permission is denied
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        finish()
                    } else {
                        val title = resources.getString(kenneth.iptv.R.string.permission_required)
                        val message = resources.getString(kenneth.iptv.R.string.read_storage_denied)
                        val builder = android.app.AlertDialog.Builder(this)
                        builder.setTitle(title).setCancelable(false).setMessage(message)
                            .setPositiveButton(android.R.string.ok) { _, _ ->
                                // Close this screen
                                finish()
                            }
                        builder.create().show()
                    }
                }
            }

        }
    }
    /**
     * The ad settings are read from Data on every call. A banner is requested for location "s"
     * only when the list has entries, and all ads are stopped otherwise. Because the handler calls
     * this method after every reload, the ads follow the state of the list.
     */
    override fun onResume() {
        super.onResume()
        if (Data.isDebug) android.util.Log.e("IPTV-Source", "onResume..." + Data.m_arrSource.size)

        BannerAdManager.adSequence = Data.m_sAd
        BannerAdManager.adLocation = Data.m_sAdLoc
        BannerAdManager.locale = ""
        adManager.init()
        if ((Data.m_arrSource.isNotEmpty())) {
            if (Data.isDebug) android.util.Log.e("IPTV", "onResume... AD request")
            adManager.showAdForLocation("s")
        }
        else adManager.stopAll()
    }

    inner class SourceAdapter(
        context: android.content.Context, resource: Int,
        private val items: java.util.ArrayList<Data.ChannelSRC>
    ) :
        android.widget.ArrayAdapter<Data.ChannelSRC>(context, resource, items) {
        /**
         * Reuses convertView when one is given. CONF_2LINE is read again for each row, so a change
         * to that setting shows on the next redraw.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val b_two_line = prefs!!.getBoolean("CONF_2LINE", false)
            var v = convertView
            if (v == null) {
                val vi = getSystemService(LAYOUT_INFLATER_SERVICE) as android.view.LayoutInflater
                v = vi.inflate(
                    kenneth.iptv.R.layout.manage_sources_list,
                    parent,
                    false
                )
            }
            val o = items[position]!!
            val title = v!!.findViewById<TextView>(kenneth.iptv.R.id.ch_prg)
            val descr = v.findViewById<TextView>(kenneth.iptv.R.id.ch_num)
            val ico = v.findViewById<android.widget.ImageView>(kenneth.iptv.R.id.src_icon)
            // A URL starting with '/' is an imported local copy and gets the file icon. Every
            // other URL gets the URL icon.
            ico.setImageResource(if ((o.m_sUrl[0] == '/')) kenneth.iptv.R.drawable.ic_source_file else kenneth.iptv.R.drawable.ic_source_url)
            title.text = o.m_sTitle
            if (b_two_line) {
                // Set Alternative Color
                v.setBackgroundColor(if ((position % 2 == 0)) -0x1000000 else -0xcccccd)
            }
            // findViewById returns null when the row layout has no ch_num view. In that case the
            // URL is simply not shown.
            if (descr != null)
                descr.text = o.m_sUrl
            return v
        }
    }
}
