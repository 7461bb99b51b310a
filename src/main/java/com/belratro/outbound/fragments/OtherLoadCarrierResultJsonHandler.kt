/*
 * Second step of the alternative-carrier check. It parses the fetched carrier and reports true if
 * any stock entry has the line's GTIN and product code and a quantity sum of at least
 * getQuantity(null). A parse failure reports false.
 */
package com.belratro.outbound.fragments

import com.belratro.outbound.models.LoadCarrier
import org.json.JSONObject

internal class OtherLoadCarrierResultJsonHandler(
    private val onResult: (Boolean) -> Unit,
    private val pickListFragment: PickListItemFragment
) : (JSONObject) -> Unit {
    override fun invoke(loadCarrierData: JSONObject) {
        try {
            val loadCarrier = LoadCarrier.fromJson(loadCarrierData)
            onResult(
                loadCarrier.available_stock.any {
                    // This matches on GTIN and product code only, not on batch or serial number.
                    // Example: for a line needing 4, an entry summing 4 passes and one summing 3.5
                    // fails.
                    it.productGTIN == pickListFragment.parentLine.productGTIN
                            && it.productCode == pickListFragment.parentLine.productCode
                            && it.quantity__sum != null
                            && it.quantity__sum!! >= pickListFragment.parentLine.getQuantity(null)
                }
            )
        } catch (e: IllegalArgumentException) {
            // Response could not be parsed
            onResult(false)
        }
    }
}
