/*
 * Pairs an optional ShippingUnit with a quantity that defaults to 0.0. The unit is embedded by
 * calling its writeToParcel directly after an int flag of 1, or only a flag of 0 is written when
 * it is absent. createFromParcel therefore reads the flag first, then hands the same parcel to
 * ShippingUnit.CREATOR, and reads the trailing quantity last.
 */
package com.belratro.outbound.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

class ShippingUnitMutation(
    var shippingUnit: ShippingUnit?,
    var quantity: Double = 0.0
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (shippingUnit == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            shippingUnit?.writeToParcel(parcel, flags)
        }
        parcel.writeDouble(quantity)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShippingUnitMutation> = Creator()

        /**
         * Quantity and the load carrier fields come from the same flat object, so the unit is
         * never null here, and a malformed pk makes this throw.
         */
        fun fromJson(json: JSONObject): ShippingUnitMutation {
            val quantity = json.optDouble("quantity")
            val shippingUnit = ShippingUnit.fromJson(json)
            return ShippingUnitMutation(shippingUnit, quantity)
        }
    }

    class Creator : Parcelable.Creator<ShippingUnitMutation> {
        override fun createFromParcel(parcel: Parcel): ShippingUnitMutation {
            return ShippingUnitMutation(
                if (parcel.readInt() == 0) null else ShippingUnit.CREATOR.createFromParcel(
                    parcel
                ),
                parcel.readDouble(),
            )
        }

        override fun newArray(size: Int): Array<ShippingUnitMutation?> {
            return arrayOfNulls(size)
        }
    }
}
