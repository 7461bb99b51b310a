/*
 * Models one pick list line, which is either a plain line or a combined line whose sub lines sit
 * in _lines and may be combined again. Each getter and setter that takes a lineId works on the
 * line's own fields when it is plain; when it is combined it adds up or updates all sub lines for
 * a null id, or only the direct sub line with that id. Posting a plain line sends its scanned
 * quantity, any load carrier override and its shipping unit quantities, while a combined line
 * posts its sub lines one at a time, each after the previous one succeeds. fromJson builds the
 * tree recursively from server JSON, and the parcel code writes and reads it in one fixed field
 * order.
 */
package com.belratro.outbound.models

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.widget.Toast

import com.android.volley.VolleyError
import com.belratro.core.Http
import com.belratro.core.StringUtils
import com.belratro.outbound.R

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * On a combined line the quantity, scanned and mutation getters read the sub lines rather than the
 * underscore fields.
 */
class PickListLine
    (
    val location: String,
    val productCode: String,
    val productPK: UUID,
    val productName: String,
    val productGTIN: String?,
    val productDescription: String?,
    val loadCarrier: String,
    val measurementUnit: String,
    val inboundDate: String,
    val batchCode: String?,
    val serialNumber: String?,
    val expirationDate: String,
    val pickListClientCode: String,
    val otherLoadCarrierPossible: Boolean,
    val id: UUID,
    val orderNumber: Int,
    private val _quantity: Double,
    private val _shippingUnitMutations: ArrayList<ShippingUnitMutation>,
    private var _actualQuantity: Double,
    private var _isScanned: Boolean,
    private var _loadCarrierOverride: LoadCarrier?,
    private val _lines: List<PickListLine>
) : Parcelable {

    /**
     *  Combined PickListLine items hold their sub lines in _lines.
     *  Their quantities get added up, and posting a combined PickListLine
     *  posts each of its sub lines in turn.
     */

    val combined
        get() = _lines.isNotEmpty()

    // Setting the override pushes the same value down through every nested sub line, so each plain
    // line posts it on its own.
    var loadCarrierOverride: LoadCarrier?
        get() = _loadCarrierOverride
        set(value) {
            _loadCarrierOverride = value
            _lines.forEach { line ->
                line.loadCarrierOverride = value
            }
        }

    // Flattens the tree to its plain lines, for example a combined A holding plain B and combined
    // C (holding D and E) gives [B, D, E].
    val lines: List<PickListLine>
        get() = if (!combined) listOf(this) else _lines.map { it.lines }.flatten()

    // A null lineId sums over every sub line, for example sub lines of 3 and 5 give 8, while the
    // second line's id gives only 5. An id that matches no direct sub line gives 0.
    fun getQuantity(lineId: UUID?): Double {
        if (!combined)
            return _quantity
        return if (lineId == null) {
            _lines.sumOf { it.getQuantity(lineId) }
        } else {
            _lines.filter { it.id == lineId }.sumOf { it.getQuantity(lineId) }
        }
    }

    fun getActualQuantity(lineId: UUID?): Double {
        if (!combined)
            return _actualQuantity
        return if (lineId == null) {
            _lines.sumOf { it.getActualQuantity(lineId) }
        } else {
            _lines.filter { it.id == lineId }.sumOf { it.getActualQuantity(lineId) }
        }
    }

    // A null lineId writes the same value into every sub line rather than splitting it, and an
    // unknown id changes nothing.
    fun setActualQuantity(lineId: UUID?, value: Double) {
        if (!combined)
            _actualQuantity = value
        else if (lineId == null) {
            _lines.forEach { it.setActualQuantity(lineId, value) }
        } else {
            val line = _lines.firstOrNull { it.id == lineId } ?: return;
            line.setActualQuantity(lineId, value)
        }
    }

    // A null lineId needs every sub line scanned. A given id must match a direct sub line, because
    // first throws NoSuchElementException when none does.
    fun getIsScanned(lineId: UUID?): Boolean {
        if (!combined)
            return _isScanned
        return if (lineId == null) {
            _lines.all { it.getIsScanned(lineId) }
        } else {
            _lines.first { it.id == lineId }.getIsScanned(lineId)
        }
    }

    // Follows the same routing as setActualQuantity: a null lineId sets every sub line, and an
    // unknown id is ignored.
    fun setIsScanned(lineId: UUID?, value: Boolean) {
        if (!combined)
            _isScanned = value
        else if (lineId == null) {
            _lines.forEach { it.setIsScanned(lineId, value) }
        } else {
            val line = _lines.firstOrNull { it.id == lineId } ?: return;
            line.setIsScanned(lineId, value)
        }
    }

    // A plain line returns its own backing list, not a copy. With a null lineId the mutations of
    // all sub lines are joined into one new list.
    fun getShippingUnitMutations(lineId: UUID?): List<ShippingUnitMutation> {
        if (!combined)
            return _shippingUnitMutations
        return if (lineId == null) {
            _lines.flatMap { it.getShippingUnitMutations(lineId) }
        } else {
            _lines.first { it.id == lineId }.getShippingUnitMutations(lineId)
        }
    }

    // On a combined line the id must match a direct sub line or first throws.
    fun addShippingUnitMutation(lineId: UUID, mutation: ShippingUnitMutation) {
        if (!combined)
            _shippingUnitMutations.add(mutation)
        else {
            _lines.first { it.id == lineId }.addShippingUnitMutation(lineId, mutation)
        }
    }

    // Removal goes to every sub line, so a mutation is removed wherever it sits in the tree.
    fun removeShippingUnitMutations(
        mutationsToRemove: Set<ShippingUnitMutation>
    ) {
        if (!combined)
            _shippingUnitMutations.removeAll(mutationsToRemove)
        else {
            _lines.forEach {
                it.removeShippingUnitMutations(mutationsToRemove)
            }
        }
    }

    // Yields one add_file URL per plain line, in tree order, so a combined line with two plain sub
    // lines gives two URLs.
    fun getPhotoPostUrls(context: Context, sharedPref: SharedPreferences): List<String> {
        if (!combined) {
            val rootUrl = sharedPref.getString(context.getString(R.string.saved_root_url_key), null)
            val urlBuilder = Uri.parse("$rootUrl/api/v1/orders/picklistline/${id}/add_file/")
            return listOf(urlBuilder.toString())
        } else {
            val urls = arrayListOf<String>()
            _lines.forEach {
                urls.addAll(it.getPhotoPostUrls(context, sharedPref))
            }
            return urls
        }
    }

    fun post(
        context: Context,
        sharedPref: SharedPreferences,
        onSuccessExtra: (() -> Unit)? = null,
        onFailureExtra: ((VolleyError) -> Unit)? = null
    ) {
        // A combined line sends no request of its own; only its plain lines are posted.
        if (combined) {
            this.postSequentially(context, sharedPref, onSuccessExtra, onFailureExtra);
        } else {
            val data = JSONObject()
            data.put("scanned_quantity", this._actualQuantity)

            // The new_load_carrier key is sent only while an override is set.
            this._loadCarrierOverride?.let {
                data.put("new_load_carrier", it.code)
            }

            // one entry per shipping unit; mutations without a shipping unit are left out
            val shippingUnitsToPost = _shippingUnitMutations.filter {
                // associate keeps the last quantity for a repeated shipping unit, so two mutations
                // for one unit with 2 and 3 post only 3.
                it.shippingUnit != null
            }.associate {
                // it.shippingUnit!! was just filtered for null above, so this should be safe
                Pair(it.shippingUnit!!, it.quantity)
            }.map {
                JSONObject().apply {
                    put("load_carrier_pk", it.key.loadCarrierPK)
                    put("quantity", it.value)
                }
            }

            // With no shipping unit quantities, the shipping_units key is left out of the body.
            if (shippingUnitsToPost.isNotEmpty())
                data.put("shipping_units", JSONArray(shippingUnitsToPost))

            val rootUrl = sharedPref.getString(context.getString(R.string.saved_root_url_key), null)
            val url = "$rootUrl/api/v1/orders/picklistline/${this.id}/outbound/"
            // The success toast appears once for each plain line posted, so a combined post shows
            // one toast per sub line.
            Http.makeApiPOSTRequest(context, url, data, { _ ->
                Toast.makeText(
                    context,
                    context.getString(R.string.picklistline_processed),
                    Toast.LENGTH_SHORT
                ).show()
                if (onSuccessExtra != null) {
                    onSuccessExtra()
                }
            }, { error ->
                onFailureExtra?.invoke(error)
            })
        }
    }

    // The next sub line is posted only from the success callback of the previous one, so requests
    // never overlap. A failure passes the error on and stops the chain, which leaves later sub
    // lines unposted, and onSuccessExtra runs only after the last one succeeds.
    private fun postSequentially(
        context: Context,
        sharedPref: SharedPreferences,
        onSuccessExtra: (() -> Unit)?,
        onFailureExtra: ((VolleyError) -> Unit)?,
        index: Int = 0
    ) {
        if (index < _lines.size) {
            _lines[index].post(context, sharedPref, {
                // Call this function recursively for the next index
                postSequentially(context, sharedPref, onSuccessExtra, onFailureExtra, index + 1)
            }, { error ->
                onFailureExtra?.invoke(error)
            })
        } else {
            onSuccessExtra?.invoke()
        }
    }

    companion object {
        fun fromJson(
            json: JSONObject,
            _pickListClientCode: String
        ): PickListLine {
            // Both dates arrive in yyyy-MM-dd form and are stored only as the localized strings
            // returned by StringUtils.
            val dateParser = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val inboundDate = StringUtils.parseDateToLocalized(dateParser, json.optString("inbound_date"))
            val expirationDate = StringUtils.parseDateToLocalized(dateParser, json.optString("expiration_date"))

            // A missing or empty pick_list_lines array gives an empty list, which makes the line
            // plain. Each sub line is parsed by this same method with the parent's client code.
            val subLinesJson = json.optJSONArray("pick_list_lines")
            val subLines = ArrayList<PickListLine>()
            if (subLinesJson != null && subLinesJson.length() != 0) {
                for (i in 0 until subLinesJson.length()) {
                    val subLine = subLinesJson.getJSONObject(i)
                    subLines.add(fromJson(subLine, _pickListClientCode))
                }
            }

            val shippingUnitMutationsJson = json.optJSONArray("shipping_unit_mutations")

            return PickListLine(
                json.optString("location"),
                json.optString("product"),
                UUID.fromString(json.optString("product__pk")),
                json.optString("product_name"),
                json.optString("product_gtin"),
                json.optString("product_description"),
                json.optString("load_carrier"),
                json.optString("measurement_unit"),
                inboundDate,
                json.optString("batch_code"),
                json.optString("serial_number"),
                expirationDate,
                _pickListClientCode,
                json.optBoolean("other_loadcarrier_possible"),
                UUID.fromString(json.optString("id")),
                json.optInt("pick_list__order__number"),
                json.optDouble("quantity"),
                ArrayList(
                    (0 until (shippingUnitMutationsJson?.length() ?: 0))
                        .map { index -> ShippingUnitMutation.fromJson(shippingUnitMutationsJson!!.optJSONObject(index))!! }
                        .toList()
                ),
                json.optDouble("actual_quantity"),
                json.optBoolean("is_scanned"),
                null,
                subLines
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<PickListLine> = object : Parcelable.Creator<PickListLine> {
            override fun createFromParcel(parcel: Parcel): PickListLine {
                // Fields must be read in exactly the order writeToParcel writes them. Fields
                // declared non-null are forced with !!, so a null string in those slots throws.
                return PickListLine(
                    location = parcel.readString()!!,
                    productCode = parcel.readString()!!,
                    productPK = parcel.readSerializable() as UUID,
                    productName = parcel.readString()!!,
                    productGTIN = parcel.readString(),
                    productDescription = parcel.readString(),
                    loadCarrier = parcel.readString()!!,
                    measurementUnit = parcel.readString()!!,
                    inboundDate = parcel.readString()!!,
                    batchCode = parcel.readString(),
                    serialNumber = parcel.readString(),
                    expirationDate = parcel.readString()!!,
                    pickListClientCode = parcel.readString()!!,
                    otherLoadCarrierPossible = parcel.readInt() != 0,
                    id = parcel.readSerializable() as UUID,
                    orderNumber = parcel.readInt(),
                    _quantity = parcel.readDouble(),
                    _shippingUnitMutations = ArrayList<ShippingUnitMutation>().also { list ->
                        repeat(parcel.readInt()) {
                            list.add(ShippingUnitMutation.CREATOR.createFromParcel(parcel))
                        }
                    },
                    _actualQuantity = parcel.readDouble(),
                    _isScanned = parcel.readInt() != 0,
                    _loadCarrierOverride = if (parcel.readInt() == 0) null else LoadCarrier.CREATOR.createFromParcel(parcel),
                    _lines = ArrayList<PickListLine>().also { list ->
                        repeat(parcel.readInt()) {
                            list.add(PickListLine.CREATOR.createFromParcel(parcel))
                        }
                    }
                )
            }

            override fun newArray(size: Int): Array<PickListLine?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    // Each list is written as a count followed by its items inline, and the override as a 0 or 1
    // flag followed by the object when present. The combined line's own quantities are still
    // written even though its getters ignore them.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(location)
        parcel.writeString(productCode)
        parcel.writeSerializable(productPK)
        parcel.writeString(productName)
        parcel.writeString(productGTIN)
        parcel.writeString(productDescription)
        parcel.writeString(loadCarrier)
        parcel.writeString(measurementUnit)
        parcel.writeString(inboundDate)
        parcel.writeString(batchCode)
        parcel.writeString(serialNumber)
        parcel.writeString(expirationDate)
        parcel.writeString(pickListClientCode)
        parcel.writeInt(if (otherLoadCarrierPossible) 1 else 0)
        parcel.writeSerializable(id)
        parcel.writeInt(orderNumber)
        parcel.writeDouble(_quantity)
        parcel.writeInt(_shippingUnitMutations.size)
        _shippingUnitMutations.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeDouble(_actualQuantity)
        parcel.writeInt(if (_isScanned) 1 else 0)
        parcel.writeInt(if (_loadCarrierOverride == null) 0 else 1).also {
            if (_loadCarrierOverride != null) _loadCarrierOverride!!.writeToParcel(parcel, flags)
        }
        parcel.writeInt(_lines.size)
        _lines.forEach { it.writeToParcel(parcel, flags) }
    }
}
