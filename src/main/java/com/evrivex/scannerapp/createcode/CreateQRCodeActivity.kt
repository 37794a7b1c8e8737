/*
 * Builds QR codes and linear barcodes from what the user types or picks from contacts, for one
 * ButtonType taken from the launching intent, then lets the user restyle, save, share or print the
 * result. onCreate reads the extras and shows the input panel through showInputForType, either at
 * once for the splash path or 500 ms later. A tap on fabGenerate runs generateQr, which checks the
 * fields for the type and renders through createQrBitmap or createBarcodeBitmap. The fields
 * qrBitmap (what is shown and exported), baseBitmap (the unstyled code), maskedBitmap (a styled
 * result), and savedQRData with savedQRBundle (the last encode inputs) are shared by the generate,
 * style, screenshot and export paths. A QR code must be generated before any style is applied,
 * because the style paths start from baseBitmap and the last saved inputs.
 */
package com.evrivex.scannerapp.createcode

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.ContactsContract
import android.provider.MediaStore
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.PixelCopy
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.print.PrintHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.evrivex.scannerapp.MainActivity
import com.evrivex.scannerapp.barcode.AppSettings
import com.evrivex.scannerapp.barcode.PermissionHelper
import com.evrivex.scannerapp.barcode.ScanNotificationTask
import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.barcode.ViewClickListener
import com.evrivex.scannerapp.main.BarcodeResultActivity
import com.evrivex.scannerapp.pojo.QrCodeResult
import com.evrivex.scannerapp.pojo.QrCodeResultDao
import com.evrivex.scannerapp.pojo.QrCodeStyleBean
import com.evrivex.scannerapp.pro.R
import com.evrivex.scannerapp.showcode.ButtonType
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import kotlinx.android.synthetic.main.activity_qr_create_code.*
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * One onClick serves every registered view and dispatches by reference identity. showInputForType
 * registers those views, so no tap is handled until the input panel has been shown.
 */
class CreateQRCodeActivity : BarcodeResultActivity(), View.OnClickListener {
    /**
     * Appended to each saved file name so that two saves in the same second get different names.
     * It starts at 1 and grows after every save attempt, including failed ones.
     */
    private var fileCounter = 1
    /**
     * alphabet and digits build the allowed key sets for CODE_39 and UPC_A input in
     * showInputForType.
     */
    private var alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private var digits = "0123456789"
    /**
     * Set by the start time picker. When false, DTSTART is written as midnight on the picked start
     * date.
     */
    var startTimeSet = false
    var endTimeSet = false

    /**
     * Both calendars start at the current moment. Only the fields that the pickers set change
     * afterwards, so endCal is read only once endDateSet is true.
     */
    val startCal = Calendar.getInstance()

    val endCal = Calendar.getInstance()

    /**
     * Display format for the date labels, for example "05-Mar-2024". It uses the default locale's
     * month names.
     */
    var dateFormat = SimpleDateFormat("dd-MMM-yyyy")
    /**
     * compactDateFormat and timeFormat build iCalendar date-time parts: 5 March 2024 gives
     * "20240305", and 14:30 gives "1430".
     */
    private var compactDateFormat = SimpleDateFormat("yyyyMMdd")
    private var timeFormat = SimpleDateFormat("HHmm")

    var startDateSet = false

    var endDateSet = false
    private var adapter: QrStyleAdapter? = null

    /**
     * The bitmap that is shown, saved, shared and printed. Each generation, style change and
     * screenshot overwrites it.
     */
    var qrBitmap: Bitmap? = null
    /**
     * A styled result waiting for bitmapHandler to copy it into qrBitmap and the image view.
     * applyMask writes it from a worker thread.
     */
    var maskedBitmap: Bitmap? = null
    /**
     * The unstyled code from the latest createQrBitmap call. Every mask starts from it, so picking
     * styles one after another never stacks them. Linear barcodes never set it.
     */
    var baseBitmap: Bitmap? = null
        private set

    /**
     * Set in onCreate from the "type" extra and read by almost every method. Reading it before
     * onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var type: ButtonType
    private var styleList: MutableList<QrCodeStyleBean>? = null
    /**
     * Assigned in showPhoneChooser so that the item callback can dismiss the dialog it belongs to.
     */
    lateinit var dialog: AlertDialog
    /**
     * Created during construction on the main thread, so it posts to the main looper.
     */
    private val uiHandler = Handler()
    private val resultDao = QrCodeResultDao()
    private var fromSplash = false
    private var pendingAction = 0 // 1: generate, 2: share, 3: save, 0: none
    /**
     * savedQRData and savedQRBundle keep the inputs of the last createQrBitmap call so that
     * recolorQr can encode the same content again in a new colour. recolorQr throws if it runs
     * before any createQrBitmap call, because savedQRBundle is lateinit.
     */
    private var savedQRData = ""
    lateinit var savedQRBundle: Bundle

    /**
     * Posted 500 ms after onCreate on the non-splash path.
     */
    private val showUiRunnable = Runnable { showInputForType() }

    /**
     * Returns the connected Wi-Fi network name without its surrounding quotes, or null when Wi-Fi
     * is not connected or no info is available (getNetworkInfo returns null on devices without
     * Wi-Fi).
     */
    @SuppressLint("HardwareIds")
    fun getWifiSsid(context: Context): String? {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

        if (wifiNetwork != null && wifiNetwork.isConnected) {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo

            if (wifiInfo != null) {
                var ssid = wifiInfo.ssid
                if (!ssid.isBlank()) {
                    // WifiInfo reports a name that decodes as UTF-8 wrapped in double quotes. For
                    // example, "\"Home\"" becomes Home.
                    ssid = wifiInfo.ssid!!.replace("\"", "")
                    return ssid
                }
            }
        }
        return null
    }

    /**
     * Does no empty check itself, because every caller in generateQr checks first. It encodes the
     * trimmed text and also passes it in the bundle under "name".
     */
    private fun generateLinkQr() {
        val bundle = Bundle()
        bundle.putString("name", etText.text.toString().trim())
        qrBitmap = createQrBitmap(etText.text.toString().trim(), bundle)
        ivResultQr.setImageBitmap(qrBitmap)
        flShow.visibility = View.VISIBLE
        ibLRight1.visibility = View.VISIBLE
        flCreate.visibility = View.GONE
    }

    /**
     * Rejects blank input but encodes the text untrimmed, so leading and trailing spaces stay in
     * the code. The splash path in onCreate also calls this method.
     */
    private fun generateTextQr() {
        if (etText.text.toString().trim().isEmpty()) {
            val msg = getString(R.string.alt_text)
            showMessage(msg)
            return
        }
        flShow.visibility = View.VISIBLE
        flCreate.visibility = View.GONE
        ibLRight1.visibility = View.VISIBLE
        val bundle = Bundle()
        bundle.putString("name", etText.text.toString())
        qrBitmap = createQrBitmap(etText.text.toString(), bundle)
        ivResultQr.setImageBitmap(qrBitmap)
    }

    /**
     * Unlike the other helpers, it keys the bundle by the string form of ButtonType.URL instead of
     * "name". The encoded text is untrimmed.
     */
    private fun generateWebQr() {
        if (etText.text.toString().trim()
                .isEmpty()) {
            val msg = getString(R.string.alt_text)
            showMessage(msg)
            return
        }
        flShow.visibility = View.VISIBLE
        ibLRight1.visibility = View.VISIBLE
        flCreate.visibility = View.GONE
        val bundle = Bundle()
        bundle.putString(ButtonType.URL.toString(),
            etText.text.toString())
        qrBitmap = createQrBitmap(etText.text.toString(), bundle)
        ivResultQr.setImageBitmap(qrBitmap)
    }

    /**
     * Handles a contact picker result. data and its URI are unwrapped with !!, so this method only
     * runs for RESULT_OK. It reads the display name and id, then queries phone, email, postal and
     * website rows by that id. Phone numbers are joined with commas and duplicates are dropped.
     * For email, address and website, the last row read wins. Phone-type screens then fill their
     * number field. Any other type encodes a contact code from the bundle at once.
     */
    private fun readContact(data: Intent?) {
        val contactData = data!!.data
        val cursor = contentResolver.query(
            contactData!!,
            null, null, null, null)
        var contactName = ""
        var contactEmail = ""
        var phoneNumber = ""
        var postalAddress = ""
        var weblink = ""
        if (cursor!!.moveToFirst()) {

            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))

            val contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
            val hasPhoneNumber = cursor.getString(cursor
                .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
            // HAS_PHONE_NUMBER is read as a string here, so the check compares it with "1". With
            // any other value, phoneNumber stays empty.
            if (hasPhoneNumber.equals("1", ignoreCase = true)) {
                val phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null)
                // Example: rows "111", "222", "111" give "111,222". The first number starts the
                // list, and each later number is appended only if it is not already in the split
                // list.
                while (phones!!.moveToNext()) {
                    if (phoneNumber == "") {
                        phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    } else {
                        val number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        // A number already in the joined list is skipped.
                        if (!phoneNumber.split(",").contains(number)) {
                            phoneNumber =
                                phoneNumber + "," + phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        }
                    }
                }
                phones.close()
            }

            val emails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null)
            // Each row overwrites the previous one, so a contact with several emails ends up with
            // the last one.
            while (emails!!.moveToNext()) {
                contactEmail = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
            }
            emails.close()

            // Read postal address data.
            val address = contentResolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Event.CONTACT_ID + " = " + contactId, null, null)
            // Any exception while reading address rows is swallowed, and postalAddress keeps
            // whatever was read before it. The cursor is closed either way.
            try {
                while (address!!.moveToNext()) {
                    postalAddress = address.getString(address.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET))
                }
            } catch (e: Exception) {
            }
            address?.close()

            // The selection limits Data rows to the website MIME type. Website.URL is the DATA1
            // column, which the projection includes.
            val whereWebsite = ContactsContract.Data.CONTACT_ID + " = " + contactId + " AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'"
            val webUrl = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data.DATA1, ContactsContract.Data.DATA2), whereWebsite, null, null)
            while (webUrl!!.moveToNext()) {
                weblink = webUrl.getString(webUrl.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL))
            }
            webUrl.close()
        }
        cursor.close()

        val bundle = Bundle()
        bundle.putString("name", contactName)
        bundle.putString("postal", postalAddress)
        bundle.putString("email", contactEmail)
        bundle.putString("phone", phoneNumber)
        bundle.putString(AppSettings.urlKey, weblink)
        // For phone-based types, the joined numbers are split. More than one number opens
        // showPhoneChooser. Otherwise the number goes straight into the field for the current
        // type. A contact with no numbers splits "" into one empty entry, so the field is set to
        // empty text.
        when (type) {
            ButtonType.PHONE -> {
                val list = phoneNumber.split(",")
                if (list.size > 1) {
                    showPhoneChooser(list.toTypedArray())
                } else {
                    if (type == ButtonType.PHONE) {
                        etText.setText(phoneNumber)
                    } else if (type == ButtonType.SMS) {
                        etSMSPhone.setText(phoneNumber)
                    } else if (type == ButtonType.WHATSAPP) {
                        etText.setText(phoneNumber)
                    } else if (type == ButtonType.VIBER) {
                        etText.setText(phoneNumber)
                    }
                }
            }

            ButtonType.SMS -> {
                val smsList = phoneNumber.split(",")
                if (smsList.size > 1) {
                    showPhoneChooser(smsList.toTypedArray())
                } else {
                    if (type == ButtonType.PHONE) {
                        etText.setText(phoneNumber)
                    } else if (type == ButtonType.SMS) {
                        etSMSPhone.setText(phoneNumber)
                    }
                }
            }

            ButtonType.WHATSAPP -> {
                val smsList = phoneNumber.split(",")
                if (smsList.size > 1) {
                    showPhoneChooser(smsList.toTypedArray())
                } else {
                    if (type == ButtonType.PHONE) {
                        etText.setText(phoneNumber)
                    } else if (type == ButtonType.SMS) {
                        etSMSPhone.setText(phoneNumber)
                    } else if (type == ButtonType.WHATSAPP) {
                        etText.setText(phoneNumber)
                    } else if (type == ButtonType.VIBER) {
                        etText.setText(phoneNumber)
                    }
                }
            }

            ButtonType.VIBER -> {
                val smsList = phoneNumber.split(",")
                if (smsList.size > 1) {
                    showPhoneChooser(smsList.toTypedArray())
                } else {
                    if (type == ButtonType.PHONE) {
                        etText.setText(phoneNumber)
                    } else if (type == ButtonType.SMS) {
                        etSMSPhone.setText(phoneNumber)
                    } else if (type == ButtonType.WHATSAPP) {
                        etText.setText(phoneNumber)
                    } else if (type == ButtonType.VIBER) {
                        etText.setText(phoneNumber)
                    }
                }
            }
            else -> {
                // The encoded string is a fixed label. The picked name, postal address, email,
                // phone and website travel in the bundle that the generator receives.
                qrBitmap = createQrBitmap("Contact Information", bundle)
                ivResultQr.setImageBitmap(qrBitmap)

                flShow.visibility = View.VISIBLE
                ibLRight1.visibility = View.VISIBLE
                flCreate.visibility = View.GONE

            }
        }

    }

    /**
     * The file name joins the time, the string form of type and the counter. For example, 14:30:00
     * on 5 March 2024 with a TEXT type prints as "050324_023000TEXT_1.png", because hh is the
     * 12-hour clock. The PNG is also added to the gallery and announced through a notification
     * task. Write failures are only printed, and the user sees no message.
     */
    private fun saveQRImage() {
        val format = SimpleDateFormat("ddMMyy_hhmmss")
        val date = format.format(Date())
        val path = getTargetFile(date + type + "_" + fileCounter + ".png")
        val absPath = path.absolutePath
        try {
            val fos = FileOutputStream(path)
            // PNG is lossless, so the quality value 100 has no effect on the output.
            qrBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()

            MediaStore.Images.Media.insertImage(contentResolver, absPath, path.name, path.name)
            val name = type.toString() + " " + getString(R.string.msg_generate_sucess)
            ScanNotificationTask(this, name, path.absolutePath).execute(qrBitmap)
            showMessage(getString(R.string.msg_file_saved) + " " + path.absolutePath)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        fileCounter++
    }

    /**
     * Reads the generated bitmap back with the Play services barcode detector to build a history
     * record. Only the first detected barcode is used. When nothing is detected, no record is
     * stored. The detector is released right after detect because it is built fresh on every call.
     */
    private fun decodeBarcode(bitmap: Bitmap) {
        val frame = Frame.Builder().setBitmap(bitmap).build()
        val barcodeDetector = BarcodeDetector.Builder(this).build()
        val barcodes = barcodeDetector.detect(frame)
        barcodeDetector.release()
        if (barcodes.size() > 0) {
            val barcode = barcodes.valueAt(0)
            val format = barcode.format.toZxingFormat()
            val resultType = format.toString()
            val scanData =
                QrCodeResult(null, resultType, Date(), createImageFileName(), barcode.rawValue, 0, 0, 1)
            // The record is enriched, encoded, added to the DAO and written as an image only when
            // the insert reports success.
            val isSaved = resultDao.insertRecord(scanData)
            if (isSaved) {
                val newBarcode = fillResultFromBarcode(barcode, scanData)
                ScanUtils.encodeResult(newBarcode)
                resultDao.add(newBarcode)
                val imageName = newBarcode.imageName
                // The barcode image is written on a background thread through SaveBarcodeTask,
                // under the name that fillResultFromBarcode produced.
                SaveBarcodeTask(barcode, imageName).execute()
            }
        }
    }

    /**
     * Encodes a fixed label as data. The trimmed name, email and phone go in the bundle.
     * generateQr checks that all three are filled first.
     */
    fun generateContactQr() {
        val bundle = Bundle()
        bundle.putString("name", etName.text.toString().trim())
        bundle.putString("email", etEmail.text.toString().trim())
        bundle.putString("phone", etPhone.text.toString().trim())
        qrBitmap = createQrBitmap("Contact Information", bundle)
        ivResultQr.setImageBitmap(qrBitmap)
        flShow.visibility = View.VISIBLE
        ibLRight1.visibility = View.VISIBLE
        flCreate.visibility = View.GONE
    }

    /**
     * After storage permission is granted, it writes qrBitmap to ShareCode.png in an app-named
     * folder on external storage. shareCode uses the same file, so each print or share overwrites
     * it. Then it prints the bitmap scaled to fit the page. Printing uses the in-memory bitmap, so
     * it still runs if the file write fails. A denied permission does nothing.
     */
    fun printCode() {
        runTimePermission.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            object : PermissionHelper.PermissionListener {
                override fun onPermissionsGranted() {

                    var path = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name) + "/"

                    val dir = File(path)
                    try {
                        // mkdir returns false when the folder already exists, and the code carries
                        // on in both cases.
                        if (dir.mkdir()) {
                            println("Directory created")
                        } else {
                            println("Directory is not created")
                        }
                    } catch (e: Exception) {

                    }
                    val file = File(path, "ShareCode.png")
                    path = file.absolutePath
                    try {
                        val fos = FileOutputStream(file)
                        qrBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
                        fos.flush()
                        fos.close()

                        MediaStore.Images.Media.insertImage(contentResolver, path, file.name, file.name)
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    val photoPrinter = PrintHelper(this@CreateQRCodeActivity)
                    photoPrinter.scaleMode = PrintHelper.SCALE_MODE_FIT
                    photoPrinter.printBitmap("Code Print", qrBitmap!!)
                }

                override fun onPermissionsDenied() {}
            })
    }

    /**
     * Dispatches on type. Each branch checks its required fields in order, shows the message for
     * the first missing one and returns, leaving the input panel open. On success, the result
     * panel replaces the input panel and the print button appears. QR types render through
     * createQrBitmap and are added to history after the delayed screenshot. Linear types render at
     * 900×350 and are decoded into history at once. A type with no branch does nothing.
     */
    fun generateQr() {

        if (type == ButtonType.TEXT) {
            generateTextQr()
        } else if (type == ButtonType.PHONE || type == ButtonType.WHATSAPP || type == ButtonType.VIBER) {
            if (etText.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_phone)
                showMessage(msg)
                return
            }
            tvSelectPhoneContact.visibility = View.GONE
            flShow.visibility = View.VISIBLE
            ibLRight1.visibility = View.VISIBLE
            flCreate.visibility = View.GONE
            // Both sub-branches encode the raw phone text the same way. The type passed through
            // createQrBitmap to BarcodeGenerator is what tells PHONE, WHATSAPP and VIBER apart.
            if (type == ButtonType.WHATSAPP || type == ButtonType.VIBER) {
                val bundle = Bundle()
                bundle.putString("phone", etText.text.toString())
                qrBitmap = createQrBitmap(etText.text.toString(), bundle)
                ivResultQr.setImageBitmap(qrBitmap)
                return
            } else {
                val bundle = Bundle()
                bundle.putString("phone", etText.text.toString())
                qrBitmap = createQrBitmap(etText.text.toString(), bundle)
                ivResultQr.setImageBitmap(qrBitmap)
            }
        } else if (type == ButtonType.WEB) {
            generateWebQr()
        } else if (type == ButtonType.EMAIL) {
            if (etText.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_email_id)
                showMessage(msg)
                return
            }
            flShow.visibility = View.VISIBLE
            ibLRight1.visibility = View.VISIBLE
            flCreate.visibility = View.GONE
            val bundle = Bundle()
            bundle.putString("email", etText.text.toString())
            qrBitmap = createQrBitmap(etText.text.toString(), bundle)
            ivResultQr.setImageBitmap(qrBitmap)
        } else if (type == ButtonType.WIFI) {
            if (etNetWorkName.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_network_name)
                showMessage(msg)
                return
            }
            // A password is required unless the no-password option is selected.
            if (spinner.selectedItemPosition < 2 && etPassword.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_network_pwd)
                showMessage(msg)
                return
            }
            // Spinner positions come from the array order in showInputForType: 0 is WPA/WPA2, 1 is
            // WEP and 2 is no password. For example, WPA with SSID "Home" and password "secret"
            // gives "T:WPA;S:Home;P:secret;;". Position 2 keeps this nopass default.
            var wifiString = "T:nopass;S:" + etNetWorkName.text.toString().trim() +
                    ";P:nopass;;"

            if (spinner.selectedItemPosition == 0) {
                wifiString = "T:WPA;S:" + etNetWorkName.text.toString().trim() + ";P:" + etPassword.text.toString().trim() + ";;"
            } else if (spinner.selectedItemPosition == 1) {
                wifiString = "T:WEP;S:" + etNetWorkName.text.toString().trim() + ";P:" + etPassword.text.toString().trim() + ";;"
            }

            qrBitmap = createQrBitmap(wifiString, Bundle())
            ivResultQr.setImageBitmap(qrBitmap)
            flShow.visibility = View.VISIBLE
            ibLRight1.visibility = View.VISIBLE
            flCreate.visibility = View.GONE
        } else if (type == ButtonType.BITCOIN) {
            if (etBitcoinDesc.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_bitcoin_address)
                showMessage(msg)
                return
            }
            if (etBitcoinAmount.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_bitcoin_amount)
                showMessage(msg)
                return
            }
            // Example: address "addr" and amount "0.5" give "bitcoin:addr?amount=0.5". Both fields
            // are required.
            val bitcoinStr = "bitcoin:" + etBitcoinDesc.text.toString().trim() + "?amount=" + etBitcoinAmount.text.toString().trim()
            val bundle = Bundle()
            bundle.putString("name", bitcoinStr)
            qrBitmap = createQrBitmap(bitcoinStr, bundle)
            ivResultQr.setImageBitmap(qrBitmap)
            flShow.visibility = View.VISIBLE
            ibLRight1.visibility = View.VISIBLE
            flCreate.visibility = View.GONE

        } else if (type == ButtonType.SPOTIFY) {
            // At least one of artist and song is needed. Artist "A" alone gives "A". Both give
            // "A;B", the untrimmed field text joined by a semicolon.
            if (etArtist.text.toString().trim().isEmpty() && etSongName.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_spotify)
                showMessage(msg)
                return
            }
            var qrText = ""
            if (etArtist.text.toString().trim().isNotEmpty()) {
                qrText = qrText + etArtist.text
            }

            if (etSongName.text.toString().trim().isNotEmpty()) {
                if (qrText.isNotEmpty()) {
                    qrText += ";"
                }
                qrText = qrText + etSongName.text
            }

            val bundle = Bundle()
            bundle.putString("name", qrText)
            qrBitmap = createQrBitmap(qrText, bundle)
            ivResultQr.setImageBitmap(qrBitmap)
            flShow.visibility = View.VISIBLE
            ibLRight1.visibility = View.VISIBLE
            flCreate.visibility = View.GONE
        } else if (type == ButtonType.FACEBOOK) {
            if (etText.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_facebook)
                showMessage(msg)
                return
            }
            generateLinkQr()
        } else if (type == ButtonType.YOUTUBE) {
            if (etText.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_youtube)
                showMessage(msg)
                return
            }
            generateLinkQr()

        } else if (type == ButtonType.TWITTER) {
            if (etText.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_twitter)
                showMessage(msg)
                return
            }
            generateLinkQr()
        } else if (type == ButtonType.INSTAGRAM) {
            if (etText.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_instagram)
                showMessage(msg)
                return
            }
            generateLinkQr()
        } else if (type == ButtonType.PAYPAL) {
            if (etText.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_paypal)
                showMessage(msg)
                return
            }
            generateLinkQr()
        } else if (type == ButtonType.SKYPE) {
            if (etText.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_skype)
                showMessage(msg)
                return
            }
            generateLinkQr()
        } else if (type == ButtonType.MAP) {
            if (etLat.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_lat)
                showMessage(msg)
                return
            }
            if (etLong.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_lng)
                showMessage(msg)
                return
            }
            val bundle = Bundle()
            // The coordinates travel in the bundle as floats under "LAT" and "LONG". Both fields
            // must be non-empty before this point.
            bundle.putFloat("LAT", etLat.text.toString().toFloat())
            bundle.putFloat("LONG", etLong.text.toString().toFloat())
            qrBitmap = createQrBitmap(etText.text.toString(), bundle)
            ivResultQr.setImageBitmap(qrBitmap)
            flShow.visibility = View.VISIBLE
            ibLRight1.visibility = View.VISIBLE
            flCreate.visibility = View.GONE

        } else if (type == ButtonType.ADD_CONTACT) {
            // Name, phone and email are all required and are checked in that order.
            if (etName.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_name)
                showMessage(msg)
                return
            }
            if (etPhone.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_phone)
                showMessage(msg)
                return
            }
            if (etEmail.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_email_id)
                showMessage(msg)
                return
            }
            generateContactQr()
        } else if (type == ButtonType.SMS) {
            if (etSMSPhone.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_phone)
                showMessage(msg)
                return
            }
            if (etSMS.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_sms)
                showMessage(msg)
                return
            }
            tvSelectSMS.visibility = View.GONE
            flShow.visibility = View.VISIBLE
            ibLRight1.visibility = View.VISIBLE
            flCreate.visibility = View.GONE
            val bundle = Bundle()
            bundle.putString("phone", etText.text.toString())
            // The encoded data is "number:message". For example, "5551234" and "Hi" give
            // "5551234:Hi". The contact link is hidden along with the input panel.
            qrBitmap = createQrBitmap(etSMSPhone.text.toString() + ":" + etSMS.text, bundle)
            ivResultQr.setImageBitmap(qrBitmap)

        } else if (type == ButtonType.EVENT) {
            if (etEventName.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_event_name)
                showMessage(msg)
                return
            }
            if (!startDateSet) {
                val msg = getString(R.string.alt_event_start_date)
                showMessage(msg)
                return
            }

            flShow.visibility = View.VISIBLE
            ibLRight1.visibility = View.VISIBLE
            flCreate.visibility = View.GONE
            // Builds one VEVENT block with one property per line. ORGANIZER, LOCATION and
            // DESCRIPTION appear only when their fields are not empty, and the check is untrimmed,
            // so a field of spaces still counts. The start date is required and the start time is
            // optional. DTEND is written only when an end date was picked.
            var eventString = "BEGIN:VEVENT\nSUMMARY:" + etEventName.text + "\n"

            if (etEventOrg.text.toString() != "") {
                eventString = eventString + "ORGANIZER:" + etEventOrg.text + "\n"
            }
            if (etEventLocation.text.toString() != "") {
                eventString = eventString + "LOCATION:" + etEventLocation.text + "\n"
            }
            if (etEventDescription.text.toString() != "") {
                eventString = eventString + "DESCRIPTION:" + etEventDescription.text + "\n"
            }
            if (startTimeSet) {
                // Example: 5 March 2024 at 14:30 gives "DTSTART:20240305T143000".
                eventString = eventString + "DTSTART:" + compactDateFormat.format(startCal.time) + "T" + timeFormat.format(startCal.time) +
                        "00\n"
            } else {
                eventString = eventString + "DTSTART:" + compactDateFormat.format(startCal.time) + "T000000\n"
            }

            if (endDateSet) {
                if (endTimeSet) {
                    // Pads hour and minute by hand, which gives the same digits as timeFormat. For
                    // example, 9:05 becomes "T090500".
                    eventString = eventString +
                            "DTEND:" + compactDateFormat.format(endCal.time) + "T" + endCal.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0') + endCal.get(Calendar
                        .MINUTE).toString().padStart(2, '0') + "00\n"
                } else {
                    eventString = eventString + "DTEND:" + compactDateFormat.format(endCal.time) + "T000000\n"
                }
            }
            // The block ends without a newline. The bundle stays empty because the whole event is
            // in the data string.
            eventString = eventString + "END:VEVENT"
            val bundle = Bundle()
            qrBitmap = createQrBitmap(eventString, bundle)

            ivResultQr.setImageBitmap(qrBitmap)
        } else if (type == ButtonType.CODE_39) {
            if (etText.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_code39)
                showMessage(msg)
                return
            }
            // The rendered barcode is 900×350. A null return is the only sign that the content
            // cannot be encoded in this format.
            qrBitmap = createBarcodeBitmap(etText.text.toString().trim(), BarcodeFormat.CODE_39, 900, 350)

            if (qrBitmap == null) {
                val msg = getString(R.string.alt_code39_invalid)
                showMessage(msg)
                return
            }

            decodeBarcode(qrBitmap!!)
            ivResultQr.setImageBitmap(qrBitmap)
            flShow.visibility = View.VISIBLE
            ibLRight1.visibility = View.VISIBLE
            flCreate.visibility = View.GONE
        } else if (type == ButtonType.PDF_417) {
            if (etText.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_PDF_417)
                showMessage(msg)
                return
            }
            qrBitmap = createBarcodeBitmap(etText.text.toString().trim(), BarcodeFormat.PDF_417, 900, 350)

            if (qrBitmap == null) {
                val msg = getString(R.string.alt_PDF_417_invalid)
                showMessage(msg)
                return
            }
            decodeBarcode(qrBitmap!!)
            ivResultQr.setImageBitmap(qrBitmap)
            flShow.visibility = View.VISIBLE
            ibLRight1.visibility = View.VISIBLE
            flCreate.visibility = View.GONE
        } else if (type == ButtonType.CODE_128) {
            if (etText.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_Code_128)
                showMessage(msg)
                return
            }
            qrBitmap = createBarcodeBitmap(etText.text.toString().trim(), BarcodeFormat.CODE_128, 900, 350)

            if (qrBitmap == null) {
                val msg = getString(R.string.alt_Code_128_invalid)
                showMessage(msg)
                return
            }
            decodeBarcode(qrBitmap!!)
            ivResultQr.setImageBitmap(qrBitmap)
            flShow.visibility = View.VISIBLE
            ibLRight1.visibility = View.VISIBLE
            flCreate.visibility = View.GONE
        } else if (type == ButtonType.UPC_A) {
            if (etText.text.toString().trim().isEmpty()) {
                val msg = getString(R.string.alt_UPC_A)
                showMessage(msg)
                return
            }
            // UPC-A needs at least 11 digits. The input filter in showInputForType caps the field
            // at 12 digits, so only 11 or 12 digits reach the encoder.
            if (etText.text.toString().trim().length < 11) {
                val msg = getString(R.string.alt_UPC_A_length)
                showMessage(msg)
                return
            }
            qrBitmap = createBarcodeBitmap(etText.text.toString().trim(), BarcodeFormat.UPC_A, 900, 350)

            if (qrBitmap == null) {
                val msg = getString(R.string.alt_UPC_A_invalid)
                showMessage(msg)
                return
            }
            decodeBarcode(qrBitmap!!)
            ivResultQr.setImageBitmap(qrBitmap)
            flShow.visibility = View.VISIBLE
            ibLRight1.visibility = View.VISIBLE
            flCreate.visibility = View.GONE
        }


    }

    /**
     * Shows the input panel and sets it up for type. ilText is hidden first and shown again only
     * for single-field types. Types with their own layouts (Wi-Fi, contact, SMS, event, bitcoin,
     * Spotify, location) reveal that layout instead. Clicks are registered at the end.
     * setOnClickListener replaces any earlier listener, so calling this more than once does not
     * register duplicate handlers.
     */
    @SuppressLint("RestrictedApi")
    fun showInputForType() {
        flCreate.visibility = View.VISIBLE
        ilText.visibility = View.GONE
        fabGenerate.visibility = View.VISIBLE
        if (type == ButtonType.TEXT) {
            ilText.visibility = View.VISIBLE
            ilText.hint = resources.getString(R.string.hint_enter_text_here)
        } else if (type == ButtonType.FACEBOOK) {
            ilText.visibility = View.VISIBLE
            ilText.hint = resources.getString(R.string.hint_facebook)
        } else if (type == ButtonType.SKYPE) {
            ilText.visibility = View.VISIBLE
            ilText.hint = resources.getString(R.string.hint_skype)
        } else if (type == ButtonType.TWITTER) {
            ilText.visibility = View.VISIBLE
            ilText.hint = resources.getString(R.string.hint_twitter)
        } else if (type == ButtonType.INSTAGRAM) {
            ilText.visibility = View.VISIBLE
            ilText.hint = resources.getString(R.string.hint_instagram)
        } else if (type == ButtonType.PAYPAL) {
            ilText.visibility = View.VISIBLE
            ilText.hint = resources.getString(R.string.hint_paypal)
        } else if (type == ButtonType.YOUTUBE) {
            ilText.visibility = View.VISIBLE
            ilText.hint = resources.getString(R.string.hint_youtube)
        } else if (type == ButtonType.PHONE || type == ButtonType.WHATSAPP || type == ButtonType.VIBER) {
            ilText.visibility = View.VISIBLE
            etText.inputType = InputType.TYPE_CLASS_PHONE
            ilText.hint = resources.getString(R.string.hint_phone)
            tvSelectPhoneContact.visibility = View.VISIBLE
            etText.maxLines = 1
        } else if (type == ButtonType.WEB) {
            ilText.visibility = View.VISIBLE
            ilText.hint = resources.getString(R.string.hint_web_url)
        } else if (type == ButtonType.EMAIL) {
            ilText.visibility = View.VISIBLE
            etText.maxLines = 1
            etText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            ilText.hint = resources.getString(R.string.hint_email_id)
        } else if (type == ButtonType.WIFI) {
            // The order of this array fixes the spinner positions that generateQr reads: 0 is WPA,
            // 1 is WEP and 2 is none.
            val networkTypes = arrayOf(getString(R.string.type_wap_wap2),
                getString(R.string.type_wep),
                getString(R.string.type_none))
            val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, networkTypes)
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner!!.adapter = spinnerAdapter
            ilText.visibility = View.GONE
            llWiFI.visibility = View.VISIBLE
            // Prefills the currently connected network. A null SSID leaves the field empty.
            etNetWorkName.setText(getWifiSsid(this))
        } else if (type == ButtonType.ADD_CONTACT) {
            ilText.visibility = View.GONE
            llWiFI.visibility = View.GONE
            llContact.visibility = View.VISIBLE
            fabGenerate.visibility = View.VISIBLE
        } else if (type == ButtonType.SMS) {
            ilText.visibility = View.GONE
            llWiFI.visibility = View.GONE
            llSMS.visibility = View.VISIBLE
            fabGenerate.visibility = View.VISIBLE
        } else if (type == ButtonType.EVENT) {
            ilText.visibility = View.GONE
            llWiFI.visibility = View.GONE
            llEvent.visibility = View.VISIBLE
            fabGenerate.visibility = View.VISIBLE
        } else if (type == ButtonType.BITCOIN) {
            ilText.visibility = View.GONE
            llBitCoin.visibility = View.VISIBLE
        } else if (type == ButtonType.SPOTIFY) {
            ilText.visibility = View.GONE
            llSpotify.visibility = View.VISIBLE
        } else if (type == ButtonType.MAP) {
            ilText.visibility = View.GONE
            llLocation.visibility = View.VISIBLE
        } else if (type == ButtonType.CODE_39) {
            ilText.visibility = View.VISIBLE
            tvNote.visibility = View.VISIBLE
            ilText.hint = resources.getString(R.string.hint_code39)
            etText.maxLines = 3
            etText.inputType = InputType.TYPE_CLASS_TEXT
            // CODE_39 input is limited to 43 characters from the allowed set: the alphabet string,
            // digits and "-. $/+%*".
            etText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(43))
            // Only the listed characters can be typed, which matches the character set that the
            // hint and the note describe for CODE_39.
            etText.keyListener = DigitsKeyListener.getInstance(alphabet + digits + "-. $/+%*")
        } else if (type == ButtonType.PDF_417) {
            ilText.visibility = View.VISIBLE
            tvNote.visibility = View.VISIBLE
            ilText.hint = resources.getString(R.string.hint_PDF_417)
            etText.maxLines = 3
            etText.inputType = InputType.TYPE_CLASS_TEXT
        } else if (type == ButtonType.CODE_128) {
            ilText.visibility = View.VISIBLE
            tvNote.visibility = View.VISIBLE
            ilText.hint = resources.getString(R.string.hint_Code_128)
            etText.maxLines = 3
            etText.inputType = InputType.TYPE_CLASS_TEXT
        } else if (type == ButtonType.UPC_A) {
            ilText.visibility = View.VISIBLE
            tvNote.visibility = View.VISIBLE
            ilText.hint = resources.getString(R.string.hint_UPC_A)
            etText.maxLines = 3
            etText.inputType = InputType.TYPE_CLASS_TEXT
            // UPC_A input is digits only, up to 12.
            etText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(12))
            etText.keyListener = DigitsKeyListener.getInstance(digits)
        }

        // Listeners are attached here instead of in onCreate, so taps before the panel is shown go
        // nowhere.
        fadTwo.setOnClickListener(this)
        fabGenerate.setOnClickListener(this)
        fadTwoSave.setOnClickListener(this)
        fadTwoShare.setOnClickListener(this)
        tvChooseFromContacts7.setOnClickListener(this)
        tvSelectPhoneContact.setOnClickListener(this)
        tvSelectSMS.setOnClickListener(this)
        tvStartDate.setOnClickListener(this)
        tvStartTime.setOnClickListener(this)
        tvEndDate.setOnClickListener(this)
        tvEndTime.setOnClickListener(this)
    }

    /**
     * saveQRImage runs only after the storage permissions are granted. A denial is silent.
     */
    fun saveWithPermission() {
        runTimePermission.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            object : PermissionHelper.PermissionListener {
                override fun onPermissionsGranted() {
                    saveQRImage()
                }

                override fun onPermissionsDenied() {}
            })
    }

    /**
     * The print button starts hidden. Each successful generation branch shows it, and returning to
     * the input panel hides it again.
     */
    fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        ibLRight1.setImageResource(R.drawable.icn_print_toolbar)
        ibLRight1.visibility = View.GONE
        ibLRight1.setOnClickListener { printCode() }
    }

    /**
     * The extras are required: "rec" (the header image), "name" (the title) and "type" (a
     * serialized ButtonType). "desc" is optional. With "is_from_splash" true, the panel opens at
     * once and "value" is encoded directly, as a web code for WEB and as text for any other type.
     * Without it, the panel appears after 500 ms.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_create_code)

        AppSettings.textColor = Color.BLACK
        setupToolbar()
        val bundle = intent.extras
        ivCreateImage.setImageResource(bundle!!.getInt("rec"))
        tvCreateTitle.text = bundle.getString("name")
        type = bundle.getSerializable("type") as ButtonType
        if (bundle.containsKey("desc")) {
            tvNote.text = bundle.getString("desc")
        }
        if (bundle.containsKey("is_from_splash") && bundle.getBoolean("is_from_splash")) {
            // fromSplash only ever becomes true here. onBackPressed reads it to decide where back
            // navigation goes.
            fromSplash = bundle.getBoolean("is_from_splash")
            showInputForType()
            if (type == ButtonType.WEB) {
                etText.setText(bundle.getString("value"))
                generateWebQr()
            } else {
                etText.setText(bundle.getString("value"))
                generateTextQr()
            }
        } else {
            uiHandler.postDelayed(showUiRunnable, 500)
        }
        // Entry 0 restores the plain code and entry 1 opens the photo cropper. Entries 2–5 are
        // masks and the last entry is an overlay. The click handler reads each entry's type, orig
        // and colorCode to tell masks from overlays.
        styleList = ArrayList()
        styleList!!.add(QrCodeStyleBean(R.drawable.ic_default, R.drawable.ic_default, 0, 0))
        styleList!!.add(QrCodeStyleBean(R.drawable.ic_cam_gallery_pick, R.drawable.ic_cam_gallery_pick, 0, 0))
        styleList!!.add(QrCodeStyleBean(R.drawable.mask_1, R.drawable.thumb_mask_1, 1, 0))
        styleList!!.add(QrCodeStyleBean(R.drawable.mask_2, R.drawable.thumb_mask_2, 1, 0))
        styleList!!.add(QrCodeStyleBean(R.drawable.mask_3, R.drawable.thumb_mask_3, 1, 0))
        styleList!!.add(QrCodeStyleBean(R.drawable.mask_4, R.drawable.thumb_mask_4, 1, 0))

        styleList!!.add(QrCodeStyleBean(R.drawable.overlay_1, R.drawable.thumb_overlay_1, 2, Color.BLACK))

        // Linear barcodes hide the style list; the white versus transparent background is a global
        // setting read elsewhere and must be set before any encode on this screen.
        if (type == ButtonType.CODE_39 || type == ButtonType.UPC_A || type == ButtonType.CODE_128 || type == ButtonType
                .PDF_417) {
            rvList.visibility = View.GONE
            AppSettings.backgroundColor = Color.WHITE
        } else {
            AppSettings.backgroundColor = Color.TRANSPARENT
        }

        // Shows the style thumbnails in a horizontal row.
        rvList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        adapter = QrStyleAdapter(this, styleList)
        rvList.adapter = adapter
        // Handles a tap on a style. ivCodeBG is hidden first, so an overlay from an earlier tap
        // disappears when a different style is chosen. Position 0 puts baseBitmap back through
        // bitmapHandler and captures a new screenshot. Position 1 opens a square (1:1) cropper,
        // whose result arrives in onActivityResult. Any other position applies either a mask or an
        // overlay.
        adapter!!.setClickListener(object : ViewClickListener {
            override fun onItemClick(pos: Int, view: View) {

                ivCodeBG.visibility = View.GONE
                if (pos == 0) {
                    maskedBitmap = baseBitmap
                    bitmapHandler.sendEmptyMessage(0)
                    screenshotHandler.postDelayed(screenshotRunnable, 500)
                } else if (pos == 1) {
                    CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1).start(this@CreateQRCodeActivity)
                } else {
                    if (styleList!![pos].type == 1) {
                        // With a nonzero mask resource, applyMask decodes the drawable and ignores
                        // its third argument.
                        applyMask(baseBitmap!!, styleList!![pos].orig, baseBitmap!!)
                    } else if (styleList!![pos].type == 2) {
                        // The overlay image is shown in ivCodeBG, and the code is rendered again
                        // in the entry's colour so it matches the overlay.
                        ivCodeBG.setImageResource(styleList!![pos].orig)
                        ivCodeBG.visibility = View.VISIBLE
                        recolorQr(styleList!![pos].colorCode)
                    }

                }
            }
        })

    }

    /**
     * Bound to the main looper so that the worker thread in applyMask can hand over its result.
     * The message content is ignored. Copying maskedBitmap into qrBitmap makes save, share and
     * print use the styled version.
     */
    val bitmapHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            qrBitmap = maskedBitmap
            ivResultQr.setImageBitmap(maskedBitmap)
        }
    }

    /**
     * screenshotRunnable captures flCode, which holds the code and any overlay behind it, so
     * exported images include the overlay. The 500 ms delay gives the layout time to draw the new
     * bitmap first.
     */
    val screenshotHandler = Handler()
    val screenshotRunnable: Runnable = object : Runnable {
        override fun run() {
            saveScreenshot(flCode)
        }
    }
    /**
     * Copies what is on screen into a new bitmap. From API 26 it uses PixelCopy on the window
     * region where the view sits. For example, a 600×600 view at (40, 200) copies Rect(40, 200,
     * 640, 800). Older versions use the drawing cache. On success, qrBitmap becomes the copy. If
     * the copy fails or PixelCopy throws IllegalArgumentException, qrBitmap keeps its previous
     * value.
     */
    fun saveScreenshot(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val window = (view.context as Activity).window
            if (window != null) {
                val b = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                val locations = IntArray(2)
                view.getLocationInWindow(locations)
                try {
                    PixelCopy.request(window, Rect(locations[0],
                        locations[1],
                        locations[0] + view.width,
                        locations[1] + view.height),
                        b,
                        PixelCopy.OnPixelCopyFinishedListener { copyResult ->
                            if (copyResult == PixelCopy.SUCCESS) {
                                // The callback runs on the Handler passed below. That Handler is
                                // created on the thread calling saveScreenshot, which is the main
                                // thread when screenshotRunnable runs.
                                qrBitmap = b
                                ivResultQr.setImageBitmap(qrBitmap)
                                // screenshotPending makes each new QR code enter history once.
                                // Later screenshots caused by restyling the same code skip
                                // decodeBarcode.
                                if (screenshotPending) {
                                    decodeBarcode(qrBitmap!!)
                                    screenshotPending = false
                                }
                            }
                        },
                        Handler())
                } catch (e: IllegalArgumentException) {
                }
            }
        } else {
            view.isDrawingCacheEnabled = true
            val b = Bitmap.createBitmap(view.drawingCache).copy(Bitmap.Config.ARGB_8888, true)
            view.isDrawingCacheEnabled = false
            qrBitmap = b
            ivResultQr.setImageBitmap(qrBitmap)
            if (screenshotPending) {
                decodeBarcode(qrBitmap!!)
                screenshotPending = false
            }
        }
    }
    /**
     * Stores the inputs for recolorQr, resets the code colour to black and renders a QR code at
     * the size AppSettings.barcodeSize gives. If rendering throws WriterException, it returns the
     * 1×1 transparent bitmap created above. The result becomes both baseBitmap and qrBitmap, and a
     * screenshot is scheduled, which then decodes it into history. Callers still have to put the
     * returned bitmap into ivResultQr themselves.
     */
    fun createQrBitmap(qrData: String, bundle: Bundle): Bitmap {
        screenshotPending = true
        AppSettings.textColor = Color.BLACK
        savedQRData = qrData
        savedQRBundle = bundle
        var bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

        val qrCodeEnc = BarcodeGenerator(qrData, bundle, type, BarcodeFormat.QR_CODE.toString(), AppSettings.barcodeSize)
        try {
            bitmap = qrCodeEnc.render()
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        baseBitmap = bitmap
        qrBitmap = bitmap
        screenshotHandler.postDelayed(screenshotRunnable, 500)
        return bitmap
    }
    /**
     * Starts true and is set to true again by each createQrBitmap call. saveScreenshot clears it
     * after the first decode.
     */
    var screenshotPending: Boolean = true
    /**
     * Renders the last createQrBitmap content again in colorCode on the main thread and publishes
     * it through bitmapHandler. Any mask applied earlier is not kept. AppSettings.textColor stays
     * at colorCode until the next createQrBitmap call resets it to black.
     */
    fun recolorQr(colorCode: Int) {
        AppSettings.textColor = colorCode
        var bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

        val qrCodeEnc = BarcodeGenerator(savedQRData, savedQRBundle, type, BarcodeFormat.QR_CODE.toString(), AppSettings.barcodeSize)
        try {
            bitmap = qrCodeEnc.render()
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        maskedBitmap = bitmap

        bitmapHandler.sendEmptyMessage(0)
        screenshotHandler.postDelayed(screenshotRunnable, 500)
    }

    /**
     * Runs off the main thread because decoding resources and scaling are slow. The code is scaled
     * to the mask's size and drawn first, then the mask is drawn with SRC_IN, so the result keeps
     * only pixels covered by the mask and takes them from the mask. With maskRes == 0 the given
     * orgBitmap is the mask instead of a drawable, which is how a cropped photo is applied.
     */
    fun applyMask(content: Bitmap, maskRes: Int, orgBitmap: Bitmap) {
        val thread = Thread(object : Runnable {
            override fun run() {

                val mask = if (maskRes == 0) {
                    orgBitmap
                } else {
                    BitmapFactory.decodeResource(resources, maskRes)
                }
                // Scale the code to the mask size, then keep only the pixels covered by the mask
                val scaledContent = Bitmap.createScaledBitmap(content, mask.width, mask.height, false)

                val masked = Bitmap.createBitmap(mask.width, mask.height, Bitmap.Config.ARGB_8888)
                // maskedBitmap is a shared field read by bitmapHandler on the main thread; it is
                // set only once this local bitmap is fully drawn, so no blank or half-drawn bitmap
                // is shown.
                val canvas = Canvas(masked)

                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

                // The code is drawn first, as the destination. SRC_IN then outputs the mask's
                // colour weighted by the code's alpha. Where the code is opaque, the mask shows
                // through; where the rendered background is transparent, the output stays
                // transparent. Swapping the two draw calls would keep the code's colours instead.
                canvas.drawBitmap(scaledContent, 0f, 0f, null)
                canvas.drawBitmap(mask, 0f, 0f, paint)

                paint.xfermode = null
                maskedBitmap = masked
                // Both handlers are bound to the main looper, so the bitmap handover and the later
                // screenshot run on the main thread even though they are sent from this worker.
                bitmapHandler.sendEmptyMessage(0)
                screenshotHandler.postDelayed(screenshotRunnable, 500)
            }
        })
        thread.start()
    }

    /**
     * Writes qrBitmap to the same ShareCode.png that printCode uses, adds it to the gallery, then
     * offers it to a share chooser through a FileProvider URI. The authority is the package name
     * plus ".provider". The file must lie under a path that provider declares, or getUriForFile
     * throws IllegalArgumentException. A denied permission does nothing.
     */
    fun shareCode() {
        runTimePermission.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            object : PermissionHelper.PermissionListener {
                override fun onPermissionsGranted() {

                    var path = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name) + "/"
                    val dir = File(path)
                    try {
                        if (dir.mkdir()) {
                            println("Directory created")
                        } else {
                            println("Directory is not created")
                        }
                    } catch (e: Exception) {
                    }

                    val file = File(path, "ShareCode.png")
                    path = file.absolutePath
                    try {
                        val fos = FileOutputStream(file)
                        qrBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
                        fos.flush()
                        fos.close()

                        MediaStore.Images.Media.insertImage(contentResolver, path, file.name, file.name)
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "image/jpg"
                    intent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(this@CreateQRCodeActivity, applicationContext.packageName + ".provider", file))
                    startActivity(Intent.createChooser(intent, getString(R.string.lbl_share_code)))
                }

                override fun onPermissionsDenied() {}
            })
    }

    /**
     * Lists the contact's numbers with the first one preselected. Nothing is filled in until the
     * user taps a number. Tapping writes it into the field for the current type and dismisses the
     * dialog. Cancelling leaves the field unchanged.
     */
    fun showPhoneChooser(arrayPhone: Array<String>) {
        val builder = AlertDialog.Builder(this)
        val title = getString(R.string.alt_select_phone_number)
        builder.setTitle(title)
        builder.setSingleChoiceItems(arrayPhone, 0) { dialogInterface, which ->
            if (type == ButtonType.PHONE) {
                etText.setText(arrayPhone[which])
            } else if (type == ButtonType.SMS) {
                etSMSPhone.setText(arrayPhone[which])
            } else if (type == ButtonType.WHATSAPP) {
                etText.setText(arrayPhone[which])
            } else if (type == ButtonType.VIBER) {
                etText.setText(arrayPhone[which])
            }
            dialog.dismiss()
        }
        dialog = builder.create()
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result other than the cropper's is treated as the contact picker started with
        // request code 1.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            // A successful crop is loaded from its URI and applied over baseBitmap. A crop error
            // is read but not shown to the user.
            if (resultCode == RESULT_OK) {
                val resultUri = result.uri
                val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, resultUri)
                // The cropped photo is turned to grayscale and passed as the mask (maskRes 0), so
                // the photo's pixels form the styled code.
                val grayScaled = toGrayscale(bitmap)
                applyMask(baseBitmap!!, 0, grayScaled)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
            }
        } else {
            // Request code 1 comes from the contact picker started in onClick.
            if (resultCode == RESULT_OK) {
                readContact(data)
            }
        }

    }

    override fun onBackPressed() {
        // On the splash path, back opens MainActivity without animation and closes this screen,
        // instead of doing the default back behaviour.
        if (fromSplash) {
            startActivityWithoutAnimation(Intent(this, MainActivity::class.java))
            finishWithoutAnimation()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View) {
        // Generation hides the keyboard first, then records the action and runs generateQr.
        if (v === fabGenerate) {
            hideKeyboard(this)
            pendingAction = 1
            generateQr()
        } else if (v === fadTwo) {
            // Returns from the result to the input panel. It shows the contact link again for
            // phone and SMS types, because generation hid it.
            flShow.visibility = View.GONE
            ibLRight1.visibility = View.GONE
            flCreate.visibility = View.VISIBLE
            when (type) {
                ButtonType.PHONE -> {
                    tvSelectPhoneContact.visibility = View.VISIBLE
                }
                ButtonType.WHATSAPP,
                    ButtonType.VIBER -> {
                    tvSelectPhoneContact.visibility = View.VISIBLE
                }
                ButtonType.SMS -> {
                    tvSelectSMS.visibility = View.VISIBLE
                }
                else -> {

                }
            }
        } else if (v === tvChooseFromContacts7 || v === tvSelectPhoneContact || v === tvSelectSMS) {
            // Asks for the contacts permission, then opens the contact picker with request code 1.
            // Its result reaches readContact through onActivityResult.
            runTimePermission.requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), object : PermissionHelper.PermissionListener {
                override fun onPermissionsGranted() {
                    val contactPickerIntent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                    startActivityForResult(contactPickerIntent, 1)

                }

                override fun onPermissionsDenied() {}
            })

        } else if (v === tvStartDate) {
            // The picker opens on startCal's current date. Only year, month and day are set, so a
            // start time picked earlier is kept. DatePicker months are zero-based like
            // Calendar.MONTH, so they are copied without conversion.
            DatePickerDialog(this, DatePickerDialog.OnDateSetListener {
                _, year, monthOfYear, dayOfMonth ->
                startCal.set(Calendar.YEAR, year)
                startCal.set(Calendar.MONTH, monthOfYear)
                startCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                tvStartDate.text = dateFormat.format(startCal.time)
                startDateSet = true
            }, startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH),
                startCal.get(Calendar.DAY_OF_MONTH)).show()
        } else if (v === tvEndDate) {
            DatePickerDialog(this, DatePickerDialog.OnDateSetListener {
                _, year, monthOfYear, dayOfMonth ->
                endCal.set(Calendar.YEAR, year)
                endCal.set(Calendar.MONTH, monthOfYear)
                endCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                tvEndDate.text = dateFormat.format(endCal.time)
                endDateSet = true
            }, endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH),
                endCal.get(Calendar.DAY_OF_MONTH)).show()
        } else if (v === tvStartTime) {
            // Uses a 24-hour picker. The label shows "14:30", while the event string uses "1430"
            // followed by "00" seconds.
            TimePickerDialog(this, TimePickerDialog.OnTimeSetListener {
                _, hour, min ->
                startCal.set(Calendar.HOUR_OF_DAY, hour)
                startCal.set(Calendar.MINUTE, min)
                tvStartTime.text = SimpleDateFormat("HH:mm").format(startCal.time)
                startTimeSet = true
            }, startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE), true).show()
        } else if (v === tvEndTime) {
            TimePickerDialog(this, TimePickerDialog.OnTimeSetListener {
                _, hour, min ->
                endCal.set(Calendar.HOUR_OF_DAY, hour)
                endCal.set(Calendar.MINUTE, min)
                tvEndTime.text = SimpleDateFormat("HH:mm").format(endCal.time)
                endTimeSet = true
            }, endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE), true).show()
        } else if (v === fadTwoShare) {
            pendingAction = 2
            shareCode()
        } else if (v === fadTwoSave) {
            pendingAction = 3
            saveWithPermission()
        }
    }

    /**
     * Writes the history image for a decoded barcode off the main thread by calling
     * generateBarcodeImage in doInBackground. It always returns null, and onPreExecute and
     * onPostExecute only call super. As an inner class, it keeps a reference to the activity while
     * it runs.
     */
    inner class SaveBarcodeTask(private val barcode: Barcode, private val name: String)
        : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg params: Void): String? {
            generateBarcodeImage(barcode, name)
            return null
        }

        override fun onPostExecute(path: String?) {
            super.onPostExecute(path)
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }
    }

}
