// Stand-in for the aevias codedetector scanner library's CameraSource. The camera is a device and
// is not rebuilt: this camera's frames are the image files (png, jpg) in the folder named by the
// system property "codedetector.camera.dir", taken in name order, one every FRAME_INTERVAL_MS on
// the main looper. Each is decoded to a Bitmap, shown by the preview and passed as a Frame through
// the detector to its processor. Without the property the camera shows nothing and detects nothing.
package aevias.com.codedetector.lib

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import java.io.File
import java.io.IOException

class CameraSource(private val detector: Detector<*>) {
    private val handler = Handler(Looper.getMainLooper())
    private var flashMode: String? = null
    private var running = false

    fun setFlashMode(mode: String) {
        flashMode = mode
    }

    /** Pushes the settings (the flash mode) to the running camera; image files have no torch. */
    @Throws(IOException::class)
    fun applySettings() {
        if (!running) {
            throw IOException("The camera is not running")
        }
        Log.i(TAG, "flash mode $flashMode")
    }

    @Throws(IOException::class)
    fun start(onFrame: (Bitmap) -> Unit) {
        stop()
        running = true
        val dir = System.getProperty(CAMERA_DIR_PROPERTY) ?: return
        val images = File(dir).listFiles { file ->
            file.isFile && file.extension.lowercase() in listOf("png", "jpg", "jpeg")
        } ?: throw IOException("Cannot open the camera folder $dir")
        images.sortBy { it.name }
        feed(images, 0, onFrame)
    }

    private fun feed(images: Array<File>, index: Int, onFrame: (Bitmap) -> Unit) {
        if (index >= images.size || !running) {
            return
        }
        handler.postDelayed({
            val bitmap = images[index].inputStream().use { BitmapFactory.decodeStream(it) }
            if (bitmap != null) {
                onFrame(bitmap)
                detector.receiveFrame(Frame.Builder().setBitmap(bitmap).build())
            }
            feed(images, index + 1, onFrame)
        }, if (index == 0) 0 else FRAME_INTERVAL_MS)
    }

    fun stop() {
        running = false
        handler.removeCallbacksAndMessages(null)
    }

    fun release() {
        stop()
        detector.release()
    }

    companion object {
        const val CAMERA_DIR_PROPERTY = "codedetector.camera.dir"
        const val FRAME_INTERVAL_MS = 100L
        private const val TAG = "CameraSource"
    }
}
