/*
 * Checks the pick list models and small helpers, running on the Robolectric base so that Parcel,
 * resources and Http work. The tests cover combined lines that spread quantities, scan flags and
 * shipping unit mutations over their sub-lines, and parcel round trips. They also cover the JSON
 * body a line posts, the defaults fromJson uses for absent keys and the choice of translation by
 * locale. The rest covers fragment state equality, Volley error messages and ScannedPair's JSON
 * form.
 */
package com.belratro.outbound

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Parcel
import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.belratro.core.Http
import com.belratro.core.PercentageDrawableView
import com.belratro.outbound.data.ScannedPair
import com.belratro.outbound.fragments.LargePickListItemFragmentState
import com.belratro.outbound.fragments.PickListItemFragmentState
import com.belratro.outbound.models.LoadCarrier
import com.belratro.outbound.models.LoadCarrierType
import com.belratro.outbound.models.PickList
import com.belratro.outbound.models.PickListLine
import com.belratro.outbound.models.ShippingUnit
import com.belratro.outbound.models.ShippingUnitMutation
import com.belratro.outbound.models.StockItem
import com.belratro.outbound.utils.Converters
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest : BackendTestBase() {
    private val productPk = "d1000000-0000-4000-8000-000000000200"
    private val sub1 = UUID.fromString("c1000000-0000-4000-8000-000000000001")
    private val sub2 = UUID.fromString("c1000000-0000-4000-8000-000000000002")

    /**
     * One line in the back end's JSON shape, on load carrier LC-0002 with unit ST, with the given
     * id, quantity and order number.
     */
    private fun lineJson(id: UUID, quantity: Double, order: Int) = JSONObject()
        .put("id", id).put("product", "P-200").put("product__pk", productPk).put("load_carrier", "LC-0002")
        .put("quantity", quantity).put("pick_list__order__number", order).put("measurement_unit", "ST")

    /**
     * A combined line of 5, split into sub1 (3, order 1003) and sub2 (2, order 1004). Its own id
     * is random.
     */
    private fun combined() = PickListLine.fromJson(
        lineJson(UUID.randomUUID(), 5.0, 1003).put("pick_list_lines", JSONArray().put(lineJson(sub1, 3.0, 1003)).put(lineJson(sub2, 2.0, 1004))),
        "KLANT01"
    )

    private fun unit(pk: String, code: String) = ShippingUnit.fromJson(JSONObject().put("load_carrier__pk", pk).put("load_carrier__code", code))

    /**
     * An empty load carrier, used as the override.
     */
    private val carrier = LoadCarrier(UUID.randomUUID(), "LC-0001", arrayListOf())

    @Test
    fun combinedLineAddsUpItsSubLines() {
        val line = combined()
        assertTrue(line.combined)
        assertEquals(listOf(sub1, sub2), line.lines.map { it.id })
        // A null id asks for the whole line, a sub-line id for that sub-line, and an unknown id
        // gives 0.
        assertEquals(5.0, line.getQuantity(null), 0.0)
        assertEquals(2.0, line.getQuantity(sub2), 0.0)
        assertEquals(0.0, line.getQuantity(UUID.randomUUID()), 0.0)

        // A null id writes the value to each sub-line, so 1 on two sub-lines reads back as their
        // sum of 2. Setting sub1 then changes only that sub-line, giving 3 and 1.
        line.setActualQuantity(null, 1.0)
        assertEquals(2.0, line.getActualQuantity(null), 0.0)
        line.setActualQuantity(sub1, 3.0)
        assertEquals(listOf(3.0, 1.0), line.lines.map { it.getActualQuantity(null) })

        // The whole line counts as scanned only once every sub-line is.
        line.setIsScanned(sub1, true)
        assertFalse(line.getIsScanned(null))
        assertTrue(line.getIsScanned(sub1))
        line.setIsScanned(sub2, true)
        assertTrue(line.getIsScanned(null))

        val first = ShippingUnitMutation(unit("5a000000-0000-4000-8000-000000000001", "SU00001"), 2.0)
        val second = ShippingUnitMutation(null)
        line.addShippingUnitMutation(sub1, first)
        line.addShippingUnitMutation(sub2, second)
        // Mutations live on the sub-lines. A null id gathers them in sub-line order, and removing
        // a set clears them from whichever sub-line holds them.
        assertEquals(listOf(first, second), line.getShippingUnitMutations(null))
        assertEquals(listOf(second), line.getShippingUnitMutations(sub2))
        line.removeShippingUnitMutations(setOf(first, second))
        assertTrue(line.getShippingUnitMutations(null).isEmpty())

        line.loadCarrierOverride = carrier
        // Setting the override on a combined line passes the same instance to each sub-line.
        assertTrue(line.lines.all { it.loadCarrierOverride === carrier })
    }

    @Test
    fun combinedLineSurvivesAParcel() {
        val line = combined()
        line.setActualQuantity(null, 0.0)
        // Null sets both sub-lines to 0 and sub2 is then set to 2, so the whole line's actual
        // quantity is 2.
        line.setActualQuantity(sub2, 2.0)
        line.setIsScanned(sub2, true)
        line.addShippingUnitMutation(sub2, ShippingUnitMutation(unit("5a000000-0000-4000-8000-000000000002", "SU00002"), 2.0))
        line.loadCarrierOverride = carrier
        val parcel = Parcel.obtain()
        line.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = PickListLine.CREATOR.createFromParcel(parcel)
        // The copy must keep the sub-lines' ids, quantities, scan flags, actual quantities,
        // mutations and override.
        assertEquals(line.lines.map { it.id }, copy.lines.map { it.id })
        assertEquals(listOf(3.0, 2.0), copy.lines.map { it.getQuantity(null) })
        assertEquals(listOf(false, true), copy.lines.map { it.getIsScanned(null) })
        assertEquals(2.0, copy.getActualQuantity(null), 0.0)
        assertEquals("SU00002", copy.getShippingUnitMutations(sub2).single().shippingUnit!!.loadCarrierCode)
        assertEquals("LC-0001", copy.lines[1].loadCarrierOverride!!.code)
        // No bytes left over shows that reading consumed exactly what writing produced.
        assertEquals(0, parcel.dataAvail())
    }

    @Test
    fun postSendsTheQuantityTheNewCarrierAndOneEntryPerShippingUnit() {
        val prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // commit writes the token and URL synchronously before Http.init and post run.
        prefs.edit().putString(app.getString(R.string.saved_token_key), server.token)
            .putString(app.getString(R.string.saved_root_url_key), server.url).commit()
        Http.init(app)
        val line = PickListLine.fromJson(lineJson(UUID.fromString("c1000000-0000-4000-8000-000000001012"), 5.0, 1001), "KLANT01")
        line.setActualQuantity(null, 5.0)
        line.loadCarrierOverride = carrier
        val su1 = unit("5a000000-0000-4000-8000-000000000001", "SU00001")
        // Three mutations on the line itself: SU00001 with 1, one without a unit with 9, then
        // SU00001 again with 5.
        listOf(ShippingUnitMutation(su1, 1.0), ShippingUnitMutation(null, 9.0), ShippingUnitMutation(su1, 5.0)).forEach { line.addShippingUnitMutation(line.id, it) }
        var done = false
        line.post(app, prefs, { done = true })
        waitFor { done }
        // The body holds the actual quantity 5, the override's code as the new carrier, and one
        // entry per shipping unit with its last quantity, 5. The mutation without a unit is left
        // out. The path is matched on the end of the line id followed by /outbound.
        assertEquals("{\"scanned_quantity\":5,\"new_load_carrier\":\"LC-0001\",\"shipping_units\":[{\"load_carrier_pk\":\"5a000000-0000-4000-8000-000000000001\",\"quantity\":5}]}",
            posted("1012/outbound").single().toString())
    }

    @Test
    fun fromJsonReadsPresentKeysAndDefaultsAbsentOnes() {
        val pickList = PickList.fromJson(JSONObject().put("pick_list_id", UUID.randomUUID()).put("pick_list_number", 7)
            .put("id", "o1").put("number", "1001").put("created", "gisteren").put("client", JSONObject().put("code", "KLANT01")))
        // With no lines key the list is empty, created is kept as plain text, and method defaults
        // to null.
        assertEquals(0, pickList.lines.size)
        assertEquals("gisteren", pickList.orderDate)
        assertNull(pickList.method)

        val line = PickListLine.fromJson(lineJson(sub1, 3.0, 1003).put("shipping_unit_mutations",
            JSONArray().put(JSONObject().put("load_carrier__pk", UUID.randomUUID()).put("load_carrier__code", "SU9").put("quantity", 3))), "KLANT01")
        assertFalse(line.combined)
        // An absent GTIN becomes "" and an absent actual quantity becomes NaN. Each
        // shipping_unit_mutations entry becomes a mutation with its unit's code and quantity.
        assertEquals("", line.productGTIN)
        assertTrue(line.getActualQuantity(null).isNaN())
        assertEquals("SU9" to 3.0, line.getShippingUnitMutations(null).single().let { it.shippingUnit!!.loadCarrierCode to it.quantity })

        val translations = JSONArray().put(JSONObject().put("Language_code", "NL").put("name", "Tandwiel"))
        val carrier = LoadCarrier.fromJson(JSONObject().put("id", UUID.randomUUID()).put("available_stock", JSONArray()
            .put(JSONObject().put("id", UUID.randomUUID()).put("code", "P-200").put("quantity__sum", 6).put("translations", translations))
            .put(JSONObject().put("id", UUID.randomUUID()).put("code", "P-100"))))
        // An absent code becomes "", and only the stock item that has translations is kept. With
        // only an NL translation, the name comes from it.
        assertEquals("", carrier.code)
        assertEquals(listOf("P-200"), carrier.available_stock.map { it.productCode })
        assertEquals(6.0, carrier.available_stock.single().quantity__sum!!, 0.0)
        assertEquals("Tandwiel", carrier.available_stock.single().name)
        // A carrier without available_stock gets an empty list, and a stock item without
        // quantity__sum reads as NaN.
        assertTrue(LoadCarrier.fromJson(JSONObject().put("id", UUID.randomUUID())).available_stock.isEmpty())
        assertTrue(StockItem.fromJson(JSONObject().put("id", UUID.randomUUID()).put("translations", translations))!!.quantity__sum!!.isNaN())

        val type = LoadCarrierType.fromJson(JSONObject().put("id", UUID.randomUUID()).put("code", "DOOS-S").put("length_unit", "CM"))
        // An absent description is null and an absent weight is NaN. The length unit code CM is
        // shown as lowercase cm.
        assertNull(type.description)
        assertTrue(type.weight.isNaN())
        assertEquals("cm", type.lengthUnitText)

        val shippingUnit = unit("5a000000-0000-4000-8000-000000000001", "SU00001")
        assertTrue(shippingUnit.loadCarrierWidth.isNaN())
        assertEquals("", shippingUnit.loadCarrierTypeCode)
        // load_carrier__pk is required: without it fromJson throws an IllegalArgumentException.
        assertTrue(runCatching { ShippingUnit.fromJson(JSONObject().put("load_carrier__code", "SU1")) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun translationIsTheDeviceLanguagesThenEnglishThenTheFirst() {
        val nl = JSONObject().put("Language_code", "NL")
        val en = JSONObject().put("Language_code", "EN")
        val de = JSONObject().put("Language_code", "DE")
        val defaultLocale = Locale.getDefault()
        // The default locale is global state, so it is restored in finally for the tests that
        // follow.
        try {
            Locale.setDefault(Locale("nl", "NL"))
            // On a Dutch device NL wins over EN, even though EN comes first in the array.
            assertEquals(nl, Converters.getTranslationFromJson(JSONArray().put(en).put(nl)))
            Locale.setDefault(Locale.FRANCE)
            // A French device finds no FR entry, so EN wins over DE.
            assertEquals(en, Converters.getTranslationFromJson(JSONArray().put(de).put(en).put(nl)))
            // With neither FR nor EN present, the first entry is used, and an empty array gives
            // null.
            assertEquals(de, Converters.getTranslationFromJson(JSONArray().put(de).put(nl)))
            assertNull(Converters.getTranslationFromJson(JSONArray()))
        } finally {
            Locale.setDefault(defaultLocale)
        }
    }

    @Test
    fun fragmentStatesAreEqualOnlyWithTheSameCarrierSectionsAndQuantities() {
        // Builds one section per order number, each holding a single unit-code-to-quantity pair.
        fun state(carrier: String = "LC-0001", vararg sections: Pair<Int, Pair<String, Double>>) =
            LargePickListItemFragmentState(carrier, HashMap(sections.associate { (order, unit) -> order to hashMapOf(unit) }))
        assertEquals(state("LC-0001", 1 to ("a" to 1.0)), state("LC-0001", 1 to ("a" to 1.0)))
        // Equal states must hash alike, so a HashSet finds them.
        assertTrue(hashSetOf(state("LC-0001", 1 to ("a" to 1.0))).contains(state("LC-0001", 1 to ("a" to 1.0))))
        assertNotEquals(state("LC-0001", 1 to ("a" to 1.0)), LargePickListItemFragmentState("LC-0001", hashMapOf(1 to hashMapOf("a" to 1.0, "b" to 1.0))))
        assertNotEquals(state("LC-0001", 1 to ("a" to 1.0)), state("LC-0001", 1 to ("a" to 2.0)))
        assertNotEquals(state("LC-0001", 1 to ("a" to 1.0)), state("LC-0001", 1 to ("b" to 1.0)))
        assertNotEquals(state("LC-0001", 1 to ("a" to 1.0)), state("LC-0001", 2 to ("a" to 1.0)))
        assertNotEquals(state("LC-0001"), state("LC-0002"))
        // A plain state with the same carrier is not equal to a large one, so equality compares
        // the class too.
        assertNotEquals(state("LC-0001") as PickListItemFragmentState, PickListItemFragmentState("LC-0001"))
    }

    @Test
    fun progressViewDrawsNothingBeforeItHasADrawable() {
        // The test passes if drawing a laid-out view without a drawable throws nothing.
        PercentageDrawableView(app).apply { layout(0, 0, 20, 20) }.draw(Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun errorMessageFollowsTheKindOfError() {
        // Each Volley error subclass maps to its own string resource, and the base VolleyError
        // falls to the unknown message.
        assertEquals(listOf(R.string.request_error_network, R.string.request_error_server, R.string.request_error_auth,
            R.string.request_error_parse, R.string.request_error_timeout, R.string.request_error_unknown),
            listOf(NoConnectionError(), ServerError(), AuthFailureError(), ParseError(), TimeoutError(), VolleyError()).map { Http.getErrorMsg(it) })
    }

    @Test
    fun scannedPairSerialisesItsUuidAsAString() {
        val pair = ScannedPair(sub1, 2.5)
        val json = Json.encodeToString(pair)
        // The UUID comes out as a plain JSON string under picklistLineID, and decoding it gives an
        // equal pair.
        assertEquals("{\"picklistLineID\":\"$sub1\",\"scannedQuantity\":2.5}", json)
        assertEquals(pair, Json.decodeFromString<ScannedPair>(json))
    }
}
