/*
 * Covers HistoryActivity's two tabs and MultiBarcodeActivity, using records written straight into
 * QrCodeResultDao by store so each test sets their order, age, created flag and image flag. Lists
 * are read back by title from bound view holders. Swipes go through the screen's ItemTouchHelper
 * callback, undo goes through the snackbar action, and deletion happens only once the snackbar's
 * time has passed. Exports are checked by opening the written .xls with Apache POI, either through
 * the notification's FileProvider link or from the images folder. waitFor polls background results
 * up to 400 times at 25 ms, about 10 s, idling the main looper between tries.
 */
package com.evrivex.scannerapp.history

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.evrivex.scannerapp.TestSupport
import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.createcode.CreateCodeActivity
import com.evrivex.scannerapp.home.MultiBarcodeActivity
import com.evrivex.scannerapp.pojo.QrCodeResult
import com.evrivex.scannerapp.pojo.QrCodeResultDao
import com.evrivex.scannerapp.pro.R
import com.evrivex.scannerapp.showcode.ShowMessageActivity
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Date

/** History tabs and multi-scan results: list, open, swipe with undo, empty view, Excel export, e-mail. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new DAO on each use, the same way the test code creates it everywhere.
     */
    private val dao get() = QrCodeResultDao()

    /** Stores a record as a scan does: encoded, then added. */
    private fun store(data: String, minutesAgo: Long, created: Int = 0, image: Int = 0): Int {
        // The date lies minutesAgo in the past, which gives the newest-first order checked below.
        // image is passed in two places; records with 1 appear in the multi-scan list, and created
        // = 1 puts a record in the created tab.
        val r = QrCodeResult(null, "QR_CODE", Date(System.currentTimeMillis() - minutesAgo * 60_000), "$minutesAgo.png", data, image, image, created)
        // titles reads tvTitle, so the title is set to the same text.
        r.result = data; r.title = data; r.type = "TEXT"
        // Encoded before adding, as a scan does, so the screens' decoding is exercised on every
        // read.
        dao.add(ScanUtils.encodeResult(r))
        // add fills in the id.
        return r.id!!
    }

    /**
     * Advances the main looper's clock by 500 ms and runs whatever becomes due.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun waitFor(done: () -> Boolean) {
        // Returns as soon as done holds. After 400 failed tries, about 10 s, the test fails.
        repeat(400) { if (done()) return; Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
        fail("timed out")
    }

    private fun history() = Robolectric.buildActivity(HistoryActivity::class.java).setup().get().also { settle() }

    private fun tab(a: HistoryActivity, type: Int): View =
        a.supportFragmentManager.fragments.filterIsInstance<HistoryFragment>().first { it.type == type }.requireView()

    /**
     * Every row must already be bound, which holds for these short lists.
     */
    private fun titles(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).map {
        rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvTitle).text.toString()
    }

    /** Swipes a row left through the ItemTouchHelper the screen attached. */
    private fun swipe(rv: RecyclerView, position: Int) {
        // single fails unless the screen attached exactly one ItemTouchHelper.
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // The callback is held in a private field, so it is read by reflection.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper)
        (callback as ItemTouchHelper.Callback).onSwiped(rv.findViewHolderForAdapterPosition(position)!!, ItemTouchHelper.LEFT)
        settle()
    }

    /**
     * Screens show either a framework or an AppCompat AlertDialog, so both kinds are handled.
     */
    private fun confirm() = when (val d = ShadowDialog.getLatestDialog()) {
        is AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE)
        else -> (d as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
    }.performClick()

    /** Runs the main looper's tasks one at a time until the confirmed export shows its progress. */
    private fun untilExporting() {
        // Running one task at a time stops the test right when the progress dialog shows, before
        // the export can finish. It keeps looping if the dialog never appears.
        while ((ShadowDialog.getLatestDialog() as? ProgressDialog)?.isShowing != true) shadowOf(Looper.getMainLooper()).runOneTask()
    }

    /**
     * Every cell is read as a string, so a numeric cell would throw.
     */
    private fun sheetRows(file: File) = HSSFWorkbook(file.inputStream()).getSheetAt(0).map { row -> row.map { it.stringCellValue } }

    @Test
    fun historyTabsNewestFirstOpenSwipeUndoAndDelete() {
        TestSupport.freshApp()
        val old = store("old scan", 10)
        val new = store("new scan", 5)
        store("made code", 1, created = 1)
        val a = history()
        val scanned = tab(a, 0).findViewById<RecyclerView>(R.id.rvList)
        // The scanned tab lists newest first and leaves out the created record.
        assertEquals(listOf("new scan", "old scan"), titles(scanned))
        assertEquals(listOf("made code"), titles(tab(a, 1).findViewById(R.id.rvList)))
        // Turning the screen rebuilds each tab with its own list.
        val turned = Robolectric.buildActivity(HistoryActivity::class.java).setup().recreate().get().also { settle() }
        assertEquals(listOf("made code"), titles(tab(turned, 1).findViewById(R.id.rvList)))

        // A swipe removes the row from the list at once, and the snackbar's undo puts it back in
        // place.
        swipe(scanned, 0)
        assertEquals(listOf("old scan"), titles(scanned))
        a.findViewById<View>(R.id.snackbar_action).performClick()
        settle()
        assertEquals(listOf("new scan", "old scan"), titles(scanned))

        // Without undo, the row stays in the database until the snackbar's time runs out. 4000 ms
        // covers that time, after which only the swiped record is gone.
        swipe(scanned, 0)
        assertNotNull(dao.queryForId(new))
        TestSupport.runFor(4000)
        assertNull(dao.queryForId(new))
        assertNotNull(dao.queryForId(old))

        // The tap comes last: its shared-element start leaves this window's later layouts pending here.
        scanned.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(ShowMessageActivity::class.java.name, open.component!!.className)
        // The first row is now the old scan.
        assertEquals(old, open.getIntExtra("id", 0))
    }

    @Test
    fun emptyTabsShowTheirTextAndCreatedOpensCreateScreen() {
        TestSupport.freshApp()
        val a = history()
        val scanned = tab(a, 0)
        val created = tab(a, 1)
        assertEquals(a.getString(R.string.lbl_no_data), scanned.findViewById<TextView>(R.id.tvNoData).text)
        assertEquals(View.VISIBLE, scanned.findViewById<View>(R.id.llNoData).visibility)
        // The export button is hidden when there is nothing to export.
        assertEquals(View.GONE, scanned.findViewById<View>(R.id.fabExport).visibility)
        assertEquals(a.getString(R.string.lbl_no_data_create), created.findViewById<TextView>(R.id.tvNoData).text)

        // This button shows the hint layout. The first tap on the empty view only hides the hint
        // and starts nothing, and the second tap starts the create screen and finishes history.
        a.findViewById<View>(R.id.ibLRight1).performClick()
        assertEquals(View.VISIBLE, a.getHintLayout().visibility)
        created.findViewById<View>(R.id.llNoData).performClick()
        assertEquals(View.GONE, a.getHintLayout().visibility)
        assertNull(shadowOf(a).nextStartedActivity)
        created.findViewById<View>(R.id.llNoData).performClick()
        assertEquals(CreateCodeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun historyExportAfterPermissionWritesSheetOpenedThroughFileProvider() {
        TestSupport.freshApp()
        // These texts hold '%', '+', ':' and a space, so the sheet shows whether the encoding that
        // store applied is undone.
        store("Save 50% now", 15)
        store("tel:+4930123456", 10)
        store("https://example.com/a b", 5)
        val scans = listOf("https://example.com/a b", "tel:+4930123456", "Save 50% now")
        // Storage is denied so that the export has to ask for it first.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val c = Robolectric.buildActivity(HistoryActivity::class.java).setup()
        val a = c.get().also { settle() }
        // A swipe and its undo bind every row again: each still reads as it was scanned.
        val scanned = tab(a, 0).findViewById<RecyclerView>(R.id.rvList)
        swipe(scanned, 0)
        a.findViewById<View>(R.id.snackbar_action).performClick()
        settle()
        assertEquals(scans, titles(scanned))
        tab(a, 0).findViewById<View>(R.id.fabExport).performClick()
        val asked = shadowOf(a).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // An IntArray of zeros reports every permission as PERMISSION_GRANTED, whose value is 0.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        // Confirms the export dialog.
        confirm()

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { notifications.allNotifications.isNotEmpty() }
        // The notification's content intent opens the sheet, and savedIntent exposes the intent
        // inside it.
        val open = shadowOf(notifications.allNotifications[0].contentIntent).savedIntent
        assertEquals("application/vnd.ms-excel", open.type)
        assertEquals("com.evrivex.scannerapp.pro.provider", open.data!!.authority)
        val sheet = app.contentResolver.openInputStream(open.data!!)!!.use { HSSFWorkbook(it) }.getSheet("scanned_results")
        val rows = sheet.map { row -> row.map { it.stringCellValue } }
        // The first row is the header. The data rows follow newest first, with the formatted and
        // raw columns both holding the decoded text.
        assertEquals(listOf("TYPE", "CREATED AT", "FORMATED DATA", "RAW DATA"), rows[0])
        assertEquals(scans, rows.drop(1).map { it[2] })
        assertEquals(scans, rows.drop(1).map { it[3] })

        // Leaving while the sheet is written still says where it went.
        tab(a, 0).findViewById<View>(R.id.fabExport).performClick()
        // Reset so that only a toast from this second export counts.
        ShadowToast.reset()
        confirm()
        untilExporting()
        // The screen is destroyed while the sheet is still being written, and the toast must still
        // arrive afterwards.
        c.pause().stop().destroy()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun imageMultiScanListOpenSwipeUndoEmailAndLeaveAsSingles() {
        TestSupport.freshApp()
        val url = "https://a.example/x?q=1"
        // The same URL as a single record and again as a multi-scan record, which sets up the
        // leftover handling checked at the end.
        val single = store(url, 30)
        val dup = store(url, 20, image = 1)
        val two = store("two", 10, image = 1)
        val saving = "Save 50% now, tel:+4930123456"
        val three = store(saving, 5, image = 1)
        // Opened with "type" 2, this list shows only the records stored with image = 1, newest
        // first.
        val c = Robolectric.buildActivity(MultiBarcodeActivity::class.java,
            Intent(app, MultiBarcodeActivity::class.java).putExtra("type", 2)).setup()
        val a = c.get()
        settle()
        val rv = a.findViewById<RecyclerView>(R.id.rvList)
        assertEquals(listOf(saving, "two", url), titles(rv))

        swipe(rv, 0)
        a.findViewById<View>(R.id.snackbar_action).performClick()
        settle()
        assertEquals(listOf(saving, "two", url), titles(rv))
        // Row 1 is "two". Once the snackbar's time has passed it is deleted.
        swipe(rv, 1)
        TestSupport.runFor(4000)
        assertNull(dao.queryForId(two))

        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        // A mail app is registered so the e-mail intent has something to resolve to.
        shadowOf(app.packageManager).addResolveInfoForIntent(mail,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Mail" } })
        a.findViewById<View>(R.id.emailFab).performClick()
        val sent = shadowOf(a).nextStartedActivity
        assertEquals("mailto:", sent.dataString)
        val body = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        // Each remaining code is followed by a newline in the body, and the deleted one is absent.
        assertTrue(body.contains("$saving\n") && body.contains("$url\n") && !body.contains("two\n"))

        // Tapped last, as in the history test.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The tap opens the newest record, three.
        assertEquals(three, shadowOf(a).nextStartedActivity.getIntExtra("id", 0))

        c.pause().stop().destroy()
        // Leaving the screen turns the leftovers into singles. A new code stays with isMultiScan
        // 0, the copy of a URL already stored as a single is deleted, and the existing single is
        // kept.
        assertEquals(0, dao.queryForId(three).isMultiScan)
        assertNull(dao.queryForId(dup))
        assertNotNull(dao.queryForId(single))
    }

    @Test
    fun multiScanExportWritesSheetOrShowsError() {
        TestSupport.freshApp()
        store("one", 10, image = 1)
        store("two", 5, image = 1)
        val c = Robolectric.buildActivity(MultiBarcodeActivity::class.java).setup()
        val a = c.get()
        settle()
        // The folder the multi-scan export writes into.
        val dir = ScanUtils.getImageFile(a, "")
        a.findViewById<View>(R.id.exportFab).performClick()
        confirm()
        // Waits until a sheet exists and the progress dialog has closed.
        waitFor { dir.listFiles { f -> f.extension == "xls" }!!.isNotEmpty() && !a.progressDialog.isShowing }
        val rows = sheetRows(dir.listFiles { f -> f.extension == "xls" }!!.single())
        // Column 3 holds the raw data, newest first.
        assertEquals(listOf("two", "one"), rows.drop(1).map { it[3] })

        // Replacing the folder with a plain file of the same name makes the next export fail, so
        // the screen shows its error dialog.
        dir.deleteRecursively()
        dir.writeText("")
        a.findViewById<View>(R.id.exportFab).performClick()
        confirm()
        // The error arrives as an AppCompat dialog once the background export gives up.
        waitFor { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
        val error = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(a.getString(R.string.alt_issue_exporting), error.text.toString())
        // Leaving while the sheet is written shows no dialog on the screen that is gone.
        a.findViewById<View>(R.id.exportFab).performClick()
        confirm()
        // Destroys the screen as soon as the export shows its progress.
        untilExporting()
        c.pause().stop().destroy()
        // Cleared so that only a dialog shown after the screen is gone would be found.
        ShadowDialog.reset()
        repeat(400) { if (!a.handler.hasMessages(1)) Thread.sleep(25) }
        settle()
        assertNull(ShadowDialog.getLatestDialog())
        // Removes the plain file left in the folder's place.
        dir.delete()
    }
}
