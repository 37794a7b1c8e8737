// Stand-in for the aevias codedetector scanner library's MaterialBarcodeScannerBuilder: collects
// the scanner's settings and builds the barcode detector and the camera source (the folder camera
// stand-in, see CameraSource) that feeds it.
package aevias.com.codedetector.lib

import android.app.Activity
import android.graphics.Color
import com.google.android.gms.vision.barcode.BarcodeDetector

class MaterialBarcodeScannerBuilder {
    private var activity: Activity? = null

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

    fun withCenterTracker(enabled: Boolean): MaterialBarcodeScannerBuilder {
        scannerMode = if (enabled) 2 else 1
        return this
    }

    // The folder camera has no focus, facing, sound, text or size to set, and the app takes its
    // results from its own trackers: these settings are accepted and not kept.
    fun withAutoFocus(enabled: Boolean): MaterialBarcodeScannerBuilder = this

    fun withBackCamera(): MaterialBarcodeScannerBuilder = this

    fun withBleepEnabled(): MaterialBarcodeScannerBuilder = this

    fun withText(text: String): MaterialBarcodeScannerBuilder = this

    fun withSize(width: Int, height: Int): MaterialBarcodeScannerBuilder = this

    fun withResultListener(listener: MaterialBarcodeScanner.OnResultListener): MaterialBarcodeScannerBuilder = this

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
