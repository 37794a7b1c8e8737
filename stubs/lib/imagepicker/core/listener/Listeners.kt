// Stand-in for the image picker library's listeners (lib.imagepicker.core.listener): the callbacks
// ImageListAdapter reports back to ImagePickerActivity.
package lib.imagepicker.core.listener

import android.view.View
import lib.imagepicker.core.model.ImageFolder
import lib.imagepicker.core.model.ImageItem

/** Told by handleBackPress whether the adapter went back a level (onCancel) or the picker ends. */
interface BackPressListener {
    fun onCancel()
    fun onExit()
}

interface FolderClickListener {
    fun onFolderClick(folder: ImageFolder)
}

/** Returns true when the long click is consumed. */
interface ItemLongClickListener {
    fun onItemLongClick(view: View, position: Int, isPreview: Boolean): Boolean
}

interface SelectionChangeListener {
    fun onSelectionChanged(selectedImages: List<ImageItem>)
}
