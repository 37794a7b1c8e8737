// Stand-in for the NotificationBadge library's com.nex3z.notificationbadge.NotificationBadge: a
// round badge view (usable in layout XML) showing the number given to setNumber, hidden at 0.
package com.nex3z.notificationbadge

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class NotificationBadge(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    init {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.RED)
        }
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        setNumber(0)
    }

    fun setNumber(number: Int) {
        text = number.toString()
        visibility = if (number == 0) INVISIBLE else VISIBLE
    }
}
