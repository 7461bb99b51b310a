/*
 * Holds a compact reference to a pick list (id, number, client code) that can be built from a JSON
 * object or sent between Android components through a Parcel, with writeToParcel and
 * createFromParcel using the same field order.
 */
package com.belratro.outbound.models

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import org.json.JSONObject
import java.util.UUID

class CompactPickList(val id: UUID, val number: Int, val clientCode: String): Parcelable {

    companion object {
        @JvmField
        val CREATOR: Creator<CompactPickList> = object : Creator<CompactPickList> {
            override fun createFromParcel(source: Parcel): CompactPickList {
                // Reads the UUID, the Int and then the String in the order writeToParcel wrote
                // them; the !! assumes a non-null client code was written.
                return CompactPickList(
                    source.readSerializable() as UUID,
                    source.readInt(),
                    source.readString()!!
                )
            }

            override fun newArray(size: Int): Array<CompactPickList?> {
                return arrayOfNulls(size)
            }
        }

        fun fromJson(json: JSONObject): CompactPickList {
            return CompactPickList(
                UUID.fromString(json.optString("id")),
                json.optInt("number"),
                json.optJSONObject("client")?.optString("code")!!
            )
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(id)
        out.writeInt(number)
        out.writeString(clientCode)
    }
}
