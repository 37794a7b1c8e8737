/*
 * Supplies the history pager with exactly two pages. Position 0 is the scanned-codes list and any
 * other position is the created-codes list. Each is a HistoryFragment given 0 or 1, with the
 * matching tab title.
 */
package com.evrivex.scannerapp.history

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.evrivex.scannerapp.pro.R

class HistoryPagerAdapter(contextMain: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val context: Context = contextMain
    override fun getPageTitle(position: Int): CharSequence {
        if (position!=0)
        {
            return context.getString(R.string.lbl_created_code)

        }else
            return context.getString(R.string.lbl_scanned_code)
    }
    override fun getItem(position: Int): Fragment {

        // This is called only when the fragment manager holds no fragment for this page yet.
        if (position!=0)
        {
            return HistoryFragment(1)

        }else
            return HistoryFragment(0)
    }

    override fun getCount(): Int {

        return 2
    }

}
