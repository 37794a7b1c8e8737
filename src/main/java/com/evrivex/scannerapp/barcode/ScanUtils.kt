/*
 * Converts between raw and URL-encoded text and locates the folder for QR images. encodeResult and
 * decodeResult apply UTF-8 form encoding to the same thirteen QrCodeResult fields. Each rewrites
 * the object it is given and returns it, so one decode undoes one encode. getImageFile goes
 * through getQrCodeDir, which checks storage state and permission and creates the folder.
 * isNetworkAvailable only reads the connectivity state and may show a toast.
 */
package com.evrivex.scannerapp.barcode

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.widget.Toast

import com.evrivex.scannerapp.pojo.QrCodeResult
import com.evrivex.scannerapp.pro.R

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder

object ScanUtils {
    /**
     * This is form decoding: '+' turns into a space and each %XX sequence into UTF-8 bytes, so
     * "a%26b+c" gives "a&b c". A malformed % sequence makes URLDecoder throw
     * IllegalArgumentException.
     */
    fun decodeUrl(message: String): String {
        return   URLDecoder.decode(message, "UTF-8")
    }

    /**
     * This is the inverse of decodeUrl, so "a&b c" becomes "a%26b+c".
     */
    fun encodeUrl(message: String): String {
        return URLEncoder.encode(message,"UTF-8")
    }
    /**
     * Mutates the passed object in place and returns that same instance, so a list decodes each
     * record once, where the list is loaded.
     */
    fun decodeResult(barcode_result : QrCodeResult): QrCodeResult {
        barcode_result.url=(decodeUrl( barcode_result.url ))
        barcode_result.name=(decodeUrl( barcode_result.name ))
        barcode_result.organization=(decodeUrl( barcode_result.organization ))
        barcode_result.address=(decodeUrl( barcode_result.address ))
        barcode_result.description=(decodeUrl( barcode_result.description ))
        barcode_result.phoneNumberSingle=(decodeUrl( barcode_result.phoneNumberSingle ))
        barcode_result.title=(decodeUrl( barcode_result.title ))
        barcode_result.result=(decodeUrl( barcode_result.result ))
        barcode_result.urlSingle=(decodeUrl( barcode_result.urlSingle ))
        barcode_result.email=(decodeUrl( barcode_result.email ))
        barcode_result.rowdata=(decodeUrl( barcode_result.rowdata ))
        barcode_result.phoneNumber=(decodeUrl( barcode_result.phoneNumber ))
        barcode_result.emailsSingle=(decodeUrl( barcode_result.emailsSingle ))
        return barcode_result
    }

    /**
     * Run this once per record. A second call on the same object turns "a b" into "a+b" and then
     * into "a%2Bb", and one decode only brings that back to "a+b".
     */
    fun encodeResult(barcode_result : QrCodeResult): QrCodeResult {
        barcode_result.url=(encodeUrl( barcode_result.url ))
        barcode_result.name=(encodeUrl( barcode_result.name ))
        barcode_result.organization=(encodeUrl( barcode_result.organization ))
        barcode_result.address=(encodeUrl( barcode_result.address ))
        barcode_result.description=(encodeUrl( barcode_result.description ))
        barcode_result.phoneNumberSingle=(encodeUrl( barcode_result.phoneNumberSingle ))
        barcode_result.title=(encodeUrl( barcode_result.title ))
        barcode_result.result=(encodeUrl( barcode_result.result ))
        barcode_result.urlSingle=(encodeUrl( barcode_result.urlSingle ))
        barcode_result.email=(encodeUrl( barcode_result.email ))
        barcode_result.rowdata=(encodeUrl( barcode_result.rowdata ))
        barcode_result.phoneNumber=(encodeUrl( barcode_result.phoneNumber ))
        barcode_result.emailsSingle=(encodeUrl( barcode_result.emailsSingle ))
        return barcode_result
    }

    // Uses the external cache when storage is mounted and writable, otherwise the internal cache
    private fun getQrCodeDir(context: Context): File {
        // From KitKat on, the app's own external cache needs no storage permission, so the
        // permission check only matters on older releases.
        val file: File = if (
            isExternalStorageMounted() && (
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) || hasPermission(
                        context, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
            )
        ) {
            File(context.externalCacheDir, "QRCode")
        } else {
            File(context.cacheDir, "QRCode")
        }
        if (!file.exists()) {
            file.mkdirs()
        }
        return file
    }

    private fun isExternalStorageMounted(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    private fun hasPermission(context: Context, permission: String): Boolean {
        return if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            true
        } else false
    }
    /**
     * This only builds the path, and the file may not exist. The folder is chosen on each call, so
     * the same name can point to a different place if the storage state changes between saving and
     * loading.
     */
    fun getImageFile(context: Context, name: String): File {
        return File(getQrCodeDir(context), name)
    }

    fun isNetworkAvailable(context: Context, showToast: Boolean): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // A network that is still connecting counts as available, and no active network counts as
        // offline.
        val isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting

        // The toast appears only when offline and only if the caller asked for it, so silent
        // checks can reuse this method.
        if (!isConnected&&showToast)
        {
            Toast.makeText(context, context.getString(R.string.lbl_internet_connection), Toast.LENGTH_LONG).show()
        }
        return isConnected
    }
}
