// Stand-in for the image picker library's ImagePickerToolbar (com.nguyenhoanglam.imagepicker.widget):
// the picker's top bar, built in code: back arrow, title, camera button (when the config shows the
// camera) and done button, in the config's colours.
package com.nguyenhoanglam.imagepicker.widget

import android.content.Context
import android.graphics.PorterDuff
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import lib.imagepicker.core.model.ImagePickerConfig

class ImagePickerToolbar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val backView = TextView(context)
    private val titleView = TextView(context)
    private val cameraView = ImageView(context)
    private val doneView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = (16 * resources.displayMetrics.density).toInt()
        backView.text = "\u2190"
        backView.textSize = 24f
        backView.setPadding(pad, 0, pad, 0)
        titleView.textSize = 20f
        titleView.maxLines = 1
        titleView.ellipsize = TextUtils.TruncateAt.END
        cameraView.setImageResource(android.R.drawable.ic_menu_camera)
        cameraView.setPadding(pad / 2, 0, pad / 2, 0)
        doneView.setText(android.R.string.ok)
        doneView.textSize = 16f
        doneView.setPadding(pad, 0, pad, 0)
        addView(backView)
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(cameraView)
        addView(doneView)
        cameraView.visibility = View.GONE
        doneView.visibility = View.GONE
    }

    fun config(config: ImagePickerConfig?) {
        if (config == null) return
        setBackgroundColor(config.toolbarColor)
        titleView.setTextColor(config.toolbarTextColor)
        doneView.setTextColor(config.toolbarTextColor)
        backView.setTextColor(config.toolbarIconColor)
        cameraView.setColorFilter(config.toolbarIconColor, PorterDuff.Mode.SRC_IN)
        cameraView.visibility = if (config.isShowCamera()) View.VISIBLE else View.GONE
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun showDoneButton(show: Boolean) {
        doneView.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setOnBackClickListener(listener: View.OnClickListener) {
        backView.setOnClickListener(listener)
    }

    fun setOnCameraClickListener(listener: View.OnClickListener) {
        cameraView.setOnClickListener(listener)
    }

    fun setOnDoneClickListener(listener: View.OnClickListener) {
        doneView.setOnClickListener(listener)
    }
}
