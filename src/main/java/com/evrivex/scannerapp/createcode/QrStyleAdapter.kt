/*
 * Feeds a RecyclerView with one thumbnail per QrCodeStyleBean, using a single row layout and one
 * view type. Each holder sets a click handler when it is created. At tap time, that handler reads
 * the adapter's current listener and passes it the row's adapter position, so a listener set after
 * binding still receives clicks.
 */
package com.evrivex.scannerapp.createcode

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.evrivex.scannerapp.ViewIds
import com.evrivex.scannerapp.barcode.ViewClickListener
import com.evrivex.scannerapp.pojo.QrCodeStyleBean
import com.evrivex.scannerapp.pro.R

class QrStyleAdapter(
    private val context: Context,
    private val styles: List<QrCodeStyleBean>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var clickListener: ViewClickListener? = null


    fun getClickListener(): ViewClickListener? {
        return clickListener
    }

    fun setClickListener(clickListener: ViewClickListener) {
        this.clickListener = clickListener
    }

    override fun getItemCount(): Int {
        // A null `styles` list throws NullPointerException here rather than showing an empty list.
        return styles!!.size
    }



    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StyleViewHolder) {
            val template = styles!![position]
            // `thumb` is used as a drawable resource id, so only the image changes between rows.
            holder.imageView.setImageResource(template.thumb)
        }

    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        val item =
            LayoutInflater.from(parent.context).inflate(R.layout.row_qr_code_style, parent, false)
        return StyleViewHolder(item)

    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    inner class StyleViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        val imageView: ImageView = convertView.findViewById(ViewIds.ivPhoto)

        init {
            convertView.setOnClickListener {
                // adapterPosition can be RecyclerView.NO_POSITION (-1) while the item is being
                // removed or before layout. The call is skipped when no listener is set.
                getClickListener()?.onItemClick(adapterPosition, it)
            }
        }

    }
}
