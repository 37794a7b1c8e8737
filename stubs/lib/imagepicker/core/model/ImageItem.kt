// Stand-in for the image picker library's ImageItem and ImageFolder (lib.imagepicker.core.model):
// one MediaStore image (file path, bucket) and one bucket with its images.
package lib.imagepicker.core.model

class ImageItem(val path: String, val folderName: String)

class ImageFolder(val folderName: String) {
    val images: ArrayList<ImageItem> = ArrayList()
}
