/*
 * Progress states for a shipping unit fragment, declared in ordinal order.
 */
package com.belratro.outbound.utils

enum class ShippingUnitFragmentProgress {
    SHIPPINGUNIT,
    LOADING,
    QUANTITY,
    COMPLETE,
}
