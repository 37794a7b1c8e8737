/*
 * Turns user input into a barcode bitmap. The constructor stores the size and runs prepare at
 * once, which picks the format and fills content (the string that gets encoded), text (a readable
 * form) and typeName. Only QR codes go through buildContent, which wraps the input in a URI or
 * MECARD payload chosen by the result type; any other format encodes the data exactly as given.
 * render can then be called any number of times, and it returns null unless prepare produced
 * non-empty content.
 */
package com.evrivex.scannerapp.createcode

import android.graphics.Bitmap
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import com.evrivex.scannerapp.barcode.AppSettings
import com.evrivex.scannerapp.showcode.ResultType
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import java.util.EnumMap

class BarcodeGenerator(
    data: String,
    extras: Bundle,
    type: ResultType,
    barcodeFormatName: String,
    size: Int
) {
    /**
     * Null until a branch of prepare or buildContent sets it; a null or empty value leaves valid
     * false.
     */
    private var content: String? = null
    /**
     * Built alongside content for display only; render reads neither text nor typeName.
     */
    private var text: String? = null
    private var typeName: String? = null
    /**
     * Never null once prepare has run: it holds either the parsed format or the QR_CODE fallback.
     */
    private var format: BarcodeFormat? = null
    private var valid: Boolean = false
    /**
     * The constructor argument always replaces this 350 default in init.
     */
    private var size = 350

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this block must stay
     * below the field declarations; moved above them, the `= null` initializers would wipe out
     * what prepare just set.
     */
    init {
        this.size = size
        valid = prepare(data, extras, type, barcodeFormatName)
    }

    private fun prepare(
        data: String,
        extras: Bundle?,
        type: ResultType,
        barcodeFormatName: String?
    ): Boolean {
        // valueOf needs the exact enum name, so an unknown name such as "qr" throws and falls back
        // to null. A null name skips the lookup, and both cases end up as QR_CODE.
        format = try {
            barcodeFormatName?.let { BarcodeFormat.valueOf(it) }
        } catch (e: IllegalArgumentException) {
            null
        }

        if (format == null || format == BarcodeFormat.QR_CODE) {
            format = BarcodeFormat.QR_CODE
            buildContent(data, extras, type)
        } else if (data.isNotEmpty()) {
            this.content = data
            this.text = data
            this.typeName = "Text"
        }

        return !content.isNullOrEmpty()
    }

    /**
     * Each branch sets the fields only when its input is present, and types with no case hit the
     * empty else; in both situations content stays null.
     */
    private fun buildContent(data: String?, extras: Bundle?, type: ResultType) {
        when (type) {
            ResultType.TEXT -> {
                // TEXT is the only branch that does not trim, so "  hi " is encoded with its
                // spaces.
                if (!data.isNullOrEmpty()) {
                    content = data
                    text = data
                    typeName = "Text"
                }
            }

            ResultType.EMAIL -> {
                data.trimOrNull()?.let { email ->
                    content = "mailto:$email"
                    text = email
                    typeName = "E-Mail"
                }
            }

            ResultType.PHONE -> {
                data.trimOrNull()?.let { phone ->
                    content = "tel:$phone"
                    // The formatted number is only shown to the user; content keeps the trimmed
                    // raw input.
                    text = PhoneNumberUtils.formatNumber(phone)
                    typeName = "Phone"
                }
            }

            ResultType.SMS -> {
                data.trimOrNull()?.let { sms ->
                    content = "SMSTO:$sms"
                    text = PhoneNumberUtils.formatNumber(sms)
                    typeName = "SMS"
                }
            }

            ResultType.WEB -> {
                data.trimOrNull()?.let { url ->
                    content = "URL:$url"
                    text = PhoneNumberUtils.formatNumber(url)
                    typeName = "URL"
                }
            }

            ResultType.WIFI -> {
                data.trimOrNull()?.let { wifi ->
                    content = "WIFI:$wifi"
                    text = PhoneNumberUtils.formatNumber(wifi)
                    typeName = "WIFI"
                }
            }

            ResultType.EVENT -> {
                data.trimOrNull()?.let { event ->
                    content = event
                    text = PhoneNumberUtils.formatNumber(event)
                    typeName = "EVENT"
                }
            }

            ResultType.BITCOIN -> {
                data.trimOrNull()?.let { bitcoin ->
                    content = bitcoin
                    text = bitcoin
                    typeName = "Bitcoin"
                }
            }

            ResultType.ADD_CONTACT -> {
                // Without extras nothing is set. mecard holds the payload and displayText the
                // text shown, with one line per present field.
                extras?.let { bundle ->
                    val mecard = StringBuilder(100)
                    val displayText = StringBuilder(100)

                    // Each present field is appended as KEY:value; and the record is closed at the
                    // end.
                    mecard.append("MECARD:")

                    val name = bundle.getString("name").trimOrNull()
                    if (name != null) {
                        mecard.append("N:").append(escapeField(name)).append(';')
                        displayText.append(name)
                    }

                    val postal = bundle.getString("postal").trimOrNull()
                    if (postal != null) {
                        mecard.append("ADR:").append(escapeField(postal)).append(';')
                        displayText.append('\n').append(postal)
                    }

                    val phones = bundle.getString("phone").trimOrNull()
                    if (phones != null) {
                        // Parts are not trimmed, so "123, 456" yields "TEL:123;TEL: 456;".
                        val parts = phones.split(",", ignoreCase = false)
                        var index = 0
                        for (phone in parts) {
                            mecard.append("TEL:").append(escapeField(phone)).append(';')
                            // only the first number is shown in the display text
                            if (index++ == 0) displayText.append('\n').append(PhoneNumberUtils.formatNumber(phone))
                        }
                    }

                    val email = bundle.getString("email").trimOrNull()
                    if (email != null) {
                        mecard.append("EMAIL:").append(escapeField(email)).append(';')
                        displayText.append('\n').append(email)
                    }

                    val url = bundle.getString(AppSettings.urlKey).trimOrNull()
                    if (url != null) {
                        mecard.append("URL:").append(url).append(';')
                        displayText.append('\n').append(url)
                    }

                    val note = bundle.getString(AppSettings.noteKey).trimOrNull()
                    if (note != null) {
                        mecard.append("NOTE:").append(escapeField(note)).append(';')
                        displayText.append('\n').append(note)
                    }

                    // Every present field appends its value to displayText, so it is empty only
                    // when no field was found.
                    if (displayText.isNotEmpty()) {
                        // The closing ';' makes the record end in ";;". With only name "Ann" the
                        // result is "MECARD:N:Ann;;".
                        mecard.append(';')
                        content = mecard.toString()
                        text = displayText.toString()
                        typeName = "Contact"
                    } else {
                        // With no fields the generator is invalid; typeName is left as it was.
                        content = null
                        text = null
                    }
                }
            }

            ResultType.MAP -> {
                extras?.let { b ->
                    val lat = b.getFloat("LAT", Float.MAX_VALUE)
                    val lon = b.getFloat("LONG", Float.MAX_VALUE)
                    if (lat != Float.MAX_VALUE && lon != Float.MAX_VALUE) {
                        content = "geo:$lat,$lon"
                        text = "$lat,$lon"
                        typeName = "Location"
                    }
                }
            }

            ResultType.WHATSAPP -> {
                data.trimOrNull()?.let { wa ->
                    val u = "whatsapp://send?phone=$wa"
                    content = u
                    text = u
                    typeName = "WhatsApp"
                }
            }

            ResultType.FACEBOOK -> {
                data.trimOrNull()?.let { fb ->
                    val u = "fb://profile/$fb"
                    content = u
                    text = u
                    typeName = "Facebook"
                }
            }

            ResultType.SKYPE -> {
                data.trimOrNull()?.let { skype ->
                    val u = "skype:$skype"
                    content = u
                    text = u
                    typeName = "Skype"
                }
            }

            ResultType.TWITTER -> {
                data.trimOrNull()?.let { tw ->
                    val u = "twitter://user?screen_name=$tw"
                    content = u
                    text = u
                    typeName = "Twitter"
                }
            }

            ResultType.INSTAGRAM -> {
                data.trimOrNull()?.let { inst ->
                    val u = "instagram://user?username=$inst"
                    content = u
                    text = u
                    typeName = "Instagram"
                }
            }

            ResultType.SPOTIFY -> {
                data.trimOrNull()?.let { sp ->
                    val u = "spotify:search:$sp"
                    content = u
                    text = u
                    typeName = "Spotify"
                }
            }

            ResultType.VIBER -> {
                data.trimOrNull()?.let { viber ->
                    val u = "viber://add?number=$viber"
                    content = u
                    text = u
                    typeName = "Viber"
                }
            }

            ResultType.PAYPAL -> {
                data.trimOrNull()?.let { paypal ->
                    val u = "whatsapp://send?phone=$paypal"
                    content = u
                    text = u
                    typeName = "Paypal"
                }
            }

            ResultType.YOUTUBE -> {
                data.trimOrNull()?.let { yt ->
                    val u = "vnd.youtube://youtube.com/results?search_query=$yt"
                    content = u
                    text = u
                    typeName = "YouTube"
                }
            }

            else -> {}
        }
    }

    // Escapes ':' and ';' with a backslash for MECARD fields
    private fun escapeField(field: String): String {
        // Strings without either character are returned unchanged. "a:b;c" becomes "a\:b\;c".
        return if (field.indexOf(':') >= 0 || field.indexOf(';') >= 0) {
            val l = field.length
            val sb = StringBuilder(l)
            for (i in 0 until l) {
                val c = field[i]
                if (c == ':' || c == ';') sb.append('\\')
                sb.append(c)
            }
            sb.toString()
        } else {
            field
        }
    }

    // Returns "UTF-8" when the content has characters outside Latin-1, otherwise null
    private fun encodingFor(content: CharSequence): String? {
        val n = content.length
        for (i in 0 until n) {
            // Any char above 0xFF forces UTF-8. 'é' (0xE9) still returns null, while '€' (0x20AC)
            // returns "UTF-8".
            if (content[i].code > 0xFF) return "UTF-8"
        }
        return null
    }

    // Trims leading and trailing characters <= ' '; returns null for null or blank input
    private fun String?.trimOrNull(): String? {
        if (this == null) return null
        val s = this
        // Two phases: start moves right past chars <= ' ' until it finds a visible one, then end
        // moves left the same way. For "  ab " start stops at 2, end stops at 3, and the result is
        // "ab".
        var start = 0
        var end = s.length - 1
        var startTrimmed = false
        while (start <= end) {
            val c = s[if (!startTrimmed) start else end]
            if (c <= ' ') {
                if (!startTrimmed) start++
                else end--
            } else {
                if (!startTrimmed) {
                    startTrimmed = true
                } else {
                    break
                }
            }
        }
        // For all-blank input start ends at end + 1, so the substring is empty and null is
        // returned.
        val trimmed = s.subSequence(start, end + 1).toString()
        return if (trimmed.isEmpty()) null else trimmed
    }

    @Throws(WriterException::class)
    fun render(): Bitmap? {
        // Once valid is true, content is known to be non-empty and format non-null, which the !!
        // below rely on.
        if (!valid) return null
        val qrData = content!!
        val encoding = encodingFor(qrData)
        // Hints stay null for pure Latin-1 content, so ZXing falls back to its default character
        // set.
        var hints: MutableMap<EncodeHintType, Any?>? = null
        if (encoding != null) {
            hints = EnumMap(EncodeHintType::class.java)
            hints[EncodeHintType.CHARACTER_SET] = encoding
        }

        val writer = MultiFormatWriter()
        // A WriterException, for example when the content does not fit the format, is passed to
        // the caller.
        val result = writer.encode(qrData, format!!, size, size, hints)
        val width = result.width
        val height = result.height
        // Row-major layout: pixel (x, y) sits at y * width + x, so with width 350 the point (3, 2)
        // is index 703. The matrix's own width and height are used, not size.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (result.get(x, y)) {
                    AppSettings.textColor
                } else {
                    AppSettings.backgroundColor
                }
            }
        }
        // ARGB_8888 keeps the full colour ints taken from AppSettings.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }
}
