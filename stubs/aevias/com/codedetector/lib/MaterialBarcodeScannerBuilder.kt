// Stand-in for the aevias codedetector scanner library's MaterialBarcodeScannerBuilder: collects
// the scanner's settings and builds the barcode detector and the camera source (the folder camera
// stand-in, see CameraSource) that feeds it.
package aevias.com.codedetector.lib

import android.app.Activity
import android.graphics.Color
import com.google.android.gms.vision.barcode.BarcodeDetector

class MaterialBarcodeScannerBuilder {
    var activity: Activity? = null
        private set
    var autoFocus = false
        private set
    var backCamera = true
        private set
    var bleepEnabled = false
        private set
    var text = ""
        private set
    var width = 0
        private set
    var height = 0
        private set
    var resultListener: MaterialBarcodeScanner.OnResultListener? = null
        private set

    // 1: plain tracking boxes; 2: also the centre square, whose image turns to the tracker
    // resource once a code is found.
    private var scannerMode = 1
    private var trackerColor = Color.parseColor("#4CAF50")
    private var trackerResourceId = android.R.drawable.checkbox_on_background
    private lateinit var barcodeDetector: BarcodeDetector
    private lateinit var cameraSource: CameraSource

    fun withActivity(activity: Activity): MaterialBarcodeScannerBuilder {
        this.activity = activity
        return this
    }

    fun withAutoFocus(enabled: Boolean): MaterialBarcodeScannerBuilder {
        autoFocus = enabled
        return this
    }

    fun withCenterTracker(enabled: Boolean): MaterialBarcodeScannerBuilder {
        scannerMode = if (enabled) 2 else 1
        return this
    }

    fun withBackCamera(): MaterialBarcodeScannerBuilder {
        backCamera = true
        return this
    }

    fun withBleepEnabled(): MaterialBarcodeScannerBuilder {
        bleepEnabled = true
        return this
    }

    fun withText(text: String): MaterialBarcodeScannerBuilder {
        this.text = text
        return this
    }

    fun withSize(width: Int, height: Int): MaterialBarcodeScannerBuilder {
        this.width = width
        this.height = height
        return this
    }

    fun withResultListener(listener: MaterialBarcodeScanner.OnResultListener): MaterialBarcodeScannerBuilder {
        resultListener = listener
        return this
    }

    fun build(): MaterialBarcodeScanner {
        val context = activity ?: throw IllegalStateException("withActivity must be called before build")
        barcodeDetector = BarcodeDetector.Builder(context).build()
        cameraSource = CameraSource(barcodeDetector)
        return MaterialBarcodeScanner(this)
    }

    fun getBarcodeDetector(): BarcodeDetector = barcodeDetector

    fun getCameraSource(): CameraSource = cameraSource

    fun getScannerMode(): Int = scannerMode

    fun getTrackerColor(): Int = trackerColor

    fun getTrackerResourceId(): Int = trackerResourceId
}
