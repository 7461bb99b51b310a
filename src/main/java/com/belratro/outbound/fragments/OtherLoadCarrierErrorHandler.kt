/*
 * Treats a failed load-carrier search as "not possible" by passing false to the result callback.
 */
package com.belratro.outbound.fragments

import com.android.volley.VolleyError

internal class OtherLoadCarrierErrorHandler(
    private val onResult: (Boolean) -> Unit,
) : (VolleyError) -> Unit {
    override fun invoke(error: VolleyError) {
        onResult(false)
    }
}
