/*
 * Shows one kind of saved code history in a list, loaded from the DAO by type and sorted newest
 * first. A left swipe takes a row out of the list at once and parks it in a pending list; the
 * Snackbar's undo puts it back and re-sorts, while the Snackbar's dismissal or the view's
 * destruction deletes it from the DAO. Export asks for storage permissions, then a confirm dialog,
 * then builds the sheet on a worker thread that hands the file path back to a main-looper handler
 * for the notification and toast. setupView must run first, since it sets the activity, the lists,
 * the adapter and the permission helper that the other methods read.
 */
package com.evrivex.scannerapp.history

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evrivex.scannerapp.ViewIds
import com.evrivex.scannerapp.barcode.PermissionHelper
import com.evrivex.scannerapp.barcode.ScanNotificationTask
import com.evrivex.scannerapp.barcode.ScanUtils
import com.evrivex.scannerapp.barcode.SheetExporter
import com.evrivex.scannerapp.barcode.ViewClickListener
import com.evrivex.scannerapp.createcode.CreateCodeActivity
import com.evrivex.scannerapp.pojo.QrCodeResult
import com.evrivex.scannerapp.pojo.QrCodeResultDao
import com.evrivex.scannerapp.pro.R
import com.evrivex.scannerapp.showcode.ShowMessageActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import java.io.File

/**
 * Built through the type constructor, which keeps the type in the arguments that a recreated
 * fragment gets back: type 0 selects scanned results, any other value created results, both for
 * the loaded history and for the export sheet name.
 */
@SuppressLint("ValidFragment")
class HistoryFragment : Fragment {

    /**
     * Read from the arguments on each access, so requireArguments throws if the fragment has no
     * arguments, and a bundle lacking "type" yields 0.
     */
    val type: Int
        get() = requireArguments().getInt("type")
    /**
     * Index into historyList, written by setPosition on a row click and read by openDetail.
     */
    private var selectedPosition = 0
    private val dao: QrCodeResultDao = QrCodeResultDao()
    /**
     * The list handed to HistoryAdapter in setupView; each change here is followed by
     * notifyDataSetChanged so the rows match.
     */
    private lateinit var historyList: MutableList<QrCodeResult>
    /**
     * Rows swiped away but not yet deleted from the DAO; swipes append at the end, while undo and
     * dismissal both take index 0, so it acts as a queue.
     */
    private lateinit var deletedList: MutableList<QrCodeResult>
    constructor()
    @SuppressLint("ValidFragment")
    constructor(type: Int) {
        // The key "type" must match the one the type getter reads.
        arguments = Bundle().apply { putInt("type", type) }
    }

    /**
     * Assigned from the host activity in setupView and used both to request permissions and to
     * receive their results.
     */
    lateinit var runTimePermission: PermissionHelper

    @SuppressLint("HandlerLeak")
    val handler = object : Handler(Looper.getMainLooper())  {
        override fun handleMessage(msg: Message) {
            // exportExcel assigns progressDialog before it starts the thread that posts here, so
            // it is set by the time a message arrives.
            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
            val bundle = msg.data
            if (bundle != null && bundle.containsKey("EXCEL_PATH")) {
                val sheetPath = bundle.getString("EXCEL_PATH")
                val file = File(sheetPath)
                // Runs on the main looper, also after the screen is gone, so the strings come from
                // the activity. A message with no "EXCEL_PATH" entry, such as the empty message sent
                // when the exporter returns an empty path, falls through to the error dialog, shown
                // only while the fragment is added.
                ScanNotificationTask(currentActivity, "EXCEL SHEET " + currentActivity.getString(R.string.msg_generate_sucess), file.getAbsolutePath(), true).execute(excelIcon)
                Toast.makeText(currentActivity, currentActivity.getString(R.string.msg_file_saved) + " " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show()
            } else if (isAdded)
                showMessage(getString(R.string.alt_issue_exporting))
        }
    }

    private var adapter: HistoryAdapter? = null
    /**
     * Trace: historyList [A, B, C], swipe on position 1 gives deletedList [B] and historyList [A,
     * C]; a second swipe on C before the first Snackbar closes gives deletedList [B, C], and undo
     * on either Snackbar restores B.
     */
    private fun deleteItem(viewHolder: RecyclerView.ViewHolder, position: Int) {
        deletedList.add(historyList.get(position))
        historyList.removeAt(position)
        adapter!!.notifyDataSetChanged()
        // Undo moves the head of deletedList back into historyList, so nothing reaches the DAO
        // unless the Snackbar is dismissed.
        val snackbar = Snackbar.make(requireView().findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout), getString(R.string.alt_delete), Snackbar.LENGTH_LONG).setAction(getString(R.string.btn_undo)) {
            if (deletedList.size > 0) {
                historyList.add(deletedList[0])
                deletedList.removeAt(0)
                // The restored row is appended at the end; sorting by createdDate descending
                // returns it to its place, e.g. dates [9, 5] plus restored 7 become [9, 7, 5].
                if (historyList.size > 1)
                    historyList.sortWith(compareByDescending { it.createdDate })
                adapter!!.notifyDataSetChanged()
            }

            // Shows the list and export button again when undo restores the only row.
            updateEmptyView()
        }
        snackbar.addCallback(object: Snackbar.Callback(){
            // Called on every dismissal, including the one that follows the undo action, and each
            // call deletes and removes at most one pending row.
            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                super.onDismissed(snackbar, event)
                // Once the fragment is no longer added, the pending row is left for onDestroyView
                // to delete.
                if (!isAdded)
                    return
                if (deletedList.size > 0) {
                    dao.delete(deletedList[0])
                    deletedList.removeAt(0)
                }
                updateEmptyView()
            }
        })

        snackbar.setBackgroundTint(Color.RED)
        val snackbarView = snackbar.view
        // snackbar_text is the Material Snackbar's own text view, found to colour the message
        // yellow on the red background.
        val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.YELLOW)
        snackbar.show()
    }

    @SuppressLint("RestrictedApi")
    private fun updateEmptyView() {
        if (!isAdded)
            return
        if (historyList.size > 0) {
            requireView().findViewById<RecyclerView>(ViewIds.rvList).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(ViewIds.llNoData).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(ViewIds.fabExport).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(ViewIds.rvList).visibility = View.GONE
            requireView().findViewById<LinearLayout>(ViewIds.llNoData).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(ViewIds.fabExport).visibility = View.GONE
        }
    }

    private lateinit var currentActivity: HistoryActivity
    lateinit var progressDialog: ProgressDialog
    lateinit var excelIcon : Bitmap
    /**
     * Runs only from the export dialog's confirm button, after showExportDialog checked that the
     * adapter has items.
     */
    private fun exportExcel() {
        progressDialog = ProgressDialog(currentActivity)
        progressDialog.setMessage("Loading...")
        progressDialog.show()
        // Decoded on the main thread before the worker starts, so the handler can pass it to the
        // notification task.
        excelIcon = BitmapFactory.decodeResource(resources, R.drawable.icn_excel_notification)
        // Type 0 names the sheet for scanned results, any other type for created results.
        val sheetName = if (type == 0) "scanned_results" else "created_results"
        val exportTask = Runnable {
            // The non-null assertion depends on the items check in showExportDialog.
            val exporter = SheetExporter(adapter?.items!!, currentActivity)
            val filePath = exporter.export(sheetName)
            // An empty path from the exporter is treated as failure; the handler never reads the
            // message's what value, only whether its data holds "EXCEL_PATH".
            if (filePath.isNotEmpty()) {
                val bundle = Bundle()
                bundle.putString("EXCEL_PATH", filePath)
                val msg = handler.obtainMessage()
                msg.data = bundle
                handler.sendMessage(msg)
            } else {
                handler.sendEmptyMessage(1)
            }
        }

        // A plain thread with no reference kept; its only output is the message posted to handler.
        val thread = Thread(exportTask)
        thread.start()
    }

    private fun showExportDialog() {
        // Both storage permissions are requested together; the callback comes back through
        // onRequestPermissionsResult below.
        runTimePermission.requestPermissions(arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE),
                object: PermissionHelper.PermissionListener {
                    override fun onPermissionsGranted() {
                        // Without adapter items no dialog is shown, so exportExcel is never
                        // reached with null items.
                        if (adapter?.items != null) {
                            // Declared lateinit so the button lambdas can dismiss the dialog that
                            // builder.create assigns afterwards; clicks can only come after show.
                            lateinit var dialog: AlertDialog
                            val builder = AlertDialog.Builder(currentActivity)
                            builder.setMessage(getString(R.string.lbl_scanned_history))
                            builder.setPositiveButton(getString(R.string.btn_export)) { dialog1, which ->
                                dialog.dismiss()
                                exportExcel()
                            }
                            builder.setNegativeButton(getString(R.string.cancel)) { dialog1, which -> dialog.dismiss() }
                            dialog = builder.create()
                            dialog.show()
                        }
                    }

                    // Denial leaves the screen unchanged with no message.
                    override fun onPermissionsDenied() {
                    }
                }
        )
    }

    lateinit var clickedView: View
    /**
     * Requires setPosition to have been called and clickedView to hold the clicked row.
     */
    private fun openDetail() {
        val intent = Intent(currentActivity, ShowMessageActivity::class.java)
        // The detail screen gets only the row's id, under the key "id".
        intent.putExtra("id", historyList[selectedPosition].id)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The shared element name "photoDetail" pairs this row's image with a view of the same
            // transition name in the started activity.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(currentActivity, clickedView.findViewById<ImageView>(ViewIds.ivPhoto), "photoDetail")
            startActivity(intent, options.toBundle())
        } else {
            startActivity(intent)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // An export still running reports to the handler, which then finds the dialog dismissed.
        if (::progressDialog.isInitialized)
            progressDialog.dismiss()
        // Deletes the oldest pending row, covering a Snackbar still open when the view goes away
        // or one whose dismissal found the fragment no longer added.
        if (deletedList.size > 0) {
            dao.delete(deletedList[0])
            deletedList.removeAt(0)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result so the helper can call the listener given in showExportDialog.
        runTimePermission.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupView calls requireView, so it must run here, after the view exists.
        setupView()
    }

    fun setupView() {
        // The host must be a HistoryActivity, otherwise this cast throws ClassCastException.
        currentActivity = activity as HistoryActivity
        runTimePermission = currentActivity.runTimePermission
        if (type == 0) {
            requireView().findViewById<TextView>(ViewIds.tvNoData).text = getString(R.string.lbl_no_data)
        } else {
            requireView().findViewById<TextView>(ViewIds.tvNoData).text = getString(R.string.lbl_no_data_create)
        }

        // onEach returns the same list it walked, so historyList holds the results after
        // ScanUtils.decodeResult has run on each one.
        historyList = dao.getHistoryList(type).onEach { ScanUtils.decodeResult(it) }
        // Newest first, e.g. createdDate values 5, 9, 7 become 9, 7, 5; a list of zero or one
        // needs no sort.
        if (historyList.size > 1)
            historyList.sortWith(compareByDescending { it.createdDate })

        // A fresh pending list each time setupView runs, so rows left in an older list stay
        // undeleted.
        deletedList = ArrayList<QrCodeResult>()

        requireView().findViewById<RecyclerView>(ViewIds.rvList).layoutManager = LinearLayoutManager(activity)
        adapter = HistoryAdapter(activity!!, historyList)
        requireView().findViewById<RecyclerView>(ViewIds.rvList).adapter = adapter
        setupSwipeToDelete()
        setupDecoration()

        // The click stores both the position and the row view before openDetail, which reads both.
        adapter!!.setOnItemClickListener(object : ViewClickListener {
            override fun onItemClick(position: Int, viewMain: View) {
                setPosition(position)
                clickedView = viewMain
                openDetail()
            }
        })

        adapter!!.notifyDataSetChanged()

        // The first tap on the placeholder only hides a visible hint; after that, type 1 opens
        // CreateCodeActivity, and the activity finishes for either type because the if governs
        // only the next statement.
        requireView().findViewById<LinearLayout>(ViewIds.llNoData).setOnClickListener(View.OnClickListener {
            if (currentActivity.getHintLayout().visibility == View.VISIBLE)
                currentActivity.getHintLayout().visibility = View.GONE
            else {
                if (type == 1)
                currentActivity.startActivityWithoutAnimation(Intent(currentActivity, CreateCodeActivity::class.java))
                currentActivity.finish()
            }
        })

        // Sets the list, placeholder and export button from the freshly loaded list.
        updateEmptyView()

        requireView().findViewById<FloatingActionButton>(ViewIds.fabExport).setOnClickListener(View.OnClickListener {
            showExportDialog()
        })
    }

    private fun setupSwipeToDelete() {
        // Drag flags 0 and swipe flag LEFT: rows cannot be reordered, only swiped left to delete.
        val callback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            internal lateinit var background: Drawable
            private var icon: Drawable? = null
            private var initialized: Boolean = false

            private var iconMargin: Int = 0

            // Created on first draw rather than in the constructor, using the activity for the
            // drawable and the margin dimension.
            private fun initDrawables() {
                background = ColorDrawable(Color.RED)
                icon = ContextCompat.getDrawable(activity!!, R.drawable.ic_clear_24dp)
                icon!!.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                iconMargin = activity!!.getResources().getDimension(R.dimen.ic_clear_margin).toInt()
                initialized = true
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {
                // The holder's adapter position is the index into historyList that deleteItem
                // removes.
                val position = viewHolder.getAdapterPosition()
                deleteItem(viewHolder, position)
            }

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                return super.getMovementFlags(recyclerView, viewHolder)
            }

            override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                val itemView = viewHolder.itemView

                // Holders already removed from the adapter report NO_POSITION and get no
                // background.
                if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) {
                    return
                }

                if (!initialized) {
                    initDrawables()
                }

                // dX is negative while swiping left, so with right 1080 and dX -300 the red area
                // spans x 780 to 1080.
                background.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
                background.draw(canvas)

                val itemHeight = itemView.bottom - itemView.top
                val intrinsicWidth = icon!!.intrinsicWidth
                val intrinsicHeight = icon!!.intrinsicHeight

                // Right-aligned with iconMargin and centred vertically: item height 200 and icon
                // height 48 put iconTop at top plus 76.
                val iconLeft = itemView.right - iconMargin - intrinsicWidth
                val iconRight = itemView.right - iconMargin
                val iconTop = itemView.top + (itemHeight - intrinsicHeight) / 2
                val iconBottom = iconTop + intrinsicHeight

                icon!!.setBounds(iconLeft, iconTop, iconRight, iconBottom)
                icon!!.draw(canvas)

                // Drawn last so the translated row is painted over the red background and icon.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }

        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(ViewIds.rvList))
    }

    private fun setupDecoration() {
        // While rows animate after a removal or undo, fills the gap between moving rows with red.
        val decoration = object : RecyclerView.ItemDecoration() {

            lateinit var background: Drawable
            private var initialized: Boolean = false

            private fun initBackground() {
                background = ColorDrawable(Color.RED)
                initialized = true
            }

            override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {

                if (!initialized) {
                    initBackground()
                }

                // Outside an item animation nothing extra is drawn.
                if (parent.itemAnimator!!.isRunning) {

                    var lastViewComingDown: View? = null
                    var firstViewComingUp: View? = null

                    // this is a little tricky because we may have more than on view coming up
                    // and one coming down both at the same time, so we want to find one of
                    // each so that we can get he y position, and then we can fill the gap
                    // between them with a rectangle
                    val left = 0
                    val right = parent.width

                    // Keeps the last child with negative translation and the first with positive
                    // translation, giving the edges of the gap.
                    val childCount = parent.layoutManager!!.childCount
                    for (i in 0 until childCount) {
                        val child = parent.layoutManager!!.getChildAt(i)
                        if (child!!.translationY < 0) {
                            // view is coming down
                            lastViewComingDown = child
                        } else if (child.translationY > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child
                            }
                        }
                    }

                    // When no child is translated, the bounds stay 0, 0, 0, 0 and the drawn
                    // rectangle is empty.
                    var top = 0
                    var bottom = 0
                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.bottom + lastViewComingDown.translationY.toInt()
                        // Example: a row above with bottom 400 and translationY -100 gives top
                        // 300, a row below with top 400 and translationY 100 gives bottom 500.
                        bottom = firstViewComingUp.top + firstViewComingUp.translationY.toInt()
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.bottom + lastViewComingDown.translationY.toInt()
                        bottom = lastViewComingDown.bottom
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.top
                        bottom = firstViewComingUp.top + firstViewComingUp.translationY.toInt()
                    }

                    background.setBounds(left, top, right, bottom)
                    background.draw(canvas)

                }
                // Called after the fill so any further drawing by the base class lands on top.
                super.onDrawOver(canvas, parent, state)
            }

        }
        requireView().findViewById<RecyclerView>(ViewIds.rvList).addItemDecoration(decoration)
    }

    /**
     * Builds the dialog on currentActivity, so setupView must already have run.
     */
    fun showMessage(message: String) {
        lateinit var dialog: AlertDialog
        val builder = AlertDialog.Builder(currentActivity)
        builder.setTitle(getString(R.string.app_name))
        builder.setMessage(message)
        builder.setPositiveButton(getString(R.string.ok)) { dialog1, which -> dialog.dismiss() }
        dialog = builder.create()
        dialog.show()
    }

    /**
     * Only stores the index; openDetail reads it together with clickedView.
     */
    fun setPosition(position: Int) {
        selectedPosition = position
    }

}
