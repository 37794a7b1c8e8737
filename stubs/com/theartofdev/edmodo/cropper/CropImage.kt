// Stand-in for the Android Image Cropper library's CropImage: starts the cropper activity
// (CropImageActivity) for a result under request code 203, and reads the cropped image's uri or
// the error back from the result intent.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    internal const val EXTRA_ASPECT_X = "CROP_IMAGE_ASPECT_X"
    internal const val EXTRA_ASPECT_Y = "CROP_IMAGE_ASPECT_Y"
    internal const val EXTRA_URI = "CROP_IMAGE_RESULT_URI"
    internal const val EXTRA_ERROR = "CROP_IMAGE_RESULT_ERROR"

    fun activity(): ActivityBuilder = ActivityBuilder()

    /**
     * With no intent this still returns a result with both fields null, where the library returns
     * null.
     */
    fun getActivityResult(data: Intent?): ActivityResult =
        ActivityResult(data?.getParcelableExtra(EXTRA_URI), data?.getSerializableExtra(EXTRA_ERROR) as Exception?)

    class ActivityResult(val uri: Uri?, val error: Exception?)

    class ActivityBuilder {
        private var aspectX = 0
        private var aspectY = 0

        /** The crop is centred without a crop window, so there are no guidelines to draw. */
        fun setGuidelines(guidelines: CropImageView.Guidelines): ActivityBuilder = this

        fun setAspectRatio(aspectX: Int, aspectY: Int): ActivityBuilder {
            this.aspectX = aspectX
            this.aspectY = aspectY
            return this
        }

        fun start(activity: Activity) {
            val intent = Intent(activity, CropImageActivity::class.java)
                .putExtra(EXTRA_ASPECT_X, aspectX)
                .putExtra(EXTRA_ASPECT_Y, aspectY)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }
}
