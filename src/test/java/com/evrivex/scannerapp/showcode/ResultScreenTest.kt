/*
 * Checks the result screen that opens for a stored scan, and the parsing that fills each result
 * row. scan() runs a code bitmap through BarcodeDetector and fillResultFromBarcode on a
 * BarcodeResultActivity. open() stores that row with ScanUtils.encodeResult, writes its code image
 * and launches ShowMessageActivity with the row's id. check() then asserts the shown type and the
 * action labels, which end with Share and Copy. tap() clicks an action row by its label and
 * returns the next started intent, or null if the action starts none.
 */
package com.evrivex.scannerapp.showcode

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.Intents.Insert
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evrivex.scannerapp.TestSupport
import com.evrivex.scannerapp.barcode.PersonXmlParser
import com.evrivex.scannerapp.barcode.PrefsHelper
import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.main.BarcodeResultActivity
import com.evrivex.scannerapp.pojo.QrCodeResult
import com.evrivex.scannerapp.pojo.QrCodeResultDao
import com.evrivex.scannerapp.pro.R
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParserException
import java.time.Instant
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResultScreenTest {
    /**
     * Only created, never started or resumed, and built once per test on first use; it serves as a
     * Context and supplies the scanner's helper methods.
     */
    private val host by lazy { Robolectric.buildActivity(BarcodeResultActivity::class.java).create().get() }

    /** A code image read by the detector stand-in, filled in as the scanner does. */
    private fun scan(text: String): Pair<Barcode, QrCodeResult> {
        // The detector reads the bitmap that TestSupport.codeBitmap draws for the text; valueAt(0)
        // takes the first decoded code.
        val barcode = BarcodeDetector.Builder(host).build()
            .detect(Frame.Builder().setBitmap(TestSupport.codeBitmap(text)).build()).valueAt(0)
        // The row starts with the raw value and the format turned into its ZXing name;
        // fillResultFromBarcode then fills the fields that depend on the type.
        val row = with(host) { QrCodeResult(null, barcode.format.toZxingFormat().toString(), Date(), createImageFileName(), barcode.rawValue, 0, 0) }
        return barcode to host.fillResultFromBarcode(barcode, row)
    }

    /** Stores the scan with its image the way the scanner does and opens the result screen on it. */
    private fun open(text: String): Activity {
        val (barcode, row) = scan(text)
        val dao = QrCodeResultDao()
        // The row is encoded before it is stored, then found again by its content with
        // findByRowData to get the id the database gave it.
        dao.add(ScanUtils.encodeResult(row))
        host.generateBarcodeImage(barcode, row.imageName)
        val intent = Intent(host, ShowMessageActivity::class.java).putExtra("id", dao.findByRowData(row).id)
        // idle() lets posted work finish before the activity is returned.
        return Robolectric.buildActivity(ShowMessageActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Rows are the RecyclerView's attached children, in layout order.
     */
    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.rvActions).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun label(row: View) = row.findViewById<TextView>(R.id.tvName).text.toString()

    private fun tap(a: Activity, label: String): Intent? {
        // first fails the test if no row carries the label.
        rows(a).first { label(it) == label }.performClick()
        idle()
        return shadowOf(a).nextStartedActivity
    }

    private fun check(code: String, type: String, vararg actions: String): Activity = open(code).also {
        assertEquals(type, text(it, R.id.tvType))
        // The actions for the type come first, then Share and Copy; a URL, for example, expects
        // Open, Share, Copy.
        assertEquals(actions.toList() + listOf("Share", "Copy"), rows(it).map(::label))
    }

    /**
     * Mail and share actions carry their real intent in EXTRA_INTENT; inner takes it out.
     */
    private fun Intent.inner() = getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    /**
     * Reads the first item of the clipboard's primary clip and fails if nothing was copied.
     */
    private fun clip() = (host.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun scannedContactShowsItsRecordAndContactActions() {
        TestSupport.freshApp()
        // The MECARD name Doe,John is shown as John Doe.
        val a = check("MECARD:N:Doe,John;ORG:Acme;TEL:5551234;EMAIL:jo@x.io;URL:http://x.io;ADR:1 Main St;;",
            "Contact Info", "Map", "Add contact", "Call", "SMS", "Email", "Open")
        TestSupport.runFor(1500)
        // The record lists name, organisation, address, phone, email and URL, one per line.
        assertEquals("John Doe\nAcme\n1 Main St\n5551234\njo@x.io\nhttp://x.io", text(a, R.id.tvResult))
        // The date has a two-digit day, a month word, a four-digit year, hh:mm and a word after
        // it.
        assertTrue(text(a, R.id.tvDate).matches(Regex("\\d\\d \\w+ \\d{4} \\d\\d:\\d\\d \\w+")))
        assertTrue(a.findViewById<ImageView>(R.id.ivCodeImage).drawable is BitmapDrawable)
        assertEquals(Locale.US, a.resources.configuration.locales[0]) // the default language "en_US"

        val add = tap(a, "Add contact")!!
        // Add contact inserts into Contacts with name, company and postal address as extras;
        // phone, email and URL go as ContentValues rows in Insert.DATA.
        assertEquals(listOf(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_TYPE, "John Doe", "Acme", "1 Main St"),
            listOf(add.action, add.type, add.getStringExtra(Insert.NAME), add.getStringExtra(Insert.COMPANY), add.getStringExtra(Insert.POSTAL)!!.trim()))
        val data = add.getParcelableArrayListExtra<ContentValues>(Insert.DATA)!!.flatMap { it.valueSet().map { e -> e.value } }
        assertTrue(data.containsAll(listOf("5551234", "jo@x.io", "http://x.io")))
        // Map queries the contact's address.
        assertEquals("1 Main St", tap(a, "Map")!!.data!!.getQueryParameter("q")!!.trim())
        assertEquals("tel:5551234", tap(a, "Call")!!.dataString)
        assertEquals("sms:5551234", tap(a, "SMS")!!.dataString)
        val mail = tap(a, "Email")!!.inner()
        assertEquals(listOf("jo@x.io"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("http://x.io", tap(a, "Open")!!.dataString!!.trim())
    }

    @Test
    fun eachTypeOffersItsActionsAndStartsTheirIntents() {
        TestSupport.freshApp()
        val prefs = PrefsHelper.getDefaultPrefs(host)
        // With open_web_url and copy_to_clipboard on, a URL result starts the browser and copies
        // the text as soon as it opens; the prefs are then cleared so later checks run with the
        // defaults.
        prefs.edit().putBoolean("open_web_url", true).putBoolean("copy_to_clipboard", true).commit()
        val url = check("https://x.org/p", "Url", "Open")
        assertEquals("https://x.org/p", shadowOf(url).nextStartedActivity.dataString)
        assertEquals("https://x.org/p", clip())
        prefs.edit().clear().commit()

        val phone = tap(check("tel:+15550001", "Phone", "Add contact", "Call", "SMS"), "Add contact")!!
        assertEquals("+15550001", phone.getParcelableArrayListExtra<ContentValues>(Insert.DATA)!![0]
            .getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER))

        val mail = tap(check("MATMSG:TO:an@x.io;SUB:Hi;BODY:See you;;", "Email", "Email"), "Email")!!.inner()
        assertEquals(listOf("an@x.io", "Hi", "See you"),
            listOf(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single(), mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_TEXT)))

        // A geo code becomes a maps URL with the coordinates as q.
        assertEquals("http://maps.google.com/maps?q=48.85,2.35", tap(check("geo:48.85,2.35", "Geo", "Map"), "Map")!!.dataString)

        val smsScreen = check("SMSTO:5550002:On my way", "Sms", "SMS")
        val sms = tap(smsScreen, "SMS")!!
        assertEquals(listOf("sms:5550002", "On my way"), listOf(sms.dataString, sms.getStringExtra("sms_body")))
        // Share and Copy use the plain-text form of the SMS record; Copy starts no activity.
        assertEquals("Message: On my way\n\nSent to: 5550002", tap(smsScreen, "Share")!!.inner().getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(null, tap(smsScreen, "Copy"))
        assertEquals("Message: On my way\n\nSent to: 5550002", clip())

        val event = tap(check(EVENT, "Event", "Add event"), "Add event")!!
        // The event's UTC start and end are passed as epoch milliseconds, with the summary as the
        // title.
        assertEquals(listOf("vnd.android.cursor.item/event", Instant.parse("2030-01-02T10:00:00Z").toEpochMilli(), Instant.parse("2030-01-02T12:00:00Z").toEpochMilli(), "Talk"),
            listOf(event.type, event.getLongExtra("beginTime", 0), event.getLongExtra("endTime", 0), event.getStringExtra("title")))

        // A bitcoin code gets no action of its own, only Share and Copy.
        check("bitcoin:1Boat?amount=0.5", "Bitcoin")
        // A Facebook link offers only Search, and its search URL ends in q=4, the last path
        // segment.
        assertEquals("https://www.google.co.in/search?ei=q3TpV9asdjaslkd&q=4&gws_rd=cr",
            tap(check("fb://profile/4", "Facebook", "Search"), "Search")!!.dataString)
    }

    @Test
    fun wifiCodeConnectAddsTheNetwork() {
        TestSupport.freshApp()
        val a = check("WIFI:S:Home;T:WPA;P:secret123;;", "Wi-Fi", "Connect")
        // Connect starts no activity; it adds a network through WifiManager and shows a toast.
        assertEquals(null, tap(a, "Connect"))
        TestSupport.runFor(1000)
        val net = (host.getSystemService(Context.WIFI_SERVICE) as WifiManager).configuredNetworks.single()
        // The SSID and key are stored in double quotes, as WifiConfiguration expects for text
        // values.
        assertEquals(listOf("\"Home\"", "\"secret123\""), listOf(net.SSID, net.preSharedKey))
        assertTrue(net.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
        assertEquals("Connecting to Home…", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun listGridToggleAndPrint() {
        TestSupport.freshApp()
        val a = check("hello world", "Text", "Search")
        TestSupport.runFor(1500)
        val toggle = a.findViewById<ImageView>(R.id.ivListGrid)
        val rv = a.findViewById<RecyclerView>(R.id.rvActions)
        // The first toggle turns the grid into a list of horizontal rows and the second brings the
        // grid back.
        toggle.performClick(); idle()
        assertTrue(rv.layoutManager !is GridLayoutManager)
        assertEquals(LinearLayout.HORIZONTAL, (rows(a)[0] as LinearLayout).orientation)
        toggle.performClick(); idle()
        assertTrue(rv.layoutManager is GridLayoutManager)
        a.findViewById<View>(R.id.ibLRight1).performClick(); idle()
        // The code image goes to PrintManager, which reports that this host has no print feature.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").isNotEmpty())
    }

    @Test
    fun fillResultFromBarcodeBranches() {
        TestSupport.freshApp()
        // With two TEL lines, phoneNumberSingle keeps the first and phoneNumber keeps both, each
        // followed by a newline; the address joins its parts after a leading space.
        val contact = scan("BEGIN:VCARD\nTITLE:CTO\nTEL:111\nTEL:222\nEMAIL:j@x.io\nURL:https://x.io\nADR:;;5 Elm St;Springfield;;;\nEND:VCARD").second
        assertEquals(listOf("CTO", " 5 Elm St Springfield", "111", "111\n222\n", "j@x.io", "https://x.io"),
            listOf(contact.title, contact.address, contact.phoneNumberSingle, contact.phoneNumber, contact.emailsSingle, contact.urlSingle))
        val wifi = scan("WIFI:S:Cafe;T:WEP;P:abcde;;").second
        // For this Wi-Fi code, phoneNumberSingle holds "3", name the SSID and address the
        // password.
        assertEquals(listOf("3", "Cafe", "abcde"), listOf(wifi.phoneNumberSingle, wifi.name, wifi.address))
        val mail = scan("mailto:bo@x.io?subject=Re&body=Ok").second
        // A mailto link puts the subject in name and the body in url; result joins the lines with
        // <br>.
        assertEquals(listOf("bo@x.io", "Re", "Ok", "Email: bo@x.io<br>Subject: Re<br>Body: Ok</html>"),
            listOf(mail.emailsSingle, mail.name, mail.url, mail.result))
        val geo = scan("geo:1.5,-2.25").second
        assertEquals(listOf("1.5,-2.25", "Location: 1.5,-2.25</html>"), listOf(geo.address, geo.result))
        val sms = scan("SMSTO:777:Hi").second
        assertEquals(listOf("777", "Hi", "<html>Message: Hi<br><br>Sent to: 777</html>"), listOf(sms.phoneNumberSingle, sms.description, sms.result))
        val event = scan(EVENT).second
        // An event keeps its STATUS in url.
        assertEquals("CONFIRMED", event.url)
        assertTrue(event.result.startsWith("<html>Title: Talk<br>Start time: Jan "))
        // With amount=2 the result shows the address and the amount; without an amount,
        // phoneNumber, which holds it, is empty.
        assertEquals("<html>Address: 1Boat<br><br>Amount: 2</html>", scan("bitcoin:1Boat?amount=2").second.result)
        val noAmount = scan("bitcoin:1Boat").second
        assertEquals(listOf("1Boat", ""), listOf(noAmount.address, noAmount.phoneNumber))
        // The UID 123456789012 is shown in groups as 1234 5678 9012; buildAddress starts with a
        // space, so "Address:" is followed by two spaces.
        val aadhaar = scan(AADHAAR).second
        assertEquals(listOf("Aadhaar", "Aadhaar: Asha Rao", "<html>UID: 1234 5678 9012<br>Name: Asha Rao<br>Gender: F<br>Year of birth: 1990<br>" +
            "Address:  MG Road, Pune, Maharashtra, 411001<br></html>"), listOf(aadhaar.type, aadhaar.title, aadhaar.result))
        val text = scan("just words").second
        // Plain text puts the raw value into url, result and title.
        assertEquals(listOf("Text", "just words", "just words", "just words"), listOf(text.type, text.url, text.result, text.title))
        host.generateBarcodeImage(QrCodeResult(null, "QR_CODE", Date(), "long.png", "x".repeat(5000), 0, 0), "long.png") // fits no code: no crash
    }

    @Test
    fun personXmlParserFormatsTheRecord() {
        // Only the attributes present are joined: street, dist and pc give " Main, Pune, 411001",
        // and formatUid leaves the 5-digit uid in one piece.
        val person = PersonXmlParser().parse("<PrintLetterBarcodeData uid=\"12345\" street=\"Main\" dist=\"Pune\" pc=\"411001\"/>")
        assertEquals(listOf("12345", " Main, Pune, 411001"), listOf(person.formatUid(), person.buildAddress()))
        // parse throws XmlPullParserException when the root element is not PrintLetterBarcodeData.
        assertThrows(XmlPullParserException::class.java) { PersonXmlParser().parse("<Other uid=\"123456789012\"/>") }
    }

    private companion object {
        /**
         * The times end in Z, so they are UTC, and the lines are separated by CRLF.
         */
        const val EVENT = "BEGIN:VEVENT\r\nSUMMARY:Talk\r\nDTSTART:20300102T100000Z\r\nDTEND:20300102T120000Z\r\nSTATUS:CONFIRMED\r\nEND:VEVENT"
        const val AADHAAR = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PrintLetterBarcodeData uid=\"123456789012\" name=\"Asha Rao\" " +
            "gender=\"F\" yob=\"1990\" loc=\"MG Road\" dist=\"Pune\" state=\"Maharashtra\" pc=\"411001\"/>"
    }
}
