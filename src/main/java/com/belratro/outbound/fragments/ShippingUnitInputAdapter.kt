/*
 * Backs a list of rows in which the user first scans a shipping unit, then enters a quantity, and
 * finally sees the finished line. Each row's step is worked out from its item's shippingUnit and
 * quantity. ShippingUnitInputLineView then shows or hides that row's widgets to match. Button taps
 * and keyboard actions go to the lambdas passed into the constructor. Row helpers are kept in a
 * map keyed by position and are stored only when getView runs, so the position-based methods below
 * need getView to have built that position first, or their !! throws.
 */
package com.belratro.outbound.fragments

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import com.belratro.core.CustomTextInput
import com.belratro.core.StringUtils
import com.belratro.outbound.R
import com.belratro.outbound.models.ShippingUnitMutation
import com.belratro.outbound.utils.ShippingUnitFragmentProgress

/**
 * The scan, fetch and quantity callbacks receive the row's input widget and its position, the same
 * position that setProgress, setShippingUnitText and setQuantityText accept.
 */
class ShippingUnitInputAdapter(
    private val context: Context,
    private val inputValues: List<ShippingUnitMutation>,
    private val shippingUnitButtonOnClick: (scanBarcodeInput: CustomTextInput, position: Int) -> Unit,
    private val deleteButtonOnClick: (item: ShippingUnitMutation) -> Unit,
    private val fetchShippingUnit: (scanBarcodeInput: CustomTextInput, position: Int) -> Unit,
    private val enteredQuantity: (scanBarcodeInput: CustomTextInput, position: Int) -> Unit
) : BaseAdapter() {
    override fun getCount(): Int {
        return inputValues.size
    }

    override fun getItem(position: Int): ShippingUnitMutation {
        return inputValues[position]
    }

    override fun getItemId(position: Int): Long {
        // Positions double as ids, so an id follows the slot and not the item when items are
        // inserted or removed.
        return position.toLong()
    }

    /**
     * Maps a position to the helper of the row last built for it. Each getView call overwrites the
     * entry, and entries for positions that no longer exist are never removed.
     */
    private val elements : HashMap<Int, ShippingUnitInputLineView> = HashMap()

    /**
     * Groups one row's widgets so that their visibility and enabled state can be switched
     * together.
     */
    class ShippingUnitInputLineView(
        private val shippingUnitInput: CustomTextInput,
        private val shippingUnitButton: Button,
        private val deleteButton: Button,
        private val editButton: Button,
        private var quantityInput: CustomTextInput,
        private var shippingUnitNameTxt: TextView,
        private var shippingUnitTxt: TextView,
        private var quantityNameTxt: TextView,
        private var quantityTxt: TextView
    ) {
        fun enable() {
            shippingUnitInput.isEnabled = true
            shippingUnitButton.isEnabled = true
            deleteButton.isEnabled = true
            quantityInput.isEnabled = true
            editButton.isEnabled = true
        }

        // Only the two inputs and three buttons are toggled; the text views keep their state.
        fun disable() {
            shippingUnitInput.isEnabled = false
            shippingUnitButton.isEnabled = false
            deleteButton.isEnabled = false
            quantityInput.isEnabled = false
            editButton.isEnabled = false
        }

        // Focus is judged by the shipping-unit input alone, so a row whose quantity input has
        // focus reports false.
        fun hasFocus() : Boolean {
            return shippingUnitInput.hasFocus()
        }

        fun requestFocus() {
            shippingUnitInput.requestFocus()
        }

        // Only edit and delete are affected, and the next setProgress call sets their visibility
        // again.
        fun hideButtons() {
            editButton.visibility = View.GONE
            deleteButton.visibility = View.GONE
        }

        fun showButtons() {
            editButton.visibility = View.VISIBLE
            deleteButton.visibility = View.VISIBLE
        }

        // Each step sets the visibility of all nine widgets. LOADING changes nothing, so the row
        // keeps its previous layout while a lookup is pending.
        fun setProgress(progress: ShippingUnitFragmentProgress) {
            when(progress) {
                ShippingUnitFragmentProgress.SHIPPINGUNIT -> {
                    shippingUnitInput.visibility = View.VISIBLE
                    shippingUnitButton.visibility = View.VISIBLE
                    quantityInput.visibility = View.GONE
                    shippingUnitNameTxt.visibility = View.GONE
                    shippingUnitTxt.visibility = View.GONE
                    quantityNameTxt.visibility = View.GONE
                    quantityTxt.visibility = View.GONE
                    editButton.visibility = View.GONE
                    deleteButton.visibility = View.VISIBLE
                }
                ShippingUnitFragmentProgress.LOADING -> {}
                // The scanned unit stays on screen as text while the quantity is typed.
                ShippingUnitFragmentProgress.QUANTITY -> {
                    shippingUnitInput.visibility = View.GONE
                    shippingUnitButton.visibility = View.GONE
                    quantityInput.visibility = View.VISIBLE
                    shippingUnitNameTxt.visibility = View.VISIBLE
                    shippingUnitTxt.visibility = View.VISIBLE
                    quantityNameTxt.visibility = View.GONE
                    quantityTxt.visibility = View.GONE
                    editButton.visibility = View.VISIBLE
                    deleteButton.visibility = View.VISIBLE
                }
                ShippingUnitFragmentProgress.COMPLETE -> {
                    shippingUnitInput.visibility = View.GONE
                    shippingUnitButton.visibility = View.GONE
                    quantityInput.visibility = View.GONE
                    shippingUnitNameTxt.visibility = View.VISIBLE
                    shippingUnitTxt.visibility = View.VISIBLE
                    quantityNameTxt.visibility = View.VISIBLE
                    quantityTxt.visibility = View.VISIBLE
                    editButton.visibility = View.VISIBLE
                    deleteButton.visibility = View.VISIBLE
                }
            }
        }

        fun setShippingUnitText(t: String) {
            shippingUnitTxt.text = t
        }

        fun setQuantityText(t: String) {
            quantityTxt.text = t
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item: ShippingUnitMutation = getItem(position)
        // convertView is not reused, so every call builds a new row and a new helper.
        val view: View = LayoutInflater.from(context)
            .inflate(R.layout.fragment_shipping_unit_input, parent, false)

        val shippingUnitInput = view.findViewById<CustomTextInput>(R.id.shipping_unit_input)
        val shippingUnitButton = view.findViewById<Button>(R.id.shipping_unit_btn)
        val deleteButton = view.findViewById<Button>(R.id.shipping_unit_delete_btn)
        val editButton = view.findViewById<Button>(R.id.edit_btn)
        val quantityInput = view.findViewById<CustomTextInput>(R.id.quantity_input)
        val shippingUnitNameTxt = view.findViewById<TextView>(R.id.shippingunit_name_txt)
        val shippingUnitTxt = view.findViewById<TextView>(R.id.shippingunit_txt)
        val quantityNameTxt = view.findViewById<TextView>(R.id.quantity_name_txt)
        val quantityTxt = view.findViewById<TextView>(R.id.quantity_txt)

        val lineView = ShippingUnitInputLineView(shippingUnitInput, shippingUnitButton, deleteButton, editButton, quantityInput, shippingUnitNameTxt, shippingUnitTxt,
            quantityNameTxt, quantityTxt)

        // Stored before the calls below because they, the edit handler and the position-based
        // methods all look the row up in the map.
        elements[position] = lineView

        // For example, quantity 2.5 gives COMPLETE, while quantity 0.0 with a unit set gives
        // QUANTITY.
        elements[position]!!.setProgress(getCurrentProgress(position))

        if(this.getItem(position).shippingUnit != null) {
            elements[position]!!.setShippingUnitText(this.getItem(position).shippingUnit!!.loadCarrierCode)
        }

        // The quantity text is set even when it is zero, but it is only visible in COMPLETE.
        elements[position]!!.setQuantityText(StringUtils.formatNumber(context, this.getItem(position).quantity))

        shippingUnitButton.setOnClickListener {
            shippingUnitButtonOnClick(shippingUnitInput, position)
        }

        // Passes the item object rather than its position.
        deleteButton.setOnClickListener {
            deleteButtonOnClick(item)
        }


        // The input keeps this text even after edit clears shippingUnit, so stepping back shows
        // the previous code in the field.
        item.shippingUnit?.let {
            shippingUnitInput.setText(it.loadCarrierCode)
        }

        shippingUnitInput.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE, KeyEvent.KEYCODE_ENTER, EditorInfo.IME_ACTION_UNSPECIFIED -> {
                    fetchShippingUnit(shippingUnitInput, position)
                }
            }
            // Returning false leaves the action unconsumed, so the text view's default handling
            // still runs after the fetch.
            false
        }

        quantityInput.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE,
                KeyEvent.KEYCODE_ENTER,
                EditorInfo.IME_ACTION_UNSPECIFIED, EditorInfo.IME_ACTION_NEXT -> {
                    enteredQuantity(quantityInput, position)
                }
            }
            false
        }

        // Steps the row back by one stage by changing the item itself. The stage is recomputed at
        // click time, so two clicks on a complete row go COMPLETE to QUANTITY to SHIPPINGUNIT.
        editButton.setOnClickListener {
            val progress = getCurrentProgress(position)
            when(progress) {
                ShippingUnitFragmentProgress.QUANTITY -> {
                    // Clearing the unit means getCurrentProgress returns SHIPPINGUNIT when the row
                    // is rebuilt, provided the quantity is still 0.0.
                    getItem(position).shippingUnit = null
                    elements[position]!!.setProgress(ShippingUnitFragmentProgress.SHIPPINGUNIT)
                }
                ShippingUnitFragmentProgress.COMPLETE -> {
                    // With the quantity at 0.0 but the unit still set, getCurrentProgress now
                    // yields QUANTITY.
                    getItem(position).quantity = 0.0
                    elements[position]!!.setProgress(ShippingUnitFragmentProgress.QUANTITY)
                }
                else -> {}
            }
        }

        return view
    }

    // A non-zero quantity marks the line as complete; otherwise the shipping unit decides the step
    private fun getCurrentProgress(position: Int): ShippingUnitFragmentProgress {
        return if(this.getItem(position).quantity != 0.0) {
            ShippingUnitFragmentProgress.COMPLETE
        } else if(this.getItem(position).shippingUnit != null){
            ShippingUnitFragmentProgress.QUANTITY
        } else {
            ShippingUnitFragmentProgress.SHIPPINGUNIT
        }
    }

    /**
     * Throws through !! if getView has not yet built a row at this position.
     */
    fun disable(position: Int) {
        elements[position]!!.disable()
    }

    fun enable(position: Int) {
        elements[position]!!.enable()
    }

    /**
     * Returns a position only when exactly one stored helper reports focus. With none or several,
     * it returns null; several can occur because outdated helpers stay in the map.
     */
    fun getIndexWithFocus(): Int? {
        val focussed = elements.filterValues { item -> item.hasFocus() }
        return if (focussed.count() == 1) {
            focussed.keys.first()
        } else {
            null
        }
    }

    fun requestFocus(position: Int) {
        elements[position]!!.requestFocus()
    }

    fun hideButtons() {
        // Reaches every stored helper, including those of rows built earlier for positions that
        // are no longer shown.
        elements.forEach {(_, lineView) -> lineView.hideButtons()  }
    }

    fun showButtons() {
        elements.forEach {(_, lineView) -> lineView.showButtons()  }
    }

    /**
     * Changes only the widgets and not the item, so the next getView call recomputes the step from
     * the item data and may show a different one.
     */
    fun setProgress(position: Int, progress: ShippingUnitFragmentProgress) {
        elements[position]!!.setProgress(progress)
    }

    fun setShippingUnitText(position: Int, t: String) {
        elements[position]!!.setShippingUnitText(t)
    }

    /**
     * The text is visible only while the row is in COMPLETE.
     */
    fun setQuantityText(position: Int, t: String) {
        elements[position]!!.setQuantityText(t)
    }
}
