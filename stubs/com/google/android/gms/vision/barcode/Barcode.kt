// Stand-in for Google Play services Vision's Barcode: one code found in a frame, with its format,
// raw and display values, its place in the frame and, for structured contents, the parsed fields
// (BarcodeDetector fills them from ZXing's result parsers).
package com.google.android.gms.vision.barcode

import android.graphics.Rect

/**
 * Play services' Barcode also has valueFormat and cornerPoints; this stub has neither, so only the
 * typed field that is not null tells the kind.
 */
class Barcode(
    val format: Int,
    val rawValue: String,
    val displayValue: String,
    val boundingBox: Rect,
    val contactInfo: ContactInfo? = null,
    val url: UrlBookmark? = null,
    val phone: Phone? = null,
    val wifi: WiFi? = null,
    val email: Email? = null,
    val geoPoint: GeoPoint? = null,
    val sms: Sms? = null,
    val calendarEvent: CalendarEvent? = null
) {
    class PersonName(val formattedName: String)

    class Address(val addressLines: Array<String>)

    class Phone(val number: String)

    class Email(val address: String, val subject: String, val body: String)

    /**
     * Empty in this stub, unlike Play services, where it holds title and url.
     */
    class UrlBookmark

    class ContactInfo(
        val name: PersonName,
        val organization: String,
        val title: String,
        val phones: Array<Phone>,
        val emails: Array<Email>,
        val urls: Array<String>,
        val addresses: Array<Address>
    )

    /** encryptionType is one of OPEN, WPA, WEP. */
    class WiFi(val ssid: String, val password: String, val encryptionType: Int) {
        companion object {
            const val OPEN = 1
            const val WPA = 2
            const val WEP = 3
        }
    }

    class GeoPoint(val lat: Double, val lng: Double)

    class Sms(val message: String, val phoneNumber: String)

    /** month is 1-12; the fields are UTC when isUtc is set, local time otherwise. */
    class CalendarDateTime(
        val year: Int,
        val month: Int,
        val day: Int,
        val hours: Int,
        val minutes: Int,
        val seconds: Int,
        val isUtc: Boolean
    )

    class CalendarEvent(
        val summary: String,
        val description: String,
        val location: String,
        val organizer: String,
        val status: String,
        val start: CalendarDateTime,
        val end: CalendarDateTime
    )

    companion object {
        const val CODE_128 = 1
        const val CODE_39 = 2
        const val CODE_93 = 4
        const val CODABAR = 8
        const val DATA_MATRIX = 16
        const val EAN_13 = 32
        const val EAN_8 = 64
        const val ITF = 128
        const val QR_CODE = 256
        const val UPC_A = 512
        const val UPC_E = 1024
        const val PDF417 = 2048
        const val AZTEC = 4096
    }
}
