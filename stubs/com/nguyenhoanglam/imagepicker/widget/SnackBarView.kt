// Stand-in for the image picker library's SnackBarView (com.nguyenhoanglam.imagepicker.widget): a
// bar, hidden until show(), with a message and an action; the action hides the bar and runs the
// listener.
package com.nguyenhoanglam.imagepicker.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class SnackBarView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val messageView = TextView(context)
    private val actionView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.parseColor("#323232"))
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
        messageView.setTextColor(Color.WHITE)
        actionView.setTextColor(Color.parseColor("#80CBC4"))
        actionView.setPadding(pad, pad / 2, 0, pad / 2)
        actionView.setText(android.R.string.ok)
        addView(messageView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(actionView)
        visibility = View.GONE
    }

    fun show(textResId: Int, onActionClick: View.OnClickListener) {
        messageView.setText(textResId)
        actionView.setOnClickListener { view ->
            visibility = View.GONE
            onActionClick.onClick(view)
        }
        visibility = View.VISIBLE
    }
}
