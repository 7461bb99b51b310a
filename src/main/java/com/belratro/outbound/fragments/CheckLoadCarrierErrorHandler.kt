/*
 * Reports a failed load-carrier lookup on the pick-list fragment: it shows the HTTP error text
 * with the carrier code as detail, then re-enables the fragment so the user can try again.
 */
package com.belratro.outbound.fragments

import com.android.volley.VolleyError
import com.belratro.core.Http
import com.belratro.outbound.R

internal class CheckLoadCarrierErrorHandler(
    private val pickListFragment: PickListItemFragment,
    private val loadCarrier: String
) : (VolleyError) -> Unit {
    override fun invoke(error: VolleyError) {
        pickListFragment.showError(
            Http.getErrorMsg(error),
            String.format(
                pickListFragment.getString(R.string.loadcarrier_txt),
                loadCarrier
            )
        )
        pickListFragment.enable()
    }
}
