// Stand-in for the image picker library's ImagePickerSettings (lib.imagepicker.core.helper): the
// process-wide settings object; the app only takes the instance and reads nothing from it.
package lib.imagepicker.core.helper

class ImagePickerSettings private constructor() {

    companion object {
        private val instance = ImagePickerSettings()

        @JvmStatic
        fun getInstance(): ImagePickerSettings = instance
    }
}
