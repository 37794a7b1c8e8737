/*
 * Exposes each view of the multi-barcode layout as an Activity extension property. Each getter
 * calls findViewById again on every read, so nothing is cached, and a read before setContentView,
 * or on an activity with another layout, finds no view and fails the non-null return.
 */
package kotlinx.android.synthetic.main.activity_multi_barcode

import android.app.Activity
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.evrivex.scannerapp.pro.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

// The views of activity_multi_barcode.xml, as Kotlin's Android extensions made them.

val Activity.coordinator_layout: CoordinatorLayout get() = findViewById(R.id.coordinator_layout)
val Activity.mToolBar: Toolbar get() = findViewById(R.id.mToolBar)
/**
 * ibLRight1 and rvList also exist in the create-code file, and the import decides which property
 * applies.
 */
val Activity.ibLRight1: ImageButton get() = findViewById(R.id.ibLRight1)
val Activity.llHint: LinearLayout get() = findViewById(R.id.llHint)
val Activity.rvList: RecyclerView get() = findViewById(R.id.rvList)
val Activity.llNoData: LinearLayout get() = findViewById(R.id.llNoData)
val Activity.llFab: LinearLayout get() = findViewById(R.id.llFab)
val Activity.emailFab: FloatingActionButton get() = findViewById(R.id.emailFab)
val Activity.exportFab: FloatingActionButton get() = findViewById(R.id.exportFab)
