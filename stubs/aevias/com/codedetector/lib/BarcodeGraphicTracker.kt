// Stand-in for the aevias codedetector scanner library's BarcodeGraphicTracker: follows one code;
// when it comes into view the listener is told, and while it stays in view its graphic is shown on
// the overlay.
package aevias.com.codedetector.lib

import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.barcode.Barcode

class BarcodeGraphicTracker(
    private val overlay: GraphicOverlay<BarcodeGraphic>?,
    private val graphic: BarcodeGraphic,
    private val listener: BarcodeUpdateListener
) : Tracker<Barcode>() {

    override fun onNewItem(id: Int, item: Barcode) {
        listener.onBarcodeDetected(item)
    }

    override fun onUpdate(item: Barcode) {
        graphic.barcode = item
        overlay?.add(graphic)
    }

    override fun onDone() {
        overlay?.remove(graphic)
    }

    interface BarcodeUpdateListener {
        fun onBarcodeDetected(barcode: Barcode)
    }
}
