/*
 * Hosts a settings screen that shows preference summaries, sends a feedback email, restarts the
 * app when the language changes, and backs up or restores the database file through Google Drive.
 * The activity only puts SettingsFragment into its content area and treats the up arrow as back.
 * Both Drive preferences start the same Google sign-in, and the restoring flag records which one
 * was clicked, so onActivityResult builds a Drive client and runs backupToDrive or
 * restoreFromDrive. The wait dialog opens once sign-in succeeds, and each path hides it again. A
 * restore that finds a backup marks the preferences and restarts the app from SplashActivity.
 */
package com.evrivex.scannerapp.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.MenuItem
import android.widget.Toast
import com.evrivex.scannerapp.SplashActivity
import com.evrivex.scannerapp.barcode.PermissionHelper
import com.evrivex.scannerapp.barcode.PrefsHelper
import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.database.DatabaseHelper
import com.evrivex.scannerapp.drive.DriveBackup
import com.evrivex.scannerapp.main.BaseActivity
import com.evrivex.scannerapp.pro.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import dmax.dialog.SpotsDialog
import java.io.File
import java.util.Collections

/**
 * The framework PreferenceFragment, PreferenceManager and fragmentManager used here are deprecated
 * APIs, and this suppression covers them for the whole class.
 */
@Suppress("deprecation")
class SettingsPreferencesActivity : BaseActivity() {

    /**
     * The !! requires a theme with an action bar, or it throws. The fragment replaces whatever
     * sits in android.R.id.content, so only the preference list is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        fragmentManager.beginTransaction().replace(
            android.R.id.content, SettingsFragment())
            .commit()
    }

    /**
     * The home arrow acts as back, but the call still falls through to the superclass, whose
     * result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
            onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    class SettingsFragment : PreferenceFragment() {
        /**
         * Built in onCreate, so showDialog, dismissDialog and onDestroy must not run before it.
         */
        lateinit var dialog: AlertDialog
        lateinit var runTimePermission: PermissionHelper
        private lateinit var prefsDefault: SharedPreferences
        /**
         * Set by the Drive click listener and read in onActivityResult after sign-in returns.
         */
        private var restoring: Boolean = false
        /**
         * Null until a sign-in succeeds and replaced on each later one. The ?. calls in
         * backupToDrive and restoreFromDrive skip the transfer while it is null.
         */
        private var driveHelper: DriveBackup? = null
        private var signInClient: GoogleSignInClient? = null
        /**
         * Checked again in onActivityResult to recognise the sign-in result.
         */
        private val requestCodeSignIn = 210
        /**
         * Used as the file name of the uploaded backup.
         */
        private val databaseName = "appnitech.db"

        /**
         * addPreferencesFromResource must come before every findPreference call below, since those
         * keys are looked up in that XML.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.app_preferences)
            dialog = SpotsDialog.Builder().setContext(activity).setMessage(resources.getString(R.string.lbl_please_wait)).build()

            runTimePermission = PermissionHelper(activity)
            // prefsDefault has to be set before bindPreferenceSummary runs on the next lines,
            // because the summary listener may write to it.
            prefsDefault = PrefsHelper.getDefaultPrefs(activity)
            val ringtone = findPreference(getString(R.string.key_sound_new_ringtone))
            bindPreferenceSummary(ringtone)
            val version = findPreference("key_app_version")
            // Version name and version code as fixed at build time
            val versionName = "2.0-pro"
            try {
                // For example, "2.0-pro" contains "pro", so the summary reads "2.0.16 - pro". A
                // name without "pro" has "-lite" removed and gets ".16 - lite".
                if (versionName.contains("pro", false))
                    version.summary = versionName.replace("-pro", "", false) + ".16 - pro"
                else
                    version.summary = versionName.replace("-lite", "", false) + ".16 - lite"
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            val feedback = findPreference(getString(R.string.key_send_feedback))
            // Returning true marks the click as handled.
            feedback.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                sendFeedback(activity)
                true
            }
            val language = findPreference("app_language")
            // Returning true lets the new language be stored. fromBackup is false, so the restart
            // adds no extra and does not end the process.
            language.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                restartApp(false)
                true
            }
            // Asks for the email and the DRIVE_FILE scope, which is the same scope the Drive
            // credential requests after sign-in.
            signInClient = GoogleSignIn.getClient(activity, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail().requestScopes(Scope(DriveScopes.DRIVE_FILE)).build())
            // Backup and restore share one sign-in; restoring tells onActivityResult which to run.
            val signIn = Preference.OnPreferenceClickListener { preference ->
                restoring = preference.key == "key_restore_drive"
                startActivityForResult(signInClient!!.signInIntent, requestCodeSignIn)
                true
            }
            findPreference("key_backup_drive").onPreferenceClickListener = signIn
            findPreference("key_restore_drive").onPreferenceClickListener = signIn
        }

        override fun onDestroy() {
            super.onDestroy()
            dialog.dismiss()
            signInClient?.signOut()
        }

        /**
         * Runs the shared listener once with the value already stored, or "" if there is none, so
         * the summary is right before any change. A direct call like this stores nothing.
         */
        private fun bindPreferenceSummary(preference: Preference) {
            preference.onPreferenceChangeListener = preferenceChangeListener
            preferenceChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.context).getString(preference.key, ""))
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            // Only an OK result from this request continues. A cancelled sign-in never opens the
            // wait dialog, because showDialog is called only in the success listener.
            if (requestCode == requestCodeSignIn && resultCode == Activity.RESULT_OK) {
                GoogleSignIn.getSignedInAccountFromIntent(data)
                        .addOnSuccessListener { googleSignInAccount ->
                            showDialog()
                            // The credential carries the chosen account and the DRIVE_FILE scope.
                            // The Drive client built from it uses the Android HTTP transport and
                            // Gson for JSON.
                            val credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton(DriveScopes.DRIVE_FILE))
                            credential.setSelectedAccount(googleSignInAccount.account)

                            val drive = Drive.Builder(AndroidHttp.newCompatibleTransport(), com.google.api.client.json.gson.GsonFactory(), credential)
                                    .setApplicationName(getString(R.string.app_name))
                                    .build()
                            driveHelper = DriveBackup(drive)
                            if (restoring) {
                                restoreFromDrive()
                            } else {
                                backupToDrive()
                            }
                        }
            }
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            // Passed on to PermissionHelper, which handles runtime permission answers.
            runTimePermission.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

        /**
         * body first holds the version name, then the full device block built around it. If the
         * package lookup fails, body stays null and the email opens with no text. The
         * message/rfc822 type narrows the chooser to mail apps.
         */
        fun sendFeedback(context: Context) {
            var body: String? = null
            try {
                body = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                body = "\n\n-----------------------------\nPlease don't remove this information\n Device OS: Android \n Device OS version: ${Build.VERSION.RELEASE}\n App Version: $body\n Device Brand: ${Build.BRAND}\n Device Model: ${Build.MODEL}\n Device Manufacturer: ${Build.MANUFACTURER}"
            } catch (exception: PackageManager.NameNotFoundException) {
            }
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.lbl_subject))
            intent.putExtra(Intent.EXTRA_TEXT, body)
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_email_client)))
        }

        /**
         * A property initialised at construction, so it exists before onCreate binds it. For a
         * ListPreference, findIndexOfValue gives -1 when the value is not among the entry values,
         * and the summary is then cleared.
         */
        private val preferenceChangeListener = Preference.OnPreferenceChangeListener { preference, value ->
            val stringValue = value.toString()
            if (preference is ListPreference) {
                val index = preference.findIndexOfValue(stringValue)
                preference.setSummary(if (index >= 0) preference.entries[index] else null)
            } else if (preference is ExtraRingtonePreference) {
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent)
                } else {
                    val ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue))
                    // getRingtone returns null when the URI cannot be resolved to a ringtone.
                    if (ringtone == null) {
                        // Ask for a ringtone if the lookup failed.
                        preference.setSummary(R.string.summary_choose_ringtone)
                    } else {
                        // Set the summary to reflect the new ringtone display name.
                        var soundId = 0
                        try {
                            // The stored ringtone title is read as a raw resource id; a title that
                            // is not a number leaves soundId at 0, so nothing is saved and the
                            // summary falls back to the choose prompt.
                            soundId = ringtone.getTitle(preference.getContext()).toInt()
                        } catch (exception: Exception) {
                        }

                        if (soundId != 0)
                            PrefsHelper.putPreference(prefsDefault, "selected_sound_id", soundId)

                        preference.setSummary(getRingtoneSummary(soundId))
                        // The title is reset on every change, not only the summary.
                        preference.title = getString(R.string.ringtoneTitle)
                    }
                }
            } else {
                // For all other preferences, set the summary to the value's simple string representation.
                preference.setSummary(stringValue)
            }
            // Returning true accepts the new value so it is stored.
            true
        }

        private fun getDatabaseFile(): File {
            val database = DatabaseHelper.instance
            // Write-ahead logging is switched on before the path is read, which is the file that
            // gets uploaded; the checkpoint writes the rows still in the log into that file.
            database.writableDatabase.enableWriteAheadLogging()
            database.writableDatabase.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
            return File(database.writableDatabase.path)
        }

        /**
         * Resolves each entry of sounds_ids as "raw/<id>" in the app package and compares it with
         * resourceId. i follows the same position in sounds_name, so the two arrays must line up.
         * For example, if the second id matches, the summary uses soundNames[1]. If nothing
         * matches, the choose prompt is returned.
         */
        fun getRingtoneSummary(resourceId: Int): String {
            val soundIds = resources.getStringArray(R.array.sounds_ids)
            val soundNames = resources.getStringArray(R.array.sounds_name)
            var i = 0
            for (id in soundIds) {
                val uri = "raw/" + id
                if (resources.getIdentifier(uri, null, activity.packageName) == resourceId) {
                    return String.format(getString(R.string.ringtoneSummary, soundNames[i]))
                }
                i++
            }
            return getString(R.string.summary_choose_ringtone)
        }

        fun backupToDrive() {
            // With no network nothing is uploaded and the wait dialog opened after sign-in is
            // dismissed.
            if (ScanUtils.isNetworkAvailable(activity, true))
                // The complete listener runs on success and on failure, and it hides the dialog in
                // both cases.
                driveHelper?.uploadAsync(databaseName, getDatabaseFile())?.addOnCompleteListener {
                    dismissDialog()
                    // A screen left meanwhile has nothing to show the result on.
                    if (isAdded)
                        Toast.makeText(activity, getString(if (it.isSuccessful) R.string.lbl_backup_sucess else R.string.imagepicker_error_unknown), Toast.LENGTH_LONG).show()
                }
            else
                dismissDialog()
        }

        fun restoreFromDrive() {
            if (ScanUtils.isNetworkAvailable(activity, true)) {
                val database = DatabaseHelper.instance
                // Leaving write-ahead logging writes the log into the file and removes it, so no
                // stale log is applied to the downloaded file.
                database.writableDatabase.disableWriteAheadLogging()
                // The download writes straight over the live database path. The listener runs
                // whether or not it succeeded.
                driveHelper?.downloadAsync(database.writableDatabase.path)?.addOnCompleteListener {
                    // Switching it on again reopens the open connection, now on the restored file.
                    database.writableDatabase.enableWriteAheadLogging()
                    dismissDialog()
                    // A screen left meanwhile has nothing to show the result on.
                    if (!isAdded)
                        return@addOnCompleteListener
                    // A failed download keeps the local file; DriveBackup answers "-1" when no
                    // backup is found.
                    if (!it.isSuccessful)
                        Toast.makeText(activity, getString(R.string.imagepicker_error_unknown), Toast.LENGTH_LONG).show()
                    else if (!it.result.startsWith("-1")) {
                        // The flag is saved in the preferences and also sent as an intent extra by
                        // restartApp, so the restarted app can read it either way.
                        PrefsHelper.putPreference(prefsDefault, "isFromBackup", true)
                        Toast.makeText(activity, getString(R.string.lbl_restore_cuess), Toast.LENGTH_LONG).show()
                        restartApp(true)
                    } else
                        Toast.makeText(activity, getString(R.string.lbl_backup_not_found), Toast.LENGTH_LONG).show()
                }
            } else
                dismissDialog()
        }

        /**
         * hide keeps the dialog object for the next showDialog. The isAdded check skips a fragment
         * that has been detached.
         */
        fun dismissDialog() {
            if (isAdded) {
                if (dialog.isShowing)
                    dialog.hide()
            }
        }

        /**
         * Does nothing when the fragment is detached or the dialog is already showing.
         */
        fun showDialog() {
            if (isAdded) {
                if (!dialog.isShowing)
                    dialog.show()
            }
        }

        fun restartApp(fromBackup: Boolean) {
            val intent = Intent(activity.applicationContext, SplashActivity::class.java)
            if (fromBackup)
                intent.putExtra("isFromBackup", fromBackup)
            // NEW_TASK with CLEAR_TASK removes the existing task, so SplashActivity becomes its
            // only screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent)
            activity.finish()
            // Below Android O, and only after a restore, the process is also ended at once, so the
            // next start runs in a fresh process.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && fromBackup)
                System.exit(0)
        }
    }
}
