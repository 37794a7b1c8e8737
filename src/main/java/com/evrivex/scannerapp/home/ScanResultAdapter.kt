/*
 * Lists QrCodeResult records, one row per record, all using a single layout. Each row shows a
 * thumbnail that Glide loads from the file ScanUtils.getImageFile gives for the record's
 * imageName, the barcode type, and the title rendered from HTML. The click handler is attached
 * once per view holder rather than on every bind. results must be non-null by the time
 * RecyclerView asks for the count, because getItemCount dereferences it with !!.
 */
package com.evrivex.scannerapp.home

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.evrivex.scannerapp.ViewIds
import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.barcode.ViewClickListener
import com.evrivex.scannerapp.pojo.QrCodeResult
import com.evrivex.scannerapp.pro.R

internal class ScanResultAdapter(
    private val context: Context,
    private val results: List<QrCodeResult>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var clickListener: ViewClickListener? = null
    override fun getItemCount(): Int {
        return results!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ScanResultViewHolder) {
            // The list holds the records decoded once where it was loaded.
            val result = results!![position]
            val requestBuilder: RequestBuilder<Drawable> =
                Glide.with(context).load(ScanUtils.getImageFile(context, result.imageName))
            requestBuilder.into(holder.imageView)
            holder.typeView.text = result.barcodeType
            // FROM_HTML_MODE_COMPACT needs API 24 (N). Older devices use the one-argument
            // overload, which is deprecated on newer APIs, hence the suppression.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.titleView.text =
                    Html.fromHtml(result.title, Html.FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("DEPRECATION")
                holder.titleView.text = Html.fromHtml(result.title)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_multiple_scan_item, parent, false)
        return ScanResultViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        // With only one layout every row shares type 0, so any holder can be recycled for any
        // record.
        return 0
    }

    inner class ScanResultViewHolder constructor(convertView: View) :
        RecyclerView.ViewHolder(convertView) {
        val imageView: ImageView = convertView.findViewById(ViewIds.ivPhoto)
        val typeView: TextView = convertView.findViewById(ViewIds.tvType)
        val titleView: TextView = convertView.findViewById(ViewIds.tvTitle)

        init {
            // adapterPosition is read at click time, so it stays correct after rows shift. While
            // an item is being removed it can be RecyclerView.NO_POSITION (-1), and the listener
            // receives that value unchanged.
            convertView.setOnClickListener { v ->
                if (clickListener != null) {
                    clickListener!!.onItemClick(
                        adapterPosition,
                        v
                    )
                }
            }
        }
    }

}
