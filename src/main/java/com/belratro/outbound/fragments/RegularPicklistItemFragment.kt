/*
 * A subclass that only adds a factory. The factory builds the same argument bundle as
 * PickListItemFragment.newInstance, but always with the regular item layout, so onCreate reads the
 * same keys unchanged.
 */
package com.belratro.outbound.fragments

import android.os.Bundle
import com.belratro.outbound.R
import com.belratro.outbound.models.PickListLine

class RegularPicklistItemFragment: PickListItemFragment() {
    companion object {
        @JvmStatic
        fun newInstance(
            index: Int,
            numberOfFragments: Int,
            row: PickListLine,
            isFirst: Boolean = false,
            isLast: Boolean = false,
            enableInitially: Boolean = false,
        ) = RegularPicklistItemFragment().apply {
            arguments = Bundle().apply {
                // The layout is fixed here, since the base fragment inflates whatever layout id is
                // stored under ARG_VIEW.
                putInt(ARG_VIEW, R.layout.fragment_regular_pick_list_item)
                putInt(ARG_INDEX, index)
                putParcelable(ARG_ROW, row)
                putBoolean(ARG_IS_FIRST, isFirst)
                putBoolean(ARG_IS_LAST, isLast)
                putBoolean(ENABLE_INITIALLY, enableInitially)
                putInt(ARG_NUMBER_OF_FRAGMENTS, numberOfFragments)
            }
        }
    }
}
