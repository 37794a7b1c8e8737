package com.evrivex.scannerapp.barcode

import android.view.View

/**
 * Callers override onItemClick to get the clicked position and the view that was tapped.
 */
abstract class ViewClickListener {
    abstract fun onItemClick(position:Int, view: View)
}
