package kenneth.iptv

import android.app.Activity
import android.app.AlertDialog
import android.view.View

import app.banner.BannerAdManager

/**
 * Lets the user pick one channel group out of Data.m_arrGroup ("All Channels" first, filled while
 * the playlist is read) and hands the pick to the listener.
 *
 * @param bOption passed as true by ListChannelFragment. Nothing in the app reads it, so it is
 * only kept.
 */
class GroupMenu(
    private val activity: Activity,
    val bOption: Boolean,
    private val listener: GroupSelectListener,
    private val adManager: BannerAdManager
) {

    interface GroupSelectListener {
        /** Receives the group name exactly as listed, including "All Channels". */
        fun onGroupSelected(group: String?)
    }

    fun show() {
        // Copied when the dialog opens, so a reload that refills Data.m_arrGroup meanwhile cannot
        // shift the rows under the user's tap.
        val groups = Data.m_arrGroup.toTypedArray()

        val groupDialog = AlertDialog.Builder(activity)
            .setItems(groups) { dialog, which ->
                dialog.dismiss()
                listener.onGroupSelected(groups[which])
            }
            .create()

        // The banner is hidden while the dialog is up and shown again however it closes.
        groupDialog.setOnDismissListener { adManager.container?.visibility = View.VISIBLE }
        adManager.container?.visibility = View.GONE
        groupDialog.show()
    }
}
