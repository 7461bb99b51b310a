/*
 * Represents a pick list for one order and its lines, built from server JSON or restored from a
 * Parcel. fromJson reads the client code first and passes it to every PickListLine. It also turns
 * the created timestamp into a display string through StringUtils. The parcel methods share one
 * field order, and the line count is written just before the lines.
 */
package com.belratro.outbound.models

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import com.belratro.core.StringUtils
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

class PickList(
    val id: UUID,
    val pickListNumber: Int,
    val orderID: String,
    val orderNumber: String,
    val orderDate: String,
    val clientCode: String,
    val supplier: String,
    val lines: Array<PickListLine>,
    val method: String?
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Creator<PickList> = object : Creator<PickList>{
            override fun createFromParcel(source: Parcel): PickList {
                return PickList(
                    source.readSerializable() as UUID,
                    source.readInt(),
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    Array(source.readInt()) {
                        PickListLine.CREATOR.createFromParcel(source)
                    },
                    source.readString()
                )
            }

            override fun newArray(size: Int): Array<PickList?> {
                return arrayOfNulls(size)
            }
        }

        fun fromJson(json: JSONObject): PickList {
            val lines = json.optJSONArray("pick_list_lines")
            val locale = Locale.getDefault()
            // A new formatter is created on each call with the default locale, so no
            // SimpleDateFormat instance is shared between threads.
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", locale)
            val date = StringUtils.parseDateToLocalized(dateFormatter, json.optString("created"))
            // A missing client object or code throws NullPointerException before any line is
            // parsed.
            val clientCode = json.optJSONObject("client")?.optString("code")!!

            return PickList(
                UUID.fromString(json.optString("pick_list_id")),
                json.optInt("pick_list_number"),
                json.optString("id"),
                json.optString("number"),
                date,
                clientCode,
                json.optString("supplier"),
                (0 until (lines?.length() ?: 0)).map { i ->
                    PickListLine.fromJson(lines?.opt(i) as JSONObject, clientCode)
                }.toTypedArray(),
                json.optJSONObject("pick_list_pick_method")?.optString("method_type")
            )
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(id)
        out.writeInt(pickListNumber)
        out.writeString(orderID)
        out.writeString(orderNumber)
        out.writeString(orderDate)
        out.writeString(clientCode)
        out.writeString(supplier)
        out.writeInt(lines.size)
        lines.forEach { line ->
            line.writeToParcel(out, flags)
        }
        out.writeString(method)
    }
}
