/*
 * Holds one picklist line's UUID and the quantity scanned for it as serializable data.
 */
package com.belratro.outbound.data

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ScannedPair(
    @Serializable(with = UUIDSerializer::class)
    val picklistLineID: UUID,
    val scannedQuantity: Double,
)
