/*
 * Shows a list of OtherCodeBean items as rows built from row_show_result, each with a name and an
 * icon. Click handling is wired once per holder when it is created. It passes the clicked position
 * and row view to whatever onItemClickListener is set at the moment of the click.
 */
package com.evrivex.scannerapp.createcode

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrivex.scannerapp.ViewIds
import com.evrivex.scannerapp.barcode.ViewClickListener
import com.evrivex.scannerapp.pojo.OtherCodeBean
import com.evrivex.scannerapp.pro.R

class OtherCodeAdapter(
    private val context: Context,
    private val items: List<OtherCodeBean>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When this is null, clicks are ignored. It may be set after the adapter is attached, because
     * each click reads it afresh.
     */
    var onItemClickListener: ViewClickListener? = null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // There is only one view type, so every holder built by onCreateViewHolder passes this
        // check.
        if (holder is OtherCodeViewHolder) {

            val model = items[position]

            val nameView = holder.getNameView()
            nameView.text = model.name

            val iconView = holder.getIconView()
            // resId must be a drawable resource id.
            iconView.setImageResource(model.resId)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.row_show_result, parent, false
            )

        return OtherCodeViewHolder(
            itemView
        )
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    inner class OtherCodeViewHolder(convertView: View) :
        RecyclerView.ViewHolder(convertView) {
        private val nameView: TextView = convertView.findViewById(ViewIds.tvName)
        private val iconView: ImageView = convertView.findViewById(ViewIds.ivPhoto)

        init {
            convertView.setOnClickListener {
                // adapterPosition is the holder's current position, so the listener gets the index
                // into items that is bound to this row.
                onItemClickListener?.onItemClick(adapterPosition, it)
            }
        }

        fun getIconView(): ImageView {
            return iconView
        }

        fun getNameView(): TextView {
            return nameView
        }

    }

}
