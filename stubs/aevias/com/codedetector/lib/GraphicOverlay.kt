// Stand-in for the aevias codedetector scanner library's GraphicOverlay: a view (usable in layout
// XML, laid over the CameraSourcePreview with the same bounds) that draws the graphics of the codes
// in view, mapping frame pixels to the view the way the preview fits the frame.
package aevias.com.codedetector.lib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class GraphicOverlay<T : GraphicOverlay.Graphic>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val graphics = LinkedHashSet<T>()
    private var frameWidth = 0
    private var frameHeight = 0

    fun add(graphic: T) {
        graphics.add(graphic)
        postInvalidate()
    }

    fun remove(graphic: T) {
        graphics.remove(graphic)
        postInvalidate()
    }

    fun setFrameSize(width: Int, height: Int) {
        frameWidth = width
        frameHeight = height
        postInvalidate()
    }

    /** A rectangle in frame pixels, in this view's coordinates. */
    fun mapRect(rect: Rect): RectF {
        if (frameWidth == 0 || frameHeight == 0) {
            return RectF(rect)
        }
        val scale = minOf(width.toFloat() / frameWidth, height.toFloat() / frameHeight)
        val dx = (width - frameWidth * scale) / 2
        val dy = (height - frameHeight * scale) / 2
        return RectF(rect.left * scale + dx, rect.top * scale + dy, rect.right * scale + dx, rect.bottom * scale + dy)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (graphic in graphics) {
            graphic.draw(canvas, this)
        }
    }

    interface Graphic {
        fun draw(canvas: Canvas, overlay: GraphicOverlay<*>)
    }
}
