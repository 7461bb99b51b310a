/*
 * Shows a full-screen dialog where a shipping unit is chosen for one pick list line: either an
 * existing unit from the caller, or a new one that the server generates from a load carrier type.
 * Construction shows the line's product details and then chains requests. It fetches product
 * dimensions first, then load carrier types ranked for those dimensions and the quantity, and
 * falls back to the unranked list if either request fails. Both lists are built only after load
 * carrier types arrive, and any choice is reported through onSuccess.
 */
package com.belratro.outbound.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.belratro.core.Http
import com.belratro.core.InfoCard
import com.belratro.core.StringUtils
import com.belratro.outbound.R
import com.belratro.outbound.models.LoadCarrierType
import com.belratro.outbound.models.PickListLine
import com.belratro.outbound.models.ShippingUnit
import org.json.JSONObject
import java.util.UUID

/**
 * getUsedShippingUnits is called at most once, on the first showContent;
 * getNumberOfItemsToDistributeOverShippingUnits is read only when the ranked request URL is built.
 */
class ShippingUnitDialog(activity: FragmentActivity,
                         getUsedShippingUnits: () -> List<ShippingUnit>,
                         onSuccess: (ShippingUnit) -> Unit,
                         getNumberOfItemsToDistributeOverShippingUnits: () -> Double,
                         row: PickListLine) : Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen) {

    lateinit var activity: Activity

    private lateinit var sharedPref: SharedPreferences

    private lateinit var pickListLine: PickListLine
    private lateinit var backBtn: TextView

    /**
     * Null until showContent first runs, after which it caches the caller's used units so that
     * later calls do not ask again.
     */
    private var shippingUnits: List<ShippingUnit>? = null
    /**
     * Set by whichever load carrier request succeeds, before showContent runs; it stays null if
     * both requests fail.
     */
    var loadCarrierTypes: List<LoadCarrierType>? = null
    private lateinit var getUsedShippingUnits: () -> List<ShippingUnit>
    private lateinit var getNumberOfItemsToDistributeOverShippingUnits: () -> Double

    lateinit var onSuccess: (ShippingUnit) -> Unit

    init {
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window?.let { window ->
            val tempLayoutParams = WindowManager.LayoutParams();
            tempLayoutParams.copyFrom(window.attributes);
            // Copies the current attributes and changes only the width, so the other window
            // settings are kept.
            tempLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.attributes = tempLayoutParams;
        }
        setContentView(R.layout.dialog_shipping_unit);
        // Must be assigned before fetchLoadCarrierTypes at the end of init, which reads the root
        // URL from these preferences.
        sharedPref = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        this.activity = activity;
        this.getUsedShippingUnits = getUsedShippingUnits;
        this.onSuccess = onSuccess;
        this.getNumberOfItemsToDistributeOverShippingUnits = getNumberOfItemsToDistributeOverShippingUnits

        // Set before the fetch chain starts, because the requests read productPK, productCode and
        // the client code from it.
        this.pickListLine = row;

        val headerTxt = findViewById<TextView>(R.id.header_title)
        headerTxt.text = this.context.getString(R.string.unit_selection);

        // Render picklist line info
        val orderInfoCard = findViewById<InfoCard>(R.id.order_info_card)
        orderInfoCard.setValues(mapOf("Productcode" to row.productCode,
                "Productnaam" to row.productName,
                "GTIN" to StringUtils.nullToDash(row.productGTIN),
                "Batch code" to StringUtils.nullToDash(row.batchCode)))

        backBtn = findViewById(R.id.back_btn)
        backBtn.setOnClickListener { this.dismiss() }

        // Content is rendered only after a successful load carrier fetch; if the fallback request
        // also fails, only a toast appears and both lists stay empty.
        fetchLoadCarrierTypes {
            this.showContent()
        }
    }

    private fun fetchLoadCarrierTypes(onSuccess: () -> Unit) {
        // Fetch the base url
        val baseUrl: String? = sharedPref.getString(activity.getString(R.string.saved_root_url_key), null);
        // Product dimensions are fetched first so the server can rank load carrier types for this
        // product; any failure here goes straight to the unranked list.
        Http.makeApiGETRequest(this.context, baseUrl + "/api/v1/products/product/" + this.pickListLine.productPK, { response: JSONObject ->
            val width = response.optDouble("width");
            val height = response.optDouble("height");
            val length =  response.optDouble("length");
            val lengthUnit =  response.optString("length_unit");
            orderedFetch(baseUrl, onSuccess, width, height, length, lengthUnit)
        }, { _ ->
            run {
                nonOrderedFetch(baseUrl, onSuccess)
            }
        })
    }

    /**
     * Fetches all load carrier types without ranking, and entries for which
     * LoadCarrierType.fromJson returns null are dropped. On failure only a toast is shown and
     * onSuccess is never called.
     */
    private fun nonOrderedFetch(baseUrl: String?, onSuccess: () -> Unit) {
        val url = Uri.parse(baseUrl + "/api/v1/inventory/loadcarriertype/").toString();
        Http.makeApiGETRequest(this.context, url, { response: JSONObject ->
            val loadCarrierTypesResponse = response.optJSONArray("results");
            val loadCarrierLst = mutableListOf<LoadCarrierType>();
            val loadCarrierTypeJsonLength = loadCarrierTypesResponse.length();
            if (loadCarrierTypeJsonLength > 0) {
                for (i in 0 until loadCarrierTypeJsonLength) {
                    val loadCarrierTypeJson = loadCarrierTypesResponse.getJSONObject(i);
                    val loadCarrierType = LoadCarrierType.fromJson(loadCarrierTypeJson);
                    if (loadCarrierType != null) {
                        loadCarrierLst.add(loadCarrierType);
                    }
                }
            }
            loadCarrierTypes = loadCarrierLst;
            onSuccess();
        }, { _ ->
            Toast.makeText(activity, activity.getString(R.string.error_fecth_loadcarriertypes), Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * Requests load carrier types ordered by fit for the product's dimensions and quantity. The
     * quantity is the item count rounded up, so 7.2 items becomes quantity=8. If this request
     * fails, it falls back to nonOrderedFetch with the same onSuccess.
     */
    private fun orderedFetch(baseUrl: String?, onSuccess: () -> Unit, width: Double, height: Double, length: Double, lengthUnit: String) {
        val url = Uri.parse(baseUrl + "/api/v1/inventory/loadcarriertype/best_fit_ordered/?width=" + width + "&height=" + height + "&length=" + length + "&quantity=" + Math.ceil(getNumberOfItemsToDistributeOverShippingUnits()).toInt() + "&measurementunittype=" + lengthUnit).toString();
        Http.makeApiGETRequest(this.context, url, { response: JSONObject ->
            val loadCarrierTypesResponse = response.optJSONArray("results");
            val loadCarrierLst = mutableListOf<LoadCarrierType>();
            val loadCarrierTypeJsonLength = loadCarrierTypesResponse.length();
            if (loadCarrierTypeJsonLength > 0) {
                for (i in 0 until loadCarrierTypeJsonLength) {
                    val loadCarrierTypeJson = loadCarrierTypesResponse.getJSONObject(i);
                    val loadCarrierType = LoadCarrierType.fromJson(loadCarrierTypeJson);
                    if (loadCarrierType != null) {
                        loadCarrierLst.add(loadCarrierType);
                    }
                }
            }
            loadCarrierTypes = loadCarrierLst;
            onSuccess();
        }, { _ ->
            run {
                nonOrderedFetch(baseUrl, onSuccess)
            }
        })
    }

    /**
     * POSTs the product code, the load carrier type code and the pick list's client code. The new
     * ShippingUnit takes its id and label from the response, but its weight, dimensions and units
     * come from the chosen load carrier type.
     */
    private fun generateShippingUnit(loadCarrierType: LoadCarrierType, onSuccess: (ShippingUnit) -> Unit) {
        val baseUrl: String? = sharedPref.getString(activity.getString(R.string.saved_root_url_key), null);
        val url = baseUrl + "/api/v1/transport/shippingunit/generate/";
        val shippingUnitProperties = JSONObject();
        shippingUnitProperties.put("product_code", this.pickListLine.productCode);
        shippingUnitProperties.put("loadcarrier_type", loadCarrierType.code);
        shippingUnitProperties.put("client_code", this.pickListLine.pickListClientCode);
        Http.makeApiPOSTRequest(this.context, url, shippingUnitProperties, { response: JSONObject ->
            val shippingUnitId = response.optString("value");
            val shippingUnitLabel = response.optString("label");
            // UUID.fromString expects the value field in standard UUID form and throws
            // IllegalArgumentException for anything else.
            val shippingUnit = ShippingUnit(UUID.fromString(shippingUnitId), shippingUnitLabel, loadCarrierType.code, loadCarrierType.weight, loadCarrierType.length, loadCarrierType.height, loadCarrierType.width, loadCarrierType.lengthUnit, loadCarrierType.weightUnit);
            onSuccess(shippingUnit);
        }, { error ->
            Toast.makeText(activity, Http.getErrorMsg(error), Toast.LENGTH_SHORT).show()
        })
    }

    private fun showContent() {
        val newShippingUnitsLinearLayout = findViewById<LinearLayout>(R.id.shipping_unit_list_new)
        val recentShippingUnitsLinearLayout = findViewById<LinearLayout>(R.id.shipping_unit_list_recent)
        val recentShippingUnitsProgressBar = findViewById<ProgressBar>(R.id.lookup_progress_recent)
        val noShippingUnitsInUseText = findViewById<TextView>(R.id.no_existing_shipping_units_txt)

        // Render all new load carrier types
        newShippingUnitsLinearLayout.removeAllViews();
        // The new-unit list is cleared first so that it holds only the current types.
        this.loadCarrierTypes?.let { loadCarrierTypes ->
            val loadCarrierTypeAdapter = LoadCarrierTypeAdapter(this.activity, loadCarrierTypes) { loadCarrierType ->
                run {
                    // The dialog closes before the generate request completes, so the result or
                    // the error toast arrives after the dialog is gone; onSuccess fires only when
                    // generation succeeds.
                    this.dismiss()
                    generateShippingUnit(loadCarrierType) { shippingUnit ->
                        this.onSuccess(shippingUnit);
                    }
                }
            }
            val loadCarrierListLength = loadCarrierTypeAdapter.count;
            if (loadCarrierListLength > 0) {
                for (i in 0 until loadCarrierListLength) {
                    // No recycled view or parent is passed; each view returned by the adapter is
                    // added directly to the plain LinearLayout.
                    val view = loadCarrierTypeAdapter.getView(i, null, null);
                    newShippingUnitsLinearLayout.addView(view);
                }
            }
        }

        // Render recentShippingUnits
        if (this.shippingUnits == null)
            this.shippingUnits = getUsedShippingUnits();
        val shippingUnitAdapter = ShippingUnitAdapter(this.activity, this.shippingUnits!!) { shippingUnit ->
            run {
                this.dismiss()
                // An existing unit needs no server call, so it is reported straight away after
                // dismissing.
                this.onSuccess(shippingUnit);
            }
        }
        val shippingUnitListLength = shippingUnitAdapter.count;
        if (shippingUnitListLength > 0) {
            for (i in 0 until shippingUnitListLength) {
                val view = shippingUnitAdapter.getView(i, null, null);
                recentShippingUnitsLinearLayout.addView(view);
            }
        }
        // When there are no used units, the progress bar becomes INVISIBLE and keeps its space
        // beside the empty-state text; otherwise it is GONE and the list takes its place.
        if (this.shippingUnits!!.isEmpty()) {
            noShippingUnitsInUseText.visibility = View.VISIBLE
            noShippingUnitsInUseText.text = this.context.getString(R.string.no_shippingunits_in_use_yet);
            recentShippingUnitsProgressBar.visibility = View.INVISIBLE;
        } else {
            recentShippingUnitsProgressBar.visibility = View.GONE;
        }
    }

}
