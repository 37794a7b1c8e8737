// Stand-in for the image picker library's ImageDataSource (lib.imagepicker.core.ui.picker): reads
// the device's images from MediaStore.Images, newest first, and groups them by bucket (folder).
package lib.imagepicker.core.ui.picker

import android.content.Context
import android.provider.MediaStore
import lib.imagepicker.core.model.ImageFolder
import lib.imagepicker.core.model.ImageItem
import java.io.File

class ImageDataSource(private val context: Context) {

    /** Images whose file no longer exists are left out. */
    fun loadImages(): List<ImageItem> {
        val images = ArrayList<ImageItem>()
        val projection = arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        )
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
            MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val path = cursor.getString(0) ?: continue
                val file = File(path)
                if (!file.exists()) continue
                images.add(ImageItem(path, cursor.getString(1) ?: file.parentFile?.name ?: ""))
            }
        }
        return images
    }

    /** One folder a bucket, in the order the buckets first appear. */
    fun groupByFolder(images: List<ImageItem>): List<ImageFolder> {
        val folders = LinkedHashMap<String, ImageFolder>()
        for (image in images) {
            folders.getOrPut(image.folderName) { ImageFolder(image.folderName) }.images.add(image)
        }
        return ArrayList(folders.values)
    }
}
