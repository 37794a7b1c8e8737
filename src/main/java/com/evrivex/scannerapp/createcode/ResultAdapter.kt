/*
 * Shows ShowResultBean entries as icon-and-name rows laid out either as grid cells or list rows,
 * and reports taps to a ViewClickListener. onCreateViewHolder inflates row_show_result, and the
 * holder looks up its two views once. onBindViewHolder fills them and sets the row's arrangement
 * from gridMode. The click handler reads the listener only when tapped, so a listener set after
 * the rows exist still gets clicks.
 */
package com.evrivex.scannerapp.createcode

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrivex.scannerapp.ViewIds
import com.evrivex.scannerapp.barcode.ViewClickListener
import com.evrivex.scannerapp.pojo.ShowResultBean
import com.evrivex.scannerapp.pro.R

class ResultAdapter(
    private val context: Context,
    private val items: List<ShowResultBean>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var listener: ViewClickListener? = null
    private var gridMode = true

    /**
     * items must be non-null, or this throws.
     */
    override fun getItemCount(): Int = items!!.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ResultViewHolder) {
            val data = items!![position]
            holder.nameText.text = data.name
            holder.icon.setImageResource(data.resId)
            // Grid cells stack the icon over the name; list rows put them side by side.
            (holder.itemView as LinearLayout).orientation = if (gridMode) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            (holder.itemView as LinearLayout).gravity = if (gridMode) Gravity.CENTER else Gravity.CENTER_VERTICAL
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_show_result, parent, false)
        return ResultViewHolder(view)
    }

    fun getListener(): ViewClickListener? = listener

    fun setListener(onClickListener: ViewClickListener) {
        listener = onClickListener
    }

    /**
     * Rows are laid out on the next bind, so the caller notifies the adapter after switching.
     */
    fun setGridMode(gridMode: Boolean) {
        this.gridMode = gridMode
    }

    /**
     * There is a single view type and onCreateViewHolder always returns a ResultViewHolder, so the
     * type check in onBindViewHolder always passes.
     */
    override fun getItemViewType(position: Int): Int = 0

    inner class ResultViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        val icon: ImageView = convertView.findViewById(ViewIds.ivPhoto)
        val nameText: TextView = convertView.findViewById(ViewIds.tvName)

        init {
            // adapterPosition is read at click time, so it reflects the row's current place; it
            // can be RecyclerView.NO_POSITION (-1) while a layout update is pending.
            convertView.setOnClickListener { view ->
                getListener()?.onItemClick(adapterPosition, view)
            }
        }
    }

}
