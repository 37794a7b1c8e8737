// Stand-in for the Android Image Cropper library's crop activity: lets the user pick an image
// (ACTION_GET_CONTENT, or takes the intent's data uri), crops it centred to the requested aspect
// ratio, writes it to a file in the cache and returns RESULT_OK with its uri, or
// CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class CropImageActivity : Activity() {
    private val pickImageRequestCode = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            return
        }
        val source = intent.data
        if (source != null) {
            crop(source)
        } else {
            try {
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), pickImageRequestCode)
            } catch (e: ActivityNotFoundException) {
                finishWithError(e)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val picked = data?.data
        if (requestCode == pickImageRequestCode && resultCode == RESULT_OK && picked != null) {
            crop(picked)
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun crop(source: Uri) {
        try {
            val image = contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Cannot read an image from $source")
            val aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0)
            val aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0)
            var width = image.width
            var height = image.height
            if (aspectX > 0 && aspectY > 0) {
                if (width.toLong() * aspectY > height.toLong() * aspectX) {
                    width = height * aspectX / aspectY
                } else {
                    height = width * aspectY / aspectX
                }
            }
            val cropped = Bitmap.createBitmap(image, (image.width - width) / 2, (image.height - height) / 2, width, height)
            val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_URI, Uri.fromFile(file)))
            finish()
        } catch (e: IOException) {
            finishWithError(e)
        }
    }

    private fun finishWithError(error: Exception) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(CropImage.EXTRA_ERROR, error))
        finish()
    }
}
