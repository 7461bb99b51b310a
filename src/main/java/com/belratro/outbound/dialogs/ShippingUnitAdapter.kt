/*
 * Lists shipping units in an Android list view, one inflated row per unit, reusing the load
 * carrier type row layout and format string. Each row shows the unit's carrier type code,
 * dimensions, length unit and carrier code, rendered as HTML, and a tap hands the unit to the
 * callback.
 */
package com.belratro.outbound.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.belratro.core.StringUtils
import com.belratro.outbound.R
import com.belratro.outbound.models.ShippingUnit

class ShippingUnitAdapter(
    private val context: Context,
    private val shippingUnits: List<ShippingUnit>,
    private val shippingUnitOnClick : (shippingUnit: ShippingUnit) -> Unit,
) : BaseAdapter() {
    override fun getCount(): Int = shippingUnits.count()
    override fun getItem(position: Int): ShippingUnit = shippingUnits[position]
    /**
     * The position serves as the ID, so an ID matches the same unit only while the list stays
     * unchanged.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position)
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_shipping_unit, parent, false)
        val typeTxt = view.findViewById<TextView>(R.id.type_txt)
        // The last placeholder, which takes the description in the load carrier type adapter, gets
        // the load carrier code here.
        val infoText = context.getString(
            R.string.loadcarriertype_info,
            item.loadCarrierTypeCode,
            item.loadCarrierLength,
            item.loadCarrierWidth,
            item.loadCarrierHeight,
            item.loadCarrierLengthUnitText,
            item.loadCarrierCode
        ).trimMargin()
        typeTxt.text = StringUtils.formatHTML(infoText)
        // The listener captures this row's unit for the callback.
        view.setOnClickListener {
            shippingUnitOnClick(item)
        }
        return view
    }
}
