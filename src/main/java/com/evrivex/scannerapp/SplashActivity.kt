/*
 * Shows the launch screen, then routes the user: content shared into the app via ACTION_SEND is
 * turned into a new code or scanned, and anything else moves on to the terms screen or the main
 * screen depending on whether terms were accepted. When the isFromBackup preference is set,
 * onResume first runs RestoreTask to regenerate missing barcode images. Only 2.5 seconds after
 * that task finishes does loadingRunnable clear the flag and call handleIntent. Shared images go
 * through a permission request into ScanImageTask, which detects barcodes off the main thread,
 * stores or looks up the first result and opens its detail screen. Two Handlers carry the delayed
 * steps so onStop can cancel them.
 */
package com.evrivex.scannerapp

import android.Manifest
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.SparseArray
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evrivex.scannerapp.barcode.AppSettings
import com.evrivex.scannerapp.barcode.PermissionHelper
import com.evrivex.scannerapp.barcode.PrefsHelper
import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.createcode.CreateQRCodeActivity
import com.evrivex.scannerapp.database.DatabaseHelper
import com.evrivex.scannerapp.main.BarcodeResultActivity
import com.evrivex.scannerapp.pojo.QrCodeResult
import com.evrivex.scannerapp.pojo.QrCodeResultDao
import com.evrivex.scannerapp.pro.R
import com.evrivex.scannerapp.showcode.ResultType
import com.evrivex.scannerapp.showcode.ShowMessageActivity
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import java.io.IOException
import java.util.Date

class SplashActivity : BarcodeResultActivity() {

    /**
     * Used by RestoreTask to read every stored record; ScanImageTask keeps its own instance.
     */
    private val dao: QrCodeResultDao = QrCodeResultDao()
    /**
     * Created on the main thread, so runnables posted here run on it and may touch views.
     */
    private val uiHandler = Handler()
    private val navHandler = Handler()
    /**
     * Filled by RestoreTask's background pass and null until a restore has run.
     */
    private var results: List<QrCodeResult>? = null

    /**
     * Clears the backup flag before handling the intent, so the next onResume takes the direct
     * handleIntent path instead of restoring again.
     */
    val loadingRunnable = Runnable {
        PrefsHelper.putPreference(defaultPrefs, "isFromBackup", false)
        findViewById<TextView>(ViewIds.statusText).text = resources.getString(R.string.lbl_loading)

        handleIntent()
    }

    /**
     * Picks the next screen from accept_tc, which defaults to false: a first run goes to
     * TCActivity and later runs go to MainActivity. Both branches finish the splash so Back cannot
     * return to it.
     */
    val navigateRunnable = Runnable {
        val prefs = defaultPrefs
        val isAccepted = prefs.getBoolean("accept_tc", false)
        if (!isAccepted) {
            startActivityWithoutAnimation(Intent(this@SplashActivity, TCActivity::class.java))
            finishWithoutAnimation()
        } else {
            startActivityWithoutAnimation(Intent(this@SplashActivity, MainActivity::class.java))
            finishWithoutAnimation()
        }
    }

    inner class RestoreTask : AsyncTask<Void, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            findViewById<TextView>(ViewIds.statusText).text = resources.getString(R.string.lbl_restore_sync)
        }

        /**
         * Regenerates an image only for records whose target file is missing; with 10 records and
         * 3 missing files, 3 images are generated. This runs off the main thread, so it must not
         * touch views.
         */
        override fun doInBackground(vararg params: Void?): String? {
            results = dao.queryForAll()
            for (e in results!!) {
                if (!getTargetFile(e.imageName).exists()) {
                    generateBarcodeImage(e, e.imageName)
                }
            }
            return null
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            // Skips the delayed loading when the activity is already finishing, since the intent
            // would no longer be acted on.
            if (!isFinishing) {
                uiHandler.postDelayed(loadingRunnable, 2500)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = defaultPrefs
        // The locale is applied before setContentView so the inflated layout uses the stored
        // language, falling back to en_US.
        val langCode = prefs.getString("app_language", "en_US")
        setAppLocale(langCode!!)
        setContentView(R.layout.activity_splash)
        // Stored globally so barcode image generation elsewhere uses this density-dependent pixel
        // size.
        AppSettings.barcodeSize = resources.getDimension(R.dimen.barcode_size).toInt()
    }

    override fun onResume() {
        super.onResume()
        val prefs = defaultPrefs
        // Checked on every resume, not only on create, so returning to the screen repeats the
        // restore or intent handling.
        val isFromBackup = prefs.getBoolean("isFromBackup", false)
        if (isFromBackup) {
            RestoreTask().execute()
        } else {
            handleIntent()
        }
    }

    /**
     * Only ACTION_SEND with a MIME type leads anywhere other than normal navigation after 1.5
     * seconds.
     */
    private fun handleIntent() {

        DatabaseHelper.instance.getDao(QrCodeResult::class.java)
        val action = intent.action
        val type = intent.type


        if (Intent.ACTION_SEND == action && type != null) {
            // Shared images are passed on as a stream Uri to be scanned for barcodes.
            if (type.startsWith("image/")) {
                val imageUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as Uri
                processSharedContent(imageUri, false, "")
            } else if (type.startsWith("text/") && !type.startsWith("text/x-vcard") && action == Intent.ACTION_SEND) {

                val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
                // Missing or empty text falls through to normal navigation rather than creating an
                // empty code.
                if (sharedText != null && sharedText != "") {
                    processSharedContent(null, true, sharedText)
                } else {
                    navHandler.postDelayed(navigateRunnable, 1500)
                }
            } else if (type.startsWith("text/x-vcard") && Intent.ACTION_SEND == action) {
                // A shared contact card opens the creator in add-contact mode, with the card's Uri
                // as the intent data.
                val createIntent = Intent(this, CreateQRCodeActivity::class.java)
                createIntent.putExtra("name", getString(R.string.create_contact))
                createIntent.putExtra("rec", R.drawable.icn_add_contact)
                createIntent.putExtra("type", ResultType.ADD_CONTACT)
                createIntent.putExtra("is_from_splash", true)

                val contactUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as Uri
                createIntent.data = contactUri

                startActivity(createIntent)
            } else {
                navHandler.postDelayed(navigateRunnable, 1500)
            }
        } else {
            navHandler.postDelayed(navigateRunnable, 1500)
        }
    }

    /**
     * sharedText selects the path: true uses text and ignores imageUri, while false scans imageUri
     * and ignores text.
     */
    fun processSharedContent(imageUri: Uri?, sharedText: Boolean, text: String) {
        runTimePermission.requestPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ),
            object : PermissionHelper.PermissionListener {
                override fun onPermissionsGranted() {
                    try {
                        if (sharedText) {
                            val createIntent = Intent(this@SplashActivity, CreateQRCodeActivity::class.java)

                            if (text.startsWith("http://") || text.startsWith("https://")) {
                                createIntent.putExtra("name", getString(R.string.typ_url))
                                createIntent.putExtra("rec", R.drawable.icn_web_url)
                                createIntent.putExtra("type", ResultType.WEB)
                                createIntent.putExtra("value", text)
                                createIntent.putExtra("is_from_splash", true)
                            } else {
                                createIntent.putExtra("name", getString(R.string.typ_text))
                                createIntent.putExtra("rec", R.drawable.icn_copy)
                                createIntent.putExtra("type", ResultType.TEXT)
                                createIntent.putExtra("value", text)
                                createIntent.putExtra("is_from_splash", true)
                            }

                            startActivity(createIntent)
                            finish()
                        } else {
                            // Scanning continues in ScanImageTask, which then either opens the
                            // result and finishes or shows the error dialog.
                            ScanImageTask().execute(imageUri)
                        }
                    } catch (e: Exception) {
                    }
                }

                override fun onPermissionsDenied() {
                    // Denial asks again with the same arguments, so the prompt repeats until
                    // granted; for shared text imageUri stays null.
                    processSharedContent(imageUri, sharedText, text)
                }
            })
    }

    override fun onStop() {
        super.onStop()
        // Cancels pending navigation and loading so leaving the screen does not later open another
        // activity; onResume restores or handles the intent again.
        navHandler.removeCallbacks(navigateRunnable)
        uiHandler.removeCallbacks(loadingRunnable)
    }

    /**
     * Back is ignored so the splash cannot be dismissed while it is routing.
     */
    override fun onBackPressed() {}

    fun showErrorDialog(msg: String) {

        val builder = AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.app_name))
            setMessage(msg)
            // Pressing OK continues with normal navigation almost at once, so a failed scan still
            // leads to the terms or main screen.
            setPositiveButton(
                getString(R.string.ok)
            ) { dialog, which ->
                navHandler.postDelayed(navigateRunnable, 1)
                dialog.dismiss()
            }
        }

        builder.create().show()
    }

    /**
     * Detection runs in doInBackground and the result is handled on the main thread in
     * onPostExecute.
     */
    inner class ScanImageTask : AsyncTask<Uri, Void, SparseArray<Barcode>>() {
        private val dao: QrCodeResultDao = QrCodeResultDao()

        override fun onPreExecute() {
            super.onPreExecute()

        }

        override fun doInBackground(vararg uris: Uri): SparseArray<Barcode>? {
            try {
                // An ImageView is used to decode the Uri into a BitmapDrawable; an image that does
                // not decode to one gives null, shown as no barcode found.
                val imageView = ImageView(this@SplashActivity)
                imageView.setImageURI(uris[0])
                // If the image does not decode to a BitmapDrawable, returning null here leads to
                // the no-barcode dialog.
                val bitmap = (imageView.drawable as? BitmapDrawable)?.bitmap ?: return null
                val frame = Frame.Builder().setBitmap(bitmap).build()
                val detector = BarcodeDetector.Builder(this@SplashActivity).build()
                // The detector is released after detecting and before the result is returned.
                return detector.detect(frame).also { detector.release() }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(sparseArray: SparseArray<Barcode>?) {
            if (sparseArray != null && sparseArray.size() > 0) {
                // The loop runs once, so only the first detected barcode is used and any others
                // are ignored.
                for (i in 0 until 1) {
                    val barcode = sparseArray.valueAt(i)
                    var result: QrCodeResult? = null
                    var insertedRecord: QrCodeResult

                    val qrCodeResult =
                        QrCodeResult(null, barcode.format.toZxingFormat().toString(), Date(), createImageFileName(), barcode.rawValue, 0, 0)
                    // When insertRecord returns true, the result is filled, encoded, added and its
                    // image saved in the background. Otherwise the raw value is passed through
                    // encodeUrl before the stored record is looked up by it.
                    if (dao.insertRecord(qrCodeResult)) {
                        result = fillResultFromBarcode(barcode, qrCodeResult)
                        ScanUtils.encodeResult(result)
                        dao.add(result)
                        val imageName = result.imageName
                        SaveImageTask(barcode, imageName).execute()
                        insertedRecord = dao.findByRowData(result)
                    } else {
                        qrCodeResult.rowdata = ScanUtils.encodeUrl(qrCodeResult.rowdata)
                        insertedRecord = dao.findByRowData(qrCodeResult)
                    }

                    // Either branch yields a record whose id opens the detail screen, and then the
                    // splash finishes.
                    startActivity(
                        Intent(this@SplashActivity, ShowMessageActivity::class.java)
                            .putExtra("id", insertedRecord.id)
                    )
                    finish()
                }
            } else {
                // This branch covers both no detected barcode and a null result from the
                // background step.
                val msg = getString(R.string.alt_no_barcode_found)
                showErrorDialog(msg)
            }
            super.onPostExecute(sparseArray)
        }
    }

    /**
     * Writes the barcode's image under the given name off the main thread; nothing is done on
     * completion.
     */
    inner class SaveImageTask(private var barcode: Barcode, private var imageName: String) :
        AsyncTask<Void, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void?): String? {
            generateBarcodeImage(barcode, imageName)
            return null
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
        }
    }
}
