/*
 * Runs the main scanning screen: it asks for camera and storage permissions, builds a
 * MaterialBarcodeScanner sized to the preview, and sends each detection to a single-scan path or a
 * multi-scan path, depending on the "multiple_scan" preference. The single-scan path stores one
 * result and opens a message screen for it. The multi-scan path stores results as they come and
 * updates a count badge. Control runs onResume → setupMultiScanSwitch → startCamera → a posted
 * block → onScannerReady → startBarcodeScanning, while onPause and onDestroy release the camera
 * and sound player. The isPaused flag is shared by the lifecycle methods and the detection
 * callback, and it decides whether a detection is handled. The screen also runs the navigation
 * drawer, replays deep-link and tile actions once the camera starts, handles flexible in-app
 * updates and shows a delayed rating prompt.
 */
package com.evrivex.scannerapp

import aevias.com.codedetector.lib.BarcodeGraphic
import aevias.com.codedetector.lib.BarcodeGraphicTracker
import aevias.com.codedetector.lib.BarcodeTrackerFactory
import aevias.com.codedetector.lib.CameraSourcePreview
import aevias.com.codedetector.lib.GraphicOverlay
import aevias.com.codedetector.lib.MaterialBarcodeScanner
import aevias.com.codedetector.lib.MaterialBarcodeScannerBuilder
import aevias.com.codedetector.lib.SoundPlayer
import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evrivex.scannerapp.createcode.CreateCodeActivity
import com.evrivex.scannerapp.history.HistoryActivity
import com.evrivex.scannerapp.home.MultiBarcodeActivity
import com.evrivex.scannerapp.home.NavigationAdapter
import com.evrivex.scannerapp.imagepicker.ImagePicker
import com.evrivex.scannerapp.main.BarcodeResultActivity
import com.evrivex.scannerapp.pojo.NavigationDrawerModel
import com.evrivex.scannerapp.pojo.QrCodeResult
import com.evrivex.scannerapp.pojo.QrCodeResultDao
import com.evrivex.scannerapp.pro.R
import com.evrivex.scannerapp.settings.SettingsPreferencesActivity
import com.evrivex.scannerapp.showcode.ShowMessageActivity
import com.evrivex.scannerapp.barcode.ViewClickListener
import com.evrivex.scannerapp.barcode.PermissionHelper
import com.evrivex.scannerapp.barcode.PrefsHelper
import com.evrivex.scannerapp.barcode.ScanUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.gms.tasks.OnSuccessListener
import com.nex3z.notificationbadge.NotificationBadge
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BarcodeResultActivity(),
    View.OnClickListener, CompoundButton.OnCheckedChangeListener, InstallStateUpdatedListener {

    private var cameraPreview: CameraSourcePreview? = null
    private var graphicOverlay: GraphicOverlay<BarcodeGraphic>? = null
    private var soundPlayer: SoundPlayer? = null
    /**
     * When true, the detection listener ignores every barcode; it is set by onPause and by a
     * single scan, and cleared by onResume or by turning the multi-scan switch off.
     */
    private var isPaused = false
    /**
     * Null until setupMultiScanSwitch first runs; the detection listener and onCheckedChanged
     * dereference it with !!.
     */
    private var multiScanResults: MutableList<QrCodeResult>? = null
    private var navigationAdapter: NavigationAdapter? = null
    /**
     * The single-scan result that openMessageScreen passes on by id.
     */
    private var currentResult: QrCodeResult? = null
    private var isFromDeepLink = false
    private var isFromTiles = false
    /**
     * Preview size in pixels, captured in startCamera's posted block and passed to the scanner
     * builder.
     */
    private var overlayHeight = 0
    private var overlayWidth = 0
    private var appUpdateManager: AppUpdateManager? = null
    private var materialBarcodeScanner: MaterialBarcodeScanner? = null
    private var scannerBuilder: MaterialBarcodeScannerBuilder? = null
    private var barcodeDetector: BarcodeDetector? = null
    private val playServicesRequestCode = 9001
    private val resultDao = QrCodeResultDao()
    /**
     * Lets the leftover multi-scan rows be migrated only once per activity instance; later resumes
     * only re-query them.
     */
    private var isFirstLaunch = true
    private val handler = Handler()
    private val drawerItems = ArrayList<NavigationDrawerModel>()
    /**
     * Holds the deep-link host or the tile "type" extra; handlePendingAction acts only on
     * "create", "gallery" or "history".
     */
    private var pendingAction = ""
    private val updateRequestCode = 202
    /**
     * Posted one second after onResume and removed in onStop, so the rating dialog shows only
     * while the screen stays visible; the isFinishing check skips it if the activity is closing.
     */
    private val delayedRatingTask = Runnable {
        if (!isFinishing) {
            showRatingDialog()
        }
    }

    /**
     * Releases the preview and sound player and nulls both fields, so startCamera must look the
     * preview up again. It also resets the flash button.
     */
    private fun releaseCamera() {
        // Drops any sticky scanner event, so that a subscriber registering later does not get the
        // scanner that is being torn down.
        EventBus.getDefault().removeStickyEvent(MaterialBarcodeScanner::class.java)
        cameraPreview?.release()
        cameraPreview = null
        soundPlayer?.release()
        soundPlayer = null

        val flashOnButton = findViewById<ImageView>(ViewIds.ivFlash)
        // The tag holds 0 or 1 as set by onClick; when it is 1 (torch on), it goes back to 0 with
        // the flash-on icon, so the next tap takes the turnFlashOn branch again.
        if (Integer.parseInt(flashOnButton.tag.toString()) == 1) {
            findViewById<ImageView>(ViewIds.ivFlash)
                .setImageResource(R.drawable.ic_flash_on)
            findViewById<ImageView>(ViewIds.ivFlash).tag = 0
        }
    }

    /**
     * Runs generateBarcodeImage off the main thread for a stored result, writing to the result's
     * image name; the task always returns null and its pre and post hooks only call super.
     */
    inner class SaveBarcodeTask(private val barcode: Barcode, private val name: String) :
        AsyncTask<Void, Void, String?>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void?): String? {
            this@MainActivity.generateBarcodeImage(barcode, name)
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
        }
    }

    private fun openCreateCode() {
        startActivityWithoutAnimation(Intent(this, CreateCodeActivity::class.java))
    }

    /**
     * Called at the end of startCamera's posted block, so a deep-link or tile action opens only
     * after the scanner is built. Each flag is cleared before dispatch, so a later camera start
     * does not repeat the action; an unrecognised action does nothing.
     */
    private fun handlePendingAction() {
        if (isFromDeepLink) {
            isFromDeepLink = false
            when (pendingAction) {
                "create" -> openCreateCode()
                "gallery" -> openGallery()
                "history" -> openHistory()
            }
        }

        if (isFromTiles) {
            isFromTiles = false
            when (pendingAction) {
                "create" -> openCreateCode()
                "gallery" -> openGallery()
                "history" -> openHistory()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun turnFlashOff() {
        // Does nothing until onScannerReady has set scannerBuilder; an IOException from
        // applySettings is only logged, so the button icon may disagree with the real flash state.
        scannerBuilder?.let { builder ->
            val cameraSource = builder.getCameraSource()
            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
            try {
                cameraSource.applySettings()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun turnFlashOn() {
        scannerBuilder?.let { builder ->
            val cameraSource = builder.getCameraSource()
            // Torch mode keeps the light on continuously rather than firing it only at capture.
            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)
            try {
                cameraSource.applySettings()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Must run before the camera starts, because handlePendingAction reads the flags it sets. A
     * tile extra is read after the URI, so it overwrites pendingAction when both are present.
     */
    private fun readIntentExtras() {
        intent.let { intentData ->
            intentData.data?.let { uri ->
                isFromDeepLink = true
                // A missing host becomes the string "null", which matches no action branch.
                pendingAction = uri.host.toString()
            }

            intentData.extras?.let { extras ->
                if (extras.containsKey("is_from_tiles")) {
                    isFromTiles = extras.getBoolean("is_from_tiles")
                    // A missing "type" extra likewise becomes "null" and triggers nothing.
                    pendingAction = extras.getString("type").toString()
                }
            }
        }
    }

    private fun openHistory() {
        startActivityWithoutAnimation(Intent(this, HistoryActivity::class.java))
    }

    private fun showInAppUpdateSnackbar() {
        // Indefinite, so it stays until the user taps install, which calls completeUpdate on the
        // manager created in checkAppUpdate.
        Snackbar
            .make(findViewById<DrawerLayout>(ViewIds.drawerLayout), getString(R.string.lbl_in_app_ready), Snackbar.LENGTH_INDEFINITE)
            .setAction(getString(R.string.lbl_in_app_install)) {
                appUpdateManager!!.completeUpdate()
            }.apply {
                setActionTextColor(Color.RED)
                val snackView = view.findViewById<TextView>(R.id.snackbar_text)
                snackView.setTextColor(Color.YELLOW)
            }
            .show()
    }

    private fun openGallery() {
        // Opens the picker in folder mode for a single image, with a camera option in the picker.
        ImagePicker.with(this)
            .setTitle(getString(R.string.title_albums))
            .setToolbarColor("#067276")
            .setToolbarTextColor("#FFFFFF")
            .setStatusBarColor("#067276")
            .setToolbarIconColor("#FFFFFF")
            .setBackgroundColor("#FFFFFF")
            .setFolderMode(true)
            .setMultipleMode(false)
            .setShowCamera(true)
            .start()
    }

    private fun openMessageScreen() {
        val intent = Intent(this, ShowMessageActivity::class.java)
        // Assumes currentResult was set by the single-scan path, which assigns it before posting
        // this call.
        startActivity(intent.putExtra("id", currentResult!!.id))
    }

    /**
     * Builds the drawer entries in a fixed order, and the click handler's positions depend on that
     * order: 0 scan, 1 gallery, 2 create, 3 history, 4 settings, 5 share, 6 rating.
     */
    private fun setupNavigationDrawer() {
        drawerItems.clear()
        drawerItems.add(NavigationDrawerModel(resources.getString(R.string.lbl_menu_scan), R.drawable.menu_scan))
        drawerItems.add(NavigationDrawerModel(resources.getString(R.string.lbl_menu_gallery), R.drawable.menu_gallery))
        drawerItems.add(NavigationDrawerModel(resources.getString(R.string.lbl_create_code), R.drawable.menu_create))
        drawerItems.add(NavigationDrawerModel(resources.getString(R.string.lbl_menu_history), R.drawable.menu_history))
        drawerItems.add(NavigationDrawerModel(resources.getString(R.string.lbl_menu_settings), R.drawable.menu_settings))
        drawerItems.add(NavigationDrawerModel(resources.getString(R.string.lbl_menu_share), R.drawable.menu_share))
        drawerItems.add(NavigationDrawerModel(resources.getString(R.string.lbl_app_rating), R.drawable.menu_star))

        navigationAdapter = NavigationAdapter(this, drawerItems)

        findViewById<RecyclerView>(ViewIds.rvNavDrawer).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = navigationAdapter
            navigationAdapter!!.notifyDataSetChanged()

            navigationAdapter!!.clickDrawerListener = object : ViewClickListener {
                override fun onItemClick(position: Int, view: View) {
                    // Position 0 has no branch because the scanner is this screen, so it only
                    // closes the drawer.
                    when (position) {
                        1 -> openGallery()
                        2 -> openCreateCode()
                        3 -> openHistory()
                        4 -> {
                            Intent(this@MainActivity, SettingsPreferencesActivity::class.java).apply {
                                startActivity(this)
                            }
                        }
                        5 -> {
                            Intent().apply {
                                action = Intent.ACTION_SEND
                                // The shared text is the "check out" label, the app name and a
                                // store listing address built from this app's package name.
                                val shareBody = getString(R.string.lbl_check_out) + " " +
                                        getString(R.string.app_name) + "\nhttps://play.google.com/store/apps/details?id=" +
                                        applicationContext.packageName
                                putExtra(Intent.EXTRA_TEXT, shareBody)
                                type = "text/plain"
                                this@MainActivity.startActivity(Intent.createChooser(this, this@MainActivity.getString(R.string.lbl_menu_share)))
                            }
                        }
                        6 -> {
                            // The market scheme opens a store app when one is installed; if none
                            // handles it, ActivityNotFoundException falls back to the web listing.
                            try {
                                startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=$packageName")))
                            } catch (e: ActivityNotFoundException) {
                                startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                            }
                        }
                    }
                    closeDrawer()
                }
            }
        }
    }

    private fun setupToolbar() {
        // Must run before setupUi, because setupDrawerToggle dereferences supportActionBar with
        // !!.
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar!!.title = ""
    }

    /**
     * A Play Services error dialog is shown, yet setup goes on; scannerBuilder, barcodeDetector and
     * cameraPreview must already be set, which onScannerReady and startCamera ensure.
     */
    private fun startBarcodeScanning() {
        // The sound id preference defaults to R.raw.default_0; the same lookup is repeated at play
        // time, so a changed preference takes effect on the next detection.
        soundPlayer = SoundPlayer(this, this.defaultPrefs.getInt("selected_sound_id", R.raw.default_0))
        val resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext)
        if (resultCode != ConnectionResult.SUCCESS) {
            val dialog = GoogleApiAvailability.getInstance()
                .getErrorDialog(this, resultCode, playServicesRequestCode)
            dialog?.show()
        }

        // Called by the detector's trackers for each barcode.
        val barcodeHandler = object : BarcodeGraphicTracker.BarcodeUpdateListener {
            override fun onBarcodeDetected(barcode: Barcode) {
                // Covers both modes: a single scan sets isPaused itself, so later detections are
                // dropped until onResume or until the multi-scan switch is turned off.
                if (!isPaused) {
                    if (this@MainActivity.defaultPrefs.getBoolean("play_sound", false)) {
                        soundPlayer!!.play(this@MainActivity.defaultPrefs.getInt("selected_sound_id", R.raw.default_0))
                    }

                    if (this@MainActivity.defaultPrefs.getBoolean("vibrate", false)) {
                        vibrate()
                    }

                    // Multi-scan rows are created with the flag set to 1, which is what
                    // queryForMultipleScan and the badge count rely on.
                    if (defaultPrefs.getBoolean("multiple_scan", false)) {
                        val result = QrCodeResult(
                            null,
                            barcode.format.toZxingFormat().toString(),
                            Date(),
                            createImageFileName(),
                            barcode.rawValue,
                            1,
                            0
                        )
                        // Only when insertMultipleRecord returns true is the result filled from
                        // the barcode, encoded, stored, given an image and counted; otherwise the
                        // detection is dropped silently.
                        if (resultDao.insertMultipleRecord(result)) {
                            val filledResult = fillResultFromBarcode(barcode, result)
                            ScanUtils.encodeResult(filledResult)
                            resultDao.add(filledResult)

                            SaveBarcodeTask(barcode, filledResult.imageName).execute()

                            // The list must be non-null here, which setupMultiScanSwitch ensures
                            // before the camera starts.
                            multiScanResults!!.add(filledResult)
                            // The badge and panel are updated through a view post, which runs on
                            // the UI thread; the detection callback itself is not assumed to run
                            // there.
                            graphicOverlay!!.postDelayed({
                                findViewById<NotificationBadge>(ViewIds.barcodeCountBadge).setNumber(multiScanResults!!.size)
                                if (multiScanResults!!.size >= 1) {
                                    findViewById<FrameLayout>(ViewIds.flCount).visibility = View.VISIBLE
                                } else {
                                    findViewById<FrameLayout>(ViewIds.flCount).visibility = View.GONE
                                }
                            }, 50)
                        }
                    } else {
                        // Set first, so detections that arrive while this one is being stored and
                        // the message screen opens are ignored.
                        isPaused = true
                        currentResult = QrCodeResult(
                            null,
                            barcode.format.toZxingFormat().toString(),
                            Date(),
                            createImageFileName(),
                            barcode.rawValue,
                            0,
                            0
                        )
                        // A true return leads to storing a new row. A false return reuses the
                        // stored row instead, encoding rowdata first so findByRowData compares
                        // against the encoded form that encodeResult stores.
                        if (resultDao.insertRecord(currentResult!!)) {
                            currentResult = fillResultFromBarcode(barcode, currentResult!!)
                            ScanUtils.encodeResult(currentResult!!)
                            resultDao.add(currentResult!!)
                            SaveBarcodeTask(barcode, currentResult!!.imageName).execute()
                            // findByRowData throws when no row matches, so the row just added must
                            // be retrievable here or this throws on the detector callback.
                            currentResult = resultDao.findByRowData(currentResult!!)
                        } else {
                            currentResult!!.rowdata =
                                ScanUtils.encodeUrl(currentResult!!.rowdata)
                            currentResult = resultDao.findByRowData(currentResult!!)
                        }
                        // Posted as sticky, so a subscriber that registers later, such as the
                        // opened screen, still receives this barcode.
                        EventBus.getDefault().postSticky(barcode)
                        refreshBarcodeSquare()

                        if (defaultPrefs.getBoolean("copy_to_clipboard", false)) {
                            this@MainActivity.copyToClipboard(barcode.displayValue)
                        }

                        // Posted on the overlay so the message screen opens on the UI thread,
                        // after currentResult holds the stored row.
                        graphicOverlay!!.postDelayed({
                            openMessageScreen()
                        }, 50)
                    }
                }
            }
        }
        // MultiProcessor gives each detected barcode its own tracker from this factory, and each
        // tracker draws on the overlay in the builder's tracker colour and reports to
        // barcodeHandler.
        val barcodeFactory = BarcodeTrackerFactory(graphicOverlay, barcodeHandler, scannerBuilder!!.getTrackerColor())
        barcodeDetector!!.setProcessor(MultiProcessor.Builder(barcodeFactory).build())
        val source = scannerBuilder!!.getCameraSource()
        if (source != null) {
            try {
                // On an IOException the camera source is released and the preview stays empty;
                // nothing is retried until the next startCamera.
                cameraPreview!!.start(source, graphicOverlay)
            } catch (e: IOException) {
                source.release()
            }
        }
    }

    /**
     * Unlocks the drawer so it can also be swiped open, and hides the VIP action layout.
     */
    private fun setupUi() {
        setupDrawerToggle()
        setupNavigationDrawer()
        findViewById<DrawerLayout>(ViewIds.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        val actionLayout = findViewById<LinearLayout>(ViewIds.layVIP)
        actionLayout.visibility = View.GONE
    }

    private fun refreshBarcodeSquare() {
        // Changes the scan square's image only in scanner mode 2; runOnUiThread is needed because
        // this runs from the detection callback.
        if (scannerBuilder != null && scannerBuilder!!.getScannerMode() == 2) {
            val icon = findViewById<ImageView>(R.id.barcode_square)
            runOnUiThread { icon.setImageResource(scannerBuilder!!.getTrackerResourceId()) }
        }
    }

    /**
     * Tidies multi-scan rows left from an earlier session. A row whose decoded rowdata inserts as
     * a new record keeps its row but has its multi-scan flag cleared; a row that is already stored
     * is deleted as a duplicate. For example, three leftover rows with one already stored give two
     * updates and one delete. The list is then re-queried for the badge.
     */
    fun loadMultiScanResults() {
        multiScanResults = resultDao.queryForMultipleScan()
        for (qrResult in multiScanResults!!) {
            if (resultDao.insertRecord(qrResult.copy(rowdata = ScanUtils.decodeUrl(qrResult.rowdata)))) {
                qrResult.isMultiScan = 0
                resultDao.update(qrResult)
            } else {
                resultDao.delete(qrResult)
            }
        }
        multiScanResults = resultDao.queryForMultipleScan()
        findViewById<NotificationBadge>(ViewIds.barcodeCountBadge).setNumber(multiScanResults!!.size)
    }

    fun getUpdateRequestCode(): Int {
        return updateRequestCode
    }

    fun getOverlayHeight(): Int {
        return overlayHeight
    }

    fun getOverlayWidth(): Int {
        return overlayWidth
    }

    fun closeDrawer() {
        if (findViewById<DrawerLayout>(ViewIds.drawerLayout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
        }
    }

    /**
     * Runs on every onResume. The first call migrates leftover rows, and later calls only refresh
     * the list and badge.
     */
    fun setupMultiScanSwitch() {
        if (!isFirstLaunch) {
            multiScanResults = resultDao.queryForMultipleScan()
            findViewById<NotificationBadge>(ViewIds.barcodeCountBadge)
                .setNumber(multiScanResults!!.size)
        } else {
            loadMultiScanResults()
            isFirstLaunch = false
        }

        // The camera starts here whenever all three permissions are held, also on the resume that
        // follows the permission dialog; the grant callback starts it only on a resumed screen.
        if (runTimePermission.checkPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))) {
            startCamera()
        }

        // On the first call no listener is attached yet, so restoring the saved state does not
        // fire onCheckedChanged. On later calls the earlier listener is still attached, and it
        // fires only if the stored value differs from the switch.
        findViewById<SwitchCompat>(ViewIds.swMultiple).isChecked = defaultPrefs.getBoolean("multiple_scan", false)
        findViewById<SwitchCompat>(ViewIds.swMultiple).setOnCheckedChangeListener(this)
        findViewById<FrameLayout>(ViewIds.flCount).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.ivFlash).setOnClickListener(this)
    }

    /**
     * Registers this activity for install-state updates before asking for update info, so a
     * download finished by the flexible flow reaches onStateUpdate. Any exception from the flow is
     * only logged.
     */
    fun checkAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this).apply {
            registerListener(this@MainActivity)
            appUpdateInfo.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo> {
                override fun onSuccess(info: AppUpdateInfo) {
                    try {
                        // An available update starts the flexible update flow; a downloaded one
                        // only needs the install prompt.
                        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            appUpdateManager!!.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, this@MainActivity, getUpdateRequestCode())
                        } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
                            showInAppUpdateSnackbar()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    /**
     * Sticky, main-thread subscriber, and also called directly from startCamera. The three fields
     * must be set before startBarcodeScanning, which dereferences them with !!.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onScannerReady(materialBarcodeScanner: MaterialBarcodeScanner) {
        this.materialBarcodeScanner = materialBarcodeScanner
        scannerBuilder = materialBarcodeScanner.getBuilder()
        barcodeDetector = materialBarcodeScanner.getBuilder().getBarcodeDetector()
        startBarcodeScanning()
    }

    /**
     * A finished download shows the install prompt; after installation the listener is removed,
     * since no more states are needed.
     */
    override fun onStateUpdate(state: InstallState) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showInAppUpdateSnackbar()
        } else if (state.installStatus() == InstallStatus.INSTALLED) {
            appUpdateManager!!.unregisterListener(this)
        }
    }

    /**
     * The same three permissions are checked in setupMultiScanSwitch, so a grant that arrives
     * while the screen is not resumed is picked up on the next resume.
     */
    fun requestCameraPermission() {
        runTimePermission.requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            object : PermissionHelper.PermissionListener {
                override fun onPermissionsDenied() {
                    // The camera stays off; onResume starts it once the permissions are held.
                }

                override fun onPermissionsGranted() {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        startCamera()
                    }
                }
            })
    }

    /**
     * Replaces the up arrow with the menu icon and makes the navigation tap open the drawer, but
     * never close it; closing goes through closeDrawer or the drawer itself.
     */
    fun setupDrawerToggle() {
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.menu_icon)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            if (!findViewById<DrawerLayout>(ViewIds.drawerLayout).isDrawerOpen(GravityCompat.START)) {
                findViewById<DrawerLayout>(ViewIds.drawerLayout).openDrawer(GravityCompat.START)
            }
        }
    }

    fun setOverlayHeight(value: Int) {
        overlayHeight = value
    }

    fun setOverlayWidth(value: Int) {
        overlayWidth = value
    }

    /**
     * The preference is written and then read back, so the panel shows only when multi-scan is on
     * and at least one result exists. Turning multi-scan off also clears isPaused, which lets a
     * paused single scan detect again.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (buttonView == findViewById<SwitchCompat>(ViewIds.swMultiple)) {
            PrefsHelper.putPreference(defaultPrefs, "multiple_scan", isChecked)
            if (defaultPrefs.getBoolean("multiple_scan", false) && multiScanResults!!.size >= 1) {
                findViewById<FrameLayout>(ViewIds.flCount).visibility = View.VISIBLE
            } else {
                findViewById<FrameLayout>(ViewIds.flCount).visibility = View.GONE
                isPaused = false
            }
        }
    }

    /**
     * The count panel opens the multi-barcode list. The flash button toggles its tag between 0 and
     * 1, showing the icon for the next action: tag 1 means torch on, with the flash-off icon.
     */
    override fun onClick(v: View?) {
        if (v == findViewById<FrameLayout>(ViewIds.flCount)) {
            startActivityWithoutAnimation(Intent(this, MultiBarcodeActivity::class.java))
        } else if (v == findViewById<ImageView>(ViewIds.ivFlash)) {
            if (Integer.parseInt(findViewById<ImageView>(ViewIds.ivFlash).tag.toString()) == 0) {
                findViewById<ImageView>(ViewIds.ivFlash).setImageResource(R.drawable.ic_flash_off)
                findViewById<ImageView>(ViewIds.ivFlash).tag = 1
                turnFlashOn()
            } else {
                findViewById<ImageView>(ViewIds.ivFlash).setImageResource(R.drawable.ic_flash_on)
                findViewById<ImageView>(ViewIds.ivFlash).tag = 0
                turnFlashOff()
            }
        }
    }

    /**
     * The overlay and preview are looked up before EventBus registration because a sticky scanner
     * event, if present, is delivered on register and goes straight into startBarcodeScanning. The
     * intent extras are read before the camera can start, and the permission request comes after
     * the UI is set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<BottomNavigationView>(ViewIds.bottomNavigation).visibility = View.GONE
        setupToolbar()
        graphicOverlay = findViewById<GraphicOverlay<BarcodeGraphic>>(R.id.graphicOverlay)
        cameraPreview = findViewById<CameraSourcePreview>(R.id.preview)
        EventBus.getDefault().register(this)
        // Posts this activity as a sticky event, so any subscriber for MainActivity gets it even
        // if it registers later; onDestroy removes it.
        EventBus.getDefault().postSticky(this)
        setupUi()
        readIntentExtras()
        requestCameraPermission()
        checkAppUpdate()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseCamera()
        EventBus.getDefault().unregister(this)
        EventBus.getDefault().removeStickyEvent(this)
        appUpdateManager?.unregisterListener(this)
    }

    /**
     * isPaused is set before the camera is released, so any detection that arrives during teardown
     * is ignored.
     */
    override fun onPause() {
        super.onPause()
        isPaused = true
        releaseCamera()
    }

    override fun onResume() {
        super.onResume()

        // The bottom navigation is hidden in onCreate, but its items are still made non-checkable
        // after layout so none shows as selected.
        findViewById<BottomNavigationView>(ViewIds.bottomNavigation).apply {
            post {
                for (i in 0 until menu.size()) {
                    menu.getItem(i).isCheckable = false
                }
            }
        }

        // Cleared before setupMultiScanSwitch can restart the camera, so detections from the new
        // scanner are handled.
        isPaused = false
        setupMultiScanSwitch()

        // The prompt is scheduled only for users who have not submitted a rating and whose stored
        // open count is at least 4; for example, a count of 4 shows it after 1000 ms, while 3
        // shows nothing.
        if (!defaultPrefs.getBoolean("rating_user_submitted", false)) {
            val openCount = defaultPrefs.getInt("rating_user_open_count_new", 0)
            if (openCount >= 4) {
                handler.postDelayed(delayedRatingTask, 1000)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(delayedRatingTask)
    }

    /**
     * Looks the preview up again because releaseCamera nulls the field. Its work is posted so it
     * runs after layout, when the preview's height and width are known and can size the scanner.
     */
    fun startCamera() {
        cameraPreview = findViewById<CameraSourcePreview>(R.id.preview)
        cameraPreview?.post {
            val preview = cameraPreview
            if (preview != null) {
                setOverlayHeight(preview.height)
                setOverlayWidth(preview.width)
                val scanner = MaterialBarcodeScannerBuilder()
                    .withActivity(this)
                    .withAutoFocus(true)
                    .withCenterTracker(true)
                    .withBackCamera()
                    .withBleepEnabled()
                    .withText("")
                    .withSize(getOverlayWidth(), getOverlayHeight())
                    // results are delivered through the barcode tracker listener instead
                    .withResultListener(MaterialBarcodeScanner.OnResultListener { })
                    .build()
                // Called directly rather than through EventBus, so scanning starts as soon as the
                // builder is ready.
                onScannerReady(scanner)
                handlePendingAction()
            }
        }
    }
}
