/*
 * Models a load carrier with an optional code and a list of available stock items, built from JSON
 * or sent through a Parcel. The parcel holds the id, the code, a count and then each StockItem in
 * turn. createFromParcel must read them in that order, and each StockItem's own parcel format sits
 * inside this one.
 */
package com.belratro.outbound.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject
import java.util.UUID

class LoadCarrier(
    val id: UUID,
    var code: String?,
    var available_stock: ArrayList<StockItem>
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LoadCarrier> {
            override fun createFromParcel(parcel: Parcel): LoadCarrier {
                val id = parcel.readSerializable() as UUID
                val code = parcel.readString()
                // The count written by writeToParcel sets how many StockItems are read next; for
                // example, 3 means three StockItem reads in a row from the same parcel.
                val stockSize = parcel.readInt()
                val stock = ArrayList(
                    Array(stockSize) {
                        StockItem.CREATOR.createFromParcel(parcel)
                    }.toList()
                )

                return LoadCarrier(id, code, stock)
            }

            override fun newArray(size: Int): Array<LoadCarrier?> {
                return arrayOfNulls(size)
            }
        }

        fun fromJson(json: JSONObject): LoadCarrier {
            val jsonStockItems = json.optJSONArray("available_stock")
            val stockInventories = ArrayList<StockItem>()

            // If there is no available_stock array, the carrier gets an empty list and no error is
            // raised.
            if (jsonStockItems != null) {
                for (i in 0 until jsonStockItems.length()) {
                    val inventory = jsonStockItems.getJSONObject(i)
                    val minimalInventory = StockItem.fromJson(inventory)

                    // StockItem.fromJson can return null, and those entries are dropped, so the
                    // list may be shorter than the JSON array.
                    if (minimalInventory != null) {
                        stockInventories.add(minimalInventory)
                    }
                }
            }

            return LoadCarrier(
                UUID.fromString(json.optString("id")),
                json.optString("code"),
                stockInventories
            )
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(id)
        out.writeString(code)
        out.writeInt(available_stock.size)
        for (element in available_stock) {
            element.writeToParcel(out, flags)
        }
    }
}
