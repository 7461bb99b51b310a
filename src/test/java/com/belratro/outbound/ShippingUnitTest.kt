/*
 * Checks how a picked quantity is divided over shipping units on a line card, and how the shipping
 * unit dialog offers types and earlier units. The private extensions reach into a card. section
 * returns one block of shipping unit rows (a combined line has one per order) and row returns a
 * row inside it. sectionError returns the section's error text only while its error layout is
 * visible, so null means no error is shown. Each test picks a line up to the shipping unit stage
 * first, then scans, types or clicks and checks rows, errors and the posted shipping_units.
 */
package com.belratro.outbound

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.belratro.outbound.fragments.PickListItemFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ShippingUnitTest : BackendTestBase() {
    private val su1 = "5a000000-0000-4000-8000-000000000001"
    private val su2 = "5a000000-0000-4000-8000-000000000002"

    private fun PickListItemFragment.section(i: Int = 0): View =
        find<LinearLayout>(R.id.shipping_units_sections_rows_container).getChildAt(i)

    private fun PickListItemFragment.row(i: Int, section: Int = 0): View =
        section(section).findViewById<LinearLayout>(R.id.shipping_unit_input_list).getChildAt(i)

    private fun PickListItemFragment.sectionError(): TextView? =
        section().findViewById<View>(R.id.error_layout).takeIf { it.visibility == View.VISIBLE }?.findViewById(R.id.error_txt)

    private fun <T : View> View.child(id: Int): T = findViewById(id)

    /** Picks the first line of order 1002 (order_picking: P-300 x2 on LC-0003) up to its shipping units. */
    private fun pickToShippingUnits(): Pair<PickActivity, PickListItemFragment> {
        val pick = openPickList("1002")
        val first = line(pick, 0)
        enter(first.find(R.id.load_carrier_input), "LC-0003")
        enter(first.quantityInputs.values.single(), "2")
        return pick to first
    }

    @Test
    fun pickedItemsAreDividedOverShippingUnits() {
        val (pick, first) = pickToShippingUnits()
        // The section reports how much of the picked 2.0 is still undivided.
        assertEquals("Nog 2.0 ST te verdelen over verzendeenheden.", first.sectionError()!!.text)
        // Scanning a unit code fills the first row, and its quantity input appears once the unit
        // is found.
        scan("SU00001")
        waitFor { first.row(0).child<View>(R.id.quantity_input).visibility == View.VISIBLE }
        assertEquals("SU00001", first.row(0).child<TextView>(R.id.shippingunit_txt).text)
        // 3 is refused as more than the 2 picked, and both 0 and a non-number are refused as
        // invalid.
        for ((typed, message) in listOf("3" to R.string.error_not_enough_stock, "0" to R.string.error_invalid_amount, "twee" to R.string.error_invalid_amount)) {
            enter(first.row(0).child(R.id.quantity_input), typed)
            assertEquals(app.getString(message), first.sectionError()!!.text)
        }
        enter(first.row(0).child(R.id.quantity_input), "1")
        assertEquals("Nog 1.0 ST te verdelen over verzendeenheden.", first.sectionError()!!.text)

        val add = first.section().child<Button>(R.id.add_shipping_unit_input_button)
        add.performClick()
        // A second add while the new row is still empty is refused with a toast. Deleting that row
        // leaves only the first row.
        add.performClick()
        assertEquals(app.getString(R.string.fill_or_remove_previous_shippingunits), ShadowToast.getTextOfLatestToast())
        first.row(1).child<Button>(R.id.shipping_unit_delete_btn).performClick()
        assertEquals(1, first.section().child<ViewGroup>(R.id.shipping_unit_input_list).childCount)
        add.performClick()
        enter(first.row(1).child(R.id.shipping_unit_input), "SU00002")
        waitFor { first.row(1).child<View>(R.id.quantity_input).visibility == View.VISIBLE }
        enter(first.row(1).child(R.id.quantity_input), "1")
        assertEquals(null, first.sectionError())
        // Once the whole quantity is divided, the error disappears and the add button hides.
        assertEquals(View.GONE, add.visibility)

        pick.findViewById<Button>(R.id.down_btn).performClick()
        waitFor { server.received.isNotEmpty() }
        // Leaving the card posts each row as load_carrier_pk with its quantity, in row order.
        val units = posted("1021/outbound").single().getJSONArray("shipping_units")
        assertEquals(listOf(su1 to 1.0, su2 to 1.0), (0 until units.length()).map { units.getJSONObject(it).let { u -> u.getString("load_carrier_pk") to u.getDouble("quantity") } })
    }

    @Test
    fun combinedLineGivesEachOrderItsOwnShippingUnitsAndQuantity() {
        // Switching order 1003 to order_picking makes its combined line ask for shipping units.
        serve { getJSONArray("orders").getJSONObject(2).put("method", "order_picking") }
        val combined = line(openPickList("1003"), 0)
        enter(combined.find(R.id.load_carrier_input), "LC-0002")
        val (order1003, order1004) = combined.parentLine.lines
        combined.quantityInputs[order1003]!!.setText("3")
        combined.quantityInputs[order1004]!!.setText("2")
        combined.find<Button>(R.id.done_btn).performClick()
        scan("SU00001")
        waitFor { combined.row(0).child<View>(R.id.quantity_input).visibility == View.VISIBLE }
        // A scan fills only the first order's section, and the second order's unit input stays
        // empty.
        assertEquals("", combined.row(0, section = 1).child<TextView>(R.id.shipping_unit_input).text.toString())
        enter(combined.row(0).child(R.id.quantity_input), "4")
        // 4 is refused because each section is limited to its own order's quantity, here 3.
        assertEquals(app.getString(R.string.error_not_enough_stock), combined.sectionError()!!.text)
    }

    private fun openDialog(fragment: PickListItemFragment): Dialog {
        fragment.row(0).child<Button>(R.id.shipping_unit_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        waitFor { dialog.findViewById<LinearLayout>(R.id.shipping_unit_list_new).childCount > 0 }
        return dialog
    }

    private fun types(dialog: Dialog) = dialog.findViewById<LinearLayout>(R.id.shipping_unit_list_new).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).child<TextView>(R.id.type_txt).text.toString().substringBefore("\n") }
    }

    @Test
    fun dialogGeneratesAUnitFromTheBestFittingTypeOrReusesOneOfThisPickList() {
        val (pick, first) = pickToShippingUnits()
        var dialog = openDialog(first)
        // Types come in ranked order. A pick list without units of its own shows the "no existing
        // units" text.
        assertEquals(listOf("DOOS-L", "PALLET", "DOOS-S"), types(dialog))
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.no_existing_shipping_units_txt).visibility)
        dialog.findViewById<LinearLayout>(R.id.shipping_unit_list_new).getChildAt(0).performClick()
        waitFor { first.row(0).child<View>(R.id.quantity_input).visibility == View.VISIBLE }
        // Choosing a type generates a unit from the product code, the type and the client code,
        // and the new unit SU00003 fills the row.
        assertEquals("{\"product_code\":\"P-300\",\"loadcarrier_type\":\"DOOS-L\",\"client_code\":\"KLANT02\"}",
            posted("shippingunit/generate").single().toString())
        assertEquals("SU00003", first.row(0).child<TextView>(R.id.shippingunit_txt).text)
        enter(first.row(0).child(R.id.quantity_input), "2")

        val second = line(pick, 1)
        enter(second.find(R.id.load_carrier_input), "LC-0005")
        enter(second.quantityInputs.values.single(), "4")
        dialog = openDialog(second)
        val recent = dialog.findViewById<LinearLayout>(R.id.shipping_unit_list_recent)
        // On the next line, the unit generated for this pick list is offered as the single recent
        // entry, and choosing it fills the row.
        assertEquals(1, recent.childCount)
        recent.getChildAt(0).performClick()
        assertEquals("SU00003", second.row(0).child<TextView>(R.id.shippingunit_txt).text)
    }

    @Test
    fun dialogShowsThePlainListWhenRankingFails() {
        // A product length unit of INCH makes ranking fail. The dialog then keeps the types in
        // their plain served order.
        serve { getJSONArray("products").getJSONObject(2).put("length_unit", "INCH") }
        val (_, first) = pickToShippingUnits()
        assertEquals(listOf("DOOS-S", "DOOS-L", "PALLET"), types(openDialog(first)))
    }
}
