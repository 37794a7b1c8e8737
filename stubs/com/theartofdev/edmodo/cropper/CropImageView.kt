// Stand-in for the Android Image Cropper library's CropImageView: only its Guidelines setting is
// used (through CropImage.activity()); the crop itself is done by CropImageActivity.
package com.theartofdev.edmodo.cropper

class CropImageView private constructor() {

    enum class Guidelines { OFF, ON_TOUCH, ON }
}
