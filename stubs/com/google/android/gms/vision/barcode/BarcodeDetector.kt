// Stand-in for Google Play services Vision's BarcodeDetector: hands detection on to ZXing. Every
// code in the frame's bitmap is decoded (multi readers with TRY_HARDER, then a plain reader on the
// whole image), its ZXing format mapped to the Barcode format constants, and its contents parsed
// with ZXing's result parsers into the Barcode's typed fields.
package com.google.android.gms.vision.barcode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.SparseArray
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.client.result.AddressBookParsedResult
import com.google.zxing.client.result.CalendarParsedResult
import com.google.zxing.client.result.EmailAddressParsedResult
import com.google.zxing.client.result.GeoParsedResult
import com.google.zxing.client.result.ResultParser
import com.google.zxing.client.result.SMSParsedResult
import com.google.zxing.client.result.TelParsedResult
import com.google.zxing.client.result.URIParsedResult
import com.google.zxing.client.result.WifiParsedResult
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.util.Calendar
import java.util.TimeZone

class BarcodeDetector private constructor() : Detector<Barcode>() {
    // A code keeps its id for as long as this detector lives, so a code that stays in view of the
    // camera is tracked as the same item from frame to frame.
    private val ids = HashMap<String, Int>()

    override fun detect(frame: Frame): SparseArray<Barcode> {
        val barcodes = SparseArray<Barcode>()
        for (result in decodeAll(frame.bitmap)) {
            val barcode = toBarcode(result) ?: continue
            barcodes.put(ids.getOrPut("${barcode.format}:${barcode.rawValue}") { ids.size }, barcode)
        }
        return barcodes
    }

    /** The context is not needed: decoding runs in ZXing on the frame's pixels. */
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        /**
         * The context argument is ignored here, while the Play services Builder uses it to reach
         * its detection module. That Builder also has setBarcodeFormats to limit the formats
         * searched. This stub has no such setter, and every format in FORMATS is tried.
         */
        fun build(): BarcodeDetector = BarcodeDetector()
    }

    private companion object {
        val FORMATS = mapOf(
            BarcodeFormat.CODE_128 to Barcode.CODE_128,
            BarcodeFormat.CODE_39 to Barcode.CODE_39,
            BarcodeFormat.CODE_93 to Barcode.CODE_93,
            BarcodeFormat.CODABAR to Barcode.CODABAR,
            BarcodeFormat.DATA_MATRIX to Barcode.DATA_MATRIX,
            BarcodeFormat.EAN_13 to Barcode.EAN_13,
            BarcodeFormat.EAN_8 to Barcode.EAN_8,
            BarcodeFormat.ITF to Barcode.ITF,
            BarcodeFormat.QR_CODE to Barcode.QR_CODE,
            BarcodeFormat.UPC_A to Barcode.UPC_A,
            BarcodeFormat.UPC_E to Barcode.UPC_E,
            BarcodeFormat.PDF_417 to Barcode.PDF417,
            BarcodeFormat.AZTEC to Barcode.AZTEC
        )

        val HINTS = mapOf(
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.POSSIBLE_FORMATS to FORMATS.keys.toList()
        )

        fun decodeAll(bitmap: Bitmap): Collection<Result> {
            val width = bitmap.width
            val height = bitmap.height
            val pixels = IntArray(width * height)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            // Transparent parts are read as white paper, not as black.
            for (i in pixels.indices) {
                val alpha = pixels[i] ushr 24
                if (alpha != 255) {
                    var rgb = 0xFF shl 24
                    for (shift in intArrayOf(16, 8, 0)) {
                        val c = (pixels[i] shr shift) and 0xFF
                        rgb = rgb or (((c * alpha + 255 * (255 - alpha)) / 255) shl shift)
                    }
                    pixels[i] = rgb
                }
            }
            val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))

            val found = LinkedHashMap<String, Result>()
            fun keep(read: () -> Array<Result>) {
                try {
                    for (result in read()) {
                        found.putIfAbsent("${result.barcodeFormat}:${result.text}", result)
                    }
                } catch (e: ReaderException) {
                    // nothing of this kind in the image
                }
            }
            keep { QRCodeMultiReader().decodeMultiple(image, HINTS) }
            keep { GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(image, HINTS) }
            keep { arrayOf(MultiFormatReader().decode(image, HINTS)) }
            return found.values
        }

        fun toBarcode(result: Result): Barcode? {
            val format = FORMATS[result.barcodeFormat] ?: return null
            val raw = result.text
            val box = Rect()
            result.resultPoints?.filterNotNull()?.forEachIndexed { i, p ->
                if (i == 0) box.set(p.x.toInt(), p.y.toInt(), p.x.toInt(), p.y.toInt()) else box.union(p.x.toInt(), p.y.toInt())
            }
            // Play services' Barcode also reports a valueFormat saying which kind of content was
            // found. This stub has none, so the kind is known only by which typed field is
            // non-null.
            return when (val parsed = ResultParser.parseResult(result)) {
                is AddressBookParsedResult -> Barcode(format, raw, raw, box, contactInfo = Barcode.ContactInfo(
                    Barcode.PersonName(parsed.names?.firstOrNull() ?: ""),
                    parsed.org ?: "",
                    parsed.title ?: "",
                    (parsed.phoneNumbers ?: emptyArray()).map { Barcode.Phone(it) }.toTypedArray(),
                    (parsed.emails ?: emptyArray()).map { Barcode.Email(it, "", "") }.toTypedArray(),
                    parsed.getURLs() ?: emptyArray(),
                    (parsed.addresses ?: emptyArray()).map { Barcode.Address(it.split("\n").toTypedArray()) }.toTypedArray()
                ))
                // Only web links are URLs; other schemes (fb://, skype:, bitcoin: ...) stay text.
                is URIParsedResult -> if (parsed.uri.startsWith("http://", true) || parsed.uri.startsWith("https://", true)) {
                    // The bookmark is empty here: Play services' UrlBookmark carries title and url
                    // fields. Here the link reaches the caller only as displayValue.
                    Barcode(format, raw, parsed.uri, box, url = Barcode.UrlBookmark())
                } else {
                    Barcode(format, raw, raw, box)
                }
                is TelParsedResult -> Barcode(format, raw, parsed.number, box, phone = Barcode.Phone(parsed.number))
                is WifiParsedResult -> Barcode(format, raw, raw, box, wifi = Barcode.WiFi(
                    parsed.ssid ?: "",
                    parsed.password ?: "",
                    when {
                        parsed.networkEncryption.isNullOrEmpty() || parsed.networkEncryption.equals("nopass", true) -> Barcode.WiFi.OPEN
                        parsed.networkEncryption.equals("WEP", true) -> Barcode.WiFi.WEP
                        else -> Barcode.WiFi.WPA
                    }
                ))
                is EmailAddressParsedResult -> Barcode(format, raw, raw, box, email = Barcode.Email(
                    parsed.tos?.firstOrNull() ?: "", parsed.subject ?: "", parsed.body ?: ""
                ))
                is GeoParsedResult -> Barcode(format, raw, raw, box, geoPoint = Barcode.GeoPoint(parsed.latitude, parsed.longitude))
                is SMSParsedResult -> Barcode(format, raw, raw, box, sms = Barcode.Sms(
                    parsed.body ?: "", parsed.numbers?.firstOrNull() ?: ""
                ))
                is CalendarParsedResult -> Barcode(format, raw, raw, box, calendarEvent = Barcode.CalendarEvent(
                    parsed.summary ?: "",
                    parsed.description ?: "",
                    parsed.location ?: "",
                    parsed.organizer ?: "",
                    Regex("(?m)^STATUS:(.*)$").find(raw)?.groupValues?.get(1)?.trim() ?: "",
                    utcDateTime(parsed.startTimestamp),
                    // An event without an end ends where it starts.
                    utcDateTime(if (parsed.endTimestamp < 0) parsed.startTimestamp else parsed.endTimestamp)
                ))
                else -> Barcode(format, raw, raw, box)
            }
        }

        fun utcDateTime(millis: Long): Barcode.CalendarDateTime {
            val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            c.timeInMillis = millis
            return Barcode.CalendarDateTime(
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), true
            )
        }
    }
}
