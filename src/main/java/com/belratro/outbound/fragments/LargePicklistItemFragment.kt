/*
 * Splits a picked quantity across shipping units for every sub-line of parentLine.
 * createShippingUnitInputSections runs from onCreateView and gives each line an inflated section,
 * a ShippingUnitInputAdapter and a reloader closure, all keyed by orderNumber. showOrUpdateInputs
 * runs every reloader to rebuild the rows and refresh the add button and the remaining-stock
 * message. A shipping unit can come from a scan, the dialog or a backend lookup; each path goes
 * through onEnterShippingUnit to onShippingUnitFetchSuccess, and a typed quantity then goes
 * through onShippingUnitQuantityEntered. setFragmentProgress, editButtonOnClick and disable move
 * the screen between the load carrier, quantity, shipping unit and complete stages.
 */
package com.belratro.outbound.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.belratro.core.CustomTextInput
import com.belratro.core.Http
import com.belratro.core.StringUtils
import com.belratro.outbound.R
import com.belratro.outbound.dialogs.ShippingUnitDialog
import com.belratro.outbound.models.PickListLine
import com.belratro.outbound.models.ShippingUnit
import com.belratro.outbound.models.ShippingUnitMutation
import com.belratro.outbound.utils.HandlesItemEvents
import com.belratro.outbound.utils.PickListItemFragmentProgress
import com.belratro.outbound.utils.ShippingUnitFragmentProgress
import org.json.JSONArray

/**
 * Builds on PickListItemFragment, reusing its load carrier and quantity steps and its error
 * helpers, and adds the shipping unit step.
 */
class LargePicklistItemFragment : PickListItemFragment() {

    /**
     * The host activity must implement this so the shipping unit dialog can be given the units
     * already in use.
     */
    interface HandleShippingUnitChoose {
        fun getUsedShippingUnits(): List<ShippingUnit>
    }

    companion object {
        /**
         * Puts the layout resource into the arguments through ARG_VIEW, next to the row and
         * position flags, so the same base class can inflate this larger layout.
         */
        @JvmStatic
        fun newInstance(
            index: Int,
            numberOfFragments: Int,
            row: PickListLine,
            isFirst: Boolean = false,
            isLast: Boolean = false,
            enableInitially: Boolean = false,
        ): LargePicklistItemFragment {
            return LargePicklistItemFragment().apply {
                arguments = Bundle()
                    .apply {
                        putInt(ARG_VIEW, R.layout.fragment_large_pick_list_item)
                        putInt(ARG_INDEX, index)
                        putParcelable(ARG_ROW, row)
                        putBoolean(ARG_IS_FIRST, isFirst)
                        putBoolean(ARG_IS_LAST, isLast)
                        putBoolean(ENABLE_INITIALLY, enableInitially)
                        putInt(ARG_NUMBER_OF_FRAGMENTS, numberOfFragments)
                    }
            }
        }
    }

    /**
     * Both lateinit views are bound in createShippingUnitInputSections, so setFragmentProgress
     * must not run before onCreateView.
     */
    private lateinit var shippingUnitHeaderTxt: TextView
    private lateinit var shippingUnitsInputsSectionsContainer: LinearLayout

    /**
     * The insertion-ordered maps keep sections and adapters in parentLine.lines order, which lets
     * the scanner fill the first waiting row in screen order.
     */
    private val shippingUnitInputSectionsLayouts = LinkedHashMap<Int, View>()
    private val shippingUnitInputAdapters = LinkedHashMap<Int, ShippingUnitInputAdapter>()

    /**
     * Created in createShippingUnitInputSections, so calling showOrUpdateInputs before
     * onCreateView throws UninitializedPropertyAccessException.
     */
    private lateinit var shippingUnitSectionsReloaders: MutableMap<Int, () -> Unit>

    private var initialShippingUnit: ShippingUnit? = null

    /**
     * Set in onAttach; the dialog callback dereferences it with !!, so it relies on the fragment
     * being attached.
     */
    private var handleShippingUnitChoose: HandleShippingUnitChoose? = null

    /**
     * Both casts have to succeed. A host that lacks either interface makes the attach fail with a
     * rethrown ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            handlesItemEvents = context as HandlesItemEvents
            handleShippingUnitChoose = context as HandleShippingUnitChoose
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement onSomeEventListener")
        }
    }

    /**
     * Remaining quantity equals the parent's actual quantity minus the quantities already on
     * shipping units, both queried with a null id. Example: actual 10 with mutations of 4 and 3
     * leaves 3. A result of zero or less blocks the add button.
     */
    fun getNumberOfItemsToDistributeOverShippingUnits(): Double {
        return parentLine.getActualQuantity(null) - parentLine.getShippingUnitMutations(null)
            .sumOf { it.quantity }
    }

    /**
     * Stores the scanned quantity on the child line first. The shipping unit stage only starts
     * once parentLine reports itself scanned.
     */
    override fun processScanResult(quantity: Double, childLine: PickListLine) {
        childLine.setActualQuantity(childLine.id, quantity)
        childLine.setIsScanned(childLine.id, true)
        if (parentLine.getIsScanned(null)) {
            onEnabledState = null
            setFragmentProgress(PickListItemFragmentProgress.SHIPPINGUNITS)
            val mutationsTiedToThisQuantity = childLine.getShippingUnitMutations(childLine.id)
            // A single row that already has a unit but no quantity, for instance one set by
            // setInitialShippingUnit, takes the whole scan. Scanning 12 sets that row to 12.
            if (mutationsTiedToThisQuantity.size == 1 && mutationsTiedToThisQuantity.first().quantity == 0.0 && mutationsTiedToThisQuantity.first().shippingUnit != null) {
                mutationsTiedToThisQuantity.first().quantity = quantity
            }

            if (childLine.getShippingUnitMutations(childLine.id).any { it.shippingUnit == null }) {
                // The !! expects an adapter for this orderNumber, which exists only after the
                // sections have been built.
                shippingUnitInputAdapters[childLine.orderNumber]!!.requestFocus(0)
            }
            showOrUpdateInputs()
        }
    }

    /**
     * Keeps one mutation per load carrier on the line. Every row with the same loadCarrierPK is
     * folded into the first one, and the entered quantity is added to their sum.
     */
    private fun onShippingUnitQuantityEntered(
        quantity: Double,
        shippingUnit: ShippingUnit,
        childLine: PickListLine
    ) {
        val linesForThisShippingUnit = childLine.getShippingUnitMutations(childLine.id)
            .filter { it.shippingUnit != null && it.shippingUnit!!.loadCarrierPK == shippingUnit.loadCarrierPK }
        // Example: two rows for carrier 7 holding 5 and 0, with 3 entered, leave the first row at
        // 8 and remove the second. If no row for this carrier exists, first() throws.
        linesForThisShippingUnit.first().quantity =
            quantity + linesForThisShippingUnit.sumOf { mutation -> mutation.quantity }
        childLine.removeShippingUnitMutations(linesForThisShippingUnit.subList(1, linesForThisShippingUnit.size).toSet())
        // Looked up after the removal so the index points at the surviving merged row.
        val shippingUnitLineIndex =
            childLine.getShippingUnitMutations(childLine.id)
                .indexOfFirst { it.shippingUnit != null && it.shippingUnit!!.loadCarrierPK == shippingUnit.loadCarrierPK }
        shippingUnitInputAdapters[childLine.orderNumber]!!.setQuantityText(
            shippingUnitLineIndex,
            StringUtils.formatNumber(requireContext(), quantity)
        )
        shippingUnitInputAdapters[childLine.orderNumber]!!.setProgress(
            shippingUnitLineIndex,
            ShippingUnitFragmentProgress.COMPLETE
        )
        showOrUpdateInputs()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base class inflates the view. The sections must be built before the first reload,
        // because the reload runs the reloader closures those sections register.
        val fragmentInflatedView = super.onCreateView(inflater, container, savedInstanceState)!!

        createShippingUnitInputSections(fragmentInflatedView)

        showOrUpdateInputs()

        return fragmentInflatedView
    }

    private fun createShippingUnitInputSections(fragmentInflatedView: View) {

        shippingUnitHeaderTxt = fragmentInflatedView.findViewById(R.id.shipping_unit_header_txt)
        shippingUnitHeaderTxt.setText(R.string.shippingunits)

        shippingUnitsInputsSectionsContainer =
            fragmentInflatedView.findViewById(R.id.shipping_units_sections_rows_container)

        shippingUnitSectionsReloaders = LinkedHashMap()

        // Each sub-line gets its own section. Every per-line lookup later in the class uses
        // orderNumber as the key.
        parentLine.lines.forEach { line ->

            val sectionView = LayoutInflater.from(context)
                .inflate(R.layout.fragment_shippingunit_input_section, null)

            val shippingUnitSectionOrderNumberTxt =
                sectionView.findViewById<TextView>(R.id.shipping_unit_section_order_number_txt)
            shippingUnitSectionOrderNumberTxt.text = line.orderNumber.toString()

            // The order number label only shows when parentLine is combined.
            if (!parentLine.combined) {
                shippingUnitSectionOrderNumberTxt.visibility = View.GONE
            }

            val shippingUnitInputsLinearLayout =
                sectionView.findViewById<LinearLayout>(R.id.shipping_unit_input_list)

            val addShippingUnitInputButton =
                sectionView.findViewById<Button>(R.id.add_shipping_unit_input_button)
            // Before adding a row, three checks must pass in order: the line is scanned, no row
            // has a quantity of zero or less, and some fragment-wide quantity is left to
            // distribute.
            addShippingUnitInputButton.setOnClickListener {

                if (!line.getIsScanned(line.id)) {
                    Toast.makeText(
                        activity, getString(R.string.scan_loadcarrier_first),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }

                val hasInvalidInputs =
                    line.getShippingUnitMutations(line.id).any { declaredQuantity -> declaredQuantity.quantity <= 0.0 }

                if (hasInvalidInputs) {
                    Toast.makeText(activity,
                        getString(R.string.fill_or_remove_previous_shippingunits),
                        Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (getNumberOfItemsToDistributeOverShippingUnits() <= 0.0) {
                    Toast.makeText(activity,
                        getString(R.string.no_remaining_quantity),
                        Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                line.addShippingUnitMutation(line.id, ShippingUnitMutation(null))
                showOrUpdateInputs()
            }

            // Guarantees each section starts with at least one empty row for the first shipping
            // unit.
            if (line.getShippingUnitMutations(line.id).isEmpty()) {
                line.addShippingUnitMutation(line.id, ShippingUnitMutation(null))
            }

            val adapter =
                ShippingUnitInputAdapter(requireActivity(),
                    line.getShippingUnitMutations(line.id),
                    shippingUnitButtonOnClick = { shippingUnitInput, quantity ->
                        ShippingUnitDialog(context as FragmentActivity,
                            {
                                // The dialog reads the used units from the host each time it asks,
                                // rather than from a copy made when the dialog was built.
                                handleShippingUnitChoose!!.getUsedShippingUnits()
                            },
                            {
                                // A unit picked in the dialog is passed in directly, so no backend
                                // lookup happens.
                                onEnterShippingUnit(shippingUnitInput, line, quantity, it)
                            },
                            {
                                getNumberOfItemsToDistributeOverShippingUnits()
                            },
                            parentLine).show()
                    },
                    deleteButtonOnClick = {
                        line.removeShippingUnitMutations(setOf(it))
                        if (line.getShippingUnitMutations(line.id).isEmpty()) {
                            // Deleting the last row adds a new empty one, so a section never shows
                            // zero rows.
                            line.addShippingUnitMutation(line.id, ShippingUnitMutation(null))
                        }
                        showOrUpdateInputs()
                    },
                    fetchShippingUnit = { shippingUnitInput, index ->
                        onEnterShippingUnit(shippingUnitInput, line, index)
                    },
                    enteredQuantity = { shippingUnitInput, index ->
                        val quantity = shippingUnitInput.text.toString().toDoubleOrNull()
                            ?: shippingUnitInput.text.toString().toIntOrNull()?.toDouble()
                        if (quantity == null) {
                            // Validation order: unparsable text, then more than this line's
                            // unassigned quantity, then zero or negative. Example: actual 10 with
                            // rows summing to 6 rejects 5 as not enough stock, because only 4 is
                            // left.
                            showErrorForSubLine(line, R.string.error_invalid_amount)
                        } else if (quantity > line.getActualQuantity(line.id) - line.getShippingUnitMutations(line.id).sumOf { it.quantity }) {
                            showErrorForSubLine(line, R.string.error_not_enough_stock)
                        } else if (quantity <= 0.0) {
                            showErrorForSubLine(line, R.string.error_invalid_amount)
                        } else {
                            // The !! needs the row to have a shipping unit already, so a quantity
                            // can only be taken after a unit is chosen.
                            onShippingUnitQuantityEntered(
                                quantity,
                                shippingUnitInputAdapters[line.orderNumber]!!.getItem(index).shippingUnit!!,
                                line
                            )
                        }
                    })

            shippingUnitInputAdapters[line.orderNumber] = adapter

            shippingUnitInputSectionsLayouts[line.orderNumber] = sectionView

            shippingUnitsInputsSectionsContainer.addView(sectionView)

            // Each reload throws away the row views and asks the adapter for fresh ones with
            // getView(i, null, null). Rows therefore always reflect the current mutations.
            shippingUnitSectionsReloaders.put(line.orderNumber) {
                shippingUnitInputsLinearLayout.removeAllViews()

                if (adapter.count > 0) for (i in 0 until adapter.count) shippingUnitInputsLinearLayout.addView(
                    adapter.getView(i, null, null)
                )

                val totalQuantity =
                    line.getShippingUnitMutations(line.id).sumOf { it.quantity }

                // The add button hides once this line's rows reach its actual quantity.
                if (totalQuantity >= line.getActualQuantity(line.id)) {
                    addShippingUnitInputButton.visibility = View.GONE
                } else {
                    addShippingUnitInputButton.visibility = View.VISIBLE
                }

                // A scanned line still under its quantity shows the fragment-wide remainder with
                // the measurement unit. Otherwise its error is cleared.
                if (line.getIsScanned(line.id) && line.getShippingUnitMutations(line.id)
                        .sumOf { it.quantity } < line.getActualQuantity(line.id)
                ) {
                    showErrorForSubLine(
                        line,
                        R.string.stock_to_divide,
                        getNumberOfItemsToDistributeOverShippingUnits().toString(),
                        parentLine.measurementUnit
                    )
                } else {
                    clearErrorForSubLine(line)
                }
            }

        }
    }

    /**
     * Formats the string resource with the given arguments into the section's error area, flags
     * the load carrier input border and sets hasErrors. The section for subLine.orderNumber must
     * already exist.
     */
    fun showErrorForSubLine(
        subLine: PickListLine,
        @StringRes resId: Int,
        vararg args: String
    ) {
        val inputSectionLayout = shippingUnitInputSectionsLayouts[subLine.orderNumber]!!
        val errorLayout = inputSectionLayout.findViewById<ConstraintLayout>(R.id.error_layout)
        val errorMessageTxt = inputSectionLayout.findViewById<TextView>(R.id.error_txt)
        errorLayout.visibility = View.VISIBLE
        errorMessageTxt.text =
            String.format(getString(resId), *args)
        loadCarrierInput.setErrorBorder()
        hasErrors = true
    }

    /**
     * Undoes showErrorForSubLine for one section. Because hasErrors is a single flag, after a
     * reload it holds the result of whichever section ran last.
     */
    fun clearErrorForSubLine(subLine: PickListLine) {
        val inputSectionLayout = shippingUnitInputSectionsLayouts[subLine.orderNumber]!!
        val errorLayout = inputSectionLayout.findViewById<ConstraintLayout>(R.id.error_layout)
        val errorMessageTxt = inputSectionLayout.findViewById<TextView>(R.id.error_txt)
        errorLayout.visibility = View.GONE
        errorMessageTxt.text = ""
        loadCarrierInput.removeErrorBorder()
        hasErrors = false
    }

    /**
     * Moves back one stage. QUANTITY returns to LOADCARRIER, SHIPPINGUNITS returns to QUANTITY and
     * also zeroes the actual quantity, and COMPLETE returns to SHIPPINGUNITS with the existing
     * mutations kept. Any other stage is only re-enabled.
     */
    override fun editButtonOnClick() {
        if (!isEnabled) return

        when (progress) {
            PickListItemFragmentProgress.QUANTITY -> {
                parentLine.setIsScanned(null, false)
                onEnabledState = null
                clearShippingUnits()
                setFragmentProgress(PickListItemFragmentProgress.LOADCARRIER)
            }

            PickListItemFragmentProgress.SHIPPINGUNITS -> {
                parentLine.setActualQuantity(null, 0.0)
                parentLine.setIsScanned(null, false)
                onEnabledState = null
                clearShippingUnits()
                setFragmentProgress(PickListItemFragmentProgress.QUANTITY)
            }

            PickListItemFragmentProgress.COMPLETE -> {
                onEnabledState = null
                setFragmentProgress(PickListItemFragmentProgress.SHIPPINGUNITS)
            }

            else -> {}
        }
        this.enable()
    }

    /**
     * Removes every mutation through parentLine with a null id, then gives each child line one
     * empty row, so the sections are not left blank.
     */
    private fun clearShippingUnits() {
        parentLine.removeShippingUnitMutations(parentLine.getShippingUnitMutations(null).toSet())
        parentLine.lines.forEach {
            it.addShippingUnitMutation(it.id, ShippingUnitMutation(null))
        }
        showOrUpdateInputs()
    }

    /**
     * The shipping unit section stays hidden until the SHIPPINGUNITS stage and only appears when
     * some quantity was picked. In SHIPPINGUNITS the row buttons show; in COMPLETE they are hidden
     * so the rows are read-only.
     */
    override fun setFragmentProgress(progress: PickListItemFragmentProgress) {
        when (progress) {
            PickListItemFragmentProgress.LOADCARRIER -> {
                shippingUnitsInputsSectionsContainer.visibility = View.GONE
                shippingUnitHeaderTxt.visibility = View.GONE
            }

            PickListItemFragmentProgress.LOADING -> {
                shippingUnitsInputsSectionsContainer.visibility = View.GONE
                shippingUnitHeaderTxt.visibility = View.GONE
            }

            PickListItemFragmentProgress.QUANTITY -> {
                shippingUnitsInputsSectionsContainer.visibility = View.GONE
                shippingUnitHeaderTxt.visibility = View.GONE
            }

            PickListItemFragmentProgress.SHIPPINGUNITS -> {
                if (parentLine.getActualQuantity(null) > 0.0) {
                    shippingUnitsInputsSectionsContainer.visibility = View.VISIBLE
                    shippingUnitHeaderTxt.visibility = View.VISIBLE
                    // all with a lambda that always returns true serves as a forEach over every
                    // adapter.
                    shippingUnitInputAdapters.all {
                        it.value.showButtons()
                        true
                    }
                } else {
                    shippingUnitsInputsSectionsContainer.visibility = View.GONE
                    shippingUnitHeaderTxt.visibility = View.GONE
                    shippingUnitInputAdapters.all {
                        it.value.hideButtons()
                        true
                    }
                }
            }

            PickListItemFragmentProgress.COMPLETE -> {
                if (parentLine.getActualQuantity(null) > 0.0) {
                    shippingUnitsInputsSectionsContainer.visibility = View.VISIBLE
                    shippingUnitHeaderTxt.visibility = View.VISIBLE
                    shippingUnitInputAdapters.all {
                        it.value.hideButtons()
                        true
                    }
                } else {
                    shippingUnitsInputsSectionsContainer.visibility = View.GONE
                    shippingUnitHeaderTxt.visibility = View.GONE
                    shippingUnitInputAdapters.all {
                        it.value.hideButtons()
                        true
                    }
                }
            }

            else -> {}
        }

        // The base class gets the new progress after this class has adjusted its own views.
        super.setFragmentProgress(progress)
    }

    /**
     * Assigns the unit to the row at index. On a scanned line, a row with no quantity yet only
     * updates its own text and moves to the QUANTITY step, without a full reload. Any other case
     * rebuilds every section.
     */
    private fun onShippingUnitFetchSuccess(
        childLine: PickListLine,
        index: Int,
        shippingUnit: ShippingUnit
    ) {
        val shippingUnitInputAdapter =
            shippingUnitInputAdapters[childLine.orderNumber]!!

        val shippingUnitMutation = shippingUnitInputAdapter.getItem(index)
        shippingUnitMutation.shippingUnit = shippingUnit

        if (childLine.getIsScanned(childLine.id) && shippingUnitMutation.quantity == 0.0) {
            shippingUnitInputAdapters[childLine.orderNumber]!!.setShippingUnitText(
                index, shippingUnit.loadCarrierCode
            )
            shippingUnitInputAdapters[childLine.orderNumber]!!.setProgress(index, ShippingUnitFragmentProgress.QUANTITY)
        } else {
            showOrUpdateInputs()
        }
    }

    /**
     * A null unit means only the typed code is known, so the unit is first fetched from the
     * backend. A given unit is applied directly.
     */
    fun onEnterShippingUnit(
        textView: CustomTextInput,
        childLine: PickListLine,
        index: Int,
        unit: ShippingUnit? = null
    ) {
        if (unit == null) {
            fetchShippingUnitFromBackend(textView) { shippingUnit: ShippingUnit ->
                onShippingUnitFetchSuccess(childLine, index, shippingUnit)
            }
        } else {
            onShippingUnitFetchSuccess(childLine, index, unit)
        }
    }

    /**
     * Runs the reloaders in section order, refreshing rows, add buttons and error messages for
     * every line.
     */
    fun showOrUpdateInputs() {
        shippingUnitSectionsReloaders.forEach {
            it.value()
        }
    }

    /**
     * After locking the add buttons and every row, the fragment moves to COMPLETE only if every
     * line's rows cover its actual quantity. Example: actuals 5 and 3 with sums 5 and 2 stay put.
     * With no lines, all() is true and the fragment completes.
     */
    override fun disable() {
        super.disable()
        shippingUnitInputSectionsLayouts.forEach {
            it.value.findViewById<Button>(R.id.add_shipping_unit_input_button).isEnabled = false
        }
        shippingUnitInputAdapters.forEach {
            for (i in 0 until it.value.count) {
                it.value.disable(i)
            }
        }

        val completely = parentLine.lines.all { line ->
            line.getShippingUnitMutations(line.id).sumOf { it.quantity } >= line.getActualQuantity(line.id)
        }

        if (completely) {
            setFragmentProgress(PickListItemFragmentProgress.COMPLETE)
        }
    }

    /**
     * Re-enables the add buttons and every row of every adapter, mirroring disable. The COMPLETE
     * check has no counterpart here.
     */
    override fun enable() {
        super.enable()
        shippingUnitInputSectionsLayouts.forEach {
            it.value.findViewById<Button>(R.id.add_shipping_unit_input_button).isEnabled = true
        }
        shippingUnitInputAdapters.forEach {
            for (i in 0 until it.value.count) {
                it.value.enable(i)
            }
        }
    }

    override fun registerScanner() {
        // A barcode goes to the load carrier input while that input is enabled and visible.
        // Otherwise it goes to the shipping unit rows.
        scanner.register { barcode ->
            if (loadCarrierInput.isEnabled && loadCarrierInputLayout.visibility == View.VISIBLE) {
                loadCarrierInput.setText(barcode)
                // A null barcode is still written into the input, but no load carrier check
                // follows.
                if (barcode != null) {
                    checkLoadCarrier(
                        barcode
                    )
                }
            } else {
                shippingUnitInputAdapters.forEach { shippingUnitInputAdapterByOrderNumber ->
                    val orderNumber = shippingUnitInputAdapterByOrderNumber.key
                    val shippingUnitInputAdapter = shippingUnitInputAdapterByOrderNumber.value
                    (0 until shippingUnitInputAdapter.count).forEach { position ->
                        // The row on screen, whose input shows only while it waits for a code.
                        val inputGroup = shippingUnitInputSectionsLayouts[orderNumber]!!
                            .findViewById<LinearLayout>(R.id.shipping_unit_input_list).getChildAt(position)
                        val shippingUnitInput =
                            inputGroup.findViewById<CustomTextInput>(R.id.shipping_unit_input)
                        if (shippingUnitInput.isShown) {
                            shippingUnitInput.setText(
                                barcode
                            )
                            onEnterShippingUnit(
                                shippingUnitInput,
                                parentLine.lines.first { it.orderNumber == orderNumber },
                                position
                            )
                            // One scan fills one row: the first that waits for a code.
                            return@register
                        }
                    }
                }
            }
        }
    }

    /**
     * Only fills the first line's last row, and only when that row has no unit yet. It relies on
     * the sections being built and on the guaranteed empty row.
     */
    fun setInitialShippingUnit(shippingUnit: ShippingUnit) {
        this.initialShippingUnit = shippingUnit
        val firstLineAdapter =
            shippingUnitInputAdapters[parentLine.lines.first().orderNumber]!!
        val lastInputInFirstLine = firstLineAdapter.getItem(firstLineAdapter.count - 1);
        if (lastInputInFirstLine.shippingUnit == null) {
            lastInputInFirstLine.shippingUnit = shippingUnit
            showOrUpdateInputs()
        }
    }

    /**
     * Requests the list of shipping units filtered by the load carrier code, then fetches the full
     * representation of the single match from its url.
     */
    private fun fetchShippingUnitFromBackend(
        shippingUnitInput: CustomTextInput,
        onSuccess: (shippingUnit: ShippingUnit) -> Unit
    ) {
        // With no saved root url, the string template inserts the text "null" into the address.
        // The typed code is URL-encoded before it goes into the filter.
        val rootUrl =
            sharedPref.getString(requireActivity().getString(R.string.saved_root_url_key), null)
        val url: String =
            Uri.parse(
                "$rootUrl/api/v1/transport/shippingunit?load_carrier__code=${Uri.encode(shippingUnitInput.text.toString())}",
            ).toString()

        Http.makeApiGETRequest(
            requireContext(),
            url,
            { response ->
                val results: JSONArray = response.optJSONArray("results")
                // Exactly one match is required. Zero or several matches give the same fetch
                // error.
                if (results.length() != 1) {
                    showError(R.string.error_fecth_shippingunit)
                } else {
                    // The second request uses the url returned in the result exactly as it came
                    // back.
                    val shippingUnitShortUrl = results.getJSONObject(0).optString("url")
                    Http.makeApiGETRequest(
                        requireContext(),
                        shippingUnitShortUrl,
                        { response ->
                            val shippingUnit = ShippingUnit.fromJson(response)
                            if (shippingUnit != null) {
                                // On success the typed text is replaced with the unit's own load
                                // carrier code before the caller's callback runs.
                                clearError()
                                shippingUnitInput.setText(shippingUnit.loadCarrierCode)
                                onSuccess(shippingUnit)
                            } else {
                                showError(R.string.error_fecth_shippingunit)
                            }
                        },
                        {
                            showError(R.string.error_fecth_shippingunit)
                        },
                    )
                }
            },
            {
                showError(R.string.error_fecth_shippingunit)
            },
        )
    }

    /**
     * Saves the state as a map per orderNumber, from the load carrier PK as a string to its
     * quantity. Rows without a unit are left out, and a repeated PK keeps the last quantity seen.
     */
    override fun getState(): PickListItemFragmentState {
        val shippingUnitsByLineNumber =
            HashMap<Int, HashMap<String, Double>>()
        parentLine.lines.onEach { line ->
            val shippingUnits = HashMap<String, Double>()
            line.getShippingUnitMutations(line.id).onEach { shippingUnitMutation ->
                shippingUnitMutation.shippingUnit?.let { shippingUnit ->
                    shippingUnits[shippingUnit.loadCarrierPK.toString()] =
                        shippingUnitMutation.quantity
                }
            }
            shippingUnitsByLineNumber[line.orderNumber] = shippingUnits
        }
        return LargePickListItemFragmentState(
            loadCarrierInput.text.toString(),
            shippingUnitsByLineNumber
        )
    }
}
