// Stand-in for the image picker library's ImagePickerView (lib.imagepicker.core.ui.picker): what
// ImagePickerPresenter tells the picker screen.
package lib.imagepicker.core.ui.picker

import lib.imagepicker.core.model.ImageFolder
import lib.imagepicker.core.model.ImageItem

interface ImagePickerView {
    fun showLoading(isLoading: Boolean)

    fun showEmptyState()

    fun onImagesLoaded(images: List<ImageItem>, folders: List<ImageFolder>)

    fun onImagesPicked(images: List<ImageItem>)

    fun onError(e: Throwable?)
}
