/*
 * Treats a failed fetch of the found load-carrier record as "not possible" by passing false on.
 */
package com.belratro.outbound.fragments

import com.android.volley.VolleyError

internal class OtherLoadCarrierResultErrorHandler(
    private val onResult: (Boolean) -> Unit,
) : (VolleyError) -> Unit {
    override fun invoke(error: VolleyError) {
        onResult(false)
    }
}
