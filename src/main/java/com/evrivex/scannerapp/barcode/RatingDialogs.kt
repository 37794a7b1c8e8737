package com.evrivex.scannerapp.barcode

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog

/**
 * The rating prompt: a row of five stars under the title and two buttons. Touching a star submits
 * that rating as text ("1".."5"); the negative button answers once and for all with no rating, so
 * it submits "" as well; the positive button postpones. What each outcome stores is up to the
 * listener.
 */
object RatingDialogs {

    class Builder(private val context: Context) {
        private var stars = 0
        private var title: String? = null
        private var icon: Drawable? = null
        private var listener: Listener? = null
        private var negativeText: String? = null
        private var positiveText: String? = null

        interface Listener {
            fun onLater()

            fun onSubmitted(text: String)
        }

        // The stars shown filled when the dialog opens
        fun setStars(stars: Int): Builder {
            this.stars = stars
            return this
        }

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setIcon(icon: Drawable): Builder {
            this.icon = icon
            return this
        }

        fun setListener(listener: Listener): Builder {
            this.listener = listener
            return this
        }

        fun setNegativeButton(text: String): Builder {
            negativeText = text
            return this
        }

        fun setPositiveButton(text: String): Builder {
            positiveText = text
            return this
        }

        /**
         * Each call builds a fresh bar and dialog. With no listener the dialog still closes, but
         * nothing is reported.
         */
        fun create(): AlertDialog {
            val ratingBar = RatingBar(context)
            ratingBar.numStars = 5
            // Whole steps, so a touched rating is 1.0 to 5.0 and toInt() turns it into exactly "1"
            // to "5".
            ratingBar.stepSize = 1f
            ratingBar.rating = stars.toFloat()
            // The bar keeps its own width inside a centred row; stretched, it would draw extra stars.
            val layout = LinearLayout(context)
            layout.gravity = Gravity.CENTER
            layout.addView(ratingBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            // The star listener captures the dialog before it exists. It only runs on touches, and
            // those come after create() has assigned it.
            lateinit var dialog: AlertDialog
            ratingBar.setOnRatingBarChangeListener { _, rating, fromUser ->
                if (fromUser) {
                    // Only touches get here; changes made in code submit nothing. The star row is
                    // not a dialog button, so this dismiss is what closes the dialog.
                    dialog.dismiss()
                    listener?.onSubmitted(rating.toInt().toString())
                }
            }
            dialog = AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(icon)
                .setView(layout)
                .setNegativeButton(negativeText) { _, _ -> listener?.onSubmitted("") }
                .setPositiveButton(positiveText) { _, _ -> listener?.onLater() }
                .create()
            return dialog
        }
    }
}
