/*
 * Exercises code creation: choosing a type from CreateCodeActivity's tabs, filling the fields on
 * CreateQRCodeActivity, generating, and decoding the shown bitmap back with ZXing to compare its
 * text. BarcodeGenerator is also called directly to check each type's payload. The screen opens
 * either from a list row or from an intent carrying "rec", "type", "value" and "is_from_splash".
 * generate clicks the generate button and then runs the looper for 1000 ms so background rendering
 * can finish. Stored results are read through the created-history list, and dialog texts through
 * message, which closes each dialog after reading it.
 */
package com.evrivex.scannerapp.createcode

import android.app.*
import android.content.*
import android.content.DialogInterface.BUTTON_POSITIVE
import android.database.MatrixCursor
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evrivex.scannerapp.MainActivity
import com.evrivex.scannerapp.TestSupport
import com.evrivex.scannerapp.TestSupport.freshApp
import com.evrivex.scannerapp.TestSupport.runFor
import com.evrivex.scannerapp.ViewIds
import com.evrivex.scannerapp.barcode.AppSettings
import com.evrivex.scannerapp.pojo.QrCodeResultDao
import com.evrivex.scannerapp.pro.R
import com.evrivex.scannerapp.showcode.ResultType
import com.evrivex.scannerapp.showcode.ResultType.*
import com.google.zxing.*
import com.google.zxing.common.HybridBinarizer
import com.theartofdev.edmodo.cropper.CropImageActivity
import kotlinx.android.synthetic.main.activity_qr_create_code.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreateCodeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Pixels that are not fully opaque (alpha below 255) are made white before binarising, so a
     * transparent background is read as light and not by its colour channels. MultiFormatReader
     * throws when it finds no code, which this turns into null.
     */
    private fun decode(b: Bitmap): String? {
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        for (i in px.indices) if (px[i] ushr 24 != 255) px[i] = Color.WHITE
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))
        return try { MultiFormatReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text } catch (e: Exception) { null }
    }

    /**
     * Decodes whatever bitmap the result image view currently shows.
     */
    private fun shown(a: CreateQRCodeActivity) = decode((a.ivResultQr.drawable as BitmapDrawable).bitmap)
    /**
     * Expects that some dialog has been shown, since a null latest dialog fails the cast. It
     * returns null when the latest dialog is already closed, and closes a showing one so that
     * later calls only see new dialogs.
     */
    private fun message() = (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it.isShowing }
        ?.apply { dismiss() }?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    /**
     * Turns names from the steps table into ids at run time, and gives 0 for a name with no
     * resource, such as "0".
     */
    private fun res(name: String, kind: String) = app.resources.getIdentifier(name, kind, app.packageName)
    /**
     * Type 1 is the created tab, the same value HistoryTest passes as created = 1.
     */
    private fun created() = QrCodeResultDao().getHistoryList(1)

    /** Taps a row of a tab of the create screen and opens the screen it starts. */
    private fun openFromList(page: Int, count: Int, row: Int): CreateQRCodeActivity {
        val create = Robolectric.buildActivity(CreateCodeActivity::class.java).setup().get()
        create.findViewById<ViewPager>(ViewIds.viewpager_main).currentItem = page
        runFor(300)
        // Page 0 is served by CodeTypeFragment and page 1 by the other fragment, so the fragment
        // is chosen by matching its class against the page number.
        val list = create.supportFragmentManager.fragments.first { (it is CodeTypeFragment) == (page == 0) }.requireView() as RecyclerView
        // Fails early if the tab lists a different number of types, because the row index would
        // then point at another type.
        assertEquals(count, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        return open(shadowOf(create).nextStartedActivity)
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(CreateQRCodeActivity::class.java, intent).setup().get().also { runFor(600) }
    /**
     * A non-null shared value also sets "is_from_splash" to true, as when text is shared into the
     * app. "rec" carries an icon resource.
     */
    private fun open(type: ResultType, shared: String? = null) = open(Intent(app, CreateQRCodeActivity::class.java)
        .putExtra("rec", R.drawable.icn_copy).putExtra("type", type).putExtra("value", shared).putExtra("is_from_splash", shared != null))
    /**
     * Sets the text only when one is given, so screens with their own fields can generate with
     * what is already typed.
     */
    private fun generate(a: CreateQRCodeActivity, text: String? = null) { text?.let { a.etText.setText(it) }; a.fabGenerate.performClick(); runFor(1000) }

    @Test
    fun qrTypeFromTheListToAStoredCreatedCode() {
        freshApp()
        // The default time zone applies to the whole process, so it is saved here and restored in
        // finally even if an assertion fails.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")) // the event's times are local times
        try {
            // Row 8 of the 19 types on the first tab is the event.
            val a = openFromList(0, 19, 8) // Event
            assertEquals(View.VISIBLE, a.llEvent.visibility)
            a.etEventName.setText("Party")
            a.tvStartDate.performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 2, 5); getButton(BUTTON_POSITIVE).performClick() }
            a.tvStartTime.performClick()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(14, 30); getButton(BUTTON_POSITIVE).performClick() }
            runFor(100)
            generate(a)
            // DTSTART has no zone suffix, so it holds the picked local time unchanged.
            assertEquals("BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20240305T143000\nEND:VEVENT", shown(a))
            val stored = created().single()
            assertEquals(listOf("QR_CODE", "Event", "Party"), listOf(stored.barcodeType, stored.type, stored.name))
            assertTrue(a.getTargetFile(stored.imageName).exists())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun linearBarcodeWithItsInvalidInputMessage() {
        freshApp()
        // The second tab holds 4 linear formats, and row 3 is UPC-A.
        val a = openFromList(1, 4, 3) // UPC-A
        assertEquals(app.getString(R.string.typ_UPC_A_desc), a.tvNote.text.toString())
        // The style list is hidden for linear formats.
        assertEquals(View.GONE, a.rvList.visibility)
        // The check digit of 03600029145 is 2: the odd positions sum to 14, times 3 is 42, plus
        // the even positions' 16 gives 58, and (10 − 8) mod 10 = 2. A final 3 is therefore
        // rejected.
        generate(a, "036000291453") // wrong check digit
        assertEquals(app.getString(R.string.alt_UPC_A_invalid), message())
        // Eleven digits are accepted, and the computed check digit is appended.
        generate(a, "03600029145") // the check digit is added
        assertEquals("036000291452", shown(a))
        assertEquals(listOf("UPC_A", "036000291452"), created().single().let { listOf(it.barcodeType, it.rowdata) })
    }

    @Test
    fun generatorBuildsEachPayload() {
        // Renders at 350 px and decodes the result, giving null when render gives null or the
        // bitmap holds no readable code.
        fun payload(type: ResultType, data: String, extras: Bundle = Bundle(), format: String = "QR_CODE") =
            BarcodeGenerator(data, extras, type, format, 350).render()?.let { decode(it) }
        // Dark modules on a light background, so decode reads them.
        AppSettings.backgroundColor = Color.WHITE; AppSettings.textColor = Color.BLACK
        val contact = Bundle().apply {
            // Each value carries characters that MECARD reserves, padding, or a comma-separated
            // list.
            mapOf("name" to " Ann;Lee ", "postal" to "1 Main St", "phone" to "111,222", "email" to "a:b@c.d", AppSettings.noteKey to "x;y").forEach(::putString)
        }
        // The name is trimmed, ';' and ':' are escaped with a backslash, and "111,222" is split
        // into two TEL entries.
        assertEquals("MECARD:N:Ann\\;Lee;ADR:1 Main St;TEL:111;TEL:222;EMAIL:a\\:b@c.d;NOTE:x\\;y;;", payload(ADD_CONTACT, "", contact))
        // The floats are written as "geo:" followed by latitude, a comma and longitude.
        assertEquals("geo:48.5,-2.25", payload(MAP, "", Bundle().apply { putFloat("LAT", 48.5f); putFloat("LONG", -2.25f) }))
        val prefixes = mapOf(EMAIL to "mailto:", PHONE to "tel:", SMS to "SMSTO:", WEB to "URL:", WIFI to "WIFI:", EVENT to "",
            BITCOIN to "", WHATSAPP to "whatsapp://send?phone=", FACEBOOK to "fb://profile/", SKYPE to "skype:",
            TWITTER to "twitter://user?screen_name=", INSTAGRAM to "instagram://user?username=", SPOTIFY to "spotify:search:",
            VIBER to "viber://add?number=", PAYPAL to "whatsapp://send?phone=", YOUTUBE to "vnd.youtube://youtube.com/results?search_query=")
        // Each type trims " a b\n" to "a b" before adding its prefix, and input that is only
        // whitespace produces no code.
        for ((type, prefix) in prefixes) {
            assertEquals(type.name, prefix + "a b", payload(type, " a b\n"))
            assertNull(type.name, payload(type, " \t"))
        }
        // Unlike the prefixed types, plain text is neither trimmed nor limited to ASCII.
        assertEquals(" 日本 ", payload(TEXT, " 日本 ")) // text stays untrimmed, in UTF-8
        assertNull(payload(TEXT, ""))
        // With CODE_128 the URL type adds no prefix and keeps the inner space.
        assertEquals("x y", payload(URL, "x y", format = "CODE_128"))
        // A contact whose name is blank produces no code.
        assertNull(payload(ADD_CONTACT, "", Bundle().apply { putString("name", " ") }))
        // A map with a latitude but no longitude produces no code.
        assertNull(payload(MAP, "", Bundle().apply { putFloat("LAT", 1f) }))
    }

    @Test
    fun checksShowTheirMessages() {
        freshApp()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null) // no Wi-Fi
        // field, message: each field blank in turn (0: no field), then filled
        val steps = mapOf(TEXT to "etText alt_text", WIFI to "etNetWorkName alt_network_name etPassword alt_network_pwd",
            ADD_CONTACT to "etName alt_name etPhone alt_phone etEmail alt_email_id", SMS to "etSMSPhone alt_phone etSMS alt_sms",
            BITCOIN to "etBitcoinDesc alt_bitcoin_address etBitcoinAmount alt_bitcoin_amount", MAP to "etLat alt_lat etLong alt_lng",
            EVENT to "etEventName alt_event_name 0 alt_event_start_date", SPOTIFY to "etArtist alt_spotify",
            UPC_A to "etText alt_UPC_A 0 alt_UPC_A_length")
        // Each string is a list of pairs: a field id name and the string name of the message
        // expected when that field is blank.
        for ((type, fields) in steps) {
            val a = open(type)
            // For each pair the field is blanked, generate is tapped and the message is checked.
            // The field is then filled, so the next pair's field is the first one left empty.
            for ((field, msg) in fields.split(" ").chunked(2)) {
                // "0" resolves to no id, so view is null and generate is tapped with the fields as
                // they stand.
                val view = res(field, "id").takeIf { it != 0 }?.let { a.findViewById<TextView>(it) }
                view?.text = "  "
                a.fabGenerate.performClick()
                assertEquals(type.name, app.getString(res(msg, "string")), message())
                view?.text = "1234567890"
            }
            // Every tap in the loop ended in a message, so the result area was never shown.
            assertEquals(View.GONE, a.flShow.visibility)
        }
        val code39 = open(CODE_39)
        // Typed "w0 WX-é$/+%*." is kept as "0 WX-$/+%*.", so the lowercase w and the é are dropped
        // rather than converted.
        code39.etText.text.append("w0 WX-é$/+%*.") // typed
        assertEquals("0 WX-$/+%*.", code39.etText.text.toString()) // only Code 39 characters
        // None of the failed attempts stored a record.
        assertTrue(created().isEmpty())
    }

    @Test
    fun stylesMasksOverlayOwnPhotoAndBack() {
        freshApp()
        val a = open(TEXT)
        generate(a, "style me")
        // Scrolls first so the row's holder exists. It then sleeps so the style's background work
        // can run before the looper is idled.
        fun style(pos: Int) { a.rvList.scrollToPosition(pos); runFor(100); a.rvList.findViewHolderForAdapterPosition(pos)!!.itemView.performClick(); Thread.sleep(300); runFor(1000) }
        style(2)
        assertEquals("style me", shown(a))
        // The middle row has no pure black pixel left, which shows the mask replaced the module
        // colour.
        a.maskedBitmap!!.let { b -> assertTrue((0 until b.width).none { b.getPixel(it, b.height / 2) == Color.BLACK }) } // the mask's colour
        style(6) // the overlay behind the code
        assertEquals(View.VISIBLE, a.ivCodeBG.visibility)
        style(0)
        assertEquals(View.GONE, a.ivCodeBG.visibility)
        // With style 0 the masked bitmap is the base bitmap object itself, not a copy.
        assertSame(a.baseBitmap, a.maskedBitmap)
        style(1)
        // Style 1 asks for a photo through the crop screen.
        val crop = shadowOf(a).nextStartedActivityForResult
        // The photo is itself a code image, written to the cache folder.
        val photo = Uri.fromFile(TestSupport.codeImage(app.cacheDir, "photo", "photo"))
        // Runs the cropper on the photo and then feeds its real result code and intent back to the
        // screen.
        val cropper = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, Intent(crop.intent).setData(photo)).setup().get())
        shadowOf(a).receiveResult(crop.intent, cropper.resultCode, cropper.resultIntent)
        Thread.sleep(300); runFor(1000)
        assertNotSame(a.baseBitmap, a.maskedBitmap)
        assertEquals(1, created().size) // a style stores nothing new
    }

    /** The contacts app: the picked contact has two numbers, an e-mail, a street and a website. */
    class Contacts : ContentProvider() {
        override fun query(uri: Uri, p: Array<String>?, s: String?, sa: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("display_name", "_id", "has_phone_number", "data1", "data4")).apply {
                if (uri.path == "/data/phones") addRow(arrayOf(null, null, null, "111", null))
                val data1 = mapOf("/data/phones" to "222", "/data/emails" to "ann@x.y", "/data" to "http://ann.example")[uri.path]
                addRow(arrayOf("Ann Lee", "7", "1", data1, "1 Main St"))
            }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, sa: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, sa: Array<String>?) = 0
    }

    @Test
    fun contactPickerFillsTheFields() {
        freshApp()
        // Registered under the contacts authority, so the screen's contact queries reach this
        // provider.
        Robolectric.buildContentProvider(Contacts::class.java).create(ContactsContract.AUTHORITY)
        fun pick(a: CreateQRCodeActivity, button: View) {
            button.performClick()
            // Answers the screen's pick request with the Uri of contact 7.
            val picked = Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"))
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
            runFor(1000)
        }
        val sms = open(SMS)
        pick(sms, sms.tvSelectSMS)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1) // the user picks a number
        assertEquals("222", sms.etSMSPhone.text.toString())
        val contact = open(ADD_CONTACT)
        pick(contact, contact.tvChooseFromContacts7)
        // Both numbers come out in query order, followed by the e-mail and the website read from
        // "/data".
        assertEquals("MECARD:N:Ann Lee;ADR:1 Main St;TEL:111;TEL:222;EMAIL:ann@x.y;URL:http://ann.example;;", shown(contact))
    }

    @Test
    fun sharedTextMadeIntoACodeSavedSharedPrintedThenBackToTheScanner() {
        freshApp()
        // Shared text opens straight to a finished code without a generate tap.
        val a = open(WEB, "https://a.example/b")
        val code = "URL:https://a.example/b"
        assertEquals(code, shown(a))
        a.fadTwoSave.performClick(); runFor(300)
        // The save message ends with the file's path. The part after the last '/' is resolved
        // again through getTargetFile, and the decoded file must hold the same code.
        assertEquals(code, decode(BitmapFactory.decodeFile(a.getTargetFile(message()!!.substringAfterLast('/')).path)))
        // Saving also adds the image to MediaStore.
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { assertTrue(it.count > 0) }
        a.fadTwoShare.performClick(); runFor(300)
        // The share starts a chooser that wraps the send intent, and the image goes as
        // EXTRA_STREAM.
        val shared = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.evrivex.scannerapp.pro.provider", shared.authority)
        // Reading through the content resolver shows the FileProvider Uri serves the same image.
        app.contentResolver.openInputStream(shared)!!.use { assertEquals(code, decode(BitmapFactory.decodeStream(it))) }
        a.ibLRight1.performClick(); runFor(300)
        // The code image goes to PrintManager, which reports that this host has no print feature.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").isNotEmpty())
        a.onBackPressed()
        // Going back from a shared-text screen opens the scanner and finishes this one.
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }
}
