/*
 * Shows a three-column grid of code types that a user can create, and opens CreateQRCodeActivity
 * for the one tapped. Once the view exists, onViewCreated calls loadTypes, which builds the list
 * and then hands it to setupRecycler to attach a ResultAdapter and a click listener. The `types`
 * list is shared between the adapter and the click handler, so the tapped position indexes
 * straight into it. The tapped entry's label, drawable and ResultType go to the new activity as
 * extras, with a shared-element transition on Lollipop and later.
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
import com.evrivex.scannerapp.pojo.ShowResultBean
import com.evrivex.scannerapp.pro.R
import com.evrivex.scannerapp.showcode.ResultType

class CodeTypeFragment : Fragment() {


    /**
     * The insertion order in loadTypes sets both the grid order and the index that the click
     * handler looks up, so reordering entries changes what each grid cell opens.
     */
    private var types: MutableList<ShowResultBean>? = null
    private var adapter: ResultAdapter? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_first, container, false)
    }

    /**
     * loadTypes runs here rather than in onCreateView because setupRecycler reads `view`, which is
     * only set once onCreateView has returned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadTypes()

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Each call replaces the list with a new one holding 19 entries. At three per row that gives
     * seven rows, with YOUTUBE alone on the last one. getString needs the fragment attached to a
     * context.
     */
    fun loadTypes() {
        types = ArrayList()
        types!!.add(ShowResultBean(R.drawable.icn_copy, getString(R.string.typ_text), ResultType.TEXT))
        types!!.add(ShowResultBean(R.drawable.icn_sms, getString(R.string.typ_sms), ResultType.SMS))
        types!!.add(
                ShowResultBean(
                        R.drawable.icn_phone,
                        getString(R.string.typ_phone),
                        ResultType.PHONE
                )
        )
        types!!.add(
                ShowResultBean(
                        R.drawable.icn_add_contact,
                        getString(R.string.create_contact),
                        ResultType.ADD_CONTACT
                )
        )
        types!!.add(ShowResultBean(R.drawable.icn_web_url, getString(R.string.typ_url), ResultType.WEB))
        types!!.add(ShowResultBean(R.drawable.icn_connect, getString(R.string.typ_wi_fi), ResultType.WIFI))
        types!!.add(ShowResultBean(R.drawable.icn_email, getString(R.string.typ_email), ResultType.EMAIL))
        types!!.add(
                ShowResultBean(
                        R.drawable.icn_location_map,
                        getString(R.string.typ_elocation),
                        ResultType.MAP
                )
        )
        types!!.add(ShowResultBean(R.drawable.icn_calender, getString(R.string.typ_event), ResultType.EVENT))
        types!!.add(
                ShowResultBean(
                        R.drawable.icn_bitcoin,
                        getString(R.string.type_bitcoin),
                        ResultType.BITCOIN
                )
        )


        types!!.add(
            ShowResultBean(
                R.drawable.ic_facebook,
                getString(R.string.lbl_facebook),
                ResultType.FACEBOOK
            )
        )
        types!!.add(
            ShowResultBean(
                R.drawable.ic_whatsapp,
                getString(R.string.lbl_whatsApp),
                ResultType.WHATSAPP
            )
        )
        types!!.add(
            ShowResultBean(
                R.drawable.ic_viber,
                getString(R.string.lbl_viber),
                ResultType.VIBER
            )
        )
        types!!.add(
            ShowResultBean(
                R.drawable.ic_skype,
                getString(R.string.lbl_skype),
                ResultType.SKYPE
            )
        )
        types!!.add(
            ShowResultBean(
                R.drawable.ic_twitter,
                getString(R.string.lbl_twitter),
                ResultType.TWITTER
            )
        )
        types!!.add(
            ShowResultBean(
                R.drawable.ic_instagram,
                getString(R.string.lbl_instagram),
                ResultType.INSTAGRAM
            )
        )
        types!!.add(
            ShowResultBean(
                R.drawable.ic_spotify,
                getString(R.string.lbl_spotify),
                ResultType.SPOTIFY
            )
        )
        types!!.add(
            ShowResultBean(
                R.drawable.ic_paypal,
                getString(R.string.lbl_paypal),
                ResultType.PAYPAL
            )
        )

        types!!.add(
            ShowResultBean(
                R.drawable.ic_youtube,
                getString(R.string.lbl_youtube),
                ResultType.YOUTUBE
            )
        )


        // The list is fully filled before it is passed on, because the adapter and the click
        // handler both keep a reference to it.
        setupRecycler()
    }

    /**
     * `view!!` throws if this runs before onCreateView or after the view is destroyed. The cast
     * throws ClassCastException if the fragment is hosted by any activity other than
     * CreateCodeActivity.
     */
    fun setupRecycler() {
        view!!.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager =
                GridLayoutManager(activity, 3)
        adapter = ResultAdapter(activity as CreateCodeActivity, types)
        view!!.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        adapter!!.setListener(object : ViewClickListener {
            // `view` here is the tapped row, not the fragment's view, so the lookups below find
            // the row's own image and label.
            override fun onItemClick(position: Int, view: View) {
                val intentToShow = Intent(activity, CreateQRCodeActivity::class.java)
                // The position maps directly onto the list; for example, position 4 is the fifth
                // entry added, the WEB entry with its URL label and icon.
                intentToShow.putExtra("name", types!![position].name)
                intentToShow.putExtra("rec", types!![position].resId)
                intentToShow.putExtra("type", types!![position].type)
                // The pairs use the transition names "photo" and "name", and views in the started
                // activity must carry the same names for the image and label to animate across.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val photo: Pair<View, String> = Pair(
                            view.findViewById<ImageView>(ViewIds.ivPhoto),
                            "photo"
                    )
                    val name: Pair<View, String> = Pair(
                            view.findViewById<TextView>(ViewIds.tvName),
                            "name"
                    )
                    // `activity!!` throws if the fragment has been detached by the time of the
                    // tap.
                    val options: ActivityOptionsCompat =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, photo, name)
                    startActivity(intentToShow, options.toBundle())
                } else {
                    startActivity(intentToShow)
                }
            }

        })


        // This asks the RecyclerView to bind every row from the list the adapter was just given.
        adapter!!.notifyDataSetChanged()

    }

}
