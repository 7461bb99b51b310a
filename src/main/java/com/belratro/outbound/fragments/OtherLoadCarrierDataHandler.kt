/*
 * First step of the alternative-carrier check. It reports false when the code search has no
 * results; otherwise it fetches the first hit's record, which OtherLoadCarrierResultJsonHandler
 * then judges.
 */
package com.belratro.outbound.fragments

import com.belratro.core.Http
import org.json.JSONObject

internal class OtherLoadCarrierDataHandler(
    private val onResult: (Boolean) -> Unit,
    private val pickListFragment: PickListItemFragment
) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        val results = data.optJSONArray("results")

        if (results == null || results.length() == 0) {
            onResult(false)
            return
        }

        // Only the first search hit is followed, even when several carriers match the code.
        val url = results.getJSONObject(0).optString("url")

        Http.makeApiGETRequest(
            pickListFragment.requireContext(),
            url,
            OtherLoadCarrierResultJsonHandler(onResult, pickListFragment),
            OtherLoadCarrierResultErrorHandler(onResult)
        )
    }
}
