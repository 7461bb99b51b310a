/*
 * Judges the fetched record of a load carrier that differs from the planned one. The carrier is
 * accepted only if some stock entry matches the line's batch code, serial number and product code
 * and holds at least getQuantity(null). An accepted carrier is stored as the line's override and
 * the success callback runs. Otherwise an error is shown.
 */
package com.belratro.outbound.fragments

import com.belratro.outbound.R
import com.belratro.outbound.models.LoadCarrier
import org.json.JSONObject

internal class CheckLoadCarrierJsonHandler(
    private val pickListFragment: PickListItemFragment,
    private val onSuccess: () -> Unit
) : (JSONObject) -> Unit {
    override fun invoke(response: JSONObject) {
        try {
            val lc = LoadCarrier.fromJson(response)
            // Example: if the line needs 5 and the only matching entry sums to 3, there is no hit.
            // An entry with a null sum never matches.
            val hit = lc.available_stock.any {
                pickListFragment.parentLine.batchCode == it.batch_code &&
                        pickListFragment.parentLine.serialNumber == it.serial_number &&
                        pickListFragment.parentLine.productCode == it.productCode &&
                        it.quantity__sum != null &&
                        pickListFragment.parentLine.getQuantity(null) <= it.quantity__sum!!
            }
            if (hit) {
                pickListFragment.parentLine.loadCarrierOverride = lc
                onSuccess()
            } else {
                pickListFragment.showError(R.string.product_not_on_load_carrier)
            }
        } catch (e: IllegalArgumentException) {
            // Response could not be parsed
            pickListFragment.showError(R.string.request_error_parse, e.localizedMessage)
        }
        // This runs on every outcome, including a parse error. It undoes the disable() that
        // checkLoadCarrier applied before the request.
        pickListFragment.enable()
    }
}
