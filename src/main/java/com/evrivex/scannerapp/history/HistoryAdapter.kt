/*
 * Binds the history records to rows that show the saved QR image, the barcode type and the title.
 * Every row uses one layout, so getItemViewType returns 0 and each holder is a ScanItemViewHolder.
 * Row taps go to whatever ViewClickListener is set at the time of the tap, along with the adapter
 * position and the tapped view.
 */
package com.evrivex.scannerapp.history

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import com.evrivex.scannerapp.ViewIds
import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.barcode.ViewClickListener
import com.evrivex.scannerapp.pojo.QrCodeResult
import com.evrivex.scannerapp.pro.R

class HistoryAdapter(
    private val context: Context,
    val items: MutableList<QrCodeResult>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var onItemClickListener: ViewClickListener? = null

    override fun getItemViewType(position: Int): Int {

        return 0
    }

    override fun getItemCount(): Int {
        // items must be non-null by the time the RecyclerView asks for the count.
        return items!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ScanItemViewHolder) {
            // The list holds the records decoded once where it was loaded.
            val resultItem: QrCodeResult = items!![position]
            // The image is loaded from the file named by imageName, in the folder that
            // ScanUtils.getImageFile resolves.
            Glide.with(context)
                .load(ScanUtils.getImageFile(context, resultItem.imageName))
                .into(holder.getImageView())
            holder.getTypeView().text=resultItem.barcodeType
            // The title is treated as HTML. Android N and later take the explicit mode flag, and
            // older releases use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.getTitleView().text=(Html.fromHtml(resultItem.title, Html.FROM_HTML_MODE_COMPACT))
            } else {
                holder.getTitleView().text=(Html.fromHtml(resultItem.title))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_multiple_scan_item, parent, false)
        return ScanItemViewHolder(view)
    }

    fun getOnItemClickListener(): ViewClickListener? {
        return onItemClickListener
    }

    fun setOnItemClickListener(onClickListener: ViewClickListener) {
        onItemClickListener = onClickListener
    }

    inner class ScanItemViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {

        /**
         * The views are found once per holder and reused on each bind.
         */
        private val imageView: ImageView = convertView.findViewById<ImageView>(ViewIds.ivPhoto)

        private val typeView: TextView = convertView.findViewById<TextView>(ViewIds.tvType)
        private val titleView: TextView = convertView.findViewById<TextView>(ViewIds.tvTitle)

        init {

            convertView.setOnClickListener { view ->

                if (getOnItemClickListener() != null) {
                    getOnItemClickListener()!!.onItemClick(adapterPosition, view)
                }

            }
        }

        fun getImageView(): ImageView {
            return this.imageView
        }

        fun getTitleView(): TextView {
            return this.titleView
        }

        fun getTypeView(): TextView {
            return this.typeView
        }
    }
}
