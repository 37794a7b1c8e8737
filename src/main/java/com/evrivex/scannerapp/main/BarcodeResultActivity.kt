/*
 * Turns a scanned barcode into the data that the result screens show, and renders barcodes back
 * into PNG image files. fillResultFromBarcode reads a Vision Barcode and picks one content type
 * through a fixed order of checks. It fills the matching QrCodeResult fields and builds an
 * "<html>…</html>" result string, which stripHtml turns back into plain text. The
 * generateBarcodeImage overloads re-encode the raw content through createBarcodeBitmap, using
 * ZXing and the AppSettings colours, and write the image to a file under the QRCode cache folder
 * that getTargetFile and getQrCodeDirectory choose. The date helpers, dialogs and keyboard helper
 * serve the subclasses of this open activity.
 */
package com.evrivex.scannerapp.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.inputmethod.InputMethodManager
import com.evrivex.scannerapp.barcode.AppSettings
import com.evrivex.scannerapp.barcode.PersonXmlParser
import com.evrivex.scannerapp.barcode.PrefsHelper
import com.evrivex.scannerapp.barcode.RatingDialogs
import com.evrivex.scannerapp.pojo.QrCodeResult
import com.evrivex.scannerapp.pro.R
import com.google.android.gms.vision.barcode.Barcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumMap
import java.util.Random
import java.util.TimeZone
import java.util.UUID

/**
 * Open base activity that declares no fields, so each helper works only from its arguments, the
 * activity context, AppSettings and the default preferences.
 */
open class BarcodeResultActivity : BaseActivity() {

    /**
     * Builds one labelled line each for uid, name, gender, year of birth and address. Each line
     * ends in "\n", which the caller turns into "<br>". If parsing or formatting throws, the raw
     * input comes back unchanged, so the result never fails.
     */
    private fun getAadhaarDetails(rowData: String): String {
        var qrCodeResult: String = rowData
        try {
            val parser = PersonXmlParser()
            val person = parser.parse(rowData)
            qrCodeResult = getString(R.string.adhar_card_uid) + person.formatUid() + "\n" +
                    getString(R.string.adhar_card_name) + person.name + "\n" +
                    getString(R.string.adhar_card_gender) + person.gender + "\n" +
                    getString(R.string.adhar_card_yofb) + person.yob + "\n" +
                    getString(R.string.adhar_card_address) + person.buildAddress() + "\n"
        } catch (e: Exception) {
        }

        return qrCodeResult
    }

    /**
     * Gives the parsed name for the "Aadhaar: " title, or the whole raw text if parsing throws.
     */
    private fun getAadhaarName(rowData: String): String {
        try {
            val parser = PersonXmlParser()
            val person = parser.parse(rowData)
            return person.name
        } catch (e: Exception) {
            return rowData
        }
    }

    /**
     * Picks the external cache when storage is mounted and either the API level is at least KITKAT
     * or write permission is held, and otherwise the internal cache. In both cases it uses a
     * "QRCode" subfolder, which is created on demand. The result of mkdirs is not checked.
     */
    private fun getQrCodeDirectory(context: Context): File {
        val file: File
        if (isExternalStorageMounted() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE"))) {
            file = File(context.getExternalCacheDir(), "QRCode")
        } else {
            file = File(context.getCacheDir(), "QRCode")
        }
        if (!file.exists()) {
            file.mkdirs()
        }
        return file
    }

    /**
     * Decides whether ZXing needs an explicit charset. "café" has every char at or below U+00FF
     * and gives null, so the writer's default charset applies. A single "€" (U+20AC) gives
     * "UTF-8".
     */
    private fun findNonLatinEncoding(text: CharSequence): String? {
        val length = text.length
        for (i in 0 until length) {
            if (text[i] > '\u00ff') {
                return "UTF-8"
            }
        }
        return null
    }

    /**
     * The only test is whether PersonXmlParser.parse returns without throwing. Whatever that
     * parser accepts counts as an Aadhaar card.
     */
    private fun isAadhaarCard(rowData: String): Boolean {
        try {
            val parser = PersonXmlParser()
            parser.parse(rowData)
        } catch (e: Exception) {
            return false
        }

        return true
    }

    private fun isExternalStorageMounted(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    /**
     * Both arguments are force-unwrapped, so a null context or permission throws instead of
     * returning false.
     */
    private fun hasPermission(context: Context?, permission: String?): Boolean {
        return androidx.core.content.ContextCompat.checkSelfPermission(context!!, permission!!) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Draws the source into an RGB_565 bitmap of the same size, which has no alpha channel. The
     * colour matrix sets each of R, G and B to 0.2 times the sum of the input R, G and B. For
     * example, white (255,255,255) becomes 153 in each channel, and pure red (255,0,0) becomes 51.
     */
    fun toGrayscale(bmpOriginal: Bitmap): Bitmap {
        val height = bmpOriginal.height
        val bmpGrayscale = Bitmap.createBitmap(bmpOriginal.width, height, Bitmap.Config.RGB_565)
        val c = Canvas(bmpGrayscale)
        val paint = Paint()
        paint.colorFilter = ColorMatrixColorFilter(floatArrayOf(0.2f, 0.2f, 0.2f, 0f, 0f, 0.2f, 0.2f, 0.2f, 0f, 0f, 0.2f, 0.2f, 0.2f, 0f, 0f, 0f, 0f, 0f, 1f, 0f))
        val r = Rect(0, 0, bmpOriginal.width, bmpOriginal.height)
        val r2 = Rect(0, 0, bmpGrayscale.width, bmpGrayscale.height)
        c.drawBitmap(bmpOriginal, r, r2, paint)

        return bmpGrayscale
    }


    /**
     * Returns null for null contents, for a null width or height, or for any exception that encode
     * throws, such as digits that are invalid for EAN_13. The !! checks sit inside the try, so
     * they also end in null. The bitmap takes its size from the BitMatrix, not from the requested
     * size.
     */
    fun createBarcodeBitmap(contents: String?, format: BarcodeFormat, img_width: Int?, img_height: Int?): Bitmap? {
        if (contents == null) {
            return null
        }
        val encoding = findNonLatinEncoding(contents)
        var hints: MutableMap<EncodeHintType, Any?>? = null
        if (encoding != null) {
            hints = EnumMap(EncodeHintType::class.java)
            hints[EncodeHintType.CHARACTER_SET] = encoding
        }
        val writer = MultiFormatWriter()
        val result: BitMatrix
        try {
            result = writer.encode(contents, format, img_width!!, img_height!!, hints)
        } catch (e: Exception) {
            return null
        }

        val width = result.width
        val height = result.height
        // Row-major layout: the pixel (x, y) goes at index y*width+x. In a matrix 3 wide, (1,1)
        // lands at index 4. setPixels below reads the array with the same stride.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (result.get(x, y)) {
                    AppSettings.textColor
                } else {
                    // Set pixels take AppSettings.textColor and clear pixels take
                    // AppSettings.backgroundColor, so both barcode colours come from AppSettings
                    // rather than from this method.
                    AppSettings.backgroundColor
                }
            }
        }

        // ARGB_8888 keeps any alpha that is present in the AppSettings colours.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * Tries the stored barcodeType name at a fixed 300x300 first. Only when that gives null does
     * it encode a QR code at width by height, which defaults to 250 each. The file name comes from
     * the caller, usually createImageFileName. An existing file with that name is overwritten.
     */
    fun generateBarcodeImage(barcode: QrCodeResult, name: String, width: Int? = 250, height: Int? = 250): String {
        val formatBitmap = createBarcodeBitmap(barcode.rowdata, parseZxingFormat(barcode.barcodeType), 300, 300)

        var qrBitmap: Bitmap? = null
        if (formatBitmap == null) {
            // The stored format could not encode the content, fall back to a QR code
            qrBitmap = createBarcodeBitmap(barcode.rowdata, BarcodeFormat.QR_CODE, width!!, height!!)
            // getTargetFile also ensures that the QRCode folder exists before FileOutputStream
            // opens the file.
            val file = getTargetFile(name)
            val path = file.absolutePath

            var out: OutputStream? = null
            try {
                out = FileOutputStream(file)
                // No bitmap (the content fits no code) writes nothing. If compress or flush throws
                // IOException, the stream is not closed. The path is still returned either way, so
                // callers get a path even when writing failed.
                qrBitmap?.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
                out.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return path
        } else {
            // The same write path as the fallback branch, but with a bitmap that is known to be
            // non-null.
            val file = getTargetFile(name)
            val path = file.absolutePath

            var out: OutputStream? = null
            try {
                out = FileOutputStream(file)
                formatBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
                out.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return path
        }


    }


    @SuppressLint("SimpleDateFormat")
    @Synchronized
    fun generateBarcodeImage(barcode: Barcode, name: String, width: Int? = 250, height: Int? = 250): String {
        val formatBitmap = createBarcodeBitmap(barcode.rawValue, barcode.format.toZxingFormat(), 300, 300)
        // A null here means neither the scanned format nor QR could encode rawValue. compress is
        // then skipped, but FileOutputStream has already created or truncated the file at the
        // returned path.
        val bitmap = if (formatBitmap == null) {
            createBarcodeBitmap(barcode.rawValue, BarcodeFormat.QR_CODE, width!!, height!!)
        } else {
            formatBitmap
        }

        val file = getTargetFile(name)
        val path = file.absolutePath

        var out: OutputStream? = null
        try {
            out = FileOutputStream(file)
            bitmap?.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return path

    }

    /**
     * Maps Vision Barcode format constants to ZXing formats. Any unlisted constant, such as
     * Barcode.ALL_FORMATS or an unknown value, becomes QR_CODE, so callers always get a format
     * that can be encoded.
     */
    fun Int.toZxingFormat(): BarcodeFormat {
        return when (this) {
            Barcode.CODABAR -> BarcodeFormat.CODABAR
            Barcode.CODE_128 -> BarcodeFormat.CODE_128
            Barcode.CODE_39 -> BarcodeFormat.CODE_39
            Barcode.CODE_93 -> BarcodeFormat.CODE_93
            Barcode.AZTEC -> BarcodeFormat.AZTEC
            Barcode.DATA_MATRIX -> BarcodeFormat.DATA_MATRIX
            Barcode.EAN_13 -> BarcodeFormat.EAN_13
            Barcode.EAN_8 -> BarcodeFormat.EAN_8
            Barcode.ITF -> BarcodeFormat.ITF
            Barcode.QR_CODE -> BarcodeFormat.QR_CODE
            Barcode.UPC_E -> BarcodeFormat.UPC_E
            Barcode.PDF417 -> BarcodeFormat.PDF_417
            Barcode.UPC_A -> BarcodeFormat.UPC_A
            else -> BarcodeFormat.QR_CODE
        }
    }

    /**
     * Matches the exact ZXing enum names, and the match is case-sensitive. "EAN_13" gives EAN_13,
     * while "ean_13", an empty string or a type label such as "Url" all give QR_CODE.
     */
    fun parseZxingFormat(format: String): BarcodeFormat {
        return when (format) {
            "AZTEC" -> BarcodeFormat.AZTEC
            "CODABAR" -> BarcodeFormat.CODABAR
            "CODE_128" -> BarcodeFormat.CODE_128
            "CODE_39" -> BarcodeFormat.CODE_39
            "CODE_93" -> BarcodeFormat.CODE_93
            "DATA_MATRIX" -> BarcodeFormat.DATA_MATRIX
            "EAN_13" -> BarcodeFormat.EAN_13
            "EAN_8" -> BarcodeFormat.EAN_8
            "ITF" -> BarcodeFormat.ITF
            "QR_CODE" -> BarcodeFormat.QR_CODE
            "UPC_E" -> BarcodeFormat.UPC_E
            "PDF_417" -> BarcodeFormat.PDF_417
            "UPC_A" -> BarcodeFormat.UPC_A
            else -> BarcodeFormat.QR_CODE
        }
    }

    /**
     * The branches are checked in order and the first match wins. Structured Vision data (contact,
     * url, phone, Wi-Fi, email, geo, sms, event) is checked before the rawValue prefix tests, and
     * Aadhaar or plain text come last. The bean is mutated in place and returned. The prefix
     * branches read mainBean.rowdata, so the caller must have set it to the raw value beforehand.
     */
    fun fillResultFromBarcode(barcode: Barcode, mainBean: QrCodeResult): QrCodeResult {
        //Title
        mainBean.title = barcode.displayValue
        if (barcode.contactInfo != null) {

            mainBean.type = "Contact Info"
            mainBean.title = barcode.contactInfo.title
            // Appends to whatever address the bean already holds. Every address line is prefixed
            // with a space, which is why the emptiness check below trims it.
            for (contactAddress in barcode.contactInfo.addresses) {
                for (t in contactAddress.addressLines) {
                    mainBean.address = mainBean.address + " " + t
                }
            }
            // The first phone also goes to phoneNumberSingle for the call action. phoneNumber
            // collects every number, each ending in "\n".
            for ((i, aPhone) in barcode.contactInfo.phones.withIndex()) {
                if (i == 0) {
                    mainBean.phoneNumberSingle = aPhone.number
                }
                mainBean.phoneNumber = mainBean.phoneNumber + aPhone.number + "\n"
            }
            for ((i, aMail) in barcode.contactInfo.emails.withIndex()) {
                if (i == 0) {
                    mainBean.emailsSingle = aMail.address
                }
                mainBean.email = mainBean.email + aMail.address + "\n"
            }
            for ((i, aUrl) in barcode.contactInfo.urls.withIndex()) {
                if (i == 0) {
                    mainBean.urlSingle = aUrl
                }
                mainBean.url = mainBean.url + aUrl + "\n"
            }
            mainBean.organization = barcode.contactInfo.organization
            mainBean.name = barcode.contactInfo.name.formattedName

            // Contact fields are joined with "<br>" and embedded newlines.
            mainBean.result = "<html>"

            if (mainBean.name != "") {
                mainBean.result = mainBean.result + "<b>" + mainBean.name + "</b><br>"
            }
            if (barcode.contactInfo.title != "") {
                mainBean.result = mainBean.result + barcode.contactInfo.title + "<br>"
            }

            if (barcode.contactInfo.organization != "") {
                mainBean.result = mainBean.result + barcode.contactInfo.organization + "<br>"
            }

            if (mainBean.address.trim() != "") {
                mainBean.result = mainBean.result + mainBean.address + "<br>"
            }

            if (mainBean.phoneNumber != "") {
                mainBean.result = mainBean.result + mainBean.phoneNumber + "<br>"
            }

            if (mainBean.email != "") {
                mainBean.result = mainBean.result + mainBean.email + "<br>"
            }

            if (mainBean.url != "") {
                mainBean.result = mainBean.result + mainBean.url
            }

            mainBean.result = mainBean.result + "</html>"
            // Turns newlines into "<br>", then collapses pairs in a single pass. "123\n456\n<br>"
            // becomes "123<br>456<br><br>" and then "123<br>456<br>". A run of three breaks
            // becomes two. Finally the break before "</html>" is dropped.
            mainBean.result = mainBean.result.replace("\n", "<br>").replace("<br><br>", "<br>")
            mainBean.result = mainBean.result.replace("<br></html>", "</html>")
        } else if (barcode.url != null) {
            mainBean.type = "Url"
            mainBean.url = barcode.displayValue
            mainBean.result = barcode.displayValue
        } else if (barcode.phone != null) {
            mainBean.type = "Phone"
            mainBean.phoneNumberSingle = barcode.phone.number
            mainBean.result = mainBean.phoneNumberSingle
        } else if (barcode.wifi != null) {

            mainBean.result = "<html>"

            mainBean.type = "Wi-Fi"

            // Fields are reused for Wi-Fi: the encryption type goes to phoneNumberSingle, the SSID
            // to name and the password to address.
            mainBean.phoneNumberSingle = barcode.wifi.encryptionType.toString()
            mainBean.name = barcode.wifi.ssid
            mainBean.address = barcode.wifi.password

            mainBean.result = getString(R.string.network_name) + " " + barcode.wifi.ssid + "\n" + getString(R.string.password) + " " + barcode.wifi.password

            mainBean.result = mainBean.result.replace("\n", "<br>")
            mainBean.result = mainBean.result + "</html>"
        } else if (barcode.email != null) {

            mainBean.result = "<html>"

            mainBean.type = "Email"
            mainBean.emailsSingle = barcode.email.address
            mainBean.name = barcode.email.subject
            // The email subject is stored in name and the body in url, where the e-mail action
            // reads them. The non-empty checks below rely on this.
            mainBean.url = barcode.email.body

            mainBean.result = getString(R.string.email_id) + " " + barcode.email.address

            if (mainBean.name != "") {
                mainBean.result = mainBean.result + "\n" + getString(R.string.subject) + " " + barcode.email.subject
            }
            if (mainBean.url != "") {
                mainBean.result = mainBean.result + "\n" + getString(R.string.body) + " " + barcode.email.body
            }

            mainBean.result = mainBean.result.replace("\n", "<br>")

            mainBean.result = mainBean.result + "</html>"
        } else if (barcode.geoPoint != null) {

            mainBean.result = "<html>"

            mainBean.type = "Geo"

            mainBean.result = getString(R.string.location) + " " + barcode.geoPoint.lat + "," + barcode.geoPoint.lng

            mainBean.result = mainBean.result + "</html>"

            // The plain "lat,lng" text is kept in address for map actions, separately from the
            // labelled result.
            mainBean.address = "" + barcode.geoPoint.lat + "," + barcode.geoPoint.lng
        } else if (barcode.sms != null) {
            // SMS text goes to description and the number to phoneNumberSingle. The message line
            // appears only when it is non-empty, followed by a blank line before the recipient.
            mainBean.description = barcode.sms.message
            mainBean.phoneNumberSingle = barcode.sms.phoneNumber
            mainBean.result = "<html>"
            mainBean.type = "Sms"
            if (barcode.sms.message != "") {
                mainBean.result = mainBean.result + getString(R.string.lbl_message) + " " + barcode.sms.message + "<br><br>"
            }
            mainBean.result = mainBean.result + getString(R.string.lbl_sent_to) + " " + barcode.sms.phoneNumber
            mainBean.result = mainBean.result.replace("\n", "<br>")
            mainBean.result = mainBean.result + "</html>"
        } else if (barcode.calendarEvent != null) {
            mainBean.type = "Event"
            mainBean.description = barcode.calendarEvent.description
            // Start and end are stored as epoch milliseconds in text form. toEpochMillis always
            // returns a number, so both time lines below are always shown.
            mainBean.phoneNumberSingle = toEpochMillis(barcode.calendarEvent.start).toString() // start
            mainBean.phoneNumber = toEpochMillis(barcode.calendarEvent.end).toString() // end
            mainBean.address = barcode.calendarEvent.location
            mainBean.organization = barcode.calendarEvent.organizer
            mainBean.name = barcode.calendarEvent.summary
            // The event status is stored in url. The summary is stored in name and becomes the
            // title line.
            mainBean.url = barcode.calendarEvent.status
            mainBean.result = "<html>"
            if (mainBean.name != "") {
                mainBean.result = mainBean.result + getString(R.string.lbl_titile) + " " + mainBean.name
            }
            if (mainBean.phoneNumberSingle != "") {
                mainBean.result = mainBean.result + "\n" + getString(R.string.lbl_start_time) + " " + formatCalendarDateTime(barcode.calendarEvent.start)
            }
            if (mainBean.phoneNumber != "") {
                mainBean.result = mainBean.result + "\n" + getString(R.string.lbl_end_time) + " " + formatCalendarDateTime(barcode.calendarEvent.end)
            }

            if (mainBean.address != "") {
                mainBean.result = mainBean.result + "\n" + getString(R.string.lbl_location) + " " + mainBean.address
            }
            if (mainBean.description != "") {
                mainBean.result = mainBean.result + "\n" + getString(R.string.lbl_description) + " " + mainBean.description
            }
            mainBean.result = mainBean.result.replace("\n", "<br>")
            mainBean.result = mainBean.result + "</html>"
        } else if (barcode.rawValue.startsWith("bitcoin:")) {
            // For "bitcoin:ADDR?amount=5" this gives ["ADDR", "5"], so the address is "ADDR" and
            // phoneNumber holds "5". Without "?amount=" the single element is the address and
            // phoneNumber stays empty.
            val parts = barcode.rawValue.replace("bitcoin:", "").split("?amount=").toTypedArray()
            if (parts.isNotEmpty()) {
                for ((i, part) in parts.withIndex()) {
                    if (i > 0 && i == parts.size - 1) {
                        mainBean.phoneNumber = part
                    } else {
                        mainBean.address = mainBean.address + part
                    }
                }
            }
            mainBean.type = "Bitcoin"
            mainBean.result = "<html>"
            mainBean.result = mainBean.result + getString(R.string.lbl_bitcoin_address) + " " + mainBean.address
            mainBean.result = mainBean.result + "\n\n" + getString(R.string.lbl_bitcoin_amount) + " " + mainBean.phoneNumber
            mainBean.result = mainBean.result.replace("\n", "<br>")
            mainBean.result = mainBean.result + "</html>"
        } else if (barcode.rawValue.startsWith("fb://profile/")) {
            mainBean.type = "Facebook"
            mainBean.result = "<html>"
            // replace removes every occurrence of the prefix, not only the leading one, so the
            // shown id is the rest of rowdata.
            mainBean.result = mainBean.result + mainBean.rowdata.replace("fb://profile/", "")
            mainBean.result = mainBean.result + "</html>"
        } else if (barcode.rawValue.startsWith("whatsapp://send?phone=")) {
            mainBean.type = "Whatsapp"
            mainBean.result = "<html>"
            mainBean.result = mainBean.result + mainBean.rowdata.replace("whatsapp://send?phone=", "")
            mainBean.result = mainBean.result + "</html>"
        } else if (barcode.rawValue.startsWith("skype:")) {
            mainBean.type = "Skype"
            mainBean.result = "<html>"
            mainBean.result = mainBean.result + mainBean.rowdata.replace("skype:", "")
            mainBean.result = mainBean.result + "</html>"
        } else if (barcode.rawValue.startsWith("twitter://user?screen_name=")) {
            mainBean.type = "Twitter"
            mainBean.result = "<html>"
            mainBean.result = mainBean.result + mainBean.rowdata.replace("twitter://user?screen_name=", "")
            mainBean.result = mainBean.result + "</html>"
        } else if (barcode.rawValue.startsWith("instagram://user?username=")) {
            mainBean.type = "Instagram"
            mainBean.result = "<html>"
            mainBean.result = mainBean.result + mainBean.rowdata.replace("instagram://user?username=", "")
            mainBean.result = mainBean.result + "</html>"
        } else if (barcode.rawValue.startsWith("spotify:search:")) {
            mainBean.type = "Spotify"
            mainBean.result = "<html>"
            mainBean.result = mainBean.result + mainBean.rowdata.replace("spotify:search:", "")
            mainBean.result = mainBean.result + "</html>"
        } else if (barcode.rawValue.startsWith("viber://add?number=")) {
            mainBean.type = "Viber"
            mainBean.result = "<html>"
            mainBean.result = mainBean.result + mainBean.rowdata.replace("viber://add?number=", "")
            mainBean.result = mainBean.result + "</html>"
        } else if (barcode.rawValue.startsWith("whatsapp://send?phone=")) {
            // Never reached: the same prefix is already handled by the Whatsapp branch
            mainBean.type = "PayPal"
            mainBean.result = "<html>"
            mainBean.result = mainBean.result + mainBean.rowdata.replace("whatsapp://send?phone=", "")
            mainBean.result = mainBean.result + "</html>"
        } else if (barcode.rawValue.startsWith("vnd.youtube://youtube.com/results?search_query=")) {
            mainBean.type = "YouTube"
            mainBean.result = "<html>"
            mainBean.result = mainBean.result + mainBean.rowdata.replace("vnd.youtube://youtube.com/results?search_query=", "")
            mainBean.result = mainBean.result + "</html>"
        } else {
            // Non-structured text is tried as an Aadhaar XML first, and the parser runs up to
            // three times. If parsing fails, the text is treated as plain "Text", and its display
            // value also goes to url for link actions.
            if (isAadhaarCard(mainBean.rowdata)) {
                mainBean.type = "Aadhaar"
                mainBean.title = "Aadhaar: " + getAadhaarName(mainBean.rowdata)
                mainBean.result = "<html>"
                mainBean.result = mainBean.result + getAadhaarDetails(mainBean.rowdata)

                mainBean.result = mainBean.result.replace("\n", "<br>")
                mainBean.result = mainBean.result + "</html>"
            } else {
                mainBean.type = "Text"
                mainBean.url = barcode.displayValue
                mainBean.result = barcode.displayValue
            }
        }
        // An empty title falls back to the full result string. That string can still contain the
        // HTML markers, so the title may hold tags.
        if (mainBean.title == "") {
            mainBean.title = mainBean.result
        }
        return mainBean
    }

    /**
     * nextInt(3)+1 gives 1, 2 or 3, and each value selects its own rating title string.
     */
    fun showRatingDialog() {
        val random = Random()
        val titleNumber = random.nextInt(3) + 1
        var title = getString(R.string.rating_1)
        if (titleNumber == 1) {
            title = getString(R.string.rating_1)
        } else if (titleNumber == 2) {
            title = getString(R.string.rating_2)
        }
        if (titleNumber == 3) {
            title = getString(R.string.rating_3)
        }

        val ratingIcon = resources.getDrawable(R.drawable.rating)
        val dialog = RatingDialogs.Builder(this)
                .setStars(2)
                .setTitle(title)
                .setIcon(ratingIcon)
                .setListener(object : RatingDialogs.Builder.Listener {
                    // "Later" resets the stored open counter to 0, so the count toward the next
                    // prompt starts again.
                    override fun onLater() {
                        PrefsHelper.putPreference(defaultPrefs, "rating_user_open_count_new", 0)
                    }

                    // Submitting stores a flag in the default preferences. The rating text itself
                    // is not kept.
                    override fun onSubmitted(text: String) {
                        PrefsHelper.putPreference(defaultPrefs, "rating_user_submitted", true)
                    }

                }).setNegativeButton(getString(R.string.lbl_raing_dialog_nver)).setPositiveButton(getString(R.string.lbl_raing_dialog_latter))

                .create()

        dialog.show()
    }

    fun createImageFileName(): String {
        // The timestamp is followed by a random id, so codes found in the same second (a
        // multi-scan frame, several gallery images) each keep their own image.
        val simpleDateFormat = SimpleDateFormat("ddMMyy_hhmmss")
        val now = Date()
        return simpleDateFormat.format(now) + "_" + UUID.randomUUID() + ".png"
    }

    /**
     * Rebuilds the Vision date fields as an unpadded string, such as "Y-3-7 9:5:0", which
     * SimpleDateFormat still parses. Values are read as UTC when isUtc is set, and in the device
     * zone otherwise. If parsing fails, the current time is returned instead of an error.
     */
    fun toEpochMillis(time: Barcode.CalendarDateTime): Long {
        var date = Date()
        try {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            if (time.isUtc) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"))
            }

            date = format.parse("${time.year}-${time.month}-${time.day} ${time.hours}:${time.minutes}:${time.seconds}")
        } catch (e: Exception) {

        }

        return date.time
    }

    /**
     * Uses the same parsing as toEpochMillis, so a date that cannot be parsed shows the current
     * time. The displayed text follows the device's default zone and locale, such as "Mar 07,…
     * 09:05:00 AM".
     */
    fun formatCalendarDateTime(time: Barcode.CalendarDateTime): String {
        var date = Date()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val displayFormat = SimpleDateFormat("MMM dd,yyyy hh:mm:ss a")
        try {
            if (time.isUtc) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"))
            }
            date = format.parse("${time.year}-${time.month}-${time.day} ${time.hours}:${time.minutes}:${time.seconds}")
        } catch (e: Exception) {

        }


        // Output uses the default time zone and a 12-hour clock with AM/PM.
        return displayFormat.format(date)
    }
    /**
     * Each call re-checks and creates the QRCode folder through getQrCodeDirectory before it
     * builds the path.
     */
    fun getTargetFile(name: String): File {
        return File(getQrCodeDirectory(this), name)
    }

    /**
     * Reverses the markup that fillResultFromBarcode builds, for copying or sharing. Only "<br>",
     * "<html>" and "</html>" are handled, so a "<b>" name tag from contact results stays in the
     * text.
     */
    fun stripHtml(str: String): String {
        return str.replace("<br>", "\n")
                .replace("</html>", "")
                .replace("<html>", "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Uses the focused view's window token. When nothing has focus, the method does nothing.
     */
    fun hideKeyboard(activity: Activity) {
        try {
            if (activity.currentFocus != null) {
                val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("InflateParams")
    fun showMessage(message: String) {
        lateinit var dialog: androidx.appcompat.app.AlertDialog
        val builder =
            androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.app_name))
        builder.setMessage(message)

        builder.setPositiveButton(
            getString(R.string.ok),
            OkDialogListener({ dialog })
        )

        dialog = builder.create()
        dialog.show()
    }

    /**
     * Holds a supplier instead of the dialog itself, so it can be created before the dialog. A
     * null supplier result makes the click do nothing.
     */
    class OkDialogListener(private val dialog: () -> androidx.appcompat.app.AlertDialog?) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, i: Int) {
            dialog()?.dismiss()
        }

    }
}
