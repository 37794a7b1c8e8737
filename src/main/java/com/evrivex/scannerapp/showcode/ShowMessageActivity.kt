/*
 * Shows one saved scan result, looked up by the integer "id" intent extra, and offers actions that
 * fit its type. onCreate updates rating counters in preferences, loads the record, decodes it,
 * sets up the toolbar and builds the action list. populateResults picks ShowResultBean entries
 * from the result type, and setupResultList binds them to a RecyclerView whose click listener
 * turns each entry into an intent. Every action reads the shared qrBarcode record, so it must be
 * loaded before the toolbar or list setup runs.
 */
package com.evrivex.scannerapp.showcode

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.text.Html
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.print.PrintHelper
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import com.evrivex.scannerapp.ViewIds
import com.evrivex.scannerapp.barcode.PermissionHelper
import com.evrivex.scannerapp.barcode.PrefsHelper
import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.barcode.ViewClickListener
import com.evrivex.scannerapp.barcode.WifiConnectTask
import com.evrivex.scannerapp.createcode.ResultAdapter
import com.evrivex.scannerapp.main.BarcodeResultActivity
import com.evrivex.scannerapp.pojo.QrCodeResult
import com.evrivex.scannerapp.pojo.QrCodeResultDao
import com.evrivex.scannerapp.pojo.ShowResultBean
import com.evrivex.scannerapp.pro.R

import java.text.SimpleDateFormat
import java.util.ArrayList

class ShowMessageActivity : BarcodeResultActivity(), View.OnClickListener {

    /**
     * Assigned only in onCreate from the DAO; reading it before then throws, because lateinit
     * properties have no default.
     */
    private lateinit var qrBarcode: QrCodeResult
    private lateinit var resultAdapter: ResultAdapter
    /**
     * Holds the actions in display order. The adapter and the click listener both index into this
     * same list, so a position from the adapter maps straight to an entry here.
     */
    private lateinit var resultList: MutableList<ShowResultBean>
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. It is used to delay scanLabelRunnable.
     */
    private val uiHandler = Handler()
    private val qrCodeResultDao = QrCodeResultDao()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show)

        // Counts opens up to 4, then sets show_rating_dialog on each later open. Starting from 0,
        // opens one to four raise the count to 4, and the fifth open sets the flag.
        val ratingDialogCount = defaultPrefs.getInt("rating_dialog_count", 0)
        if (ratingDialogCount >= 4) {
            PrefsHelper.putPreference(defaultPrefs, "show_rating_dialog", true)
        } else {
            PrefsHelper.putPreference(defaultPrefs, "rating_dialog_count", defaultPrefs.getInt("rating_dialog_count", 0) + 1)
        }

        // Counted on every open, with no cap, separately from the capped counter above.
        PrefsHelper.putPreference(defaultPrefs, "rating_user_open_count_new", defaultPrefs.getInt("rating_user_open_count_new", 0) + 1)

        val extras = intent.extras
        // Without an "id" extra qrBarcode stays unassigned, and the decodeResult call below would
        // throw. The activity therefore relies on callers always passing the id.
        if (extras != null) {
            qrBarcode = qrCodeResultDao.queryForId(extras.getInt("id"))
        }

        // Runs before setupToolbar and populateResults, so both work on the record as decodeResult
        // leaves it.
        ScanUtils.decodeResult(qrBarcode)

        setupToolbar()

        populateResults()
    }

    private fun connectWifi() {
        // Wi-Fi results keep the encryption code in phoneNumberSingle, the SSID in name and the password in address
        val encryptionValue = qrBarcode.phoneNumberSingle
        var networkEncryption = ""
        // Any code other than "1", "2" or "3" leaves the encryption as the empty string.
        when (encryptionValue) {
            "1" -> networkEncryption = "OPEN"
            "2" -> networkEncryption = "WPA"
            "3" -> networkEncryption = "WEP"
        }
        val networkSSID = qrBarcode.name
        val networkPass = qrBarcode.address

        // The ZXing WifiParsedResult constructor takes the network type, the SSID and the
        // password, in that order.
        val wifiResult = com.google.zxing.client.result.WifiParsedResult(networkEncryption, networkSSID, networkPass)

        val wifiManager: WifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        WifiConnectTask(wifiManager, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, wifiResult)
    }

    fun printCode() {
        val photoPrinter = PrintHelper(this)
        // SCALE_MODE_FIT scales the whole code image to fit the page without cropping.
        photoPrinter.scaleMode = PrintHelper.SCALE_MODE_FIT
        findViewById<ImageView>(ViewIds.ivCodeImage).invalidate()
        val drawable = findViewById<ImageView>(ViewIds.ivCodeImage).drawable
        // The cast assumes the ImageView currently holds a BitmapDrawable, which is what the Glide
        // load in setupResultList and scanLabelRunnable puts there.
        val bitmap = (drawable as BitmapDrawable).bitmap
        photoPrinter.printBitmap("Code Print", bitmap!!)
    }

    /**
     * The order in which entries are added is the order of the buttons. Share and Copy always come
     * last. For example, a Contact Info result with an address and an email but no phone number
     * yields Map, Email, Share, Copy.
     */
    fun populateResults() {
        resultList = ArrayList()

        if (qrBarcode.type.equals("Contact Info")) {
            if (!qrBarcode.address.equals(""))
                resultList.add(ShowResultBean(R.drawable.icn_location_map, getString(R.string.btn_map), ResultType.MAP))

            // A single phone field unlocks three actions together: add contact, dial and SMS.
            if (!qrBarcode.phoneNumberSingle.equals("")) {
                resultList.add(ShowResultBean(R.drawable.icn_add_contact, getString(R.string.btn_add_contact), ResultType.ADD_CONTACT))
                resultList.add(ShowResultBean(R.drawable.icn_phone, getString(R.string.btn_phone), ResultType.PHONE))
                resultList.add(ShowResultBean(R.drawable.icn_sms, getString(R.string.btn_sms), ResultType.SMS))
            }

            if (!qrBarcode.emailsSingle.equals(""))
                resultList.add(ShowResultBean(R.drawable.icn_email, getString(R.string.btn_email), ResultType.EMAIL))

            if (!qrBarcode.urlSingle.equals(""))
                resultList.add(ShowResultBean(R.drawable.icn_web_url, getString(R.string.btn_url), ResultType.URL))

        } else if (qrBarcode.type.equals("Url")) {
            resultList.add(ShowResultBean(R.drawable.icn_web_url, getString(R.string.btn_url), ResultType.URL))
            // With the open_web_url preference on, the URL opens straight away, while the list is
            // still being built.
            if (defaultPrefs.getBoolean("open_web_url", false)) {
                openUrl()
            }
        } else if (qrBarcode.type.equals("Phone")) {
            resultList.add(ShowResultBean(R.drawable.icn_add_contact, getString(R.string.btn_add_contact), ResultType.ADD_CONTACT))
            resultList.add(ShowResultBean(R.drawable.icn_phone, getString(R.string.btn_phone), ResultType.PHONE))
            resultList.add(ShowResultBean(R.drawable.icn_sms, getString(R.string.btn_sms), ResultType.SMS))
        } else if (qrBarcode.type.equals("Wi-Fi")) {
            resultList.add(ShowResultBean(R.drawable.icn_connect, getString(R.string.btn_wi_fi), ResultType.WIFI))
        } else if (qrBarcode.type.equals("Email")) {
            resultList.add(ShowResultBean(R.drawable.icn_email, getString(R.string.btn_email), ResultType.EMAIL))
        } else if (qrBarcode.type.equals("Geo")) {
            resultList.add(ShowResultBean(R.drawable.icn_location_map, getString(R.string.btn_map), ResultType.GEO))
        } else if (qrBarcode.type.equals("Sms")) {
            resultList.add(ShowResultBean(R.drawable.icn_sms, getString(R.string.btn_sms), ResultType.SMS))
        } else if (qrBarcode.type.equals("Event")) {
            resultList.add(ShowResultBean(R.drawable.icn_sms, getString(R.string.btn_event), ResultType.EVENT))
        } else if (qrBarcode.type.equals("Bitcoin")) {

        } else {
            // Any type not matched above falls back to a web search of the result text.
            resultList.add(ShowResultBean(R.drawable.icn_search, getString(R.string.btn_search), ResultType.WEB))
        }

        resultList.add(ShowResultBean(R.drawable.icn_share, getString(R.string.btn_share), ResultType.SHARE))
        resultList.add(ShowResultBean(R.drawable.icn_copy, getString(R.string.btn_copy), ResultType.COPY))

        // With copy_to_clipboard on, the result text, with HTML stripped, is copied automatically
        // on open.
        if (defaultPrefs.getBoolean("copy_to_clipboard", false)) {
            copyToClipboard(stripHtml(qrBarcode.result))
        }

        findViewById<ImageView>(ViewIds.ivTypeIcon).setImageResource(getBarcodeIconRes(qrBarcode.type))

        findViewById<TextView>(ViewIds.tvType).text = qrBarcode.type

        setupResultList()

        // Shows the scan label and reloads the image one second after the list is built.
        uiHandler.postDelayed(scanLabelRunnable, 1000)

    }

    fun setupResultList() {

        findViewById<ImageView>(ViewIds.ivListGrid).setOnClickListener(this)

        // The list starts as a three-column grid. onClick toggles between this layout and a
        // single-column list.
        findViewById<RecyclerView>(ViewIds.rvActions).layoutManager = GridLayoutManager(this, 3)

        resultAdapter = ResultAdapter(this, resultList)
        findViewById<RecyclerView>(ViewIds.rvActions).adapter = resultAdapter
        resultAdapter.setListener(object : ViewClickListener {
            override fun onItemClick(position: Int, view: View) {
                val resultBean = resultList[position]

                if (resultBean.type == ResultType.ADD_CONTACT) {
                    // Each newline-separated line becomes its own contact row, so "111\n222" adds
                    // two phone rows. A Phone-type result uses only the single number.
                    var phoneNumbers = qrBarcode.phoneNumber.split("\n")
                    if (qrBarcode.type == "Phone") {
                        phoneNumbers = listOf(qrBarcode.phoneNumberSingle)
                    }
                    val emails = qrBarcode.email.split("\n")
                    val websites = qrBarcode.url.split("\n")

                    // ACTION_INSERT with the contacts content type opens the contacts app's
                    // new-contact editor, prefilled from the extras and DATA rows below, rather
                    // than saving silently.
                    val intent = Intent(Intent.ACTION_INSERT)
                    intent.type = ContactsContract.Contacts.CONTENT_TYPE
                    val data = ArrayList<ContentValues>()
                    var contentRowData: ContentValues

                    for (i in phoneNumbers.indices) {
                        contentRowData = ContentValues()
                        contentRowData.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        contentRowData.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumbers[i])
                        // Every phone, email and website row is typed as work.
                        contentRowData.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                        data.add(contentRowData)
                    }

                    for (i in emails.indices) {
                        contentRowData = ContentValues()
                        contentRowData.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        contentRowData.put(ContactsContract.CommonDataKinds.Email.ADDRESS, emails[i])
                        contentRowData.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        data.add(contentRowData)
                    }

                    for (i in websites.indices) {
                        contentRowData = ContentValues()
                        contentRowData.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        contentRowData.put(ContactsContract.CommonDataKinds.Website.URL, websites[i])
                        contentRowData.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK)
                        data.add(contentRowData)
                    }

                    intent.putExtra(ContactsContract.Intents.Insert.POSTAL, qrBarcode.address)
                    intent.putExtra(ContactsContract.Intents.Insert.COMPANY, qrBarcode.organization)
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, qrBarcode.name)
                    // The DATA extra carries the ContentValues rows built above. This is how more
                    // than one phone, email or website can be prefilled.
                    intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data)
                    startActivity(intent)
                } else if (resultBean.type == ResultType.MAP) {
                    // The address is URI-encoded so spaces and commas survive as a single query
                    // parameter.
                    val uri = "http://maps.google.com/maps?q=" + Uri.encode(qrBarcode.address)
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    // setClassName targets the Maps activity directly, so no app chooser is shown.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
                    startActivity(intent)
                } else if (resultBean.type == ResultType.GEO) {
                    // Unlike MAP, the stored address is appended without encoding.
                    val uri = "http://maps.google.com/maps?q=" + qrBarcode.address
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
                    startActivity(intent)
                } else if (resultBean.type == ResultType.PHONE) {
                    // ACTION_DIAL only opens the dialer with the number filled in. The user still
                    // places the call, so no call permission is used.
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:" + qrBarcode.phoneNumberSingle)
                    startActivity(intent)
                } else if (resultBean.type == ResultType.SMS) {
                    sendSms(qrBarcode.phoneNumberSingle, qrBarcode.description)
                } else if (resultBean.type == ResultType.EMAIL) {
                    val email = Intent(Intent.ACTION_SEND)
                    email.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    email.type = "message/rfc822"
                    // The recipients list is split on newlines, so each line of emailsSingle
                    // becomes a separate address.
                    email.putExtra(Intent.EXTRA_EMAIL, qrBarcode.emailsSingle.split("\n").toTypedArray())
                    // For email actions, name supplies the subject and url supplies the body; each
                    // is added only when non-empty.
                    if (qrBarcode.name != "")
                        email.putExtra(Intent.EXTRA_SUBJECT, qrBarcode.name)
                    if (qrBarcode.url != "")
                        email.putExtra(Intent.EXTRA_TEXT, qrBarcode.url)
                    startActivity(Intent.createChooser(email, "Send mail using..."))
                } else if (resultBean.type == ResultType.WIFI) {

                    // connectWifi runs only after both Wi-Fi permissions are granted. A denial
                    // does nothing.
                    runTimePermission.requestPermissions(arrayOf(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE), object : PermissionHelper.PermissionListener {
                        override fun onPermissionsDenied() {

                        }

                        override fun onPermissionsGranted() {
                            connectWifi()
                        }

                    })

                } else if (resultBean.type.equals(ResultType.SHARE)) {

                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "text/plain"
                    // Shares the HTML-stripped result, the same text that Copy puts on the
                    // clipboard.
                    val textValue = stripHtml(qrBarcode.result)
                    share.putExtra(Intent.EXTRA_TEXT, textValue)
                    startActivity(Intent.createChooser(share, "Share using"))

                } else if (resultBean.type.equals(ResultType.URL)) {

                    openUrl()

                } else if (resultBean.type.equals("Bitcoin")) {

                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://www.google.co.in/search?ei=q3TpV9asdjaslkd&q=" + stripHtml(qrBarcode.rowdata) + "&gws_rd=cr")
                    startActivity(intent)

                } else if (resultBean.type.equals(ResultType.WEB)) {

                    openWebSearch()

                } else if (resultBean.type.equals(ResultType.COPY)) {

                    copyToClipboard(stripHtml(qrBarcode.result))

                } else if (resultBean.type.equals(ResultType.EVENT)) {

                    // Event results keep the start time in phoneNumberSingle and the end time in phoneNumber
                    val calIntent = Intent(Intent.ACTION_EDIT)
                    calIntent.run {
                        type = "vnd.android.cursor.item/event"
                        // Both time fields must hold whole numbers as text, since toLong throws
                        // NumberFormatException otherwise. The calendar reads beginTime and
                        // endTime as milliseconds since the epoch.
                        putExtra("beginTime", qrBarcode.phoneNumberSingle.toLong())
                        putExtra("endTime", qrBarcode.phoneNumber.toLong())

                        putExtra("description", qrBarcode.description)
                        putExtra("eventLocation", qrBarcode.address)
                        putExtra("title", qrBarcode.name)
                        // This rule makes the event repeat every year.
                        putExtra("rrule", "FREQ=YEARLY")
                        putExtra("organizer", qrBarcode.organization)

                        // Intent has no startActivity, so inside run this call goes to the
                        // activity's startActivity.
                        startActivity(calIntent)
                    }

                }
            }
        })
        // Refreshes the adapter after the listener is attached.
        resultAdapter.notifyDataSetChanged()

        // Loads the saved code image into the same view that printCode later reads its bitmap
        // from.
        Glide.with(this).load(getTargetFile(qrBarcode.imageName)).into(findViewById<ImageView>(ViewIds.ivCodeImage))

        // The result text is stored as HTML. From Android N on, the flag-taking fromHtml overload
        // is used with compact mode; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            findViewById<TextView>(ViewIds.tvResult).text = Html.fromHtml(qrBarcode.result, Html.FROM_HTML_MODE_COMPACT)
        else
            findViewById<TextView>(ViewIds.tvResult).text = Html.fromHtml(qrBarcode.result)

        // Formats the date on a 12-hour clock with an AM/PM marker, using the device's default
        // locale.
        val sdf = SimpleDateFormat("dd MMM yyyy hh:mm a")
        findViewById<TextView>(ViewIds.tvDate).text = sdf.format(qrBarcode.createdDate)
    }

    fun setupToolbar() {
        // Must run after setContentView, since it looks up the toolbar in the inflated layout.
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.title = ""
        // Up navigation acts like the back button.
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
        // The ibLRight1 toolbar button is made visible and turned into the print action.
        findViewById<ImageButton>(ViewIds.ibLRight1).setImageResource(R.drawable.icn_print_toolbar)
        findViewById<ImageButton>(ViewIds.ibLRight1).visibility = View.VISIBLE
        findViewById<ImageButton>(ViewIds.ibLRight1).setOnClickListener { printCode() }
    }

    fun openWebSearch() {
        val intent = Intent(Intent.ACTION_VIEW)
        var url = qrBarcode.url
        if (!qrBarcode.url.startsWith("http://")) {
            if (!qrBarcode.url.startsWith("https://")) {
                url = "https://www.google.co.in/search?ei=q3TpV9asdjaslkd&q=" + Uri.encode(stripHtml(qrBarcode.result)) + "&gws_rd=cr"

            }
        }

        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    fun openUrl() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            var url = qrBarcode.url
            if (!url.startsWith("http://")) {
                if (!url.startsWith("https://")) {
                    url = "http://$url"
                }
            }
            intent.data = Uri.parse(url)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendSms(phoneNo: String, msg: String) {
        var message = msg
        // An empty body is replaced by a single space before it is sent as the sms_body extra.
        if (message == "")
            message = " "
        val sendIntent = Intent(Intent.ACTION_VIEW)
        // The sms: URI with ACTION_VIEW opens the messaging app with the recipient filled in. It
        // does not send the message.
        sendIntent.data = Uri.parse("sms:$phoneNo")
        sendIntent.putExtra("sms_body", message)
        startActivity(sendIntent)
    }

    override fun onClick(v: View?) {
        if (v == findViewById<ImageView>(ViewIds.ivListGrid)) {
            // The tag records the current mode: 1 means the grid is showing, and anything else
            // means the list is showing. Its text must parse as an integer, or toInt throws.
            if (findViewById<ImageView>(ViewIds.ivListGrid).tag.toString().toInt() == 1) {

                findViewById<ImageView>(ViewIds.ivListGrid).tag = 2
                findViewById<ImageView>(ViewIds.ivListGrid).setImageResource(R.drawable.icn_switch_to_grid)
                findViewById<RecyclerView>(ViewIds.rvActions).layoutManager = LinearLayoutManager(this)
                // The adapter is told the new mode as well as getting a new layout manager, then
                // redraws so items take the matching style.
                resultAdapter.setGridMode(false)
                resultAdapter.notifyDataSetChanged()

            } else {

                findViewById<ImageView>(ViewIds.ivListGrid).tag = 1
                findViewById<ImageView>(ViewIds.ivListGrid).setImageResource(R.drawable.icn_switch_to_list)
                findViewById<RecyclerView>(ViewIds.rvActions).layoutManager = GridLayoutManager(this, 3)
                resultAdapter.setGridMode(true)
                resultAdapter.notifyDataSetChanged()

            }
        }
    }

    /**
     * Initialized when the activity is constructed, so it already exists when populateResults
     * posts it.
     */
    private val scanLabelRunnable = Runnable {
        // Skips view work when the delay ends after the activity has begun finishing.
        if (!isFinishing) {
            // Shows the scan label and loads the code image again, into the same view printCode
            // reads from.
            findViewById<FrameLayout>(ViewIds.ivScanLabel).visibility = View.VISIBLE
            Glide.with(this@ShowMessageActivity)
                    .load(getTargetFile(qrBarcode.imageName))
                    .into(findViewById<ImageView>(ViewIds.ivCodeImage))
        }
    }

}
