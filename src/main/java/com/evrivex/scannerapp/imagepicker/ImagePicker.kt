/*
 * Collects picker settings into one ImagePickerConfig through chained setters, and start() hands
 * that config to ImagePickerActivity. Each setter changes the same config and returns this, so the
 * setters may be called in any order before start().
 */
package com.evrivex.scannerapp.imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import lib.imagepicker.core.model.ImagePickerConfig

/**
 * Builds the picker's ImagePickerConfig and starts ImagePickerActivity with it as the
 * "ImagePickerConfig" extra. Colours are "#RRGGBB" strings.
 */
class ImagePicker private constructor(private val activity: Activity) {

    private val config = ImagePickerConfig()

    fun setTitle(title: String): ImagePicker {
        config.title = title
        return this
    }

    fun setToolbarColor(color: String): ImagePicker {
        // Color.parseColor reads "#FF0000" as the opaque int 0xFFFF0000. A string it cannot parse
        // throws IllegalArgumentException before the config field is touched, and the same holds
        // for every colour setter below.
        config.toolbarColor = Color.parseColor(color)
        return this
    }

    fun setToolbarTextColor(color: String): ImagePicker {
        config.toolbarTextColor = Color.parseColor(color)
        return this
    }

    fun setStatusBarColor(color: String): ImagePicker {
        config.statusBar = Color.parseColor(color)
        return this
    }

    fun setToolbarIconColor(color: String): ImagePicker {
        config.toolbarIconColor = Color.parseColor(color)
        return this
    }

    fun setBackgroundColor(color: String): ImagePicker {
        config.background = Color.parseColor(color)
        return this
    }

    fun setFolderMode(folderMode: Boolean): ImagePicker {
        config.folderMode = folderMode
        return this
    }

    fun setMultipleMode(multipleMode: Boolean): ImagePicker {
        config.multipleMode = multipleMode
        return this
    }

    fun setShowCamera(showCamera: Boolean): ImagePicker {
        config.showCamera = showCamera
        return this
    }

    fun start() {
        val intent = Intent(activity, ImagePickerActivity::class.java)
        // This uses startActivity, not startActivityForResult, so the calling activity gets
        // nothing back; ImageScanTest shows the picker opening the result screen itself.
        activity.startActivity(intent.putExtra("ImagePickerConfig", config))
    }

    companion object {
        fun with(activity: Activity): ImagePicker {
            return ImagePicker(activity)
        }
    }
}
