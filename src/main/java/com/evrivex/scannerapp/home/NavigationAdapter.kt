/*
 * Shows the navigation drawer as one header row at adapter position 0, followed by one row per
 * entry of navigationList, so every adapter position is one more than its list index.
 * getItemViewType uses isHeaderPosition to pick the row type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills only item rows. A tap on an item row is passed to
 * clickDrawerListener with the list index, not the adapter position.
 */
package com.evrivex.scannerapp.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrivex.scannerapp.ViewIds
import com.evrivex.scannerapp.barcode.ViewClickListener
import com.evrivex.scannerapp.pojo.NavigationDrawerModel
import com.evrivex.scannerapp.pro.R
import java.util.ArrayList

class NavigationAdapter(
    private val context: Context,
    private val navigationList: ArrayList<NavigationDrawerModel>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Only this value selects the item layout in onCreateViewHolder; any other type gets the
     * header layout.
     */
    private val itemViewType = 1
    private val headerViewType = 0
    var clickDrawerListener: ViewClickListener? = null
    override fun getItemViewType(position: Int): Int {
        return if (isHeaderPosition(position)) headerViewType else itemViewType
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty navigationList still yields a count of 1 and
        // shows the header alone.
        return navigationList.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is NavigationViewHolder) {
            // Adapter position 3 reads navigationList[2]; the header at position 0 never reaches
            // here because it binds a HeaderViewHolder.
            val navigationDrawerModel = navigationList[position - 1]
            holder.titleView.text = navigationDrawerModel.drawerItemName
            holder.iconView.setImageResource(navigationDrawerModel.iconRes)
            // The listener is read when the tap happens, not when the row is bound, so setting
            // clickDrawerListener later still works. The index sent is the position captured at
            // bind time, minus one.
            holder.navItemLayout.setOnClickListener { view: View? ->
                if (clickDrawerListener != null) {
                    clickDrawerListener!!.onItemClick(
                        position - 1,
                        view!!
                    )
                }
            }
        } else if (holder is HeaderViewHolder) {
            // Header view doesn't need to bind
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == itemViewType) {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.row_item_navigation, parent, false)
            NavigationViewHolder(view)
        } else {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.row_hader_navigation, parent, false)
            HeaderViewHolder(view)
        }
    }

    /**
     * Position 0 is the only header; every other position is an item row.
     */
    private fun isHeaderPosition(position: Int): Boolean {
        return position == 0
    }

    class NavigationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(ViewIds.textNavItemText)
        val iconView: ImageView = view.findViewById(ViewIds.imgNavItem)
        val navItemLayout: LinearLayout = view.findViewById(ViewIds.layoutNavItem)

    }

    class HeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)
}
