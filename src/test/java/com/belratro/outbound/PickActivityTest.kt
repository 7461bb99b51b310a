/*
 * Drives the pick screen end to end under Robolectric. Each test opens a pick list, works its line
 * cards through clicks, typed input and scans, and then checks both the views and the request
 * bodies read back through posted. Tests that change the served data do so in serve before
 * openPickList. Posting happens off the test's own steps, so every assertion on a post is preceded
 * by a waitFor on server.received or on the activity finishing.
 */
package com.belratro.outbound

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.belratro.core.CustomTextInput
import com.belratro.outbound.fragments.LargePicklistItemFragment
import com.belratro.outbound.fragments.PickListItemFragment
import com.belratro.outbound.fragments.RegularPicklistItemFragment
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.visibleTexts
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PickActivityTest : BackendTestBase() {
    /**
     * Id of the first line of pick list 1001. Several tests read the first card's post from this
     * line's outbound path.
     */
    private val line1011 = "c1000000-0000-4000-8000-000000001011"

    @Test
    fun pickScreenShowsTheOrderAndOneCardPerLine() {
        val pick = openPickList("1001")
        val card = pick.findViewById<View>(R.id.order_info_card)
        assertTrue(visibleTexts(card).containsAll(listOf("5001", "1001", "KLANT01")))
        // The header info button toggles the order card: the first click hides it and the second
        // shows it again.
        pick.findViewById<Button>(R.id.header_info_btn).performClick()
        assertEquals(View.GONE, card.visibility)
        pick.findViewById<Button>(R.id.header_info_btn).performClick()
        assertEquals(View.VISIBLE, card.visibility)

        // The three lines of 1001 all get regular cards, labelled (n/3) in order with their
        // location. Their root views must be the children of pick_line_list in the same order, so
        // card index and container index match.
        val lines = (0..2).map { line(pick, it) }
        assertTrue(lines.all { it is RegularPicklistItemFragment })
        assertEquals(listOf("(1/3) Locatie A-01-01", "(2/3) Locatie A-02-03", "(3/3) Locatie B-01-02"),
            lines.map { it.find<TextView>(R.id.location_txt).text.toString() })
        val container = pick.findViewById<LinearLayout>(R.id.pick_line_list)
        assertEquals(lines.map { it.requireView() }, (0..2).map { container.getChildAt(it) })
        val index = pick.findViewById<TextView>(R.id.index_txt)
        assertEquals("(1/3)", index.text)
        // Moving down to (2/3) enables only the second card's load carrier input and disables the
        // first. Only the current card accepts input.
        pick.findViewById<Button>(R.id.down_btn).performClick()
        assertEquals("(2/3)", index.text)
        assertTrue(lines[1].find<CustomTextInput>(R.id.load_carrier_input).isEnabled)
        assertFalse(lines[0].find<CustomTextInput>(R.id.load_carrier_input).isEnabled)
        pick.findViewById<Button>(R.id.up_btn).performClick()
        assertEquals("(1/3)", index.text)
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun leavingAChangedScannedLinePostsIt() {
        val pick = openPickList("1002")
        val first = line(pick, 0)
        // The first line of 1002 is shown with the large card type instead of the regular one.
        assertTrue(first is LargePicklistItemFragment)
        enter(first.find(R.id.load_carrier_input), "LC-0003")
        enter(first.quantityInputs.values.single(), "2")
        // Leaving the card with a carrier and a quantity of 2 entered posts that line with
        // scanned_quantity 2. The index still moves on to (2/2).
        pick.findViewById<Button>(R.id.down_btn).performClick()
        waitFor { server.received.isNotEmpty() }
        assertEquals(2.0, posted("c1000000-0000-4000-8000-000000001021/outbound").single().getDouble("scanned_quantity"), 0.0)
        assertEquals("(2/2)", pick.findViewById<TextView>(R.id.index_txt).text)
    }

    @Test
    fun pickingALinePostsItAndShowsTheNextUnfinishedLine() {
        val pick = openPickList("1001")
        val first = line(pick, 0)
        // A scanned carrier code is accepted just like a typed one and opens the quantity rows.
        scan("LC-0001")
        assertEquals(View.VISIBLE, first.find<View>(R.id.quantity_input_rows_container).visibility)
        enter(first.quantityInputs.values.single(), "10")
        waitFor { server.received.isNotEmpty() }
        // Comparing the whole body as a string shows that a plain pick on the expected carrier
        // sends only scanned_quantity, with no new_load_carrier or shipping_units key.
        assertEquals("{\"scanned_quantity\":10}", posted("$line1011/outbound").single().toString())
        // After the full 10 is picked, the remaining count drops to 0. The index jumps to the next
        // unfinished line and the finish button appears.
        assertEquals("0", first.find<TextView>(R.id.remaining_txt).text)
        assertEquals("(2/3)", pick.findViewById<TextView>(R.id.index_txt).text)
        assertEquals(View.VISIBLE, pick.findViewById<View>(R.id.finish_picklist_btn).visibility)
    }

    @Test
    fun quantityChecksRefuseWhatCannotBePicked() {
        val first = line(openPickList("1001"), 0)
        enter(first.find(R.id.load_carrier_input), "LC-0001")
        val input = first.quantityInputs.values.single()
        val error = first.find<TextView>(R.id.error_txt)
        // Each refused value shows its own error. A non-number is quoted back in the message, 11
        // is above the 10 this line asks for, and -1 is rejected as an invalid amount.
        for ((typed, message) in listOf("tien" to "tien is geen geldig getal.", "11" to app.getString(R.string.error_not_enough_stock),
                "-1" to app.getString(R.string.error_invalid_amount))) {
            enter(input, typed)
            assertEquals(message, error.text)
        }
        // After only refused input, the card still reports errors and its line stays unscanned.
        assertTrue(first.hasErrors)
        assertFalse(first.parentLine.getIsScanned(null))
    }

    @Test
    fun combinedLineTakesOneQuantityPerOrderAndAnExactPickListFinishesByItself() {
        val pick = openPickList("1003")
        val combined = line(pick, 0)
        enter(combined.find(R.id.load_carrier_input), "LC-0002")
        // A combined line has one quantity input per order, keyed by the entries of
        // parentLine.lines. Here order 1003 gets 3 and order 1004 gets 2.
        val inputs = combined.parentLine.lines.map { combined.quantityInputs[it]!! }
        inputs[0].setText("3")
        inputs[1].setText("2")
        // Done posts once per sub line, so two posts are awaited. The quantity text then lists
        // each order's amount on its own row.
        combined.find<Button>(R.id.done_btn).performClick()
        waitFor { server.received.size == 2 }
        assertEquals("Order 1003: 3\nOrder 1004: 2", combined.find<TextView>(R.id.quantity_txt).text)
        pick(line(pick, 1), "LC-0004", "1")
        // Once every line is picked exactly, the activity finishes without the confirmation dialog
        // and returns RESULT_OK.
        waitFor { pick.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(pick).resultCode)
        assertEquals(listOf("1031", "1041", "1032", "1032"), server.received.map { it.substringBefore("/outbound").takeLast(4) })
    }

    @Test
    fun wrongLoadCarrierCanBeAllowedWhereItHoldsTheProduct() {
        val first = line(openPickList("1001"), 0)
        val allow = first.find<Button>(R.id.allow_anyways_btn)
        enter(first.find(R.id.load_carrier_input), "LC-0004")
        // A carrier that does not match gives an error naming the expected carrier, LC-0001.
        assertEquals("Verkeerde ladingdrager, verwacht: LC-0001.", first.find<TextView>(R.id.error_txt).text)
        // The GONE check comes after settle because the allow button appears later, not at once
        // (the second case has to wait for it). Here it must stay hidden.
        settle()
        assertEquals(View.GONE, allow.visibility)

        enter(first.find(R.id.load_carrier_input), "LC-0005")
        // LC-0005 also differs from the expected carrier, but this time the allow button appears.
        // Pressing it sets loadCarrierOverride and opens the quantity rows.
        waitFor { allow.visibility == View.VISIBLE }
        allow.performClick()
        waitFor { first.parentLine.loadCarrierOverride != null }
        assertEquals(View.VISIBLE, first.find<View>(R.id.quantity_input_rows_container).visibility)
        enter(first.quantityInputs.values.single(), "10")
        waitFor { server.received.isNotEmpty() }
        // The accepted override travels with the pick as new_load_carrier.
        assertEquals("LC-0005", posted("$line1011/outbound").single().getString("new_load_carrier"))
    }

    @Test
    fun allowedCarrierLimitsTheQuantityToItsStockOfTheProduct() {
        serve {
            // On load carrier 6, this splits stock entry 1 into 5 pieces with one batch code plus
            // a copy of 15 with another batch code. The product stays the same, so the carrier
            // holds 20 in total.
            val stock = getJSONArray("load_carriers").getJSONObject(6).getJSONArray("stock")
            val item = stock.getJSONObject(1)
            stock.put(1, JSONObject(item.toString()).put("quantity", 5).put("batch_code", "B2026-01"))
            stock.put(JSONObject(item.toString()).put("id", UUID.randomUUID()).put("quantity", 15).put("batch_code", "B2026-11"))
        }
        val pick = openPickList("1001")
        // Two down clicks make the third card the current one.
        repeat(2) { pick.findViewById<Button>(R.id.down_btn).performClick() }
        val third = line(pick, 2)
        enter(third.find(R.id.load_carrier_input), "LC-0007")
        waitFor { third.find<View>(R.id.allow_anyways_btn).visibility == View.VISIBLE }
        third.find<Button>(R.id.allow_anyways_btn).performClick()
        waitFor { third.parentLine.loadCarrierOverride != null }
        // 6 is refused and 5 is posted. The limit therefore follows the single stock entry of 5,
        // not the 20 summed over both entries.
        enter(third.quantityInputs.values.single(), "6")
        assertEquals(app.getString(R.string.error_not_enough_stock), third.find<TextView>(R.id.error_txt).text)
        enter(third.quantityInputs.values.single(), "5")
        waitFor { server.received.isNotEmpty() }
        assertEquals("LC-0007", posted("1013/outbound").single().getString("new_load_carrier"))
    }

    @Test
    fun firstUnscannedLineIsEnabledOrElseTheLast() {
        // With the first line served as already scanned, the screen opens on (2/3). Only the
        // second card is enabled.
        serve { getJSONArray("orders").getJSONObject(0).getJSONArray("lines").getJSONObject(0).put("is_scanned", true).put("actual_quantity", 10) }
        var pick = openPickList("1001")
        assertEquals("(2/3)", pick.findViewById<TextView>(R.id.index_txt).text)
        assertTrue(line(pick, 1).find<View>(R.id.load_carrier_input).isEnabled)
        assertFalse(line(pick, 0).find<View>(R.id.load_carrier_input).isEnabled)
        // When every line is scanned, there is no unfinished line left, and the screen opens on
        // the last one, (3/3).
        serve { getJSONArray("orders").getJSONObject(0).getJSONArray("lines").let { lines -> (0..2).forEach { lines.getJSONObject(it).put("is_scanned", true).put("actual_quantity", 1) } } }
        pick = openPickList("1001")
        assertEquals("(3/3)", pick.findViewById<TextView>(R.id.index_txt).text)
    }

    @Test
    fun productScanScreenCountsMatchingScansAndHandsTheQuantityBack() {
        val pick = openPickList("1001", dontScanProducts = false)
        val first = line(pick, 0)
        enter(first.find(R.id.load_carrier_input), "LC-0001")
        first.quantityInputs.keys.single()
        (first.find<LinearLayout>(R.id.quantity_input_rows_container)).findViewById<Button>(R.id.start_scanning_btn).performClick()
        // The pick activity is paused while the detail screen runs and resumed before the result
        // is handed back.
        pickController.pause()
        // The detail screen is built from the intent that the pick screen itself started for a
        // result.
        val request = shadowOf(pick).nextStartedActivityForResult
        val detail = Robolectric.buildActivity(PickDetailActivity::class.java, request.intent).setup().get()
        val done = detail.findViewById<Button>(R.id.done_btn)
        // A code that does not match gives an error naming the expected GTIN.
        scan("4000000000000")
        assertEquals("Gescande code komt niet overeen met 8712345000014.", detail.findViewById<TextView>(R.id.error_txt).text)
        // Nine matching scans count 9 of 10, and done stays disabled until the count is complete.
        repeat(9) { scan("8712345000014") }
        assertEquals("9 van 10 gescand", detail.findViewById<TextView>(R.id.progress_txt).text)
        assertFalse(done.isEnabled)
        // Scanning the product code counts as the tenth match. It clears the error, enables done,
        // disables the camera button and shows the completion check.
        scan("P-100")
        assertEquals(View.GONE, detail.findViewById<View>(R.id.error_txt).visibility)
        assertTrue(done.isEnabled)
        assertFalse(detail.findViewById<Button>(R.id.camera_btn).isEnabled)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.progress_check_complete).visibility)
        done.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        pickController.resume()
        // Handing the detail result back to the pick screen posts the counted 10 for the first
        // line.
        shadowOf(pick).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(detail).resultIntent)
        waitFor { server.received.isNotEmpty() }
        assertEquals(10.0, posted("$line1011/outbound").single().getDouble("scanned_quantity"), 0.0)

        // A second detail screen built from the same intent and closed with back returns
        // RESULT_CANCELED.
        val cancelled = Robolectric.buildActivity(PickDetailActivity::class.java, request.intent).setup().get()
        cancelled.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }

    @Test
    fun editButtonStepsTheLineBackOneStage() {
        val pick = openPickList("1001")
        val first = line(pick, 0)
        val loadCarrierLayout = first.find<View>(R.id.loadcarrier_input_layout)
        val quantities = first.find<View>(R.id.quantity_input_rows_container)
        enter(first.find(R.id.load_carrier_input), "LC-0001")
        // Right after the carrier stage, edit steps back to the carrier input and hides the
        // quantity rows.
        first.find<Button>(R.id.edit_btn).performClick()
        assertEquals(View.VISIBLE, loadCarrierLayout.visibility)
        assertEquals(View.GONE, quantities.visibility)
        pick(first, "LC-0001", "10")
        pick.findViewById<Button>(R.id.up_btn).performClick()
        // On a finished line, edit steps back only to the quantity stage. It also resets the line
        // to unscanned with an actual quantity of 0.
        first.find<Button>(R.id.edit_btn).performClick()
        assertEquals(View.VISIBLE, quantities.visibility)
        assertFalse(first.parentLine.getIsScanned(null))
        assertEquals(0.0, first.parentLine.getActualQuantity(null), 0.0)
    }

    @Test
    fun photosAreUploadedForTheOrderAndForEachSubLine() {
        val pick = openPickList("1003")
        // The header camera button takes an order photo. Its upload is complete once nextPhotoUrls
        // is empty again.
        pick.findViewById<Button>(R.id.camera_btn).performClick()
        returnPicture(pick, File(pick.externalCacheDir, "Image.jpg"))
        waitFor { pick.nextPhotoUrls.isEmpty() }
        val orderPhoto = posted("order/a1000000-0000-4000-8000-000000001003/add_file").single()
        // The photo is sent as a PNG data URL with type ORDER_PICTURE on the order's add_file
        // path.
        assertTrue(orderPhoto.getString("file").startsWith("data:image/png;base64,iVBOR"))
        assertEquals("ORDER_PICTURE", orderPhoto.getString("type"))

        line(pick, 0).find<Button>(R.id.camera_btn).performClick()
        returnPicture(pick, File(pick.externalCacheDir, "Image.jpg"))
        waitFor { pick.nextPhotoUrls.isEmpty() }
        // A photo taken from a combined card is posted once per sub line. That gives three posts
        // in total: the order photo plus 1031 and 1041.
        assertEquals(3, server.received.size)
        assertEquals(1, posted("picklistline/c1000000-0000-4000-8000-000000001031/add_file").size)
        assertEquals(1, posted("picklistline/c1000000-0000-4000-8000-000000001041/add_file").size)
    }

    @Test
    fun recreatedPickScreenKeepsOneCardPerLineAndUploadsThePhotoTakenMeanwhile() {
        openPickList("1003").findViewById<Button>(R.id.camera_btn).performClick()
        // The activity is recreated while the camera is open. It must still hold exactly one item
        // fragment per line, 2 for 1003.
        pickController.recreate()
        val pick = pickController.get()
        assertEquals(2, pick.supportFragmentManager.fragments.count { it is PickListItemFragment })
        writePicture(File(pick.externalCacheDir, "Image.jpg"))
        // The result arrives with request code 1 and no data intent. The photo is picked up from
        // the Image.jpg file alone and uploaded to the order.
        shadowOf(pick).callOnActivityResult(1, Activity.RESULT_OK, null)
        waitFor { server.received.isNotEmpty() }
        assertEquals(1, posted("order/a1000000-0000-4000-8000-000000001003/add_file").size)
    }

    @Test
    fun finishPostsUnscannedLinesWithZeroAndReloadsThePickLists() {
        val pick = openPickList("1001")
        val finish = pick.findViewById<Button>(R.id.finish_picklist_btn)
        // The finish button stays hidden until some line has been picked.
        assertEquals(View.GONE, finish.visibility)
        pick(line(pick, 0), "LC-0001", "7")
        finish.performClick()
        val dialog = latestDialog()
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The confirmation lists the differences: 7 of 10 leaves 3.0 missing on LC-0001, and
        // P-200's carrier was never scanned.
        assertTrue(message.startsWith(app.getString(R.string.confirm_finish_msg) + "\n\n" + app.getString(R.string.found_differences_txt)))
        assertTrue(message.contains("Product P-100\nLadingdrager: LC-0001\nMissing 3.0 ST"))
        assertTrue(message.contains("Product P-200\nLadingdrager: LC-0002\nLadingdrager niet gescand."))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { pick.isFinishing }
        // Confirming posts every untouched line with scanned_quantity 0 and then finishes the
        // activity.
        assertEquals(listOf(0.0, 0.0, 0.0), (posted("1012/outbound") + posted("1013/outbound")).map { it.getDouble("scanned_quantity") })

        // The main screen gets RESULT_OK and reloads, ending with two pick list entries in its
        // container.
        shadowOf(main).receiveResult(pickIntent, Activity.RESULT_OK, Intent())
        waitFor { main.findViewById<LinearLayout>(R.id.fragment_container).childCount == 2 }
    }

    @Test
    fun closeAsksForConfirmationFirst() {
        val pick = openPickList("1001")
        pick.findViewById<Button>(R.id.back_btn).performClick()
        // Cancelling the close dialog keeps the screen open.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(pick.isFinishing)
        // With the activity no longer the task root, back asks for the same confirmation, and
        // accepting it finishes the screen.
        shadowOf(pick).setIsTaskRoot(false)
        pick.onBackPressed()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { pick.isFinishing }
    }
}
