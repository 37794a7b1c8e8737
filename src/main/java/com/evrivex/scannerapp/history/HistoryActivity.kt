/*
 * Shows the scan history as two swipeable tabs with a hint panel over them. onCreate inflates the
 * layout before setupToolbar and setupViewPager, because both look up their views by id and would
 * find nothing earlier. The toolbar button toggles the hint panel, and a tap on the panel hides
 * it. Scrolling the pager also hides it and swaps its text to match the tab in view.
 */
package com.evrivex.scannerapp.history

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.evrivex.scannerapp.ViewIds
import com.evrivex.scannerapp.main.BaseActivity
import com.evrivex.scannerapp.pro.R
import com.google.android.material.tabs.TabLayout

class HistoryActivity : BaseActivity() {

    fun setupToolbar() {

        setSupportActionBar(findViewById(ViewIds.toolbar))
        // The !! relies on setSupportActionBar just above having installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        findViewById<ImageButton>(ViewIds.ibLRight1).visibility = View.VISIBLE
        findViewById<ImageButton>(ViewIds.ibLRight1).setOnClickListener {
            if (getHintLayout().visibility == View.VISIBLE) {
                getHintLayout().visibility = View.GONE
            } else {
                getHintLayout().visibility = View.VISIBLE
            }
        }

        // The action bar title is blanked because the heading is shown in the layout's own
        // txtTitle view.
        supportActionBar!!.setTitle("")
        findViewById<ImageView>(ViewIds.ivPhotoHeader).visibility = View.GONE
        findViewById<TextView>(ViewIds.txtTitle).text = getString(R.string.lbl_menu_history)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
        findViewById<LinearLayout>(ViewIds.llHint).setOnClickListener {
            if (getHintLayout().visibility == View.VISIBLE) {
                getHintLayout().visibility = View.GONE
            }
        }
    }

    /**
     * The panel is looked up again on each call rather than cached.
     */
    fun getHintLayout(): View {
        return findViewById(ViewIds.llHint )
    }

    fun setupViewPager() {

        val adapter = HistoryPagerAdapter(this, supportFragmentManager)
        findViewById<ViewPager>(ViewIds.viewpager_main).adapter = adapter
        val tab = findViewById<TabLayout>(ViewIds.tabLayout)
        // Once the tabs are bound to the pager, their labels come from
        // HistoryPagerAdapter.getPageTitle.
        tab.setupWithViewPager(findViewById(ViewIds.viewpager_main))
        findViewById<ViewPager>(ViewIds.viewpager_main).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(position: Int) {
            }

            // Hides the hint while scrolling and sets the swipe hint for the current tab
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                if (findViewById<LinearLayout>(ViewIds.llHint).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(ViewIds.llHint).visibility = View.GONE
                }

                // During a swipe, position is the left-hand page. Moving from tab 1 back toward
                // tab 0 therefore already reports 0 and shows the delete hint.
                if (position == 0) {
                    findViewById<TextView>(ViewIds.tvHintText).text = getString(R.string.lbl_swip_delete)

                } else {
                    findViewById<TextView>(ViewIds.tvHintText).text =
                        getString(R.string.lbl_swip_delete_create)
                }
            }
        })
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView( R.layout.activity_history )

        setupToolbar()
        setupViewPager()
    }
}
