/*
 * Maps the two tabs of the create-code screen to fragments. Position 0 gives the QR code page with
 * CodeTypeFragment, and any other position gives the Other page with OtherCodeFragment; with a
 * count of 2, that other position can only be 1.
 */
package com.evrivex.scannerapp.createcode

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.evrivex.scannerapp.pro.R

class CreateCodePagerAdapter(
    private val context: Context,
    fm: FragmentManager
) : FragmentPagerAdapter(fm) {

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> context.getString(R.string.title_qr_code)
            else -> context.getString(R.string.title_other)
        }
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> CodeTypeFragment()
            else -> OtherCodeFragment()
        }
    }

    /**
     * getPageTitle and getItem both assume this count, so all three must change together.
     */
    override fun getCount(): Int {
        return 2
    }

}
