/*
 * Models a load carrier with its identity, type code, weight, three dimensions and their units,
 * built either from a flat JSON object by fromJson or from a Parcel by Creator. writeToParcel and
 * Creator.createFromParcel must handle the nine fields in the same order, because a Parcel carries
 * no field names and a single mismatch shifts every later value into the wrong slot.
 */
package com.belratro.outbound.models

import android.os.Parcel
import android.os.Parcelable

import java.util.UUID

import org.json.JSONObject

class ShippingUnit(
    val loadCarrierPK: UUID,
    val loadCarrierCode: String,
    val loadCarrierTypeCode: String,
    val loadCarrierWeight: Double,
    val loadCarrierLength: Double,
    val loadCarrierHeight: Double,
    val loadCarrierWidth: Double,
    val loadCarrierLengthUnit: String,
    val loadCarrierWeightUnit: String
) : Parcelable {
    /**
     * Kotlin's lowercase() ignores the device locale, so a unit of "CM" always gives "cm".
     */
    val loadCarrierLengthUnitText: String
        get() = loadCarrierLengthUnit.lowercase()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The UUID goes through Java serialization, so the reader must cast readSerializable back
        // to UUID.
        parcel.writeSerializable(loadCarrierPK)
        parcel.writeString(loadCarrierCode)
        parcel.writeString(loadCarrierTypeCode)
        parcel.writeDouble(loadCarrierWeight)
        parcel.writeDouble(loadCarrierLength)
        parcel.writeDouble(loadCarrierHeight)
        parcel.writeDouble(loadCarrierWidth)
        parcel.writeString(loadCarrierLengthUnit)
        parcel.writeString(loadCarrierWeightUnit)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShippingUnit> = Creator()

        /**
         * Reads from a flat object whose keys all carry the "load_carrier__" prefix. optDouble
         * yields NaN for a missing or non-numeric value instead of failing, and optString yields
         * an empty string when a key is missing.
         */
        fun fromJson(json: JSONObject): ShippingUnit {
            val pk = json.optString("load_carrier__pk")
            // UUID.fromString throws IllegalArgumentException when the value is not in UUID form,
            // so fromJson fails rather than returning a partial unit.
            val carrieruuid = UUID.fromString(pk)
            val carrierCode = json.optString("load_carrier__code")
            val carrierTypeCode = json.optString("load_carrier__type__code")
            val carrierWeight = json.optDouble("load_carrier__weight")
            val carrierLength = json.optDouble("load_carrier__length")
            val carrierHeight = json.optDouble("load_carrier__height")
            val carrierWidth = json.optDouble("load_carrier__width")
            val carrierLengthUnit = json.optString("load_carrier__length_unit")
            val carrierWeightUnit = json.optString("load_carrier__weight_unit")
            return ShippingUnit(
                carrieruuid,
                carrierCode,
                carrierTypeCode,
                carrierWeight,
                carrierLength,
                carrierHeight,
                carrierWidth,
                carrierLengthUnit,
                carrierWeightUnit
            )
        }
    }

    class Creator : Parcelable.Creator<ShippingUnit> {
        override fun createFromParcel(parcel: Parcel): ShippingUnit {
            // The !! assertions hold for parcels written by writeToParcel, because every string
            // field of this class is non-null.
            return ShippingUnit(
                parcel.readSerializable() as UUID,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ShippingUnit?> {
            return arrayOfNulls(size)
        }
    }

}
