// Stand-in for the image picker library's ImageListAdapter (lib.imagepicker.core.ui.picker): the
// picker's grid of folders or images, built in code, which keeps the selection under the config's
// single or multiple mode and reports clicks, long clicks and selection changes.
package lib.imagepicker.core.ui.picker

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import lib.imagepicker.core.listener.BackPressListener
import lib.imagepicker.core.listener.FolderClickListener
import lib.imagepicker.core.listener.ItemLongClickListener
import lib.imagepicker.core.listener.SelectionChangeListener
import lib.imagepicker.core.model.ImageFolder
import lib.imagepicker.core.model.ImageItem
import lib.imagepicker.core.model.ImagePickerConfig
import java.io.File

class ImageListAdapter(
    private val recyclerView: RecyclerView?,
    private val config: ImagePickerConfig?,
    private var orientation: Int
) : RecyclerView.Adapter<ImageListAdapter.ItemHolder>() {

    private var folders: List<ImageFolder> = emptyList()
    private var images: List<ImageItem> = emptyList()
    private var imageTitle = ""
    private var showingFolders = config?.isFolderMode() ?: false
    private val selected = ArrayList<ImageItem>()
    private var itemLongClickListener: ItemLongClickListener? = null
    private var folderClickListener: FolderClickListener? = null
    private var selectionListener: SelectionChangeListener? = null
    private val layoutManager = GridLayoutManager(recyclerView!!.context, spanCount())

    init {
        recyclerView!!.layoutManager = layoutManager
        recyclerView.adapter = this
    }

    fun setListeners(itemLongClickListener: ItemLongClickListener, folderClickListener: FolderClickListener) {
        this.itemLongClickListener = itemLongClickListener
        this.folderClickListener = folderClickListener
    }

    fun setSelectionListener(listener: SelectionChangeListener) {
        selectionListener = listener
    }

    fun setFolders(folders: List<ImageFolder>) {
        this.folders = folders
        showingFolders = true
        refresh()
    }

    fun setImages(images: List<ImageItem>, title: String) {
        this.images = images
        imageTitle = title
        showingFolders = false
        refresh()
    }

    fun setOrientation(orientation: Int) {
        this.orientation = orientation
        layoutManager.spanCount = spanCount()
    }

    /** True while the folders are shown, false while the images are. */
    fun isFolderMode() = showingFolders

    fun isSelecting() = selected.isNotEmpty()

    fun selectedImages(): List<ImageItem> = ArrayList(selected)

    fun title(): String = if (showingFolders) config?.title ?: "" else imageTitle

    /** From a folder's images back to the folders (onCancel); otherwise the picker ends (onExit). */
    fun handleBackPress(listener: BackPressListener) {
        if (config?.isFolderMode() == true && !showingFolders) {
            showingFolders = true
            refresh()
            listener.onCancel()
        } else {
            listener.onExit()
        }
    }

    private fun refresh() {
        layoutManager.spanCount = spanCount()
        notifyDataSetChanged()
    }

    private fun spanCount(): Int {
        val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        return if (showingFolders) (if (landscape) 4 else 2) else (if (landscape) 5 else 3)
    }

    private fun onImageClick(image: ImageItem) {
        if (config?.isMultipleMode() == true) {
            if (!selected.remove(image)) selected.add(image)
        } else {
            selected.clear()
            selected.add(image)
        }
        notifyDataSetChanged()
        selectionListener?.onSelectionChanged(ArrayList(selected))
    }

    override fun getItemCount() = if (showingFolders) folders.size else images.size

    override fun getItemViewType(position: Int) = if (showingFolders) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val context = parent.context
        val image = SquareImageView(context)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        val pad = dp(context, 2f)
        if (viewType == 0) {
            image.setPadding(pad, pad, pad, pad)
            image.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return ItemHolder(image, image, null)
        }
        val row = LinearLayout(context)
        row.orientation = LinearLayout.VERTICAL
        row.setPadding(pad, pad, pad, pad)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val name = TextView(context)
        name.maxLines = 1
        name.setTextColor(Color.DKGRAY)
        row.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        row.addView(name)
        return ItemHolder(row, image, name)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        if (showingFolders) {
            val folder = folders[position]
            holder.name!!.text = folder.folderName + " (" + folder.images.size + ")"
            load(holder.image, folder.images.firstOrNull())
            holder.itemView.setOnClickListener { folderClickListener?.onFolderClick(folder) }
        } else {
            val image = images[position]
            load(holder.image, image)
            // A selected image is shaded with the toolbar colour.
            if (selected.contains(image)) {
                val shade = config?.toolbarColor ?: Color.BLACK
                holder.image.setColorFilter(Color.argb(128, Color.red(shade), Color.green(shade), Color.blue(shade)))
            } else {
                holder.image.clearColorFilter()
            }
            holder.itemView.setOnClickListener { onImageClick(image) }
        }
        holder.itemView.setOnLongClickListener { v ->
            itemLongClickListener?.onItemLongClick(v, holder.adapterPosition, false) ?: false
        }
    }

    private fun load(view: ImageView, image: ImageItem?) {
        if (image == null) view.setImageDrawable(null) else Glide.with(view).load(File(image.path)).into(view)
    }

    private fun dp(context: Context, value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt()

    class ItemHolder(view: View, val image: ImageView, val name: TextView?) : RecyclerView.ViewHolder(view)

    /** A grid cell as high as it is wide. */
    private class SquareImageView(context: Context) : ImageView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        }
    }
}
