// Stand-in for the image picker library's ProgressWheel (com.nguyenhoanglam.imagepicker.widget):
// the spinner shown while images load, a plain indeterminate ProgressBar in the given colour.
package com.nguyenhoanglam.imagepicker.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ProgressBar

class ProgressWheel(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs) {

    init {
        isIndeterminate = true
    }

    fun setBarColor(color: Int) {
        indeterminateTintList = ColorStateList.valueOf(color)
    }
}
