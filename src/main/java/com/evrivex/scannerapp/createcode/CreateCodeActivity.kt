/*
 * Hosts the code-creation screen: onCreate inflates the layout, then setupViewPager configures the
 * toolbar and attaches a two-page CreateCodePagerAdapter whose pages become tabs.
 */
package com.evrivex.scannerapp.createcode

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.evrivex.scannerapp.ViewIds
import com.evrivex.scannerapp.main.BaseActivity
import com.evrivex.scannerapp.pro.R
import com.google.android.material.tabs.TabLayout

class CreateCodeActivity : BaseActivity() {

    fun setupViewPager() {
        setupToolbar()

        val adapter = CreateCodePagerAdapter(this, supportFragmentManager)
        val viewPager = findViewById<ViewPager>(ViewIds.viewpager_main)
        viewPager.adapter = adapter
        // setupWithViewPager takes each tab's label from the adapter's getPageTitle.
        findViewById<TabLayout>(ViewIds.tabLayout).setupWithViewPager(viewPager)
    }

    fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // The action bar title is left blank so that only the custom txtTitle view shows the
        // screen name.
        supportActionBar!!.title = ""

        findViewById<ImageView>(ViewIds.ivPhotoHeader).visibility = View.GONE

        findViewById<TextView>(ViewIds.txtTitle).text =
            getString(R.string.title_create_code)

        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_code)
        // This must come after setContentView, because every findViewById lookup here needs the
        // inflated layout.
        setupViewPager()
    }
}
