/*
 * Drives the settings screen and nearby screens under Robolectric as a user would, then checks
 * stored preferences, started intents, toasts and database contents. Each test starts from
 * TestSupport.freshApp(), builds activities through Robolectric and moves the main looper on with
 * idle() or TestSupport.runFor before asserting, because clicks and Drive calls finish later.
 * Preference rows are tapped through the fragment's ListView and dialog entries through the latest
 * AlertDialog, so tap must come before pick. Drive tests put a Drive client into the fragment's
 * private driveHelper field by reflection, point it at the root URL that
 * DriveServerStandIn.start() returns, and read the uploaded files back through that same client.
 */
package com.evrivex.scannerapp.settings

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Looper
import android.os.Vibrator
import android.preference.Preference
import android.preference.PreferenceManager
import android.view.*
import android.webkit.WebView
import android.widget.*
import aevias.com.codedetector.lib.CameraSource
import com.evrivex.scannerapp.MainActivity
import com.evrivex.scannerapp.SplashActivity
import com.evrivex.scannerapp.TCActivity
import com.evrivex.scannerapp.TestSupport
import com.evrivex.scannerapp.ViewIds
import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.database.DatabaseHelper
import com.evrivex.scannerapp.drive.DriveBackup
import com.evrivex.scannerapp.pojo.QrCodeResult
import com.evrivex.scannerapp.pojo.QrCodeResultDao
import com.evrivex.scannerapp.pro.R
import com.evrivex.scannerapp.showcode.ShowMessageActivity
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.play.core.install.InstallState
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import drive.standin.DriveServerStandIn
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    /**
     * These are getters, not stored values, so each access reads the application and default
     * preferences of the current Robolectric test run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Runs the main looper's tasks that are due now, without moving the clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so the
     * fragment and its list exist when this returns.
     */
    private fun openSettings() = Robolectric.buildActivity(SettingsPreferencesActivity::class.java).setup().get()

    /**
     * Looks the fragment up in android.R.id.content of the activity's framework fragment manager;
     * the cast fails if a different fragment sits there.
     */
    private fun fragment(a: SettingsPreferencesActivity) =
        a.fragmentManager.findFragmentById(android.R.id.content) as SettingsPreferencesActivity.SettingsFragment

    /** Taps the preference's row in the settings list, as the user does. */
    private fun tap(a: SettingsPreferencesActivity, key: String) {
        val list = fragment(a).view!!.findViewById<ListView>(android.R.id.list)
        // Finds the first adapter position whose item is a Preference with this key; first throws
        // if no row has the key, so a missing preference fails the test here.
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Preference)?.key == key }, 0)
        idle()
    }

    /**
     * Chooses the entry at index in the most recently shown framework AlertDialog's list, so
     * pick(1) takes the second entry; it must follow the tap that opened that dialog.
     */
    private fun pick(index: Int) {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).listView.performItemClick(null, index, 0)
        idle()
    }

    /** Hands the fragment the Drive client that sign-in would, pointed at the stand-in. */
    private fun signedIn(f: SettingsPreferencesActivity.SettingsFragment, root: String, network: HttpRequestInitializer? = null): Drive {
        // The network initializer runs before each request, so a test can make chosen requests
        // throw; the root URL sends the client's Drive calls to the given server.
        val drive = Drive.Builder(NetHttpTransport(), GsonFactory(), network).setRootUrl(root).build()
        // Reflection replaces the private driveHelper, so backupToDrive and restoreFromDrive use
        // this client without a real sign-in; calling signedIn again swaps the client partway
        // through a test.
        f.javaClass.getDeclaredField("driveHelper").apply { isAccessible = true }.set(f, DriveBackup(drive))
        return drive
    }

    /** Lets the looper and the background threads run until the condition holds (20 s at most). */
    private fun until(condition: () -> Boolean) {
        // Checks the condition up to 100 times and runs 200 ms only while it is false, so a
        // condition that already holds costs nothing; it never fails by itself, so callers assert
        // afterwards.
        for (i in 0 until 100) if (!condition()) TestSupport.runFor(200)
    }

    private fun untilToast(): String? {
        // Clearing first stops an older toast from ending the wait; the result is null if no toast
        // appears within the limit.
        ShadowToast.reset()
        until { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Flattens the view tree depth first, each view before its children, so a test can search
     * every descendant of a decor view.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Play services' error dialog on the scanner is a framework one; the rating dialog is AppCompat's. */
    private fun ratingDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>().filter { it.isShowing }

    @Test
    fun chosenSoundIsStoredAsItsRawIdAndNamed() {
        TestSupport.freshApp()
        // Every data source the shadow MediaPlayer sees reports a 100 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val key = app.getString(R.string.key_sound_new_ringtone)
        var a = openSettings()
        // With nothing stored, the sound preference's summary is the silent label.
        assertEquals(app.getString(R.string.pref_ringtone_silent), fragment(a).findPreference(key).summary)
        tap(a, key)
        // The second entry stores its raw resource id under selected_sound_id and puts its name in
        // the summary.
        pick(1)
        assertEquals(R.raw.beep_1, prefs.getInt("selected_sound_id", 0))
        assertEquals("Sound: Low beep", fragment(a).findPreference(key).summary)
        // A stored sound that is none of the app's own asks for a choice and keeps the chosen id.
        prefs.edit().putString(key, "android.resource://${app.packageName}/raw/gone").commit()
        a = openSettings()
        assertEquals(app.getString(R.string.summary_choose_ringtone), fragment(a).findPreference(key).summary)
        assertEquals(R.raw.beep_1, prefs.getInt("selected_sound_id", 0))
    }

    @Test
    fun vibrateSwitchMakesTheScanVibrate() {
        TestSupport.freshApp()
        // Tapping the vibrate row switches it on, and the 250 ms vibration asserted below depends
        // on that.
        tap(openSettings(), "vibrate")
        val dir = File(app.cacheDir, "camera")
        TestSupport.codeImage(dir, "code", "vibrate")
        // The camera reads frames from the directory named by this system property, so the scanner
        // sees the code image; finally clears it so later tests do not inherit it.
        System.setProperty(CameraSource.CAMERA_DIR_PROPERTY, dir.path)
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            TestSupport.runFor(1000)
        } finally {
            System.clearProperty(CameraSource.CAMERA_DIR_PROPERTY)
        }
        // The shadow Vibrator records the length of the last vibration.
        assertEquals(250L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun versionFeedbackLanguageAndHome() {
        TestSupport.freshApp()
        val a = openSettings()
        // The version summary is the version text followed by " - pro".
        assertEquals("2.0.16 - pro", fragment(a).findPreference("key_app_version").summary)
        tap(a, app.getString(R.string.key_send_feedback))
        // The started intent carries the mail intent in EXTRA_INTENT; its body includes device
        // details such as Build.MODEL.
        val mail = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Device Model: ${Build.MODEL}"))
        tap(a, "app_language")
        // The second language entry restarts the app at SplashActivity and finishes the settings
        // screen.
        pick(1)
        val restart = shadowOf(a).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        assertTrue(a.isFinishing)
        val locale = Locale.getDefault()
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java, restart).create().get()
            // The restarted splash screen runs in German, the language at index 1; finally resets
            // the JVM default locale to whatever it was before the splash set it.
            assertEquals("de", splash.resources.configuration.locales[0].language)
        } finally {
            Locale.setDefault(locale)
        }
        val other = openSettings()
        // The toolbar's home item finishes the screen.
        shadowOf(other).clickMenuItem(android.R.id.home)
        assertTrue(other.isFinishing)
    }

    @Test
    fun backupThenRestoreBringsTheDatabaseBackAndRebuildsMissingImages() {
        TestSupport.freshApp()
        val server = DriveServerStandIn()
        try {
            val a = openSettings()
            tap(a, "key_backup_drive")
            // Tapping backup with no Drive client starts Google sign-in for a result; clearing the
            // started activities leaves later checks to see only new intents.
            assertEquals(SignInHubActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
            shadowOf(a).clearNextStartedActivities()
            val f = fragment(a)
            // The server starts empty, so the restore finds no backup, shows a toast and restarts
            // nothing.
            val drive = signedIn(f, server.start())
            f.restoreFromDrive()
            assertEquals(app.getString(R.string.lbl_backup_not_found), untilToast())
            assertNull(shadowOf(a).nextStartedActivity)
            val connectivity = a.getSystemService(ConnectivityManager::class.java)
            val online = connectivity.activeNetworkInfo
            // With no active network the backup stops with the connection toast, which is already
            // set without waiting, and it uploads nothing even after 500 ms.
            shadowOf(connectivity).setActiveNetworkInfo(null)
            f.backupToDrive()
            assertEquals(app.getString(R.string.lbl_internet_connection), ShadowToast.getTextOfLatestToast())
            TestSupport.runFor(500)
            assertTrue(drive.files().list().execute().files.isEmpty())
            shadowOf(connectivity).setActiveNetworkInfo(online)

            val dao = QrCodeResultDao()
            // Both rows name an image, but only kept.png is written, so lost.png is absent when
            // the restore runs.
            dao.add(QrCodeResult(null, "QR_CODE", Date(), "kept.png", "kept", 0, 0))
            dao.add(QrCodeResult(null, "QR_CODE", Date(), "lost.png", "lost", 0, 0))
            val kept = ScanUtils.getImageFile(app, "kept.png").apply { writeText("kept") }
            val lost = ScanUtils.getImageFile(app, "lost.png")
            f.backupToDrive()
            assertEquals(app.getString(R.string.lbl_backup_sucess), untilToast())
            val database = File(DatabaseHelper.instance.writableDatabase.path)
            // The database file's bytes at backup time, compared byte for byte after the restore.
            val backedUp = database.readBytes()
            // Emptying the table means rows seen after the restore can only have come from the
            // downloaded file.
            dao.removeAll()
            f.restoreFromDrive()
            assertEquals(app.getString(R.string.lbl_restore_cuess), untilToast())
            assertArrayEquals(backedUp, database.readBytes())
            // The rows written just before the backup come back, and the app reads them at once.
            assertEquals(listOf("kept", "lost"), QrCodeResultDao().queryForAll().map { it.rowdata })
            // A successful restore restarts the app through an intent with isFromBackup set to
            // true.
            val restart = shadowOf(a).nextStartedActivity
            assertTrue(restart.getBooleanExtra("isFromBackup", false))
            // accept_tc is set the same way the terms screen sets it when the user accepts.
            prefs.edit().putBoolean("accept_tc", true).commit()
            val splash = Robolectric.buildActivity(SplashActivity::class.java, restart).setup().get()
            // The splash screen rebuilds the missing lost.png and leaves the existing kept.png as
            // it was.
            until { lost.exists() }
            assertTrue(lost.exists())
            assertEquals("kept", kept.readText())
            // After 4.5 s the splash screen has moved on to MainActivity and set the isFromBackup
            // preference to false.
            TestSupport.runFor(4500)
            assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
            assertFalse(prefs.getBoolean("isFromBackup", true))
        } finally {
            server.stop()
        }
    }

    @Test
    fun failedBackupOrRestoreSaysSoAndKeepsTheLocalDatabase() {
        TestSupport.freshApp()
        val server = DriveServerStandIn()
        try {
            val c = Robolectric.buildActivity(SettingsPreferencesActivity::class.java).setup()
            val f = fragment(c.get())
            val root = server.start()
            signedIn(f, root)
            QrCodeResultDao().add(QrCodeResult(null, "QR_CODE", Date(), "kept.png", "kept", 0, 0))
            f.backupToDrive()
            assertEquals(app.getString(R.string.lbl_backup_sucess), untilToast())
            // The connection drops while the backup downloads.
            signedIn(f, root, HttpRequestInitializer { if (it.url.build().contains("alt=media")) throw IOException("connection lost") })
            // Only requests whose URL has alt=media, the file content download, throw, so the
            // backup is found but its bytes never arrive: the error toast shows, no restart starts
            // and the local row stays.
            f.restoreFromDrive()
            assertEquals(app.getString(R.string.imagepicker_error_unknown), untilToast())
            assertNull(shadowOf(c.get()).nextStartedActivity)
            assertEquals(listOf("kept"), QrCodeResultDao().queryForAll().map { it.rowdata })
            // With the server stopped, the backup request fails and shows the same generic error.
            server.stop()
            f.backupToDrive()
            assertEquals(app.getString(R.string.imagepicker_error_unknown), untilToast())
            // A backup that ends after the screen is gone shows nothing.
            val drive = signedIn(f, server.start())
            // File ids before the late backup; the wait below ends once the upload changes this
            // list.
            val before = drive.files().list().execute().files.map { it.id }
            f.backupToDrive()
            // The activity is destroyed while the upload is still running.
            c.pause().stop().destroy()
            until { drive.files().list().execute().files.map { it.id } != before }
            // Running 500 ms more lets any callback that arrives late run against the destroyed
            // screen.
            TestSupport.runFor(500)
        } finally {
            server.stop()
        }
    }

    @Test
    fun ratingDialogLaterResetsTheCountAndRatingEndsIt() {
        TestSupport.freshApp()
        val dao = QrCodeResultDao()
        dao.add(QrCodeResult(null, "QR_CODE", Date(), "rate.png", "rate", 0, 0))
        // An open count of 3 and one stored scan let the next MainActivity resume show the rating
        // dialog.
        prefs.edit().putInt("rating_user_open_count_new", 3).commit()
        val show = Intent(app, ShowMessageActivity::class.java).putExtra("id", dao.queryForAll().last().id)
        Robolectric.buildActivity(ShowMessageActivity::class.java, show).setup()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Pausing and resuming the same MainActivity counts as reopening the app; 1.5 s gives the
        // dialog time to appear.
        val reopen = { main.pause().resume(); TestSupport.runFor(1500) }
        TestSupport.runFor(1500)
        // The positive button resets the open count to 0, so the next reopen shows no dialog.
        ratingDialogs().single().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, prefs.getInt("rating_user_open_count_new", -1))
        reopen()
        assertTrue(ratingDialogs().isEmpty())
        // Setting the count to 4 brings the dialog back.
        prefs.edit().putInt("rating_user_open_count_new", 4).commit()
        reopen()
        val stars = views(ratingDialogs().single().window!!.decorView).first { it is RatingBar }
        // A right-arrow key press on the RatingBar raises the rating by one step; that stores
        // rating_user_submitted, and no dialog shows after that.
        stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        idle()
        assertTrue(prefs.getBoolean("rating_user_submitted", false))
        reopen()
        assertTrue(ratingDialogs().isEmpty())
    }

    @Test
    fun downloadedUpdateOffersItsInstall() {
        TestSupport.freshApp()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The state reports installStatus 11 with all of its bytes downloaded; after 500 ms the
        // activity shows a view with the in-app-ready text.
        main.onStateUpdate(object : InstallState() {
            override fun installStatus() = 11
            override fun installErrorCode() = 0
            override fun bytesDownloaded() = 1L
            override fun totalBytesToDownload() = 1L
            override fun packageName(): String = app.packageName
        })
        TestSupport.runFor(500)
        assertTrue(views(main.window.decorView).any { it is TextView && it.text == main.getString(R.string.lbl_in_app_ready) })
    }

    @Test
    fun privacyPolicyAcceptOpensTheScannerAndDeclineCloses() {
        TestSupport.freshApp()
        val tc = Robolectric.buildActivity(TCActivity::class.java).setup().get()
        // The terms screen loads the privacy policy page into its WebView.
        assertEquals("https://policy-pages.example/index/privacy-policy", shadowOf(tc.findViewById<WebView>(ViewIds.webView)).lastLoadedUrl)
        tc.findViewById<Button>(ViewIds.btnAccept).performClick()
        assertTrue(prefs.getBoolean("accept_tc", false))
        assertEquals(MainActivity::class.java.name, shadowOf(tc).nextStartedActivity.component!!.className)
        assertTrue(tc.isFinishing)
        // Clearing the prefs removes accept_tc, so the second terms screen starts unaccepted;
        // declining finishes it without starting anything or storing acceptance.
        prefs.edit().clear().commit()
        val declined = Robolectric.buildActivity(TCActivity::class.java).setup().get()
        declined.findViewById<Button>(ViewIds.btnDecline).performClick()
        assertTrue(declined.isFinishing)
        assertNull(shadowOf(declined).nextStartedActivity)
        assertFalse(prefs.getBoolean("accept_tc", false))
    }
}
