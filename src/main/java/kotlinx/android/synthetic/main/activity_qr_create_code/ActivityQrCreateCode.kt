/*
 * Exposes each view of the create-code layout as an Activity extension property. Every read calls
 * findViewById again and walks the view tree from the window's root, and the declared type is a
 * cast applied to whatever view carries that id.
 */
package kotlinx.android.synthetic.main.activity_qr_create_code

import android.app.Activity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.evrivex.scannerapp.pro.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout

// The views of activity_qr_create_code.xml, as Kotlin's Android extensions made them.

val Activity.etText: EditText get() = findViewById(R.id.etText)
/**
 * A TextInputLayout is the Material wrapper around a text field. ilText and etText have their own
 * ids, so looking up one does not give the other.
 */
val Activity.ilText: TextInputLayout get() = findViewById(R.id.ilText)
val Activity.tvSelectPhoneContact: TextView get() = findViewById(R.id.tvSelectPhoneContact)
val Activity.tvNote: TextView get() = findViewById(R.id.tvNote)
val Activity.llWiFI: LinearLayout get() = findViewById(R.id.llWiFI)
val Activity.etNetWorkName: EditText get() = findViewById(R.id.etNetWorkName)
val Activity.etPassword: EditText get() = findViewById(R.id.etPassword)
/**
 * If a declared type does not match the view class in the layout, the code still compiles, but it
 * throws ClassCastException on the first read of that property.
 */
val Activity.spinner: Spinner get() = findViewById(R.id.spinner)
val Activity.llContact: LinearLayout get() = findViewById(R.id.llContact)
val Activity.tvChooseFromContacts7: TextView get() = findViewById(R.id.tvChooseFromContacts7)
val Activity.etName: EditText get() = findViewById(R.id.etName)
val Activity.etPhone: EditText get() = findViewById(R.id.etPhone)
val Activity.etEmail: EditText get() = findViewById(R.id.etEmail)
val Activity.llSMS: LinearLayout get() = findViewById(R.id.llSMS)
val Activity.tvSelectSMS: TextView get() = findViewById(R.id.tvSelectSMS)
val Activity.etSMSPhone: EditText get() = findViewById(R.id.etSMSPhone)
val Activity.etSMS: EditText get() = findViewById(R.id.etSMS)
val Activity.llEvent: LinearLayout get() = findViewById(R.id.llEvent)
val Activity.etEventName: EditText get() = findViewById(R.id.etEventName)
val Activity.etEventOrg: EditText get() = findViewById(R.id.etEventOrg)
val Activity.etEventLocation: EditText get() = findViewById(R.id.etEventLocation)
val Activity.etEventDescription: EditText get() = findViewById(R.id.etEventDescription)
/**
 * The four start and end date and time properties are typed as TextView, so callers get no
 * EditText methods from them.
 */
val Activity.tvStartDate: TextView get() = findViewById(R.id.tvStartDate)
val Activity.tvStartTime: TextView get() = findViewById(R.id.tvStartTime)
val Activity.tvEndDate: TextView get() = findViewById(R.id.tvEndDate)
val Activity.tvEndTime: TextView get() = findViewById(R.id.tvEndTime)
val Activity.llBitCoin: LinearLayout get() = findViewById(R.id.llBitCoin)
val Activity.etBitcoinDesc: EditText get() = findViewById(R.id.etBitcoinDesc)
val Activity.etBitcoinAmount: EditText get() = findViewById(R.id.etBitcoinAmount)
val Activity.llSpotify: LinearLayout get() = findViewById(R.id.llSpotify)
val Activity.etArtist: EditText get() = findViewById(R.id.etArtist)
val Activity.etSongName: EditText get() = findViewById(R.id.etSongName)
val Activity.llLocation: LinearLayout get() = findViewById(R.id.llLocation)
val Activity.etLat: EditText get() = findViewById(R.id.etLat)
val Activity.etLong: EditText get() = findViewById(R.id.etLong)
val Activity.fabGenerate: FloatingActionButton get() = findViewById(R.id.fabGenerate)
/**
 * Each read repeats the lookup, so code that touches flCreate or flShow many times in a row does
 * less work if it holds the result in a local.
 */
val Activity.flCreate: FrameLayout get() = findViewById(R.id.flCreate)
val Activity.flShow: FrameLayout get() = findViewById(R.id.flShow)
val Activity.flCode: FrameLayout get() = findViewById(R.id.flCode)
val Activity.ivCodeBG: ImageView get() = findViewById(R.id.ivCodeBG)
val Activity.ivResultQr: ImageView get() = findViewById(R.id.ivResultQr)
/**
 * This has the same name as the multi-barcode file's rvList and uses the same R.id.rvList; only
 * the caller's import decides which extension applies.
 */
val Activity.rvList: RecyclerView get() = findViewById(R.id.rvList)
/**
 * fadTwo, fadTwoSave and fadTwoShare are three separate buttons under three ids.
 */
val Activity.fadTwo: FloatingActionButton get() = findViewById(R.id.fadTwo)
val Activity.fadTwoSave: FloatingActionButton get() = findViewById(R.id.fadTwoSave)
val Activity.fadTwoShare: FloatingActionButton get() = findViewById(R.id.fadTwoShare)
/**
 * This is looked up as toolbar, while the multi-barcode layout's Toolbar sits under mToolBar, so
 * code shared by both screens cannot use one property name.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.ibLRight1: ImageButton get() = findViewById(R.id.ibLRight1)
val Activity.ivCreateImage: ImageView get() = findViewById(R.id.ivCreateImage)
val Activity.tvCreateTitle: TextView get() = findViewById(R.id.tvCreateTitle)
