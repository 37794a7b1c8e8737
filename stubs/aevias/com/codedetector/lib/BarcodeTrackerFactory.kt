// Stand-in for the aevias codedetector scanner library's BarcodeTrackerFactory: makes a
// BarcodeGraphicTracker, with its graphic in the tracker colour, for each code the MultiProcessor
// sees, all reporting to the one listener.
package aevias.com.codedetector.lib

import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.barcode.Barcode

class BarcodeTrackerFactory(
    private val overlay: GraphicOverlay<BarcodeGraphic>?,
    private val listener: BarcodeGraphicTracker.BarcodeUpdateListener,
    private val trackerColor: Int
) : MultiProcessor.Factory<Barcode> {

    override fun create(item: Barcode): Tracker<Barcode> =
        BarcodeGraphicTracker(overlay, BarcodeGraphic(trackerColor), listener)
}
