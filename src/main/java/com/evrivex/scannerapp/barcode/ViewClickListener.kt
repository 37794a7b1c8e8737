/*
 * Callback that reports which item position and view were clicked.
 */
package com.evrivex.scannerapp.barcode

import android.view.View

interface ViewClickListener {
    fun onItemClick(position:Int, view: View)
}
