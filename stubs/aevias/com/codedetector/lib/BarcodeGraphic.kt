// Stand-in for the aevias codedetector scanner library's BarcodeGraphic: the box and value drawn
// on the GraphicOverlay over a code that is in view.
package aevias.com.codedetector.lib

import android.graphics.Canvas
import android.graphics.Paint
import com.google.android.gms.vision.barcode.Barcode

class BarcodeGraphic(color: Int) : GraphicOverlay.Graphic {
    var barcode: Barcode? = null
    private val boxPaint = Paint().apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val textPaint = Paint().apply {
        this.color = color
        textSize = 36f
    }

    override fun draw(canvas: Canvas, overlay: GraphicOverlay<*>) {
        val barcode = barcode ?: return
        val box = overlay.mapRect(barcode.boundingBox)
        canvas.drawRect(box, boxPaint)
        canvas.drawText(barcode.rawValue, box.left, box.bottom + textPaint.textSize, textPaint)
    }
}
