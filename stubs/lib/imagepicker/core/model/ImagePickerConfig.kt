// Stand-in for the image picker library's ImagePickerConfig (lib.imagepicker.core.model): the
// picker's options, filled by ImagePicker and sent to ImagePickerActivity as the
// "ImagePickerConfig" intent extra, hence Parcelable. Colours are kept as colour ints.
package lib.imagepicker.core.model

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

class ImagePickerConfig() : Parcelable {
    var title: String = ""
    var toolbarColor: Int = Color.BLACK
    var toolbarTextColor: Int = Color.WHITE
    var toolbarIconColor: Int = Color.WHITE
    var statusBar: Int = Color.BLACK
    var background: Int = Color.WHITE
    var folderMode: Boolean = false
    var multipleMode: Boolean = false
    var showCamera: Boolean = false
    var keepScreenOn: Boolean = false
    var autoSubmit: Boolean = false

    fun isFolderMode() = folderMode

    fun isMultipleMode() = multipleMode

    fun isShowCamera() = showCamera

    fun isKeepScreenOn() = keepScreenOn

    fun isAutoSubmit() = autoSubmit

    /** The title of the image grid when it is not reached through a folder. */
    fun imageTitle() = title

    fun statusBarColor() = statusBar

    fun backgroundColor() = background

    /** The progress wheel takes the toolbar's colour. */
    fun progressColor() = toolbarColor

    private constructor(parcel: Parcel) : this() {
        title = parcel.readString() ?: ""
        toolbarColor = parcel.readInt()
        toolbarTextColor = parcel.readInt()
        toolbarIconColor = parcel.readInt()
        statusBar = parcel.readInt()
        background = parcel.readInt()
        val flags = parcel.createBooleanArray()!!
        folderMode = flags[0]
        multipleMode = flags[1]
        showCamera = flags[2]
        keepScreenOn = flags[3]
        autoSubmit = flags[4]
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeInt(toolbarColor)
        dest.writeInt(toolbarTextColor)
        dest.writeInt(toolbarIconColor)
        dest.writeInt(statusBar)
        dest.writeInt(background)
        dest.writeBooleanArray(booleanArrayOf(folderMode, multipleMode, showCamera, keepScreenOn, autoSubmit))
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ImagePickerConfig> {
        override fun createFromParcel(parcel: Parcel) = ImagePickerConfig(parcel)

        override fun newArray(size: Int) = arrayOfNulls<ImagePickerConfig>(size)
    }
}
