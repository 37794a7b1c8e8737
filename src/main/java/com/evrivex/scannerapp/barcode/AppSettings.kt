/*
 * Holds two constant key strings and mutable color and size settings shared app-wide.
 */
package com.evrivex.scannerapp.barcode

import android.graphics.Color

object AppSettings {
    val noteKey = "NOTE_KEY"
    val urlKey = "URL_KEY"

    var backgroundColor = 0
    var textColor = Color.BLACK
    var barcodeSize = 700

}
