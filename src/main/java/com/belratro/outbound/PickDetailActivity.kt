/*
 * Detail screen where the user scans one picklist line's product until the scanned count reaches
 * the wanted quantity, then confirms. onCreate reads the PickListLine from the intent and builds
 * the header, buttons, product card and progress display. Scans from the hardware scanner and from
 * the camera scanner activity, through the shared callback manager, both go to onScanResult. That
 * method counts only codes equal to the line's GTIN or product code. Reaching the wanted quantity
 * calls doneScanning, which stops scanning. Done then returns the count and line id with
 * RESULT_OK, and back returns RESULT_CANCELED.
 */
package com.belratro.outbound

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.belratro.core.CameraBarCodeScannerActivityCallbackManager
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.DummyScanner
import com.belratro.core.InfoCard
import com.belratro.core.PercentageDrawableView
import com.belratro.core.Scanner
import com.belratro.core.ScannerInterface
import com.belratro.core.StringUtils
import com.belratro.outbound.models.PickListLine

class PickDetailActivity : AppCompatActivity() {

    /**
     * Target count from the line's getQuantity; scannedQuantity grows by one per matching scan.
     */
    private var wantedQuantity: Double = 0.0
    private var scannedQuantity: Double = 0.0
    private lateinit var scanner: ScannerInterface

    private lateinit var errorTxt: TextView
    private lateinit var progressTxt: TextView
    private lateinit var progressIndicator: PercentageDrawableView
    private lateinit var backBtn: Button
    private lateinit var cameraBtn: Button
    private lateinit var doneBtn: Button

    private lateinit var pickListLine: PickListLine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_detail)

        // The extra must hold a PickListLine. A missing or differently typed extra makes this cast
        // throw.
        pickListLine =
            intent.extras?.get(getString(R.string.pick_list_line_key)) as PickListLine
        wantedQuantity = pickListLine.getQuantity(pickListLine.id)

        // Header
        val headerTxt = findViewById<TextView>(R.id.header_title)
        headerTxt.let {
            it.text =
                getString(R.string.picking_detail_title, pickListLine.location)
            it.setTextColor(this.getColor(R.color.white))
        }

        backBtn = findViewById(R.id.back_btn)
        cameraBtn = findViewById(R.id.camera_btn)

        cameraBtn.visibility = View.VISIBLE

        window.statusBarColor = resources.getColor(R.color.dark_blue)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // The icon is wrapped and mutated so that tinting it white does not change the shared
        // drawable. Bounds are set because setCompoundDrawables draws with the drawable's existing
        // bounds.
        val backBtnDrawable = ContextCompat.getDrawable(this, R.drawable.back_32)
        backBtnDrawable?.let {
            val wrappedDrawable = DrawableCompat.wrap(it)
            DrawableCompat.setTint(wrappedDrawable.mutate(), this.getColor(R.color.white))

            wrappedDrawable.setBounds(0, 0, wrappedDrawable.intrinsicWidth, wrappedDrawable.intrinsicHeight)
            backBtn.setCompoundDrawables(wrappedDrawable, null, null, null)
        }


        backBtn.background = ContextCompat.getDrawable(
            this,
            R.drawable.slightly_rounded_button_background_transparent_light
        )

        backBtn.setOnClickListener {
            back()
        }

        val cameraBtnDrawable = ContextCompat.getDrawable(this, R.drawable.barcode)
        cameraBtnDrawable?.let {
            val wrappedDrawable = DrawableCompat.wrap(it)
            DrawableCompat.setTint(wrappedDrawable.mutate(), this.getColor(R.color.white))
            wrappedDrawable.setBounds(0, 0, wrappedDrawable.intrinsicWidth, wrappedDrawable.intrinsicHeight)
            cameraBtn.setCompoundDrawables(wrappedDrawable, null, null, null)
        }

        cameraBtn.background = ContextCompat.getDrawable(
            this,
            R.drawable.slightly_rounded_button_background_transparent_light
        )

        progressIndicator = findViewById<PercentageDrawableView>(R.id.percentageView)
        progressIndicator.setDrawableResId(R.drawable.scan_progress_check_outline)
        progressIndicator.setPercentage(0f)

        val orderInfoCard = findViewById<InfoCard>(R.id.order_info_card)
        // A null GTIN or batch code is shown through nullToDash.
        orderInfoCard.setValues(
            mapOf(
                "Productcode" to pickListLine.productCode,
                "Productnaam" to pickListLine.productName,
                "GTIN" to StringUtils.nullToDash(pickListLine.productGTIN),
                "Batch code" to StringUtils.nullToDash(pickListLine.batchCode)
            )
        )

        errorTxt = findViewById(R.id.error_txt)
        progressTxt = findViewById(R.id.progress_txt)

        // The first progress text shows 0 of the wanted quantity.
        progressTxt.text =
            String.format(
                getString(R.string.scan_progress),
                StringUtils.formatNumber(this, scannedQuantity),
                StringUtils.formatNumber(this, wantedQuantity)
            )

        doneBtn = findViewById(R.id.done_btn)
        doneBtn.setOnClickListener {
            reportDone()
        }
        cameraBtn.setOnClickListener {
            CameraBarCodeScannerActivityCallbackManager.setCallback { result ->
                onScanResult(result)
            }

            val intent = Intent(this, CameraBarcodeScannerActivity::class.java)
            startActivity(intent)
        }

        // A DummyScanner stands in when the hardware scanner cannot be created, so register and
        // unregister can still be called.
        scanner =
            try {
                Scanner(this)
            } catch (ex: Exception) {
                DummyScanner()
            }
        findViewById<ConstraintLayout>(R.id.scanning_layout).visibility = View.VISIBLE


        scanner.register { result ->
            onScanResult(result)
        }
    }

    /**
     * For example, with GTIN "123" and product code "A1", scanning "A1" counts one. Scanning "999"
     * shows an error naming "123", or naming the product code when checkIfEmpty reports the GTIN
     * as empty.
     */
    private fun onScanResult(result: String?) {
        clearError()
        if (result != pickListLine.productGTIN && result != pickListLine.productCode) {
            showError(
                R.string.gtin_doesnt_match,
                if (!StringUtils.checkIfEmpty(pickListLine.productGTIN)) pickListLine.productGTIN.toString() else pickListLine.productCode
            )

            return
        }

        incrementScanned()
    }

    /**
     * Returns the scanned count as a Double and the line id as a String, each under its configured
     * key.
     */
    private fun reportDone() {
        val resultIntent = Intent()
        resultIntent.putExtra(
            getString(R.string.detail_result_key),
            scannedQuantity
        )

        resultIntent.putExtra(getString(R.string.pick_list_line_key), pickListLine.id.toString())
        setResult(Activity.RESULT_OK, resultIntent)

        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        scanner.unregister()
    }

    /**
     * Percentage is scanned divided by wanted times 100; for example, 3 of 4 gives 75. Completion
     * fires only when the two are exactly equal.
     */
    private fun incrementScanned() {
        scannedQuantity += 1

        progressTxt.text =
            String.format(
                getString(R.string.scan_progress),
                StringUtils.formatNumber(this, scannedQuantity),
                StringUtils.formatNumber(this, wantedQuantity)
            )

        progressIndicator.setPercentage((scannedQuantity / wantedQuantity * 100).toFloat())

        if (scannedQuantity == wantedQuantity) {
            findViewById<ImageView>(R.id.progress_check_complete).visibility =
                View.VISIBLE

            doneScanning()
        }
    }

    /**
     * Stops the scanner and the camera button and lets the user confirm with the done button.
     */
    private fun doneScanning() {
        scanner.unregister()
        cameraBtn.isEnabled = false
        doneBtn.isEnabled = true
    }

    /**
     * The args fill the placeholders of the string resource in order.
     */
    private fun showError(resId: Int, vararg args: String) {
        errorTxt.visibility = View.VISIBLE
        errorTxt.text = String.format(getString(resId), *args)
    }

    private fun clearError() {
        errorTxt.visibility = View.GONE
        errorTxt.text = ""
    }

    /**
     * Sends the launching intent back as the result data with RESULT_CANCELED; onBackPressed
     * routes here so the system back action also cancels.
     */
    fun back() {
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    override fun onBackPressed() {
        back()
    }
}
