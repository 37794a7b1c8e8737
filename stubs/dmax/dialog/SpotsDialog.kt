// Stand-in for the SpotsDialog library's dmax.dialog.SpotsDialog: a progress AlertDialog that shows
// a spinning indicator beside its message and cannot be cancelled by the user.
package dmax.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class SpotsDialog(context: Context, message: CharSequence?) : AlertDialog(context) {

    init {
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(padding, padding, padding, padding)
        // A plain spinning ProgressBar stands in for the library's row of animated spots.
        row.addView(ProgressBar(context))
        row.addView(TextView(context).apply {
            text = message
            setPadding(padding, 0, 0, 0)
        })
        setView(row)
        setCancelable(false)
    }

    class Builder {
        private var context: Context? = null
        private var message: CharSequence? = null

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun setMessage(message: CharSequence): Builder {
            this.message = message
            return this
        }

        fun build(): AlertDialog =
            SpotsDialog(context ?: throw IllegalStateException("setContext must be called before build"), message)
    }
}
