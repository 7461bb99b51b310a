/*
 * Extends the state snapshot with maps from an Int key to per-shipping-unit quantities. A change
 * to any quantity, and not only to the load-carrier text, therefore makes two states unequal.
 */
package com.belratro.outbound.fragments

class LargePickListItemFragmentState(
    loadCarrier: String,
    val shippingUnitMutationSections: HashMap<Int, HashMap<String, Double>>,
) : PickListItemFragmentState(loadCarrier) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as LargePickListItemFragmentState

        val equalCollections = (
            shippingUnitMutationSections.size == other.shippingUnitMutationSections.size
                && loadCarrier == other.loadCarrier
            )
        if (!equalCollections) return false

        // Together with the size check above, these lookups prove both outer maps have the same
        // key set. That is what makes the !! below safe to evaluate.
        for ((key, _) in shippingUnitMutationSections) {
            if (!other.shippingUnitMutationSections.containsKey(key)) return false
        }

        for ((key, section) in shippingUnitMutationSections) {
            val otherSection = other.shippingUnitMutationSections[key]!!
            if (section.size != otherSection.size) return false
            // Each inner map must have the same size and the same value for every shipping-unit
            // key. Example: {"A":2.0} differs from {"A":3.0} and from {"A":2.0,"B":1.0}.
            for ((su, quantity) in section) {
                if (!otherSection.containsKey(su)) return false
                if (otherSection[su] != quantity) return false
            }
        }

        return true
    }

    override fun hashCode(): Int {
        // Equal states get equal hashes, because HashMap.hashCode depends only on the entries and
        // not on insertion order.
        return loadCarrier.hashCode() + shippingUnitMutationSections.hashCode()
    }
}
