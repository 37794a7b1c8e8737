package com.evrivex.scannerapp

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.core.content.FileProvider
import com.evrivex.scannerapp.pojo.QrCodeResultDao
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** What the tests share: granted permissions, an empty database, code images and the clock. */
object TestSupport {

    /** DatabaseHelper.instance and FileProvider's folders outlive each test's Application, so every test starts by emptying them. */
    fun freshApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE
        )
        // The database is shared across tests, so it is emptied first.
        QrCodeResultDao().removeAll()
        // FileProvider keeps each authority's folders for the process, but every test has new ones.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    fun codeBitmap(text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE, width: Int = 300, height: Int = 300): Bitmap {
        val matrix = MultiFormatWriter().encode(text, format, width, height)
        // The bitmap takes the matrix's size, which the writer may make larger than the width and
        // height asked for.
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height)
            // A set cell is a dark module; everything else is light background.
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        return bitmap
    }

    /** Writes the code as a PNG into dir (made if needed) and returns the file. */
    fun codeImage(dir: File, name: String, text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE): File {
        dir.mkdirs()
        val file = File(dir, "$name.png")
        // PNG is lossless, so the quality argument has no effect.
        file.outputStream().use { codeBitmap(text, format).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Lets the main looper's delays and the AsyncTasks' background threads run. */
    fun runFor(millis: Long) {
        var left = millis
        while (left > 0) {
            // Steps 100 ms at a time with a short real sleep between, so work that background
            // threads post back lands within the window. For example, runFor(600) is six steps and
            // 60 ms of real time. runFor(250) rounds up to three steps. Zero or a negative value
            // only idles.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
            left -= 100
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
