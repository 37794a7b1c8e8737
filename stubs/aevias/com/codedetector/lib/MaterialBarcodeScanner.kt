// Stand-in for the aevias codedetector scanner library's MaterialBarcodeScanner: the scanner that
// MaterialBarcodeScannerBuilder.build() makes; it gives back the builder, which holds the barcode
// detector and the camera source.
package aevias.com.codedetector.lib

import com.google.android.gms.vision.barcode.Barcode

class MaterialBarcodeScanner(private val builder: MaterialBarcodeScannerBuilder) {

    fun getBuilder(): MaterialBarcodeScannerBuilder = builder

    fun interface OnResultListener {
        fun onResult(barcode: Barcode)
    }
}
