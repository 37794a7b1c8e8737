/*
 * Drives the scanner screen under Robolectric, with the camera reading code images from a
 * temporary folder named by the "codedetector.camera.dir" system property. It then checks what
 * each scan leaves behind: the rows in QrCodeResultDao, the screen started next, the clipboard and
 * vibration, and the multi-scan counter. Each test first calls TestSupport.freshApp, writes its
 * codes with camera, and only then starts MainActivity through scanner. scanner runs the looper
 * for 600 ms so that the scan's delayed and background steps finish before any assertion.
 */
package com.evrivex.scannerapp

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Vibrator
import android.preference.PreferenceManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrivex.scannerapp.barcode.PermissionHelper
import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.history.HistoryActivity
import com.evrivex.scannerapp.home.MultiBarcodeActivity
import com.evrivex.scannerapp.home.NavigationAdapter
import com.evrivex.scannerapp.pojo.QrCodeResultDao
import com.evrivex.scannerapp.showcode.ShowMessageActivity
import com.google.zxing.BarcodeFormat
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The scanner screen: live single scan and multi-scan through the camera stand-in, its settings, deep links and drawer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerTest {
    /**
     * TemporaryFolder gives each test its own folders and deletes them afterwards, so camera
     * folders never carry over between tests.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Read on every use, so it is always the Application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The scanner stores this value after passing it through ScanUtils.encodeUrl, so the
     * assertions compare rowdata against the encoded form and not the raw string.
     */
    private val url = "https://example.com/scanner?a=1"
    private val ean = "5901234123457"

    /**
     * Running both before and after each test means a test that fails midway still leaves no
     * folder behind for the next test's scanner to read.
     */
    @Before @After fun clearCamera() { System.clearProperty("codedetector.camera.dir") }

    /** Points the camera at a new folder holding the given codes (one image each) and returns the folder. */
    private fun camera(vararg codes: Pair<String, BarcodeFormat>): File {
        // Each code gets its own image named by its index ("0.png", "1.png", ...), so a test can
        // later add "1" and "2" to the same folder to extend what the camera sees.
        val dir = tmp.newFolder()
        codes.forEachIndexed { i, (text, format) -> TestSupport.codeImage(dir, "$i", text, format) }
        System.setProperty("codedetector.camera.dir", dir.path)
        return dir
    }

    /**
     * With a null intent the activity starts as a normal launch. setup runs create, start and
     * resume, and the returned controller lets tests pause, resume or destroy the screen later.
     */
    private fun scanner(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { TestSupport.runFor(600) }

    @Test fun singleScanStoresTheCodeWithItsImageAndOpensItsResult() {
        TestSupport.freshApp()
        camera(url to BarcodeFormat.QR_CODE)
        val main = scanner().get()
        // single fails if the scan stored no row or more than one.
        val stored = QrCodeResultDao().queryForAll().single()
        assertEquals(ScanUtils.encodeUrl(url), stored.rowdata)
        // A value of 0 marks a record made by a single scan, as opposed to the multi-scan list.
        assertEquals(0, stored.isMultiScan)
        // getTargetFile resolves the stored image name to a file; a length above zero shows the
        // scanned frame was actually written.
        assertTrue(main.getTargetFile(stored.imageName).length() > 0)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ShowMessageActivity::class.java.name, next.component!!.className)
        // The default of -1 can never match a stored id, so a missing "id" extra fails the check.
        assertEquals(stored.id, next.getIntExtra("id", -1))
        // The camera starts once (each start shows the missing Play services dialog here).
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test fun aDenialLeavesTheCameraOffUntilThePermissionsAreHeldAndADestroyedScannerIsLetGo() {
        TestSupport.freshApp()
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Denied before the screen starts, so its first resume has to ask for them.
        shadowOf(app).denyPermissions(*permissions)
        camera(url to BarcodeFormat.QR_CODE)
        val controller = scanner()
        val main = controller.get()
        // Asks the app's own PermissionHelper, so the check goes through the same path the screen
        // uses.
        assertFalse(PermissionHelper(main).checkPermissions(permissions))
        // In the permission dialog the user allows storage and turns the camera down for good:
        // the screen asks no more.
        val dialog = shadowOf(main).nextStartedActivityForResult.intent
        // Pausing before the result arrives matches a real permission dialog, which covers the
        // screen until it closes.
        controller.pause()
        shadowOf(app).grantPermissions(permissions[1], permissions[2])
        // Mimics the system permission dialog's reply: a names array and a results array in
        // matching order, with the camera denied and both storage permissions granted.
        shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)))
        controller.resume()
        TestSupport.runFor(600)
        // Null means no second permission request followed the denial.
        assertNull(shadowOf(main).nextStartedActivityForResult)
        shadowOf(main).clearNextStartedActivities()

        // Allowed later in the app's settings, the camera starts on the way back.
        shadowOf(app).grantPermissions(permissions[0])
        // A pause followed by a resume is how returning from the app's settings reaches the
        // screen.
        controller.pause().resume()
        TestSupport.runFor(600)
        assertEquals(ShowMessageActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // After destroy, the bus must no longer hold the activity either as a subscriber or as a
        // sticky event keyed by MainActivity, so nothing keeps the finished screen alive.
        controller.pause().stop().destroy()
        assertFalse(EventBus.getDefault().isRegistered(main))
        assertNull(EventBus.getDefault().getStickyEvent(MainActivity::class.java))
    }

    @Test fun aCodeScannedAgainIsNotStoredAgainAndOpensTheStoredRecord() {
        TestSupport.freshApp()
        camera(url to BarcodeFormat.QR_CODE)
        // Two separate scanner screens read the same folder, so the second one scans a code that
        // is already stored.
        val first = shadowOf(scanner().get()).nextStartedActivity.getIntExtra("id", -1)
        val again = shadowOf(scanner().get()).nextStartedActivity.getIntExtra("id", -1)
        // Still only one row, and the second screen opened that row's id.
        assertEquals(1, QrCodeResultDao().queryForAll().size)
        assertEquals(first, again)
    }

    @Test fun theSettingsSwitchesDecideWhetherAScanCopiesAndVibrates() {
        TestSupport.freshApp()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // written where the settings screen's switches write them
        val settings = PreferenceManager.getDefaultSharedPreferences(app)
        // commit writes synchronously, unlike apply, so both values are in place before the
        // scanner reads them at start.
        settings.edit().putBoolean("copy_to_clipboard", false).putBoolean("vibrate", false).commit()
        camera(url to BarcodeFormat.QR_CODE)
        scanner()
        assertFalse(clipboard.hasPrimaryClip())
        // Zero milliseconds means the vibrator was never called.
        assertEquals(0L, vibrator.milliseconds)

        settings.edit().putBoolean("copy_to_clipboard", true).putBoolean("vibrate", true).commit()
        // A different code, so that the second scan is not matched against the stored URL.
        camera(ean to BarcodeFormat.EAN_13)
        scanner()
        assertEquals(ean, clipboard.primaryClip!!.getItemAt(0).text)
        // 250 ms is the length of the vibration a scan triggers.
        assertEquals(250L, vibrator.milliseconds)
    }

    @Test fun multiScanStoresEachNewCodeOnceCountsItAndLeftoversBecomeHistory() {
        TestSupport.freshApp()
        val dir = camera(url to BarcodeFormat.QR_CODE)
        val controller = scanner()
        val main = controller.get()
        // Turns on multi-scan; the URL had already been stored as a single scan when the screen
        // started.
        main.findViewById<SwitchCompat>(ViewIds.swMultiple).performClick()
        // the camera now shows the URL (already in history), an EAN-13 and the URL again
        TestSupport.codeImage(dir, "1", ean, BarcodeFormat.EAN_13)
        TestSupport.codeImage(dir, "2", url)
        // A pause and resume restarts the camera, so it reads the folder again with all three
        // images.
        controller.pause().resume()
        // A longer wait than scanner's 600 ms, because three images are now decoded.
        TestSupport.runFor(800)

        val multi = QrCodeResultDao().queryForMultipleScan()
        // Three images give two rows. The URL is recorded once even though it appears twice and is
        // already in history, and the EAN follows it in scan order.
        assertEquals(listOf(ScanUtils.encodeUrl(url), ean), multi.map { it.rowdata })
        // Each multi-scan record keeps its own image file.
        assertNotEquals(multi[0].imageName, multi[1].imageName)
        // The badge counts the distinct codes in the multi-scan list: 2 here.
        assertEquals("2", main.findViewById<TextView>(ViewIds.barcodeCountBadge).text.toString())
        val count = main.findViewById<FrameLayout>(ViewIds.flCount)
        assertEquals(View.VISIBLE, count.visibility)
        shadowOf(main).clearNextStartedActivities()
        // Tapping the counter opens the multi-scan list.
        count.performClick()
        assertEquals(MultiBarcodeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // the next scanner screen keeps the new code as a single record and drops the known one
        System.clearProperty("codedetector.camera.dir")
        val next = scanner().get()
        // After leftover handling, the URL still has one row and the EAN is kept as an ordinary
        // record, giving two rows in all.
        assertEquals(listOf(ScanUtils.encodeUrl(url), ean), QrCodeResultDao().queryForAll().map { it.rowdata })
        assertTrue(QrCodeResultDao().queryForMultipleScan().isEmpty())
        // No multi-scan records are left, so the badge goes back to "0".
        assertEquals("0", next.findViewById<TextView>(ViewIds.barcodeCountBadge).text.toString())
    }

    @Test fun deepLinkOpensItsScreenOnceReadyAndRatingFallsBackToTheWebPage() {
        TestSupport.freshApp()
        // The deep link is handled only after scanner's 600 ms run, and it starts HistoryActivity.
        val main = scanner(Intent(Intent.ACTION_VIEW, Uri.parse("scannerapp://history"))).get()
        assertEquals(HistoryActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // no store app: only a browser handles the rating link
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${app.packageName}"))
        // A resolver is registered for the web intent only, so nothing can handle the store link.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
        // nothing resolves, so the store intent fails and only the web fallback can start.
        shadowOf(app).checkActivities(true)
        val drawer = main.findViewById<RecyclerView>(ViewIds.rvNavDrawer).adapter as NavigationAdapter
        // The test treats the drawer item at position 6 as the rating item and clicks it through
        // the adapter's listener.
        drawer.clickDrawerListener!!.onItemClick(6, main.window.decorView)
        // Only the Uri is compared, because the fallback's intent need not be the same object as
        // web.
        assertEquals(web.data, shadowOf(main).nextStartedActivity.data)
    }
}
