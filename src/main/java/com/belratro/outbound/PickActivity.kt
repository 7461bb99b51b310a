/*
 * Runs one pick list on screen. It builds one card fragment per pick list line, keeps exactly one
 * card enabled, and moves between cards through the up/down buttons or through callbacks from the
 * cards themselves. The active card is tracked in currentEnabledIndex, and updateIndex keeps the
 * counter text and progress bar in step with it. Leaving a card whose line is scanned posts that
 * line. Finishing posts every unscanned line with quantity 0, one after another, then posts the
 * last line and closes with RESULT_OK. Photo targets wait in nextPhotoUrls, which survives
 * recreation through the saved state bundle, and each captured image is sent to every queued URL.
 */
package com.belratro.outbound

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.android.volley.VolleyError
import com.belratro.core.Http
import com.belratro.core.InfoCard
import com.belratro.core.StringUtils
import com.belratro.outbound.dialogs.ConfirmDialog
import com.belratro.outbound.fragments.LargePicklistItemFragment
import com.belratro.outbound.fragments.PickListItemFragment
import com.belratro.outbound.fragments.RegularPicklistItemFragment
import com.belratro.outbound.models.PickList
import com.belratro.outbound.models.PickListLine
import com.belratro.outbound.models.ShippingUnit
import com.belratro.outbound.utils.HandlesItemEvents
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Receives card events through HandlesItemEvents and answers requests from
 * LargePicklistItemFragment for the shipping units already used in this pick list.
 */
class PickActivity: CameraAppCompatActivity(), HandlesItemEvents, LargePicklistItemFragment.HandleShippingUnitChoose {
    private lateinit var backBtn: Button
    private lateinit var cameraBtn: Button
    private lateinit var collapseOrderInfoBtn: MaterialButton
    private lateinit var orderInfoCard: InfoCard
    private lateinit var downBtn: Button
    private lateinit var upBtn: Button
    private lateinit var progressBar: View
    private lateinit var progressBarBackground: View
    private lateinit var indexTxt: TextView
    private lateinit var errorTxt: TextView
    internal lateinit var finishPickListBtn: Button
    internal lateinit var pickList: PickList
    internal lateinit var sharedPref:SharedPreferences
    private var autofillLastUsedShippingUnit = false
    /**
     * Upload targets for the next captured photo. An entry is removed only when the callback
     * handed to Http.uploadImage runs, so every URL pending at capture time receives the same
     * image.
     */
    internal val nextPhotoUrls = mutableListOf<String>()
    /**
     * True only when the pick list method is "order_picking". It selects the large card type and
     * gates the shipping unit autofill in toFragmentByIndex.
     */
    private var showShippingUnits = true

    /**
     * Cards are appended in line order, so an index here matches the same index in pickList.lines;
     * navigation and onNextNonCompletedClick rely on that pairing.
     */
    private var fragmentList = ArrayList<PickListItemFragment>()
    /**
     * Index of the single enabled card; the up/down buttons pass it to onNextClick and
     * onPreviousClick.
     */
    private var currentEnabledIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything else so that URLs queued before a recreation are still uploaded
        // when the capture result arrives.
        savedInstanceState?.getStringArrayList("next_photo_urls")?.let { nextPhotoUrls.addAll(it) }
        setContentView(R.layout.activity_pick)
        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        window.statusBarColor = resources.getColor(R.color.white)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // The cast throws if the extra is missing or of another type, so the caller must put a
        // PickList under pick_list_key.
        pickList = intent.extras?.get(this.getString(R.string.pick_list_key)) as PickList
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val orderDate = StringUtils.parseDateToLocalized(dateFormat, pickList.orderDate)

        orderInfoCard = findViewById(R.id.order_info_card)
        orderInfoCard.setValues(mapOf(
            "Picklijst nummer" to pickList.pickListNumber.toString(),
            "Order nummer" to pickList.orderNumber,
            "Order datum" to StringUtils.nullToDash(orderDate),
            "Debiteur" to pickList.clientCode
        ))

        showShippingUnits = pickList.method == "order_picking"
        errorTxt = findViewById(R.id.error_txt)
        finishPickListBtn = findViewById(R.id.finish_picklist_btn)
        finishPickListBtn.setOnClickListener { showConfirmOrderCompleteMsg { postCompletedPicklist() } }
        progressBar = findViewById(R.id.progress_bar)
        progressBarBackground = findViewById(R.id.progress_bar_background)
        indexTxt = findViewById(R.id.index_txt)
        downBtn = findViewById(R.id.down_btn)
        upBtn = findViewById(R.id.up_btn)
        // Each button passes the active index and whether that card's state changed, so the line
        // can be posted before the move.
        downBtn.setOnClickListener { onNextClick(currentEnabledIndex, fragmentList[currentEnabledIndex].stateHasChanged()) }
        upBtn.setOnClickListener { onPreviousClick(currentEnabledIndex, fragmentList[currentEnabledIndex].stateHasChanged()) }

        findViewById<TextView>(R.id.header_title).setText(R.string.orderpicking)
        backBtn = findViewById(R.id.back_btn)
        backBtn.setOnClickListener { showConfirmCloseMsg { closeOrderPicker() } }
        collapseOrderInfoBtn = findViewById(R.id.header_info_btn)
        collapseOrderInfoBtn.visibility = View.VISIBLE
        collapseOrderInfoBtn.setOnClickListener {
            if (orderInfoCard.visibility == View.GONE) orderInfoCard.visibility = View.VISIBLE
            else orderInfoCard.visibility = View.GONE
        }
        cameraBtn = findViewById(R.id.camera_btn)
        cameraBtn.visibility = View.VISIBLE
        cameraBtn.setOnClickListener {
            var rootUrl = sharedPref.getString(getString(R.string.saved_root_url_key), null)
            // Builds the order's add_file endpoint under the saved root URL and queues it before
            // starting the capture.
            val postUrl = Uri.parse("$rootUrl/api/v1/orders/order/${pickList.orderID}/add_file/").toString()
            nextPhotoUrls.add(postUrl)
            capturePhoto()
        }

        val transaction = supportFragmentManager.beginTransaction()
        // After a recreation the restored cards are replaced by the new ones below.
        supportFragmentManager.fragments.filterIsInstance<PickListItemFragment>().forEach { transaction.remove(it) }
        // Decides which card starts enabled: the first unscanned line, or the last line if every
        // line is scanned. With lines scanned, unscanned, unscanned, card 1 is enabled; with all
        // three scanned, card 2 is.
        var enabledSomeFragment = false
        val numberOfFragments = pickList.lines.size
        pickList.lines.forEachIndexed {index, line ->
            var enabledInitially = false
            if (!enabledSomeFragment && !line.getIsScanned(null)) {
                enabledInitially = true
                enabledSomeFragment = true
            }
            if (index == pickList.lines.lastIndex && !enabledSomeFragment) enabledInitially = true
            // Posted to the decor view so it runs after layout, when progressBarBackground has a
            // measured width to scale the bar from.
            if (enabledInitially) window.decorView.post { updateIndex(index) }
            // The two booleans mark the first and the last card.
            val pickListItemFragment = if (showShippingUnits) LargePicklistItemFragment.newInstance(
                    index,
                    numberOfFragments,
                    line,
                    index == 0,
                    index == pickList.lines.lastIndex,
                    enabledInitially
                )
                else RegularPicklistItemFragment.newInstance(
                    index,
                    numberOfFragments,
                    line,
                    index == 0,
                    index == pickList.lines.lastIndex,
                    enabledInitially
                )
            fragmentList.add(pickListItemFragment)
            transaction.add(R.id.pick_line_list, pickListItemFragment, "line-$index")
        }

        transaction.disallowAddToBackStack()
        transaction.commit()
        // Checks two seconds later whether any line is already scanned, so the finish button can
        // appear for partly picked lists.
        Handler().postDelayed({enableFinishButtonIfSomethingHasBeenScanned()}, 2000)
    }

    internal fun postCompletedPicklist() {
        // Disabled while the posting chain runs so it cannot start twice; only the failure path
        // turns it back on.
        finishPickListBtn.isEnabled = false
        val linesToPostZero = mutableListOf<PickListLine>()
        pickList.lines.forEach { if (!it.getIsScanned(null)) linesToPostZero.add(it) }
        postZeroLinesSequentially(linesToPostZero)
    }

    private fun postCompletedPicklistOnFailure(error: VolleyError){
        val errorMsg = Http.getErrorMsg(error)
        showError(errorMsg, "Pick list ${pickList.pickListNumber}")
        // Re-enabled so the user can try finishing again after the error is shown.
        finishPickListBtn.isEnabled = true
    }

    // Posts unscanned lines with quantity 0 one after another, then posts the last line to finish the pick list
    private fun postZeroLinesSequentially(linesToPostZero: List<PickListLine>, index: Int = 0){
        // Each post starts only from the previous post's success callback, so requests never
        // overlap and the first failure stops the chain. With two unscanned lines A and B, the
        // order is A, then B, then the last line, then close. With none, it goes straight to
        // posting the last line.
        if (index < linesToPostZero.size) {
            // The line is marked scanned with quantity 0 before it is sent, so the server receives
            // an explicit zero pick.
            linesToPostZero[index].setIsScanned(null, true)
            linesToPostZero[index].setActualQuantity(null, 0.0)
            linesToPostZero[index].post(
                this,
                sharedPref,
                { postZeroLinesSequentially(linesToPostZero, index + 1) },
                { postCompletedPicklistOnFailure(it) }
            )
        } else pickList.lines.last().post(
            this,
            sharedPref,
            { closeOrderPicker() },
            { postCompletedPicklistOnFailure(it) }
        )
    }

    private fun showConfirmCloseMsg(onClose: () -> Unit){
        // Hands onClose to ConfirmDialog as the action for the yes_close button.
        ConfirmDialog(
            this,
            getString(R.string.confirm_close_msg_outbound),
            "",
            getString(R.string.yes_close),
            onClose
        ).show()
    }

    private fun showConfirmOrderCompleteMsg(onClose: () -> Unit){
        // Collects one entry per unscanned line and per scanned line whose actual quantity differs
        // from the planned one. Planned 10.0 with actual 7.0 gives "Missing 3.0"; an over-pick of
        // 12.0 gives "Missing -2.0".
        val missingStringBuilder = SpannableStringBuilder()
        pickList.lines.forEach {
            if (!it.getIsScanned(null)) {
                missingStringBuilder.append(
                    StringUtils.formatHTML(
                        getString(
                            R.string.missing_data, it.productCode, it.loadCarrier, "Ladingdrager niet gescand."
                        ).trimMargin()
                    )
                ).append("\n\n")
            } else {
                if (it.getQuantity(null) != it.getActualQuantity(null)) {
                    missingStringBuilder.append(
                        StringUtils.formatHTML(
                            getString(
                                R.string.missing_data,
                                it.productCode,
                                it.loadCarrier,
                                "Missing ${it.getQuantity(null) - it.getActualQuantity(null)} ${it.measurementUnit}"
                            ).trimMargin()
                        )
                    ).append("\n\n")
                }
            }
        }

        // The heading is added only when differences exist; otherwise the dialog receives an empty
        // builder.
        if (missingStringBuilder.isNotEmpty()) {
            missingStringBuilder.insert(0, "${getString(R.string.found_differences_txt)}\n\n")
        }
        ConfirmDialog(
            this,
            getString(R.string.confirm_finish_msg),
            "",
            getString(R.string.yes_complete),
            onClose,
            missingStringBuilder
        ).show()
    }

    override fun onBackPressed() {
        // The system back press also goes through the close confirmation before the activity is
        // left.
        showConfirmCloseMsg { super.onBackPressed() }
    }

    internal fun closeOrderPicker(result: Int = Activity.RESULT_OK) {
        // The returned intent carries no data, only the result code, which defaults to RESULT_OK.
        val returnIntent = Intent()
        setResult(result, returnIntent)
        finish()
    }

    private fun usedShippingUnits(): ArrayList<ShippingUnit> {
        // Gathers the shipping unit of every mutation on every line in line order, skipping null
        // units and keeping duplicates, so last() is the final unit of the last line that has one.
        val used = ArrayList<ShippingUnit>()
        pickList.lines.forEach {line ->
            line.getShippingUnitMutations(null).forEach { used.add(it.shippingUnit ?: return@forEach) }
        }
        return used
    }

    override fun getUsedShippingUnits(): List<ShippingUnit> = usedShippingUnits()

    override fun onNextClick(i: Int, updated: Boolean) {
        // Does nothing on the last card; otherwise the current line is posted, if changed, before
        // moving on.
        if (i >= fragmentList.size - 1) return
        if (updated) postCurrentFragmentDataIfCompleted(i)

        toFragmentByIndex(i + 1)
    }

    override fun onPreviousClick(i: Int, updated: Boolean) {
        // Does nothing on the first card, mirroring onNextClick.
        if (i <= 0) return
        if (updated) postCurrentFragmentDataIfCompleted(i)

        toFragmentByIndex(i - 1)
    }

    override fun enableFinishButtonIfSomethingHasBeenScanned() {
        // Only ever shows the button; nothing here hides it again.
        if (pickList.lines.any { it.getIsScanned(null) }) finishPickListBtn.visibility = View.VISIBLE
    }

    private fun toFragmentByIndex(toIndex: Int){
        enableFinishButtonIfSomethingHasBeenScanned()
        // Pre-fills the target card with the last used shipping unit only when shipping units are
        // shown, autofill is on, some unit exists and the target line is not yet scanned.
        if (showShippingUnits && autofillLastUsedShippingUnit && usedShippingUnits().size > 0 && !fragmentList[toIndex].parentLine.getIsScanned(null))
            (fragmentList[toIndex] as LargePicklistItemFragment).setInitialShippingUnit(usedShippingUnits().last())

        // Enables the target card and disables every other, keeping the one-active-card rule.
        fragmentList.forEachIndexed { i, fragment ->
            if (i == toIndex) fragment.enable()
            else fragment.disable()
        }

        scrollToFragment(fragmentList[toIndex])
        updateIndex(toIndex)
    }

    private fun updateIndex(index: Int) {
        currentEnabledIndex = index
        indexTxt.text = String.format("(%d/%d)", index + 1, pickList.lines.size)
        // Uses the zero-based index, so with 10 lines and index 4 the bar is 40% of the background
        // plus 1 px. The first card shows 1 px and the last card shows 90%.
        val width = (progressBarBackground.measuredWidth * (currentEnabledIndex.toFloat() / pickList.lines.size.toFloat())).toInt() + 1
        progressBar.layoutParams = progressBar.layoutParams.apply {
            this.width = width
        }
    }

    override fun onNextNonCompletedClick(i: Int, updated: Boolean) {
        if (updated) postCurrentFragmentDataIfCompleted(i)

        // Walks the lines from the start and jumps to the first one that is unscanned or whose
        // card reports errors; return leaves the whole method, not just the loop.
        repeat(fragmentList.size) { count ->
            if (!pickList.lines[count].getIsScanned(null)) {
                toFragmentByIndex(count)
                return
            }
            if (fragmentList[count].hasErrors) {
                toFragmentByIndex(count)
                return
            }
        }

        // With no target found, the list is finished automatically only if there are no errors,
        // every line is scanned and every actual quantity equals the planned one; otherwise
        // nothing happens.
        if (fragmentList.none { it.hasErrors }) {
            if (pickList.lines.none{!it.getIsScanned(null)}) {
                if (pickList.lines.none { it.getActualQuantity(null) != it.getQuantity(null) }) postCompletedPicklist()
            }
        }
    }

    private fun postCurrentFragmentDataIfCompleted(fromIndex: Int){
        // Out-of-range indexes are ignored, and only scanned lines are posted, without success or
        // failure callbacks.
        if (fromIndex < 0 || fromIndex >= fragmentList.size) return
        if (fragmentList[fromIndex].parentLine.getIsScanned(null))
            fragmentList[fromIndex].parentLine.post(this, sharedPref)
    }

    private fun scrollToFragment(fragment: PickListItemFragment) {
        // Returns early when the card has no view yet. The scroll is posted so it runs after any
        // pending layout has placed the card.
        val fragmentView = fragment.view ?: return
        val sv = findViewById<ScrollView>(R.id.pick_line_scroll)
        sv.post {
            sv.smoothScrollTo(0, fragmentView.top)
        }
    }

    private fun showError(resId: Int, str: String = "Server"){
        errorTxt.visibility = View.VISIBLE
        // resId is a format string with one placeholder, which str fills; it defaults to "Server".
        errorTxt.text = String.format(getString(resId), str)
    }

    internal fun clearError(){
        errorTxt.visibility = View.GONE
        errorTxt.text = ""
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the pending upload URLs so onCreate can restore them.
        outState.putStringArrayList("next_photo_urls", ArrayList(nextPhotoUrls))
    }

    override fun onSuccessfulImageCapture(encoded: String) {
        // The image goes to every queued URL, and each URL leaves the queue only through its
        // upload callback.
        if (nextPhotoUrls.isEmpty()) return
        nextPhotoUrls.forEach { nextPhotoUrl ->
            Http.uploadImage(this, encoded, nextPhotoUrl, "ORDER_PICTURE") { nextPhotoUrls.remove(nextPhotoUrl) }
        }
    }

    override fun captureLineImage(fragmentIndex: Int) {
        // Queues the line's own photo URLs alongside any already pending, then starts the capture.
        nextPhotoUrls.addAll(pickList.lines[fragmentIndex].getPhotoPostUrls(this, sharedPref))
        capturePhoto()
    }
}
