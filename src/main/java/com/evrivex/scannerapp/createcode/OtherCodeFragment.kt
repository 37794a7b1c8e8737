/*
 * Shows the non-QR barcode types as a three-column grid and opens CreateQRCodeActivity for the
 * tapped type. After the view is created, populateCodeList builds a fixed list of four
 * OtherCodeBean entries and then calls setupRecyclerView. That method attaches an OtherCodeAdapter
 * and a click listener over the same list. The listener copies the chosen entry into Intent
 * extras. On Lollipop and later, it starts the activity with a shared-element transition on the
 * row's icon and name.
 */
package com.evrivex.scannerapp.createcode

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evrivex.scannerapp.ViewIds
import com.evrivex.scannerapp.barcode.ViewClickListener
import com.evrivex.scannerapp.pojo.OtherCodeBean
import com.evrivex.scannerapp.pro.R
import com.evrivex.scannerapp.showcode.ResultType

class OtherCodeFragment : Fragment() {

    /**
     * This is initialised in populateCodeList, and setupRecyclerView and the click listener both
     * read it, so neither may run before it is set.
     */
    private lateinit var codeList: MutableList<OtherCodeBean>
    private lateinit var adapter: OtherCodeAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_first, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun populateCodeList() {
        // The list is replaced on each call, and setupRecyclerView then builds a fresh adapter
        // over the new list.
        codeList = mutableListOf()
        codeList.add(
            OtherCodeBean(
                R.drawable.icn_code_39, getString(
                    R.string.typ_code39
                ), getString(R.string.typ_code39_desc), ResultType.CODE_39
            )
        )
        codeList.add(
            OtherCodeBean(
                R.drawable.icn_code_pdf417,
                getString(R.string.typ_PDF_417),
                getString(R.string.typ_PDF_417_desc),
                ResultType.PDF_417
            )
        )
        codeList.add(
            OtherCodeBean(
                R.drawable.icn_code_128, getString(
                    R.string.typ_Code_128
                ), getString(R.string.typ_Code_128_desc), ResultType.CODE_128
            )
        )
        codeList.add(
            OtherCodeBean(
                R.drawable.icn_upc_a,
                getString(R.string.typ_UPC_A),
                getString(R.string.typ_UPC_A_desc),
                ResultType.UPC_A
            )
        )

        setupRecyclerView()
    }

    fun setupRecyclerView() {
        // requireView throws unless the fragment's view exists, which is the case when this is
        // reached from onViewCreated.
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = GridLayoutManager(activity, 3)
            // The cast requires the host activity to be CreateCodeActivity. Inside apply, plain
            // adapter refers to the RecyclerView's property, so the label is needed to also store
            // the adapter in the fragment's field.
            adapter = OtherCodeAdapter(activity as CreateCodeActivity, codeList).also {
                this@OtherCodeFragment.adapter = it
            }
        }

        adapter.onItemClickListener = object : ViewClickListener {
            override fun onItemClick(position: Int, view: View) {
                // The keys name, rec, type and desc carry the entry's name, icon resource,
                // ResultType and description.
                val intent = Intent(activity, CreateQRCodeActivity::class.java).apply {
                    putExtra("name", codeList[position].name)
                    putExtra("rec", codeList[position].resId)
                    putExtra("type", codeList[position].type)
                    putExtra("desc", codeList[position].description)
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The transition names photo and name link the tapped row's icon and label to
                    // views with the same transition names in the started activity.
                    val photo =
                        Pair.create<View, String>(view.findViewById<ImageView>(ViewIds.ivPhoto), "photo")
                    val name =
                        Pair.create<View, String>(view.findViewById<TextView>(ViewIds.tvName), "name")
                    val options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                            activity!!,
                            photo,
                            name
                        )
                    startActivity(intent, options.toBundle())
                } else {
                    startActivity(intent)
                }
            }
        }

        adapter.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is called here rather than in onCreateView because setupRecyclerView looks up views
        // through requireView.
        populateCodeList()
    }

}
