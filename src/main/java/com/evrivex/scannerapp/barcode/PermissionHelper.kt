/*
 * Runs the Android runtime-permission flow for an Activity and reports the outcome through
 * PermissionListener. requestPermissions records every permission not yet granted as a
 * PermissionState and asks the system for them. The caller must pass the system result on to
 * onRequestPermissionsResult, which updates those states and then picks one outcome: granted,
 * denied, or a settings dialog when every entry is permanently denied. checkPermissions only
 * checks, with no callback, and rebuilds the same lists. The context is cast to Activity in
 * several places, so it must be one.
 */
package com.evrivex.scannerapp.barcode

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.Html
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.evrivex.scannerapp.pro.R

class PermissionHelper(private var context: Context) {

    /**
     * Names of the permissions still missing, in the order they were passed in, sent to the system
     * as the request array.
     */
    private lateinit var arrayPermission: ArrayList<String>
    /**
     * One state per missing permission, matched by name when results come back; it is lateinit, so
     * calling onRequestPermissionsResult before any check or request throws.
     */
    private lateinit var arrayListPermission: ArrayList<PermissionState>
    /**
     * Set only by requestPermissions, and the result path calls it, so results must follow a
     * requestPermissions call.
     */
    private lateinit var runTimePermissionListener: PermissionListener

    private var allGranted: Boolean = false
    private var allAccepted: Boolean = false
    private var permanentlyDenied: Boolean = false

    /**
     * Applies one system result to the first matching entry only; names not in the list are
     * ignored. A denial where the system would still show a rationale leaves the entry askable
     * again (accepted false), and a denial without a rationale is recorded as permanent.
     */
    private fun updatePermissionState(permission: String, grantResult: Int) {
        for (i in arrayListPermission.indices) {
            if (arrayListPermission[i].permission != permission) {
                continue
            } else if (grantResult != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, arrayListPermission[i].permission)) {
                    arrayListPermission[i].setAccepted(false)
                } else {
                    arrayListPermission[i].setPermanentlyDenied(true)
                }
                break
            }
            // Reached only for a granted result on the matching entry.
            arrayListPermission[i].setAccepted(true)
            break
        }
    }

    /**
     * Decides a single outcome from all entries. Granted requires every entry accepted, and an
     * empty list counts as all accepted. Permanently denied entries are never accepted, so they
     * also clear isAllAccepted. Example: three entries, two permanently denied and one askable
     * again, give 2 != 3, so onPermissionsDenied fires instead of the settings dialog.
     */
    private fun checkPermissionResults() {
        var isAllAccepted = 1
        var isAnyPermanentlyDenied = 0
        for (i in arrayListPermission.indices) {

            if (!arrayListPermission[i].isAccepted()) {

                if (arrayListPermission[i].isPermanentlyDenied())
                    isAnyPermanentlyDenied++
                isAllAccepted = 0
            }

        }

        if (isAllAccepted != 0) {
            allGranted = true
            runTimePermissionListener.onPermissionsGranted()
        } else {
            // The settings dialog appears only when every missing permission is permanently
            // denied, because then none of them can be asked for again from inside the app.
            if (isAnyPermanentlyDenied == arrayListPermission.size) {
                // Open Settings
                allAccepted = true
                showSettingsDialog()
            } else {
                // Something was denied...
                permanentlyDenied = true
                runTimePermissionListener.onPermissionsDenied()
            }
        }

    }

    /**
     * Opens this app's page in system settings; the package URI selects the app by its package
     * name.
     */
    private fun openAppSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS

        intent.data = Uri.fromParts("package", context.getPackageName(), null)
        context.startActivity(intent)

    }

    private fun showSettingsDialog() {
        val builder = AlertDialog.Builder(context)
        // Not cancelable, so the user has to pick one of the two buttons.
        builder.setCancelable(false)
        builder.setTitle(context.resources.getString(R.string.app_name))
        var message = "<p>Dear User, </p><p>Seems like you have <b>\"Denied\"</b> the minimum requirement permission to access more features of application.</p>" +
                "<p>You must have to <b>\"Allow\"</b> all permission. We will not share your data with anyone else.</p>" +
                "<p>Do you want to enable all requirement permission ?</p><p>Go To : Settings >> App > " + context.resources.getString(R.string.app_name) +
                " Permission : Allow ALL</p>"

        // The overload that takes a flag exists only from API 24, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY))
        } else
            builder.setMessage(Html.fromHtml(message))

        builder.setPositiveButton("Allow All", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, id: Int) {
                openAppSettings()
                di.dismiss()
            }
        })

        // Declining closes the whole activity, not just the dialog.
        builder.setNegativeButton("Remind Me Later", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, id: Int) {

                di.dismiss()
                (context as Activity).finish()
            }
        })
        // Skips the dialog when the activity is already closing, so no dialog is attached to a
        // window that is going away.
        if (!(context as Activity).isFinishing()) {
            builder.show()
        }
    }


    /**
     * Returns whether every given permission is already held, without asking; below API 23 it
     * returns true because permissions are granted at install. It resets both lists, so calling it
     * while a request is pending makes later results match nothing, and checkPermissionResults
     * then sees an empty list and reports granted.
     */
    fun checkPermissions(permissions: Array<String>): Boolean {
        arrayListPermission = arrayListOf()
        arrayPermission = arrayListOf()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    arrayListPermission.add(
                        PermissionState(
                            permission,
                            false,
                            false
                        )
                    )
                    arrayPermission.add(permission)
                }
            }

            if (arrayListPermission.size <= 0) {
                return true
            } else {
                return false
            }

        } else
            return true
    }

    /**
     * requestCode is not checked, so any result passed here is applied. grantResults must be at
     * least as long as permissions, since both are read at the same index.
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        permissions.forEachIndexed { index, permission ->

            updatePermissionState(permission, grantResults[index])
        }
        checkPermissionResults()
    }

    /**
     * Stores the listener, collects the missing permissions and asks for them with request code
     * 10. When nothing is missing, or below API 23, the granted callback fires at once with no
     * system prompt.
     */
    fun requestPermissions(permissions: Array<String>, runTimePermissionListener: PermissionListener) {
        this.runTimePermissionListener = runTimePermissionListener
        arrayListPermission = arrayListOf()
        arrayPermission = arrayListOf()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    arrayListPermission.add(
                        PermissionState(
                            permission,
                            false,
                            false
                        )
                    )
                    arrayPermission.add(permission)
                }
            }

            if (arrayListPermission.size <= 0) {
                runTimePermissionListener.onPermissionsGranted()
            } else {

                (context as Activity).requestPermissions(arrayPermission.toTypedArray(), 10)
            }

        } else
            runTimePermissionListener.onPermissionsGranted()
    }


    /**
     * Holds the status of one permission and can be changed. equals and hashCode include both
     * flags, so an entry's hash changes after setAccepted or setPermanentlyDenied, and it should
     * not sit in a hash-based collection while it is being updated.
     */
    class PermissionState(val permission: String, private var accepted: Boolean, private var permanentlyDenied: Boolean) {

        fun isPermanentlyDenied(): Boolean {
            return permanentlyDenied
        }

        fun isAccepted(): Boolean {
            return accepted
        }

        fun setAccepted(accepted: Boolean) {
            this.accepted = accepted
        }

        fun setPermanentlyDenied(permanentlyDenied: Boolean) {
            this.permanentlyDenied = permanentlyDenied
        }
        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other is PermissionState -> (permission == other.permission
                        && accepted == other.accepted
                        && permanentlyDenied == other.permanentlyDenied)
                else -> false
            }
        }

        override fun hashCode(): Int {
            var result = permission.hashCode()
            result = 31 * result + (if (accepted) 1 else 0)
            result = 31 * result + (if (permanentlyDenied) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "PermissionBean(permission=$permission, isAccept=$accepted, permentdenied=$permanentlyDenied)"
        }


    }

    interface PermissionListener {
        fun onPermissionsGranted()

        fun onPermissionsDenied()


    }
}
