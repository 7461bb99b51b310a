/*
 * Feeds a list of load carrier types to an Android list view, inflating one row per item. Each row
 * shows HTML-formatted text built from the type's code, dimensions, length unit and description.
 * Tapping a row passes that item to the supplied callback.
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
import com.belratro.outbound.models.LoadCarrierType

class LoadCarrierTypeAdapter(
    private val context: Context,
    private val loadCarrierTypes: List<LoadCarrierType>,
    private val loadCarrierTypeOnClick : (loadCarrierType: LoadCarrierType) -> Unit,
) : BaseAdapter() {
    override fun getCount(): Int = loadCarrierTypes.count()
    override fun getItem(position: Int): LoadCarrierType = loadCarrierTypes[position]
    /**
     * The row position doubles as the item ID, so an ID keeps pointing at the same type only while
     * the list is unchanged.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position)
        // A new row is inflated on every call without reusing convertView, and attachToRoot is
        // false so the list view attaches it.
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_shipping_unit, parent, false)
        val typeTxt = view.findViewById<TextView>(R.id.type_txt)
        val description = StringUtils.nullToDash(item.description)
        // The arguments fill the format placeholders in order: code, length, width, height, unit
        // text, then description. trimMargin strips each line's leading whitespace up to a '|'
        // prefix.
        val infoText = context.getString(
            R.string.loadcarriertype_info,
            item.code,
            item.length,
            item.width,
            item.height,
            item.lengthUnitText,
            description
        ).trimMargin()
        typeTxt.text = StringUtils.formatHTML(infoText)
        // The listener captures this row's item, so the callback receives the tapped type.
        view.setOnClickListener {
            loadCarrierTypeOnClick(item)
        }
        return view
    }
}
