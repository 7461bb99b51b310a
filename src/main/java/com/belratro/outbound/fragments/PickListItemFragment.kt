/*
 * Drives one pick-list line through a card-based workflow. The user first confirms the load
 * carrier by typing it, scanning it with the hardware scanner or scanning it with the camera. Then
 * a quantity is entered or scanned for each child line, and finally the card shows a summary. The
 * current stage is held in progress, and setFragmentProgress swaps the visible views for each
 * stage. A carrier that differs from the planned one is checked over HTTP through the handler
 * classes, which call back into showError, enable and the line's override. enable and disable gate
 * all input and the scanner; enable also records a snapshot that stateHasChanged compares against.
 */
package com.belratro.outbound.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.android.volley.VolleyError
import com.belratro.core.CameraBarCodeScannerActivityCallbackManager
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.belratro.core.DummyScanner
import com.belratro.core.Http
import com.belratro.core.Scanner
import com.belratro.core.ScannerInterface
import com.belratro.core.StringUtils
import com.belratro.outbound.PickDetailActivity
import com.belratro.outbound.R
import com.belratro.outbound.models.LoadCarrier
import com.belratro.outbound.models.PickListLine
import com.belratro.outbound.utils.HandlesItemEvents
import com.belratro.outbound.utils.PickListItemFragmentProgress
import com.google.android.material.card.MaterialCardView

import org.json.JSONArray
import org.json.JSONObject

/**
 * These are the argument bundle keys written by both factories. onCreate reads every one of them
 * back.
 */
const val ARG_VIEW = "view"
const val ARG_INDEX = "index"
const val ARG_ROW = "row"
const val ARG_IS_FIRST = "is_first"
const val ARG_IS_LAST = "is_last"
const val ARG_NUMBER_OF_FRAGMENTS = "number_of_fragments"
const val ENABLE_INITIALLY = "enable_initially"

open class PickListItemFragment() : Fragment() {
    /**
     * Position of this card. It is shown one-based in the location text and passed to host
     * callbacks with !!. It stays null when the fragment has no arguments.
     */
    var index: Int? = null
    private var layoutId: Int = R.layout.fragment_regular_pick_list_item
    private var isFirst: Boolean = false
    private var isLast: Boolean = false
    private var enableInitially: Boolean = false
    /**
     * Set only in onCreate from ARG_ROW. Every view method reads it, so a fragment created without
     * arguments fails on first access.
     */
    lateinit var parentLine: PickListLine
    protected var numberOfFragments: Int = 0
    /**
     * Snapshot set by enable() and cleared by disable(), by editButtonOnClick and on completion.
     * While it is null, stateHasChanged returns true.
     */
    protected var onEnabledState: PickListItemFragmentState? = null
    protected lateinit var scanner: ScannerInterface

    private lateinit var card: MaterialCardView
    private lateinit var locationTxt: TextView
    private lateinit var productTxt: TextView
    private lateinit var loadcarrierTxt: TextView
    private lateinit var quantityTxt: TextView
    private lateinit var remainingTxt: TextView
    private lateinit var productTxtVal: TextView
    private lateinit var loadcarrierTxtVal: TextView
    private lateinit var quantityTxtVal: TextView
    private lateinit var remainingTxtVal: TextView
    /**
     * One input per child line, keyed by the line. It is rebuilt by createQuantityInputs, and its
     * size decides whether the done button is shown.
     */
    val quantityInputs = HashMap<PickListLine, CustomTextInput>()
    /**
     * Internal so that LoadCarrierInputHandler can write a code into it.
     */
    internal lateinit var loadCarrierInput: CustomTextInput
    private lateinit var errorTxt: TextView
    private lateinit var errorLayout: ConstraintLayout

    internal lateinit var loadCarrierInputLayout: LinearLayout
    private lateinit var quantityInputLayout: LinearLayout
    private lateinit var inputHeaderTxt: TextView
    protected lateinit var quantityScanResultLauncher: ActivityResultLauncher<Intent>

    private lateinit var doneEnteringQuantitiesBtn: Button

    private lateinit var barcodeBtn: Button
    private lateinit var cameraBtn: Button

    private lateinit var allowAnywayBtn: Button
    private lateinit var editBtn: Button
    /**
     * One-shot permission set by the allow-anyway button. checkLoadCarrier resets it on the next
     * mismatching code, so each press allows a single deviating check.
     */
    private var allowDeviatingFromLoadCarrier: Boolean = false
    /**
     * Gates the buttons, editing and scanner registration on resume. Only enable() and disable()
     * change it.
     */
    protected var isEnabled: Boolean = false
    /**
     * Current workflow stage. It is written by setFragmentProgress and read by editButtonOnClick
     * to decide which stage to step back to.
     */
    protected var progress: PickListItemFragmentProgress =
        PickListItemFragmentProgress.LOADCARRIER

    protected lateinit var sharedPref: SharedPreferences

    /**
     * The host, set in onAttach. It is cast to AppCompatActivity for starting the camera scanner
     * and for key dispatch.
     */
    internal var handlesItemEvents: HandlesItemEvents? = null
    /**
     * Set by showError and cleared by clearError, so it reflects only the most recent check.
     */
    var hasErrors: Boolean = false

    companion object {

        /**
         * Stores every setting in the arguments bundle so the values survive fragment recreation;
         * onCreate restores them. The layout id is selectable here, while subclasses fix it.
         */
        @JvmStatic
        fun newInstance(
            index: Int,
            numberOfFragments: Int,
            row: PickListLine,
            isFirst: Boolean = false,
            isLast: Boolean = false,
            enableInitially: Boolean = false,
            view: Int = R.layout.fragment_regular_pick_list_item
        ): PickListItemFragment {
            return PickListItemFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_VIEW, view)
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
     * The host must implement HandlesItemEvents. A wrong host fails here at attach time rather
     * than at the first callback.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            handlesItemEvents = context as HandlesItemEvents
        } catch (e: ClassCastException) {
            // The context doesn't implement the interface, throw exception
            throw ClassCastException("$context must implement onSomeEventListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPref =
            requireActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE
            )
        // Without arguments every field keeps its default, and parentLine stays uninitialized.
        arguments?.let {
            layoutId = it.getInt(ARG_VIEW)
            index = it.getInt(ARG_INDEX)
            parentLine = it.getParcelable<PickListLine>(ARG_ROW)!!
            isFirst = it.getBoolean(ARG_IS_FIRST)
            isLast = it.getBoolean(ARG_IS_LAST)
            enableInitially = it.getBoolean(ENABLE_INITIALLY)
            numberOfFragments = it.getInt(ARG_NUMBER_OF_FRAGMENTS)
        }
    }

    /**
     * Records an accepted quantity on one child line. When the parent reports itself scanned, the
     * card moves to COMPLETE and the host is asked to open the next unfinished card.
     * onEnabledState is cleared first, so the stateHasChanged value passed to the host is true.
     */
    protected open fun processScanResult(
        quantity: Double,
        // which ever one we are processing
        childLine: PickListLine
    ) {
        // To restore it in onViewCreated
        childLine.setActualQuantity(childLine.id, quantity)
        childLine.setIsScanned(childLine.id, true)

        // With several child lines, the card completes only once getIsScanned(null) on the parent
        // turns true; until then, the other rows still wait for input.
        if (parentLine.getIsScanned(null)) {
            onEnabledState = null

            setFragmentProgress(PickListItemFragmentProgress.COMPLETE)

            handlesItemEvents?.onNextNonCompletedClick(index!!, stateHasChanged())
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(layoutId, container, false)

        // The detail activity returns the scanned quantity and the child line id. A cancel only
        // re-enables the card. Any other result goes through checkQuantity, exactly like typed
        // input.
        quantityScanResultLauncher =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) {
                if (it.resultCode == Activity.RESULT_CANCELED) {
                    enable()
                    return@registerForActivityResult
                } else {
                    // Missing data or a missing extra yields 0.0. That value passes checkQuantity
                    // whenever the allowed maximum is at least zero.
                    val scannedQuantity: Double =
                        it.data?.getDoubleExtra(
                            getString(
                                R.string.detail_result_key
                            ), 0.0
                        ) ?: 0.0
                    val lineId: String? =
                        it.data?.getStringExtra(getString(R.string.pick_list_line_key))
                    // first throws NoSuchElementException when no child id matches. That includes
                    // a missing id extra, because no id string equals null.
                    val line: PickListLine =
                        parentLine.lines.first { it.id.toString() == lineId }

                    checkQuantity(scannedQuantity.toString(), line)
                }
            }

        card = view.findViewById(R.id.fragment_card)

        errorLayout = view.findViewById(R.id.error_layout)
        errorTxt = view.findViewById(R.id.error_txt)

        locationTxt = view.findViewById(R.id.location_txt)
        // Example: index 0 of 5 cards renders as "(1/5)" followed by the location text.
        locationTxt.text = String.format("(%d/%d) %s", index?.plus(1), numberOfFragments,
            getString(R.string.location, parentLine.location))

        inputHeaderTxt = view.findViewById(R.id.input_header_txt)

        loadCarrierInputLayout = view.findViewById(R.id.loadcarrier_input_layout)
        doneEnteringQuantitiesBtn = view.findViewById(R.id.done_btn)
        createQuantityInputs(view)

        productTxt = view.findViewById(R.id.product)
        loadcarrierTxt = view.findViewById(R.id.loadcarrier)
        quantityTxt = view.findViewById(R.id.quantity)
        remainingTxt = view.findViewById(R.id.remaining)

        productTxtVal = view.findViewById(R.id.product_txt)
        loadcarrierTxtVal = view.findViewById(R.id.loadcarrier_txt)
        quantityTxtVal = view.findViewById(R.id.quantity_txt)
        remainingTxtVal = view.findViewById(R.id.remaining_txt)

        loadCarrierInput = view.findViewById(R.id.load_carrier_input)

        // Returning false leaves the event unconsumed, so the editor's default handling still runs
        // after the check.
        loadCarrierInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_NULL ||
                actionId == KeyEvent.KEYCODE_ENTER ||
                actionId == EditorInfo.IME_ACTION_NEXT
            ) {
                this.checkLoadCarrier(loadCarrierInput.getText().toString())
            }
            false
        }


        barcodeBtn = view.findViewById(R.id.scan_loadcarrier_btn)

        barcodeBtn.setOnClickListener {
            if (!isEnabled) {
            } else {
                // The camera activity reports through a callback set on the shared manager rather
                // than through an activity result. The code lands in the input and is checked
                // exactly like a hardware scan.
                CameraBarCodeScannerActivityCallbackManager.setCallback { result: String ->
                    loadCarrierInput.setText(result)
                    checkLoadCarrier(result)
                }
                // The cast throws if no host is attached.
                val act: AppCompatActivity = handlesItemEvents as AppCompatActivity
                val intent = Intent(act, CameraBarcodeScannerActivity::class.java)
                startActivity(intent)
            }
        }

        cameraBtn = view.findViewById(R.id.camera_btn)

        cameraBtn.setOnClickListener {
            if (!isEnabled) {
                return@setOnClickListener
            }

            handlesItemEvents?.captureLineImage(index!!)
        }

        editBtn = view.findViewById(R.id.edit_btn)

        editBtn.setOnClickListener {
            editButtonOnClick()
        }

        allowAnywayBtn = view.findViewById(R.id.allow_anyways_btn)
        // After setting the flag, the check runs again at once on the code already in the input,
        // so the user does not need to rescan.
        allowAnywayBtn.setOnClickListener {
            if (!isEnabled) return@setOnClickListener
            allowDeviatingFromLoadCarrier = true
            allowAnywayBtn.visibility = ConstraintLayout.GONE
            checkLoadCarrier(loadCarrierInput.getText().toString())
        }

        // Fall back to a dummy scanner if the hardware scanner can't be created
        try {
            scanner = Scanner(view.context)
        } catch (e: Exception) {
            scanner = DummyScanner()
        }

        return view
    }

    /**
     * Steps the card back one stage. From QUANTITY it returns to LOADCARRIER and clears the
     * scanned flags. From COMPLETE it returns to QUANTITY and also zeroes the actual quantity.
     * From any other stage it only re-enables the card. The final enable() takes a fresh snapshot.
     */
    open fun editButtonOnClick() {
        if (!isEnabled) return

        when (progress) {
            PickListItemFragmentProgress.QUANTITY -> {
                parentLine.setIsScanned(null, false)
                onEnabledState = null
                setFragmentProgress(PickListItemFragmentProgress.LOADCARRIER)
            }
            PickListItemFragmentProgress.COMPLETE -> {
                parentLine.setActualQuantity(null, 0.0)
                parentLine.setIsScanned(null, false)
                onEnabledState = null
                setFragmentProgress(PickListItemFragmentProgress.QUANTITY)
            }
            else -> {
                // do nothing
            }
        }
        enable()
    }

    /**
     * Starts disabled, which dims the card and unregisters the scanner, and enables only when
     * requested. A line that is already scanned is restored to COMPLETE with its planned carrier
     * code. enable() takes its snapshot before that code is written into the input.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // reload the previous state
        disable()
        if (enableInitially) enable()

        if (parentLine.getIsScanned(null)) {
            setFragmentProgress(PickListItemFragmentProgress.COMPLETE)
            loadCarrierInput.setText(parentLine.loadCarrier)
        } else {
            setFragmentProgress(PickListItemFragmentProgress.LOADCARRIER)
        }
    }


    // When the view is destroyed unregister the scanner
    override fun onDestroyView() {
        super.onDestroyView()
        scanner.unregister()
    }

    override fun onDestroy() {
        super.onDestroy()
        scanner.unregister()
    }

    /**
     * The scanner is unregistered on pause, on view destruction and on destroy. onResume registers
     * it again only for an enabled card.
     */
    override fun onPause() {
        super.onPause()
        scanner.unregister()
    }

    override fun onResume() {
        super.onResume()
        // A disabled card stays unregistered across a resume, so it receives no scans.
        if (isEnabled) registerScanner()
    }

    /**
     * Builds one row per child line in the container. Each row has a text input and a scan button,
     * and the dont-scan preference shows exactly one of the two. The map is cleared first so it
     * holds only inputs from the current view.
     */
    private fun createQuantityInputs(view: View) {
        quantityInputLayout = view.findViewById(R.id.quantity_input_rows_container)

        quantityInputs.clear()

        // Place txt inputs for the quantities

        for (line in this.parentLine.lines) {
            val quantityInputRow: View = LayoutInflater.from(this.context)
                .inflate(R.layout.fragment_quantity_input, null)

            val orderNumberTxt: TextView =
                quantityInputRow.findViewById(R.id.quantity_input_order_number_txt)
            orderNumberTxt.setText(line.orderNumber.toString())

            if (!this.parentLine.combined) orderNumberTxt.visibility = View.GONE

            val quantityInput = quantityInputRow.findViewById<CustomTextInput>(R.id.quantity_input)
            // Shows the child's own maximum, for example "Max: 12.0" for a Double quantity.
            quantityInput.setTrailingText("Max: " + line.getQuantity(line.id))

            // Restores an accepted quantity when the view is recreated.
            if (line.getIsScanned(line.id)) {
                quantityInput.setText(line.getActualQuantity(line.id).toString())
            }

            val scanQuantityBtn = quantityInputRow.findViewById<Button>(R.id.start_scanning_btn)

            // clearError runs on every editor action, so a stale error disappears even on actions
            // that do not trigger the check.
            quantityInput.setOnEditorActionListener { _, actionId, _ ->
                clearError()
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_NULL ||
                    actionId == KeyEvent.KEYCODE_ENTER ||
                    actionId == EditorInfo.IME_ACTION_NEXT
                ) {
                    this.checkQuantity(quantityInput.getText().toString(), line)
                }
                false
            }

            quantityInputs[line] = quantityInput

            scanQuantityBtn.setOnClickListener {
                // The detail activity receives the child line and later returns its id together
                // with the quantity to quantityScanResultLauncher.
                val intent = Intent(this.context, PickDetailActivity::class.java)
                intent.putExtra(
                    getString(R.string.pick_list_line_key),
                    line
                )
                quantityScanResultLauncher.launch(intent)
            }

            // Read once per row. When true, quantities are typed; when false, they are scanned.
            val dontScanProducts = this.sharedPref.getBoolean(
                getString(R.string.dont_scan_product_outbound_key), false
            )

            if (dontScanProducts) {
                quantityInput.visibility = View.VISIBLE
                scanQuantityBtn.visibility = View.GONE
            } else {
                quantityInput.visibility = View.GONE
                scanQuantityBtn.visibility = View.VISIBLE
            }

            quantityInputLayout.addView(quantityInputRow)
        }

        doneEnteringQuantitiesBtn.setOnClickListener {
            this.clearError()
            // Stop at the first line whose quantity is rejected
            for ((line, input) in this.quantityInputs) {
                // HashMap iteration order is not the on-screen row order, so the rows checked
                // before a rejection need not be those shown above it. Each row accepted before
                // the break is already recorded.
                val successful = checkQuantity(input.getText().toString(), line)
                if (!successful) break
            }
        }
    }

    /**
     * Answers through onResult whether a differing code may replace the planned carrier. If the
     * line does not allow another carrier, it answers false at once without a request. Otherwise
     * it searches the carrier by code and passes the result to the OtherLoadCarrier handlers.
     */
    private fun otherLoadCarrierIsPossible(loadCarrier: String, onResult: (Boolean) -> Unit) {
        if (!this.parentLine.otherLoadCarrierPossible) return onResult(false)

        // appendQueryParameter encodes the code, so spaces or & in a scanned value stay inside the
        // code parameter.
        val url = Uri.parse(
            sharedPref.getString(
                getString(R.string.saved_root_url_key),
                null
            ) + "/api/v1/inventory/loadcarrier"
        )
            .buildUpon()
            .appendQueryParameter(
                "code",
                loadCarrier
            )
            .build()
            .toString()

        // Counts as possible only when the carrier found holds the line's product in enough
        // quantity; a request error also yields false, which keeps the allow-anyway button hidden.
        Http.makeApiGETRequest(
            this.requireContext(),
            url,
            OtherLoadCarrierDataHandler(onResult, this),
            OtherLoadCarrierErrorHandler(onResult)
        )
    }

    /**
     * Validates a load-carrier code and moves the card on to QUANTITY. A code equal to the planned
     * carrier clears any override and advances at once. On a mismatch, unless allow-anyway was
     * pressed, it shows an error and only probes whether the allow-anyway button should appear.
     * After allow-anyway, the code is looked up remotely and accepted only through
     * CheckLoadCarrierJsonHandler.
     */
    protected fun checkLoadCarrier(loadCarrier: String) {
        clearError()

        var otherLoadCarrier = false

        if (parentLine.loadCarrier != loadCarrier) {
            if (!allowDeviatingFromLoadCarrier) {
                showError(R.string.load_carrier_doesnt_match, parentLine.loadCarrier)
                // The error stays visible while the probe runs. This method only ever shows the
                // button, on a true answer; it never hides it.
                otherLoadCarrierIsPossible(loadCarrier) {
                    if (it) allowAnywayBtn.visibility = ConstraintLayout.VISIBLE
                }
                return
            } else
                allowDeviatingFromLoadCarrier = false
                // This line sits outside the braceless else, but the return above means it runs
                // only when deviation was allowed. The flag has already been reset by then.
                otherLoadCarrier = true
        }

        // Input stays off until a handler, or the branch for a matching code, calls enable().
        disable()

        // Passed to CheckLoadCarrierJsonHandler, so the stage changes only after the remote check
        // succeeds.
        val changeToQuantity = {
            setFragmentProgress(PickListItemFragmentProgress.QUANTITY)
        }

        if (otherLoadCarrier) {

            val url = Uri.parse(
                sharedPref.getString(
                    getString(R.string.saved_root_url_key),
                    null
                ) + "/api/v1/inventory/loadcarrier"
            )
                .buildUpon()
                .appendQueryParameter(
                    "code",
                    loadCarrier
                )
                .build()
                .toString()

            // Lookup is two-step: search by code, take the url of the first hit, then fetch that
            // record, which CheckLoadCarrierJsonHandler checks for the line's product and stores as
            // the override. Every outcome, success or failure, ends in enable() to undo the
            // disable() above.
            Http.makeApiGETRequest(this.requireContext(), url, fun(json: JSONObject) {
                try {
                    val results: JSONArray? = json.optJSONArray("results")

                    if (results == null || results.length() == 0) {
                        showError(R.string.no_loadcarrier)
                        enable()
                        return
                    }

                    val loadCarrierUrl: String = results
                        .getJSONObject(0)
                        .optString("url")

                    // A failed search and a failed record fetch both go to
                    // CheckLoadCarrierErrorHandler, and both re-enable the card.
                    Http.makeApiGETRequest(
                        this.requireContext(), loadCarrierUrl,
                        CheckLoadCarrierJsonHandler(this, changeToQuantity),
                        CheckLoadCarrierErrorHandler(this, loadCarrier)
                    )
                } catch (e: IllegalArgumentException) {
                    showError(
                        R.string.request_error_parse,
                        e.localizedMessage
                    )
                    enable()
                }
            }, CheckLoadCarrierErrorHandler(this, loadCarrier))
        } else {
            // Returning to the planned carrier drops any override accepted earlier, so
            // checkQuantity caps by the line's own quantity again.
            parentLine.loadCarrierOverride = null

            changeToQuantity()
            enable()
        }
    }

    /**
     * Validates a typed or scanned quantity for one child line and, if it is accepted, records it
     * through processScanResult; the return value says whether it was accepted. Text that does not
     * parse and negative values are rejected.
     */
    private fun checkQuantity(quantityStr: String, childLine: PickListLine): Boolean {
        val quantity: Double? = quantityStr.toDoubleOrNull()

        if (quantity == null) {
            showError(R.string.error_no_number, quantityStr)
            return false
        }

        // With an override, the cap is the smaller of the child's quantity and the first stock
        // entry for the product. Example: the child needs 10 and the override holds 6, so 7 is
        // rejected and 6 is accepted.
        val loadCarrier = parentLine.loadCarrierOverride

        // Get the max ammount for the specific line
        var realQuantity = childLine.getQuantity(childLine.id)

        // the amount of stock for the product on the picklist

        var quantityForThisProductInThisShippingUnit = 0.0
        if (loadCarrier == null) {
            quantityForThisProductInThisShippingUnit = realQuantity
        } else {
            // Matches by product code only. Only the first match counts, even when batches differ.
            val possibleProducts = loadCarrier.available_stock.filter {
                it.productCode == parentLine.productCode
            }

            // With no matching stock, or a null sum, the cap stays 0.0, so any positive quantity
            // is rejected.
            if ((!possibleProducts.isNullOrEmpty() && possibleProducts[0].quantity__sum != null)) {
                quantityForThisProductInThisShippingUnit = minOf(
                    possibleProducts.first().quantity__sum!!.toDouble(), realQuantity
                )
            }
        }

        if (quantity > quantityForThisProductInThisShippingUnit) {
            showError(R.string.error_not_enough_stock)
            return false
        } else if (quantity < 0) {
            showError(R.string.error_invalid_amount)
            return false
        }

        processScanResult(quantity, childLine)
        return true
    }

    /**
     * Stores the stage and makes the card show it. LOADCARRIER and LOADING show the product search
     * header and the carrier input. QUANTITY shows the quantity rows. COMPLETE and SHIPPINGUNITS
     * show the summary, colored green or red. Each branch sets every view because any stage can
     * follow any other.
     */
    protected open fun setFragmentProgress(progress: PickListItemFragmentProgress) {
        // When this preference is on, the search header also shows the expected carrier code.
        val hintLoadCarrier = sharedPref.getBoolean(
            getString(R.string.pre_show_load_carrier_code_key),
            false
        )
        var drawableResource: Int? = null
        this.progress = progress


        when (progress) {
            PickListItemFragmentProgress.LOADCARRIER -> {
                drawableResource =
                    R.drawable.progress_loadcarrier

                inputHeaderTxt.visibility = View.VISIBLE
                loadCarrierInputLayout.visibility = View.VISIBLE

                inputHeaderTxt.visibility = View.VISIBLE
                inputHeaderTxt.text = getString(
                    R.string.search_product,
                    parentLine.productCode,
                    parentLine.productName,
                    parentLine.productDescription
                ) + if (hintLoadCarrier) (
                        "\nLadingdrager "
                        + parentLine.loadCarrier
                ) else ""

                quantityInputLayout.visibility = View.GONE
                doneEnteringQuantitiesBtn.visibility = View.GONE

                productTxt.visibility = View.GONE
                loadcarrierTxt.visibility = View.GONE
                quantityTxt.visibility = View.GONE
                remainingTxt.visibility = View.GONE

                productTxtVal.visibility = View.GONE
                loadcarrierTxtVal.visibility = View.GONE
                quantityTxtVal.visibility = View.GONE
                remainingTxtVal.visibility = View.GONE

                editBtn.visibility = View.GONE

                productTxtVal.setTextColor(requireContext().getColor(R.color.dark_trans))
                loadcarrierTxtVal.setTextColor(requireContext().getColor(R.color.dark_trans))
                quantityTxtVal.setTextColor(requireContext().getColor(R.color.dark_trans))
            }

            PickListItemFragmentProgress.LOADING -> {
                drawableResource =
                    R.drawable.progress_loading

                inputHeaderTxt.visibility = View.VISIBLE
                loadCarrierInputLayout.visibility = View.VISIBLE

                inputHeaderTxt.visibility = View.VISIBLE
                inputHeaderTxt.text = getString(
                    R.string.search_product,
                    parentLine.productCode,
                    parentLine.productName,
                    parentLine.productDescription
                ) + if (hintLoadCarrier) (
                        "\nLadingdrager "
                        + parentLine.loadCarrier
                ) else ""

                quantityInputLayout.visibility = View.GONE
                doneEnteringQuantitiesBtn.visibility = View.GONE

                productTxt.visibility = View.GONE
                loadcarrierTxt.visibility = View.GONE
                quantityTxt.visibility = View.GONE
                remainingTxt.visibility = View.GONE

                productTxtVal.visibility = View.GONE
                loadcarrierTxtVal.visibility = View.GONE
                quantityTxtVal.visibility = View.GONE
                remainingTxtVal.visibility = View.GONE

                editBtn.visibility = View.GONE

                productTxtVal.setTextColor(requireContext().getColor(R.color.dark_trans))
                loadcarrierTxtVal.setTextColor(requireContext().getColor(R.color.dark_trans))
                quantityTxtVal.setTextColor(requireContext().getColor(R.color.dark_trans))
            }

            PickListItemFragmentProgress.QUANTITY -> {
                drawableResource =
                    R.drawable.progress_quantity

                inputHeaderTxt.visibility = View.GONE
                loadCarrierInputLayout.visibility = View.GONE

                // The header is hidden and then shown again in this branch, so it ends visible
                // with the parent's maximum.
                inputHeaderTxt.visibility = View.VISIBLE
                // show max quantity
                inputHeaderTxt.text = getString(R.string.quantity) + " (Max: " +
                        StringUtils.formatNumber(
                            requireContext(),
                            parentLine.getQuantity(null)
                        ) + ")"

                quantityInputLayout.visibility = View.VISIBLE

                // A single row is confirmed from its own input action or scan, so the done button
                // appears only when there are several rows.
                if (quantityInputs.size > 1) {
                    doneEnteringQuantitiesBtn.visibility = View.VISIBLE
                } else {
                    doneEnteringQuantitiesBtn.visibility = View.GONE
                }

                productTxt.visibility = View.VISIBLE
                loadcarrierTxt.visibility = View.VISIBLE
                quantityTxt.visibility = View.GONE
                remainingTxt.visibility = View.GONE

                productTxtVal.visibility = View.VISIBLE
                loadcarrierTxtVal.visibility = View.VISIBLE
                quantityTxtVal.visibility = View.GONE
                remainingTxtVal.visibility = View.GONE

                productTxtVal.text = String.format(
                    "%s, %s",
                    parentLine.productCode,
                    parentLine.productName
                )

                // Shows the code as entered, which differs from the planned carrier after an
                // accepted deviation.
                loadcarrierTxtVal.text = loadCarrierInput.getText()

                editBtn.visibility = View.VISIBLE

                productTxtVal.setTextColor(requireContext().getColor(R.color.dark_trans))
                loadcarrierTxtVal.setTextColor(requireContext().getColor(R.color.dark_trans))
                quantityTxtVal.setTextColor(requireContext().getColor(R.color.dark_trans))
            }

            PickListItemFragmentProgress.COMPLETE -> {
                inputHeaderTxt.visibility = View.GONE
                loadCarrierInputLayout.visibility = View.GONE

                inputHeaderTxt.visibility = View.GONE
                quantityInputLayout.visibility = View.GONE
                doneEnteringQuantitiesBtn.visibility = View.GONE

                productTxt.visibility = View.VISIBLE
                loadcarrierTxt.visibility = View.VISIBLE
                quantityTxt.visibility = View.VISIBLE
                remainingTxt.visibility = View.VISIBLE

                productTxtVal.visibility = View.VISIBLE
                loadcarrierTxtVal.visibility = View.VISIBLE
                quantityTxtVal.visibility = View.VISIBLE
                remainingTxtVal.visibility = View.VISIBLE

                productTxtVal.text = String.format(
                    "%s, %s",
                    parentLine.productCode,
                    parentLine.productName
                )

                // After an accepted deviation, the override's code replaces the planned carrier in
                // the summary.
                val loadCarriertxt =
                    if (parentLine.loadCarrierOverride == null)
                        parentLine.loadCarrier
                    else
                        parentLine.loadCarrierOverride?.code

                loadcarrierTxtVal.text = loadCarriertxt

                if (parentLine.combined) {
                    // A combined line shows one "Order n: quantity" row per child, joined by
                    // newlines.
                    quantityTxtVal.text = parentLine.lines.map {
                        "Order ${it.orderNumber}: ${
                            StringUtils.formatNumber(
                                requireContext(),
                                it.getActualQuantity(it.id)
                            )
                        }"
                    }.joinToString("\n")
                } else {
                    quantityTxtVal.text = StringUtils.formatNumber(
                        requireContext(),
                        parentLine.getActualQuantity(null)
                    )
                }

                if (parentLine.combined) {
                    remainingTxtVal.text = parentLine.lines.map {
                        "Order ${it.orderNumber}: ${
                            StringUtils.formatNumber(
                                requireContext(),
                                (it.getQuantity(null) - it.getActualQuantity(null))
                            )
                        }"
                    }.joinToString("\n")
                } else {
                    remainingTxtVal.text = StringUtils.formatNumber(
                        requireContext(),
                        (parentLine.getQuantity(null) - parentLine.getActualQuantity(null))
                    )
                }
                editBtn.visibility = View.VISIBLE

                // The host is notified on every transition to COMPLETE, including restores in
                // onViewCreated.
                handlesItemEvents!!.enableFinishButtonIfSomethingHasBeenScanned()
                // Compares the formatted remaining text. Exactly "0" gives the done icon and green
                // text; anything else, such as "2", gives the incorrect icon and red text.
                drawableResource = (
                        if (remainingTxtVal.text == "0") R.drawable.progress_done
                        else R.drawable.progress_incorrect
                        )

                val color = (
                        if (remainingTxtVal.text == "0") R.color.green
                        else R.color.red
                        )

                productTxtVal.setTextColor(requireContext().getColor(color))
                loadcarrierTxtVal.setTextColor(requireContext().getColor(color))
                quantityTxtVal.setTextColor(requireContext().getColor(color))
            }

            // The same summary as COMPLETE, but with the quantity icon and without notifying the
            // host.
            PickListItemFragmentProgress.SHIPPINGUNITS -> {
                drawableResource =
                    R.drawable.progress_quantity

                inputHeaderTxt.visibility = View.GONE
                loadCarrierInputLayout.visibility = View.GONE

                quantityInputLayout.visibility = View.GONE
                doneEnteringQuantitiesBtn.visibility = View.GONE

                productTxt.visibility = View.VISIBLE
                loadcarrierTxt.visibility = View.VISIBLE
                quantityTxt.visibility = View.VISIBLE
                remainingTxt.visibility = View.VISIBLE

                productTxtVal.visibility = View.VISIBLE
                loadcarrierTxtVal.visibility = View.VISIBLE
                quantityTxtVal.visibility = View.VISIBLE
                remainingTxtVal.visibility = View.VISIBLE

                productTxtVal.text = String.format(
                    "%s, %s",
                    parentLine.productCode,
                    parentLine.productName
                )

                val loadCarriertxt =
                    if (parentLine.loadCarrierOverride == null)
                        parentLine.loadCarrier
                    else
                        parentLine.loadCarrierOverride?.code

                loadcarrierTxtVal.text = loadCarriertxt

                if (parentLine.combined) {
                    quantityTxtVal.text = parentLine.lines.map {
                        "Order ${it.orderNumber}: ${
                            StringUtils.formatNumber(
                                requireContext(),
                                it.getActualQuantity(it.id)
                            )
                        }"
                    }.joinToString("\n")
                } else {
                    quantityTxtVal.text = StringUtils.formatNumber(
                        requireContext(),
                        parentLine.getActualQuantity(null)
                    )
                }

                if (parentLine.combined) {
                    remainingTxtVal.text = parentLine.lines.map {
                        "Order ${it.orderNumber}: ${
                            StringUtils.formatNumber(
                                requireContext(),
                                (it.getQuantity(null) - it.getActualQuantity(null))
                            )
                        }"
                    }.joinToString("\n")
                } else {
                    remainingTxtVal.text = StringUtils.formatNumber(
                        requireContext(),
                        (parentLine.getQuantity(null) - parentLine.getActualQuantity(null))
                    )
                }
                editBtn.visibility = View.VISIBLE

                val color = (
                        if (remainingTxtVal.text == "0") R.color.green
                        else R.color.red
                        )

                productTxtVal.setTextColor(requireContext().getColor(color))
                loadcarrierTxtVal.setTextColor(requireContext().getColor(color))
                quantityTxtVal.setTextColor(requireContext().getColor(color))
            }
        }

        // Every branch sets drawableResource; if one did not, the !! would throw here.
        locationTxt.setCompoundDrawablesWithIntrinsicBounds(drawableResource!!, 0, 0, 0)
        // Converts 5 dp to pixels. Example: 10 px at a density of 2.0.
        locationTxt.compoundDrawablePadding = (5 * resources.displayMetrics.density).toInt()
    }

    /**
     * Recurses into nested groups and sets alpha only on leaf views, so a leaf's alpha is never
     * multiplied by a parent group's alpha.
     */
    private fun setTransparencyForViewGroup(viewGroup: ViewGroup, alpha: Float) {
        val childCount = viewGroup.childCount
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val view = viewGroup.getChildAt(i)
                if (view is ViewGroup) {
                    setTransparencyForViewGroup(view, alpha)
                } else {
                    view.alpha = alpha
                }
            }
        }
    }

    /**
     * Dims the card to half opacity and turns off the carrier input, the allow-anyway button and
     * the scanner. It also drops the snapshot, so stateHasChanged reports true until enable() runs
     * again.
     */
    public open fun disable() {
        loadCarrierInput.isEnabled = false
        allowAnywayBtn.isEnabled = false
        loadCarrierInput.clearFocus()
        onEnabledState = null

        // Unregister scanner
        scanner.unregister()
        card.setCardBackgroundColor(Color.parseColor("#80FFFFFF"))

        setTransparencyForViewGroup(this.card, 0.5f)

        isEnabled = false
    }

    /**
     * Reverses disable(), except that the carrier input stays off for a line that is already
     * scanned. The snapshot is taken here, so stateHasChanged later measures the edits made since
     * this call.
     */
    public open fun enable() {
        if (!parentLine.getIsScanned(null)) {
            loadCarrierInput.isEnabled = true
        }

        allowAnywayBtn.isEnabled = true

        loadCarrierInput.requestFocus()
        onEnabledState = getState()

        registerScanner()
        card.setCardBackgroundColor(Color.parseColor("#FFFFFFFF"))
        setTransparencyForViewGroup(card, 1f)
        isEnabled = true
    }

    /**
     * Each scan is written into the carrier input. Only a non-null result goes on to
     * checkLoadCarrier.
     */
    protected open fun registerScanner() {
        scanner.register { result: String? ->
            loadCarrierInput.setText(result)
            if (result != null) checkLoadCarrier(
                result
            )
        }
    }

    /**
     * Falls back to an empty code when the input view does not exist yet, so this can be called
     * before onCreateView.
     */
    protected open fun getState(): PickListItemFragmentState {
        return PickListItemFragmentState(
            if (this::loadCarrierInput.isInitialized) this.loadCarrierInput.getText().toString() else "",
        )
    }

    /**
     * Compares through the state classes' equals, so a subclass that overrides getState compares
     * its richer state. A null snapshot always counts as changed.
     */
    public fun stateHasChanged(): Boolean {
        return this.getState() != onEnabledState
    }

    /**
     * The params fill the resource's format placeholders in order. Example: one %s filled with the
     * planned carrier code. The carrier input also gets an error border.
     */
    internal fun showError(errorId: Int, vararg params: String) {
        errorLayout.visibility = ConstraintLayout.VISIBLE
        errorTxt.text = String.format(getString(errorId), *params)
        loadCarrierInput.setErrorBorder()

        hasErrors = true
    }

    /**
     * Called at the start of every check, so an error stays visible only until the next attempt.
     */
    protected fun clearError() {
        errorLayout.visibility = ConstraintLayout.GONE
        errorTxt.text = ""
        loadCarrierInput.removeErrorBorder()
        hasErrors = false
    }
}
