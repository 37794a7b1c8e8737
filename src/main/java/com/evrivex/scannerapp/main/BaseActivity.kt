/*
 * Base for the app's activities. onCreate loads two SharedPreferences through PrefsHelper, creates
 * a PermissionHelper and applies the saved language. Subclasses must call super.onCreate before
 * using defaultPrefs or runTimePermission, because these lateinit fields throw if read before
 * assignment. Permission results are forwarded to runTimePermission. The other methods are helpers
 * for the clipboard, toasts, vibration, barcode icons, text direction and transitions without
 * animation.
 */
package com.evrivex.scannerapp.main

import android.content.ClipData
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.ClipboardManager
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.evrivex.scannerapp.barcode.PermissionHelper
import com.evrivex.scannerapp.barcode.PrefsHelper
import com.evrivex.scannerapp.pro.R
import java.util.Locale

open class BaseActivity : AppCompatActivity() {
    lateinit var defaultPrefs: SharedPreferences
        private set
    private lateinit var prefs: SharedPreferences
    lateinit var runTimePermission: PermissionHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PrefsHelper.getAppPrefs(this)
        defaultPrefs = PrefsHelper.getDefaultPrefs(this)
        runTimePermission = PermissionHelper(this)
        // Reads the "app_language" key, defaulting to "en_US", and applies it before any subclass
        // inflates a layout.
        setAppLocale(defaultPrefs.getString("app_language", "en_US")!!)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        runTimePermission.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun copyToClipboard(string: String): Boolean {
        return try {
            // Below Honeycomb the older text-only ClipboardManager is used. Otherwise the string
            // goes in as plain-text ClipData labelled "message".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.text = string
            } else {
                val clipboard =
                    getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
                val clip = ClipData.newPlainText("message", string)
                clipboard.setPrimaryClip(clip)
            }
            showToast(getString(R.string.alt_copy_to_clipbord))
            true

        } catch (e: Exception) {
            false
        }

    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT)
            .show()
    }

    fun vibrate() {
        val vib = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One 250 ms pulse at default strength; VibrationEffect exists only from API 26 (O).
            vib.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            //deprecated in API 26
            vib.vibrate(250)
        }
    }

    /**
     * Matching is exact and case-sensitive, and unlisted names get the text icon: "url" gives
     * icn_detact_text, while "Url" gives icn_etact_weblink.
     */
    fun getBarcodeIconRes(nameType: String): Int {
        when (nameType) {
            "Url" -> return R.drawable.icn_etact_weblink
            "Event" -> return R.drawable.icn_detact_event
            "Phone" -> return R.drawable.icn_detact_phone
            "Sms" -> return R.drawable.icn_detact_msg
            "Wi-Fi" -> return R.drawable.icn_detact_wifi
            "Bitcoin" -> return R.drawable.icn_detact_bitcoin
            "Contact Info" -> return R.drawable.icn_detact_address
            "Aadhaar" -> return R.drawable.icn_detact_phone
            "Geo" -> return R.drawable.icn_detact_maplocation
            "Email" -> return R.drawable.icn_detact_mail
            else ->
                return R.drawable.icn_detact_text
        }

    }

    fun setRtl(view: View) {
        view.layoutDirection = View.LAYOUT_DIRECTION_RTL
    }

    fun setAppLocale(language: String) {
        // Turns the stored underscore form into the hyphenated tag forLanguageTag parses, e.g.
        // "en_US" becomes "en-US".
        val locale = Locale.forLanguageTag(language.replace('_', '-'))
        // Changes the default locale for the whole process, not just this activity.
        Locale.setDefault(locale)
        val config = Configuration(resources.configuration)
        config.locale = Locale.getDefault()
        // Sets RTL or LTR from the locale, so an RTL language mirrors layouts as well as switching
        // strings.
        config.setLayoutDirection(locale)
        // Only views inflated after this call use the new strings and direction; views already on
        // screen are not refreshed.
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    fun setTextRtl(view: View) {
        view.textDirection = View.TEXT_DIRECTION_RTL
    }

    fun finishWithoutAnimation() {
        finish()
        // overridePendingTransition must follow finish or startActivity immediately; 0, 0 turns
        // off both the enter and exit animations.
        overridePendingTransition(0, 0)
    }

    fun startActivityWithoutAnimation(intent: Intent) {
        startActivity(intent)
        overridePendingTransition(0, 0)
    }
}
