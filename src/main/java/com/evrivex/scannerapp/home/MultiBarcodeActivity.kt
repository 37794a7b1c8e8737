/*
 * Shows the stored results of a multi-barcode or image scan session in a swipeable list and lets
 * the user open, delete, undo, email or export them to a spreadsheet. onCreate reads the launch
 * extras to choose which DAO query fills the list, then setupResultList decodes and sorts those
 * rows and wires the adapter, swipe helper and buttons. Swipe deletions stay in a pending list
 * until their snackbar is dismissed, and only then are removed through the DAO. Export runs on a
 * worker thread and reports back through the main-looper handler. When an image-scan session ends,
 * onDestroy moves its rows into regular records.
 */
package com.evrivex.scannerapp.home

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evrivex.scannerapp.barcode.PermissionHelper
import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.barcode.ScanNotificationTask
import com.evrivex.scannerapp.barcode.SheetExporter
import com.evrivex.scannerapp.barcode.ViewClickListener
import com.evrivex.scannerapp.main.BarcodeResultActivity
import com.evrivex.scannerapp.pojo.QrCodeResult
import com.evrivex.scannerapp.pojo.QrCodeResultDao
import com.evrivex.scannerapp.pro.R
import com.evrivex.scannerapp.showcode.ShowMessageActivity
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_multi_barcode.*

import java.io.File

class MultiBarcodeActivity : BarcodeResultActivity() {
    /**
     * Null until setupResultList runs; every later use dereferences it with !!, so those calls
     * depend on that setup having happened first.
     */
    private var adapter: ScanResultAdapter? = null
    /**
     * The list the adapter displays; swipe removes from it and undo adds back, so it and the
     * adapter must change together.
     */
    private var results: MutableList<QrCodeResult>? = null
    /**
     * Pending deletions, used as a queue: undo takes the head back into results, and a snackbar
     * dismissal deletes the head from the database.
     */
    private var deletedResults: MutableList<QrCodeResult>? = null
    /**
     * True when the launch extras carry type 2; it selects the image-scan query and the conversion
     * in onDestroy.
     */
    private var multiScan = false
    /**
     * Holds the rows last read by saveMultiScanResults.
     */
    private var imageScanResults: List<QrCodeResult>? =
        null
    /**
     * Assigned only in exportToExcel, which is why onDestroy checks isInitialized before
     * dismissing it.
     */
    lateinit var progressDialog: ProgressDialog
    lateinit var excelIcon: Bitmap
    private val dao = QrCodeResultDao()


    /**
     * Runs on the main looper, so the worker thread in exportToExcel can report through it and the
     * dialog, toast and notification are touched on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    //region Setup
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // progressDialog is always set before the export thread starts, so it is initialized
            // whenever a message arrives here.
            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
            // A successful export carries its file path under this key; the failure path sends an
            // empty message whose data bundle is empty, so it falls to the else branch.
            if (msg != null && msg.data != null && msg.data.containsKey("EXCEL_PATH")) {
                val file = File(msg.data?.getString("EXCEL_PATH"))

                // excelIcon was decoded in exportToExcel before the thread started, so it is ready
                // to pass to the notification task.
                val task =
                    ScanNotificationTask(
                        this@MultiBarcodeActivity,
                        "EXCEL SHEET " + getString(R.string.msg_generate_sucess),
                        file.absolutePath,
                        true
                    )

                task.execute(excelIcon)
                val savedMessage: String = getString(R.string.msg_file_saved)
                val toast = Toast.makeText(
                    this@MultiBarcodeActivity,
                    "$savedMessage ${file.absolutePath}",
                    Toast.LENGTH_SHORT
                )
                toast.show()
            } else if (!isDestroyed) {
                // A screen left meanwhile shows no error dialog.
                val generatingProblem: String =
                    getString(R.string.alt_issue_exporting)
                showMessage(generatingProblem)
            }
        }
    }

    private fun exportToExcel() {
        // Dialog and icon are created before the thread starts, because the handler reads both as
        // soon as the thread reports back.
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Loading...")
        progressDialog.show()
        excelIcon = BitmapFactory.decodeResource(resources, R.drawable.icn_excel_notification)
        val sheetName = "scanned_results"
        val exportThread = Thread {
            // The export runs off the main thread; an empty path from the exporter is treated as
            // failure.
            val exportPath = SheetExporter(results!!, this).export(sheetName)
            if (exportPath.isNotEmpty()) {
                val msgBundle = Bundle()
                msgBundle.putString("EXCEL_PATH", exportPath)
                val msg = handler.obtainMessage()
                msg.data = msgBundle
                handler.sendMessage(msg)
            } else {
                // Sends what 1 with no data, which the handler turns into the error dialog.
                handler.sendEmptyMessage(1)
            }
        }
        exportThread.start()
    }

    private fun checkPermissionAndExport() {
        val permissionRequired = arrayOf(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // Both storage permissions are asked for together; export is offered only once they are
        // granted.
        runTimePermission.requestPermissions(
            permissionRequired,
            object : PermissionHelper.PermissionListener {
                // Denial does nothing, so the export button simply has no effect.
                override fun onPermissionsDenied() {
                }

                override fun onPermissionsGranted() {
                    // results is null only before setupResultList, so the dialog appears once the
                    // list is loaded.
                    if (results != null) {
                        // lateinit lets the button listeners below capture the dialog before
                        // builder.create() assigns it.
                        lateinit var dialog: AlertDialog
                        val builder = AlertDialog.Builder(this@MultiBarcodeActivity)
                        builder.setMessage(getString(R.string.lbl_scanned_history))

                        builder.setPositiveButton(
                            getString(R.string.btn_export),
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                    dialog.dismiss()
                                    exportToExcel()
                                }
                            })

                        builder.setNegativeButton(
                            getString(R.string.cancel),
                            DismissDialogListener({ dialog })
                        )
                        dialog = builder.create()
                        dialog.show()
                    }
                }

            })

    }

    private fun sendResultsByEmail() {
        var resultString = ""
        // Each result is followed by a separator line, so three results give six lines before the
        // footer.
        for (result in results!!) {
            resultString += result.result + "\n"
            resultString += "-------------------------------------------------\n"
        }
        resultString += "\n\n"
        resultString += "${getString(R.string.lbl_check_out)} ${getString(R.string.app_name)}\n"
        resultString += "https://play.google.com/store/apps/details?id=${applicationContext.packageName}"
        //send results by email
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:") // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, "") //email
        intent.putExtra(Intent.EXTRA_SUBJECT, "QR-Barcode - ") //subject
        intent.putExtra(Intent.EXTRA_TEXT, resultString) //Email body
        // Without a matching app the intent is not started and nothing is shown.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    private fun addSwipeDecoration() {
        // Paints red behind rows that move to close the gap after a deletion; the swipe callback
        // paints the swiped row itself.
        val swipeBackground = SwipeBackgroundDecoration()
        rvList.addItemDecoration(swipeBackground)
    }

    private fun setupSwipeToDelete() {
        // Drag directions are 0 and swipe is LEFT only, so rows can only be swiped left and never
        // reordered.
        val simpleItemTouchCallback =
            object : ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.LEFT
            ) {
                // The drawables need a context and resources, so init() builds them lazily on the
                // first draw.
                lateinit var background: Drawable
                private var deleteIcon: Drawable? =
                    null
                private var margin = 0
                private var initialized = false
                private fun init() {
                    background = ColorDrawable(Color.RED)
                    deleteIcon =
                        ContextCompat.getDrawable(this@MultiBarcodeActivity, R.drawable.ic_clear_24dp)
                    deleteIcon!!.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                    margin = resources
                        .getDimension(R.dimen.ic_clear_margin).toInt()
                    initialized = true
                }

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    // Reordering is off, so a move is never accepted.
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {
                    // The adapter position is read at swipe time so the matching entry in results
                    // is removed.
                    val position = viewHolder.adapterPosition
                    deleteResultAt(viewHolder, position)
                }

                override fun getMovementFlags(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
                ): Int {
                    // Defers to SimpleCallback, which builds the flags from the constructor's drag
                    // and swipe directions.
                    return super.getMovementFlags(
                        recyclerView,
                        viewHolder
                    )
                }

                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
                ) {
                    // Draws the red strip and the delete icon under the row while it is swiped,
                    // before the default translation is applied.
                    val itemView = viewHolder.itemView

                    // view holders already swiped away have no adapter position
                    if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) {
                        return
                    }
                    if (!initialized) {
                        init()
                    }
                    // dX is negative during a left swipe, so the strip spans from the row's moved
                    // left edge to its right edge; a row with right 1080 and dX -300 gets a strip
                    // from 780 to 1080.
                    background.setBounds(
                        itemView.right + dX.toInt(), itemView.top,
                        itemView.right, itemView.bottom
                    )
                    background.draw(c)
                    val itemHeight = itemView.bottom - itemView.top
                    val intrinsicWidth = deleteIcon!!.intrinsicWidth
                    val intrinsicHeight = deleteIcon!!.intrinsicHeight
                    // Calculate position of delete icon
                    val deleteIconTop = itemView.top + (itemHeight - intrinsicHeight) / 2
                    val deleteIconLeft = itemView.right - margin - intrinsicWidth
                    val deleteIconRight = itemView.right - margin
                    val deleteIconBottom = deleteIconTop + intrinsicHeight
                    // Draw the delete icon
                    deleteIcon!!.setBounds(
                        deleteIconLeft,
                        deleteIconTop,
                        deleteIconRight,
                        deleteIconBottom
                    )
                    deleteIcon!!.draw(c)
                    // The super call applies the row's translation, so the background painted
                    // first stays uncovered where the row has moved.
                    super.onChildDraw(
                        c,
                        recyclerView,
                        viewHolder,
                        dX,
                        dY,
                        actionState,
                        isCurrentlyActive
                    )
                }
            }
        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(rvList)
    }

    private fun deleteResultAt(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The row is removed from the list at once but only marked for deletion; the database
        // delete waits for the snackbar to be dismissed.
        val deleteResult = results!![position]
        deletedResults!!.add(deleteResult)
        results!!.removeAt(position)
        adapter!!.notifyDataSetChanged()
        val snackbar =
            Snackbar.make(
                coordinator_layout, "" +
                        getString(R.string.alt_delete), Snackbar.LENGTH_LONG
            )
                .setAction(getString(R.string.btn_undo), object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Undo restores the head of the pending queue, re-sorts so it returns to
                        // its date position, and redraws the list.
                        if (deletedResults!!.size > 0) {
                            results!!.add(deletedResults!![0])
                            deletedResults!!.removeAt(0)
                            if (results!!.size > 1) {
                                results!!.sortWith(RestoredResultsComparator())
                            }
                            adapter!!.notifyDataSetChanged()
                        }
                        updateEmptyView()
                    }
                })

        snackbar.addCallback(object : Snackbar.Callback() {
            // onDismissed fires for every dismissal, including timeout, swipe-away and the action
            // button, and deletes the head of the queue from the database if one remains.
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)
                if (deletedResults!!.size > 0) {
                    dao.delete(deletedResults!![0])
                    deletedResults!!.removeAt(0)
                }
                updateEmptyView()
            }
        })

        snackbar.setActionTextColor(Color.RED)
        val snackbarView = snackbar.view
        val textView =
            snackbarView.findViewById<TextView>(R.id.snackbar_text)
        // The snackbar_text view is looked up by id so only its text color changes while the
        // action keeps red.
        textView.setTextColor(Color.YELLOW)
        snackbar.show()
    }

    private fun updateEmptyView() {
        // With rows present the list and the buttons show; with none only the no-data view shows,
        // so a list emptied by swiping hides both buttons.
        if (results!!.size > 0) {
            rvList.visibility = View.VISIBLE
            llNoData.visibility = View.GONE
            llFab.visibility = View.VISIBLE
        } else {
            llFab.visibility = View.GONE
            rvList.visibility = View.GONE
            llNoData.visibility = View.VISIBLE
        }
    }

    /**
     * Converts this session's image-scan rows into ordinary records: each row is inserted again as
     * a copy with decoded rowdata. On success the original's multi-scan flags are cleared and it
     * is updated; on failure the original is deleted.
     */
    fun saveMultiScanResults() {
        imageScanResults = dao.queryForMultipleImageScan()
        for (imageResult in imageScanResults!!) {
            if (dao.insertRecord(imageResult.copy(rowdata = ScanUtils.decodeUrl(imageResult.rowdata)))) {
                imageResult.isMultiScan = 0
                imageResult.isMultiScanImage = 0
                dao.update(imageResult)
            } else {
                dao.delete(imageResult)
            }
        }

    }

    fun setupResultList() {
        // multiScan picks the image-scan query; every row is then decoded in place by
        // ScanUtils.decodeResult before display.
        results = if (multiScan) {
            dao.queryForMultipleImageScan()
        } else {
            dao.queryForMultipleScan()
        }.onEach { ScanUtils.decodeResult(it) }
        if (results!!.size > 1) {
            // Newest first by createdDate; a list of zero or one needs no sort.
            results!!.sortWith(CreatedDateDescComparator())
        }
        // A fresh pending queue per setup, so deletions from a previous list are not carried over.
        deletedResults = ArrayList<QrCodeResult>()
        rvList.layoutManager = LinearLayoutManager(this)
        adapter = ScanResultAdapter(this, results)
        rvList.adapter = adapter
        // Swipe helper and decoration are attached after the adapter is set on rvList.
        setupSwipeToDelete()
        addSwipeDecoration()
        adapter!!.clickListener = object : ViewClickListener {
            override fun onItemClick(
                position: Int,
                view: View
            ) {
                val showMessageIntent = Intent(this@MultiBarcodeActivity, ShowMessageActivity::class.java)
                //Extras to bundle
                showMessageIntent.putExtra("id", results!![position].id)
                // The shared-element transition on "photoDetail" needs API 21; older devices start
                // the screen without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val picture = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        this@MultiBarcodeActivity,
                        view, "photoDetail"
                    )
                    startActivity(showMessageIntent, picture.toBundle())
                } else {
                    startActivity(showMessageIntent)
                }
            }
        }

        adapter!!.notifyDataSetChanged()

        // A tap on the no-data view first hides the hint if it is showing, and closes the screen
        // otherwise.
        llNoData.setOnClickListener {
            if (llHint.visibility == View.VISIBLE) {
                llHint.visibility = View.GONE
            } else {
                finish()
            }
        }

        llHint.setOnClickListener {
            if (llHint.visibility == View.VISIBLE) {
                llHint.visibility = View.GONE
            }
        }


        updateEmptyView()

        exportFab.setOnClickListener {
            checkPermissionAndExport()
        }

        emailFab.setOnClickListener {
            sendResultsByEmail()
        }
    }

    fun setupToolbar() {
        // setSupportActionBar must come before supportActionBar is read, or the !! calls below
        // would fail on null.
        setSupportActionBar(mToolBar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle(R.string.title_multi_result)
        // The right toolbar button toggles the hint panel.
        ibLRight1.visibility = View.VISIBLE
        ibLRight1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (llHint.visibility == View.VISIBLE) {
                    llHint.visibility = View.GONE
                } else {
                    llHint.visibility = View.VISIBLE
                }
            }
        })

        mToolBar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
    }

    //endregion
    //region Activity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi_barcode)
        val args: Bundle? = intent.extras
        if (args != null) {
            // Only type 2 sets multiScan; a missing extra or any other type keeps the regular
            // multi-scan query.
            if (args.containsKey("type") && (args.getInt("type") == 2)) { //Multi scan
                multiScan = true
            }
        }

        // The toolbar and list refer to views from the layout, so they must follow setContentView.
        setupToolbar()
        setupResultList()

    }

    override fun onDestroy() {
        super.onDestroy()
        // An export still running reports to the handler, which then finds the dialog dismissed.
        if (::progressDialog.isInitialized)
            progressDialog.dismiss()
        // The image-scan rows are converted when the screen is destroyed, on the thread that calls
        // onDestroy.
        if (multiScan) {
            saveMultiScanResults()
        }
    }

    /**
     * Takes a provider rather than the dialog, so the listener can be built before the dialog
     * exists; a null dialog is ignored.
     */
    class DismissDialogListener(private val dialog: () -> AlertDialog?) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
            dialog()?.dismiss()
        }

    }

    class CreatedDateDescComparator : Comparator<QrCodeResult> {
        override fun compare(first: QrCodeResult, second: QrCodeResult): Int {
            // Arguments are swapped for descending order; compareValues ranks null lowest, so
            // results without a createdDate sort after dated ones.
            return compareValues(second.createdDate, first.createdDate)
        }
    }

    class RestoredResultsComparator : Comparator<QrCodeResult> {
        override fun compare(first: QrCodeResult, second: QrCodeResult): Int {
            // Same ordering as CreatedDateDescComparator, used after undo so a restored row
            // returns to its date position.
            return compareValues(second.createdDate, first.createdDate)
        }
    }

    /**
     * Fills the gap left by a deleted row with red while the item animator slides the neighbors
     * into place.
     */
    class SwipeBackgroundDecoration : RecyclerView.ItemDecoration() {
        lateinit var background: Drawable
        private var initialized = false

        private fun init() {
            background = ColorDrawable(Color.RED)
            initialized = true
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            if (!initialized) {
                init()
            }
            // Draws only while items are animating; at rest nothing extra is painted.
            if (parent.itemAnimator!!.isRunning) {
                // some items are animating, we want to cover the entire
                // recyclerview
                val left = 0
                val right = parent.width
                var top = 0
                var bottom = 0
                var lastViewComingDown: View? = null
                var firstViewComingUp: View? = null

                val childCount = parent.layoutManager!!.childCount
                // Rows with negative translationY sit above their final place and move down; the
                // last such row marks the top of the gap. The first row with positive translationY
                // marks its bottom.
                for (i in 0 until childCount) {
                    val child: View = parent.layoutManager!!.getChildAt(i)!!
                    if (child.translationY < 0) {

                        lastViewComingDown = child
                    } else if (child.translationY > 0) {
                        if (firstViewComingUp == null) {
                            firstViewComingUp = child
                        }
                    }
                }
                // With a down-moving row of bottom 400 and translationY -100 and an up-moving row
                // of top 600 and translationY 150, the red band spans 300 to 750.
                if (lastViewComingDown != null && firstViewComingUp != null) {
                    // views are coming down AND going up to fill the void
                    top = lastViewComingDown.bottom +
                            lastViewComingDown.translationY.toInt()
                    bottom = firstViewComingUp.top +
                            firstViewComingUp.translationY.toInt()
                } else if (lastViewComingDown != null) {
                    // views are going down to fill the void
                    top = lastViewComingDown.bottom +
                            lastViewComingDown.translationY.toInt()
                    bottom = lastViewComingDown.bottom
                } else if (firstViewComingUp != null) {
                    // views are coming up to fill the void
                    top = firstViewComingUp.top
                    bottom = firstViewComingUp.top +
                            firstViewComingUp.translationY.toInt()
                }
                // If no child is translated, top and bottom stay 0 and the bounds are empty, so
                // nothing is visible.
                background.setBounds(left, top, right, bottom)
                background.draw(c)
            }
            super.onDraw(c, parent, state)
        }
    }
    //endregion
}
