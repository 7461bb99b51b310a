/*
 * Represents the stock of a product, with optional quantity totals and descriptive text, created
 * from a JSON row that has a translations array or rebuilt from a Parcel. Each nullable double is
 * parcelled as an int presence flag followed by the value only when it is present. Creator reads
 * the flags in the same order, relying on Kotlin evaluating the constructor arguments left to
 * right. Strings need no flag because writeString accepts null.
 */
package com.belratro.outbound.models

import android.os.Parcel
import android.os.Parcelable

import com.belratro.outbound.utils.Converters

import java.util.UUID

import org.json.JSONObject

class StockItem(
    val id: UUID,
    val productCode: String?,
    val productGTIN: String?,
    val quantity__sum: Double?,
    val available: Double?,
    val unavailable: Double?,
    val name: String?,
    val description: String?,
    val batch_code: String?,
    val serial_number: String?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        parcel.writeString(productCode)
        parcel.writeString(productGTIN)
        // Example: if quantity__sum is null, only 0 is written; if available is 5.0, then 1 and
        // 5.0 follow. The reader sees 0, yields null and reads no double for that field.
        if (quantity__sum == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(quantity__sum)
        }
        if (available == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(available)
        }
        if (unavailable == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(unavailable)
        }
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(batch_code)
        parcel.writeString(serial_number)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StockItem> = Creator()

        /**
         * Returns null when translations is missing or empty, or when Converters yields no
         * translation from it. Name and description come from that translation, while every other
         * field comes from the top-level object.
         */
        fun fromJson(json: JSONObject): StockItem? {
            val translations = json.optJSONArray("translations")
            if (translations == null || translations.length() == 0) {
                return null
            }
            val translation = Converters.getTranslationFromJson(translations) ?: return null
            // UUID.fromString throws IllegalArgumentException for an id not in UUID form; this is
            // reached only after the translation checks pass.
            val id = UUID.fromString(json.optString("id"))
            val code = json.optString("code")
            val gtin = json.optString("gtin")
            // optDouble returns NaN rather than null for a missing or non-numeric value, so items
            // built here never have null quantities. The null path of the parcel format serves
            // only items constructed by other means.
            val quantity = json.optDouble("quantity__sum")
            // The two availability keys are uppercase, unlike the other keys.
            val available = json.optDouble("AVAILABLE")
            val unavailable = json.optDouble("UNAVAILABLE")
            val name = translation.optString("name")
            val description = translation.optString("description")
            val batch_code = json.optString("batch_code")
            val serial_number = json.optString("serial_number")
            return StockItem(
                id,
                code,
                gtin,
                quantity,
                available,
                unavailable,
                name,
                description,
                batch_code,
                serial_number
            )
        }
    }

    class Creator : Parcelable.Creator<StockItem> {
        override fun createFromParcel(parcel: Parcel): StockItem {
            // Each flag is read immediately before its double, matching the write order:
            // quantity__sum, then available, then unavailable.
            return StockItem(
                parcel.readSerializable() as UUID,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<StockItem?> {
            return arrayOfNulls(size)
        }
    }
}
