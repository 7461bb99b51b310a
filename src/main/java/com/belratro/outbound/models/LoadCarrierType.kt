/*
 * Describes a type of load carrier: its code, weight, dimensions, their units and an optional
 * translated description. It is built from JSON or sent through a Parcel. fromJson takes the
 * description from whatever Converters builds out of the translations array. The two parcel
 * methods share one fixed field order.
 */
package com.belratro.outbound.models

import android.os.Parcel
import android.os.Parcelable
import com.belratro.outbound.utils.Converters
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

class LoadCarrierType(
    val id: UUID,
    val code: String,
    val weight: Double,
    val length: Double,
    val height: Double,
    val width: Double,
    val lengthUnit: String,
    val weightUnit: String,
    val description: String?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LoadCarrierType> {
            override fun createFromParcel(parcel: Parcel): LoadCarrierType {
                val id = parcel.readSerializable() as UUID
                // Fields must be read in the order writeToParcel wrote them: id, code, weight,
                // length, height, width, length unit, weight unit, description. Only description
                // may be null.
                val code = parcel.readString()!!
                val weight = parcel.readDouble()
                val length = parcel.readDouble()
                val height = parcel.readDouble()
                val width = parcel.readDouble()
                val lengthUnit = parcel.readString()!!
                val weightUnit = parcel.readString()!!
                val description = parcel.readString()

                return LoadCarrierType(id, code, weight, length, height, width, lengthUnit, weightUnit, description)
            }

            override fun newArray(length: Int): Array<LoadCarrierType?> {
                return arrayOfNulls(length)
            }
        }

        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): LoadCarrierType {
            // optJSONArray returns null when translations is absent, and a null result from the
            // converter leaves description null.
            val jsonTranslations = json.optJSONArray("translations")
            val translations = Converters.getTranslationFromJson(jsonTranslations)

            return LoadCarrierType(
                UUID.fromString(json.optString("id")),
                json.optString("code"),
                json.optDouble("weight"),
                json.optDouble("length"),
                json.optDouble("height"),
                json.optDouble("width"),
                json.optString("length_unit"),
                json.optString("weight_unit"),
                translations?.optString("description")
            )
        }
    }

    val lengthUnitText: String
        get() {
            // Locale.ROOT keeps lowercasing independent of the device locale, so "CM" becomes "cm"
            // even on a device set to Turkish.
            return lengthUnit.lowercase(Locale.ROOT)
        }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(id)
        out.writeString(code)
        out.writeDouble(weight)
        out.writeDouble(length)
        out.writeDouble(height)
        out.writeDouble(width)
        out.writeString(lengthUnit)
        out.writeString(weightUnit)
        out.writeString(description)
    }
}
