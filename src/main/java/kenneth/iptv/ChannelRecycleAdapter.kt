/*
 * Binds a list of Data.ChannelURL items to RecyclerView rows, using a grid or list row layout
 * chosen from Data.bGrid when each row view is made. Each bind shows the channel title and a logo.
 * The logo is a cached file under the app's files directory if one exists. Otherwise a
 * LetterDrawable shows the title's first letter while ImageLoader fetches the logo and BitmapSaver
 * is handed the result. Channels found in the "Favorites" preference array get a highlighted logo
 * background and decide which context menu entry appears. Clicks, long clicks and menu picks reach
 * the listeners set through the setters, together with the row's adapter position.
 */
package kenneth.iptv

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

import app.util.BitmapSaver

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.ArrayList

//
//  List & Grid에 따라 Layout을 변경하기 위해 OnCreateViewHolder 및 ViewHolder()에서 상황(Layout변경)에 따른 조건처리가 필요 함.
//

class ChannelRecycleAdapter(private val context : Context, private var items : ArrayList<*>) : RecyclerView.Adapter<ChannelRecycleAdapter.ViewHolder>()
{
    private val logTag = "ChannelRecycleAdapter"

    fun getContext() : Context
    {
        return context
    }

    /**
     * Only swaps the list reference and notifies nothing, so the caller must trigger a refresh;
     * getItemCount reads the new list from then on.
     */
    fun setItems(items : ArrayList<*>) {this.items = items}

    /**
     * These setters are the only writers of the listener properties, whose setters are private.
     */
    fun setOnItemClickListener(listener : OnItemClickListener) {clickListener = listener}

    fun setOnItemLongClickListener(listener : OnItemLongClickListener) {longClickListener = listener}

    fun setOnItemMenuClickListener(listener : OnItemMenuClickListener) {menuClickListener = listener}

    fun setOnEmptyClickListener(listener : OnItemClickListener) {emptyClickListener = listener}

    init
    {
        if (Data.isDebug) Log.e(logTag, "ChannelRecycleAdapter constructor, items=" + items.size)
    }

    // 즐겨찾기 등록 여부 확인
    fun isFavorite(url : String, title : String) : Boolean
    {
        // Reloads the preference array on every call, and bindChannel calls this once per bound
        // row with a logo. A missing array gives size 0 and so false. A channel counts as favorite
        // only when both URL and title match one entry.
        val data = Data().loadPrefArray(context, "Favorites") as ArrayList<Data.ChannelURL>?

        for(i in 0 until (data?.size ?: 0))
        {
            if(data!![i].m_sUrl == url && data[i].m_sTitle == title)     return  true
        }

        return  false
    }

    // create new RecyclerView.ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int ) : ViewHolder
    {
        if (Data.isDebug) Log.e(logTag, "onCreateViewHolder")
        // The layout is fixed when the holder is created, so a holder keeps row_grid or row_list
        // as Data.bGrid was at that moment.
        val v = (parent.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate( if(Data.bGrid) R.layout.row_grid else R.layout.row_list, parent, false)
        return ViewHolder( parent.context, v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        bindChannel( holder,position)
    }

    private fun consumeLongClick(view: View?): Boolean
    {
        return false
    }

    /**
     * Draws one bold white string, sized to fill the bounds, on a solid background of the given
     * color; bindChannel passes color 0.
     */
    inner class LetterDrawable(context: Context, color: Int, private val letters: String, paddingDp: Int) : ColorDrawable(color)
    {
        private val padding: Int
        private val paint: Paint
        private val resources: Resources
        private val density: Float
        private val textBounds: Rect
        private var textSize = 0
        private var textWidth = 0f
        private var textHeight = 0
        override fun draw(canvas: Canvas) {
            super.draw(canvas)
            paint.setAntiAlias(true)
            // grow the text size until the letters fill the canvas minus padding
            textSize = 0
            // With 30dp padding at density 2, padding is 60 px, so on a 200 px square canvas the
            // loop stops once the text is 140 px tall or 140 px wide.
            do {
                // The size grows one step at a time from 1 on each draw. It stops at the first size
                // whose text height reaches the canvas height minus padding or whose width reaches
                // the canvas width minus padding; an empty title stops at once.
                paint.setTextSize((++textSize).toFloat())
                paint.getTextBounds(letters, 0, letters.length, textBounds)
            } while (letters.isNotEmpty() && textBounds.height() < canvas.height - padding && paint.measureText(letters) < canvas.width - padding)
            // Re-applies the size the loop ended on; textHeight then comes from the bounds
            // measured at that same size.
            paint.setTextSize(textSize.toFloat())
            textWidth = paint.measureText(letters)
            textHeight = textBounds.height()

            // In grid mode 14dp is taken off both width and height before centering; at density 2
            // that moves the text 14 px left and 14 px up.
            val py = if( Data.bGrid) Math.round(14 * density) else 0

            paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
            paint.setColor(Color.WHITE)
            // The y value is the text baseline, and the sum is halved in integer arithmetic before
            // conversion, e.g. (200 - 0 + 91) / 2 gives 145.
            canvas.drawText(
                letters,
                (canvas.width - py - textWidth) / 2,
                ((canvas.height - py + textHeight) / 2).toFloat(),
                paint
            )
        }

        init {
            resources = context.resources
            density = resources.displayMetrics.density
            // The padding is subtracted once from the full width and height, not per side; 30dp at
            // density 1.5 gives 45 px.
            padding = Math.round(paddingDp * 1 * density)
            paint = Paint()
            textBounds = Rect()
        }
    }

    fun bindChannel( holder: ViewHolder, position: Int)
    {
        val loader = ImageLoader.getInstance()
        val bitmapSaver = BitmapSaver( context)
        // Every element of items must be a Data.ChannelURL, or this cast throws.
        val channel = items[ position] as Data.ChannelURL

        if (Data.isDebug) Log.e(logTag, "onBindViewHolder : " + channel.m_sTitle)

        // alternating row background in list mode
        if( Data.bGrid == false )
        {
            // Only list mode sets a background here, alternating two colors by the parity of the
            // position; grid rows keep whatever background the layout gives them.
            holder.container.setBackgroundColor( if( position % 2 == 0 )  2130968867 else -13421773 )
        }

        if( holder.logoView != null )
        {
            // Marks whose logo this row awaits, so a download for a channel bound before is dropped.
            holder.logoView.tag = channel.m_sLogo
            // 채널 로고 있을때
            if (channel.m_sLogo.isNotEmpty())
            {
                var logoFile : File? = null
                try
                {
                    // Decoding and then re-encoding the URL gives one file name for both raw and
                    // already-encoded forms, e.g. "a%20b" and "a b" both become "a+b". A malformed
                    // escape makes decode throw, which leaves logoFile null and falls through to
                    // the download path.
                    val logoFileName = context.filesDir.absolutePath + "/" + URLEncoder.encode(URLDecoder.decode(channel.m_sLogo, "utf-8"), "utf-8")
                    logoFile = File( logoFileName)
                }
                catch (e : Exception)
                {
                    e.printStackTrace()
                }

                // 즐겨찾기 채널 표시
                if( Data.bGrid )
                {
                    holder.logoView.setBackground(
                        if( !isFavorite(channel.m_sUrl, channel.m_sTitle)) ContextCompat.getDrawable(context, R.drawable.circle_background) else ContextCompat.getDrawable(context, R.drawable.circle_background_favorit)
                    )
                }
                else
                {
                    holder.logoView.setBackground(
                        if( !isFavorite(channel.m_sUrl, channel.m_sTitle)) null else ContextCompat.getDrawable(context, R.drawable.circle_background_favorit)
                    )
                }

                // 로고 파일이 있을때
                if (logoFile != null && logoFile.exists())
                {
                    // decodeFile returns null for an unreadable file, which leaves the ImageView
                    // empty rather than showing the letter.
                    val logoBitmap = BitmapFactory.decodeFile( logoFile.absolutePath)
                    holder.logoView.setImageBitmap(logoBitmap)
                }
                // 로고 파일이 없을때
                else
                {
                    // draw first letter of channel title on logoView
                    holder.logoView.setImageDrawable(LetterDrawable(this.context, 0, channel.m_sTitle.take(1), 30))

                    // loading logo(thumbnail)
                    loader.loadImage(channel.m_sLogo, object : SimpleImageLoadingListener() {
                        override fun onLoadingComplete(imageUri: String, view: View?, loadedImage: Bitmap) {
                            if (holder.logoView.tag == channel.m_sLogo) holder.logoView.setImageBitmap(loadedImage)
                            // Runs whether or not the row still shows this channel, so the loaded
                            // logo is handed on even after the row has been reused.
                            bitmapSaver.saveBitmap(loadedImage, channel.m_sLogo, false)
                        }
                    })
                }
            }
            // 채널 로고 없을때
            else
            {
                // draw first letter of channel title on logoView
                holder.logoView.setImageDrawable(LetterDrawable(this.context, 0, channel.m_sTitle.take(1), 30))
            }
        }

        if( holder.titleView != null)
        {
            // set channel Title
            holder.titleView.setText(channel.m_sTitle)
        }

        // long click on the container is not consumed
        holder.container.setOnLongClickListener( View.OnLongClickListener { view: View? -> consumeLongClick(view) })
    }

    // length returning size of dataset
    override fun getItemCount(): Int
    {
        // Reads the list currently held, so it follows any replacement made through setItems.
        return items.size
    }

    // Provide a reference to the view for each data item
    inner class ViewHolder(context : Context?, view: View) : RecyclerView.ViewHolder(view), View.OnCreateContextMenuListener
    {
        private val logTag = "ViewHolder"
        val container : LinearLayout
        val logoView: ImageView?
        val titleView: TextView?
        private val secondaryImage: ImageView?

        init
        {
            if (Data.isDebug) Log.e(logTag, "ViewHolder constructor")
            // Every row layout must contain row_container, since this cast is not nullable; logo,
            // title and secondaryImage may be absent and are then null.
            container = view.findViewById<View>(R.id.row_container) as LinearLayout
            logoView = view.findViewById<View>(R.id.logo) as ImageView?
            titleView = view.findViewById<View>(R.id.title) as TextView?
            secondaryImage = view.findViewById<View>(R.id.secondaryImage) as ImageView?

            // 콜백 등록
            view.setOnClickListener { view: View -> handleClick(this, view) }
            // Returning false leaves the long click unconsumed, so the view goes on to build its
            // context menu through onCreateContextMenu.
            view.setOnLongClickListener { view: View -> handleLongClick(this, view) }
            view.setOnCreateContextMenuListener(this)
        }

        // 클릭 콜백
        private fun handleClick(holder: ViewHolder, view : View)
        {
            // NO_POSITION appears while the row is detached or the data is mid-change; such clicks
            // are dropped.
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) clickListener?.onItemClick( view, pos)
        }

        // 메뉴 클릭 콜백
        private val menuItemClickListener = MenuItem.OnMenuItemClickListener{ item -> handleMenuItemClick( this, item) }
        private fun handleMenuItemClick(holder: ViewHolder, item : MenuItem) : Boolean
        {
            // The position is passed as it is at the moment of the pick, without the NO_POSITION
            // check the click paths use.
            menuClickListener!!.onMenuItemClick(item, holder.adapterPosition)
            return  true
        }

        // 롱 클릭 콜백
        private fun handleLongClick(holder: ViewHolder, view : View) : Boolean
        {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) longClickListener?.onItemLongClick( view, pos)
            return  false
        }

        // 롱 클리시 ContextMenu 생성
        override fun onCreateContextMenu( contextMenu : ContextMenu, view: View, contextMenuInfo : ContextMenu.ContextMenuInfo?)
        {
            if(Data.isDebug)
            {
                Log.e("","RecycleAdapter - onCreateContextMenu")
                if (contextMenuInfo == null)
                    Log.e("", "contextMenuInfo is NULL, " + adapterPosition)
            }

            var menu : MenuItem

            // The favorite state is looked up in Data.m_arrChannel at this holder's adapter
            // position. Item id 1 is then the unset entry and id 0 the set entry, so the menu
            // listener can tell the two apart by item.itemId.
            if( isFavorite( Data.m_arrChannel[adapterPosition].m_sUrl, Data.m_arrChannel[adapterPosition].m_sTitle))
                menu = contextMenu.add( 0, 1, 0, this@ChannelRecycleAdapter.getContext().resources.getString(R.string.menu_unsetFavorite))
            else
                menu = contextMenu.add( 0, 0, 0, this@ChannelRecycleAdapter.getContext().resources.getString(R.string.menu_setFavorite))

            // 콜백 등록
            menu.setOnMenuItemClickListener( menuItemClickListener)
        }
    }

    // Click 이벤트 처리 listener
    fun interface OnItemClickListener
    {
        fun onItemClick( view : View, position : Int )
    }

    // 롱 클릭 이벤트 처리 listener
    fun interface OnItemLongClickListener
    {
        fun onItemLongClick( view : View, position : Int )
    }

    // ContextMenu 이벤트 처리 listener
    fun interface OnItemMenuClickListener
    {
        fun onMenuItemClick( item: MenuItem, position : Int)
    }

    // The listeners belong to this adapter, so they go with it and the activity that set them.
    var clickListener : OnItemClickListener? = null
        private set
    var longClickListener : OnItemLongClickListener? = null
        private set
    var menuClickListener: OnItemMenuClickListener? = null
        private set
    var emptyClickListener : OnItemClickListener? = null
        private set
}
