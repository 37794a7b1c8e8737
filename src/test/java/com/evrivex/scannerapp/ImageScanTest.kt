/*
 * Runs the scan-from-image flows under Robolectric. Images are written to the cache folder and
 * then either listed through a fake MediaStore table or shared into SplashActivity. Each test
 * waits for the activity the app starts, then checks its extras, the stored QrCodeResultDao row,
 * or the toast or dialog shown when no code decodes. The DecodingMedia shadow makes getBitmap see
 * the real pixels.
 */
package com.evrivex.scannerapp

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.createcode.CreateQRCodeActivity
import com.evrivex.scannerapp.home.MultiBarcodeActivity
import com.evrivex.scannerapp.home.NavigationAdapter
import com.evrivex.scannerapp.imagepicker.ImagePickerActivity
import com.evrivex.scannerapp.pojo.QrCodeResultDao
import com.evrivex.scannerapp.pro.R
import com.evrivex.scannerapp.showcode.ResultType
import com.evrivex.scannerapp.showcode.ShowMessageActivity
import lib.imagepicker.core.model.ImageItem
import lib.imagepicker.core.model.ImagePickerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Scanning codes from images: the gallery picker and content shared into SplashActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ImageScanTest.DecodingMedia::class])
class ImageScanTest {

    /**
     * This is a getter, not a stored value, so every read asks Robolectric for the current test's
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The folder is named Camera to match the BUCKET_DISPLAY_NAME given to inserted rows and the
     * folder given to each ImageItem, which the folder row shows as "Camera (2)".
     */
    private val dir get() = File(app.cacheDir, "Camera")
    private val noCodeName get() = app.getString(R.string.alt_no_barcode_found)

    private fun blankImage(): File = File(dir.apply { mkdirs() }, "blank.png").also { f ->
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Runs the looper and waits, in real time too (the scan tasks run on threads), until what() gives a value. */
    private fun <T> waitFor(what: () -> T?): T {
        // Runs at most 100 rounds, each a TestSupport.runFor(100), one check and a 50 ms real
        // sleep. The return inside the inlined repeat leaves waitFor with the first non-null
        // value.
        repeat(100) { TestSupport.runFor(100); what()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    private fun started(activity: Activity): Intent = waitFor { shadowOf(activity).nextStartedActivity }

    @Test
    fun galleryPickOfCodeOpensResultAndBlankImageSaysNoBarcode() {
        TestSupport.freshApp()
        // Registers MediaTable under MediaStore's authority, so the inserts below and the picker's
        // queries reach that table.
        Robolectric.setupContentProvider(MediaTable::class.java, MediaStore.AUTHORITY)
        // The blank image goes in first, as row 1, and the code image second, as row 2. The picker
        // grid later shows them in that order at positions 0 and 1.
        for (f in listOf(blankImage(), TestSupport.codeImage(dir, "code", "https://example.com/picked")))
            app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Images.Media.DATA, f.path)
                put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera")
            })

        // The drawer's gallery entry starts the picker.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawer = main.findViewById<RecyclerView>(ViewIds.rvNavDrawer)
        (drawer.findViewHolderForAdapterPosition(2) as NavigationAdapter.NavigationViewHolder).navItemLayout.performClick()
        val controller = Robolectric.buildActivity(ImagePickerActivity::class.java, started(main)).setup()
        // Leaving the picker and coming back keeps one watcher on the images.
        controller.pause().stop().restart().resume()
        // Expects one observer after a full pause, stop, restart and resume; registering on each
        // start without unregistering on stop would leave two.
        assertEquals(1, shadowOf(app.contentResolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size)
        val picker = controller.get()
        TestSupport.runFor(300)

        val grid = picker.findViewById<RecyclerView>(R.id.recyclerView)
        // Child 1 of the folder row holds the label; "Camera (2)" is the bucket name with the
        // count of the two inserted images.
        assertEquals("Camera (2)", (grid.findViewHolderForAdapterPosition(0)!!.itemView as ViewGroup)
            .getChildAt(1).let { (it as TextView).text.toString() })
        // Done shows with the images, not with the folders.
        val done = picker.findViewById<ViewGroup>(R.id.toolbar).getChildAt(3)
        // done is taken as child 3 of the toolbar, so a change in the toolbar's child order breaks
        // this lookup.
        assertEquals(View.GONE, done.visibility)
        // Back leaves the folder for the folder list.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        picker.onBackPressed()
        // After back from inside the folder, the grid lists the one folder again and the picker
        // stays open, so back leaves the folder and does not finish the screen.
        assertEquals(1, grid.adapter!!.itemCount)
        assertFalse(picker.isFinishing)
        TestSupport.runFor(100)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        TestSupport.runFor(100)
        assertEquals(2, grid.adapter!!.itemCount)
        assertEquals(View.VISIBLE, done.visibility)

        // Tapping an image selects it and Done scans it: the blank image holds no code.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        done.performClick()
        // Position 0 is the blank image, so Done yields the no-code toast and the picker stays
        // open for another try.
        assertEquals(noCodeName, waitFor { ShadowToast.getTextOfLatestToast() })
        assertFalse(picker.isFinishing)

        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // A real second of sleep lets any scan on another thread finish. The null start below then
        // shows that tapping alone starts no scan, rather than a scan that has not finished yet.
        Thread.sleep(1000)
        TestSupport.runFor(100)
        assertNull(shadowOf(picker).nextStartedActivity)
        assertFalse(picker.isFinishing)
        done.performClick()
        val result = started(picker)
        assertEquals(ShowMessageActivity::class.java.name, result.component!!.className)
        // The result screen gets the stored row's id under "id"; -1 is only the fallback when the
        // extra is missing.
        val record = QrCodeResultDao().queryForId(result.getIntExtra("id", -1))
        // rowdata is stored encoded, with a space as + (see "shared+code" below), so it is decoded
        // before the comparison.
        assertEquals("https://example.com/picked", ScanUtils.decodeUrl(record.rowdata))
        assertEquals(0, record.isMultiScan)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun severalPickedImagesGoToMultiResults() {
        TestSupport.freshApp()
        val images = arrayListOf("one", "two").map { ImageItem(TestSupport.codeImage(dir, it, "code $it").path, "Camera") }
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java,
            Intent(app, ImagePickerActivity::class.java).putExtra("ImagePickerConfig", ImagePickerConfig())).setup().get()
        picker.onImagesPicked(ArrayList(images))

        val result = started(picker)
        assertEquals(MultiBarcodeActivity::class.java.name, result.component!!.className)
        // The multi-results screen is started with type 2 on this route, and both decoded images
        // are stored as multiple-scan rows.
        assertEquals(2, result.getIntExtra("type", 0))
        assertEquals(2, QrCodeResultDao().queryForMultipleScan().size)
    }

    @Test
    fun sharedImageOpensItsResultOrTheNoCodeDialog() {
        TestSupport.freshApp()
        val code = TestSupport.codeImage(dir, "shared", "shared code")
        val splash = share("image/png") { putExtra(Intent.EXTRA_STREAM, Uri.fromFile(code)) }
        val result = started(splash)
        assertEquals(ShowMessageActivity::class.java.name, result.component!!.className)
        // The stored rowdata is the decoded text with its space encoded as +.
        assertEquals("shared+code", QrCodeResultDao().queryForId(result.getIntExtra("id", -1)).rowdata)

        val blank = share("image/png") { putExtra(Intent.EXTRA_STREAM, Uri.fromFile(blankImage())) }
        val dialog = waitFor { ShadowDialog.getLatestDialog() } as AlertDialog
        assertEquals(noCodeName, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The dialog's positive button sends the user on to MainActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(MainActivity::class.java.name, started(blank).component!!.className)

        // A file that does not decode as an image holds no code either.
        val broken = File(dir, "broken.png").apply { writeText("no image") }
        share("image/png") { putExtra(Intent.EXTRA_STREAM, Uri.fromFile(broken)) }
        // ShadowDialog.getLatestDialog may still return the first dialog, so the wait asks for a
        // different one that is showing.
        val again = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it !== dialog && it.isShowing } } as AlertDialog
        assertEquals(noCodeName, again.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun sharedTextOpensCreateScreenAsUrlOrTextAndEmptyGoesToScanner() {
        TestSupport.freshApp()
        val url = started(share("text/plain") { putExtra(Intent.EXTRA_TEXT, "https://example.com") })
        assertEquals(CreateQRCodeActivity::class.java.name, url.component!!.className)
        // A shared https text opens the create screen as WEB, while the plain text below opens it
        // as TEXT, with the text under "value".
        assertEquals(ResultType.WEB, url.getSerializableExtra("type"))
        // The create screen makes the code at once.
        val create = Robolectric.buildActivity(CreateQRCodeActivity::class.java, url).setup().get()
        assertNotNull(create.findViewById<ImageView>(R.id.ivResultQr).drawable)

        val text = started(share("text/plain") { putExtra(Intent.EXTRA_TEXT, "hello") })
        assertEquals(ResultType.TEXT, text.getSerializableExtra("type"))
        assertEquals("hello", text.getStringExtra("value"))

        val vcard = started(share("text/x-vcard") { putExtra(Intent.EXTRA_STREAM, Uri.parse("content://contacts/1")) })
        assertEquals(ResultType.ADD_CONTACT, vcard.getSerializableExtra("type"))

        val empty = share("text/plain") { putExtra(Intent.EXTRA_TEXT, "") }
        assertEquals(MainActivity::class.java.name, started(empty).component!!.className)

        // Shared text while storage is turned down: the permission is asked again.
        val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(app).denyPermissions(*storage)
        // Storage denied with the rationale flag true is the state after the user has turned the
        // request down once.
        storage.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        val denied = share("text/plain") { putExtra(Intent.EXTRA_TEXT, "hello") }
        // Answers the app's permission request as the system screen would, with both storage
        // permissions denied, through the request-permissions result extras.
        shadowOf(denied).receiveResult(shadowOf(denied).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", storage)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)))
        assertNotNull(shadowOf(denied).nextStartedActivityForResult)
        assertFalse(denied.isFinishing)
    }

    private fun share(type: String, extras: Intent.() -> Unit): SplashActivity {
        // commit() writes accept_tc synchronously, so the preference is already set when
        // SplashActivity is built.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("accept_tc", true).commit()
        // Builds an ACTION_SEND intent with the given MIME type, as another app's share sheet
        // sends it; extras fill in the shared text or stream.
        val intent = Intent(app, SplashActivity::class.java).setAction(Intent.ACTION_SEND).setType(type).apply(extras)
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    /** MediaStore's images table, as far as the picker reads it. */
    class MediaTable : ContentProvider() {
        private val rows = ArrayList<ContentValues>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            rows.add(values!!)
            return ContentUris.withAppendedId(uri, rows.size.toLong())
        }
        /**
         * Ignores selection, arguments and sort order, so every query returns all rows in insert
         * order. Columns follow the projection's order, with null where a row lacks a column, and
         * a null projection fails at projection!!.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply {
                rows.forEach { r -> addRow(projection!!.map { r.get(it) }) }
            }
        override fun getType(uri: Uri) = "image/*"
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** Robolectric's getBitmap returns a blank bitmap; this one decodes the image as the real one does. */
    @Implements(MediaStore.Images.Media::class)
    class DecodingMedia {
        companion object {
            /**
             * Opens the uri through the resolver, decodes it with BitmapFactory and closes the
             * stream via use; a null stream fails at the !!.
             */
            @JvmStatic
            @Implementation
            fun getBitmap(cr: ContentResolver, url: Uri): Bitmap = cr.openInputStream(url)!!.use { BitmapFactory.decodeStream(it) }
        }
    }
}
