/*
 * A value snapshot of the entered load-carrier text. A fragment compares it against the snapshot
 * taken when it was enabled to tell whether the input has since changed.
 */
package com.belratro.outbound.fragments

open class PickListItemFragmentState(
    val loadCarrier: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as PickListItemFragmentState

        return loadCarrier == other.loadCarrier
    }

    override fun hashCode(): Int {
        return loadCarrier.hashCode()
    }
}
