/*
 * Lets the user pick images from the device's media store, scans the picked images for barcodes,
 * stores each accepted result and opens a screen to show it. onCreate reads the picker config from
 * the intent, binds the views, builds the adapter and presenter, wires the toolbar and then asks
 * for storage permission. A grant reloads the images through the presenter, and the loaded images
 * or folders are handed to the adapter in onImagesLoaded. While the activity is started, a content
 * observer reloads the list whenever the media store's images change. A submitted selection of one
 * image goes to SingleScanTask and of several to MultiScanTask; both decode the images, run a
 * barcode detector off the main thread and write records through qrCodeDao.
 */
package com.evrivex.scannerapp.imagepicker

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.database.ContentObserver
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.SparseArray
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import lib.imagepicker.core.helper.AppSettingsHelper
import lib.imagepicker.core.helper.ImagePickerSettings
import lib.imagepicker.core.listener.BackPressListener
import lib.imagepicker.core.listener.FolderClickListener
import lib.imagepicker.core.listener.ItemLongClickListener
import lib.imagepicker.core.listener.SelectionChangeListener
import lib.imagepicker.core.model.ImageFolder
import lib.imagepicker.core.model.ImageItem
import lib.imagepicker.core.model.ImagePickerConfig
import lib.imagepicker.core.ui.picker.ImageDataSource
import lib.imagepicker.core.ui.picker.ImageListAdapter
import lib.imagepicker.core.ui.picker.ImagePickerPresenter
import lib.imagepicker.core.ui.picker.ImagePickerView

import com.evrivex.scannerapp.barcode.PermissionHelper
import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.home.MultiBarcodeActivity
import com.evrivex.scannerapp.main.BarcodeResultActivity
import com.evrivex.scannerapp.pojo.QrCodeResult
import com.evrivex.scannerapp.pojo.QrCodeResultDao
import com.evrivex.scannerapp.pro.R
import com.evrivex.scannerapp.showcode.ShowMessageActivity
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.nguyenhoanglam.imagepicker.widget.ImagePickerToolbar
import com.nguyenhoanglam.imagepicker.widget.ProgressWheel
import com.nguyenhoanglam.imagepicker.widget.SnackBarView

import dmax.dialog.SpotsDialog

import java.io.File
import java.io.IOException
import java.util.Date

class ImagePickerActivity : BarcodeResultActivity(), ImagePickerView {

    private var toolbar: ImagePickerToolbar? = null
    /**
     * Readable from outside but assigned only in setupAdapter, so every method that dereferences
     * it with !! must run after onCreate has built it.
     */
    var imageAdapter: ImageListAdapter? = null
        private set
    private var recyclerView: RecyclerView? = null
    private var progressWheel: ProgressWheel? = null
    private var emptyLayout: View? = null
    var snackBar: SnackBarView? = null
        private set
    /**
     * Read from the intent extra in onCreate. bindViews, setupToolbar, reloadImages and the
     * selection listener all dereference it, so it must be set before any of them run.
     */
    var config: ImagePickerConfig? = null
        private set
    /**
     * Created in onStart and dropped in onDestroy after its queued callbacks are removed. The
     * content observer delivers its changes through it.
     */
    private var handler: Handler? = null
    private var contentObserver: ContentObserver? = null
    private var presenter: ImagePickerPresenter? = null
    private val qrCodeDao = QrCodeResultDao()
    private val settings: ImagePickerSettings = ImagePickerSettings.getInstance()

    /**
     * bindViews assigns the layout_empty view to the same field, so a view set before bindViews is
     * replaced. The view set last is the one that showEmptyState and showLoading toggle.
     */
    fun setEmptyLayout(view: View?) {
        emptyLayout = view
    }

    /**
     * Called from onCreate and again from onRestart, so returning from the app settings screen
     * asks once more. A grant loads the images. A denial leaves the list unloaded and shows a
     * snackbar whose action opens the app settings.
     */
    private fun requestStoragePermission() {

        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        runTimePermission.requestPermissions(permissions, object :
            PermissionHelper.PermissionListener {
            override fun onPermissionsGranted() {
                reloadImages()
            }

            override fun onPermissionsDenied() {
                snackBar!!.show(
                    R.string.imagepicker_msg_no_write_external_storage_permission,
                    object : View.OnClickListener {
                        override fun onClick(view: View) {
                            AppSettingsHelper.openAppSettings(this@ImagePickerActivity)
                        }
                    })
            }
        })
    }

    private fun requestCameraPermission() {
        // Only a denial has an effect: it shows a snackbar with a settings action. A grant does
        // nothing further in this class.
        runTimePermission.requestPermissions(
            arrayOf(Manifest.permission.CAMERA),
            object : PermissionHelper.PermissionListener {
                override fun onPermissionsDenied() {
                    snackBar!!.show(R.string.imagepicker_msg_no_camera_permission, object : View.OnClickListener {
                        override fun onClick(view: View) {
                            AppSettingsHelper.openAppSettings(this@ImagePickerActivity)
                        }
                    })
                }

                override fun onPermissionsGranted() {}
            })
    }

    private fun reloadImages() {
        // Any load still running is cancelled before a new one starts in folder or flat mode, as
        // the config says. Both the storage permission grant and the content observer lead here.
        presenter!!.cancelLoading()
        presenter!!.loadImages(config!!.isFolderMode())
    }

    private fun updateToolbar() {
        toolbar!!.setTitle(imageAdapter!!.title())
        // The done button is hidden while folders are listed and shown while images are listed.
        toolbar!!.showDoneButton(!imageAdapter!!.isFolderMode())
    }

    private fun submitSelection() {
        presenter!!.submit(imageAdapter!!.selectedImages())
    }

    override fun onImagesPicked(images: List<ImageItem>) {
        // The list must hold at least one image, because the single branch reads images[0].
        // Several images go to MultiScanTask, which takes them in its constructor and runs with no
        // arguments. One image goes to SingleScanTask by its path.
        if (images.size > 1) {
            val task = MultiScanTask(images)
            task.execute()
        } else {
            val task = SingleScanTask()
            task.execute(images[0].path)
        }
    }

    override fun onError(e: Throwable?) {
        // A NullPointerException is reported as images that don't exist. Any other error, or a
        // null one, gets the unknown-error text.
        var msg = getString(R.string.imagepicker_error_unknown)
        if (e != null) {
            if (e is NullPointerException) {
                msg = getString(R.string.imagepicker_error_images_not_exist)
            }
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showEmptyState() {
        progressWheel!!.visibility = View.GONE
        recyclerView!!.visibility = View.GONE
        emptyLayout!!.visibility = View.VISIBLE
    }

    override fun showLoading(isLoading: Boolean) {
        // Loading and the list swap visibility, and the empty layout is hidden in both cases. In
        // this class, only showEmptyState shows it.
        progressWheel!!.visibility = if (isLoading) View.VISIBLE else View.GONE
        recyclerView!!.visibility = if (isLoading) View.GONE else View.VISIBLE
        emptyLayout!!.visibility = View.GONE
    }

    override fun onImagesLoaded(images: List<ImageItem>, folders: List<ImageFolder>) {
        // Folder mode lists the folders first and reaches their images through
        // folderClickListener. Otherwise every image is shown under the config's image title.
        if (config!!.isFolderMode()) {
            showFolders(folders)
        } else {
            showImages(images, config!!.imageTitle())
        }
    }

    private fun showFolders(folders: List<ImageFolder>) {
        imageAdapter!!.setFolders(folders)
        updateToolbar()
    }

    private fun showImages(images: List<ImageItem>, title: String) {
        imageAdapter!!.setImages(images, title)
        updateToolbar()
    }

    private fun setupAdapter() {
        // The adapter is built with the current orientation, and onConfigurationChanged passes
        // later orientations on to it.
        imageAdapter = ImageListAdapter(recyclerView, config, resources.configuration.orientation)
        imageAdapter!!.setListeners(itemLongClickListener, folderClickListener)
        imageAdapter!!.setSelectionListener(object : SelectionChangeListener {
            override fun onSelectionChanged(selectedImages: List<ImageItem>) {
                updateToolbar()
                // A non-empty selection is submitted at once only when the config asks for
                // auto-submit; otherwise the done button submits it.
                if (config!!.isAutoSubmit() && !selectedImages.isEmpty()) {
                    submitSelection()
                }
            }
        })

        // The presenter is attached to this activity as its view. onDestroy cancels and destroys
        // it.
        val dataSource = ImageDataSource(this)
        presenter = ImagePickerPresenter(dataSource)
        presenter!!.attach(this)
    }

    private fun setupToolbar() {
        toolbar!!.config(config)
        toolbar!!.setOnBackClickListener(backClickListener)
        toolbar!!.setOnCameraClickListener(cameraClickListener)
        toolbar!!.setOnDoneClickListener(doneClickListener)
    }

    fun bindViews() {
        // Uses config, so onCreate must have read the intent first. The status bar color is set
        // only on Lollipop and later.
        toolbar = findViewById(R.id.toolbar)
        recyclerView = findViewById(R.id.recyclerView)
        progressWheel = findViewById(R.id.progressWheel)
        emptyLayout = findViewById(R.id.layout_empty)
        snackBar = findViewById(R.id.snackbar)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.statusBarColor =
            config!!.statusBarColor()

        progressWheel!!.setBarColor(config!!.progressColor())

        findViewById<View>(R.id.container).setBackgroundColor(config!!.backgroundColor())
    }

    private val itemLongClickListener = object : ItemLongClickListener {
        override fun onItemLongClick(view: View, position: Int, isPreview: Boolean): Boolean {
            // Returns whether the adapter is currently selecting, and does nothing else.
            return imageAdapter!!.isSelecting()
        }
    }

    private val folderClickListener = object : FolderClickListener {
        override fun onFolderClick(folder: ImageFolder) {
            // Opens the folder's images in the same adapter, titled with the folder name, so a
            // later back press goes to the adapter first.
            showImages(folder.images, folder.folderName)
        }
    }

    private val backClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            onBackPressed()
        }
    }

    private val cameraClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            requestCameraPermission()
        }
    }

    private val doneClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            submitSelection()
        }
    }

    override fun onBackPressed() {
        // The adapter decides what a back press does. onCancel means it handled the press itself,
        // so only the toolbar is refreshed. onExit ends the picker with RESULT_CANCELED.
        imageAdapter!!.handleBackPress(object : BackPressListener {
            override fun onCancel() {
                updateToolbar()
            }

            override fun onExit() {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        imageAdapter!!.setOrientation(newConfig.orientation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an intent, the activity finishes before any view is set up. The config extra
        // must be present, because the lines below dereference it.
        val intent = intent ?: run {
            finish()
            return
        }
        config = intent.getParcelableExtra<ImagePickerConfig>("ImagePickerConfig")

        if (config!!.isKeepScreenOn()) window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        setContentView(R.layout.imagepicker_activity_picker)

        // Order matters here. bindViews needs the layout set just above, setupAdapter needs the
        // recycler view, and setupToolbar needs the toolbar view. The permission request comes
        // last because a grant loads images into the adapter and updates the toolbar.
        bindViews()
        setupAdapter()
        setupToolbar()
        requestStoragePermission()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops the presenter, removes the media observer and clears the handler's queued
        // callbacks, so no reload runs after the activity is gone.
        if (presenter != null) {
            presenter!!.cancelLoading()
            presenter!!.destroy()
        }

        if (contentObserver != null) {
            contentResolver.unregisterContentObserver(contentObserver!!)
            contentObserver = null
        }

        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
            handler = null
        }
    }

    override fun onRestart() {
        super.onRestart()
        requestStoragePermission()
    }

    override fun onStart() {
        super.onStart()
        // Handler() binds to the looper of the calling thread, here the main thread, so onChange
        // and the reload it starts run there.
        if (handler == null) handler = Handler()
        // The observer of the previous start is dropped, so only one reloads the images.
        contentObserver?.let { contentResolver.unregisterContentObserver(it) }

        contentObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                reloadImages()
            }
        }
        // The second argument is false, so changes to URIs below the images URI are not reported.
        contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            false,
            contentObserver as ContentObserver
        )
    }

    /**
     * Assigned in MultiScanTask.onPreExecute and dismissed in its showResult. Reading it before a
     * multi scan has started throws.
     */
    lateinit var dialog: AlertDialog

    /**
     * Scans one image, given as a file path, and shows the first barcode found. The barcode is
     * saved as a new record only when the DAO accepts it.
     */
    inner class SingleScanTask : AsyncTask<String, Void, SparseArray<Barcode>>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * Returns null when the image can't be read, and onPostExecute treats that the same as
         * finding no barcode. A detector is built and released on each call.
         */
        override fun doInBackground(vararg params: String): SparseArray<Barcode>? {
            var barcodes: SparseArray<Barcode>? = null
            val file = File(params[0])
            try {
                val photo = MediaStore.Images.Media.getBitmap(contentResolver, Uri.fromFile(file))
                // Create the Frame from the bitmap
                val frame = Frame.Builder()
                    .setBitmap(photo)
                    .build()
                // Detect the barcode
                val barcodeDetector = BarcodeDetector.Builder(this@ImagePickerActivity).build()
                barcodes = barcodeDetector.detect(frame)
                barcodeDetector.release()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return barcodes
        }

        override fun onPostExecute(barcodes: SparseArray<Barcode>?) {
            if (barcodes != null && barcodes.size() > 0) {
                // Only the first entry of the array is used, so any further barcodes in the same
                // image are ignored.
                val thisCode = barcodes.valueAt(0)
                val tempQR = QrCodeResult(
                    null,
                    thisCode.format.toZxingFormat().toString(),
                    Date(),
                    createImageFileName(),
                    thisCode.rawValue, 0, 0
                )
                var lastQrCode: QrCodeResult

                // When insertRecord returns false, nothing is stored or saved as an image. The
                // record shown is found by findByRowData, using the raw value after URL encoding.
                if (qrCodeDao.insertRecord(tempQR)) {
                    val result = fillResultFromBarcode(thisCode, tempQR)
                    ScanUtils.encodeResult(result)
                    qrCodeDao.add(result)
                    // The barcode image is written on a separate task, and the result screen is
                    // opened without waiting for it.
                    SaveBarcodeTask(thisCode, result.imageName).execute()
                    // Throws if findByRowData finds no record for the saved result.
                    lastQrCode = qrCodeDao.findByRowData(result)

                } else {
                    tempQR.rowdata = ScanUtils.encodeUrl(tempQR.rowdata)
                    lastQrCode = qrCodeDao.findByRowData(tempQR)
                }
                startActivity(
                    Intent(this@ImagePickerActivity,
                        ShowMessageActivity::class.java)
                        .putExtra("id", lastQrCode.id))

                // A successful scan leaves the picker. When no barcode is found, the picker stays
                // open and only a toast is shown.
                finish()
            } else {
                showToast(getString(R.string.alt_no_barcode_found))
            }
            super.onPostExecute(barcodes)
        }
    }

    /**
     * Renders the barcode image named by imageName in the background and returns nothing. Its pre-
     * and post-execute steps only call the base class.
     */
    inner class SaveBarcodeTask(private val barcode: Barcode, private val imageName: String) :
        AsyncTask<Void, Void, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void?): String? {
            generateBarcodeImage(barcode, imageName)
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class MultiScanTask(images: List<ImageItem>) : AsyncTask<String, Void, Int>() {
        private var images: ArrayList<ImageItem> = ArrayList()

        init {
            // The list passed in must be an ArrayList, or this cast throws.
            this.images = images as ArrayList<ImageItem>
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // The wait dialog is stored in the activity's dialog field so that showResult can
            // dismiss it.
            dialog = SpotsDialog.Builder()
                .setContext(this@ImagePickerActivity)
                .setMessage(resources.getString(R.string.lbl_please_wait))
                .build()
            dialog.show()
        }

        override fun doInBackground(vararg params: String?): Int {
            val barcodes: ArrayList<SparseArray<Barcode>> = ArrayList()
            // Images that fail to load are skipped, so barcodes holds one array per readable
            // image, not one per picked image.
            for (i in 0..images.size - 1) {
                val file = File(images[i].path)
                try {
                    val photo =
                        MediaStore.Images.Media.getBitmap(contentResolver, Uri.fromFile(file))
                    // Create the Frame from the bitmap
                    val frame = Frame.Builder()
                        .setBitmap(photo)
                        .build()
                    // Detect the barcode
                    val barcodeDetector: BarcodeDetector =
                        BarcodeDetector.Builder(this@ImagePickerActivity).build()
                    barcodes.add(barcodeDetector.detect(frame))
                    barcodeDetector.release()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            var savedCount = 0
            // -1 when nothing was saved, the record id when only one barcode was saved, 2 otherwise
            var outcome = -1
            // Example: two readable images hold one and two barcodes, and all three are accepted.
            // The first save sets outcome to that record's id, and the next two set it to 2. If
            // only the first were accepted, outcome would stay that id.
            for (imageIndex in 0..barcodes.size - 1) {
                for (codeIndex in 0..barcodes[imageIndex].size() - 1) {
                    val thisCode = barcodes[imageIndex].valueAt(codeIndex)
                    val tempQR = QrCodeResult(
                        null,
                        thisCode.format.toZxingFormat().toString(),
                        Date(),
                        createImageFileName(),
                        thisCode.rawValue, 1, 1
                    )

                    // Records the DAO refuses are skipped and leave outcome unchanged. The image
                    // is generated inline because this loop already runs off the main thread.
                    if (qrCodeDao.insertMultipleRecord(tempQR)) {
                        val result = fillResultFromBarcode(thisCode, tempQR)
                        ScanUtils.encodeResult(result)
                        qrCodeDao.add(result)
                        generateBarcodeImage(thisCode, result.imageName)
                        outcome = if (savedCount == 0) {
                            qrCodeDao.findByRowData(result).id!!
                        } else {
                            2
                        }
                        savedCount++
                    }
                    try {
                        // Each barcode, saved or not, adds a 500 ms pause, so four barcodes take
                        // at least two seconds here.
                        Thread.sleep(500)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }
            return outcome
        }

        override fun onPostExecute(result: Int) {
            showResult(result)
        }

        private fun showResult(outcome: Int) {
            // The dialog is dismissed before any branch, so it does not stay up whatever the
            // outcome.
            if (dialog.isShowing) dialog.dismiss()
            when (outcome) {
                2 -> {
                    // Several saved records open MultiBarcodeActivity with type 2.
                    startActivityWithoutAnimation(
                        Intent(this@ImagePickerActivity, MultiBarcodeActivity::class.java).putExtra(
                            "type",
                            2
                        )
                    )
                    finish()
                }
                -1 -> {
                    // -1 keeps the picker open with a toast.
                    showToast(getString(R.string.alt_no_barcode_found))
                }
                else -> {
                    // A single saved record is fetched by id, has both multi-scan flags cleared
                    // and is written back, so it opens on the same screen as a one-image scan.
                    val qrCode: QrCodeResult = qrCodeDao.getQrCode(outcome)
                    qrCode.isMultiScan = 0
                    qrCode.isMultiScanImage = 0
                    qrCodeDao.update(qrCode)
                    startActivity(
                        Intent(this@ImagePickerActivity, ShowMessageActivity::class.java)
                            .putExtra("id", outcome)
                    )
                    finish()
                }
            }
            super.onPostExecute(outcome)
        }
    }

}
