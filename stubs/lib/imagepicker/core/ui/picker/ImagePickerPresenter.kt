// Stand-in for the image picker library's ImagePickerPresenter (lib.imagepicker.core.ui.picker):
// loads the images through ImageDataSource on a background thread and hands the result, or the
// picked images, to the attached ImagePickerView on the main thread.
package lib.imagepicker.core.ui.picker

import android.os.Handler
import android.os.Looper
import lib.imagepicker.core.model.ImageItem
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future

class ImagePickerPresenter(private val dataSource: ImageDataSource) {

    private var view: ImagePickerView? = null
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private var loading: Future<*>? = null

    fun attach(view: ImagePickerView) {
        this.view = view
    }

    fun loadImages(isFolderMode: Boolean) {
        view?.showLoading(true)
        loading = executor.submit {
            try {
                val images = dataSource.loadImages()
                val folders = if (isFolderMode) dataSource.groupByFolder(images) else emptyList()
                handler.post {
                    val v = view ?: return@post
                    if (images.isEmpty()) {
                        v.showEmptyState()
                    } else {
                        v.showLoading(false)
                        v.onImagesLoaded(images, folders)
                    }
                }
            } catch (e: Exception) {
                handler.post { view?.onError(e) }
            }
        }
    }

    /** Stops a running load and drops any result it has already posted. */
    fun cancelLoading() {
        loading?.cancel(true)
        loading = null
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Hands on the selected images that still exist, as an ArrayList; when none does, the view
     * gets a NullPointerException (its "images do not exist" error).
     */
    fun submit(images: List<ImageItem>) {
        val existing = images.filterTo(ArrayList()) { File(it.path).exists() }
        if (existing.isEmpty()) {
            view?.onError(NullPointerException("No selected image exists"))
        } else {
            view?.onImagesPicked(existing)
        }
    }

    fun destroy() {
        view = null
        executor.shutdownNow()
    }
}
