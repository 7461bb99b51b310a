/*
 * Shows one compact pick list as a tappable card. The list number and client code are formatted
 * through a string resource into HTML text, and a tap hands the list number to the hosting
 * activity.
 */
package com.belratro.outbound.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belratro.core.StringUtils
import com.belratro.outbound.R
import com.belratro.outbound.models.CompactPickList

class ChoosePickListFragment : Fragment() {
    /**
     * The hosting activity must implement this. The click listener casts requireActivity() to it,
     * so a host without it throws ClassCastException on the first tap.
     */
    interface FragmentOnClickHandler {
        fun fragmentOnClick(orderNumber: Int)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // A CompactPickList is required under the "item" argument. If it is missing, the !! throws
        // while the view is being created.
        val item: CompactPickList = arguments?.getParcelable<CompactPickList>("item")!!

        val v = inflater.inflate(R.layout.fragment_picklist, container, false)

        val pickListTxt: TextView = v.findViewById(R.id.txt_fragment)

        val display: String = getString(
            R.string.picklist_info,
            item.number,
            item.clientCode,
        ).trimMargin()

        pickListTxt.text = StringUtils.formatHTML(display)

        v.findViewById<LinearLayout>(R.id.linear_layout).setOnClickListener {
            (requireActivity() as FragmentOnClickHandler).fragmentOnClick(item.number)
        }

        return v
    }
}
