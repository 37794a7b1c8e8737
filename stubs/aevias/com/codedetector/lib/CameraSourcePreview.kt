// Stand-in for the aevias codedetector scanner library's CameraSourcePreview: the view (usable in
// layout XML) that shows the camera's picture; here it shows each frame image of the folder camera
// (CameraSource), fitted and centred, and stays empty when there is none.
package aevias.com.codedetector.lib

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.IOException

class CameraSourcePreview(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val frameView = ImageView(context)
    private var cameraSource: CameraSource? = null

    init {
        frameView.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(frameView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Starts the camera; the overlay is told each frame's size so it can place the graphics. */
    @Throws(IOException::class)
    fun start(cameraSource: CameraSource, overlay: GraphicOverlay<*>?) {
        release()
        this.cameraSource = cameraSource
        cameraSource.start { bitmap ->
            frameView.setImageBitmap(bitmap)
            overlay?.setFrameSize(bitmap.width, bitmap.height)
        }
    }

    fun release() {
        cameraSource?.release()
        cameraSource = null
    }
}
