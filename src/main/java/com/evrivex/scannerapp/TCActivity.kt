/*
 * Shows the privacy policy in a WebView with Accept and Decline buttons. Accepting stores
 * accept_tc as true, which the splash screen's navigation reads, and moves to MainActivity;
 * declining only closes the screen. Back is ignored, so the user must choose one of the buttons.
 */
package com.evrivex.scannerapp

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.evrivex.scannerapp.barcode.PrefsHelper
import com.evrivex.scannerapp.main.BaseActivity
import com.evrivex.scannerapp.pro.R

class TCActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tc)
        setupContent()
    }

    override fun onBackPressed() {

    }

    fun setupContent() {
        setupToolbar()

        val btnAccept = findViewById<Button>(ViewIds.btnAccept)
        btnAccept.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Stored before leaving so that later launches skip this screen.
                PrefsHelper.putPreference(defaultPrefs, "accept_tc", true)
                startActivityWithoutAnimation(Intent(this@TCActivity, MainActivity::class.java))
                finishWithoutAnimation()
                finish()
            }
        })

        val btnDecline = findViewById<Button>(ViewIds.btnDecline)
        btnDecline.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Nothing is stored, so the terms screen appears again on the next launch.
                finish()
            }
        })

        val webView = findViewById<WebView>(ViewIds.webView)
        webView.getSettings().setJavaScriptEnabled(true)
        // The loading layout shows while any page loads, including pages reached through links,
        // and hides when loading finishes.
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                findViewById<LinearLayout>(ViewIds.loadingLayout).setVisibility(View.GONE)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                findViewById<LinearLayout>(ViewIds.loadingLayout).setVisibility(View.VISIBLE)
            }
        })
        // Together these fit the page's width to the screen.
        webView.getSettings().setLoadWithOverviewMode(true)
        webView.getSettings().setUseWideViewPort(true)
        webView.loadUrl("https://policy-pages.example/index/privacy-policy")
    }

    fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))

        findViewById<TextView>(ViewIds.titleText).apply {
            // Removes the title view's margins inside the toolbar.
            val params = layoutParams as androidx.appcompat.widget.Toolbar.LayoutParams
            params.setMargins(0, 0, 0, 0)
            layoutParams = params
        }
        // The action bar title is cleared so only the custom title view shows text.
        supportActionBar!!.title = ""

        findViewById<TextView>(ViewIds.titleText).apply {
            text = getString(R.string.privacy_policy)
        }
    }
}
